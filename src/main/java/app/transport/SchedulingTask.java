package app.transport;

import backends.TransportBackend;
import callback.EventCallback;
import runtime.Event;
import runtime.EventContext;

/**
 * Runs on the scheduler's executor. The callback gets an exception when the backend is missing or
 * a step throws. It gets null once the send job is queued.
 */
final class SchedulingTask implements Runnable {

    private final DefaultScheduler scheduler;
    private final EventContext request;
    private final EventCallback callback;
    private final Event event;

    private SchedulingTask(
            DefaultScheduler scheduler,
            EventContext request,
            EventCallback callback,
            Event event) {
        this.scheduler = scheduler;
        this.request = request;
        this.callback = callback;
        this.event = event;
    }

    public static Runnable create(
            DefaultScheduler scheduler,
            EventContext request,
            EventCallback callback,
            Event event) {
        return new SchedulingTask(scheduler, request, callback, event);
    }

    @Override
    public void run() {
        try {
            // Look up the backend registered under the context's backend name
            TransportBackend backend = scheduler.backends.get(request.getBackendName());
            // An unknown backend name is reported through the callback and logged. Nothing is
            // queued.
            if (backend == null) {
                String msg = String.format("Transport backend '%s' is not registered", request.getBackendName());
                DefaultScheduler.logger.warning(msg);
                callback.onSchedule(new IllegalArgumentException(msg));
                return;
            }
            // Decorating before queuing means the stored and sent event includes the backend's
            // changes.
            Event modifiedEvent = backend.decorate(event);
            scheduler.workScheduler.runJob(SendEventTask.create(scheduler, request, modifiedEvent));

            // Null here means the job was queued, not that the event was sent.
            callback.onSchedule(null);
        } catch (Exception ex) {
            DefaultScheduler.logger.warning("Error scheduling event " + ex.getMessage());
            callback.onSchedule(ex);
        }
    }
}
