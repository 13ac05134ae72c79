/*
 * Turns a crash on a thread into a text report and hands it to an activity before ending the
 * process. uncaughtException calls prepareLogs, which joins the stack trace, a timestamp in
 * seconds and Build fields into one string. It then passes that string to reportLogs, which starts
 * an activity by the implicit action "SendDriverLogActivity" in this package, with the report and
 * the stored credentials as extras. Both methods need the Activity that the constructor stores in
 * a static field, so an instance must exist before either static method is called.
 */
package com.obnolix.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

//******************
// this class will reports logs of a fatal error to the server
//******************
public class UnCaughtException implements Thread.UncaughtExceptionHandler {
    /**
     * Static, so every call uses the activity of the most recently constructed handler; reportLogs
     * throws a NullPointerException if no handler was ever constructed.
     */
    private static Activity myContext;
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");

    public UnCaughtException(Activity context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The report is handed off first because nothing after killProcess can be relied on to
        // run; System.exit(10) follows as a second way to end the process.
        prepareLogs(exception);
        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    public static void reportLogs(String logs) {
        Intent mIntent = new Intent();
        mIntent.setAction("SendDriverLogActivity");
        // Limiting the intent to this package means only an activity of this app declaring that
        // action can receive it.
        mIntent.setPackage(myContext.getPackageName());
        // Starts the target in a new task, as a fresh entry independent of the crashing activity's
        // stack.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("logs", logs.toString());
        String userName = SharedPreferencesManager.read("USERNAME", "");
        String password = SharedPreferencesManager.read("PASSWORD", "");
        mIntent.putExtra("userName", userName);
        mIntent.putExtra("password", password);
        myContext.startActivity(mIntent);

    }

    //**************
    // This section prepares a string(logs) from the exception and device details for send to the server to analysis
    //**************
    public static void prepareLogs(Throwable exception) {
        //*************
        //write exceptions to string (logs)
        //*************
        final Writer writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        // Writes the full trace, including any cause chain, into the StringWriter instead of the
        // log.
        exception.printStackTrace(printWriter);

        String errorMsg = "Passenger App" + " " + "****** CAUSE OF ERROR ***" + LINE_SEPARATOR;
        String stackTraceString = writer.toString();
        // The timestamp is in whole seconds, for example 5500 ms becomes 5. No separator follows
        // it, so deviceInfo starts with one.
        String timeString = "************ Timestamp ************" + Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String deviceInfo = LINE_SEPARATOR + "************ DEVICE INFORMATION ***********" + LINE_SEPARATOR;
        String brandString = "Brand: " + Build.BRAND;
        String lineSeparatorString1 = LINE_SEPARATOR;
        String deviceString = "Device: " + Build.DEVICE;
        String lineSeparatorString2 = LINE_SEPARATOR;
        String modelString = "Model: " + Build.MODEL;
        String lineSeparatorString3 = LINE_SEPARATOR;
        String idString = "Id: " + Build.ID;
        String lineSeparatorString4 = LINE_SEPARATOR;
        String productString = "Product: " + Build.PRODUCT;
        String lineSeparatorString5 = LINE_SEPARATOR;
        String buildInfoString = LINE_SEPARATOR + "************ BUILD INFO ************" + LINE_SEPARATOR;
        String SDKString = "SDK: " + Build.VERSION.SDK;
        String lineSeparatorString6 = LINE_SEPARATOR;
        String releaseString = "Release: " + Build.VERSION.RELEASE;
        String lineSeparatorString7 = LINE_SEPARATOR;
        String incrementalString = "Incremental: " + Build.VERSION.INCREMENTAL;
        String footerString = LINE_SEPARATOR;

        //*************
        // all data are ready for report to the server
        //*************
        String report = errorMsg + stackTraceString +
                timeString +
                deviceInfo +
                brandString +
                lineSeparatorString1 +
                deviceString +
                lineSeparatorString2 +
                modelString +
                lineSeparatorString3 +
                idString +
                lineSeparatorString4 +
                productString +
                lineSeparatorString5 +
                buildInfoString +
                SDKString +
                lineSeparatorString6 +
                releaseString +
                lineSeparatorString7 +
                incrementalString +
                footerString;
        reportLogs(report);
    }
}
