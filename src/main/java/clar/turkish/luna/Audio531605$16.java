package clar.turkish.luna;

/** Passes the loaded page info on to the track info dialog and keeps the page content when the lookup fails. */
final class Audio531605$16 implements PageInfoLoader.Listener {
    final Audio531605 activity;
    final AudioItem item;
    Audio531605$16(Audio531605 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(PageInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the page content in lastBadHtml; any other code changes
        // nothing.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
        }

        return;
    }
}
