/*
 * Empty marker interface with no methods; implementing it adds only a type.
 */
package com.gallevo.sdk.core;

public interface SdkMarker {

}
