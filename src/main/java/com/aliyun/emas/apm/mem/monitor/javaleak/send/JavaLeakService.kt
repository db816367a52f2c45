/*
 * Uploads the Java leak report files kept in the MemFileStore report directory as background work,
 * and removes each one after it is sent. enqueue puts a session id and a sendOld flag into the
 * intent. onHandleWork uses them to pick files, parses each file's JSON into a ReportData that
 * carries the file, and passes it to the JavaMemMonitor reporter. When the returned Task
 * completes, deleteSentFile removes the file only if the result is marked successful, so unsent
 * reports stay on disk.
 */
package com.aliyun.emas.apm.mem.monitor.javaleak.send

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.aliyun.emas.apm.mem.monitor.JavaMemMonitor
import com.aliyun.emas.apm.mem.monitor.MemFileStore
import com.aliyun.emas.apm.report.AppInfo
import com.aliyun.emas.apm.report.ReportData
import com.aliyun.emas.apm.report.Sdk
import com.google.android.gms.tasks.Task
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class JavaLeakService : JobIntentService() {

    companion object Launcher {
        fun enqueue(context: Context, sessionId: String = "", sendOld: Boolean = false) {
            val intent = Intent(context, JavaLeakService::class.java).apply {
                putExtra("extra_sessionId", sessionId)
                putExtra("extra_send_old", sendOld)
            }
            // JobIntentService expects one fixed job id per service class, and every call here
            // uses the same id.
            enqueueWork(context, JavaLeakService::class.java, 6191610, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val javaLeakReportRoot = MemFileStore(applicationContext).javaLeakReportDir
        val sendOld = intent.getBooleanExtra("extra_send_old", false)
        // A missing extra gives null, which matches no file name: with sendOld false nothing is
        // sent, and with sendOld true every file is sent.
        val sessionId = intent.getStringExtra("extra_sessionId")
        javaLeakReportRoot.listFiles()
            ?.filter { it.isFile }
            // sendOld sends every report but the given session's; otherwise only that session's.
            ?.filter { (it.nameWithoutExtension == sessionId) != sendOld }
            ?.forEach {
                try {
                    val json = JSONObject(it.readText())
                    val payload = json.getJSONObject("payload")
                    val eventTime = json.getLong("eventTime")
                    val sampleRate = json.getDouble("sampleRate")
                    val sdk = json.getJSONObject("sdk")
                    val app = json.getJSONObject("app")
                    // Files without a launchTime key use eventTime instead.
                    val launchTime = if (json.has("launchTime")) {
                        json.optLong("launchTime")
                    } else {
                        eventTime
                    }
                    // The file extension becomes eventId and the base name becomes the session id,
                    // so s1.leak gives leak and s1.
                    JavaMemMonitor.getInstance().getReporter().report(
                        ReportData(
                            it.extension,
                            eventTime,
                            launchTime,
                            payload,
                            Sdk.fromJson(sdk),
                            AppInfo.fromJson(app),
                            sampleRate.toFloat(),
                            it.nameWithoutExtension,
                            it
                        )
                    ).continueWith(::deleteSentFile)
                } catch (e: JSONException) {
                    // A file that is not valid JSON or lacks a required key is removed, so it is
                    // not parsed again on later runs.
                    it.delete()
                }
            }
    }

    private fun deleteSentFile(task: Task<ReportData>) {
        if (task.result.success) {
            task.result.file?.delete()
        }
    }
}
