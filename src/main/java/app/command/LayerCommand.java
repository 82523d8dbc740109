/*
 * Holds a wall segment and a marker type, and on apply asks the editor to unjoin that wall with
 * respect to that marker type.
 */
package app.command;

import com.lansatec.predictive.MarkerType;
import com.lansatec.predictive.WallEditorView;
import com.lansatec.predictive.WallSegment;

public class LayerCommand implements CommandApplier {
    private WallSegment wallLayer;
    private MarkerType target;

    /**
     * Both arguments are stored by reference as given, with no null checks or copying.
     */
    public LayerCommand(WallSegment wallLayer, MarkerType target) {
        this.wallLayer = wallLayer;
        this.target = target;
    }

    @Override
    public void apply(WallEditorView editor) {

        editor.unjoinWall(wallLayer, target);

    }
}
