/*
 * Lists card display choices, each tied to a row layout; HIDE has no layout and carries null.
 */
package ui.accesspoint;

public enum CardDisplayMode {

    COMPLETE(RowLayout.COMPLETE),
    COMPACT(RowLayout.COMPACT),
    HIDE(null);
    
    private final RowLayout sourceMode;
    
    CardDisplayMode(RowLayout sourceMode) {
        this.sourceMode = sourceMode;
    }
}
