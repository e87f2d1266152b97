package com.firebase.jobdispatcher;

/** Stand-in for Firebase JobDispatcher (see Driver): wraps a JobValidator. */
public class ValidationEnforcer {
    private final JobValidator validator;

    public ValidationEnforcer(JobValidator validator) {
        this.validator = validator;
    }

    public boolean isValid(Job job) {
        return validator.validate(job) == null;
    }
}
