/*
 * Static helpers the playlist screens call while building their UI: a fixed theme id, the app name
 * from resources, action bar flags, and options-menu dispatch. handleOptionsItem relies on
 * getParentActivity to turn the manifest's parent entry into the relative name that
 * ActivityLauncher takes. Up navigation therefore works only for activities that declare a parent;
 * for the others the home item is left to the caller.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme, title, action bar and options-menu helpers shared by the playlist screens.
 */
public final class ActivityUtils {
    /**
     * The app has one theme, the manifest's, and it has id 0. Screens keep -1 for "not resolved
     * yet", so this never returns -1.
     */
    static int getThemeId(Context context) {
        return 0;
    }

    /**
     * The app's name, used in the share text and the "listening to" line.
     */
    static String getAppName(Context context, int themeId) {
        // themeId is ignored, so every theme gives the same name.
        return context.getString(R.string.app_name);
    }

    static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * Theme 0 is the manifest's theme, which the action bar already has; nothing to apply.
     */
    static void applyActionBarTheme(Activity activity, ActionBar actionBar, int themeId) {
    }

    /**
     * Called from onStart with getSupportActionBar(), which may be null. Theme 0 needs no change.
     */
    static void refreshActionBarTheme(ActionBar actionBar, int themeId) {
    }

    /**
     * Home goes up to the parent screen, about shows dialog 0 (the About dialog each screen
     * builds). Any other item returns false and is left to the caller.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                String parent = getParentActivity(activity);
                if (parent == null) {
                    return false;
                }
                // The current screen's simple class name goes along as the third argument of the
                // launch.
                ActivityLauncher.launchActivityByName(activity, parent, activity.getClass().getSimpleName());
                return true;
            case R.id.about:
                // The first showDialog(0) makes the activity build the dialog through its
                // onCreateDialog; later calls reuse that instance until it is removed.
                activity.showDialog(0);
                return true;
            default:
                return false;
        }
    }

    /**
     * The parent declared for the activity in the manifest, relative to the package (the form
     * ActivityLauncher.launchActivityByName takes), or null when it has none.
     */
    static String getParentActivity(Activity activity) {
        ActivityInfo info;
        try {
            // Flags 0 asks for no extra metadata. A NameNotFoundException means the component is
            // not in the manifest, and that is treated like having no parent.
            info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        String parent = info.parentActivityName;
        String prefix = activity.getPackageName() + ".";
        // Example: with package com.dorvanor.cheb.mami, the parent com.dorvanor.cheb.mami.Main
        // becomes Main. A parent outside the package is returned whole, because the prefix
        // includes the trailing dot.
        if (parent != null && parent.startsWith(prefix)) {
            return parent.substring(prefix.length());
        }
        return parent;
    }
}
