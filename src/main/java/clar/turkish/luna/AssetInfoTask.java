/*
 * Hands a bundled asset to the metadata task it extends: the retriever reads only the asset's byte
 * range, given by the descriptor's offset and length.
 */
package clar.turkish.luna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the metadata of a bundled asset. */
class AssetInfoTask extends TrackInfoTask.MetadataTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
}
