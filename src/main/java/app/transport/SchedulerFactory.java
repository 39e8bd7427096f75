package app.transport;

import java.util.concurrent.Executor;

import backends.BackendRegistry;
import di.Factory;
import inject.Provider2;
import store.EventStore;
import upload.Transport;
import work.WorkScheduler;

/**
 * Calls every provider again on each get(), so each call builds a new DefaultScheduler.
 * Dependencies are shared only if the providers return shared instances.
 */
public final class SchedulerFactory implements Factory<DefaultScheduler> {
    private final Provider2<Executor> executorProvider;

    private final Provider2<BackendRegistry> backendsProvider;

    private final Provider2<Transport> transportProvider;

    private final Provider2<EventStore> eventStoreProvider;

    private final Provider2<WorkScheduler> workSchedulerProvider;

    public SchedulerFactory(
            Provider2<Executor> executorProvider,
            Provider2<BackendRegistry> backendsProvider,
            Provider2<Transport> transportProvider,
            Provider2<EventStore> eventStoreProvider,
            Provider2<WorkScheduler> workSchedulerProvider) {
       this.executorProvider = executorProvider;
        this.backendsProvider = backendsProvider;
        this.transportProvider = transportProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.workSchedulerProvider = workSchedulerProvider;
    }

    @Override
    public DefaultScheduler get() {
        return newInstance(
                executorProvider.get(),
                backendsProvider.get(),
                transportProvider.get(),
                eventStoreProvider.get(),
                workSchedulerProvider.get());
    }

    /**
     * Static entry point that only wraps the constructor. Providers are not called until get().
     */
    public static SchedulerFactory create(
            Provider2<Executor> executorProvider,
            Provider2<BackendRegistry> backendsProvider,
            Provider2<Transport> transportProvider,
            Provider2<EventStore> eventStoreProvider,
            Provider2<WorkScheduler> workSchedulerProvider) {
        return new SchedulerFactory(
                executorProvider,
                backendsProvider,
                transportProvider,
                eventStoreProvider,
                workSchedulerProvider);
    }

    /**
     * Builds a scheduler from ready instances, without going through providers.
     */
    public static DefaultScheduler newInstance(
            Executor executor,
            BackendRegistry backends,
            Transport transport,
            EventStore eventStore,
            WorkScheduler workScheduler) {
        return new DefaultScheduler(executor, backends, transport, eventStore, workScheduler);
    }
}
