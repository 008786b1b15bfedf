/*
 * Builds an SdkConfig with every field of every nested struct set, and checks that a Thrift binary
 * round trip returns an equal config with an equal hash. fullConfig and toBytes are reused by the
 * preferences tests. V3Config cannot be filled through its builder, so v3Config writes its two
 * maps field by field with BinaryProtocol and reads them back through the adapter.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/**
 * fullConfig and toBytes are package-level so that other tests in the package can build and store
 * the same config.
 */
public class SdkConfigTest {

  /** A config with every field of every nested struct set, as the authenticate response holds it. */
  static SdkConfig fullConfig(String sdkKey) throws IOException {
    DvpConfig.DvpConfigBuilder dvp = new DvpConfig.DvpConfigBuilder();
    dvp.enabled = true;
    dvp.requireFeatures = false;
    AutoStartConfig.Builder trip = new AutoStartConfig.Builder();
    trip.transitClassifierEnabled = true;
    trip.cyclingClassifierEnabled = true;
    trip.driverPassengerDetectionEnabled = true;
    // An iOS-only field is set too, so that the round trip compares it as well.
    trip.inDetectionTimeoutSecsIos = 90;
    trip.tripStartDetectionModeAndroid = AutoStartMode.FallbackNoPowerLocation;
    trip.dvpConfig = dvp.build();

    EventTypeStruct.Builder eventType = new EventTypeStruct.Builder();
    eventType.eventType = DrivingEvent.HardBrake;
    AccidentConfig.AccidentConfigBuilder accident = new AccidentConfig.AccidentConfigBuilder();
    accident.uploadRawDataOnHighImpulseNearAccident = false;
    SpeedingConfig.SpeedingConfigBuilder speeding = new SpeedingConfig.SpeedingConfigBuilder();
    speeding.usePostedSpeedLimit = true;
    EventDetectionSdkConfig.Builder event = new EventDetectionSdkConfig.Builder();
    // The map holds just this one entry. Its JSON form is what GallevoSharedPreferencesTest
    // renumbers, and that test expects the map to be empty afterwards. It is wrapped in a HashMap
    // rather than left as the singleton map.
    event.enabledEvents = new HashMap<>(Collections.singletonMap(DrivingEvent.PhoneUse, "phone_use"));
    event.enabledEventTypes = Arrays.asList(eventType.build());
    event.accidentConfig = accident.build();
    event.speedingConfig = speeding.build();
    // The accident config is built again for V3Config's map, separate from the one in
    // accidentConfig.
    event.v3Config = v3Config(accident.build());

    DataTypeUploadConfig.DataTypeUploadConfigBuilder gps =
        new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
    gps.dataType = DataType.GPS;
    gps.onlyOnWifi = true;
    DebugDataTypeUploadConfig.Builder debug = new DebugDataTypeUploadConfig.Builder();
    debug.debugDataType = "metrics";
    EventDataUploadConfig.EventDataUploadConfigBuilder eventData =
        new EventDataUploadConfig.EventDataUploadConfigBuilder();
    eventData.enabledUploadTypes = Arrays.asList(gps.build());
    eventData.eventDetectorIds = Arrays.asList("hard_brake_v2");
    UploadSdkConfig.UploadSdkConfigBuilder upload = new UploadSdkConfig.UploadSdkConfigBuilder();
    upload.enabledTypes = Arrays.asList(DataType.GPS, DataType.TripSummary);
    upload.enabledTypesConfig = new HashMap<>(Collections.singletonMap(DataType.GPS, gps.build()));
    upload.enabledTypesUploadConfig = Arrays.asList(gps.build());
    upload.enabledDebugDataTypesUploadConfig = Arrays.asList(debug.build());
    upload.eventDataUploadConfig = eventData.build();
    upload.summaryOnly = true;
    upload.uploadFrequencyMinutes = 15;

    DataTypeConfig.DataTypeConfigBuilder extra = new DataTypeConfig.DataTypeConfigBuilder();
    extra.dataType = DataType.Barometer;
    MiscSdkConfig.MiscSdkConfigBuilder misc = new MiscSdkConfig.MiscSdkConfigBuilder();
    misc.additionalDataTypesToGenerate = Arrays.asList(extra.build());
    misc.clientLogLevel = LogLevel.Debug;
    misc.enableHighFreqGpsAndroid = true;

    SdkLogConfig.Builder log = new SdkLogConfig.Builder();
    log.saveLevel = LogLevel.Verbose;
    log.uploadLevel = LogLevel.Warn;
    log.wifiStateCheck = WifiStateCheckMode.Always;
    log.maxDirectorySize = 1024;

    ConfigOverride.Builder override = new ConfigOverride.Builder();
    override.dataType = DataType.Motion;
    // The retention fields take shorts, hence the casts.
    override.maxNonTripRetentionDays = (short) 2;
    override.maxTripDataRetentionHours = (short) 12;
    DatastoreConfig.Builder store = new DatastoreConfig.Builder();
    store.customDataTypesCleanupAndroid = Arrays.asList(override.build());
    // An empty list rather than none, so that the field is set too.
    store.customDataTypesCleanupIos = Collections.emptyList();

    SdkConfig.SdkConfigBuilder config = new SdkConfig.SdkConfigBuilder();
    config.sdkKey = sdkKey;
    config.tripDetection = trip.build();
    config.eventDetection = event.build();
    config.upload = upload.build();
    config.misc = misc.build();
    config.experimentId = "experiment-7";
    config.schemaVersion = 3;
    config.sdkLogConfig = log.build();
    config.datastoreConfig = store.build();
    return config.build();
  }

  /** V3Config's builder is filled only by its adapter, so its maps come in on the wire. */
  private static V3Config v3Config(AccidentConfig accident) throws IOException {
    EnabledEventDetector.Builder detector = new EnabledEventDetector.Builder();
    detector.detectorId = "hard_brake_v2";
    detector.eventType = DrivingEvent.HardBrake;
    detector.isProd = true;
    BufferTransport buffer = new BufferTransport();
    Protocol protocol = new BinaryProtocol(buffer);
    protocol.writeStructBegin("V3Config");
    // Field 1 of type 13, which is Thrift's map type code.
    protocol.writeFieldBegin("enabled_detectors_map", 1, (byte) 13);
    // Map of string keys (type 11) to struct values (type 12), with one entry.
    protocol.writeMapBegin((byte) 11, (byte) 12, 1);
    protocol.writeString("hard_brake_v2");
    // The map value is written with the struct's own adapter, so its bytes are exactly what
    // V3Config.ADAPTER expects.
    EnabledEventDetector.ADAPTER.write(protocol, detector.build());
    protocol.writeMapEnd();
    protocol.writeFieldEnd();
    protocol.writeFieldBegin("accident_config_map", 2, (byte) 13);
    protocol.writeMapBegin((byte) 11, (byte) 12, 1);
    protocol.writeString("collision");
    AccidentConfig.ADAPTER.write(protocol, accident);
    protocol.writeMapEnd();
    protocol.writeFieldEnd();
    // The stop field ends the struct, so the adapter's read stops here.
    protocol.writeFieldStop();
    protocol.writeStructEnd();
    // BufferTransport is both the sink and the source, so the adapter reads back the bytes just
    // written.
    return V3Config.ADAPTER.read(protocol);
  }

  static byte[] toBytes(SdkConfig config) throws IOException {
    BufferTransport buffer = new BufferTransport();
    config.write(new BinaryProtocol(buffer));
    // readByteArray takes the bytes out of the buffer; they are the stored form that
    // setSdkConfigBytes receives.
    return buffer.b.readByteArray();
  }

  @Test
  public void fullConfigIsReadBackEqual() throws IOException {
    SdkConfig config = fullConfig("c2RrLWtleQ==");
    // Confirms that the hand-written map survived the adapter read before the round trip starts.
    assertNotNull(config.eventDetection.v3Config.enabledDetectorsMap.get("hard_brake_v2"));

    BufferTransport buffer = new BufferTransport();
    // The bytes go into a new buffer, so the read shares no state with the write.
    buffer.write(toBytes(config));
    SdkConfig read = SdkConfig.ADAPTER.read(new BinaryProtocol(buffer));

    assertEquals(config, read);
    // The hash must agree with equals for the decoded copy.
    assertEquals(config.hashCode(), read.hashCode());
  }
}
