/*
 * Starts a screen either from a ready Intent or from a class name relative to the app's package.
 * Every Activity launch goes through ActivityLifecycleHelper, with reset called just before
 * execute. A named class that is not an Activity is instead instantiated, and each of its declared
 * methods named runIntent is invoked with the calling activity as the only argument.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void openIntent(Activity activity, Intent intent) {
        ActivityLifecycleHelper.reset();
        ActivityLifecycleHelper.execute(activity, new IntentLauncher(activity, intent));
    }

    public static void launchActivityByName(Activity activity, String activityName, String activityClass) {
        // The name is appended to the package name, so package a.b with name Player resolves to
        // a.b.Player, and ui.Player resolves to a.b.ui.Player.
        String className = activity.getPackageName() + "." + activityName;
        try {
            Class type = Class.forName(className);
            if (Activity.class.isAssignableFrom(type)) {
                Intent intent = new Intent(activity, type);
                // CLEAR_TOP makes Android close any activities above an existing instance of the
                // target in the task instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityLifecycleHelper.reset();
                ActivityLifecycleHelper.execute(activity, new IntentLauncher(activity, intent));
                return;
            }
            // Not an activity: invoke its "runIntent" methods instead.
            Object instance = type.newInstance();
            Method[] methods = type.getDeclaredMethods();
            int length = methods.length;
            int i = 0;
            while (i < length) {
                Method method = methods[i];
                if (method.getName().equals("runIntent")) {
                    try {
                        method.invoke(instance, new Object[]{activity});
                    } catch (InvocationTargetException e) {
                    }
                }
                i++;
            }
        } catch (ClassNotFoundException e2) {
            // An unknown class launches nothing.
        } catch (InstantiationException | IllegalAccessException e3) {
        }
    }
}
