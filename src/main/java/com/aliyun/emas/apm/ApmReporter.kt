/*
 * Sends APM report records to a remote gateway on a small thread pool and hands the outcome back
 * through a Task. report queues a ReportTask; the worker thread builds a JSON body from the record
 * plus device, network, app and user details, gzips it, signs the compressed bytes with the app
 * key and secret, and POSTs them. Every outcome, whether rejection, a build or compression error,
 * a connection error or a non-200 reply, sets success on the same ReportData and completes its
 * TaskCompletionSource with it. After each send the worker sleeps six seconds before taking the
 * next task.
 */
package com.aliyun.emas.apm

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.aliyun.emas.apm.logger.Logger
import com.aliyun.emas.apm.report.AppInfo
import com.aliyun.emas.apm.report.ReportData
import com.aliyun.emas.apm.report.Reporter
import com.aliyun.emas.apm.util.AppUtils
import com.aliyun.emas.apm.util.DeviceUtils
import com.aliyun.emas.apm.util.HmacUtils
import com.aliyun.emas.apm.util.NetworkUtils
import com.aliyun.emas.apm.util.UUIDUtils
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.ut.device.UTDevice
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream

internal class ApmReporter(
    private val context: Context,
    private val apmOptions: ApmOptions,
    private val apmSession: ApmSession,
    private val logger: Logger,
    private val startupTime: StartupTime
) : Reporter {

    /**
     * Names threads reporter-1, reporter-2 and so on; the number only grows, so a thread created
     * after an idle one times out gets a new name.
     */
    private val threadNumber = AtomicInteger(1)

    // 用于任务队列
    private val taskQueue = ArrayBlockingQueue<Runnable>(100)

    // 创建一个 ThreadPoolExecutor
    private val executor = ThreadPoolExecutor(
        2,                  // corePoolSize
        5,                  // maximumPoolSize
        60,                 // keepAliveTime
        TimeUnit.SECONDS,   // timeUnit
        taskQueue,
        { r -> Thread(r, "reporter-${threadNumber.getAndIncrement()}") }   // thread factory
    )
    
    /**
     * Returns at once and the Task completes later on a worker. With no task finished, tasks 1-2
     * start core threads, 3-102 wait in the queue, 103-105 start extra threads up to the maximum
     * of 5, and task 106 is rejected.
     */
    override fun report(data: ReportData): Task<ReportData> {
        val taskCompletionSource = TaskCompletionSource<ReportData>()
        try {
            executor.execute(ReportTask(data, taskCompletionSource))
        } catch (e: RejectedExecutionException) {
            logger.d("report task encounter exception.", e)
            data.success = false
            // A rejected report still completes as a result, not as a failed Task, so callers must
            // check data.success.
            taskCompletionSource.trySetResult(data)
        }
        return taskCompletionSource.task
    }

    private fun sendReport(data: ReportData, taskCompletionSource: TaskCompletionSource<ReportData>) {
        val body = buildJsonBody(data)
        // A null body skips compression, so both a JSON error and a gzip error end in the branch
        // below.
        val gzipData = body?.let { gzipCompress(it) }
        if (gzipData == null) {
            logger.e("report data has error when transform to json. eventId=${data.eventId}, sessionId=${data.sessionId}")
            data.success =  false
            taskCompletionSource.trySetResult(data)
            return
        }
        // isOnline only picks between two gateway hosts; the path is the same.
        val url = if (apmOptions.isOnline) {
            "https://apm-gateway.aliyuncs.com/log/upload"
        } else {
            "https://pre-apm-gateway.aliyuncs.com/log/upload"
        }
        // If the URL cannot be built or opened, no connection exists yet, so this path returns
        // without a disconnect.
        val connection: HttpURLConnection = try {
            val urlObj = URL(url)
            urlObj.openConnection() as HttpURLConnection
        } catch (e: Throwable) {
            logger.e("report data error. errorMsg：${e.message}", e)
            data.success = false
            data.errorMsg = e.message
            taskCompletionSource.trySetResult(data)
            return
        }
        // Any exception (an IOException, or an unchecked one from signing or connection setup)
        // fails the report, and disconnect runs on every path once a connection exists.
        try {
            // Headers, including the signature over these exact gzip bytes, must be set before
            // outputStream is requested, because that opens the connection.
            configureConnection(connection, gzipData)
            // 发送数据
            connection.outputStream.use { os ->
                os.write(gzipData)
                os.flush()
            }

            // 获取返回结果
            val responseCode = connection.responseCode
            // The error body is read only for non-200 codes; a missing errorStream gives an empty
            // message, and lines are joined without separators.
            val responseMsg = if (responseCode != HttpURLConnection.HTTP_OK) {
                connection.errorStream?.bufferedReader()?.useLines { lines -> lines.joinToString("") }?: ""
            } else {
                ""
            }
            if (responseCode == HttpURLConnection.HTTP_OK) {
                logger.d("report data success. eventId=${data.eventId}, sessionId=${resolveSessionId(data)}")
            } else {
                logger.e(
                    "report data error. eventId=${data.eventId}, sessionId=${
                        resolveSessionId(data)
                    }, responseCode=$responseCode, errorMsg=$responseMsg"
                )
            }
            // Only exactly 200 counts as success, so another 2xx such as 204 is reported as a
            // failure.
            data.success = responseCode == HttpURLConnection.HTTP_OK
            // On success this is the empty string, not null.
            data.errorMsg = responseMsg
            taskCompletionSource.trySetResult(data)
        } catch (e: Exception) {
            logger.e("report data fail.", e)
            data.success = false
            data.errorMsg = e.message
            taskCompletionSource.trySetResult(data)
        } finally {
            // Runs on every path once the connection was opened, including after an exception.
            connection.disconnect()
        }
    }

    // 数据自带的 sessionId 为空时使用当前会话的 sessionId
    private fun resolveSessionId(data: ReportData) =
        if (TextUtils.isEmpty(data.sessionId)) apmSession.getSessionId() else data.sessionId

    private fun configureConnection(
        connection: HttpURLConnection,
        gzipData: ByteArray
    ) {
        with(connection) {
            // Both values are in milliseconds.
            readTimeout = 10000 // 10s
            connectTimeout = 10000 // 10s
            requestMethod = "POST"
            doOutput = true
            // Compression is declared through the custom x-apm-compression header, not
            // Content-Encoding, and the body is sent as opaque bytes.
            setRequestProperty("Content-Type", "application/octet-stream")
            setRequestProperty("x-apm-app-key", apmOptions.appKey)
            setRequestProperty("x-apm-signature-algorithm", "EMAS-HMAC-V1")
            setRequestProperty("x-apm-signature", signBody(gzipData))
            setRequestProperty("x-apm-compression", "gzip")
        }
    }

    /**
     * Any Throwable from JSONObject or the utility calls makes the whole body null, so one failing
     * field drops the report.
     */
    private fun buildJsonBody(reportData: ReportData): String? {
        return try {
            val body = JSONObject().apply {
                put("eventId", reportData.eventId)
                put("eventTime", reportData.eventTime)
                // A missing launchTime falls back to the process start time from startupTime.
                put("launchTime", reportData.launchTime ?: startupTime.epochMillis)
                put("payload", reportData.payload)
                put("sdk", reportData.sdk.toJson())
                put("sampleRate", reportData.sampleRate)
                // An empty session id on the record is replaced by the current session's id, the
                // same value the log lines above print.
                put("sessionId", resolveSessionId(reportData))
                put("protocolVersion", "1.0")
                put("platform", "android")
                put("utdid", UTDevice.getUtdid(context))
                put("uuid", UUIDUtils.getUUID())
                // The record's own appInfo wins; otherwise it is built from the package name,
                // version name and code, and the configured channel.
                val appJson = reportData.appInfo
                    ?.toJson()
                    ?: AppInfo(
                        context.packageName,
                        AppUtils.getVersionName(context),
                        AppUtils.getVersionCode(context),
                        apmOptions.channel
                    ).toJson()
                put("app", appJson)

                val deviceJson = JSONObject().apply {
                    put("brand", Build.BRAND)
                    put("model", Build.MODEL)
                    put("os", "Android")
                    put("version", Build.VERSION.RELEASE)
                    put("language", DeviceUtils.getLanguage())
                    put("resolution", DeviceUtils.getResolution(context))
                    put("arch", DeviceUtils.getDeviceArchitecture())
                    put("cores", DeviceUtils.getDeviceCores())
                    put("ram", DeviceUtils.calculateTotalRamInBytes(context))
                    put("diskSpace", DeviceUtils.getDiskSpace())
                    put("simulator", DeviceUtils.isEmulator(context))
                    put("state", DeviceUtils.getDeviceState(context))
                    put("manufacturer", Build.MANUFACTURER)
                    put("modelClass", Build.PRODUCT)
                    put("jailbroken", DeviceUtils.isRooted(context))
                }
                put("device", deviceJson)

                val networkJson = JSONObject().apply {
                    put("carrier", NetworkUtils.getCarrier(context))
                    put("access", NetworkUtils.getNetworkType(context))
                }
                put("network", networkJson)

                val userId = UserInfo.userId
                val userNick = UserInfo.userNick
                // The user object is added only if id or nick is non-empty; the other one is then
                // written as an empty string.
                if (!TextUtils.isEmpty(userId) || !TextUtils.isEmpty(userNick)){
                    val userJson = JSONObject().apply {
                        put("id", userId ?: "")
                        put("nick", userNick ?: "")
                    }
                    put("user", userJson)
                }
                // Taken on the worker thread when the body is built, so it includes any time the
                // task waited in the queue.
                put("clientTime", System.currentTimeMillis())
            }
            body.toString()
        } catch (e: Throwable) {
            logger.e("report body build error. eventId=${reportData.eventId}, sessionId=${reportData.sessionId}, errorMsg=${e.message}")
            null
        }
    }

    /**
     * Encodes the string with Kotlin's default UTF-8 and returns null on any error.
     */
    private fun gzipCompress(input: String): ByteArray? {
        try {
            val bos = ByteArrayOutputStream()
            GZIPOutputStream(bos).use {
                it.write(input.toByteArray())
                it.finish()
            }
            // The bytes are read only after the stream is finished and closed, so the gzip trailer
            // is included.
            return bos.toByteArray()
        } catch (e: Throwable) {
            logger.e("report body zip error. errorMsg：${e.message}")
            return null
        }
    }

    /**
     * Hashes the compressed bytes with MD5, appends that value to appKey, and computes an HMAC of
     * the result keyed by appSecret, so the server must verify it against the same gzip bytes.
     */
    private fun signBody(body: ByteArray): String {
        val bodyMd5Value = HmacUtils.getMD5String(body)
        return HmacUtils.getHmac(apmOptions.appKey + bodyMd5Value, apmOptions.appSecret)
    }

    // 自定义的 Runnable 任务类，接收 ReportData 和 TaskCompletionSource
    private inner class ReportTask(
        private val reportData: ReportData,
        private val completionSource: TaskCompletionSource<ReportData>
    ) : Runnable {

        override fun run() {
            // 在任务中调用 sendReport
            sendReport(reportData, completionSource)
            // The Task is already complete before this sleep, but the worker stays busy for six
            // more seconds after every send, including failed ones, which limits two core threads
            // to about two reports per six seconds.
            pause()
        }
    }

    // 在任务完成之后休眠6秒，真正地阻塞工作线程
    private fun pause()
    {
        try {
            // An interrupt just ends the sleep early; the caught exception leaves the interrupt
            // flag cleared and the thread goes back to the pool.
            Thread.sleep(6000)
        } catch (e: InterruptedException) {
            // 线程可能被中断
        }
    }
}
