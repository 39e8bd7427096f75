/*
 * Supplies a SchedulerConfig by passing the provided Clock to ClientModule.uploader. A new call is
 * made on each get(), and a null result is rejected with a NullPointerException.
 */
package app.transport;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import javax.inject.Provider;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

public final class UploaderFactory implements Factory<SchedulerConfig> {
    private final Provider<Clock> clockProvider;

    public UploaderFactory(Provider<Clock> clockProvider) {
        this.clockProvider = clockProvider;
    }

    @Override
    public SchedulerConfig get() {
        return provideClient(clockProvider.get());
    }

    public static UploaderFactory create(Provider<Clock> clockProvider) {
        return new UploaderFactory(clockProvider);
    }

    /**
     * Usable without a provider when a Clock is already at hand.
     */
    public static SchedulerConfig provideClient(Clock clock) {
        return Preconditions.checkNotNull(
                ClientModule.uploader(clock),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
