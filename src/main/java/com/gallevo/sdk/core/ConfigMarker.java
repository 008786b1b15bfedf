package com.gallevo.sdk.core;

/**
 * This is a marker interface.
 */
public interface ConfigMarker {
}
