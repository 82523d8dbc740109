/*
 * Holds a wall segment and on apply passes it to applyOverlay on the model the editor returns from
 * getModel.
 */
package app.command;

import com.lansatec.predictive.WallEditorView;
import com.lansatec.predictive.WallSegment;

public class ModelOverlayCommand implements CommandApplier {
    private WallSegment modelOverlay;

    public ModelOverlayCommand(WallSegment modelOverlay) {

        // The segment is kept by reference, not copied, so changes made to it after construction
        // are what applyOverlay sees.
        if (modelOverlay  != null)
        this.modelOverlay = modelOverlay;
    }


    @Override
    public void apply(WallEditorView editor) {

        editor.getModel().applyOverlay(modelOverlay);
    }
}
