package com.aliyun.emas.apm.crash.internal;

import com.aliyun.emas.apm.crash.internal.model.CrashAnalysisReport;

import java.io.File;

/** Provides files required for a Crash's session. */
public interface NativeSessionFileProvider {

  /** 获取二进制映像文件 */
  File getBinaryImagesFile();

  /** 获取java堆栈文件 */
  File getJavaStackFile();

  /** 获取minidump文件 */
  File getMinidumpFile();

  /** 获取元数据文件 */
  File getMetadataFile();

  /** 获取状态文件 */
  File getStatusFile();

  /** 获取内存映射文件 */
  File getMapsFile();

  /** 获取logcat系统日志 */
  File getLogcatFile();

  /**
   * Exit information recorded by the system for the crashed process.
   */
  CrashAnalysisReport.ApplicationExitInfo getApplicationExitInfo();

    /**
     * Memory usage snapshot captured for the session.
     */
    File getMeminfoFile();

    /**
     * Listing of the process's open file descriptors.
     */
    File getFdsFile();

}
