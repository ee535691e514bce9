package clar.turkish.luna;

/**
 * How the player plays a track.
 */
enum PlayerType {
    STREAM
}
