/*
 * Turns an uncaught exception into a plain-text crash report and shows it in ExceptionActivity
 * before ending the process. The constructor keeps the activity that later starts that screen.
 * uncaughtException writes the stack trace into a string, appends lines for brand, device, model,
 * id, product, SDK level, release and incremental build, and passes the text as the "error" extra.
 * It then kills its own process.
 */
package de.evvodex.bilderkarte.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Appended after each device and firmware value, so every value ends its own line.
     */
    private String LINE_SEPARATOR = "\n";
    private Activity myContext;
    Thread.UncaughtExceptionHandler _defaultUncaughtExceptionHandler;

    public ExceptionHandler(Activity context, Thread.UncaughtExceptionHandler defaultUncauhtExceptionHandler) {
        myContext = context;
        _defaultUncaughtExceptionHandler = defaultUncauhtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // The stack trace is printed through a PrintWriter into an in-memory StringWriter, which
        // lets it be joined into the report text.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        String stacktrace = result.toString();
        String errorReport="";
        errorReport += "************ CAUSE OF ERROR ************\n\n";
        errorReport += stacktrace;
        errorReport += "\n************ DEVICE INFORMATION ***********\n";
        errorReport += "Brand: ";
        errorReport += Build.BRAND + LINE_SEPARATOR;
        errorReport += "Device: ";
        errorReport += Build.DEVICE + LINE_SEPARATOR;
        errorReport += "Model: ";
        errorReport += Build.MODEL + LINE_SEPARATOR;
        errorReport += "Id: ";
        errorReport += Build.ID + LINE_SEPARATOR;
        errorReport += "Product: ";
        errorReport += Build.PRODUCT + LINE_SEPARATOR;
        errorReport += "\n************ FIRMWARE ************\n";
        errorReport += "SDK: ";
        errorReport+= Build.VERSION.SDK_INT + LINE_SEPARATOR;
        errorReport += "Release: ";
        errorReport += Build.VERSION.RELEASE + LINE_SEPARATOR;
        errorReport += "Incremental: ";
        errorReport += Build.VERSION.INCREMENTAL + LINE_SEPARATOR;

        // The receiving activity has to read the report under the same "error" key.
        Intent intent = new Intent(myContext,ExceptionActivity.class);
        intent.putExtra("error",errorReport);
        myContext.startActivity(intent);

        // Once the report screen has been requested, the crashed process is ended by killing its
        // own pid, with System.exit(10) after it, so no code after this point runs.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
