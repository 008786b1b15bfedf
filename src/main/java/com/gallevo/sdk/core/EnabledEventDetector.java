package com.gallevo.sdk.core;

import d.j.a.c.b_2;
import d.j.a.c.f_2;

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
   * Serializer and deserializer used to write and read this struct as tagged fields.
   */
  public static final
  d.j.a.a<EnabledEventDetector,
          Builder>
          ADAPTER = new EnabledEventDetectorScheme();

  private EnabledEventDetector(Builder builder) {
    this.eventDetectorId = builder.detectorId;
    this.eventType = builder.eventType;
    this.isProd = builder.isProd;
  }

  /**
   * Fields compare by reference first, then by equals when non-null, so two null fields count as
   * equal.
   */
  @Override public boolean equals(Object other) {
    if (other == this) return true;
    if (other == null) return false;
    if (!(other instanceof EnabledEventDetector)) return false;
    EnabledEventDetector that = (EnabledEventDetector) other;
    return (this.eventDetectorId == that.eventDetectorId
            || (this.eventDetectorId != null && this.eventDetectorId.equals(that.eventDetectorId)))
            && (this.eventType == that.eventType
            || (this.eventType != null && this.eventType.equals(that.eventType)))
            && (this.isProd == that.isProd
            || (this.isProd != null && this.isProd.equals(that.isProd)));
  }

  /**
   * Each field is folded in by xor then multiply, in declaration order; null fields contribute 0,
   * matching equals.
   */
  @Override public int hashCode() {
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
    StringBuilder builder = MessageUtil.newStringBuilder("EnabledEventDetector{event_detector_id=");
    builder.append(eventDetectorId);
    builder.append(", event_type=").append(eventType);
    builder.append(", is_prod=").append(isProd);
    return builder.append('}').toString();
  }

  private static final class
  EnabledEventDetectorScheme implements d.j.a.a<

          EnabledEventDetector, Builder> {

    EnabledEventDetectorScheme() {
    }

    @Override
    public void a(f_2 protocol,
                  EnabledEventDetector struct) {
      // Null fields are left out entirely, so a reader sees them as absent rather than as a
      // default value.
      protocol.E0("EnabledEventDetector");
      if (struct.eventDetectorId != null) {
        protocol.u0("event_detector_id", 1, (byte) 11);
        protocol.D0(struct.eventDetectorId);
        protocol.v0();
      }
      if (struct.eventType != null) {
        // The enum is written as its numeric value, not its name, so the numbers must stay stable.
        protocol.u0("event_type", 2, (byte) 8);
        protocol.y0(struct.eventType.value);
        protocol.v0();
      }
      if (struct.isProd != null) {
        protocol.u0("is_prod", 3, (byte) 2);
        // Unlike the other fields, no field-end call follows here.
        MessageUtil.writeBoolean(struct.isProd, protocol);
      }
      protocol.w0();
      protocol.F0();
    }


    @Override
    public EnabledEventDetector b(f_2 protocol) {
      return readFields(protocol, new Builder());
    }


    public EnabledEventDetector
    readFields(f_2 protocol, Builder builder) {
      // Fields may arrive in any order; each tag names its field id and wire type.
      protocol.k0();
      while (true) {
        b_2 tag = protocol.i();
        // A wire type of 0 marks the end of the struct.
        if (tag.b == 0) {
          break;
        }
        switch (tag.c) {
          case 1:
            // A known field id with an unexpected wire type is skipped, not rejected, so the field
            // stays null.
            if (tag.b == 11) {
              builder.detectorId = protocol.h0();
            } else {
              d.j.a.e.a.a(protocol, tag.b);
            }
            break;
          case 2:
            if (tag.b == 8) {
              // An unknown enum number may give a null event type.
              builder.eventType = DrivingEvent.findByValue(protocol.E());
            } else {
              d.j.a.e.a.a(protocol, tag.b);
            }
            break;
          case 3:
            if (tag.b == 2) {
              builder.isProd = protocol.d();
            } else {
              d.j.a.e.a.a(protocol, tag.b);
            }
            break;
          // Unknown field ids are skipped so data from newer writers still reads.
          default:
            d.j.a.e.a.a(protocol, tag.b);
            break;
        }
        protocol.k();
      }
      protocol.n0();
      return builder.build();
    }
  }

  /**
   * Builder for {@link EnabledEventDetector}.
   */
  public static final class Builder {
    /**
     * Unset fields stay null, and null is carried through to the built object.
     */
    public String detectorId;
    public DrivingEvent eventType;
    public Boolean isProd;

    /** Builds a new {@link EnabledEventDetector}. */
    public EnabledEventDetector build() {
      return new EnabledEventDetector(this);
    }
  }
}
