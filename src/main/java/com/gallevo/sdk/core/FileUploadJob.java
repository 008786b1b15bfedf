package com.gallevo.sdk.core;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

/**
 * Body of the coroutine that uploads the debug data: runs the uploads of the FileUploader and
 * leaves in the flag whether all of them succeeded.
 */
public class FileUploadJob
    implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
  public final FileUploader uploader;
  /**
   * The same flag is read by FileUploadCompletionHandler when the coroutine ends.
   */
  public final Ref.BooleanRef successRef;

  /**
   * The continuation is not used: the coroutine is started by launch.
   */
  public FileUploadJob(FileUploader uploader, Ref.BooleanRef successRef,
      Continuation<?> continuation) {
    this.uploader = uploader;
    this.successRef = successRef;
  }

  @Override
  public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
    // Each invocation runs a new FileUploadCoroutine that writes into the shared flag.
    return new FileUploadCoroutine(uploader, successRef).execute(scope, continuation);
  }
}
