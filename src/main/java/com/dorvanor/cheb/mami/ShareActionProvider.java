/*
 * Fills the share item's sub-menu from a ChooserHistory looked up by context and history file
 * name, and starts the activity the user picks. setShareHistoryFileName has to run before
 * setShareIntent, onPrepareSubMenu or a click, because each of them passes the current
 * historyFileName to getInstance. onPrepareSubMenu rebuilds the entries from the history on every
 * showing, and onMenuItemClick maps the clicked item's id back to a history index through
 * chooseActivity.
 */
package com.dorvanor.cheb.mami;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share item's provider: its sub-menu lists the activities that take the share intent, most
 * often chosen first, and starts the chosen one. The choices are kept in a ChooserHistory file.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
    private final Context context;
    /**
     * Null until setShareHistoryFileName is called, and every ChooserHistory lookup passes it as
     * it stands.
     */
    private String historyFileName;

    /**
     * The menu inflater creates the provider with its context.
     */
    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * No view of its own: the item shows its icon and opens the sub-menu.
     */
    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        // Returning true makes the menu call onPrepareSubMenu before each showing instead of
        // asking for a view.
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The sub-menu is refilled on every showing, so clearing it first stops entries from
        // piling up.
        subMenu.clear();
        ChooserHistory history = ChooserHistory.getInstance(this.context, this.historyFileName);
        PackageManager packageManager = this.context.getPackageManager();
        int count = history.getActivityCount();
        for (int i = 0; i < count; ++i) {
            ResolveInfo activity = history.getActivity(i);
            // The loop index is both the item id and the order, so onMenuItemClick can pass the id
            // straight to chooseActivity as a history index. For example, the third entry has id
            // 2.
            subMenu.add(0, i, i, activity.loadLabel(packageManager))
                    .setIcon(activity.loadIcon(packageManager))
                    .setOnMenuItemClickListener(this);
        }
    }

    /**
     * Records the choice and starts the chosen activity with the share intent.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ChooserHistory history = ChooserHistory.getInstance(this.context, this.historyFileName);
        // A null intent starts nothing, but the click is still reported as handled.
        Intent intent = history.chooseActivity(item.getItemId());
        if (intent != null) {
            this.context.startActivity(intent);
        }
        return true;
    }

    /**
     * Set before setShareIntent: the intent goes to the history of this file.
     */
    public void setShareHistoryFileName(String historyFileName) {
        this.historyFileName = historyFileName;
    }

    public void setShareIntent(Intent intent) {
        ChooserHistory.getInstance(this.context, this.historyFileName).setIntent(intent);
    }
}
