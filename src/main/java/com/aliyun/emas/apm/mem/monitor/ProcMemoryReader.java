/*
 * Reads the process's VmSize, VmRSS and thread count from /proc/self/status into a ProcMemoryStats
 * snapshot, keeping the previous one. A single shared instance holds the state; refresh replaces
 * the snapshot, and getStats returns the latest or null before the first refresh.
 */
package com.aliyun.emas.apm.mem.monitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcMemoryReader {

    private ProcMemoryReader() {}

    private abstract static class ProcMemoryHolder {
        private static final ProcMemoryReader instance = new ProcMemoryReader();
    }
    public static ProcMemoryReader getInstance() {
        return ProcMemoryHolder.instance;
    }

    // 正则表达式用于匹配 VmSize 和 VmRss 的数值
    private final Pattern vmSizePattern = Pattern.compile("VmSize:\\s*(\\d+)\\s*kB");
    /**
     * Each pattern captures the digits after its label; VmSize and VmRSS are given in kB.
     */
    private final Pattern vmRssPattern = Pattern.compile("VmRSS:\\s*(\\d+)\\s*kB");
    private final Pattern threadsPattern = Pattern.compile("Threads:\\s*(\\d+)\\s*");

    // 用于存储最后读取到的 VmSize 和 VmRss 值
    private ProcMemoryStats currentStats;
    private ProcMemoryStats previousStats;

    public ProcMemoryStats getStats() {
        return currentStats;
    }

    public void refresh() {
        previousStats = currentStats;
        // A new object on each call, so a caller holding the old one sees no change; if the file
        // cannot be read, the new snapshot keeps the values it was constructed with.
        currentStats = new ProcMemoryStats();
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/status"))){

            String line;
            while ((line = br.readLine()) != null) {
                // 检查行是否以 "VmSize" 开头
                if (line.startsWith("VmSize")) {
                    // startsWith picks the line; the pattern then extracts the number, and a line
                    // that does not match is skipped.
                    Matcher matcher = vmSizePattern.matcher(line);
                    if (matcher.find()) {
                        String vmSizeStr = matcher.group(1);
                        int vmSize = parseStatValue(vmSizeStr);
                        currentStats.setVmSize(vmSize); // 因为 /proc/self/status 中的单位已经是 kB
                    }
                }
                // 检查行是否以 "VmRSS" 开头
                else if (line.startsWith("VmRSS")) {
                    Matcher matcher = vmRssPattern.matcher(line);
                    if (matcher.find()) {
                        String vmRssStr = matcher.group(1);
                        int vmRss = parseStatValue(vmRssStr);
                        currentStats.setVmRss(vmRss); // 因为 /proc/self/status 中的单位已经是 kB
                    }
                } else if (line.startsWith("Threads")) {
                    Matcher matcher = threadsPattern.matcher(line);
                    if (matcher.find()) {
                        String str = matcher.group(1);
                        int threads = parseStatValue(str);
                        currentStats.setThreadCount(threads);
                    }
                }
            }

        } catch (IOException e) {
        }
    }

    /**
     * The patterns admit only digits, so parsing fails only on overflow, e.g. 3000000000 exceeds
     * int and yields 0.
     */
    private int parseStatValue(String value) {
        int stat = 0;
        try {
            stat = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return stat;
    }

}
