/*
 * Body of the critical section that a SchedulingTask runs. It stores the event in the event store,
 * then asks the work scheduler (the scheduler's transport field) to schedule upload work for the
 * context, and returns null because no result is needed.
 */
package app.transport;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

final class SendEventTask implements SynchronizationGuard.CriticalSection {

    private final DefaultScheduler scheduler;
    private final TransportContext request;
    private final EventInternal event;

    private SendEventTask(DefaultScheduler scheduler, TransportContext request, EventInternal event) {
        this.scheduler = scheduler;
        this.request = request;
        this.event = event;
    }

    public static SynchronizationGuard.CriticalSection create(DefaultScheduler scheduler, TransportContext request, EventInternal event) {
        return new SendEventTask(scheduler, request, event);
    }

    @Override
    public Object execute() {
        // Persisting first means any upload work scheduled next can find the event already stored.
        scheduler.eventStore.persist(request, event);
        // 1 is the attempt number passed to WorkScheduler.schedule.
        scheduler.transport.schedule(request, 1);

        return null;
    }
}
