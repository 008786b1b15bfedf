/*
 * Defines an immutable record of a data payload and its metadata, written to and read from a
 * Thrift-style Protocol through the shared SERIALIZER adapter. Reading fills a DataPacketBuilder
 * field by field, and build() turns it into a DataPacket only when versionId, dataType, driverId
 * and payload are all present. Writing emits those four fields every time and the five optional
 * fields only when they are non-null. equals, hashCode and toString cover all nine fields,
 * treating null optionals as values in their own right.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;
import okio.ByteString;

import java.io.IOException;
import java.util.Objects;

/**
 * Data packet struct holding a payload and its metadata.
 */
public final class DataPacket {

  /**
   * Fields of DataPacket
   */
  public final Short versionId;
  public final DataType dataType;
  public final String driverId;
  public final ByteString payload;
  /**
   * From dataVersionId on, fields are optional and may be null; the four fields above are non-null
   * in every instance because build() rejects a builder missing any of them.
   */
  public final Short dataVersionId;
  public final Platform clientType;
  public final String applicationId;
  public final String userId;
  public final Double payloadSensedFrequency;

  /**
   * Private constructor
   */
  private DataPacket(DataPacketBuilder builder) {
    // Copies the builder's current references through its static getters, so changing the
    // builder's fields later does not change this packet.
    this.versionId = DataPacketBuilder.getVersionId(builder);
    this.dataType = DataPacketBuilder.getDataType(builder);
    this.driverId = DataPacketBuilder.getDriverId(builder);
    this.payload = DataPacketBuilder.getPayload(builder);
    this.dataVersionId = DataPacketBuilder.getDataVersionId(builder);
    this.clientType = DataPacketBuilder.getClientType(builder);
    this.applicationId = DataPacketBuilder.getApplicationId(builder);
    this.userId = DataPacketBuilder.getUserId(builder);
    this.payloadSensedFrequency = DataPacketBuilder.getPayloadSensedFrequency(builder);
  }


  /**
   * Serializer to deserialize/serialize entire struct.
   */
  public static final Adapter<DataPacket, DataPacketBuilder> SERIALIZER = new DataPacketSerializer();

  /**
   * Writes this struct to output stream.
   *
   * @param oprot protocol
   */
  public void write(Protocol oprot) throws IOException {
    // Every instance writes through the one shared stateless SERIALIZER, so the wire layout is
    // defined in a single place.
    DataPacket.SERIALIZER.write(oprot, this);
  }

  /**
   * Serializer to deserialize/serialize struct.
   */
  private static final class DataPacketSerializer implements Adapter<DataPacket, DataPacketBuilder> {
    /**
     * Writes struct to an output stream.
     *
     * @param oprot output stream in appropriate format.
     * @param o     the {@link DataPacket} to write.
     */
    @Override
    public void write(Protocol oprot, DataPacket o) throws IOException {
      DataPacket struct = o;
      // The struct is written under the name "Data", and required fields 1 to 4 are written
      // without null checks, relying on build() having guaranteed them.
      oprot.writeStructBegin("Data");
      oprot.writeFieldBegin("versionId", 1, (byte) 6);
      oprot.writeI16(struct.versionId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin("dataType", 2, (byte) 8);
      // Enums go on the wire as their int value, not their name; the reader maps the number back
      // with findByValue.
      oprot.writeI32(struct.dataType.value);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin("driverId", 3, (byte) 11);
      oprot.writeString(struct.driverId);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin("payload", 4, (byte) 11);
      oprot.writeBinary(struct.payload);
      oprot.writeFieldEnd();

      // Optional fields are omitted entirely when null, so a reader sees no field id 5 and leaves
      // dataVersionId null on its builder.
      if (struct.dataVersionId != null) {
        oprot.writeFieldBegin("dataVersionId", 5, (byte) 6);
        oprot.writeI16(struct.dataVersionId);
        oprot.writeFieldEnd();
      }

      if (struct.clientType != null) {
        oprot.writeFieldBegin("clientType", 6, (byte) 8);
        oprot.writeI32(struct.clientType.value);
        oprot.writeFieldEnd();
      }

      if (struct.applicationId != null) {
        oprot.writeFieldBegin("applicationId", 7, (byte) 11);
        oprot.writeString(struct.applicationId);
        oprot.writeFieldEnd();
      }

      if (struct.userId != null) {
        oprot.writeFieldBegin("userId", 8, (byte) 11);
        oprot.writeString(struct.userId);
        oprot.writeFieldEnd();
      }

      if (struct.payloadSensedFrequency != null) {
        // Type id 4 is the double type; the reader accepts field 9 only with this same id.
        oprot.writeFieldBegin("payloadSensedFrequency", 9, (byte) 4);
        oprot.writeDouble(struct.payloadSensedFrequency);
        oprot.writeFieldEnd();
      }
      // The stop marker is what ends the reader's loop, which breaks on a field type of 0.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    /**
     * Reads struct from input stream.
     *
     * @param iprot input stream in appropriate format.
     */
    @Override
    public DataPacket read(Protocol iprot) throws IOException {
      // A fresh builder per call means no values carry over between reads.
      return read(iprot, new DataPacketBuilder());
    }

    /**
     * Fills a caller-supplied builder; anything already set on it survives when the input omits
     * that field, so call reset() first when reusing one.
     */
    public DataPacket read(Protocol iprot, DataPacketBuilder builder) throws IOException {
      iprot.readStructBegin();
      while (true) {
        FieldMetadata field = iprot.readFieldBegin();
        // type 0 marks the end of the struct
        if (field.typeId == 0) {
          break;
        }

        // Each case keeps a value only when the wire type matches what the writer uses (6 for I16,
        // 8 for I32, 11 for string and binary, 4 for double); a mismatched field is skipped and
        // stays unset.
        switch (field.fieldId) {
          case 1: // versionId
            if (field.typeId == 6) {
              // Required fields go through the setters, which throw NullPointerException on a null
              // value instead of storing it.
              builder.setVersionId 
                (iprot.readI16());
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          case 2: // dataType
            if (field.typeId == 8) {
              builder.setDataType 
                (DataType.findByValue(iprot.readI32()));
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          case 3: // driverId
            if (field.typeId == 11) {
              builder.setDriverId 
                (iprot.readString());
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          case 4: // payload
            if (field.typeId == 11) {
              builder.setPayload 
                (iprot.readBinary());
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          case 5: // dataVersionId
            if (field.typeId == 6) {
              // Optional fields are assigned straight to the builder's public fields, so a null
              // here is stored without complaint.
              builder.dataVersionId = iprot.readI16();
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          case 6: // clientType
            if (field.typeId == 8) {
              builder.clientType = Platform.findByValue(iprot.readI32());
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          case 7: // applicationId
            if (field.typeId == 11) {
              builder.applicationId = iprot.readString();
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          case 8: // userId
            if (field.typeId == 11) {
              builder.userId = iprot.readString();
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          case 9: // payloadSensedFrequency
            if (field.typeId == 4) {
              builder.payloadSensedFrequency = iprot.readDouble();
            } else
              ProtocolUtil.skip(iprot, field.typeId);
            break;
          default:
            // Unknown field ids are skipped rather than rejected, so input carrying extra fields,
            // for example id 10, still reads.
            ProtocolUtil.skip(iprot, field.typeId);
            break;
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // Throws IllegalStateException when a required field was absent or skipped for a wrong type;
      // for example, input holding only fields 1, 2 and 3 fails on payload.
      return builder.build();
    }
  }


  /**
   * <code>Builder</code> for <code>DataPacket</code>.
   */
  public final static class DataPacketBuilder implements StructBuilder<DataPacket> {
    /**
     * Fields are public and mutable so the serializer can assign optional values directly; the
     * static getters below expose them to the private DataPacket constructor.
     */
    public Short versionId;
    public DataType dataType;
    public String driverId;
    public ByteString payload;
    public Short dataVersionId;
    public Platform clientType;
    public String applicationId;
    public String userId;
    public Double payloadSensedFrequency;



    public static Short getVersionId(DataPacketBuilder builder) {
      return builder.versionId;
    }


    public static DataType getDataType(DataPacketBuilder builder) {
      return builder.dataType;
    }


    public static String getDriverId(DataPacketBuilder builder) {
      return builder.driverId;
    }


    public static ByteString getPayload(DataPacketBuilder builder) {
      return builder.payload;
    }


    public static Short getDataVersionId(DataPacketBuilder builder) {
      return builder.dataVersionId;
    }


    public static Platform getClientType(DataPacketBuilder builder) {
      return builder.clientType;
    }


    public static String getApplicationId(DataPacketBuilder builder) {
      return builder.applicationId;
    }


    public static String getUserId(DataPacketBuilder builder) {
      return builder.userId;
    }


    public static Double getPayloadSensedFrequency(DataPacketBuilder builder) {
      return builder.payloadSensedFrequency;
    }


    /**
     * Sets and validates value for versionId.
     */
    public DataPacketBuilder setVersionId(Short versionId) {
      // Required setters fail fast on null, while build() still catches required fields that were
      // never set at all.
      Objects.requireNonNull(versionId, "Required field 'versionId' cannot be null");
      this.versionId = versionId;
      return this;
    }
    /**
     * Sets and validates value for dataType.
     */
    public DataPacketBuilder setDataType(DataType dataType) {
      Objects.requireNonNull(dataType, "Required field 'dataType' cannot be null");
      this.dataType = dataType;
      return this;
    }
    /**
     * Sets and validates value for driverId.
     */
    public DataPacketBuilder setDriverId(String driverId) {
      Objects.requireNonNull(driverId, "Required field 'driverId' cannot be null");
      this.driverId = driverId;
      return this;
    }
    /**
     * Sets and validates value for payload.
     */
    public DataPacketBuilder setPayload(ByteString payload) {
      Objects.requireNonNull(payload, "Required field 'payload' cannot be null");
      this.payload = payload;
      return this;
    }
    /**
     * Sets value for dataVersionId.
     */
    public DataPacketBuilder setDataVersionId(Short dataVersionId) {
      // Optional setters accept null, which clears a previously set value.
      this.dataVersionId = dataVersionId;
      return this;
    }
    /**
     * Sets value for clientType.
     */
    public DataPacketBuilder setClientType(Platform clientType) {
      this.clientType = clientType;
      return this;
    }
    /**
     * Sets value for applicationId.
     */
    public DataPacketBuilder setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }
    /**
     * Sets value for userId.
     */
    public DataPacketBuilder setUserId(String userId) {
      this.userId = userId;
      return this;
    }
    

    /**
     * Builds a new {@link DataPacket}.
     *
     * @throws IllegalStateException if a required field has not been set.
     *
     * @return the new {@link DataPacket}.
     */
    public DataPacket build() {
      // Checks run in field order, so with several fields missing only the first one, versionId
      // before dataType, is named in the exception.
      if (versionId == null)
        throw new IllegalStateException("Required field 'versionId' is missing");
      if (dataType == null)
        throw new IllegalStateException("Required field 'dataType' is missing");
      if (driverId == null)
        throw new IllegalStateException("Required field 'driverId' is missing");
      if (payload == null)
        throw new IllegalStateException("Required field 'payload' is missing");
      return new DataPacket(this);
    }

    @Override
    public void reset() {
      // Clearing all nine fields lets one builder be reused across read(iprot, builder) calls
      // without stale values.
      this.versionId = null;
      this.dataType = null;
      this.driverId = null;
      this.payload = null;
      this.dataVersionId = null;
      this.clientType = null;
      this.applicationId = null;
      this.userId = null;
      this.payloadSensedFrequency = null;
    }
  }

  /**
   * Returns a hash code for this instance.
   *
   * @return Hash code value for this object.
   */
  @Override
  public int hashCode() {
    // Starts from a fixed constant, then for each field in declaration order XORs in its hash and
    // multiplies by a second constant, with int overflow wrapping; null optionals contribute 0,
    // and required fields are dereferenced directly since build() made them non-null.
    int hashCode = 0x1000193;
    hashCode = (hashCode ^ this.versionId.hashCode()) * -2128831035;
    hashCode = (hashCode ^ this.dataType.hashCode()) * -2128831035;
    hashCode = (hashCode ^ this.driverId.hashCode()) * -2128831035;
    hashCode = (hashCode ^ this.payload.hashCode()) * -2128831035;
    hashCode = (hashCode ^ (this.dataVersionId == null ? 0 : this.dataVersionId.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.clientType == null ? 0 : this.clientType.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.applicationId == null ? 0 : this.applicationId.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.userId == null ? 0 : this.userId.hashCode())) * -2128831035;
    hashCode = (hashCode ^ (this.payloadSensedFrequency == null ? 0 : this.payloadSensedFrequency.hashCode())) * -2128831035;
    return hashCode;
  }

  /**
   * Compares this object with the specified object for equality.
   *
   * @return True if {@code this} is equals to {@code obj}.
   */
  @Override
  public boolean equals(Object obj) {
    // Identity shortcut avoids comparing nine fields when both references are the same object.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof DataPacket)) {
      return false;
    }
    DataPacket that = (DataPacket) obj;

    // Required fields compare by reference first and then by equals; optionals are null-safe, so
    // two nulls match through == while null against a value gives false, for example a null userId
    // against "u1".
    return (this.versionId == that.versionId || this.versionId.equals(that.versionId))
      && (this.dataType == that.dataType || this.dataType.equals(that.dataType))
      && (this.driverId == that.driverId || this.driverId.equals(that.driverId))
      && (this.payload == that.payload || this.payload.equals(that.payload))
      && (this.dataVersionId == that.dataVersionId || (this.dataVersionId != null && this.dataVersionId.equals(that.dataVersionId)))
      && (this.clientType == that.clientType || (this.clientType != null && this.clientType.equals(that.clientType)))
      && (this.applicationId == that.applicationId || (this.applicationId != null && this.applicationId.equals(that.applicationId)))
      && (this.userId == that.userId || (this.userId != null && this.userId.equals(that.userId)))
      && (this.payloadSensedFrequency == that.payloadSensedFrequency || (this.payloadSensedFrequency != null && this.payloadSensedFrequency.equals(that.payloadSensedFrequency)));
  }

  /**
   * Returns a string representation of this object.
   *
   * @return String representation of this object.
   */
  @Override
  public String toString() {
    // Output uses the same "Data" name the serializer writes, and null optionals print as "null"
    // through StringBuilder.append.
    return MessageUtil.newStringBuilder("Data{versionId=").append(this.versionId)
      .append(", dataType=").append(this.dataType)
      .append(", driverId=").append(this.driverId)
      .append(", payload=").append(this.payload)
      .append(", dataVersionId=").append(this.dataVersionId)
      .append(", clientType=").append(this.clientType)
      .append(", applicationId=").append(this.applicationId)
      .append(", userId=").append(this.userId)
      .append(", payloadSensedFrequency=").append(this.payloadSensedFrequency)
      .append("}")
      .toString();
  }
}
