/*
 * Writes a heap dump of the running JVM to a file through the HotSpot diagnostic MXBean. The
 * singleton is created lazily under the class lock. The bean proxy is created on the first dump
 * and reused after that. dump is synchronized, so concurrent dumps run one after another.
 */
package com.zaldevik.fx.app.utils;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public class HeapDumper {
    private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

    private static HeapDumper sInstance = null;

    public static HeapDumper getInstance() {
        synchronized (HeapDumper.class) {
            if (sInstance == null) {
                sInstance = new HeapDumper();
            }
            return sInstance;
        }
    }

    private HotSpotDiagnosticMXBean hotSpotDiagnosticMXBean;

    private HeapDumper() {
    }

    /**
     * Obtains a proxy for the platform bean server's HotSpot diagnostic bean. It is called only
     * from the synchronized dump, so the null check needs no further locking.
     */
    private void initDiagnosticsBean() throws IOException {
        if (hotSpotDiagnosticMXBean == null) {
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

            hotSpotDiagnosticMXBean = ManagementFactory.newPlatformMXBeanProxy(mBeanServer, HOTSPOT_BEAN_NAME, HotSpotDiagnosticMXBean.class);
        }
    }

    public synchronized void dump(File file, boolean liveOnly) throws IOException {
        initDiagnosticsBean();
        // Any old file at the path is removed first so the dump can be written there; liveOnly
        // limits the dump to reachable objects.
        if (file.exists()) {
            file.delete();
        }
        hotSpotDiagnosticMXBean.dumpHeap(file.getAbsolutePath(), liveOnly);
    }
}
