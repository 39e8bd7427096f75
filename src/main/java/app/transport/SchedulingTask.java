/*
 * Runs on the scheduler's executor. It looks up the backend named by the transport context and
 * reports an IllegalArgumentException to the callback when none is registered. Otherwise it lets
 * the backend decorate the event, then persists the event and schedules its upload inside the
 * synchronization guard's critical section, and reports success with null. Any exception on the
 * way is logged and passed to the callback.
 */
package app.transport;

import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

final class SchedulingTask implements Runnable {

    private final DefaultScheduler scheduler;
    private final TransportContext request;
    private final TransportScheduleCallback callback;
    private final EventInternal event;

    private SchedulingTask(
            DefaultScheduler scheduler,
            TransportContext request,
            TransportScheduleCallback callback,
            EventInternal event) {
        this.scheduler = scheduler;
        this.request = request;
        this.callback = callback;
        this.event = event;
    }

    public static Runnable create(
            DefaultScheduler scheduler,
            TransportContext request,
            TransportScheduleCallback callback,
            EventInternal event) {
        return new SchedulingTask(scheduler, request, callback, event);
    }

    @Override
    public void run() {
        try {
            // Look up the backend registered under the context's backend name
            TransportBackend backend = scheduler.backends.get(request.getBackendName());
            // A missing backend is reported to the callback and logged, and nothing is stored.
            if (backend == null) {
                String msg = String.format("Transport backend '%s' is not registered", request.getBackendName());
                DefaultScheduler.logger.warning(msg);
                callback.onSchedule(new IllegalArgumentException(msg));
                return;
            }
            EventInternal modifiedEvent = backend.decorate(event);
            // The decorated event, not the original, is what gets stored. The critical section
            // finishes before the callback runs.
            scheduler.workScheduler.runCriticalSection(SendEventTask.create(scheduler, request, modifiedEvent));

            // Null signals success, meaning the event was persisted and its upload scheduled.
            callback.onSchedule(null);
        } catch (Exception ex) {
            DefaultScheduler.logger.warning("Error scheduling event " + ex.getMessage());
            callback.onSchedule(ex);
        }
    }
}
