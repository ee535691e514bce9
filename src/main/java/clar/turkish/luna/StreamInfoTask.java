package clar.turkish.luna;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a remote file from its URL. */
class StreamInfoTask extends TrackInfoTask.MetadataTask<String> {

    StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
