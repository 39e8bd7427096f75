package app.transport;

import di.Factory;
import di.Preconditions;
import inject.Provider2;
import time.Clock;
import upload.Uploader;

public final class UploaderFactory implements Factory<Uploader> {
    private final Provider2<Clock> clockProvider;

    public UploaderFactory(Provider2<Clock> clockProvider) {
        this.clockProvider = clockProvider;
    }

    @Override
    public Uploader get() {
        return provideClient(clockProvider.get());
    }

    public static UploaderFactory create(Provider2<Clock> clockProvider) {
        return new UploaderFactory(clockProvider);
    }

    /**
     * Fails with this message if ClientModule.uploader returns null, so null is never handed to
     * dependents. get() asks the clock provider on every call.
     */
    public static Uploader provideClient(Clock clock) {
        return Preconditions.checkNotNull(
                ClientModule.uploader(clock),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
