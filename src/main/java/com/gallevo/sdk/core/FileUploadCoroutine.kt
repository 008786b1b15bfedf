/*
 * Checks connectivity, then runs three uploads concurrently in the given scope: shared
 * preferences, logs and the central datastore. It reports one combined result through the shared
 * successRef, which ends true only when every awaited upload returns true.
 */
package com.gallevo.sdk.core

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class FileUploadCoroutine(
    private val uploader: FileUploader,
    private val successRef: Ref.BooleanRef
) {

    suspend fun execute(scope: CoroutineScope) {
        // No uploads start when the network is disconnected or uploads are disabled, and the result
        // is false.
        if (!GallevoUtil.isNetworkConnected(uploader.context)
            || ConnectivityUtil.isUploadDisabled(uploader.context)) {
            successRef.element = false
            return
        }
        // All three jobs start before any await, so the uploads overlap. Returning early on a
        // false result does not cancel jobs still running in the scope.
        val sharedPreferenceJob = scope.async {
            uploader.uploadSharedPreferences(uploader.context, uploader.encodedUserId, uploader.sdkKey)
        }
        val uploadLogJob = scope.async {
            uploader.uploadLogAsZip(uploader.context, uploader.encodedUserId, uploader.sdkKey)
        }
        val uploadCentralDataStoreJob = scope.async {
            uploader.uploadCentralDatastore(uploader.context, uploader.encodedUserId, uploader.sdkKey)
        }
        val sharedPreferencesSuccess = sharedPreferenceJob.await()
        if (!sharedPreferencesSuccess) {
            successRef.element = false
            return
        }
        val logsSuccess = uploadLogJob.await()
        if (!logsSuccess) {
            successRef.element = false
            return
        }
        successRef.element = uploadCentralDataStoreJob.await()
    }

}
