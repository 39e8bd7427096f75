package app.transport;

import android.content.Context;

import di.Factory;
import di.Preconditions;
import inject.Provider2;
import store.EventStore;
import time.Clock;
import upload.Transport;
import upload.Uploader;

/**
 * Calls all four providers on every get(), so each call asks ContextModule for a Transport.
 */
public final class TransportFactory implements Factory<Transport> {
    private final Provider2<Context> contextProvider;

    private final Provider2<EventStore> eventStoreProvider;

    private final Provider2<Uploader> uploaderProvider;

    private final Provider2<Clock> clockProvider;

    public TransportFactory(
            Provider2<Context> contextProvider,
            Provider2<EventStore> eventStoreProvider,
            Provider2<Uploader> uploaderProvider,
            Provider2<Clock> clockProvider) {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.uploaderProvider = uploaderProvider;
        this.clockProvider = clockProvider;
    }

    /**
     * Only stores the providers. Nothing is resolved until get().
     */
    public static TransportFactory create(
            Provider2<Context> contextProvider,
            Provider2<EventStore> eventStoreProvider,
            Provider2<Uploader> uploaderProvider,
            Provider2<Clock> clockProvider) {
        return new TransportFactory(
                contextProvider,
                eventStoreProvider,
                uploaderProvider,
                clockProvider);
    }

    /**
     * A null from ContextModule.transport is rejected with this message instead of being returned
     * to dependents.
     */
    public static Transport newInstance(
            Context context,
            EventStore eventStore,
            Uploader uploader,
            Clock clock) {
        return Preconditions.checkNotNull(
                ContextModule.transport(context, eventStore, uploader, clock),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Transport get() {
        return newInstance(
                contextProvider.get(), eventStoreProvider.get(), uploaderProvider.get(), clockProvider.get());
    }
}
