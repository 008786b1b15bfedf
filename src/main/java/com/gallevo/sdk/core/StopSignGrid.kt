/*
 * Describes one stop-sign grid cell for fetching. It supplies the request token header, the query
 * path built from an optional GPS point, and an encrypted default blob. That blob has the same
 * shape that GridFetchCallback2 decrypts, using the same iteration count and the driverId as
 * password.
 */
package com.gallevo.sdk.core

import android.util.Base64
import com.gallevo.sdk.data.GPS
import okhttp3.Headers
import org.cryptonode.jncryptor.AES256JNCryptor
import org.json.JSONObject
import java.util.Locale

class StopSignGrid : BaseGrid {
    val requestTokenHeader: String = "X-Request-Token"
    /**
     * Must match the count used for decryption, since both the encrypting and decrypting sides
     * build AES256JNCryptor from this value.
     */
    val iterations: Int = 1000
    val BLOB_DATA_KEY: String = "data"
    val defaultBlobJson: JSONObject = JSONObject().put(BLOB_DATA_KEY, "[]")
    val driverId: String

    // URL dependencies
    val gps: GPS?

    constructor(gridLat: Long, gridLong: Long, gridSize: Long, gridBlob: ByteArray?, driverId: String) : super(gridLat, gridLong, gridSize, gridBlob) {
        this.driverId = driverId
        this.gps = null
    }

    constructor(gps: GPS, driverId: String) : super(gps) {
        this.driverId = driverId
        this.gps = gps
    }

    override fun getRequestHeaders(): Headers {
        return Headers.headersOf(requestTokenHeader, driverId)
    }

    override fun getUrl(): String {
        return "stop_sign"
    }

    override fun getPath(): String {
        // A null gps is only logged; the path is still built. Longitude is formatted before
        // latitude, each to seven decimals.
        if (gps == null) {
            SdkLogger.debug("StopSignsGrid", "getUrlForGrid", "Cannot build stop sign url with null gps point")
        }
        return String.format(Locale.US,"https://sdk-api.example/v1/stop_signs?pt=%.7f,%.7f", gps?.longitude,
            gps?.latitude)
    }

    // Encrypt default blob
    override fun getDefaultBlob(): ByteArray {
        val blobStr = defaultBlobJson.getString(BLOB_DATA_KEY).toByteArray()
        var encryptor = AES256JNCryptor(iterations)
        var blob = String(Base64.encode(encryptor.encryptData(blobStr, driverId.toCharArray()), 0))
        return JSONObject().put(BLOB_DATA_KEY, blob).toString().toByteArray()
    }
    
    override fun toString(): String {
        return "StopSignsGrid{" +
                "gridLat=" + gridLat +
                ", gridLong=" + gridLong + '}'
    }

    /**
     * Unlike getDefaultBlob, this returns the unencrypted default, so callers can read data
     * directly as "[]".
     */
    fun getDefaultBlob2(): JSONObject {
        return defaultBlobJson
    }
}
