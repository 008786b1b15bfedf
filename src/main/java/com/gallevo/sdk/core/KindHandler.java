package com.gallevo.sdk.core;

/**
 * Handles one kind of stored data (see DataKind).
 */
public interface KindHandler {
}
