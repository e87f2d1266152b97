/*
 * Builds jobs through Builder, whose build() throws IllegalArgumentException when the given
 * ValidationEnforcer rejects the job. Otherwise the fields are kept as set.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.os.Bundle;

/** Stand-in for Firebase JobDispatcher (see Driver): a job for a JobService. */
public class Job implements JobParameters {
    private final Class<? extends Service> service;
    private final String tag;
    private final Bundle extras;

    Job(Class<? extends Service> service, String tag, Bundle extras) {
        this.service = service;
        this.tag = tag;
        this.extras = extras;
    }

    public Class<? extends Service> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public static class Builder {
        private final ValidationEnforcer validator;
        private Class<? extends Service> service;
        private String tag;
        private Bundle extras;

        public Builder(ValidationEnforcer validator) {
            this.validator = validator;
        }

        public Builder setService(Class<? extends Service> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            Job job = new Job(service, tag, extras);
            if (!validator.isValid(job)) {
                throw new IllegalArgumentException("invalid job");
            }
            return job;
        }
    }
}
