/*
 * Hands each event to an executor so that schedule returns at once. A SchedulingTask then runs on
 * the executor and reads the package-private fields directly: backends to find a backend,
 * workScheduler (the SynchronizationGuard) to run a critical section, and eventStore and transport
 * (the WorkScheduler) inside it.
 */
package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class DefaultScheduler implements Scheduler {

    /**
     * Named after TransportRuntime, so warnings from the tasks appear under that logger's name.
     */
    static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());

    private final Executor executor;
    final BackendRegistry backends;
    final WorkScheduler transport;
    final EventStore eventStore;

    final SynchronizationGuard workScheduler;

    public DefaultScheduler(Executor executor, BackendRegistry backends, WorkScheduler transport, EventStore eventStore, SynchronizationGuard workScheduler) {
        this.executor = executor;
        this.backends = backends;
        this.transport = transport;
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
    }

    @Override
    public void schedule(TransportContext request, EventInternal event, TransportScheduleCallback callback) {
        // The callback is invoked later on the executor's thread, not on the caller's.
        executor.execute(SchedulingTask.create(this, request, callback, event));
    }
}
