/*
 * Turns an uncaught exception into a text report, starts a log-sending activity with it, and then
 * ends the process. The constructor stores the activity in a static field, which the static
 * methods use for prefs and starting the activity. An instance must therefore be built before
 * prepareLogs or reportLogs is called. The report holds the stack trace, a timestamp in seconds,
 * and device and build fields.
 */
package com.zalbeza.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    /**
     * Static, so the most recently built handler's activity is the one every report uses.
     */
    private static Activity myContext=null;
    public UnCaughtException(Activity context){
        myContext =context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        prepareLogs(exception);
        // The reporting activity is started before the process is killed, and exit code 10 follows
        // as a fallback.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    private final static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Send logs+Device's info
     * @param errorLogs is all Device's Info (Brand,Model,Version) and Where it broken.
     */
    public static void reportLogs(String errorLogs) {
        Log.e("custom error", errorLogs.toString());

        // The action string is matched only within this app's own package because of setPackage.
        Intent intent = new Intent();
        intent.setAction("DriverSendLogActivity");
        intent.setPackage(myContext.getPackageName());
        // NEW_TASK lets the activity start as a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("logs",errorLogs.toString());



        SharedPreferences userPref;
        userPref = myContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
        String userName = userPref.getString("USERNAME", "");
        String password = userPref.getString("PASSWORD", "");

        // Passes the stored login along with the report; empty strings if none are saved.
        intent.putExtra("userName",userName);
        intent.putExtra("password",password);

        myContext.startActivity(intent);


    }


    public static void prepareLogs(Throwable exception){


        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // Writes the full stack trace, including causes, into the in-memory writer.
        exception.printStackTrace(printWriter);

        String logs="Driver App ****** CAUSE OF ERROR ***"+LINE_SEPARATOR+result.toString();
        // Whole seconds since the epoch, for example 1000500 ms becomes 1000.
        Long tsLong = System.currentTimeMillis()/1000;
        String ts = tsLong.toString();
        logs=logs+"************ Timestamp ************"+ts;
        logs=logs+ LINE_SEPARATOR+ "************ DEVICE INFORMATION ***********"+LINE_SEPARATOR;
        logs=logs+ "Brand: "+Build.BRAND+LINE_SEPARATOR;
        logs=logs+ "Device: "+Build.DEVICE+LINE_SEPARATOR
                +"Model: "+Build.MODEL+LINE_SEPARATOR;
        logs=logs+"Id: "+Build.ID+LINE_SEPARATOR;
        logs=logs+"Product: "+Build.PRODUCT+LINE_SEPARATOR;
        logs=logs+LINE_SEPARATOR+"************ BUILD INFO ************"+LINE_SEPARATOR;
        logs=logs+"SDK: "+Build.VERSION.SDK+LINE_SEPARATOR;
        logs=logs+"Release: "+Build.VERSION.RELEASE+LINE_SEPARATOR;
        logs=logs+"Incremental: "+Build.VERSION.INCREMENTAL+LINE_SEPARATOR;

        UnCaughtException.reportLogs(logs);
    }


}
