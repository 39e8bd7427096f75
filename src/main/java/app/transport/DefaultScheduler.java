package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import backends.BackendRegistry;
import callback.EventCallback;
import runtime.Event;
import runtime.EventContext;
import runtime.TransportRuntime;
import store.EventStore;
import upload.Transport;
import work.WorkScheduler;

/**
 * schedule returns at once. Work goes to the executor and the outcome comes back through the
 * callback. Fields are package-private so the task classes in this package can reach them.
 */
public class DefaultScheduler implements Scheduler {

    /**
     * Named after TransportRuntime, so log records from this package appear under that logger
     * name.
     */
    static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());

    private final Executor executor;
    final BackendRegistry backends;
    final Transport transport;
    final EventStore eventStore;

    final WorkScheduler workScheduler;

    public DefaultScheduler(Executor executor, BackendRegistry backends, Transport transport, EventStore eventStore, WorkScheduler workScheduler) {
        this.executor = executor;
        this.backends = backends;
        this.transport = transport;
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
    }

    @Override
    public void schedule(EventContext request, Event event, EventCallback callback) {
        executor.execute(SchedulingTask.create(this, request, callback, event));
    }
}
