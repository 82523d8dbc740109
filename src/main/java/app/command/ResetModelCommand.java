/*
 * On apply, resets the editor's state first and only then reads the material of the selected item
 * from the editor's model.
 */
package app.command;

import com.lansatec.predictive.WallEditorView;
import com.lansatec.predictive.WallSegment;

public class ResetModelCommand implements CommandApplier {
    private WallSegment model;

    public ResetModelCommand(WallSegment model) {
        this.model = model;
    }

    @Override
    public void apply(WallEditorView editor) {
        // Runs before the model read, so the selection read below reflects the state after the
        // reset.
        editor.resetState();
        editor.getModel().getSelected().getMaterial();

    }

}
