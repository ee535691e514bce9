package clar.turkish.luna;

/**
 * Fills the track info fields from a finished lookup, then replaces the progress dialog with the
 * track info dialog.
 */
final class TrackInfoCallback implements TrackInfoTask.Callback {
    final Audio531605 activity;
    final AudioItem item;
    TrackInfoCallback(Audio531605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(AudioData info) {
        // The progress dialog is removed before the info dialog is shown, so the two never stay up
        // together.
        this.activity.removeDialog(Audio531605.DLG_GET_TRACK_INFO);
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
        this.activity.showDialog(Audio531605.DLG_TRACK_INFO);
    }
}
