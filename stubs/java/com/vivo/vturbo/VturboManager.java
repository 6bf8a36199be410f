package com.vivo.vturbo;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the phone's performance service (a device service the phone supplies). It refuses
 * every permission code, keeps the running service types, the monitor period and the critical
 * threads, and reports starts and stops to type 8 callbacks, thread changes to type 2 callbacks.
 */
public class VturboManager {
    private static final int TYPE_GAME = 2;
    private static final int TYPE_VAPT = 8;
    private static final VturboManager sInstance = new VturboManager();

    /** The service's API version; 200 and up has critical threads. */
    public int apiVersion = 200;
    private final TreeSet<Integer> mRunning = new TreeSet<>();
    private final TreeSet<Integer> mThreads = new TreeSet<>();
    private final Map<CallBack, Integer> mCallBacks = new LinkedHashMap<>();
    private int mMonitorPeriod;

    public static VturboManager getInstance() {
        return sInstance;
    }

    /** The permission code is the game's licence to the service: this stand-in has none to accept. */
    public boolean checkPermission(String permissionCode) {
        return false;
    }

    public boolean vapt_isSupported() {
        return true;
    }

    public int vapt_init() {
        return 1;
    }

    public synchronized int vapt_start(int type) {
        mRunning.add(type);
        report(TYPE_VAPT, "start " + type);
        return 0;
    }

    public synchronized int vapt_stop(int type) {
        mRunning.remove(type);
        report(TYPE_VAPT, "stop " + type);
        return 0;
    }

    public synchronized int vapt_release() {
        mRunning.clear();
        mThreads.clear();
        return 0;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public synchronized void vapt_cpuGpuBaseMonitorPeriod(int period) {
        mMonitorPeriod = period;
    }

    public synchronized int registerCriticalThreads(int v, int[] ids) {
        for (int id : ids) {
            mThreads.add(id);
        }
        report(TYPE_GAME, "threads " + mThreads);
        return 0;
    }

    public synchronized int unRegisterCriticalThreads(int[] ids) {
        for (int id : ids) {
            mThreads.remove(id);
        }
        report(TYPE_GAME, "threads " + mThreads);
        return 0;
    }

    /** Null: no shared memory region stands behind this stand-in. */
    public ParcelFileDescriptor vapt_getAshmem() {
        return null;
    }

    public synchronized String vapt_getAshmemConfig(int[] keys, boolean all) {
        return "running=" + mRunning + " period=" + mMonitorPeriod + " threads=" + mThreads;
    }

    public synchronized void registerCallBack(CallBack callBack, int mask) {
        mCallBacks.put(callBack, mask);
    }

    private void report(int type, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        for (Map.Entry<CallBack, Integer> e : mCallBacks.entrySet()) {
            if ((e.getValue() & type) != 0) {
                e.getKey().onCallBack(type, bundle);
            }
        }
    }
}
