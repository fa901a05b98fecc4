/*
 * Immutable value holding session settings with cache metadata; every field is nullable so an
 * unset value stays apart from false or zero. equals, hashCode and toString cover all five fields,
 * so instances built from equal values compare equal and hash alike.
 */
package app.sessions;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigs {
    public final Integer sessionRestartTimeout;
    public final Double sessionSamplingRate;
    public final Boolean sessionEnabled;
    /**
     * No unit is fixed here for the cache duration or update time; this class only stores them.
     */
    public final Integer cacheDuration;
    public final Long cacheUpdatedTime;

    /**
     * Parameter order is enabled, sampling rate, restart timeout, cache duration, cache time,
     * which differs from the field declaration order.
     */
    public SessionConfigs(Boolean sessionEnabled, Double sessionSamplingRate, Integer sessionRestartTimeout, Integer cacheDuration, Long cacheUpdatedTime) {
        super();
        this.sessionEnabled = sessionEnabled;
        this.sessionSamplingRate = sessionSamplingRate;
        this.sessionRestartTimeout = sessionRestartTimeout;
        this.cacheDuration = cacheDuration;
        this.cacheUpdatedTime = cacheUpdatedTime;
    }

    public final Boolean getSessionEnabled() {
        return this.sessionEnabled;
    }

    public final Double getSessionSamplingRate() {
        return this.sessionSamplingRate;
    }

    public final Integer getSessionRestartTimeout() {
        return this.sessionRestartTimeout;
    }

    public final Integer getCacheDuration() {
        return this.cacheDuration;
    }

    public final Long getCacheUpdatedTime() {
        return this.cacheUpdatedTime;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionConfigs)) {
            return false;
        }
        SessionConfigs configs = (SessionConfigs) other;
        // areEqual is null-safe, so two nulls match; the Double field uses Double.equals, so 0.0
        // and -0.0 differ while NaN equals NaN.
        if (!Intrinsics.areEqual(this.sessionEnabled, configs.sessionEnabled)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionSamplingRate, configs.sessionSamplingRate)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sessionRestartTimeout, configs.sessionRestartTimeout)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cacheDuration, configs.cacheDuration)) {
            return false;
        }
        return Intrinsics.areEqual(this.cacheUpdatedTime, configs.cacheUpdatedTime);
    }

    @Override
    public int hashCode() {
        // Fields fold in constructor order with multiplier 31 and null counted as 0; all nulls
        // give 0, and only cacheUpdatedTime set to 5 gives 5.
        int result = (this.sessionEnabled == null ? 0 : this.sessionEnabled.hashCode()) * 31;
        result = (result + (this.sessionSamplingRate == null ? 0 : this.sessionSamplingRate.hashCode())) * 31;
        result = (result + (this.sessionRestartTimeout == null ? 0 : this.sessionRestartTimeout.hashCode())) * 31;
        result = (result + (this.cacheDuration == null ? 0 : this.cacheDuration.hashCode())) * 31;
        return result + (this.cacheUpdatedTime != null ? this.cacheUpdatedTime.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.sessionSamplingRate
                + ", sessionRestartTimeout=" + this.sessionRestartTimeout + ", cacheDuration=" + this.cacheDuration
                + ", cacheUpdatedTime=" + this.cacheUpdatedTime + ")";
    }
}
