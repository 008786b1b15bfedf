/*
 * Sends stored data points to an Amazon SQS queue. uploadDataPoints splits a list into chunks and
 * serialises each with PayloadSerializer. It wraps the result in a DataPacket written through
 * Thrifty's BinaryProtocol, Base64-encodes the bytes and sends one message per chunk.
 * createInstance builds the client from the region and queue URL in the credentials, returning
 * null when either is unusable. totalBytes accumulates the size sent across calls on the same
 * instance.
 */
package com.gallevo.sdk.core;

import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import java.io.IOException;
import java.util.List;

public class Uploader {

  private static final String TAG = "SQSUploader";
  public AmazonSQSClient sqsClient;
  public String queueUrl;
  public long totalBytes = 0;
  public String driverId;
  public String applicationId;
  public String userId;
  public PayloadSerializer serializer;

  public Uploader(
      String applicationId,
      String driverId,
      String userId,
      AWSCredentials awsCredentials,
      String queueUrl,
      Region region) {
    this.applicationId = applicationId;
    this.driverId = driverId;
    this.userId = userId;
    // Ten-second connect and socket timeouts bound each request.
    ClientConfiguration clientConfiguration = new ClientConfiguration()
        .withConnectionTimeout(10 * 1000)
        .withSocketTimeout(10 * 1000);
    sqsClient = new AmazonSQSClient(awsCredentials, clientConfiguration);
    sqsClient.setRegion(region);
    this.queueUrl = queueUrl;
    serializer = new PayloadSerializer();
  }

  public static Uploader createInstance(
      String applicationId, String driverId, String userId, Credentials sdkKey,
      AWSCredentials credentials) {
    // RegionUtils returns null for an unknown region name, which the next check turns into a null
    // uploader.
    Region region = RegionUtils.getRegion(sdkKey.awsRegion);
    if (region == null || sdkKey.sqsUrl == null) {
      SdkLogger.debug(
          TAG,
          "createInstance",
          "Failed to create uploader with AWS Region: %s, and SQS Url: %s"
          , sdkKey.awsRegion
          , sdkKey.sqsUrl);
      return null;
    }
    // Any exception while building the client is reported and ends in a null result.
    try {
      SdkLogger.debug(TAG, "createInstance", "Uploading to region: %s and queue: %s"
          , region.getName(), sdkKey.sqsUrl);
      return new Uploader(
          applicationId, driverId, userId, credentials, sdkKey.sqsUrl, region);
    } catch (Exception e) {
      ExceptionLogger.report(e);
      SdkLogger.error(TAG, "createInstance", "Exception in creating SQS uploader", e.getMessage());
      SdkLogger.debug(TAG, "createInstance", Log.getStackTraceString(e));
    }
    return null;
  }

  /**
   * Returns the timestamp of the last point in the last chunk that was sent, or -1 when nothing
   * was sent, the list is empty or no queue URL is set.
   */
  public <T extends DataPoint> long uploadDataPoints(List<T> datapoints, kotlinx.coroutines.Job job) {
    if (datapoints.size() == 0) {
      return -1;
    }

    if (queueUrl == null) {
      return -1;
    }

    // Number of data points sent in one SQS message.
    int chunkSize = 196608 / (datapoints.get(0).uploadSizeBytes() * 5 / 4);

    // The chunk size above is derived from the first point's uploadSizeBytes plus a quarter
    // against 196,608 bytes per message: e.g. 40-byte points give 50, and 196608 / 50 = 3932
    // points per chunk.
    int currentBatch = 0;
    long lastTimestampSent = -1;
    int dataPointsSent = 0;
    long initialTotalBytes = totalBytes;
    while (currentBatch * chunkSize < datapoints.size()) {
      // Cancellation is checked before each chunk, so a cancelled job returns the progress so far
      // without sending more.
      if (job.isCancelled()) {
        return lastTimestampSent;
      }
      int fromIndex = currentBatch * chunkSize;
      // The increment happens before the end index is computed; e.g. chunk size 3932 with 5000
      // points gives chunks 0 to 3932 and 3932 to 5000.
      int toIndex = Math.min(++currentBatch * chunkSize, datapoints.size());
      List<T> subPayloads = datapoints.subList(fromIndex, toIndex);
      boolean successful = false;
      try {
        byte[] payload = serializer.serialize(subPayloads);
        DataType dataType = null;
        // The class of the chunk's first point decides the data type for the whole chunk.
        Class clazz = subPayloads.get(0).getClass();

        if ((dataType = DataTypeRegistry.toDataType(clazz)) == null) {
          ExceptionLogger.report(
              new IllegalArgumentException(
                  String.format("Unknown DataPoint class %s", subPayloads.get(0).getClass().getName())));
          // An unregistered class stops the whole upload, leaving the result at the last
          // successful chunk.
          break;
        }

        DataPacket.DataPacketBuilder dataPacketBuilder =
            new DataPacket.DataPacketBuilder().setVersionId((short) 3)
                .setDataType(dataType)
                .setDriverId(driverId)
                .setPayload(okio.ByteString.of(payload))
                .setClientType(Platform.android)
                .setDataVersionId((short) 3)
                .setApplicationId(applicationId)
                .setUserId(userId);

        // This code sets a sensed frequency only for HighFreqGps, GPS and Motion chunks.
        if (clazz
            == HighFreqGps.class) {
          dataPacketBuilder.payloadSensedFrequency = 2.0;
        } else if (clazz == GPS.class) {
          dataPacketBuilder.payloadSensedFrequency = 1.0;
        } else if (clazz == Motion.class) {
          dataPacketBuilder.payloadSensedFrequency = 5.0;
        }

        BufferTransport ba = new BufferTransport();
        BinaryProtocol protocol = new BinaryProtocol(ba);
        DataPacket dataPacket = dataPacketBuilder.build();
        dataPacket.write(protocol);

        // NO_WRAP keeps the message body on a single line.
        String encodedPayload = Base64
            .encodeToString(ba.b.readByteArray(), Base64.NO_WRAP);
        SendMessageRequest message = new SendMessageRequest(queueUrl, encodedPayload);
        sqsClient.sendMessage(message);
        // totalBytes counts Base64 characters rather than raw payload bytes.
        totalBytes += encodedPayload.length();
        successful = true;
      } catch (InvalidMessageContentsException invalidEncoding) {
        SdkLogger.debug(TAG, "uploadDataPointsBatch", "Invalid JSON encoding", invalidEncoding);
      } catch (AmazonServiceException amazonServiceException) {
        SdkLogger.debug(TAG, "uploadDataPointsBatch", "Amazon service could not receive data "
            + subPayloads.get(0).getClass().getName() + ". Num datapoints: " +
            subPayloads.size(), amazonServiceException);
      } catch (AmazonClientException amazonClientException) {
        SdkLogger.debug(TAG, "uploadDataPointsBatch"
            , "Amazon client could not send data", amazonClientException);
      } catch (IOException e) {
        SdkLogger.debug(TAG, "uploadDataPointsBatch"
            , "Couldn't write Data to protocol: " + e);
      }
      // Progress advances only after a successful send, so the returned timestamp never covers an
      // unsent chunk.
      if (successful) {
        lastTimestampSent = subPayloads.get(subPayloads.size() - 1).timestamp;
        dataPointsSent += subPayloads.size();
      } else {
        break;
      }
    }
    // The summary is logged only when at least one chunk went out.
    if (dataPointsSent != 0) {
      SdkLogger.debug(
          TAG,
          "uploadDataPoints",
          "Uploaded %s. %d/%d points, %d bytes, till %d.",
          datapoints.get(0).getClass().getName(),
          dataPointsSent,
          datapoints.size(),
          totalBytes - initialTotalBytes,
          lastTimestampSent);
    }
    return lastTimestampSent;
  }
}
