package com.gallevo.sdk.core;

import android.content.Intent;

import com.gallevo.sdk.ErrorCode;
import com.gallevo.sdk.Result;
import com.gallevo.sdk.services.FileUploaderService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Runs when the upload coroutine has ended: the upload's service is stopped and the result goes
 * to the caller through the uploader's handler.
 */
public class FileUploadCompletionHandler implements Function1<Throwable, Unit> {
  public final FileUploader uploader;
  public final Ref.BooleanRef successRef;

  public FileUploadCompletionHandler(FileUploader uploader, Ref.BooleanRef successRef) {
    this.uploader = uploader;
    this.successRef = successRef;
  }

  @Override
  public Unit invoke(Throwable cause) {
    // The service is stopped whatever the outcome; cause is never read.
    uploader.context.stopService(new Intent(uploader.context, FileUploaderService.class));
    // The result depends only on the flag, so a job that ended before setting it reports
    // GALLEVO_DEBUG_UPLOAD_ERROR.
    Result result = successRef.element
        ? Result.success()
        : Result.failure(ErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR,
            "Unable to upload Gallevo data. Please try again later.");
    // The result reaches the caller on the handler's thread, not the thread running this.
    uploader.handler.post(new DeferredTaskRunnable(uploader, result));
    return Unit.INSTANCE;
  }
}
