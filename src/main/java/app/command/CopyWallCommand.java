/*
 * Keeps its own copy of a wall segment, taken at construction, and on apply hands that copy to the
 * editor as its copy wall.
 */
package app.command;

import com.lansatec.predictive.WallEditorView;
import com.lansatec.predictive.WallSegment;

public class CopyWallCommand implements CommandApplier {
    private WallSegment wall;


    /**
     * With a null segment no copy is made, so apply passes null to setCopyWall.
     */
    public CopyWallCommand(WallSegment segment) {
        if (segment != null)
            wall = segment.copy();

    }

    @Override
    public void apply(WallEditorView editor) {
        editor.setCopyWall(wall);
    }
}
