/*
 * Collects device facts for reporting: disk and RAM sizes, battery state, an ABI code, core count,
 * language, orientation, screen resolution and proximity-sensor presence. It also builds a
 * device-state bitmask from emulator, root and debugger checks. Emulator detection chains several
 * private probes (CPU info, marker files, network interfaces, system properties, /proc and
 * hardware libraries, build fields) with a short-circuit OR, so the first probe that reports true
 * ends the chain. The combined result is computed once and cached in a volatile field under the
 * object's lock, so isRooted, getProximitySensorEnabled and getDeviceState all reuse it. Most
 * probes swallow their own exceptions and treat a failure as "not found".
 */
package com.aliyun.emas.apm.util

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import android.text.TextUtils
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * 设备工具类
 *
 */
object DeviceUtils {

    @Volatile
    private var emulatorCache: Boolean? = null

    // 架构代码映射表
    private val abiCodes = mapOf(
        "armeabi" to 5,
        "armeabi-v7a" to 6,
        "arm64-v8a" to 9,
        "x86" to 0,
        "x86_64" to 1
    )

    // 模拟器特征文件列表
    private val emulatorFiles = listOf(
        "/system/lib/libc_malloc_debug_qemu.so", // QEMU调试库
        "/sys/qemu_trace",                       // QEMU跟踪文件
        "/system/bin/qemu-props",                // QEMU属性文件
        "/dev/socket/qemud",                     // QEMU套接字
        "/dev/qemu_pipe",                        // QEMU管道
        "/dev/goldfish_pipe",                    // Goldfish管道
        "/dev/socket/genyd",                     // Genymotion
        "/dev/socket/baseband_genyd",            // Genymotion基带
        "/data/app/com.bluestacks.appmart",      // BlueStacks应用商店
        "/data/bluestacks.prop",                 // BlueStacks属性
        "/data/app/com.bluestacks.settings",     // BlueStacks设置
        "/.bluestacks/",                        // BlueStacks目录
        "/system/bin/nox-prop",                  // 夜神模拟器
        "/system/lib/libnoxspeedup.so",          // 夜神模拟器
        "/system/fstab.nox",                     // 夜神模拟器
        "/data/property/persist.nox.sdk",      // 夜神模拟器
        "/data/data/com.mumu.launcher",          // MuMu模拟器
        "/data/misc/mumu",                       // MuMu模拟器
        "/data/data/com.android.settings.ldmnq", // 雷电模拟器
        "/system/app/ldAppStore",                // 雷电模拟器
        "/system/app/ldAppStore",                // 雷电模拟器
        "/mnt/shared",                          // 共享目录
        "/mnt/windows",                          // 共享目录
        "/system/bin/androVM-prop",              // AndroVM
        "/system/bin/microvirt-prop",            // 逍遥模拟器
        "/init.goldfish.rc",                    // Goldfish配置
        "/sys/module/goldfish_audio",           // Goldfish音频
        "/sys/module/goldfish_sync",            // Goldfish同步
    )

    // 模拟器特征属性列表
    private val emulatorProps = listOf(
        "init.svc.qemud", "init.svc.qemu-props", "qemu.sf.fake_camera",
        "ro.kernel.android.qemud", "ro.genymotion.version", "qemu.adb.secure"
    )

    // 模拟器库文件列表
    private val emulatorLibFiles = listOf(
        "/system/lib/libc_malloc_debug_qemu.so", // QEMU调试库
        "/sys/qemu_trace",                       // QEMU跟踪文件
        "/system/bin/qemu-props",                // QEMU属性文件
        "/dev/socket/qemud",                     // QEMU套接字
        "/dev/qemu_pipe",                        // QEMU管道
        "/system/lib/lib/tinyalsa.generic.so",   // 通用音频库
        "/system/lib/lib/gps.goldfish.so",       // Goldfish GPS
        "/dev/ranchu_ipc",                       // Ranchu IPC
        "/system/lib64/hw/gralloc.ranchu.so",    // Ranchu图形库
        "/system/lib64/hw/vulkan.ranchu.so",     // Ranchu Vulkan库
        "/vendor/lib64/hw/gralloc.ranchu.so",    // Ranchu供应商图形库
        "/vendor/lib/hw/audio.primary.ranchu.so",// Ranchu音频库
        "/vendor/lib/hw/camera.ranchu.so",       // Ranchu相机库
        "/vendor/lib/hw/gatekeeper.ranchu.so",   // Ranchu门卫
        "/vendor/lib/hw/gps.ranchu.so",          // Ranchu GPS库
        "/vendor/lib/hw/gralloc.ranchu.so",      // Ranchu图形库
        "/vendor/lib/hw/lights.ranchu.so",       // Ranchu灯光
        "/vendor/lib/hw/sensors.ranchu.so",      // Ranchu传感器
        "/dev/socket/genyd",                    // Genymotion
        "/dev/socket/baseband_genyd",           // Genymotion基带
        "/system/lib/libgenyd.so",              // Genymotion库
        "/system/lib/libandroid_servers_genyd.so", // Genymotion服务
        "/system/lib/hw/gps.goldfish.so",       // Goldfish GPS
        "/system/lib/hw/sensors.goldfish.so",   // Goldfish传感器
        "/system/lib/hw/camera.goldfish.so",    // Goldfish相机
        "/system/lib/hw/gralloc.goldfish.so",   // Goldfish图形库
        "/system/lib/hw/audio.primary.goldfish.so", // Goldfish音频
        "/system/lib/hw/lights.goldfish.so"     // Goldfish灯光
    )

    // VirtualBox 关键文件
    private val vboxFiles = listOf(
        "/dev/vboxguest",                       // VBox客户端设备
        "/dev/vboxuser",                        // VBox用户设备
        "/dev/virtualbox/",                     // VirtualBox设备目录
        "/system/lib/vboxguest.ko",             // VBox内核模块
        "/system/lib/vboxsf.ko"                 // VBox共享文件夹
    )

    // 其他模拟器文件
    private val otherEmulatorFiles = listOf(
        "/system/bin/androVM-prop",             // AndroVM
        "/system/bin/microvirt-prop",           // 逍遥模拟器
        "/system/lib/libdroid4x.so",            // Droid4X
        "/system/lib/libdroid4x_codec.so",      // Droid4X
        "/system/lib/libldutils_nox.so"         // 夜神模拟器
    )

    /**
     * Returns the private list itself as a read-only List, so callers see the same paths that
     * checkProcAndLibs probes.
     */
    fun getOtherEmulatorFiles(): List<String> {
        return otherEmulatorFiles
    }

    /**
     * 检查是否存在模拟器特征文件
     */
    private fun hasEmulatorFile(): Boolean {
        // Probes each marker path in turn and stops at the first one that exists. An exception for
        // one path skips only that path.
        for (file in emulatorFiles) {
            try {
                if (File(file).exists()) {
                    return true
                }
            } catch (_: Exception) { /* 忽略单个文件检查异常 */ }
        }
        return false
    }

    /**
     * 检查CPU信息
     */
    private fun checkCpuInfo(): Boolean {
        // Everything sits in one try, so any exception, including a failure to read /proc/cpuinfo,
        // makes the method return false.
        try {
            // The file text is lowercased so the keyword search ignores case. The implementer and
            // part patterns include the tab that separates key from value on each cpuinfo line.
            val abis = Build.SUPPORTED_ABIS

            // 读取整个CPU信息文件
            val cpuInfo = File("/proc/cpuinfo").readText().lowercase()

            // 检查CPU指令集
            for (abi in abis) {
                // Any supported ABI containing "x86" counts, so "x86_64" matches too. The cpuinfo
                // text is searched only when no ABI matched.
                if (abi.contains("x86")) {
                    return true  // x86架构可能是模拟器
                }
            }

            // 检查模拟器特征
            return cpuInfo.contains("intel") ||
                    cpuInfo.contains("amd") ||
                    cpuInfo.contains("qemu") ||
                    cpuInfo.contains("virtual") ||
                    cpuInfo.contains("goldfish") ||
                    cpuInfo.contains("ranchu") ||
                    cpuInfo.contains("cpu implementer\t: 0x00") ||
                    cpuInfo.contains("cpu part\t: 0x000")
        } catch (_: Exception) {
            // 忽略读取异常
        }
        return false
    }

    /**
     * 检查构建属性
     */
    private fun checkBuildProps(): Boolean {
        // Checks run from brand/device through fingerprint, model, hardware and manufacturer to
        // product, and each group returns true on its first hit. Matching here is case-sensitive,
        // unlike the lowercased cpuinfo search.
        val brand = Build.BRAND
        // Both brand and device must start with "generic"; either one alone does not count.
        if (brand.startsWith("generic") && Build.DEVICE.startsWith("generic")) return true

        val fingerprint = Build.FINGERPRINT
        if (fingerprint.startsWith("generic") ||
            fingerprint.startsWith("vbox") ||
            fingerprint.startsWith("test-keys") ||
            fingerprint.startsWith("unknown") ||
            fingerprint.contains("sdk_gphone") ||
            fingerprint.contains("emulator")) return true

        val model = Build.MODEL
        if (model.contains("google_sdk") ||
            model.contains("Emulator") ||
            model.contains("Android SDK built for x86")) return true

        val hardware = Build.HARDWARE
        if (hardware.contains("goldfish") ||
            hardware.contains("ranchu") ||
            hardware.contains("vbox")) return true

        val manufacturer = Build.MANUFACTURER
        if (manufacturer.contains("Genymotion")) return true

        val product = Build.PRODUCT
        return product.contains("sdk_google") ||
                product.contains("google_sdk") ||
                product.contains("sdk") ||
                product.contains("sdk_x86") ||
                product.contains("vbox86p") ||
                product.contains("emulator") ||
                product.contains("simulator")
    }

    /**
     * 检查/proc目录下的可疑文件和模拟器库
     */
    private fun checkProcAndLibs(): Boolean {
        // Four stages run in order: the fixed file lists, /proc entries, /system/build.prop lines
        // and the hardware library directories. The first hit returns true. Only the
        // file-existence stage catches per item; any other exception ends all remaining stages and
        // returns false.
        try {
            // 合并所有文件列表一次性检查
            val filesToCheck = emulatorLibFiles + vboxFiles + otherEmulatorFiles

            // 批量检查文件是否存在
            for (file in filesToCheck) {
                try {
                    if (File(file).exists()) {
                        return true
                    }
                } catch (_: Exception) { /* 忽略单个文件检查异常 */ }
            }

            // 扫描/proc目录
            val procDir = File("/proc")
            // listFiles returns null when the directory can't be listed, and then the /proc scan
            // is skipped. Each entry is tested by name and then by canonical path, which resolves
            // links such as /proc/self to their target.
            procDir.listFiles()?.let { files ->
                for (file in files) {
                    // 检查文件名
                    if (containsAnyKeyword(file.name,
                            listOf("qemu", "goldfish", "ranchu", "vbox"),
                            ignoreCase = true)) {
                        return true
                    }

                    // 检查文件路径
                    if (containsAnyKeyword(file.canonicalPath,
                            listOf("qemu", "goldfish", "ranchu", "vbox"),
                            ignoreCase = true)) {
                        return true
                    }
                }
            }

            // 检查系统属性文件
            val buildProp = File("/system/build.prop")
            if (buildProp.exists() && buildProp.canRead()) {
                // Reading line by line lets the scan stop at the first matching line. use closes
                // the reader on that early return as well.
                buildProp.bufferedReader().use { reader ->
                    var line = reader.readLine()
                    while (line != null) {
                        if (containsAnyKeyword(line,
                                listOf("goldfish", "ranchu", "sdk_gphone",
                                    "android_sdk", "sdk_phone", "sdk_x86",
                                    "sdk_x86_64"),
                                ignoreCase = true)) {
                            return true
                        }
                        line = reader.readLine()
                    }
                }
            }


            // 检查硬件相关文件
            val hardwareDirs = listOf(
                "/vendor/lib/hw",
                "/vendor/lib64/hw",
                "/system/lib/hw",
                "/system/lib64/hw"
            )

            // Only file names are compared here, and the keyword "emu" matches any name that
            // contains it as a substring.
            for (dir in hardwareDirs) {
                val hwDir = File(dir)
                hwDir.listFiles()?.forEach { file ->
                    if (containsAnyKeyword(file.name,
                            listOf("ranchu", "goldfish", "emu", "qemu"),
                            ignoreCase = true)) {
                        return true
                    }
                }
            }

        } catch (_: Exception) {
            // 忽略全局异常
        }
        return false
    }

    // 通用关键词检查方法
    private fun containsAnyKeyword(
        str: String,
        keywords: List<String>,
        ignoreCase: Boolean
    ): Boolean {
        // An empty keyword list gives false. For example, "Goldfish_Audio" with ignoreCase true
        // matches "goldfish".
        return keywords.any { str.contains(it, ignoreCase = ignoreCase) }
    }

    /**
     * 检查模拟器特有属性
     */
    private fun checkEmulatorProps(): Boolean {
        // A property counts as present when getSystemProperty returns non-empty text. An unset
        // property comes back as an empty line or as null, and both are ignored.
        for (prop in emulatorProps) {
            try {
                val value = getSystemProperty(prop)
                if (!value.isNullOrEmpty()) {
                    return true
                }
            } catch (_: Exception) { /* 忽略单个属性检查异常 */ }
        }
        return false
    }

    /**
     * 计算磁盘空间（字节）
     */
    fun calculateDiskSpaceInBytes(): Long {
        // The total size of the data partition. The block count and block size are widened to Long
        // before multiplying; for example, 30,000,000 blocks × 4096 bytes is beyond the Int range.
        // Unlike getDiskSpace, exceptions from StatFs propagate to the caller.
        val stat = StatFs(Environment.getDataDirectory().path)
        return stat.blockCount.toLong() * stat.blockSize.toLong()
    }

    /**
     * 计算可用内存（字节）
     */
    fun calculateFreeRamInBytes(context: Context): Long {
        // Reads availMem from a fresh MemoryInfo snapshot. The context must supply an
        // ActivityManager, or the cast throws.
        val info = ActivityManager.MemoryInfo()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(info)
        return info.availMem
    }

    /**
     * 计算总内存（字节）
     */
    fun calculateTotalRamInBytes(context: Context): Long {
        // Uses the same snapshot approach as calculateFreeRamInBytes but reads totalMem, taking a
        // separate snapshot on each call.
        val info = ActivityManager.MemoryInfo()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(info)
        return info.totalMem
    }

    /**
     * 计算已用磁盘空间（字节）
     */
    fun calculateUsedDiskSpaceInBytes(path: String?): Long {
        val stat = StatFs(path)
        val totalBytes = stat.blockSize.toLong() * stat.blockCount.toLong() // 磁盘总大小（字节）
        val freeBytes = stat.blockSize.toLong() * stat.availableBlocks.toLong() // 可用的磁盘空间大小（字节）
        // availableBlocks counts the blocks open to apps, so reserved blocks count as used. For
        // example, blockSize 4096, 1000 blocks and 250 available give 4096×1000 − 4096×250 =
        // 3,072,000.
        return totalBytes - freeBytes
    }

    /**
     * 计算已用内存（字节）
     */
    fun calculateUsedRamBytes(context: Context): Long {
        // Total and free come from two separate getMemoryInfo calls, so memory can change between
        // them. A non-positive difference is clamped to 0.
        val used = calculateTotalRamInBytes(context) - calculateFreeRamInBytes(context)
        return if (used <= 0) 0 else used
    }

    /**
     * 获取电池状态
     */
    fun getBatteryState(context: Context): BatteryState {
        // Delegates entirely to BatteryState.get.
        return BatteryState.get(context)
    }

    /**
     * 获取设备架构
     */
    fun getDeviceArchitecture(): Int {
        // Reads the primary ABI, lowercases it with Locale.US and looks it up in abiCodes. For
        // example, "ARM64-V8A" becomes "arm64-v8a" and maps to 9, while an empty or unlisted ABI
        // such as "mips" yields 7.
        val cpu = Build.CPU_ABI
        if (TextUtils.isEmpty(cpu)) {
            return 7 // 默认架构
        }
        // 转为小写后查表
        val lowercaseCpu = cpu.lowercase(Locale.US)
        return abiCodes[lowercaseCpu] ?: 7
    }

    /**
     * 获取CPU核心数
     */
    fun getDeviceCores(): Int {
        // Returns the processor count the runtime reports as available at call time.
        return Runtime.getRuntime().availableProcessors()
    }

    /**
     * 获取设备状态（位掩码）
     */
    fun getDeviceState(context: Context): Int {
        // The bits are 0x1 for emulator, 0x2 for rooted and 0x4 for debugger. For example, an
        // emulator with a debugger attached gives 0x1 or 0x4 = 5. isRooted reuses the cached
        // emulator result, so the probes run at most once.
        var ret = 0

        if (isEmulator(context)) {
            ret = ret or 0x1
        }

        if (isRooted(context)) {
            ret = ret or 0x2
        }

        if (isDebuggerAttached()) {
            ret = ret or 0x4
        }

        return ret
    }

    /**
     * 获取磁盘空间（字节）
     */
    fun getDiskSpace(): Long {
        var diskSpace = 0L
        try {
            // Uses the Long block accessors, and a StatFs exception leaves the result at 0.
            diskSpace = StatFs(Environment.getDataDirectory().path).let {
                it.blockCountLong * it.blockSizeLong
            }
        } catch (_: Exception) {
            // 忽略异常
        }
        return diskSpace
    }

    /**
     * 获取设备语言
     */
    fun getLanguage(): String {
        return try {
            // Returns the language code of the default locale, such as "en", or an empty string on
            // exception.
            Locale.getDefault().language
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * 获取设备方向
     */
    fun getOrientation(context: Context): Int {
        // Returns the Configuration orientation constant for this context's resources.
        return context.resources.configuration.orientation
    }

    /**
     * 获取距离传感器状态
     */
    fun getProximitySensorEnabled(context: Context): Boolean {
        // 先检查是否模拟器 - 如果是模拟器则不执行传感器检查
        if (isEmulator(context)) {
            // Emulators return false without querying the sensor service. On the first call, this
            // also triggers and caches emulator detection.
            return false
        }

        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // Reports only whether a default proximity sensor exists; no listener is registered.
        return proximitySensor != null
    }

    /**
     * 检查是否有调试器附加
     */
    fun isDebuggerAttached(): Boolean {
        // True when a debugger is already connected or the process is waiting for one.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger()
    }

    /**
     * 检查是否是模拟器
     */
    fun isEmulator(context: Context): Boolean {
        // 使用缓存避免重复计算
        return emulatorCache ?: synchronized(this) {
            // Uses double-checked caching. The field is read outside the lock, then again inside
            // it, so only one thread runs the probes. The result comes from the first caller's
            // context and is returned for every later call, whatever context is passed.
            emulatorCache ?: run {
                // The OR short-circuits, so later probes run only while earlier ones return false.
                // All file, network and process probes run on the calling thread.
                val result = checkCpuInfo() ||
                        hasEmulatorFile() ||
                        checkNetworkFeature(context) ||
                        checkEmulatorProps() ||
                        checkProcAndLibs() ||
                        checkBuildProps()

                emulatorCache = result
                result
            }
        }
    }

    /**
     * 检查设备是否已root
     */
    fun isRooted(context: Context): Boolean {
        // The emulator result gates two of the three checks: test-keys tags and /system/xbin/su
        // count only on non-emulators, while /system/app/Superuser.apk counts on any device.
        val emulator = isEmulator(context)

        // 检查测试密钥（模拟器除外）
        val buildTags = Build.TAGS
        // Build.TAGS may be null, hence the null check before contains.
        if (!emulator && buildTags != null && buildTags.contains("test-keys")) {
            return true
        }

        // 检查超级用户应用
        if (File("/system/app/Superuser.apk").exists()) {
            return true
        }

        // 检查su文件（模拟器除外）
        return !emulator && File("/system/xbin/su").exists()
    }

    /**
     * 获取屏幕分辨率
     */
    fun getResolution(context: Context): String {
        // Produces "longer*shorter", so the string is the same in either orientation. Any
        // exception yields an empty string.
        return try {
            val metrics: DisplayMetrics = context.resources.displayMetrics
            var width = metrics.widthPixels
            var height = metrics.heightPixels

            // 确保高度大于宽度
            if (width > height) {
                // Swaps width and height with three XORs. For example, width 1920 and height 1080
                // become width 1080 and height 1920, giving "1920*1080".
                width = width xor height
                height = height xor width
                width = width xor height
            }

            "$height*$width"
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * 检查网络特征
     */
    private fun checkNetworkFeature(context: Context): Boolean {
        // 处理权限缺失情况
        if (!hasNetworkPermission(context)) {
            // Without ACCESS_NETWORK_STATE granted, the network probe returns false and never
            // touches the interface APIs.
            return false
        }

        // The flag is set, but the loop keeps going over all interfaces. An exception later on
        // keeps any flag that was already set.
        var suspiciousInterface = false
        try {
            // If getNetworkInterfaces returns null, Collections.list throws, and the catch turns
            // that into false.
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())

            for (intf in interfaces) {
                // 检查接口名称特征
                val name = intf.name
                if (name.contains("vboxnet") ||
                    name.contains("genymobile") ||
                    name.contains("virtio")) {
                    suspiciousInterface = true
                }

                // 检查MAC地址
                val mac = intf.hardwareAddress
                if (mac != null) {
                    // Each byte becomes two uppercase hex digits, with negative bytes shown as
                    // their unsigned value. For example, bytes 0x08, 0x00 and 0x27 give a string
                    // starting "08:00:27".
                    val macStr = mac.joinToString(":") { "%02X".format(it) }
                    if (macStr.startsWith("08:00:27") ||  // VirtualBox
                        macStr.startsWith("00:1C:14") ||    // VMWare
                        macStr.startsWith("00:50:56") ||    // VMWare
                        macStr.startsWith("00:05:69") ||    // VMWare
                        macStr.startsWith("00:0C:29") ||    // VMWare
                        macStr.startsWith("00:16:3E") ||    // Xen
                        macStr.startsWith("52:54:00")) {    // QEMU
                        suspiciousInterface = true
                    }
                }

                // Every address on the interface, IPv4 or IPv6, is compared as text against the
                // listed prefixes.
                for (addr in Collections.list(intf.inetAddresses)) {
                    val hostAddress = addr.hostAddress
                    if (hostAddress != null && (
                                hostAddress.startsWith("10.0.2.") ||      // Android模拟器默认网段
                                        hostAddress.startsWith("192.168.56.") ||   // VirtualBox默认
                                        hostAddress.startsWith("10.0.3."))) {      // Genymotion默认网段
                        suspiciousInterface = true
                    }
                }
            }
        } catch (_: Exception) {
            // 忽略网络接口异常
        }
        return suspiciousInterface
    }

    // 辅助方法：检查网络权限
    private fun hasNetworkPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    // 系统属性获取方法
    private fun getSystemProperty(key: String): String? {
        // First runs getprop through exec and returns its first output line. Only if that throws
        // does it fall back to System.getProperty, and only if that throws does it use reflection
        // on android.os.SystemProperties.get. A null from System.getProperty does not trigger the
        // reflection step.
        var process: Process? = null
        return try {
            // 优先通过命令获取
            process = Runtime.getRuntime().exec("getprop $key")
            // readLine returns null when getprop prints nothing and an empty string when it prints
            // an empty line.
            process.inputStream.bufferedReader().use { reader -> reader.readLine() }
        } catch (_: Exception) {
            // Fallback to system properties
            try {
                System.getProperty(key)
            } catch (_: Exception) {
                try {
                    val cl = Class.forName("android.os.SystemProperties")
                    val method = cl.getMethod("get", String::class.java)
                    // get is static, so invoke receives a null target. A result that is not a
                    // String becomes null.
                    method.invoke(null, key) as? String
                } catch (_: Exception) {
                    null
                }
            }
        } finally {
            // The child process is destroyed on every path, including after a successful read.
            process?.destroy()
        }
    }

}
