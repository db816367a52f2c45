package com.aliyun.emas.apm.util

import java.io.File

object FileUtils {

    /**
     * Deletes the file, or the directory with everything in it. True when nothing is left.
     */
    fun delete(file: File?): Boolean {
        // A missing file already counts as deleted.
        if (file == null || !file.exists()) {
            return true
        }
        return file.deleteRecursively()
    }
}
