// Stand-in for Firebase JobDispatcher's Job, which can't be had here.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * A scheduled run of a JobService, built with Job.Builder.
 */
public class Job implements JobParameters {

    /** Constraint values of setConstraints. */
    static final int ON_UNMETERED_NETWORK = 1;
    static final int ON_ANY_NETWORK = 2;
    static final int DEVICE_CHARGING = 4;
    static final int DEVICE_IDLE = 8;

    final String tag;
    final Class<? extends JobService> service;
    final int lifetime;
    final Trigger trigger;
    final boolean recurring;
    final boolean replaceCurrent;
    final RetryStrategy retryStrategy;
    final int constraints;
    final Bundle extras;

    private Job(Builder builder) {
        tag = builder.tag;
        service = builder.service;
        lifetime = builder.lifetime;
        trigger = builder.trigger;
        recurring = builder.recurring;
        replaceCurrent = builder.replaceCurrent;
        retryStrategy = builder.retryStrategy;
        constraints = builder.constraints;
        extras = builder.extras;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public static class Builder {
        private String tag;
        private Class<? extends JobService> service;
        private int lifetime = 1;
        private Trigger trigger = Trigger.executionWindow(0, 30);
        private boolean recurring;
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private int constraints;
        private Bundle extras;

        Builder() {
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        /** 1 = until the next boot, 2 = for ever. */
        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /** All must hold for the job to run: 1 unmetered network, 2 any network, 4 charging, 8 idle. */
        public Builder setConstraints(int... constraints) {
            this.constraints = 0;
            for (int constraint : constraints) {
                this.constraints |= constraint;
            }
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            // Unlike the library, whose build runs the dispatcher's validator and throws its
            // ValidationException for any invalid job, this stub checks only that a tag and a
            // service are set, and it throws IllegalStateException.
            if (tag == null || service == null) {
                throw new IllegalStateException("a job needs a tag and a service");
            }
            return new Job(this);
        }
    }
}
