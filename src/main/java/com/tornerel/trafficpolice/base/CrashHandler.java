/*
 * Handles uncaught exceptions by writing a crash report, then passing the exception to the handler
 * that was the default when this object was constructed. The report holds manufacturer, model, OS
 * version, signal strength and the stack trace of the exception and each of its causes. It is
 * written to crash-file.txt in the app directory. The object must be constructed before it
 * replaces the default handler, because the constructor captures whatever handler is current.
 */
package com.tornerel.trafficpolice.base;

import android.content.Context;

import app.util.AppUtils;
import app.util.DeviceUtils;
import app.util.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 系统崩溃处理器
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_FILE_NAME = "crash-file.txt";// 保存的文件名称
    /**
     * Size limit of 1 MiB (1024 * 1024 bytes) that decides between appending to the crash file and
     * overwriting it.
     */
    private static final int MAX_LOG_FILE_SIZE = 1024 * 1024;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    CrashHandler(Context context) {
        this.context = context;
        // If this were read after this handler was installed, it would point back to this handler,
        // and uncaughtException would call itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // saveCrashLog runs its callback synchronously; the log write and exitApp happen inside
        // the callback before this method continues.
        saveCrashLog(ex);
        defaultHandler.uncaughtException(thread, ex);
    }

    /**
     * 设备和版本信息
     */
    private String buildDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy_MM_dd HH:mm:ss").format(new Date()));
        sb.append("\n");
        sb.append("手机厂商:" + DeviceUtils.getManufacturer() + "\n");
        sb.append("手机型号:" + DeviceUtils.getModel() + "\n");
        sb.append("系统版本号:" + DeviceUtils.getOsVersion() + "\n");
        sb.append("信号强度:" + DeviceUtils.getSignalStrength(context) + "\n");
        return sb.toString();
    }

    /**
     * 保存崩溃日志
     */
    private void saveCrashLog(Throwable e) {
        StringWriter mStringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(mStringWriter);
        e.printStackTrace(pw);
        // Walks getCause until it reaches null, printing each cause's trace after the top-level
        // trace into the same writer.
        for (Throwable ex = e.getCause(); ex != null; ex = ex.getCause()) {
            ex.printStackTrace(pw);
        }
        final String stackTrace = mStringWriter.toString();
        pw.close();
        new DeviceUtils.DeviceInfoCallback() {
            @Override
            public void onSignal(String signal) {
                StringBuilder sb = new StringBuilder();
                sb.append("手机厂商:" + DeviceUtils.getManufacturer() + "\n");
                sb.append("手机型号:" + DeviceUtils.getModel() + "\n");
                sb.append("系统版本号:" + DeviceUtils.getOsVersion() + "\n");
                sb.append("信号强度:" + signal + "\n");
                sb.append(stackTrace + "\n\n\n");
                // For example, an existing 500 KB file gets the report appended, while a file over
                // 1 MiB is overwritten so the log starts again.
                File crashFile = new File(FileUtils.getAppDir(context), CRASH_FILE_NAME);
                // 文件超过上限时覆盖写入，否则追加
                FileUtils.writeToFile(sb.toString(), crashFile, !crashFile.exists() || crashFile.length() <= MAX_LOG_FILE_SIZE);
                AppUtils.exitApp();
            }
        }.onSignal(String.valueOf(DeviceUtils.getSignalStrength(context)));
    }
}
