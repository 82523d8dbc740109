package com.lansatec.predictive;

/**
 * Runs {@link WallsImportTask#refreshJsonFiles} for the captured owner.
 */
public final class ForwardingRunnable implements Runnable {
    /** Task passed to the refresh call. */
    public final WallsImportTask owner;

    /** Captures the owner. */
    public ForwardingRunnable(final WallsImportTask owner) {
        this.owner = owner;
    }

    /**
     * Lets the static refresh call be passed wherever a Runnable is expected.
     */
    public final void run() {
        WallsImportTask.syncJsonFiles(this.owner);
    }
}
