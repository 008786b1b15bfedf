/*
 * Generic predicate: apply returns whether a value passes the filter.
 */
package com.gallevo.sdk.core;

public interface Filter<T> {
    boolean apply(T t);
}
