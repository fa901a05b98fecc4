/*
 * Job request whose Builder rejects one combination before constructing: backoff criteria together
 * with a device-idle constraint on API 23 (M) or later. The base constructor receives the
 * builder's id, spec and tags. of() and Factory create requests with default settings from a
 * worker class.
 */
package app.jobs;

import android.os.Build;

/**
 * A request for a single job, built with {@link Builder}.
 */
public final class JobRequest extends JobRequestBase {

    public JobRequest(final Builder builder) {
        super(builder.getId(), builder.getSpec(), builder.getTags());
    }

    public static final Factory factory = new Factory();

    /**
     * Creates a request for the given worker class with default settings.
     */
    public static JobRequest of(final Class jobClass) {
        return JobRequest.factory.create(jobClass);
    }

    public static final class Builder extends JobRequestBase.BaseBuilder<Builder> {
        public Builder(final Class job) {
            super(job);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public JobRequest build() {
            // Example: on API 22 the idle check is skipped, so backoff plus idle builds; on API 23
            // or later the same builder throws IllegalArgumentException.
            if (this.hasBackoffCriteria() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && this.getSpec().constraints.requiresDeviceIdle()) {
                throw new IllegalArgumentException("Cannot set backoff criteria on an idle mode job");
            }
            return new JobRequest(this);
        }
    }

    public static final class Factory {
        public JobRequest create(final Class jobClass) {
            // The cast assumes the base builder's create yields a JobRequest; if it does not, a
            // ClassCastException results.
            return (JobRequest) new JobRequest.Builder(jobClass).create();
        }
    }
}
