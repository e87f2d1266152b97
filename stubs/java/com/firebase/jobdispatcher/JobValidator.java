package com.firebase.jobdispatcher;

import java.util.List;

/** Stand-in for Firebase JobDispatcher (see Driver): checks a job before it is scheduled. */
public interface JobValidator {
    /** @return the problems found, or null when the job is valid */
    List<String> validate(Job job);
}
