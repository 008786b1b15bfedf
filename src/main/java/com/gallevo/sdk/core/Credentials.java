/*
 * Holds six string fields as an immutable value and converts it to and from a Thrift struct named
 * SDKKey. Values are gathered in the mutable SdkKeyBuilder, either set by hand or filled by
 * SdkKeyAdapter.read, and build() copies them into a Credentials only when applicationId is set.
 * SdkKeyAdapter.write emits fields with ids 1 to 6 and read maps the same ids back onto the
 * builder, so ids and type codes must stay in step between the two methods. equals, hashCode and
 * toString each cover all six fields.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

public final class Credentials {
    /**
     * Shared serializer for this type; SdkKeyAdapter has no fields, so one instance can serve
     * every caller.
     */
    public static final Adapter<Credentials, SdkKeyBuilder> ADAPTER = new SdkKeyAdapter();

    /**
     * Never null in a built instance, because build() refuses to construct without it; equals and
     * hashCode call methods on it without a null check. The other five fields may be null.
     */
    public final String applicationId;
    public final String awsAccessKey;
    public final String awsHandle;
    public final String awsRegion;
    public final String awsSecretKey;
    public final String sqsUrl;

    /**
     * Reached only through SdkKeyBuilder.build(), which has already checked applicationId; it
     * copies the builder's current values, so later changes to the builder leave this object
     * untouched.
     */
    private Credentials(SdkKeyBuilder sdkKeyBuilder) {
        this.applicationId = SdkKeyBuilder.getApplicationId(sdkKeyBuilder);
        this.awsAccessKey = SdkKeyBuilder.getAwsAccessKey(sdkKeyBuilder);
        this.awsSecretKey = SdkKeyBuilder.getAwsSecretKey(sdkKeyBuilder);
        this.awsHandle = SdkKeyBuilder.getAwsHandle(sdkKeyBuilder);
        this.awsRegion = SdkKeyBuilder.getAwsRegion(sdkKeyBuilder);
        this.sqsUrl = SdkKeyBuilder.getSqsUrl(sdkKeyBuilder);
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || !(obj instanceof Credentials)) {
            return false;
        }
        Credentials credentials = (Credentials) obj;
        // Each optional field matches when both references are the same, including both null, or
        // when this side is non-null and equal. applicationId skips the null check because it is
        // never null.
        return (this.applicationId == credentials.applicationId || this.applicationId.equals(credentials.applicationId)) && (this.awsAccessKey == credentials.awsAccessKey || (this.awsAccessKey != null && this.awsAccessKey.equals(credentials.awsAccessKey))) && ((this.awsSecretKey == credentials.awsSecretKey || (this.awsSecretKey != null && this.awsSecretKey.equals(credentials.awsSecretKey))) && ((this.awsHandle == credentials.awsHandle || (this.awsHandle != null && this.awsHandle.equals(credentials.awsHandle))) && ((this.awsRegion == credentials.awsRegion || (this.awsRegion != null && this.awsRegion.equals(credentials.awsRegion))) && (this.sqsUrl == credentials.sqsUrl || (this.sqsUrl != null && this.sqsUrl.equals(credentials.sqsUrl))))));
    }

    public final int hashCode() {
        // Starts from applicationId's hash XOR 16777619 multiplied by -2128831035, then for
        // awsAccessKey, awsSecretKey, awsHandle, awsRegion and sqsUrl in turn XORs in that field's
        // hash and multiplies again; int overflow simply wraps. A null field adds 0, so with all
        // five optional fields null the result is (h ^ 16777619) times -2128831035 six times over.
        return (((((this.awsRegion == null ? 0 : this.awsRegion.hashCode()) ^ (((this.awsHandle == null ? 0 : this.awsHandle.hashCode()) ^ (((this.awsSecretKey == null ? 0 : this.awsSecretKey.hashCode()) ^ (((this.awsAccessKey == null ? 0 : this.awsAccessKey.hashCode()) ^ ((this.applicationId.hashCode() ^ 16777619) * -2128831035)) * -2128831035)) * -2128831035)) * -2128831035)) * -2128831035) ^ (this.sqsUrl != null ? this.sqsUrl.hashCode() : 0)) * -2128831035);
    }

    public final String toString() {
        // Null fields are appended as the text "null" by StringBuilder, so every field name always
        // appears in the output.
        StringBuilder newStringBuilder = MessageUtil.newStringBuilder("SDKKey{");
        newStringBuilder.append("applicationId=");
        newStringBuilder.append(this.applicationId);
        newStringBuilder.append(", ");
        newStringBuilder.append("awsAccessKey=");
        newStringBuilder.append(this.awsAccessKey);
        newStringBuilder.append(", ");
        newStringBuilder.append("awsSecretKey=");
        newStringBuilder.append(this.awsSecretKey);
        newStringBuilder.append(", ");
        newStringBuilder.append("awsHandle=");
        newStringBuilder.append(this.awsHandle);
        newStringBuilder.append(", ");
        newStringBuilder.append("awsRegion=");
        newStringBuilder.append(this.awsRegion);
        newStringBuilder.append(", ");
        newStringBuilder.append("sqsUrl=");
        newStringBuilder.append(this.sqsUrl);
        newStringBuilder.append("}");
        return newStringBuilder.toString();
    }

    /**
     * Mutable collector for the six values; fields are public and only applicationId has a setter
     * that rejects null. The same builder can be reused after reset().
     */
    public static final class SdkKeyBuilder implements StructBuilder<Credentials> {
        public String applicationId;
        public String awsAccessKey;
        public String awsHandle;
        public String awsRegion;
        public String awsSecretKey;
        public String sqsUrl;

        /**
         * Static accessors used by the Credentials constructor to copy each value.
         */
        public static String getApplicationId(SdkKeyBuilder sdkKeyBuilder) {
            return sdkKeyBuilder.applicationId;
        }

        public static String getAwsAccessKey(SdkKeyBuilder sdkKeyBuilder) {
            return sdkKeyBuilder.awsAccessKey;
        }

        public static String getAwsHandle(SdkKeyBuilder sdkKeyBuilder) {
            return sdkKeyBuilder.awsHandle;
        }

        public static String getAwsRegion(SdkKeyBuilder sdkKeyBuilder) {
            return sdkKeyBuilder.awsRegion;
        }

        public static String getAwsSecretKey(SdkKeyBuilder sdkKeyBuilder) {
            return sdkKeyBuilder.awsSecretKey;
        }

        public static String getSqsUrl(SdkKeyBuilder sdkKeyBuilder) {
            return sdkKeyBuilder.sqsUrl;
        }

        /**
         * Only applicationId is required; a builder with every optional field null still builds. A
         * missing applicationId throws IllegalStateException instead of returning a partial
         * object.
         */
        public final Credentials build() {
            if (this.applicationId != null) {
                return new Credentials(this);
            }
            throw new IllegalStateException("Required field 'applicationId' is missing");
        }

        @Override
        public void reset() {
            this.applicationId = null;
            this.awsAccessKey = null;
            this.awsSecretKey = null;
            this.awsHandle = null;
            this.awsRegion = null;
            this.sqsUrl = null;
        }

        public final SdkKeyBuilder setApplicationId(String applicationId) {
            // A null argument throws NullPointerException with this message, keeping the builder's
            // required field from being cleared through the setter.
            this.applicationId = Objects.requireNonNull(applicationId, "Required field 'applicationId' cannot be null");
            return this;
        }
    }

    private static final class SdkKeyAdapter implements Adapter<Credentials, SdkKeyBuilder> {
        private SdkKeyAdapter() {
        }

        /**
         * Writes applicationId unconditionally and each optional field only when non-null, so
         * absent fields are left out rather than written empty. Field ids and the type code 11
         * must match those expected in read.
         */
        public final void write(Protocol protocol, Credentials obj) throws IOException {
            Credentials credentials = obj;
            protocol.writeStructBegin("SDKKey");
            protocol.writeFieldBegin("applicationId", 1, (byte) 11);
            protocol.writeString(credentials.applicationId);
            protocol.writeFieldEnd();
            if (credentials.awsAccessKey != null) {
                protocol.writeFieldBegin("awsAccessKey", 2, (byte) 11);
                protocol.writeString(credentials.awsAccessKey);
                protocol.writeFieldEnd();
            }
            if (credentials.awsSecretKey != null) {
                protocol.writeFieldBegin("awsSecretKey", 3, (byte) 11);
                protocol.writeString(credentials.awsSecretKey);
                protocol.writeFieldEnd();
            }
            if (credentials.awsHandle != null) {
                protocol.writeFieldBegin("awsHandle", 4, (byte) 11);
                protocol.writeString(credentials.awsHandle);
                protocol.writeFieldEnd();
            }
            if (credentials.awsRegion != null) {
                protocol.writeFieldBegin("awsRegion", 5, (byte) 11);
                protocol.writeString(credentials.awsRegion);
                protocol.writeFieldEnd();
            }
            if (credentials.sqsUrl != null) {
                protocol.writeFieldBegin("sqsUrl", 6, (byte) 11);
                protocol.writeString(credentials.sqsUrl);
                protocol.writeFieldEnd();
            }
            // Stop marker after the last field, then the struct end; read relies on a type
            // of 0 to know it is done.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        /**
         * Uses a fresh builder, so nothing from an earlier read can leak into the result.
         */
        public final Credentials read(Protocol protocol) throws IOException {
            return read(protocol, new SdkKeyBuilder());
        }

        /**
         * Reads field headers until the stop type 0. The passed builder is not reset here, so
         * values it already holds stay unless the stream overwrites them, and a field id seen
         * twice keeps its later value.
         */
        public final Credentials read(Protocol protocol, SdkKeyBuilder sdkKeyBuilder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata fieldHeader = protocol.readFieldBegin();
                byte fieldType = fieldHeader.typeId;
                switch (fieldType) {
                    case 0:
                        protocol.readStructEnd();
                        // build() throws IllegalStateException when no field 1 of type 11 was
                        // read.
                        return sdkKeyBuilder.build();
                    default:
                        switch (fieldHeader.fieldId) {
                            case 1:
                                // A field with a known id but a type other than 11 is skipped
                                // rather than read as a string, so the stream stays positioned at
                                // the next field header.
                                if (fieldType == (byte) 11) {
                                    sdkKeyBuilder.setApplicationId(protocol.readString());
                                    break;
                                }
                                ProtocolUtil.skip(protocol, fieldType);
                                break;
                            case 2:
                                if (fieldType == (byte) 11) {
                                    sdkKeyBuilder.awsAccessKey = protocol.readString();
                                    break;
                                }
                                ProtocolUtil.skip(protocol, fieldType);
                                break;
                            case 3:
                                if (fieldType == (byte) 11) {
                                    sdkKeyBuilder.awsSecretKey = protocol.readString();
                                    break;
                                }
                                ProtocolUtil.skip(protocol, fieldType);
                                break;
                            case 4:
                                if (fieldType == (byte) 11) {
                                    sdkKeyBuilder.awsHandle = protocol.readString();
                                    break;
                                }
                                ProtocolUtil.skip(protocol, fieldType);
                                break;
                            case 5:
                                if (fieldType == (byte) 11) {
                                    sdkKeyBuilder.awsRegion = protocol.readString();
                                    break;
                                }
                                ProtocolUtil.skip(protocol, fieldType);
                                break;
                            case 6:
                                if (fieldType == (byte) 11) {
                                    sdkKeyBuilder.sqsUrl = protocol.readString();
                                    break;
                                }
                                ProtocolUtil.skip(protocol, fieldType);
                                break;
                            // Unknown field ids are consumed and ignored, so extra fields in the
                            // input do not stop the read.
                            default:
                                ProtocolUtil.skip(protocol, fieldType);
                                break;
                        }
                        // Closes every non-stop field opened by readFieldBegin; the stop case
                        // returns without calling it.
                        protocol.readFieldEnd();
                }
            }
        }
    }
}
