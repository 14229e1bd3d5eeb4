/*
 * Stand-in for com.motorola.crashguard.CrashGuard, the outside crash guard library's entry point,
 * which no registry serves. Hands out one CrashHandler per package name; the handler installs itself
 * as the process's default uncaught-exception handler when it is made.
 */
package com.motorola.crashguard;

import android.content.Context;

import java.util.HashMap;

public class CrashGuard {

    private static final HashMap<String, CrashHandler> sHandlers = new HashMap<String, CrashHandler>();

    public static synchronized CrashHandler getCrashHandler(Context context, String packageName) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        CrashHandler handler = sHandlers.get(packageName);
        if (handler == null) {
            handler = new CrashHandler(appContext, packageName);
            sHandlers.put(packageName, handler);
        } else {
            // A restarted service brings a new context; the crash record lives in its preferences.
            handler.setContext(appContext);
        }
        return handler;
    }
}
