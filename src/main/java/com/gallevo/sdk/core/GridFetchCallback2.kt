/*
 * Handles the end of a stop-sign grid fetch. When the load succeeds and a blob is present, it
 * creates and starts the detector's TripProcessor if needed, decrypts the grid's JSON payload,
 * passes it to the processor and replays buffered GPS points. When the detector is inactive or the
 * blob is missing, it ends and releases the processor and deactivates the detector. A failed load
 * only removes the grid from the candidates.
 */
package com.gallevo.sdk.core

import android.util.Base64
import com.gallevo.sdk.cdetectorlib.cdetectorlibJNI
import org.cryptonode.jncryptor.AES256JNCryptor
import org.cryptonode.jncryptor.CryptorException
import org.json.JSONException
import org.json.JSONObject

class GridFetchCallback2(
    private val detector: StopSignViolationDetector,
    private val grid: StopSignGrid
) : BaseGrid.LoadCallback {
    override fun onLoaded(loaded: Boolean) {
        if (loaded) {
            if (detector.active && grid.gridBlob != null) {
                // The processor is created, and its trip started, only once; later grids reuse it.
                if (detector.tripProcessor == null) {
                    val processor = TripProcessor.create(detector.dataStore,
                        detector.scheduler,
                        detector.context)
                    processor.enableEventDetector(
                        cdetectorlibJNI.s7acb02f(), detector.prod
                    )
                    processor.startTrip(
                        detector.tripStartTimestamp, DetectionSource.Auto,
                        null, false, false, false)
                    detector.tripProcessor = processor
                    detector.logDebug("onGridFetch", "Stop sign detector started")
                }
                detector.tripProcessor?.start()
                var blob = grid.gridBlob!!
                var blobStr = String(blob)
                var json = JSONObject(blobStr)
                // The blob is JSON whose data value is Base64 ciphertext with the driverId as
                // password. A missing key or a decryption failure falls back to the plain default
                // payload "[]".
                var blobJsonStr = try {
                    json.getString(grid.BLOB_DATA_KEY).let {
                        var decryptor = AES256JNCryptor(grid.iterations)
                        String(decryptor.decryptData(Base64.decode(it, 0), grid.driverId.toCharArray()))
                    }
                } catch (e: JSONException) {
                    SdkLogger.debug("StopSignsGrid", "getDecryptedBlob", "Cannot find 'data' key in api response")
                    grid.getDefaultBlob2().getString(grid.BLOB_DATA_KEY)
                } catch (e: CryptorException) {
                    SdkLogger.debug("StopSignsGrid", "getDecryptedBlob", "Error in decrypting stop sign blob")
                    grid.getDefaultBlob2().getString(grid.BLOB_DATA_KEY)
                }
                detector.tripProcessor?.hasEvent(blobJsonStr, blobJsonStr.length.toLong())
                detector.logDebug("onGridFetch", "Stop sign data added for grid: $grid")
                // Buffered points are replayed after the grid data is added so they are checked
                // against it; the buffer is then cleared below.
                for (point in detector.gpsBuffer.reversedCopy) {
                    detector.tripProcessor?.processGps(point)
                }
            } else {
                detector.logDebug("onGridFetch",
                    "stop sign violation detector not enabled or failed to fetch blob")
                val endTs = Clock.now()
                // Teardown happens in order: end the trip, release the processor, then drop the
                // reference so that the next grid builds a new processor.
                detector.tripProcessor?.endTrip(endTs, null, TripStopReason.DriveTimeout)
                detector.tripProcessor?.release()
                detector.tripProcessor = null
                detector.active = false
                detector.stopSignCandidates.clear()
            }
            detector.gpsBuffer.clear()
        } else {
            detector.stopSignCandidates.remove(grid)
        }
    }
}
