/*
 * Marks heap objects at or above a byte threshold as leaking in a shark heap analysis. It works
 * both as a leaking-object filter, which makes such objects leak candidates, and as an inspector,
 * which attaches a size reason to them. Primitive arrays count their byte size. Instances count
 * their shallow size, and Bitmap instances add the native size looked up by object id in sizeMap.
 */
package com.aliyun.emas.apm.mem.monitor

import shark.FilteringLeakingObjectFinder
import shark.HeapObject
import shark.ObjectInspector
import shark.ObjectReporter

class LargeObjectInspector(private val sizeMap: Map<Long, Int>,
                           private val threshold: Int) : ObjectInspector, FilteringLeakingObjectFinder.LeakingObjectFilter {
    private fun effectiveThreshold(): Int {
        // A zero or negative threshold means 1024 * 1024 bytes.
        return if (threshold <= 0) 1024 * 1024 else threshold
    }

    override fun inspect(reporter: ObjectReporter) {
        val heapObject = reporter.heapObject
        val asPrimitiveArray = heapObject.asPrimitiveArray
        if (asPrimitiveArray != null) {
            if (asPrimitiveArray.byteSize >= effectiveThreshold()) {
                reporter.leakingReasons += "Large object used ${asPrimitiveArray.byteSize} bytes"
            }
        } else if (heapObject is HeapObject.HeapInstance) {

            var size = heapObject.byteSize;
            if (heapObject.instanceOf("android.graphics.Bitmap")) {
                // bitmaps also count their native pixel memory
                size = sizeMap[heapObject.objectId] ?: 0;
                size += heapObject.byteSize;

            }

            if (size >= effectiveThreshold()) {
                reporter.leakingReasons += "Large object used ${size} bytes"
            }
        }
    }

    override fun isLeakingObject(heapObject: HeapObject): Boolean {
        val asPrimitiveArray = heapObject.asPrimitiveArray
        if (asPrimitiveArray != null) {
            return asPrimitiveArray.byteSize >= effectiveThreshold()
        }
        if (heapObject is HeapObject.HeapInstance) {

            if (heapObject.instanceOf("android.graphics.Bitmap")) {
                var size : Int = sizeMap[heapObject.objectId] ?: 0;
                size += heapObject.byteSize;
                return size >= effectiveThreshold();
            }else {
                return heapObject.byteSize >= effectiveThreshold();
            }
        }
        return false
    }
}
