/*
 * Runs the SDK's HTTP requests and reports their outcomes as local network events. The static get
 * and uploadFile delegate to the shared provider. post and get use HttpsURLConnection, postLog
 * sends a gzip-compressed body through OkHttp, and uploadFile streams a file through OkHttp. post,
 * get and postLog pass the response to buildResponse, which reads the body only on HTTP 200,
 * broadcasts a JobEvent with the bytes moved and time taken, and returns the code and body as
 * TaggedBytes. In those three, I/O failures come back as code 404 with no data, except that an
 * interrupted post throws OperationInterruptedException.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpFunctions {

  /**
   * Typed as ConfigMarker, but the static helpers cast it to HttpProviderImpl, so assigning any
   * other implementation makes them throw ClassCastException.
   */
  public static ConfigMarker provider =
      new HttpProviderImpl();

  /**
   * Delegates to the five-argument get with a null header map, so only the headers set by
   * GallevoUtil.setRequestHeaders are sent.
   */
  public static TaggedBytes get(String dataType, Context context,
      String urlString, String bearerToken) {
    return ((HttpProviderImpl) provider).get(dataType, context, urlString, bearerToken, (Headers) null);
  }

  public static boolean uploadFile(Context context, File file, String url, String token) {
    return ((HttpProviderImpl) provider).uploadFile(context, file, url, token);
  }

  public static class HttpProviderImpl implements ConfigMarker {

    /**
     * Reads the whole stream only when the code is 200 and reports dataSent plus the bytes
     * received, so 300 bytes sent and 1200 received report 1500; any other code leaves the stream
     * unread, reports only dataSent, and returns null data.
     */
    public static TaggedBytes buildResponse(Context context, InputStream inputStream,
        int responseCode, long timeTaken, int dataSent, String dataType, String method)
        throws IOException {
      byte[] componentData = null;
      if (HttpURLConnection.HTTP_OK == responseCode) {
        componentData = GallevoUtil.readBytes(new BufferedInputStream(inputStream));
        SdkLogger.debug(
            "SdkHttpFunctionProvider",
            "getResponse",
            "From HTTP " + method + " connection: code=" + responseCode + " length=" +
                componentData.length + " dataType= " + dataType);
        broadcastNetworkEvent(
            context, dataType, true, timeTaken, dataSent + componentData.length);
      } else {
        broadcastNetworkEvent(context, dataType, false, timeTaken, dataSent);
        SdkLogger.debug(
            "SdkHttpFunctionProvider",
            "getResponse",
            "From HTTP " + method + " connection: code=" + responseCode + " dataType= "
                + dataType);
      }
      return new TaggedBytes(responseCode, componentData);
    }

    public static void broadcastNetworkEvent(Context context, String type, boolean completed,
        long time, long dataSent) {
      // The event records the data type, whether the request completed, whether the network is
      // unmetered at broadcast time, the byte count and the elapsed time.
      JobEvent event = new JobEvent(type, completed,
          GallevoUtil.isUnmeteredNetwork(context), dataSent, time);
      Intent intent = new Intent();
      intent.setAction("network_event");
      intent.putExtra("network_event", event);
      LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public TaggedBytes post(String dataType, Context context, String urlString,
                            Object payload, String bearerToken) {
      // Uses 20 000 ms as both the connect and the read timeout.
      return post(dataType, context, urlString, payload, bearerToken, 20000);
    }

    public TaggedBytes post(String dataType, Context context, String urlString,
        Object payload, String bearerToken, int timeout) {
      long startTime = Clock.now();
      URL url = null;
      HttpsURLConnection httpUrlConnection = null;
      try {
        url = new URL(urlString);
        httpUrlConnection = (HttpsURLConnection) url.openConnection();
        httpUrlConnection.setConnectTimeout(timeout);
        httpUrlConnection.setReadTimeout(timeout);
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setUseCaches(false);

        // The JSON Content-Type is set after the shared headers, so setRequestProperty replaces
        // any Content-Type those headers set.
        GallevoUtil.setRequestHeaders(context, httpUrlConnection, bearerToken, null);
        httpUrlConnection.setRequestProperty("Content-Type", "application/json");
        DataOutputStream dataOutputStream =
            new DataOutputStream(httpUrlConnection.getOutputStream());
        // A null payload throws NullPointerException here, which none of the catch blocks handle.
        String payloadString = payload.toString();
        SdkLogger.debug("SdkHttpFunctionProvider", "doPost", "Payload = %s", payloadString);
        dataOutputStream.write(payloadString.getBytes(StandardCharsets.UTF_8));
        // Counts the bytes written, that is the UTF-8 length of the payload, so the two-character
        // string "éa" counts 3.
        int dataSent = dataOutputStream.size();
        dataOutputStream.flush();
        dataOutputStream.close();

        // Checked after the upload and before waiting for the response, so an interrupted thread
        // gives up without reading the answer.
        if (Thread.currentThread().isInterrupted()) {
          throw new OperationInterruptedException();
        }

        // Waits for the server's answer; timeTaken therefore covers connecting, sending and the
        // server's reply but not reading the body.
        int responseCode = httpUrlConnection.getResponseCode();
        long timeTaken = Clock.now() - startTime;

        InputStream inputStream = null;
        // Only 200 opens the body; another success code such as 201 still returns null data.
        if (HttpURLConnection.HTTP_OK == httpUrlConnection.getResponseCode()) {
          inputStream = httpUrlConnection.getInputStream();
        }

        return buildResponse(
            context, inputStream, responseCode, timeTaken, dataSent, dataType, "POST");
      } catch (SocketTimeoutException e) {
        // This catch precedes the InterruptedIOException one because SocketTimeoutException is its
        // subclass, so timeouts return 404 instead of being rethrown as interruptions.
        SdkLogger.debug("SdkHttpFunctionProvider", "doPost", "HTTP POST Error=" +
            e.toString() + " dataType= " + dataType);
        return new TaggedBytes(HttpURLConnection.HTTP_NOT_FOUND, null);
      } catch (InterruptedIOException ex) {
        // Other interrupted blocking I/O is turned into OperationInterruptedException instead of a
        // 404 result.
        throw new OperationInterruptedException();
      } catch (IOException e) {
        SdkLogger.debug("SdkHttpFunctionProvider", "doPost", "HTTP POST Error=" +
            e.toString() + " dataType= " + dataType);
        return new TaggedBytes(HttpURLConnection.HTTP_NOT_FOUND, null);
      } finally {
        if (httpUrlConnection != null) {
          httpUrlConnection.disconnect();
        }
      }
    }

    public TaggedBytes get(
        String dataType, Context context, String urlString, String bearerToken, Headers headers) {

      URL url;
      HttpsURLConnection httpUrlConnection = null;
      try {
        long startTime = Clock.now();
        url = new URL(urlString);
        httpUrlConnection = (HttpsURLConnection) url.openConnection();
        GallevoUtil.setRequestHeaders(context, httpUrlConnection, bearerToken, headers);
        // Timeouts must be set before getResponseCode, which sends the GET (the default method)
        // and waits for the reply.
        httpUrlConnection.setConnectTimeout(20000);
        httpUrlConnection.setReadTimeout(20000);

        int responseCode = httpUrlConnection.getResponseCode();
        long timeTaken = Clock.now() - startTime;

        InputStream inputStream = null;
        if (HttpURLConnection.HTTP_OK == httpUrlConnection.getResponseCode()) {
          inputStream = httpUrlConnection.getInputStream();
        }

        // A GET sends no body, so 0 bytes sent are reported.
        return buildResponse(context, inputStream, responseCode, timeTaken, 0, dataType, "GET");
      } catch (IOException e) {
        SdkLogger.debug("SdkHttpFunctionProvider", "get", "HTTP GET Error=" + e.toString());
        return new TaggedBytes(HttpURLConnection.HTTP_NOT_FOUND, null);
      } finally {
        if (httpUrlConnection != null) {
          httpUrlConnection.disconnect();
        }
      }
    }

    /**
     * Sends a gzip-compressed POST of encodedPayload.
     */
    public TaggedBytes postLog(String dataType, Context context, String urlString,
                           String bearerToken, String encodedPayload) {
      // A new client is built per call with 20 000 ms connect and read timeouts.
      MediaType JSON = MediaType.get("application/json; charset=utf-8");
      final OkHttpClient httpClient = new OkHttpClient.Builder()
              .connectTimeout(20000, TimeUnit.MILLISECONDS)
              .readTimeout(20000, TimeUnit.MILLISECONDS)
              .build();

      Response response = null;
      try {
        long startTime = Clock.now();
        int dataSent;
        byte[] compressedPayload = null;
        // If compression fails, compressedPayload stays null and is passed to RequestBody.create as is.
        try {
          byte[] payloadBytes = encodedPayload.getBytes();
          ByteArrayOutputStream outStr = new ByteArrayOutputStream();
          GZIPOutputStream gzipOut = new GZIPOutputStream(outStr);
          gzipOut.write(payloadBytes);
          // Closing the gzip stream writes the gzip trailer; reading outStr before this would give
          // an incomplete stream.
          gzipOut.close();
          outStr.close();
          compressedPayload = outStr.toByteArray();

        } catch (IOException e) {
          // on failure the compressed payload stays null
        }
        // The body is labelled JSON while the Content-Encoding header marks it as gzip, so the
        // server must decompress before parsing.
        final RequestBody body = RequestBody.create(JSON, compressedPayload);
        final Request.Builder builder = new Request.Builder().url(urlString).header("Content-Encoding", "gzip").post(body);
        GallevoUtil.setHeaders(context, builder, bearerToken);
        final Request request = builder.build();

        response = httpClient.newCall(request).execute();

        long timeTaken = Clock.now() - startTime;

        SdkLogger.debug("SdkHttpFunctionProvider", "postLog", "Payload = %s", encodedPayload);

        // The reported size is the uncompressed UTF-8 length, not the compressed bytes sent, so a
        // 10 000-byte payload compressed to 2 000 bytes still counts 10 000.
        dataSent = encodedPayload.getBytes(StandardCharsets.UTF_8).length;

        int responseCode = response.code();
        if (response.body() != null) {
          // A body stream is passed for every code, but buildResponse reads it only on 200.
          return buildResponse(
              context, response.body().byteStream(), responseCode, timeTaken, dataSent, dataType, "POST");
        } else {
          SdkLogger.debug("SdkHttpFunctionProvider", "postLog", "HTTP POST Error=" +
              "  response body is null " + " dataType= " + dataType);
          return new TaggedBytes(responseCode, null);
        }
      } catch (IOException e) {
        SdkLogger.debug("SdkHttpFunctionProvider", "postLog", "HTTP POST Error=" +
            e.toString() + " dataType= " + dataType);
        return new TaggedBytes(HttpURLConnection.HTTP_NOT_FOUND, null);
      } finally {
        if (response != null) {
          // Closing here happens after buildResponse has read the body, since the return value is
          // computed before finally runs.
          response.close();
        }
      }
    }

    /**
     * Streams the file as an octet-stream POST through a new default-configured OkHttpClient and
     * returns true only for a 2xx response; every exception is logged and gives false.
     */
    public boolean uploadFile(Context context, File file, String url, String bearerToken) {
      try {
        final RequestBody body = RequestBody.create(MediaType.get("application/octet-stream"), file);
        final Request.Builder builder = new Request.Builder().url(url).post(body);
        GallevoUtil.setHeaders(context, builder, bearerToken);
        final Request request = builder.build();
        final OkHttpClient httpClient = new OkHttpClient();
        Response response = httpClient.newCall(request).execute();
        // The response is closed before checking isSuccessful, which relies only on the status
        // code and so still works.
        response.close();
        if (!response.isSuccessful()) {
          SdkLogger.debug("SdkHttpFunctionProvider", "uploadFile", "Failed to upload file");
          return false;
        }

        SdkLogger.debug("SdkHttpFunctionProvider", "uploadFile", "File uploaded");
        return true;
      } catch (UnknownHostException | UnsupportedEncodingException e) {
        SdkLogger.error("SdkHttpFunctionProvider", "uploadFile", "Error: " +
          e.getLocalizedMessage());
        return false;
      } catch (Exception e) {
        SdkLogger.error("SdkHttpFunctionProvider", "uploadFile", "Other Error: " +
          e.getLocalizedMessage());
        return false;
      }
    }
  }

}
