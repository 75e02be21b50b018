/*
 * Turns the audio service's broadcasts into updates of the activity's controls. State changes
 * drive the play and pause buttons, progress bar, blink view and title. Position changes move the
 * seek bar and time text, and now-playing text and error messages replace the title. It reads and
 * writes the activity's fields directly, which relies on onReceive being called on the main
 * thread, the default for a registered receiver.
 */
package com.dorvanor.cheb.mami;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Every broadcast is ignored unless the service holds this activity's playlist. STATE_CHANGED
 * updates the controls and then redraws the list.
 */
public class Audio106382$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio106382 activity;

    public Audio106382$AudioServiceReceiver(Audio106382 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (activity.isPlaying())
        {
            if ("com.dorvanor.cheb.mami.broadcast.STATE_CHANGED".equals(action))
            {
                String intentState = intent.getStringExtra("com.dorvanor.cheb.mami.extra.STATE");

                // The state extra must name a PlaybackState constant; valueOf throws on an unknown
                // name and on null.
                PlaybackState intentPlaybackState = PlaybackState.valueOf(intentState);
                switch (intentPlaybackState)
                    {
                case Playing:
                {
                    // Playing refreshes the now-playing display, passes true to
                    // updatePlayPauseButtons, ends any blinking started by Paused, and then forces
                    // the blink view visible.
                    activity.updateNowPlaying();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTicker != null && activity.blinkView != null)
                    {
                      activity.progressTicker.stopBlinking();
                      activity.blinkView.setVisibility(View.VISIBLE);
                    }
                    break;
                }

                case Stopped:
                    // Stopped is the only state that looks up the seek bar when it is missing, so
                    // later position updates can reach it.
                    if (activity.progressBar == null)
                    {
                        activity.progressBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.progressBar != null)
                    {
                        activity.progressBar.setProgress(0);
                    }
                    activity.setProgressText("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTicker != null && activity.blinkView != null)
                    {
                      activity.progressTicker.stopBlinking();
                      activity.blinkView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked on stop unless it already shows the no_track text.
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (activity.audioService != null)
                    {
                        // Preparing shows the service's now-playing text as the title when the
                        // service is bound. It resets the progress to 0:00 but does not look up a
                        // missing seek bar.
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTicker != null && activity.blinkView != null)
                    {
                      activity.progressTicker.stopBlinking();
                      activity.blinkView.setVisibility(View.VISIBLE);
                    }
                    if (activity.progressBar != null)
                    {
                        activity.progressBar.setProgress(0);
                    }
                    String current = "0:00";
                    activity.setProgressText(current);
                    break;

                case Paused:
                    // Paused passes false to the buttons and starts blinking; unlike the other
                    // states, it leaves the blink view's visibility alone.
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTicker != null)
                    {
                      activity.progressTicker.startBlinking();
                    }
                    break;

                // Any other state changes no control, but the list is still redrawn below.
                default:
                    break;
                    }

                BaseAdapter listAdapter;

                // The redraw runs after every STATE_CHANGED, whatever the state. The cast requires
                // a BaseAdapter, and a null adapter skips the redraw.
                listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null)
                {
                  listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvanor.cheb.mami.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until the seek bar has been looked up.
                if (activity.progressBar != null)
                {
                    // A missing extra reads as 0, which puts the bar at the start; the same value
                    // is formatted for the time text.
                    int progress = intent.getIntExtra("com.dorvanor.cheb.mami.extra.SEEK_POSITION", 0);
                    activity.progressBar.setProgress(progress);
                    String current = TimeFormatter.format(progress);
                    activity.setProgressText(current);
                }
            }
            else if ("com.dorvanor.cheb.mami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String textToUse = intent.getStringExtra("com.dorvanor.cheb.mami.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the current status already shows no_track.
                if (textToUse == null || textToUse.length() == 0)
                {
                    // Example: empty text gives no_track. "Song" arriving while the service is
                    // Stopped and the title is not no_track gives an empty title. Otherwise "Song"
                    // is shown.
                    textToUse = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null
                        && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    textToUse = "";
                }
                activity.setTrackTitle(textToUse);
            }
            else if ("com.dorvanor.cheb.mami.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dorvanor.cheb.mami.broadcast.ERROR".equals(action))
            {
                // The service's message takes the title's place and stays until another broadcast
                // replaces it.
                String msg = intent.getStringExtra("com.dorvanor.cheb.mami.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (msg != null)
                {
                    activity.setTrackTitle(msg);
                }
            }
        }
    }
}
