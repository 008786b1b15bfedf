/*
 * Uploads gzipped log files, kept in one folder per severity, as JSON bodies, and marks each sent
 * file by renaming it with an uploaded_ prefix. For each severity, uploadLogs uses the preference
 * levels and device-state checks to decide whether logs may go now. It then walks the folder's
 * timestamp-named files in name order, builds a body for each with buildUploadJson and posts it.
 * buildUploadJson also sets previousFileStart, which uploadLogs reads right after to stop at files
 * that begin later than the allowed time. The counters are reset for each severity, except
 * retryCount and uploadedFileCount.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.services.GallevoWorker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import kotlinx.coroutines.Job;

import org.json.JSONException;
import org.json.JSONObject;

public class LogFileUploader {
    private static final String TAG = "LogFileUploader";
    public final Context context;
    /**
     * Counted by buildUploadJson for the file being built; uploadLogs resets it before each file
     * and adds it to totalPoints on success.
     */
    public int lineCount = 0;
    /**
     * Failed posts so far. The count is kept on the instance across files and calls, and once it
     * reaches 3 no further post is tried and uploadLogs returns RETRY.
     */
    public int retryCount = 0;
    public int totalPoints = 0;
    public int filesUploaded = 0;
    public long bytesUploaded = 0;
    public long lastTimestampUploaded = 0;
    /**
     * Timestamp of the first entry in the last file turned into a body; set by buildUploadJson.
     */
    public long previousFileStart = 0;
    public final String uploadedBy;
    /**
     * Cleared to end the file loop of the current severity; set again at the start of each
     * severity.
     */
    public boolean running = false;
    public int uploadedFileCount = 0;

    public LogFileUploader(Context context, String uploadedBy) {
        this.uploadedBy = uploadedBy;
        this.context = context;
    }

    public GallevoWorker.TaskOutcome uploadLogs(String urlPath, String driverId, LogLevel sdkPref, LogLevel networkPref, DeviceState currentState, SdkLogConfig config, String authToken, Job cancellationSource) {
        // Severities are handled in enum order; a FAILURE or RETRY returns at once without
        // visiting the rest.
        for (LogSeverity sev : LogSeverity.values()) {
            this.running = true;
            GallevoUtil.maybeFlush(sev);
            if (cancellationSource.isCancelled()) {
                return GallevoWorker.TaskOutcome.FAILURE;
            }
            // Negative when logs of this level may not be uploaded now.
            long state;
            // If sdkPref allows this level and the device passes the checks not set to Never,
            // state is the current time, so any file whose first entry is not later than now may
            // go. Otherwise a positive debugTimestamp is used only if the stricter Always checks
            // pass.
            if (sdkPref != null && sev.getLevel() <= sdkPref.value) {
                if (TrackingTimes.checkCondition(config.wifiStateCheck != WifiStateCheckMode.Never, config.chargingStateCheck != ChargingStateCheckMode.Never, currentState)) {
                    state = Clock.now();
                } else if (currentState.debugTimestamp > 0 && TrackingTimes.checkCondition(config.wifiStateCheck == WifiStateCheckMode.Always, config.chargingStateCheck == ChargingStateCheckMode.Always, currentState)) {
                    state = currentState.debugTimestamp;
                } else {
                    state = -1;
                }
            } else if (currentState.debugTimestamp > 0 && sev.getLevel() <= networkPref.value && TrackingTimes.checkCondition(config.wifiStateCheck == WifiStateCheckMode.Always, config.chargingStateCheck == ChargingStateCheckMode.Always, currentState)) {
                state = currentState.debugTimestamp;
            } else {
                state = -1;
            }
            if (state < 0) {
                continue;
            }
            LogFileManager.archiveIfNeeded(this.context, driverId, sev);
            File logFolder = LogFileManager.getLogDir(this.context, driverId, sev);
            if (logFolder.exists()) {
                File[] files = logFolder.listFiles();
                // Sorting by name puts timestamp-named files oldest first when their numbers have
                // equal length.
                Arrays.sort(files);
                // These counters feed only the summary log below and restart for each severity.
                this.totalPoints = 0;
                this.filesUploaded = 0;
                this.bytesUploaded = 0;
                this.lastTimestampUploaded = 0;
                for (int fileIndex = 0; fileIndex < files.length && this.running; fileIndex++) {
                    // Skip already uploaded, current and badly named files.
                    for (; fileIndex < files.length; fileIndex++) {
                        File tempFile = files[fileIndex];
                        // The prefix checks come first, and they short-circuit before
                        // parseFileTimestamp, which deletes files whose names do not parse.
                        // Because of this order, uploaded and current files are never deleted
                        // here.
                        if (!tempFile.getName().startsWith("uploaded_") && !tempFile.getName().startsWith("current.txt") && parseFileTimestamp(tempFile) > 0) {
                            break;
                        }
                    }
                    if (fileIndex < files.length) {
                        File currentFile = files[fileIndex];
                        long start = parseFileTimestamp(currentFile);
                        this.lineCount = 0;
                        String json;
                        try {
                            // An unreadable file or bad JSON gives an empty body, so the file
                            // stays in place and the loop moves to the next one.
                            json = buildUploadJson(sev.getLevel(), new FileInputStream(currentFile));
                        } catch (IOException e) {
                            ExceptionLogger.report(e);
                            SdkLogger.info(TAG, "readFromFile", "Unable to read in a File:" + sev);
                            json = "";
                        } catch (JSONException e2) {
                            ExceptionLogger.report(e2);
                            SdkLogger.info(TAG, "readFromFile", "Unable to make jsonObject of Sdklog:" + sev);
                            json = "";
                        }
                        GallevoWorker.TaskOutcome ret = GallevoWorker.TaskOutcome.SUCCESS;
                        if (json.length() != 0) {
                            // previousFileStart now holds this file's first entry time. A file
                            // that starts after state ends this severity's loop: with state 1000
                            // and a first entry at 1500, nothing more is sent.
                            if (state < this.previousFileStart) {
                                this.running = false;
                            } else {
                                // A 200 counts the file and renames it so later runs skip it; any
                                // other status uses up one of the three tries.
                                while (this.retryCount < 3) {
                                    if (cancellationSource.isCancelled()) {
                                        ret = GallevoWorker.TaskOutcome.FAILURE;
                                        break;
                                    }
                                    TaggedBytes resp = ((HttpFunctions.HttpProviderImpl) HttpFunctions.provider).postLog("sdkLog", this.context, urlPath, authToken, json);
                                    int statusCode = resp.statusCode;
                                    if (statusCode != 200) {
                                        this.retryCount++;
                                        SdkLogger.info(TAG, "uploadFile", "SdkLog upload failed with status: %d", statusCode);
                                        continue;
                                    }
                                    this.lastTimestampUploaded = start;
                                    this.totalPoints += this.lineCount;
                                    this.filesUploaded++;
                                    this.uploadedFileCount++;
                                    this.bytesUploaded += currentFile.length();
                                    File file = new File(logFolder, "uploaded_" + currentFile.getName());
                                    // If the rename fails, the file keeps its name and can be
                                    // picked up again on a later run.
                                    if (!currentFile.renameTo(file)) {
                                        SdkLogger.info(TAG, "uploadFile", "Unable to rename Current file:" + currentFile.getName());
                                    }
                                    break;
                                }
                                // Also reached when earlier files had already used up all three
                                // tries.
                                if (this.retryCount >= 3) {
                                    ret = GallevoWorker.TaskOutcome.RETRY;
                                }
                            }
                        }
                        // Checked after each file, so a cancel during a post ends the whole run
                        // with FAILURE.
                        if (cancellationSource.isCancelled()) {
                            return GallevoWorker.TaskOutcome.FAILURE;
                        }
                        if (ret != GallevoWorker.TaskOutcome.SUCCESS) {
                            return ret;
                        }
                    }
                }
                if (this.totalPoints > 0) {
                    SdkLogger.debug(TAG, "uploadLog", "Uploaded Log data: points: %d  files: %d  bytes: %d  lastTimestampUploaded: %d  for Level %s ", Integer.valueOf(this.totalPoints), Integer.valueOf(this.filesUploaded), Long.valueOf(this.bytesUploaded), Long.valueOf(this.lastTimestampUploaded), sev.name());
                }
            }
        }
        return GallevoWorker.TaskOutcome.SUCCESS;
    }

    /**
     * Reads the whole stream, gunzips it and builds the upload body, where the first line is a
     * header and each later line is one JSON log entry. The result is an empty string when the
     * text is empty, has no header line or an unparseable header, or has no newline-terminated
     * line that parses as an entry; the caller then skips the file.
     */
    public final String buildUploadJson(int level, InputStream readFile) throws IOException, JSONException {
        byte[] bytes = GallevoUtil.readBytes(readFile);
        ByteArrayInputStream bufferStream = new ByteArrayInputStream(bytes);
        byte[] buffer = GallevoUtil.readBytes(new GZIPInputStream(bufferStream));
        String contents = new String(buffer, Charset.forName("UTF-8"));
        if (contents.length() <= 0) {
            return "";
        }
        int logHeaderIndex = contents.indexOf(10);
        if (logHeaderIndex == -1) {
            return "";
        }
        LogHeader uploadStorageHeader = LogHeader.parse(contents.substring(0, logHeaderIndex));
        if (uploadStorageHeader == null) {
            return "";
        }
        // When the SDK was set up internally, a header without an application id is rebuilt with
        // the stored application key and the configured driver id; otherwise those fields stay
        // null and go out as JSON null.
        if (uploadStorageHeader.applicationId == null) {
            GallevoSharedPreferences sp = GallevoSharedPreferences.getInstance(this.context);
            if (sp.isSdkSetupInternally()) {
                String applicationId = sp.getApplicationKey();
                String userId = sp.getConfiguration().getDriverId();
                uploadStorageHeader = new LogHeader(uploadStorageHeader, applicationId, userId);
            }
        }
        // A header followed only by its newline means there are no entries.
        if (logHeaderIndex == contents.length() - 1) {
            return "";
        }
        String logString = contents.substring(logHeaderIndex + 1, contents.length());
        int index = -1;
        SdkLogEntry sdkLogEntry = null;
        // Takes the first newline-terminated line that parses as an entry and passes over bad
        // lines; text after the last newline is never tried here.
        while (sdkLogEntry == null) {
            int indexprev = index;
            index = logString.indexOf(10, index + 1);
            if (index == -1) {
                return "";
            }
            String logLine = logString.substring(indexprev + 1, index);
            try {
                sdkLogEntry = SdkLogEntry.fromJson(logLine);
            } catch (JSONException e) {
            }
        }
        int lastIndexNext = logString.length();
        SdkLogEntry lastLog = null;
        // Scans backward for the last line that parses; with a trailing newline, the first segment
        // tried is the empty text after it. If the scan reaches the start, the first entry also
        // serves as the last.
        while (lastLog == null) {
            int lastIndexPrev = lastIndexNext - 1;
            lastIndexNext = logString.lastIndexOf(10, lastIndexPrev);
            if (lastIndexNext == -1) {
                lastLog = sdkLogEntry;
            } else {
                String logLine = logString.substring(lastIndexNext + 1, lastIndexPrev + 1);
                try {
                    lastLog = SdkLogEntry.fromJson(logLine);
                } catch (JSONException e2) {
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Puts a comma before each newline except a final one: "a\nb\n" becomes "[a,\nb\n", and
        // dropping the last character below gives "[a,\nb]" with lineCount 1. Lines that did not
        // parse stay in the array text.
        for (int i = 0; i < logString.length(); i++) {
            char c = logString.charAt(i);
            if (c == '\n' && i != logString.length() - 1) {
                sb.append(String.valueOf(','));
                this.lineCount++;
            }
            sb.append(String.valueOf(c));
        }
        String values = sb.toString();
        String valuesArray = MessageUtil.concat(values.substring(0, values.length() - 1), "]");
        JSONObject body = new JSONObject();
        String type = this.uploadedBy;
        long startTime = sdkLogEntry.timestamp;
        long endTime = lastLog.timestamp;
        JSONObject key = null;
        // Null header fields are written as JSON null so every key is present; the start and end
        // times come from the first and last parseable entries.
        JSONObject resultsToJson = new JSONObject();
        try {
            resultsToJson.put(LogHeader.Field.BUILD_VERSION.key, uploadStorageHeader.buildVersion);
            resultsToJson.put(LogHeader.Field.DEVICE_VERSION.key, uploadStorageHeader.deviceVersion);
            resultsToJson.put(LogHeader.Field.DEVICE_TYPE.key, uploadStorageHeader.deviceType);
            resultsToJson.put(LogHeader.Field.INSTALLATION_ID.key, uploadStorageHeader.installationId);
            resultsToJson.put(LogHeader.Field.PACKAGE_NAME.key, uploadStorageHeader.packageName);
            if (uploadStorageHeader.applicationId == null) {
                resultsToJson.put(LogHeader.Field.APPLICATION_ID.key, JSONObject.NULL);
            } else {
                resultsToJson.put(LogHeader.Field.APPLICATION_ID.key, uploadStorageHeader.applicationId);
            }
            if (uploadStorageHeader.userId == null) {
                resultsToJson.put(LogHeader.Field.USER_ID.key, JSONObject.NULL);
            } else {
                resultsToJson.put(LogHeader.Field.USER_ID.key, uploadStorageHeader.userId);
            }
            if (uploadStorageHeader.appVersion == null) {
                resultsToJson.put(LogHeader.Field.APP_VERSION.key, JSONObject.NULL);
            } else {
                resultsToJson.put(LogHeader.Field.APP_VERSION.key, uploadStorageHeader.appVersion);
            }
            if (uploadStorageHeader.driverId == null) {
                resultsToJson.put(LogHeader.Field.DRIVER_ID.key, JSONObject.NULL);
            } else {
                resultsToJson.put(LogHeader.Field.DRIVER_ID.key, uploadStorageHeader.driverId);
            }
            resultsToJson.put(LogHeader.Field.FILE_START_TIMESTAMP.key, startTime);
            resultsToJson.put(LogHeader.Field.FILE_END_TIMESTAMP.key, endTime);
            resultsToJson.put(LogHeader.Field.LEVEL.key, level);
            resultsToJson.put(LogHeader.Field.UPLOADED_BY.key, type);
            resultsToJson.put(LogHeader.Field.LOG_VERSION.key, 1);
            key = resultsToJson;
        } catch (JSONException ex) {
            StringBuilder append = new StringBuilder().append("Exception occurred when trying to convert localStorageHeader to UploadHeader: ");
            SdkLogger.info("LogHeader", "getUploadJson", MessageUtil.appendMessage(ex, append));
            ExceptionLogger.report(ex);
        }
        body.put("type", "SdkLog");
        body.put("key", key);
        // The array is sent as a string value, not as a nested JSON array.
        body.put("value", valuesArray);
        // uploadLogs reads this right after the call returns, to decide whether the file may be
        // sent.
        this.previousFileStart = sdkLogEntry.timestamp;
        return body.toString();
    }

    /**
     * Deletes a file whose name is not a valid timestamp; a failed delete is only logged, so the
     * file is met again on the next run.
     */
    public final void deleteFile(File tempFile) {
        SdkLogger.info(TAG, "deleteFile", "Improper File Name " + tempFile.getName());
        if (!tempFile.delete()) {
            SdkLogger.info(TAG, "deleteFile", "Unable to delete " + tempFile.getName() + "file");
        }
    }

    /**
     * Returns the number before ".txt" in the name, so "1500.txt" gives 1500. Names without that
     * suffix, with nothing before it (".txt" splits to an empty array) or with a non-numeric
     * prefix are deleted and give -1. "0.txt" gives 0 and is kept, but the caller's > 0 check
     * still passes over it.
     */
    public final long parseFileTimestamp(File tempFile) {
        long timestamp;
        try {
            if (tempFile.getName().endsWith(".txt")) {
                String[] timestampString = tempFile.getName().split(".txt");
                if (timestampString.length > 0) {
                    timestamp = Long.parseLong(timestampString[0]);
                } else {
                    deleteFile(tempFile);
                    timestamp = -1;
                }
                return timestamp;
            }
            deleteFile(tempFile);
            return -1L;
        } catch (NumberFormatException e) {
            deleteFile(tempFile);
            return -1L;
        }
    }
}
