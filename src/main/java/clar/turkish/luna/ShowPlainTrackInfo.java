package clar.turkish.luna;

/**
 * Shows the track info dialog with only the item's title and description, with no lookup result.
 */
final class ShowPlainTrackInfo implements Runnable {
    final Audio531605 activity;
    final AudioItem item;
    ShowPlainTrackInfo(Audio531605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio531605.DLG_GET_TRACK_INFO);
        this.activity.resetTrackInfo();
        // Unlike TrackInfoCallback, this prepares the dialog before the fields are set;
        // updateTrackInfoViews below fills them in.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio531605.DLG_TRACK_INFO);
    }
}
