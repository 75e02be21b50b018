/*
 * Passes a finished load for its item to postTrackInfo. On error, only response codes -1 and -3
 * keep the error text in lastBadHtml; any other code is dropped.
 */
package com.dorvanor.cheb.mami;

final class PlaybackListener implements DownloadListener {
    final Audio106381 audio;
    final AudioItem item;

    PlaybackListener(Audio106381 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult data) {
        this.audio.postTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String error, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = error;
                break;
            default:
                break;
        }
    }
}
