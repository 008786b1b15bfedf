package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.utilities.GallevoContentProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;

public class LogFileManager {
    /**
     * The returned path is a directory named after the severity; the log files live inside it.
     */
    public static File getLogDir(Context context, String driverId,
                                  LogSeverity severity) {
        File baseDir = getBaseDir(context, driverId);
        File logsDir = new File(baseDir, "log");
        return new File(logsDir, severity.name());
    }

    /**
     * Archives a log file if it contains previous runtime history.
     *
     * @param context  application context
     * @param driverId driver ID
     * @param severity log severity
     */
    public static void archiveIfNeeded(Context context, String driverId, LogSeverity severity) {
        // If the file doesn't exist, there is nothing to do.
        File logDir = getLogDir(context, driverId, severity);
        if (!logDir.exists()) {
            return;
        }

        File currentLog = new File(logDir, "current.txt");
        // Uses the same per-severity lock as flush(), so archiving never runs while entries are
        // being written.
        synchronized (severity.fileLock) {
            if (currentLog.exists()) {
                try {
                    String content = GallevoUtil.readString(new FileInputStream(currentLog));
                    // If there's a second newline character, then we know that we've seen more
                    // than one
                    // header in this file, so it's been used for multiple runtimes.
                    int newLineCount = 0;
                    for (int i = 0; i < content.length(); i++) {
                        if (content.charAt(i) == '\n') {
                            newLineCount++;
                            // Counting stops at two, which is all the test needs, instead of
                            // scanning the whole file.
                            if (newLineCount > 1) {
                                break;
                            }
                        }
                    }

                    if (newLineCount > 1) {
                        compressAndArchive(currentLog);
                    }
                } catch (IOException e) {
                    ExceptionLogger.report(e);
                }
            }
        }
    }

    public static void compressAndArchive(File file) throws IOException {
        // The archive is named after the current time in milliseconds; two archives created in the
        // same millisecond would share a name.
        File archiveFile = new File(file.getParent(), Clock.now() + ".txt");

        byte[] bufferWithoutCompression = GallevoUtil.readString(new FileInputStream(file)).getBytes();
        byte[] compressedBuffer = null;

        try {
            // Compress the buffer before writing.
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            GZIPOutputStream gzipStream = new GZIPOutputStream(byteBuffer);
            gzipStream.write(bufferWithoutCompression);
            gzipStream.close();
            byteBuffer.close();
            // If compression fails, compressedBuffer stays null and that null is passed to
            // writeBytes.
            compressedBuffer = byteBuffer.toByteArray();
        } catch (IOException e) {
            // ignore exception during compression
        }

        // The content is replaced in place before the rename, so current.txt no longer exists
        // afterwards and the next flush starts a new file.
        GallevoUtil.writeBytes(file, compressedBuffer, false);

        if (!file.renameTo(archiveFile)) {
            ExceptionLogger.reportMessage("Unable to rename current file to " + archiveFile.getName());
        }
    }

    /**
     * Returns the base directory for log files.
     */
    public static File getBaseDir(Context context,
                                  String driverId) {
        File baseDir = context.getFilesDir();
        baseDir = new File(baseDir, "com.gallevo.sdk");
        // The driver id becomes a path component; a null id yields a directory literally named
        // "null".
        baseDir = new File(baseDir + File.separator + driverId);
        return baseDir;
    }

    /**
     * Appends log entries to a log file without exceeding a maximum length.
     *
     * @param file    file to write to
     * @param fromIdx from index
     * @param entries array list of SdkLogEntry objects
     * @return next index to append, or -1 on a write error
     */
    public final int appendEntries(File file, int fromIdx, List<SdkLogEntry> entries) {
        try {
            // The file is capped at 256000 bytes, about 250 KB, counting what is already on disk.
            long maxLogFileLength = 256000L;
            long nextLength = file.length();

            int idx = fromIdx;
            for (; idx < entries.size(); idx++) {
                SdkLogEntry entry = entries.get(idx);
                if (entry.json == null) {
                    entry.buildJson();
                }

                if (entry.json != null) {
                    byte[] utf8 = entry.json.getBytes();
                    // Each entry is counted with two extra bytes.
                    nextLength += utf8.length + 2;
                }

                if (nextLength > maxLogFileLength) {
                    // The first entry that would overflow is not written, and its index is
                    // returned so the caller resumes there. If it alone exceeds the cap in a new
                    // file, the caller skips it.
                    return idx;
                }

                // The file is opened and closed once per entry, so every entry written stays on
                // disk even if a later one fails.
                FileWriter writer = new FileWriter(file, true);
                BufferedWriter buffer = new BufferedWriter(writer);
                try {
                    if (entry.json == null) {
                        entry.buildJson();
                    }

                    if (entry.json != null) {
                        buffer.write(entry.json);
                        buffer.write('\n');
                    }

                    buffer.flush();
                } finally {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        // The buffer can throw an exception on close even after
                        // flush, and there's no way to safely recover here, so eat
                        // the exception.
                    }
                }
            }

            return idx;
        } catch (IOException e) {
            ExceptionLogger.report(e);
            return -1;
        }
    }

    public void flush(LogSeverity severity) {
        Context context = GallevoContentProvider.appContext;
        if (context == null) {
            ExceptionLogger.report(new RuntimeException("ContentProvider context is null"));
            GallevoImpl instance = GallevoImpl.sInstance;
            if (instance != null) {
                context = instance.getAppContext();
            }
        }

        if (context == null) {
            return;
        }

        GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
        String driverId = preferences.getDriverId();
        File logDir = getLogDir(context, driverId, severity);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        if (!logDir.exists()) {
            return;
        }

        File currentLog = new File(logDir, "current.txt");
        LogHeader header = new LogHeader(context);

        // Get the pending entries to flush to disk.
        List<SdkLogEntry> entriesToWrite = null;
        // Pending entries are copied and cleared under their own lock, so logging threads are not
        // held up by file I/O.
        synchronized (severity.entries) {
            if (severity.entries.size() > 0) {
                entriesToWrite = new ArrayList<>(severity.entries);
                severity.entries.clear();
            }
        }

        if (entriesToWrite == null) {
            return;
        }

        synchronized (severity.fileLock) {
            long length = currentLog.length();
            // The header comparison runs once per header change. When the file on disk has a
            // different header, it is archived so one file never mixes runtimes.
            if (severity.lastHeader == null || !header.equals(severity.lastHeader)) {
                try {
                    // readHeader deletes a file whose first line is not a valid header, so the
                    // length read earlier may be out of date.
                    if (length > 0 && !header.equals(readHeader(currentLog))) {
                        compressAndArchive(currentLog);
                    }

                    severity.lastHeader = header;
                } catch (IOException e) {
                    // If reading the header or archiving fails, just return.
                    ExceptionLogger.report(e);
                    return;
                }
            }

            int page = 0;
            while (page < entriesToWrite.size()) {
                // A new or just-archived file always begins with the header line, which
                // archiveIfNeeded counts as the first newline.
                boolean freshFile = currentLog.length() == 0;
                if (freshFile) {
                    // An empty file starts with the header information.
                    boolean writeSuccess;
                    try {
                        FileWriter writer = new FileWriter(currentLog);
                        BufferedWriter buffer = new BufferedWriter(writer);
                        try {
                            severity.lastHeader.writeTo(buffer);
                            buffer.flush();
                        } finally {
                            try {
                                buffer.close();
                            } catch (IOException e) {
                                // The buffer can throw an exception on close even after
                                // flush, and there's no way to safely recover here, so eat
                                // the exception.
                            }
                        }

                        writeSuccess = true;
                    } catch (IOException e) {
                        writeSuccess = false;
                        ExceptionLogger.report(e);
                    }

                    if (!writeSuccess) {
                        return;
                    }
                }

                // Returns the index of the first unwritten entry, or -1 on an I/O error, which
                // drops the rest of this batch.
                int startPage = page;
                page = appendEntries(currentLog, page, entriesToWrite);

                if (page == -1) {
                    break;
                } else if (freshFile && page == startPage) {
                    // The entry does not fit even in a new file, so it is skipped.
                    page++;
                } else if (page < entriesToWrite.size()) {
                    // More entries remain, so the full file is archived and a
                    // new one is started.
                    try {
                        // If archiving fails, current.txt stays full and the loop may keep trying
                        // without making progress.
                        compressAndArchive(currentLog);
                    } catch (IOException e) {
                        ExceptionLogger.report(e);
                    }
                }
            }
        }
    }

    public final LogHeader readHeader(File log) throws IOException {
        String content = GallevoUtil.readString(new FileInputStream(log));
        // An empty file is deleted, and null is returned so the caller treats it as a header
        // mismatch.
        if (content.length() <= 0) {
            log.delete();
            return null;
        }

        int endIdx = content.indexOf('\n');
        if (endIdx != -1) {
            String headerLine = content.substring(0, endIdx);
            try {
                LogHeader header = LogHeader.parse(headerLine);
                if (header != null) {
                    return header;
                }
            } catch (JSONException e) {
                ExceptionLogger.report(e);
            }
        }

        // A file with no valid header line is deleted, and its content is lost without being
        // archived.
        log.delete();
        return null;
    }
}
