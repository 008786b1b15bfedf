/*
 * Wraps an API outcome: success() builds a SUCCESS result with null error and message, failure()
 * builds an ERROR result carrying both, and isSuccess() checks only the status.
 */
package com.gallevo.sdk;

/**
 * Result helper class to wrap outcome of Gallevo APIs.
 *
 */
public class Result {
  public Status status;
  public ErrorCode error;
  public String message;

  private enum Status {
    SUCCESS,
    ERROR
  }

  public Result(Status status, ErrorCode error, String message) {
    this.status = status;
    this.error = error;
    this.message = message;
  }

  public static Result failure(ErrorCode error, String message){
    return new Result(Status.ERROR, error, message);
  }

  public static Result success(){
    // Callers should check isSuccess before reading error, which is null here.
    return new Result(Status.SUCCESS, null, null);
  }

  public ErrorCode getError(){
    return this.error;
  }

  public String getMessage(){
    return this.message;
  }

  public boolean isSuccess(){
    return this.status == Status.SUCCESS;
  }
}
