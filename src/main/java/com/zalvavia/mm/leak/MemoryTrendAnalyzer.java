/*
 * Keeps a rolling list of up to 100 memory-usage percentages. Each new sample triggers a check
 * once at least 10 samples are held. The check logs the mean of the last ten samples and a
 * per-minute slope taken from the first and last samples, and warns when the slope is above 5
 * points per minute. The time base assumes the samples arrive 5 seconds apart.
 */
package com.zalvavia.mm.leak;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;

/**
 * 内存趋势分析器
 * 用于检测长期运行中的内存泄漏趋势
 */
public class MemoryTrendAnalyzer {

    private static final int MAX_SAMPLES = 100;

    private final LinkedList<Double> memorySamples = new LinkedList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * 添加内存使用百分比样本
     */
    public void addMemorySample(double usagePercent) {
        memorySamples.add(usagePercent);

        // 限制样本数量
        if (memorySamples.size() > MAX_SAMPLES) {
            // Dropping the oldest sample keeps the list at MAX_SAMPLES, so the trend spans at most
            // 100 samples, about 8.3 minutes at 5 s each.
            memorySamples.removeFirst();
        }

        // 分析趋势
        analyzeTrend();
    }

    private void analyzeTrend() {
        if (memorySamples.size() < 10) return;

        double movingAverage = calculateMovingAverage();
        double trend = calculateTrend();

        Log.d("MemoryTrend", String.format("内存趋势 - 平均: %.2f%% | 趋势: %.2f%%/min", movingAverage, trend));

        // 检测异常趋势
        if (trend > 5.0) { // 每分钟增长5%以上
            Log.w("MemoryTrend", "内存快速增长，可能存在泄漏");
        }
    }

    private double calculateMovingAverage() {
        // analyzeTrend only calls this with 10 or more samples, so in practice the window is the
        // last ten.
        int windowSize = Math.min(10, memorySamples.size());
        double sum = 0;
        for (int i = memorySamples.size() - windowSize; i < memorySamples.size(); i++) {
            sum += memorySamples.get(i);
        }
        return sum / windowSize;
    }

    private double calculateTrend() {
        if (memorySamples.size() < 2) return 0;

        double first = memorySamples.getFirst();
        // Example: 12 samples rising from 40 to 46 give 12*5000/60000 = 1.0 minute, so the trend
        // is 6.0 per minute and the warning fires.
        double last = memorySamples.getLast();
        /**
         * last-first 是变化
         *  memorySamples.size() * 5000 / 60000.0   作用是时间分钟
         * */
        return (last - first) / (memorySamples.size() * 5000L / 60000.0); // 每分钟变化（5秒间隔）
    }
}
