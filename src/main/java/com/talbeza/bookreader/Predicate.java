/*
 * Single-method test that reports whether a value matches.
 */
package com.talbeza.bookreader;

public interface Predicate<T> {
    boolean test(T obj);
}
