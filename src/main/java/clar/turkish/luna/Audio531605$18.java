package clar.turkish.luna;

/**
 * Shows dialog 2 with only the item's title and description, with no lookup result.
 */
final class Audio531605$18 implements Runnable {
    final Audio531605 activity;
    final AudioItem item;
    Audio531605$18(Audio531605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike Audio531605$17, this prepares the dialog before the fields are set;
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
        this.activity.showDialog(2);
        return;
    }
}
