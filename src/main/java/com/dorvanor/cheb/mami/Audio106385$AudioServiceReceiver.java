/*
 * Passes playback broadcasts from the audio service to its Audio106385 activity, and only while
 * isPlayingPlaylist() is true. State changes set the play/pause buttons, the seek bar, the elapsed
 * time and the title, then redraw the list. Position changes move the seek bar and the elapsed
 * time. Now-playing text and error broadcasts set the title. All of its work goes through the
 * activity's own fields and methods.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles service broadcasts that drive the UI of the activity.
 */
public class Audio106385$AudioServiceReceiver extends BroadcastReceiver {
    final Audio106385 activity;

    public Audio106385$AudioServiceReceiver(Audio106385 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Only react while the service plays this activity's playlist
    	if (activity.isPlayingPlaylist()) {
            if ("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED".equals(action)) {
            	String stateName = intent.getStringExtra("com.dorvanor.cheb.mami.extra.STATE");
            	// PlaybackState.valueOf throws if the STATE extra is missing or names no constant.
            	PlaybackState playbackState = PlaybackState.valueOf(stateName);
        		switch (playbackState) {
        		
        		// The title is taken from the service, and the seek bar and elapsed time restart
        		// at zero for the new track.
        		case Preparing:
                	if (activity.audioService != null)
	                	activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    		activity.updatePlayPauseButtons(true);
		    		activity.startProgressTicker();
    				if (activity.seekBar != null)
    					activity.seekBar.setProgress(0);
    				activity.setTimeCurrent("0:00");
        			break;
            		
        		// The title is cleared unless it already shows the no_track text.
        		case Stopped:
        			activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.startProgressTicker();
                    if (activity.statusText != null
                    		&& !activity.statusText.equals(activity.getString(R.string.no_track)))
                    	activity.setTrackTitle("");
                    break;

        		case Playing:
        			activity.updateSeekBar();
            		activity.updatePlayPauseButtons(true);
            		activity.startProgressTicker();
        			break;

        		case Paused:
            		activity.updatePlayPauseButtons(false);
            		// Here stopProgressTicker makes the elapsed time blink while playback is
            		// paused.
            		activity.stopProgressTicker();
        			break;
                    
        		default:
        			break;
        		}
            	// The list is redrawn after every state change, including the default case, so
            	// each row shows the new state.
            	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            } else if ("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED".equals(action)) {
            	if (activity.seekBar != null) {
            		// A missing extra counts as position 0, so the time reads as formatted zero.
            		int seekPosition = intent.getIntExtra("com.dorvanor.cheb.mami.extra.SEEK_POSITION", 0);
                	activity.seekBar.setProgress(seekPosition);
                    activity.setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String newTitle = intent.getStringExtra("com.dorvanor.cheb.mami.extra.NOW_PLAYING_TEXT");
            	// A null or empty title becomes the no_track text. A non-empty title becomes ""
            	// only when the service is Stopped and the current title is something other than
            	// no_track.
            	if (newTitle == null || newTitle.length() == 0)
            		newTitle = activity.getString(R.string.no_track);
            	else if (activity.audioService != null
            				&& activity.audioService.getState() == PlaybackState.Stopped
            				&& activity.statusText != null
            				&& !activity.statusText.equals(activity.getString(R.string.no_track)))
            		// Just stopped with a good title, don't overwrite it
            		newTitle = "";
            	activity.setTrackTitle(newTitle);
            } else if ("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED".equals(action)) {
            	// Track changes need no handling here
            } else if ("com.dorvanor.cheb.mami.broadcast.ERROR".equals(action)) {
    			String message = intent.getStringExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE");
    			// A broadcast without a message leaves the title unchanged.
    			if (message != null)
    				activity.setTrackTitle(message);
            }
        }
    }
}
