/*
 * Trims log directories: for each severity it scans that severity's directory and sorts files by
 * name. It keeps current.txt and deletes files marked uploaded_, files with bad names, and files
 * older than the configured retention. Of the files left, it removes the oldest until a byte
 * budget and then a file-count limit are met. The cancel signal is checked before each file, and
 * when set the run returns FAILURE part-way, with earlier deletions already done.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.services.GallevoWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class LogFileCleanUpTask {
    public Context context;
    public final String logDirName;

    public LogFileCleanUpTask(Context context, String logDirName) {
        this.context = context;
        this.logDirName = logDirName;
    }

    public GallevoWorker.TaskOutcome cleanUp(String dirName, kotlinx.coroutines.Job cancelSignal) {
        GallevoSharedPreferences instance = GallevoSharedPreferences.getInstance(this.context);
        SdkLogConfig settingsOrDefault = GallevoUtil.getLogConfigOrDefault(instance.getSdkConfig());
        // Converts retention days to milliseconds; 7 days gives 604,800,000 ms.
        long toMillis = TimeUnit.DAYS.toMillis((long) settingsOrDefault.maxRetentionDays.shortValue());
        for (LogSeverity logSeverity : LogSeverity.values()) {
            File logFile = LogFileManager.getLogDir(this.context, dirName, logSeverity);
            if (logFile.exists()) {
                // Taken once per directory, so every file in it is judged against the same
                // cut-off.
                long now = Clock.now();
                File[] listFiles = logFile.listFiles();
                ArrayList arrayList = new ArrayList();
                long totalSize = 0;
                for (File file : listFiles) {
                    if (cancelSignal.isCancelled()) {
                        return GallevoWorker.TaskOutcome.FAILURE;
                    }
                    String name = file.getName();
                    if ("current.txt".equals(name)) {
                        // the file currently being written is kept
                    } else if (file.getName().startsWith("uploaded_")) {
                        deleteFile(file);
                    } else if (!file.getName().endsWith(".txt")) {
                        deleteInvalidFile(file);
                    } else {
                        // The text before the .txt suffix is read as a millisecond timestamp. A
                        // name that is only the suffix splits to an empty array and counts as
                        // invalid.
                        String[] split = file.getName().split(".txt");
                        if (split.length == 0) {
                            deleteInvalidFile(file);
                        } else {
                            try {
                                // Older than the retention window means deleted now; a newer file
                                // is kept and counted toward the size and count limits below.
                                if (Long.parseLong(split[0]) < now - toMillis) {
                                    deleteFile(file);
                                } else {
                                    arrayList.add(file);
                                    totalSize += file.length();
                                }
                            } catch (NumberFormatException unused) {
                                // A name whose prefix is not a number is treated as invalid and
                                // removed.
                                deleteInvalidFile(file);
                            }
                        }
                    }
                }
                int size = arrayList.size();
                // newest first, so the oldest files are removed from the end
                Collections.sort(arrayList, Collections.reverseOrder());
                // The byte budget is limit * 256000 / 50; a limit of 10 allows 51,200 bytes. Files
                // are removed from the end of the list, the oldest ones, until the total fits or
                // no file is left.
                while (size > 0 && totalSize > (((long) logSeverity.getLimit(this.context)) * 256000) / 50) {
                    if (cancelSignal.isCancelled()) {
                        return GallevoWorker.TaskOutcome.FAILURE;
                    }
                    // The size is taken before deleting, while the file still exists to report its
                    // length.
                    totalSize -= ((File) arrayList.get(size - 1)).length();
                    deleteFile((File) arrayList.get(size - 1));
                    arrayList.remove(size - 1);
                    size--;
                }
                int limit = logSeverity.getLimit(this.context);
                int index = size - 1;
                // Keeps at most limit files. With 12 left and a limit of 10, indexes 11 and 10 are
                // deleted, so the two oldest go.
                while (index >= limit) {
                    if (cancelSignal.isCancelled()) {
                        return GallevoWorker.TaskOutcome.FAILURE;
                    }
                    deleteFile((File) arrayList.get(index));
                    arrayList.remove(index);
                    index--;
                }
            }
        }
        // Reached only when no cancel was seen in any directory.
        return GallevoWorker.TaskOutcome.SUCCESS;
    }

    /**
     * Failure to delete is only logged; cleanup goes on with the next file.
     */
    public final void deleteFile(File file) {
        if (!file.delete()) {
            SdkLogger.info("LogFileCleanUpTask", "deleteFile", "Unable to delete file:" + file.getName());
        }
    }

    /**
     * Logs the bad name before deleting, so the reason stays in the log.
     */
    public final void deleteInvalidFile(File file) {
        SdkLogger.info("LogFileCleanUpTask", "deleteInvalidFile", "Invalid file name: " + file.getName());
        deleteFile(file);
    }
}
