package clar.turkish.luna;

/** A track's artist, album and year from its metadata (null where missing). */
final class AudioData {
    final String artist;
    final String album;
    final String year;

    AudioData(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
