/*
 * Builds DefaultScheduler instances in the dagger factory style. One Provider is held for each
 * constructor argument, and get() asks each provider for a value and builds a new scheduler every
 * time, with no caching in this class. create does the same as the constructor, and newInstance
 * builds straight from ready values.
 */
package app.transport;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import javax.inject.Provider;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Whether repeated get() calls share dependencies depends only on what each provider returns.
 */
public final class SchedulerFactory implements Factory<DefaultScheduler> {
    private final Provider<Executor> executorProvider;

    private final Provider<BackendRegistry> backendsProvider;

    private final Provider<WorkScheduler> transportProvider;

    private final Provider<EventStore> eventStoreProvider;

    private final Provider<SynchronizationGuard> workSchedulerProvider;

    public SchedulerFactory(
            Provider<Executor> executorProvider,
            Provider<BackendRegistry> backendsProvider,
            Provider<WorkScheduler> transportProvider,
            Provider<EventStore> eventStoreProvider,
            Provider<SynchronizationGuard> workSchedulerProvider) {
       this.executorProvider = executorProvider;
        this.backendsProvider = backendsProvider;
        this.transportProvider = transportProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.workSchedulerProvider = workSchedulerProvider;
    }

    @Override
    public DefaultScheduler get() {
        // Provider values are passed in constructor parameter order. All five types differ, so a
        // swapped argument fails to compile.
        return newInstance(
                executorProvider.get(),
                backendsProvider.get(),
                transportProvider.get(),
                eventStoreProvider.get(),
                workSchedulerProvider.get());
    }

    /**
     * Static entry point that is equivalent to the constructor.
     */
    public static SchedulerFactory create(
            Provider<Executor> executorProvider,
            Provider<BackendRegistry> backendsProvider,
            Provider<WorkScheduler> transportProvider,
            Provider<EventStore> eventStoreProvider,
            Provider<SynchronizationGuard> workSchedulerProvider) {
        return new SchedulerFactory(
                executorProvider,
                backendsProvider,
                transportProvider,
                eventStoreProvider,
                workSchedulerProvider);
    }

    /**
     * For callers that already hold the five dependencies and need no providers.
     */
    public static DefaultScheduler newInstance(
            Executor executor,
            BackendRegistry backends,
            WorkScheduler transport,
            EventStore eventStore,
            SynchronizationGuard workScheduler) {
        return new DefaultScheduler(executor, backends, transport, eventStore, workScheduler);
    }
}
