package clar.turkish.luna;

/**
 * A cancel flag handed to the work it stops.
 */
public class CancelToken implements CancellableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
