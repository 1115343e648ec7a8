/*
 * Installs one instance as the default handler of uncaught exceptions. getInstance remembers the
 * handler that was there before and takes its place. On a crash, the manager has the application
 * collect device info and upload the throwable, then passes the crash on to the remembered
 * handler.
 */
package com.lannoro.vis.global.utils;

import android.content.Context;

import com.lannoro.vis.global.classes.EagvisApplication;

/**
 * 全局异常处理: 作为默认的 UncaughtExceptionHandler, 崩溃时收集设备信息并上传异常,
 * 再交给原来的处理器
 */
public class CrashManager implements Thread.UncaughtExceptionHandler {

    private static CrashManager instance;
    private Context context;
    /** 系统原来的处理器 */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashManager getInstance(Context context) {
        if (instance == null) {
            instance = new CrashManager();
        }
        // The context is replaced on every call, so a crash uses the context of the last caller.
        instance.context = context;
        // The identity check stops repeated calls from recording the manager as its own previous
        // handler, which would make a crash call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != instance) {
            instance.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The application context must be an EagvisApplication, or this cast throws inside the
        // handler.
        EagvisApplication application = (EagvisApplication) context.getApplicationContext();
        application.collectDeviceInfo();
        application.uploadException(ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
