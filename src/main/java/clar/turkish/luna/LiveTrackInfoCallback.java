package clar.turkish.luna;

/** Passes a live stream's loaded info on to the track info dialog and keeps the stream URL of a failed lookup. */
final class LiveTrackInfoCallback implements UrlInfoTask.Callback {
    final Audio531605 activity;
    final AudioItem item;
    LiveTrackInfoCallback(Audio531605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the stream URL in lastBadUrl, so that stream is not asked
        // again; a network failure (-2) changes nothing.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadUrl = url;
                break;
        }
    }
}
