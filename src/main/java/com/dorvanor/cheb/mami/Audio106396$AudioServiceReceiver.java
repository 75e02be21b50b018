/*
 * Turns the audio service's broadcasts into screen updates on Audio106396, reading and writing the
 * activity's seek bar, time and title views, ticker and list adapter directly. Nothing is done
 * unless activity.isPlaying() reports that the service holds the activity's own playlist, so
 * broadcasts about some other playlist leave the screen as it is. State changes switch the play
 * and pause buttons and the blinking time display. Position changes move the seek bar, text
 * changes set the title, and errors replace the title with the message.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio106396$AudioServiceReceiver extends BroadcastReceiver {

    final Audio106396 activity;
    
    public Audio106396$AudioServiceReceiver(Audio106396 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlaying()) {
            if ("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorvanor.cheb.mami.extra.STATE");
                intent.getIntExtra("com.dorvanor.cheb.mami.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so every STATE_CHANGED sender has to include a valid constant name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing re-reads duration and position through updateSeekBar, shows the
                    // pause button, and ends any pause blink by forcing the time view visible
                    // again.
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayControls(true);
                        if (activity.ticker != null) {
                            if (activity.currentTimeView != null) {                       
                                activity.ticker.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped: {
                        // The seek bar is looked up again here because onStop nulls the cached
                        // reference.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayControls(false);
                        if (activity.ticker != null) {
                            if (activity.currentTimeView != null) {
                                activity.ticker.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is cleared, except when it already shows the no-track
                        // text, which is kept.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    }
                    // Paused starts the time view blinking instead of hiding it; the seek bar is
                    // left where it was.
                    case Paused:
                        activity.updatePlayControls(false);
                        if (activity.ticker != null) {
                            activity.ticker.startBlinking();
                        }
                        break;
                    // Preparing takes the title from the service and resets the position to 0:00
                    // before the new track reports any position.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayControls(true);
                        if (activity.ticker != null) {
                            if (activity.currentTimeView != null) {                       
                                activity.ticker.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, so the list reflects the new
                // playback state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The extra is used both as seek-bar progress and, through TimeFormatter, as
                    // the time text, the same way updateSeekBar uses getCurrentPosition.
                    int pos = intent.getIntExtra("com.dorvanor.cheb.mami.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    String time = TimeFormatter.format(pos);
                    activity.setCurrentTime(time);
                }
            } else if ("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackString = intent.getStringExtra("com.dorvanor.cheb.mami.extra.NOW_PLAYING_TEXT");
                // For example, an empty text becomes the no-track string. A text of "Song" while
                // the service is Stopped and the title is not the no-track text becomes "", so a
                // stopped player shows no stale title.
                if (trackString != null && trackString.length() != 0) {
                    if (activity.audioService != null
                            && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        trackString = "";
                    }
                } else {
                    trackString = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(trackString);
            } else if (!"com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvanor.cheb.mami.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    activity.setTrackTitle(errorString);
                }
            }
        }
    }

}
