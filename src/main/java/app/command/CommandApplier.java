/*
 * Defines the single operation each command performs against a wall editor view.
 */
package app.command;

import com.lansatec.predictive.WallEditorView;

public interface CommandApplier {

    void apply(WallEditorView editor);
}
