/*
 * Empty marker interface that declares no methods.
 */
package com.gallevo.sdk.core;

public interface DataListener {
}
