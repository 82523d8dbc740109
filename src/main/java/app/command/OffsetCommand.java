/*
 * Holds an x and y offset and on apply asks the editor to create a wall from its copy, shifted by
 * those offsets.
 */
package app.command;

import com.lansatec.predictive.WallEditorView;

public class OffsetCommand implements CommandApplier {
private float offsetY;
private float offsetX;

    public OffsetCommand(float offsetX,float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }


    @Override
    public void apply(WallEditorView editor) {

        // Arguments go in x then y order, matching the constructor, even though the fields are
        // declared y first.
        editor.createWallFromCopy(offsetX,offsetY);
    }
}
