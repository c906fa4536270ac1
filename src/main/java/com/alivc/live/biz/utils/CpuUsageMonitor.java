/*
 * Estimates how much CPU the current app uses, as a percentage, and keeps the latest figure for
 * getAppUsage. Each call to refreshUsage takes one sample by one of two routes, chosen by API
 * level. Above level 25 it runs top once for this process and divides the reported CPU figure by
 * the core count. Otherwise it reads /proc/stat and the process's own stat file through
 * Process.readProcFile, which the constructor looks up by reflection, and compares the counters
 * with those saved by the previous call. The first sample on that route is measured against zero
 * counters, not against an earlier sample.
 */
package com.alivc.live.biz.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

class CpuUsageMonitor {

    /**
     * Format codes passed to readProcFile for /proc/stat. refreshUsage reads the filled statValues
     * as follows: slots 0 and 1 added together as user time, then system, idle, iowait, irq and
     * softirq.
     */
    final static int[] statFormat = new int[]{288, 8224, 8224, 8224, 8224, 8224, 8224, 8224};
    /**
     * Format codes for this process's stat file. refreshUsage reads only slots 2 and 3 of
     * procStatValues, as process user time and process system time.
     */
    final static int[] pidStatFormat = new int[]{32, 544, 32, 32, 32, 32, 32, 32, 32, 8224, 32, 8224, 32, 8224, 8224, 32, 32, 32, 32, 8224, 32, 8224, 32};
    /**
     * System-wide busy percentage. It is set only on the readProcFile route and is capped at 100.
     */
    private double totalUsage = 0.0D;
    private double appUsage = 0.0D;
    /**
     * Counters from the last successful readProcFile sample. They start at zero and are
     * overwritten on every sample where both files were read.
     */
    private long prevUserTime;
    private long prevSystemTime;
    private long prevIoWaitTime;
    private long prevIrqTime;
    private long prevSoftIrqTime;
    private long prevIdleTime;
    private long prevProcUserTime;
    private long prevProcSystemTime;
    private long procUserTime;
    private long procSystemTime;
    private int userDelta;
    private int systemDelta;
    private int ioWaitDelta;
    private int irqDelta;
    private int softIrqDelta;
    private int idleDelta;
    private int procUserDelta;
    private int procSystemDelta;
    /**
     * Output buffers that readProcFile fills again on every call.
     */
    private final long[] statValues = new long[7];
    private final long[] procStatValues = new long[6];
    /**
     * Stays null if the reflective lookup in the constructor fails. In that case the pre-26 route
     * of refreshUsage does nothing.
     */
    private Method readProcFileMethod;
    private String pidStatPath;

    public CpuUsageMonitor() {
        try {
            this.pidStatPath = "/proc/" + android.os.Process.myPid() + "/stat";
            this.readProcFileMethod = android.os.Process.class.getMethod("readProcFile", String.class, int[].class, String[].class, long[].class, float[].class);
            this.readProcFileMethod.setAccessible(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the index of the first whitespace-separated token containing "CPU", or -1 if the
     * line has none. Where the state and CPU columns share one heading ("S[%CPU]"), the CPU
     * column is the one after it.
     */
    private int findCpuColumn(String line) {
        int offset = -1;
        if (line.contains("CPU")) {
            String[] tokens = line.split("\\s+");
            for (int i = 0; i < tokens.length; ++i) {
                if (tokens[i].contains("CPU")) {
                    // For example, the header "PID USER PR NI VIRT RES SHR S[%CPU] %MEM" has
                    // "S[%CPU]" at index 7, so this returns 8.
                    offset = tokens[i].startsWith("S[") ? i + 1 : i;
                    break;
                }
            }
        }
        return offset;
    }

    public float readTopCpuUsage() {
        float cpuUsage = 0.0f;
        int cpuColumn = -1;
        int pid = android.os.Process.myPid();
        Process process = null;
        try {
            String cmd = "top -n 1 -p " + pid;
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // Any line containing "CPU" is taken as a header and sets the column. The row
                // check below therefore only applies to lines without that text.
                int c = findCpuColumn(line);
                if (c != -1) {
                    cpuColumn = c;
                    continue;
                }

                // A data row is used only after a header has fixed the column. It is matched by a
                // line starting with this process's pid.
                if (line.startsWith(String.valueOf(pid)) && cpuColumn != -1) {
                    String[] tokens = line.split("\\s+");
                    if (tokens.length > cpuColumn) {
                        String cpuUsageStr = tokens[cpuColumn];
                        if (cpuUsageStr.endsWith("%")) {
                            cpuUsageStr = cpuUsageStr.substring(0, cpuUsageStr.lastIndexOf("%"));
                        }
                        cpuUsage = Float.parseFloat(cpuUsageStr);
                        int core = Runtime.getRuntime().availableProcessors();
                        // The top figure covers all cores, so it is scaled down to a share of the
                        // whole machine. For example, 40% on 8 cores returns 5.0.
                        return cpuUsage / core;
                    }
                }
            }
        } catch (IOException | NumberFormatException ex) {
            ex.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return cpuUsage;
    }

    public void refreshUsage(Context context) {
        // API 26 and above always uses the top route. On that route totalUsage and the saved
        // counters are left untouched.
        if (Build.VERSION.SDK_INT > 25) {
            this.appUsage = readTopCpuUsage();
            return;
        }
        if (this.readProcFileMethod != null && this.pidStatPath != null) {
            try {
                boolean handleCache = (Boolean) this.readProcFileMethod.invoke(null, "/proc/stat", statFormat, null, this.statValues, null);
                // If /proc/stat cannot be read, the method returns before the saved counters
                // change, so the next sample still compares against the last good one.
                if (!handleCache) {
                    return;
                }

                boolean procReadSuc = (Boolean) this.readProcFileMethod.invoke(null, this.pidStatPath, pidStatFormat, null, this.procStatValues, null);
                if (procReadSuc) {
                    long userTime;
                    long systemTime;
                    this.procUserTime = this.procStatValues[2];
                    this.procSystemTime = this.procStatValues[3];
                    // app profile
                    if (this.procUserTime < this.prevProcUserTime || this.procSystemTime < this.prevProcSystemTime) {
                        // If a process counter went down, both process deltas are set to zero
                        // instead of going negative.
                        this.procUserDelta = this.procSystemDelta = 0;
                    } else {
                        this.procUserDelta = (int) (this.procUserTime - this.prevProcUserTime);
                        this.procSystemDelta = (int) (this.procSystemTime - this.prevProcSystemTime);
                    }
                    // profile
                    userTime = statValues[0] + statValues[1];
                    systemTime = statValues[2];
                    long idleTime = statValues[3];
                    long ioWaitTime = statValues[4];
                    long irqTime = statValues[5];
                    long softIrqTime = statValues[6];
                    if (userTime < this.prevUserTime || systemTime < this.prevSystemTime ||
                            ioWaitTime < this.prevIoWaitTime || irqTime < this.prevIrqTime ||
                            softIrqTime < this.prevSoftIrqTime || idleTime < this.prevIdleTime) {
                        // If any system counter went down, all deltas are zero. sumDelta is then
                        // never computed, and both usages keep their earlier values.
                        this.userDelta = this.systemDelta = this.ioWaitDelta = this.irqDelta = this.softIrqDelta = this.idleDelta = 0;
                    } else {
                        this.userDelta = (int) (userTime - this.prevUserTime);
                        this.systemDelta = (int) (systemTime - this.prevSystemTime);
                        this.ioWaitDelta = (int) (ioWaitTime - this.prevIoWaitTime);
                        this.irqDelta = (int) (irqTime - this.prevIrqTime);
                        this.softIrqDelta = (int) (softIrqTime - this.prevSoftIrqTime);
                        this.idleDelta = (int) (idleTime - this.prevIdleTime);
                        long sumDelta = userDelta + systemDelta + ioWaitDelta + irqDelta + softIrqDelta + idleDelta;
                        // The guard prevents division by zero. Integer division follows: a process
                        // delta of 30 over a sumDelta of 400 gives 30*100/400 = 7, and a user plus
                        // system delta of 200 gives 50.
                        if (sumDelta > 1) {
                            // process usage percent
                            this.appUsage = Math.abs((int) ((this.procUserDelta + this.procSystemDelta) * 100 / sumDelta));
                            // system usage percent
                            this.totalUsage = Math.abs((int) ((this.userDelta + this.systemDelta) * 100 / sumDelta));
                            if (this.totalUsage > 100) {
                                this.totalUsage = 100.0;
                            }

                            // The app's share is held at or below the system-wide share.
                            if (this.appUsage > this.totalUsage) {
                                this.appUsage = this.totalUsage;
                            }
                        }
                    }
                    // The baseline moves forward even when the deltas were zeroed, so the next
                    // sample is measured from these values.
                    this.prevProcUserTime = this.procUserTime;
                    this.prevProcSystemTime = this.procSystemTime;
                    this.prevUserTime = userTime;
                    this.prevSystemTime = systemTime;
                    this.prevIoWaitTime = ioWaitTime;
                    this.prevIrqTime = irqTime;
                    this.prevSoftIrqTime = softIrqTime;
                    this.prevIdleTime = idleTime;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the last computed percentage, which is 0.0 until a refresh produces one.
     */
    public double getAppUsage() {
        return this.appUsage;
    }
}
