package com.firebase.jobdispatcher;

/** Stand-in for Firebase JobDispatcher (see Driver): how a failed job is retried. */
public class RetryStrategy {

    public static class Builder {
        private final ValidationEnforcer validator;

        public Builder(ValidationEnforcer validator) {
            this.validator = validator;
        }
    }
}
