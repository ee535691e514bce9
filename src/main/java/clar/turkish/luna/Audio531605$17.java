package clar.turkish.luna;

/**
 * Fills the track info fields from a finished lookup, then replaces dialog 3 with dialog 2.
 */
final class Audio531605$17 implements TrackInfoTask.Callback {
    final Audio531605 activity;
    final AudioItem item;
    Audio531605$17(Audio531605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(AudioData info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never stay up together.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // With no info, artist, album and year become empty strings, so the views never get nulls.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is set, so they show this track and not
        // the previous one.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
        return;
    }
}
