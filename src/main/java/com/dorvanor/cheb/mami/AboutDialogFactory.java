/*
 * Turns the about_title and about_text string resources into an AlertDialog whose only button, OK,
 * has a null listener, so pressing it simply closes the dialog.
 */
package com.dorvanor.cheb.mami;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the About dialog, dialog 0 of every screen.
 */
final class AboutDialogFactory {
    static Dialog createAboutDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.about_title)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
