package clar.turkish.luna;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio531605 activity;
    TrackInfoErrorToast(Audio531605 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio531605.DLG_GET_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
