/*
 * Analyzes Java heap dumps in a background job and turns the results into report files. Each
 * session directory holding an .hprof file is analyzed with shark, with LargeObjectInspector added
 * as both filter and inspector. The first trace of every application and library leak becomes a
 * LeakRecord, routed to a leak payload or a large-object payload by its leaking reason. Each
 * non-empty payload is written as JSON into the pending directory together with data read from the
 * session's side files. The session directory is then deleted, and JavaLeakService is queued when
 * pending files exist.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.aliyun.emas.apm.mem.monitor.javaleak.analysis

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.core.app.JobIntentService
import com.aliyun.emas.apm.mem.monitor.AnalysisConfig
import com.aliyun.emas.apm.mem.monitor.JavaMemMonitor
import com.aliyun.emas.apm.mem.monitor.LargeObjectInspector
import com.aliyun.emas.apm.mem.monitor.LeakRecord
import com.aliyun.emas.apm.mem.monitor.LeakReference
import com.aliyun.emas.apm.mem.monitor.MemFileStore
import com.aliyun.emas.apm.mem.monitor.Payload
import com.aliyun.emas.apm.mem.monitor.javaleak.send.JavaLeakService
import com.aliyun.emas.apm.util.FileUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import shark.AndroidObjectInspectors
import shark.AndroidReferenceMatchers
import shark.FileSourceProvider
import shark.FilteringLeakingObjectFinder
import shark.HeapAnalysis
import shark.HeapAnalysisFailure
import shark.HeapAnalysisSuccess
import shark.HeapAnalyzer
import shark.HprofHeapGraph.Companion.openHeapGraph
import shark.ConstantMemoryMetricsDualSourceProvider
import shark.OnAnalysisProgressListener
import shark.internal.AndroidNativeSizeMapper
import java.io.File

class HeapAnalysisService : JobIntentService() {

    companion object {
        /**
         * Only sessionId, the analyze-old flag and, when config is non-null, the large-object
         * threshold travel in the intent; every call passes the same job id 6091126, as
         * JobIntentService expects one id per service class.
         */
        fun enqueue(context: Context, config: AnalysisConfig?, sessionId: String, analysisOld: Boolean) {
            val intent = Intent(context, HeapAnalysisService::class.java).apply {
                putExtra("extra_sessionId", sessionId)
                putExtra("extra_analysis_old_hprof", analysisOld)
                if (config != null) {
                    putExtra("extra_large_object_threshold", config.largeObjectThreshold)
                }
            }
            enqueueWork(context, HeapAnalysisService::class.java, 6091126, intent)
        }

        /**
         * Passed to HeapAnalyzer as the progress listener, logging each step's readable name.
         */
        private fun logStep(step: OnAnalysisProgressListener.Step) {
            JavaMemMonitor.getInstance().getLogger()?.i("heap analyze step: ${step.humanReadableName}")
        }
    }


    override fun onHandleWork(intent: Intent) {
        val sessionId = intent.getStringExtra("extra_sessionId");
        val analysisOld = intent.getBooleanExtra("extra_analysis_old_hprof", false);
        // A missing threshold extra reads as -1, which LargeObjectInspector treats as its 1 MiB
        // default.
        val largeObjectThreshold = intent.getIntExtra("extra_large_object_threshold", -1)

        val fileStore = MemFileStore(applicationContext)
        // In analyze-old mode every subdirectory of the java leak dir except the one named
        // sessionId is analyzed, and a null sessionId excludes none; otherwise only the given
        // session is analyzed, and a null sessionId does nothing.
        if (analysisOld) {
            fileStore.javaLeakDir().listFiles()
                    ?.filter {
                        it.isDirectory
                    }
                    ?.filter {
                        it.nameWithoutExtension != sessionId
                    }
                    ?.forEach { dir ->
                        analyzeSession(dir.nameWithoutExtension, fileStore, largeObjectThreshold)
                    }
        } else {
            if (sessionId != null) {
                analyzeSession(sessionId, fileStore, largeObjectThreshold)
            }
        }
    }

    private fun analyzeSession(sessionId: String, fileStore: MemFileStore, largeObjectThreshold: Int) {
        JavaMemMonitor.getInstance().getLogger()?.d("analyzeSessionHeap for session=$sessionId")
        val sessionDir = fileStore.getJavaLeakSessionDir(sessionId)
        val hprofFile = findFileByExtension(sessionDir, "hprof")
        if (hprofFile != null) {
            // Any Throwable from the analysis, including an OutOfMemoryError on a large dump, is
            // caught here and the session dir deleted, so that dump is never analyzed again.
            try {
                analyzeHprof(sessionId, hprofFile, fileStore, largeObjectThreshold)
            } catch (t: Throwable) {
                JavaMemMonitor.getInstance().getLogger()?.w("failed to analyze for session=$sessionId", t)
                FileUtils.delete(sessionDir)
            }
        } else {
            // a session without a heap dump has nothing to analyze: its dir is deleted
            JavaMemMonitor.getInstance().getLogger()?.d("no hprof file for session=$sessionId")
            FileUtils.delete(sessionDir)
        }
    }

    private fun analyzeHprof(sessionId: String, hprofFile: File, fileStore: MemFileStore, largeObjectThreshold: Int) {
        // use closes the graph's hprof source when analysis returns; native sizes are mapped from
        // the same graph first so the inspector can add each Bitmap's native memory.
        val heapAnalysis: HeapAnalysis = ConstantMemoryMetricsDualSourceProvider(FileSourceProvider(hprofFile)).openHeapGraph().use { hprofHeapGraph ->
            val nativeSizeMap = AndroidNativeSizeMapper.mapNativeSizes(hprofHeapGraph)

            val inspector = LargeObjectInspector(nativeSizeMap, largeObjectThreshold)
            val heapAnalyzer = HeapAnalyzer(::logStep)

            // The inspector is appended to the app leaking-object filters so objects over the
            // threshold become leak candidates even when no Android filter flags them, and to the
            // object inspectors so their reason carries the "Large object used" text tested below;
            // computeRetainedHeapSize fills the retained sizes copied into each record.
            heapAnalyzer.analyze(
                    heapDumpFile = hprofFile,
                    graph = hprofHeapGraph,
                    leakingObjectFinder = FilteringLeakingObjectFinder(AndroidObjectInspectors.appLeakingObjectFilters + inspector),
                    referenceMatchers = AndroidReferenceMatchers.appDefaults,
                    computeRetainedHeapSize = true,
                    objectInspectors = AndroidObjectInspectors.appDefaults + inspector,
            )
        }

        if (heapAnalysis is HeapAnalysisSuccess) {
            // Both payloads take the dump file's modification time as their collect time.
            val leakPayload = Payload(type = "java_leak", collectTime = hprofFile.lastModified(), category = "mem_leak");
            val largeObjectPayload = Payload(type = "java_alloc", collectTime = hprofFile.lastModified(), category = "mem_alloc");
            for (application in heapAnalysis.applicationLeaks) {
                // Only the first leak trace of each group is reported.
                val trace = application.leakTraces[0]
                val gcRootType = trace.gcRootType
                val rootPath = trace.referencePath
                val leakingObject = trace.leakingObject
                // Traces with an empty reference path or more than 1000 references are dropped.
                if (rootPath.isNotEmpty() && rootPath.size <= 1000) {

                    // host names the first suspect reference as origin class plus reference name,
                    // e.g. class A holding field b gives "A.b"; with no suspect reference it is
                    // the leaking object's class name.
                    val suspectReference = trace.suspectReferenceSubpath.firstOrNull();
                    val host: String;
                    if (suspectReference != null) {
                        host = "${suspectReference.originObject.className}.${suspectReference.referenceGenericName}";
                    } else {
                        host = trace.leakingObject.className
                    }

                    val leakRecord = LeakRecord(gcRootType.description,
                            host,
                            leakingObject.leakingStatusReason,
                            leakingObject.className,
                            application.totalRetainedHeapByteSize,
                            application.totalRetainedObjectCount,
                            application.signature

                    )
                    // One LeakReference per path element, kept in the path's root-to-leak order.
                    rootPath.forEach {
                        leakRecord.references.add(LeakReference(
                                it.owningClassName,
                                it.referenceDisplayName,
                                it.referenceType.toString(),
                                it.originObject.leakingStatus,
                                it.originObject.leakingStatusReason,
                                it.originObject.typeName,
                                it.originObject.retainedHeapByteSize,
                                it.originObject.retainedObjectCount
                        ))
                    }
                    // The reason text written by LargeObjectInspector routes a record to the
                    // large-object payload and all others to the leak payload; each payload keeps
                    // only its first 100 records, and later ones are dropped without logging.
                    if (leakingObject.leakingStatusReason.contains("Large object used")) {
                        if (largeObjectPayload.entries.size < 100) {
                            largeObjectPayload.entries.add(leakRecord)
                        }
                    } else {
                        if (leakPayload.entries.size < 100) {
                            leakPayload.entries.add(leakRecord)
                        }
                    }
                }
            }
            // Library leaks get the same treatment and fill the same two payloads after
            // application leaks, so application leaks come first against the 100-entry caps.
            for (library in heapAnalysis.libraryLeaks) {
                val trace = library.leakTraces[0]
                val gcRootType = trace.gcRootType
                val rootPath = trace.referencePath
                val leakingObject = trace.leakingObject
                if (rootPath.isNotEmpty() && rootPath.size <= 1000) {
                    val suspectReference = trace.suspectReferenceSubpath.firstOrNull();
                    val host: String;
                    if (suspectReference != null) {
                        host = "${suspectReference.originObject.className}.${suspectReference.referenceGenericName}";
                    } else {
                        host = trace.leakingObject.className
                    }

                    val leakRecord = LeakRecord(gcRootType.description,
                            host,
                            leakingObject.leakingStatusReason,
                            leakingObject.className,
                            library.totalRetainedHeapByteSize,
                            library.totalRetainedObjectCount,
                            library.signature
                    )
                    rootPath.forEach {
                        leakRecord.references.add(LeakReference(
                                it.owningClassName,
                                it.referenceDisplayName,
                                it.referenceType.toString(),
                                it.originObject.leakingStatus,
                                it.originObject.leakingStatusReason,
                                it.originObject.typeName,
                                it.originObject.retainedHeapByteSize,
                                it.originObject.retainedObjectCount
                        ))
                    }
                    if (leakingObject.leakingStatusReason.contains("Large object used")) {
                        if (largeObjectPayload.entries.size < 100) {
                            largeObjectPayload.entries.add(leakRecord)
                        }
                    } else {
                        if (leakPayload.entries.size < 100) {
                            leakPayload.entries.add(leakRecord)
                        }
                    }
                }
            }
            JavaMemMonitor.getInstance().getLogger()?.d("find ${leakPayload.entries.size} leaks")

            // Both reports must be written before the session dir is deleted below, because
            // writeReport reads the side files kept in it.
            writeReport(fileStore = fileStore, payload = leakPayload, heapAnalysis = heapAnalysis, sessionId = sessionId, hprofFile = hprofFile);

            JavaMemMonitor.getInstance().getLogger()?.d("find ${largeObjectPayload.entries.size} large objects")

            writeReport(fileStore, largeObjectPayload, hprofFile, heapAnalysis, sessionId)


            //delete source data
            FileUtils.delete(fileStore.getJavaLeakSessionDir(sessionId))

            //trigger javaleak service
            val pendingFiles = fileStore.pendingDir().listFiles();
            // The pending dir may still hold reports from earlier sessions, so the send service is
            // queued whenever it has any file, even if this session wrote none.
            if (!pendingFiles.isNullOrEmpty()) {
                JavaLeakService.enqueue(applicationContext, sessionId);
            }

        } else if (heapAnalysis is HeapAnalysisFailure) {
            // A failed analysis writes no report and discards the session's data.
            JavaMemMonitor.getInstance().getLogger()?.d("analyze failed for session=$sessionId")
            //delete source data
            FileUtils.delete(fileStore.getJavaLeakSessionDir(sessionId))
        }
    }

    private fun writeReport(fileStore: MemFileStore, payload: Payload, hprofFile: File, heapAnalysis: HeapAnalysis, sessionId: String) {
        // An empty payload produces no file.
        if (payload.entries.isEmpty()) {
            return;
        }
        // The report is named session id plus payload type, e.g. "abc.java_leak" for session abc;
        // an existing file of that name is overwritten.
        val reportFile = File(fileStore.pendingDir(), "${sessionId}.${payload.type}")
        val payloadJson = Payload.Serializer.serialize(payload)
        if (payloadJson != null) {

            val sessionDir = fileStore.getJavaLeakSessionDir(sessionId)
            val internalKeysFile = findFileByExtension(sessionDir, "internal-keys")
            // Attributes start from the session's .internal-keys file when its text parses as a
            // JSON array; a missing, empty or unparsable file leaves an empty array, and hprofSize
            // and analysisDurationMillis are then appended after any entries read.
            var internalAttributesJson: JSONArray = JSONArray()
            if (internalKeysFile != null) {
                val internalAttributesJsonStr = internalKeysFile.readText()
                if (!TextUtils.isEmpty(internalAttributesJsonStr)) {
                    try {
                        internalAttributesJson = JSONArray(internalAttributesJsonStr);
                    } catch (exception: JSONException) {
                    }
                }
            }
            internalAttributesJson.put(JSONObject().apply {
                put("key", "hprofSize")
                put("value", hprofFile.length())
            })
            internalAttributesJson.put(JSONObject().apply {
                put("key", "analysisDurationMillis")
                put("value", heapAnalysis.analysisDurationMillis)
            })
            payloadJson.put("internalKeys", internalAttributesJson)

            // attachDeviceData adds its fields to payloadJson in place; the returned object is the
            // same one.
            attachDeviceData(payloadJson, fileStore, sessionId);

            // The report is only saved when the internal attributes hold both javaMemSampleRate
            // and startedTime, sent as sampleRate and eventTime; if either is missing nothing is
            // written for this payload, yet the session dir is still deleted afterwards.
            // launchTime, sdk and app are optional.
            val rootJsonObject = JSONObject().apply {
                put("payload", payloadJson)
            }

            //sampleRate/eventTime
            getSampleRate(internalAttributesJson)?.let { sampleRate ->
                rootJsonObject.put("sampleRate", sampleRate)
                getStartedTime(internalAttributesJson)?.let { startedTime ->
                    rootJsonObject.put("eventTime", startedTime)
                    getLaunchTime(internalAttributesJson)?.let { launchTime ->
                        rootJsonObject.put("launchTime", launchTime)
                    }
                    val sessionDir = fileStore.getJavaLeakSessionDir(sessionId)
                    val sdkInfoFile = findFileByExtension(sessionDir, "sdk")
                    // The sdk and app blocks are added only when their side file exists, is
                    // non-empty and parses as a JSON object.
                    if (sdkInfoFile != null) {
                        val sdkStr = sdkInfoFile.readText()
                        if (!TextUtils.isEmpty(sdkStr)) {
                            try {
                                rootJsonObject.put("sdk", JSONObject(sdkStr))
                            } catch (exception: JSONException) {
                            }
                        }
                    }
                    val appFile = findFileByExtension(sessionDir, "app")
                    if (appFile != null) {
                        val appStr = appFile.readText()
                        if (!TextUtils.isEmpty(appStr)) {
                            try {
                                rootJsonObject.put("app", JSONObject(appStr))
                            } catch (exception: JSONException) {
                            }
                        }
                    }

                    reportFile.writeText(rootJsonObject.toString())

                }
            }
        }
    }

    /**
     * Copies optional side files into payloadJson: device, user, network and mem (stored under
     * "memory") as JSON objects, and custom-keys as customAttributes only when its array is
     * non-empty. A missing, empty or unparsable file leaves its key out.
     */
    private fun attachDeviceData(payloadJson: JSONObject, fileStore: MemFileStore, sessionId: String): JSONObject {
        val sessionDir = fileStore.getJavaLeakSessionDir(sessionId);
        val deviceFile = findFileByExtension(sessionDir, "device");
        if (deviceFile != null) {
            val deviceStr = deviceFile.readText();
            if (!TextUtils.isEmpty(deviceStr)) {
                try {
                    payloadJson.put("device", JSONObject(deviceStr));
                } catch (exception: JSONException) {
                }
            }
        }
        val customKeysFile = findFileByExtension(sessionDir, "custom-keys");
        if (customKeysFile != null) {
            val customKeysStr = customKeysFile.readText();
            if (!TextUtils.isEmpty(customKeysStr)) {
                try {
                    val array = JSONArray(customKeysStr)
                    if (array.length() > 0) {
                        payloadJson.put("customAttributes", array)
                    }
                } catch (exception: JSONException) {
                }
            }
        }
        val userFile = findFileByExtension(sessionDir, "user");
        if (userFile != null) {
            val userStr = userFile.readText();
            if (!TextUtils.isEmpty(userStr)) {
                try {
                    payloadJson.put("user", JSONObject(userStr));
                } catch (exception: JSONException) {
                }
            }
        }
        val memFile = findFileByExtension(sessionDir, "mem");
        if (memFile != null) {
            val memStr = memFile.readText();
            if (!TextUtils.isEmpty(memStr)) {
                try {
                    payloadJson.put("memory", JSONObject(memStr));
                } catch (exception: JSONException) {
                }
            }
        }
        val networkFile = findFileByExtension(sessionDir, "network");
        if (networkFile != null) {
            val networkStr = networkFile.readText();
            if (!TextUtils.isEmpty(networkStr)) {
                try {
                    payloadJson.put("network", JSONObject(networkStr));
                } catch (exception: JSONException) {
                }
            }
        }
        return payloadJson
    }

}

/**
 * Returns the value of the first entry keyed javaMemSampleRate, or null; with duplicate keys the
 * earliest entry wins. An element that is not an object or lacks a string key makes the get calls
 * throw JSONException, which leaves writeReport and is caught in analyzeSession.
 */
private fun getSampleRate(internalAttributesJson: JSONArray): Double? {
    val size = internalAttributesJson.length()
    for (i in 0 until size) {
        val obj = internalAttributesJson.getJSONObject(i)
        if (obj.getString("key") == "javaMemSampleRate") {
            return obj.getDouble("value")
        }
    }
    return null
}

/**
 * Same first-match scan as getSampleRate, for startedTime read as a Long.
 */
private fun getStartedTime(internalAttributesJson: JSONArray): Long? {
    val size = internalAttributesJson.length()
    for (i in 0 until size) {
        val obj = internalAttributesJson.getJSONObject(i)
        if (obj.getString("key") == "startedTime") {
            return obj.getLong("value")
        }
    }
    return null
}

/**
 * Same scan for launchTime.
 */
private fun getLaunchTime(internalAttributesJson: JSONArray): Long? {
    val size = internalAttributesJson.length()
    for (i in 0 until size) {
        val obj = internalAttributesJson.getJSONObject(i)
        if (obj.getString("key") == "launchTime") {
            return obj.getLong("value")
        }
    }
    return null
}

/**
 * Walks dir recursively and returns the first regular file whose name ends in "." plus extension,
 * or null; when several match, the one returned depends on the order in which the file system
 * lists entries.
 */
private fun findFileByExtension(dir: File, extension: String): File? {
    return dir.walk().filter {
        it.isFile
    }.filter {
        it.name.endsWith(".$extension")
    }.toList().firstOrNull()
}
