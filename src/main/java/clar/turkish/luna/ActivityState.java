package clar.turkish.luna;

/**
 * Whether an activity's platform support has been worked out yet, and the answer.
 */
class ActivityState {
    boolean checked;
    boolean supported;
}
