/*
 * Holds a wall segment and on apply asks the editor to try shifting that wall.
 */
package app.command;

import com.lansatec.predictive.WallEditorView;
import com.lansatec.predictive.WallSegment;

public class OverlayCommand implements CommandApplier {
    private WallSegment overlay;

    public OverlayCommand(WallSegment overlay) {

        // The segment is stored by reference, so later changes to it are seen when apply runs.
        if (overlay != null)
            this.overlay = overlay;
    }


    @Override
    public void apply(WallEditorView editor) {

        editor.tryShiftWall(overlay);
    }
}
