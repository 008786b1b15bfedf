/*
 * Immutable value holding a detector id, its DrivingEvent type and a production flag, serialized
 * as a Thrift struct through the shared ADAPTER. Builder collects the fields, either set directly
 * or filled by the adapter's read loop, and build() copies them into the struct. write emits only
 * non-null fields, with ids 1 to 3. equals and hashCode both cover all three fields and treat two
 * nulls as equal.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Represents the identifier and event type of an enabled event detector.
 */
public final class EnabledEventDetector {

  /** The identifier of the event detector. */
  public final String eventDetectorId;

  /** The type of event corresponding to this event detector id. */
  public final DrivingEvent eventType;

  /** if true, this event detector is enabled in production mode */
  public final Boolean isProd;

  /**
   * Stateless adapter shared by all callers; read(protocol) starts from a fresh Builder on each
   * call.
   */
  public static final
  Adapter<EnabledEventDetector,
          Builder>
          ADAPTER = new EnabledEventDetectorScheme();

  /**
   * Copies the builder's current values, so later builder changes or reset() don't affect the
   * built instance.
   */
  private EnabledEventDetector(Builder builder) {
    this.eventDetectorId = builder.detectorId;
    this.eventType = builder.eventType;
    this.isProd = builder.isProd;
  }

  @Override public boolean equals(Object other) {
    if (other == this) return true;
    if (other == null) return false;
    if (!(other instanceof EnabledEventDetector)) return false;
    EnabledEventDetector that = (EnabledEventDetector) other;
    // Each field matches when both references are identical, including both null, or when equals()
    // agrees.
    return (this.eventDetectorId == that.eventDetectorId
            || (this.eventDetectorId != null && this.eventDetectorId.equals(that.eventDetectorId)))
            && (this.eventType == that.eventType
            || (this.eventType != null && this.eventType.equals(that.eventType)))
            && (this.isProd == that.isProd
            || (this.isProd != null && this.isProd.equals(that.isProd)));
  }

  @Override public int hashCode() {
    // Each field's hash, zero for null, is XORed in and the result multiplied by a fixed constant,
    // so field order affects the hash; int overflow simply wraps.
    int hash = 16777619;
    hash = (hash
            ^ (eventDetectorId == null ? 0 : eventDetectorId.hashCode())) * -2128831035;
    hash = (hash
            ^ (eventType == null ? 0 : eventType.hashCode())) * -2128831035;
    hash = (hash
            ^ (isProd == null ? 0 : isProd.hashCode())) * -2128831035;
    return hash;
  }

  @Override public String toString() {
    // Uses the Thrift field names rather than the Java field names.
    StringBuilder builder = MessageUtil.newStringBuilder("EnabledEventDetector{event_detector_id=");
    builder.append(eventDetectorId);
    builder.append(", event_type=").append(eventType);
    builder.append(", is_prod=").append(isProd);
    return builder.append('}').toString();
  }

  private static final class
  EnabledEventDetectorScheme implements Adapter<

          EnabledEventDetector, Builder> {

    EnabledEventDetectorScheme() {
    }

    @Override
    public void write(Protocol protocol,
                  EnabledEventDetector struct) throws IOException {
      protocol.writeStructBegin("EnabledEventDetector");
      // Null fields are left out of the encoding, so a reader gets null for them.
      if (struct.eventDetectorId != null) {
        protocol.writeFieldBegin("event_detector_id", 1, (byte) 11);
        protocol.writeString(struct.eventDetectorId);
        protocol.writeFieldEnd();
      }
      if (struct.eventType != null) {
        protocol.writeFieldBegin("event_type", 2, (byte) 8);
        protocol.writeI32(struct.eventType.value);
        protocol.writeFieldEnd();
      }
      if (struct.isProd != null) {
        protocol.writeFieldBegin("is_prod", 3, (byte) 2);
        MessageUtil.writeBoolean(struct.isProd, protocol);
      }
      // The stop marker (type id 0) is what ends the read loop on the reading side.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }


    @Override
    public EnabledEventDetector read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }


    /**
     * Reads fields in any order until the stop marker. A known id with an unexpected wire type,
     * and any unknown id, is skipped, so extra or mistyped fields don't fail the read. A field
     * repeated on the wire overwrites the earlier value.
     */
    public EnabledEventDetector
    read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata tag = protocol.readFieldBegin();
        if (tag.typeId == 0) {
          break;
        }
        switch (tag.fieldId) {
          case 1:
            if (tag.typeId == 11) {
              builder.detectorId = protocol.readString();
            } else {
              ProtocolUtil.skip(protocol, tag.typeId);
            }
            break;
          case 2:
            if (tag.typeId == 8) {
              // Maps the wire integer back to a DrivingEvent; write sends eventType.value, so the
              // two must stay paired.
              builder.eventType = DrivingEvent.findByValue(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, tag.typeId);
            }
            break;
          case 3:
            if (tag.typeId == 2) {
              builder.isProd = protocol.readBool();
            } else {
              ProtocolUtil.skip(protocol, tag.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, tag.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fields never seen on the wire keep whatever the passed builder held, so a reused builder
      // needs reset() first.
      return builder.build();
    }
  }

  /**
   * Builder for {@link EnabledEventDetector}.
   */
  public static final class Builder implements StructBuilder<EnabledEventDetector> {
    public String detectorId;
    public DrivingEvent eventType;
    public Boolean isProd;

    /** Builds a new {@link EnabledEventDetector}. */
    public EnabledEventDetector build() {
      return new EnabledEventDetector(this);
    }

    @Override
    public void reset() {
      this.detectorId = null;
      this.eventType = null;
      this.isProd = null;
    }
  }
}
