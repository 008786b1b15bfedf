/*
 * Coroutine exception handler that only logs the message of an uncaught coroutine exception. The
 * Scheduler puts it in its scope beside a supervisor job, so a failing task is logged here and
 * does not cancel its sibling tasks.
 */
package com.gallevo.sdk.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class SchedulerExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        GallevoUtil.logScheduler("exceptionHandler", "Error in gallevo scheduler: ${exception.message}")
    }
}
