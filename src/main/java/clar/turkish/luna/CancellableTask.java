package clar.turkish.luna;

/**
 * Work that another thread can ask to stop; the work checks isCancelled as it goes.
 */
public interface CancellableTask {
    void cancel();

    boolean isCancelled();
}
