/*
 * Thin wrapper over android.util.Log whose tag is found from the call stack, so callers pass only
 * a message. Each method computes the tag afresh by building a stack trace.
 */
package com.Renrivo.android.helpers;

import android.util.Log;

/**
 * Log-Ausgaben ueber android.util.Log; der Tag ist die aufrufende Klasse und Methode.
 */
public class Logger
{
    private static final String LOGGER_CLASS = Logger.class.getName();

    /** Eintritt in eine Methode */
    public static void enter()
    {
        Log.d(getTag(), "enter");
    }

    public static void enter(String _strMessage)
    {
        Log.d(getTag(), "enter: " + _strMessage);
    }

    public static void d(String _strMessage)
    {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(getTag(), String.valueOf(_strMessage));
    }

    public static void i(String _strMessage)
    {
        Log.i(getTag(), String.valueOf(_strMessage));
    }

    public static void i(String _strTag, String _strMessage)
    {
        Log.i(getTag() + " " + _strTag, String.valueOf(_strMessage));
    }

    public static void w(String _strMessage)
    {
        Log.w(getTag(), String.valueOf(_strMessage));
    }

    public static void e(String _strMessage)
    {
        Log.e(getTag(), String.valueOf(_strMessage));
    }

    /**
     * Ermittelt aus dem Stacktrace die erste Stelle ausserhalb des Loggers: "Klasse.methode".
     */
    private static String getTag()
    {
        // The first frame not in Logger is the caller, and its package is cut off. For example,
        // class com.Renrivo.android.helpers.Device with method isRooted gives "Device.isRooted",
        // while an anonymous class keeps its suffix, as in "StaticMethods$1.run".
        for (StackTraceElement element : new Throwable().getStackTrace())
        {
            if (!element.getClassName().equals(LOGGER_CLASS))
            {
                String strClass = element.getClassName();
                strClass = strClass.substring(strClass.lastIndexOf('.') + 1);
                return strClass + "." + element.getMethodName();
            }
        }
        return "Slitte";
    }
}
