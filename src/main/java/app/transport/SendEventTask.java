package app.transport;

import runtime.Event;
import runtime.EventContext;
import work.WorkScheduler;

final class SendEventTask implements WorkScheduler.Job {

    private final DefaultScheduler scheduler;
    private final EventContext request;
    private final Event event;

    private SendEventTask(DefaultScheduler scheduler, EventContext request, Event event) {
        this.scheduler = scheduler;
        this.request = request;
        this.event = event;
    }

    public static WorkScheduler.Job create(DefaultScheduler scheduler, EventContext request, Event event) {
        return new SendEventTask(scheduler, request, event);
    }

    @Override
    public Object execute() {
        scheduler.eventStore.persist(request, event);
        scheduler.transport.schedule(request, 1);

        return null;
    }
}
