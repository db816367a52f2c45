package com.aliyun.emas.apm.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppUtils {

    /**
     * versionName of the running package, "" when it has none or cannot be read.
     */
    fun getVersionName(context: Context): String {
        return try {
            // versionName can be null in the package info, and it is mapped to "".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * versionCode of the running package, 0 when it cannot be read.
     */
    fun getVersionCode(context: Context): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 and also carries versionCodeMajor in its upper 32
            // bits. Older devices only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }
}
