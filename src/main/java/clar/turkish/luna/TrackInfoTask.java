package clar.turkish.luna;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup for the track info dialog; the activity holds the running one and cancels
 * it. Its results reach the callbacks in onPostExecute, on the main thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Told of a track's metadata, null when it has none or it can't be read. */
    interface Callback {
        void onInfoLoaded(AudioData data);
    }

    /** Reads artist, album and year with a MediaMetadataRetriever from the source setSource gives it. */
    abstract static class MetadataTask<P> extends TrackInfoTask<P, AudioData> {
        private final Callback callback;

        MetadataTask(Callback callback) {
            this.callback = callback;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source);

        @Override
        protected AudioData doInBackground(P... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, params[0]);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return artist == null && album == null && year == null ? null : new AudioData(artist, album, year);
            } catch (RuntimeException e) {
                return null;
            } finally {
                // Newer APIs declare an IOException on release().
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute(AudioData data) {
            callback.onInfoLoaded(data);
        }
    }
}
