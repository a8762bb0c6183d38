/*
 * Catches exceptions no thread handles and writes a report with time, model, SDK level, package
 * and stack trace to a new file. It then passes the exception on to the handler that was installed
 * before. init must run early, with a context, for any of this to happen.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception to FileUtil.PERSONAL_PATH/crash/, where WelcomeActivity picks the
 * files up on the next start and sends them to the server; then hands over to the default handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
        // The previous handler is saved before replacing it, so the platform's usual crash
        // handling still follows.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is written first, on the crashing thread, because the default handler usually
        // ends the process.
        saveCrashInfo(ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // A fixed locale keeps the date digits and layout the same on every device.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        pw.println("time=" + time);
        pw.println("model=" + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT);
        if (context != null) {
            pw.println("package=" + context.getPackageName());
        }
        ex.printStackTrace(pw);
        pw.close();
        File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
        // If the directory cannot be made, the report is dropped silently.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        FileOutputStream fos = null;
        try {
            // A millisecond timestamp names each file, so separate crashes get separate files.
            fos = new FileOutputStream(new File(dir, "crash-" + System.currentTimeMillis() + ".log"));
            fos.write(sw.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            // nothing more can be done while the process is dying
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
