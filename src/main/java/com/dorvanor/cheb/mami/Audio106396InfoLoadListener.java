/*
 * Receives the tag lookup for one AudioItem and turns it into Audio106396's track info dialog.
 * Title and description always come from the item, artist, album and year come from the tags, and
 * the stream section is left empty. The progress dialog 3 is removed before dialog 2 is shown.
 */
package com.dorvanor.cheb.mami;

final class Audio106396InfoLoadListener implements TrackTagsCallback
{
    final Audio106396 audio;
    final AudioItem item;

    Audio106396InfoLoadListener(Audio106396 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags trackinfo)
    {
        // removeDialog discards dialog 3 entirely, so the next lookup creates a fresh one.
        audio.removeDialog(3);
        // The reset runs before the fields are filled, so the values set below survive it.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens dialog 2, with artist, album and year left blank.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.getArtist();
            audio.trackInfoAlbum = trackinfo.getAlbum();
            audio.trackInfoYear = trackinfo.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Tag results carry no stream statistics, so this section is always empty here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // New info always starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        // The flag stays true until the dialog's cancel or click listener clears it.
        audio.showingTrackInfo = true;
        // The finished task is dropped before showDialog runs.
        audio.infoTask = null;
        audio.showDialog(2);
    }
}
