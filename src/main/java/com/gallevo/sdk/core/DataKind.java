/*
 * Lists three kinds of stored data and pairs each with the KindHandler and SdkMarker writer of the
 * same name from KindHandlers and KindWriters.
 */
package com.gallevo.sdk.core;

/**
 * Kind of stored data.
 */
public enum DataKind {
  DOCUMENT(KindHandlers.DOCUMENT, KindWriters.DOCUMENT),
  FIELD(KindHandlers.FIELD, KindWriters.FIELD),
  KEY(KindHandlers.KEY, KindWriters.KEY);

  public KindHandler protoType;
  public SdkMarker writer;

  private DataKind(KindHandler protoType, SdkMarker writer) {
    this.protoType = protoType;
    this.writer = writer;
  }

  public SdkMarker getWriter() {
    // writer is public and not final, so it is checked at each call; a null writer fails
    // GallevoUtil.checkArgument with the kind named in the message.
    GallevoUtil.checkArgument(writer != null, "'%s' does not have an associated writer", this);
    return writer;
  }
}
