/*
 * Stand-in for net.hockeyapp.android.CrashManager of the crash-report library, which cannot be
 * had here. Nothing is sent anywhere: a crash is recorded in a short report file on the device.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Records uncaught exceptions locally. The first register installs a default uncaught-exception
 * handler that writes crash-&lt;time&gt;.txt in the app's files folder (app identifier, the
 * listener's user and contact, device data if the listener asks for it, and the stack trace) and
 * then passes the exception on to the handler that was there before; later registrations replace
 * the listener.
 */
public class CrashManager {

    private static Context sContext;
    private static String sAppIdentifier;
    private static CrashManagerListener sListener;
    private static boolean sHandlerInstalled;

    public static synchronized void register(Context context, String appIdentifier, CrashManagerListener listener) {
        sContext = context.getApplicationContext();
        sAppIdentifier = appIdentifier;
        sListener = listener;
        if (!sHandlerInstalled) {
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    try {
                        writeReport(thread, throwable);
                    } finally {
                        if (previousHandler != null) {
                            previousHandler.uncaughtException(thread, throwable);
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                }
            });
            sHandlerInstalled = true;
        }
    }

    private static synchronized void writeReport(Thread thread, Throwable throwable) {
        StringWriter report = new StringWriter();
        PrintWriter writer = new PrintWriter(report);
        writer.println("App: " + sAppIdentifier + " " + sContext.getPackageName());
        writer.println("Date: " + new Date());
        writer.println("User: " + sListener.getUserID());
        writer.println("Contact: " + sListener.getContact());
        if (sListener.includeDeviceData()) {
            writer.println("Android: " + Build.VERSION.RELEASE);
            writer.println("Manufacturer: " + Build.MANUFACTURER);
            writer.println("Model: " + Build.MODEL);
        }
        writer.println("Thread: " + thread.getName());
        writer.println();
        throwable.printStackTrace(writer);
        writer.flush();

        File file = new File(sContext.getFilesDir(), "crash-" + System.currentTimeMillis() + ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The report is lost; the crash still goes on to the previous handler.
        }
    }
}
