/*
 * Fills a plain list from two parallel string resources, titles and activity names, and launches
 * the screen at the same index when a row is tapped.
 */
package com.dorvanor.cheb.mami;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The program's start: lists the playlist screens by title and opens the chosen one by its
 * activity name. It is the parent every playlist screen goes up to.
 */
public class Dashboard extends SherlockListActivity
{
    private String[] titles;
    /**
     * Must line up one-for-one with titles, since a shorter array makes a tap on a later row
     * throw.
     */
    private String[] activities;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        titles = getResources().getStringArray(R.array.dashboard_titles);
        activities = getResources().getStringArray(R.array.dashboard_activities);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // position indexes both arrays because the adapter shows titles in their resource order.
        ActivityLauncher.launchActivityByName(this, activities[position], titles[position]);
    }
}
