package com.valreVel.util;

import java.util.ArrayList;

import unnamed.AppLog;
import unnamed.EventPumpTask;

public final class Salut {
    static {
        try {
            System.loadLibrary("ksjni");
        } catch (UnsatisfiedLinkError e) {
            AppLog.logException("Salut", "error loading native ksjni library", e);
        }
    }

    private long mNativeHandle = 0;
    public final native long nativeCreate();
    public final native boolean nativeInit();
    public final native void nativeClose();
    public final native boolean nativeProcessEvents(int timeoutMillis);
    public final native boolean nativeRegisterService(ServiceInfo info);
    public final native void nativeUnregisterService(ServiceInfo info);

    private static Salut instance = null;
    /**
     * Lazily creates one shared instance; the class lock keeps two threads from each creating one.
     */
    public static Salut getInstance() {
        synchronized(Salut.class) {
            if (instance == null) {
                instance = new Salut();
            }
         
            return instance;
        }
    }

    private ArrayList services = null; 
    private Thread thread = null;
    private Object lock = new Object();
    private Runnable loop = new EventPumpTask(this);

    private Salut()
    {
        nativeCreate();
        services = new ArrayList();
    }
    
    private void stopThread() {
        if (thread != null) {
            // Interrupt then join so the pump thread has ended before the native side is closed.
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // If the join is interrupted, thread is still cleared, so the old thread may still
                // be running.
                AppLog.info("Salut", "join interrupted");
            }
            thread = null;
        }
    }

    public boolean registerService(ServiceInfo info) {
        synchronized (services) {
            if (services.contains(info)) return false;

            // Native init and the pump thread start only when the first service registers.
            if (services.size() == 0) {
                if (!nativeInit())
                    return false;

                if (thread == null) {
                    thread = new Thread(loop);
                    thread.start();
                }
            }
            boolean registered;
            synchronized (lock) {
                // Native calls are made under lock, which the event pump shares through getLock.
                registered = nativeRegisterService(info);
            }
            if (registered) {
                services.add(info);

                return true;
            }
            // If the first registration failed, undo the init and thread start so no idle pump
            // stays alive.
            if (services.size() == 0) {
                stopThread();
                nativeClose();
            }
            return false;
        }
    }

    public boolean unregisterService(ServiceInfo info) {
        synchronized (services) {
            if (!services.contains(info)) return false;

            synchronized (lock) {
                nativeUnregisterService(info);
            }
            services.remove(info);

            if (services.size() == 0) {
                try {
                    // Waits 5 s before shutting down, holding the services monitor, so
                    // registerService calls block meanwhile.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    AppLog.info("Salut", "sleep interrupted");
                }

                stopThread();
                nativeClose();
            }

            return true;
        }
    }

    // lock guarding the native calls, shared with the event pump
    public static Object getLock(Salut salut) {
        return salut.lock;
    }

}
