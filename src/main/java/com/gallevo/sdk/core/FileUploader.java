/*
 * Uploads SDK diagnostics. Each entry of the SDK files directory is zipped and uploaded, while
 * SDK-named shared-preference files and databases are uploaded as they are. Each upload method
 * checks its arguments and builds a per-file URL from the user id and file name. It then calls
 * HttpFunctions.uploadFile with the SDK key and folds the results into one boolean. The
 * constructor keeps the application context, the URL-encoded user id, a main-thread handler and an
 * UploadScope whose exception handler logs through log(). The upload methods take their own
 * context, user id and key as parameters.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.os.Handler;

import com.gallevo.sdk.NotificationContainer;
import com.gallevo.sdk.ResultListener2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;

public class FileUploader
{
    //Fields
    public final Context context;
    public final ResultListener2 resultListener;
    public final NotificationContainer notificationContainer;
    public final String encodedUserId;
    public final String sdkKey;
    public final Handler handler;
    public final CoroutineScope scope;

    public FileUploader(
            Context context,
            String userId,
            String sdkKey,
            NotificationContainer notificationContainer,
            ResultListener2 resListener)
    {
        this.handler = GallevoUtil.createMainHandler();
        // Keeping the application context rather than the one passed in ties the stored reference
        // to the process instead of to a single component's lifetime.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        String encode = URLEncoder.encode(userId);
        this.encodedUserId = encode;
        this.sdkKey = sdkKey;
        this.notificationContainer = notificationContainer;
        this.resultListener = resListener;
        // Uncaught failures in coroutines launched on scope reach ExceptionHandler, which logs
        // them through log().
        ExceptionHandler fileUploaderExceptionHandler = new ExceptionHandler(CoroutineExceptionHandler.Key, this);
        this.scope = new UploadScope(fileUploaderExceptionHandler);
    }

    public final void log(String method, String logMessage) {
        SdkLogger.debug("FileUploaderTask", method, logMessage);
    }

    public boolean uploadLogAsZip(Context context, String userId, String sdkKey) {
        // Any null argument returns false before any file is touched.
        if (context == null || userId == null || sdkKey == null) {
            return false;
        }
        log("uploadLogAsZip", "Uploading Logs File");
        GallevoUtil.flushAll();
        File logsDir = new File(context.getFilesDir(), "com.gallevo.sdk");
        boolean isSuccess = true;
        // The listing is taken once, before any zip is written, so zips created in this loop are
        // not picked up as entries; a missing or unreadable directory gives null and the method
        // reports success.
        File[] files = logsDir.listFiles();
        if (files == null) return true;
        for (File file : files) {
            String fileFullName = file.getName() + ".zip";
            try {
                String sdkLogsPath = logsDir.getPath();
                String fileName = file.getName();
                File outFile = new File(sdkLogsPath, fileFullName);
                // Each entry, file or directory, becomes its own archive, named with a .zip
                // suffix, in the same directory.
                FileOutputStream fos = new FileOutputStream(outFile);
                ZipOutputStream zos = new ZipOutputStream(fos);
                addToZip(sdkLogsPath, fileName, zos);
                zos.flush();
                zos.close();
                Locale locale = Locale.US;
                String urlFormat = "https://api.uploads.example/v1/upload_file/%s/%s";
                Object[] args = new Object[]{userId, fileFullName};
                String url = String.format(locale, urlFormat, Arrays.copyOf(args, 2));
                File zipFile = new File(logsDir.getPath(), fileFullName);
                // Once the result is false, the && short-circuits. Later entries are still zipped
                // and deleted but no longer uploaded, and the method returns false.
                if (isSuccess && HttpFunctions.uploadFile(context, zipFile, url, sdkKey)) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
                // The zip is deleted whether or not the upload succeeded.
                zipFile.delete();
            } catch (Exception e) {
                String errorPrefix = "Error uploading log files: ";
                String logResult = errorPrefix + e.getMessage();
                log("uploadLogAsZip", logResult);
                isSuccess = false;
            }
        }
        if (isSuccess) {
            log("uploadLogAsZip", "Uploaded Log Files successfully");
        }
        return isSuccess;
    }

    /**
     * Recursively writes a file, or every file under a directory, into zos. Entry names join the
     * directory path passed in with the file name, so they carry the full on-disk path; e.g. b.log
     * in folder a of the logs directory becomes <logsDir>/a/b.log.
     */
    public final void addToZip(String sdkLogsDir, String fileName, ZipOutputStream zos) throws IOException {
        File file = new File(sdkLogsDir, fileName);
        if (file.isDirectory()) {
            for (String childFile : file.list()) {
                String directory = sdkLogsDir + File.separator + fileName;
                addToZip(directory, childFile, zos);
            }
        } else {
            byte[] buffer = new byte[1024];
            FileInputStream fis = new FileInputStream(file);
            try {
                String zipInternalPath = sdkLogsDir + File.separator + file.getName();
                zos.putNextEntry(new ZipEntry(zipInternalPath));
                // Copies in 1024-byte chunks until read returns -1 at end of stream; putNextEntry
                // for the next file closes this entry.
                while (true) {
                    int length = fis.read(buffer);
                    if (length <= 0) {
                        break;
                    }
                    zos.write(buffer, 0, length);
                }
            } finally {
                fis.close();
            }
        }
    }

    /**
     * Uploads only files in the shared_prefs directory beside the files directory whose names pass
     * the "com.gallevo.sdk._prefs" check; if that directory is missing, nothing is uploaded and
     * true is returned.
     */
    public boolean uploadSharedPreferences(Context context, String userId, String sdkKey) {
        if (context == null || userId == null || sdkKey == null) {
            return false;
        }
        log("uploadSharedPreferences", "Uploading sharedPreferences File");
        File filesDir = context.getFilesDir();
        // shared_prefs is resolved as a sibling of the files directory, under the app's data
        // directory.
        String sharedPrefPath = filesDir.getParent() + "/shared_prefs";
        File sharedPrefDir = new File(sharedPrefPath);
        boolean isSuccess = true;
        if (sharedPrefDir.isDirectory()) {
            for (File file : sharedPrefDir.listFiles()) {
                String sharedPreferenceFileName = file.getName();
                if (sharedPreferenceFileName.startsWith("com.gallevo.sdk._prefs")) {
                    Locale locale = Locale.US;
                    String urlFormat = "https://api.uploads.example/v1/upload_file/%s/%s";
                    Object[] urlArgs = new Object[]{userId, file.getName()};
                    String url = String.format(locale, urlFormat, Arrays.copyOf(urlArgs, 2));
                    // Short-circuits like the log upload: after the first failure, later matching
                    // files are skipped and false is returned.
                    if (isSuccess && HttpFunctions.uploadFile(context, file, url, sdkKey)) {
                        isSuccess = true;
                    } else {
                        isSuccess = false;
                    }
                }
            }
        }
        if (isSuccess) {
            log("uploadSharedPreferences", "Uploaded sharedPreferences File successfully");
        }
        return isSuccess;
    }

    /**
     * Uploads each database whose name passes the "com.gallevo.sdk.db." check; with no matches
     * the result is true.
     */
    public boolean uploadCentralDatastore(Context context, String userId, String sdkKey) {
        if (context == null || userId == null || sdkKey == null) {
            return false;
        }
        log("uploadCentralDatastore", "Uploading CentralDatastore File");
        boolean success = true;
        // databaseList gives names only; getDatabasePath turns each matching name into its file.
        for (String databaseName : context.databaseList()) {
            if (databaseName.startsWith("com.gallevo.sdk.db.")) {
                File databaseFile = context.getDatabasePath(databaseName);
                Locale locale = Locale.US;
                String urlFormat = "https://api.uploads.example/v1/upload_file/%s/%s";
                Object[] fileIdParams = new Object[]{userId, databaseName};
                String fileUploadUrl = String.format(locale, urlFormat, Arrays.copyOf(fileIdParams, 2));
                // After one failed upload the remaining matches are skipped, and the result stays
                // false.
                if (success && HttpFunctions.uploadFile(context, databaseFile, fileUploadUrl, sdkKey)) {
                    success = true;
                } else {
                    success = false;
                }
            }
        }
        if (success) {
            log("uploadCentralDatastore", "Uploaded CentralDatastore File successfully");
        }
        return success;
    }
}
