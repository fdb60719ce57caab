/*
 * Wraps one process-wide Dropwizard Metrics registry: it registers JVM gauge sets under flattened
 * dotted names, exposes the registry over JMX, and hands out timing contexts and settable long
 * gauges keyed by name. The timing helpers start a Timer.Context when called and record the
 * elapsed time when the returned AutoCloseable is closed, so they fit try-with-resources.
 */
package com.daltetra.dip;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.JvmAttributeGaugeSet;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Timer;
import com.codahale.metrics.jvm.ClassLoadingGaugeSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DSSMetrics {
    static MetricRegistry registry = new MetricRegistry();

    public static MetricRegistry registry() {
        return registry;
    }

    public static void registerJVMMetrics() {
        // MetricRegistry.register rejects a name that already exists, so calling this twice on the
        // same registry throws.
        recRegistryAll("jvm.threads.", new ThreadStatesGaugeSet());
        recRegistryAll("jvm.memory.", new MemoryUsageGaugeSet());
        recRegistryAll("jvm.gc.", new GarbageCollectorMetricSet());
        recRegistryAll("jvm.classes.", new ClassLoadingGaugeSet());
        recRegistryAll("jvm.attrs.", new JvmAttributeGaugeSet());
    }

    public static void startJMXReporter() {
        JmxReporter reporter = JmxReporter.forRegistry(registry()).build();
        reporter.start();
    }

    /**
     * Nested sets are flattened recursively: prefix "jvm.gc." with a nested set under "x" holding
     * metric "y" registers "jvm.gc.x.y".
     */
    public static void recRegistryAll(String prefix, MetricSet metricSet) {
        for (Map.Entry<String, Metric> e : metricSet.getMetrics().entrySet()) {
            Metric metric = e.getValue();
            if (metric instanceof MetricSet) {
                recRegistryAll(prefix + e.getKey() + ".", (MetricSet) metric);
            } else {
                registry.register(prefix + e.getKey(), metric);
            }
        }
    }

    public static void clearAllTimersAndMeters() {
        // Only timers and meters are removed; gauges and other metric types stay registered, so
        // the JVM gauges remain.
        registry.removeMatching((k, v) -> { return v instanceof Timer || v instanceof Meter; });
    }

    /**
     * Common type so callers use try-with-resources whether or not timing is active; the base
     * close does nothing.
     */
    public static abstract class TimeCtx implements AutoCloseable {
        public void close() {}
    }

    public static class RealTimeCtx extends TimeCtx {
        Timer.Context context;

        RealTimeCtx(Timer.Context context) {
            this.context = context;
        }

        @Override
        public void close() { context.close(); }
    }

    public static class FakeTimeCtx extends TimeCtx {
        public FakeTimeCtx() { }
    }

    public static TimeCtx timeCtx(String x) {
        // registry.timer creates the named timer on first use and reuses it afterwards; timing
        // starts at this call.
        return new RealTimeCtx(registry.timer(x).time());
    }

    public static TimeCtx timeCtx(Timer timer) {
        return new RealTimeCtx(timer.time());
    }

    public static TimeCtx timeCtxIf(boolean condition, String x) {
        if (condition) {
            return new RealTimeCtx(registry.timer(x).time());
        } else {
            // With the condition false no timer is created or registered, and closing does
            // nothing.
            return new FakeTimeCtx();
        }
    }

    public static class MTimeCtx implements AutoCloseable {
        private final List<Timer.Context> contexts;
        MTimeCtx(List<Timer.Context> contexts) {
            this.contexts = contexts;
        }

        @Override
        public void close() {
            for (Timer.Context context : contexts) {
                context.close();
            }
        }
    }

    /**
     * Starts one context per name in order and stops them all on close; a repeated name records
     * the same span twice on one timer.
     */
    public static MTimeCtx mtimeCtx(String... names) {
        List<Timer.Context> ctxs = new ArrayList<>();
        for (String name : names) {
            ctxs.add(registry.timer(name).time());
        }
        return new MTimeCtx(ctxs);
    }

    public static class SettableLongGauge implements Gauge<Long> {
        /**
         * volatile so a value set on one thread is seen by reporting threads without locking; it
         * starts at 0.
         */
        private volatile long value = 0;
        public void setValue(long value) { this.value = value; }
        public Long getValue() { return value; }
    }

    /**
     * An existing metric under the key is cast, so a different metric type already registered
     * there throws ClassCastException.
     */
    public static SettableLongGauge settableLongGauge(String key) {
        Metric x = registry.getMetrics().get(key);
        if (x == null) {
            x = new SettableLongGauge();
            registry.register(key, x);
        }
        return (SettableLongGauge) x;
    }

    public static void setSettableLongGauge(String key, long value) {
        Metric x = registry.getMetrics().get(key);
        if (x == null) {
            // The value is set before registering, so this new gauge never reports the initial 0.
            SettableLongGauge slg = new SettableLongGauge();
            slg.setValue(value);
            registry.register(key, slg);
        } else {
            ((SettableLongGauge) x).setValue(value);
        }
    }
}
