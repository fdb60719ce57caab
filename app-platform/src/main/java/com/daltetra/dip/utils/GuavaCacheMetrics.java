package com.daltetra.dip.utils;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Exposes the statistics of a Guava cache as Dropwizard gauges.
 */
public class GuavaCacheMetrics {
    private GuavaCacheMetrics() {
    }

    /**
     * Gauges named prefix + ".size", ".hitCount", ".missCount", ".hitRate", ".evictionCount",
     * ".loadSuccessCount", ".loadExceptionCount", ".totalLoadTimeMs" and ".requestCount", read live from the
     * cache (stats are only non-zero when the cache was built with recordStats()).
     */
    public static MetricSet cacheMetricsSet(String prefix, Cache<?, ?> cache) {
        Map<String, Metric> metrics = new HashMap<>();
        // Gauges are built once; every read asks the cache itself, so the values follow it live.
        metrics.put(prefix + ".size", (Gauge<Long>) cache::size);
        addStat(metrics, prefix + ".hitCount", cache, CacheStats::hitCount);
        addStat(metrics, prefix + ".missCount", cache, CacheStats::missCount);
        addStat(metrics, prefix + ".hitRate", cache, CacheStats::hitRate);
        addStat(metrics, prefix + ".evictionCount", cache, CacheStats::evictionCount);
        addStat(metrics, prefix + ".loadSuccessCount", cache, CacheStats::loadSuccessCount);
        addStat(metrics, prefix + ".loadExceptionCount", cache, CacheStats::loadExceptionCount);
        // Guava reports load time in nanoseconds. Integer division truncates: 2_500_000 ns gives 2
        // ms.
        addStat(metrics, prefix + ".totalLoadTimeMs", cache, s -> s.totalLoadTime() / 1_000_000L);
        addStat(metrics, prefix + ".requestCount", cache, CacheStats::requestCount);
        // The MetricSet always returns this same map of gauges.
        return () -> metrics;
    }

    private static <T> void addStat(Map<String, Metric> metrics, String name, Cache<?, ?> cache, Function<CacheStats, T> stat) {
        // stats() is read on every gauge read, so each value comes from a fresh snapshot.
        metrics.put(name, (Gauge<T>) () -> stat.apply(cache.stats()));
    }
}
