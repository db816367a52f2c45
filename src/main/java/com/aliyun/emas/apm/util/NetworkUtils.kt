/*
 * Reads the device's mobile operator name and classifies the active network's transport as a short
 * label. Any missing service, missing network or thrown exception becomes a fixed fallback string
 * instead of an error. Both functions keep no state and look up their system service from the
 * given Context on each call.
 */
package com.aliyun.emas.apm.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

object NetworkUtils {

    /**
     * Name of the mobile network operator, "" when unknown.
     */
    fun getCarrier(context: Context): String {
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // A failed cast or an absent service leaves tm null, which gives "".
            tm?.networkOperatorName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Access type of the active network: "wifi", "cellular", "ethernet", "none" or "unknown".
     */
    fun getNetworkType(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
            // No active network gives "none", which differs from "unknown": "unknown" means the
            // state could not be read at all.
            val network = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(network) ?: return "unknown"
            // The checks run in order, so a network that reports both Wi-Fi and cellular
            // transports is labelled "wifi".
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch (e: Exception) {
            // No ACCESS_NETWORK_STATE or no connectivity service.
            "unknown"
        }
    }
}
