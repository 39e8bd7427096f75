/*
 * Builds the WorkScheduler in the dagger factory style by passing a context, an event store, a
 * scheduler config and a clock to ContextModule.transport. Instances come from get() through the
 * held providers or from newInstance with ready values, and a null result is turned into an
 * exception.
 */
package app.transport;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import javax.inject.Provider;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

/**
 * Calls all four providers on every get(), so each call asks ContextModule for a WorkScheduler.
 */
public final class TransportFactory implements Factory<WorkScheduler> {
    private final Provider<Context> contextProvider;

    private final Provider<EventStore> eventStoreProvider;

    /**
     * Despite its name, this field supplies the SchedulerConfig.
     */
    private final Provider<SchedulerConfig> uploaderProvider;

    private final Provider<Clock> clockProvider;

    public TransportFactory(
            Provider<Context> contextProvider,
            Provider<EventStore> eventStoreProvider,
            Provider<SchedulerConfig> uploaderProvider,
            Provider<Clock> clockProvider) {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.uploaderProvider = uploaderProvider;
        this.clockProvider = clockProvider;
    }

    /**
     * Static entry point that is equivalent to the constructor.
     */
    public static TransportFactory create(
            Provider<Context> contextProvider,
            Provider<EventStore> eventStoreProvider,
            Provider<SchedulerConfig> uploaderProvider,
            Provider<Clock> clockProvider) {
        return new TransportFactory(
                contextProvider,
                eventStoreProvider,
                uploaderProvider,
                clockProvider);
    }

    public static WorkScheduler newInstance(
            Context context,
            EventStore eventStore,
            SchedulerConfig uploader,
            Clock clock) {
        // If ContextModule returns null, checkNotNull throws a NullPointerException with this
        // message, so callers never receive null.
        return Preconditions.checkNotNull(
                ContextModule.transport(context, eventStore, uploader, clock),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        // Arguments follow the order newInstance declares. The four types differ, so a swapped
        // argument fails to compile.
        return newInstance(
                contextProvider.get(), eventStoreProvider.get(), uploaderProvider.get(), clockProvider.get());
    }
}
