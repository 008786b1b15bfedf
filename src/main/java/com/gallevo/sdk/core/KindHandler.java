package com.gallevo.sdk.core;

/**
 * The type of DataKind.protoType; it declares no members.
 */
public interface KindHandler {
}
