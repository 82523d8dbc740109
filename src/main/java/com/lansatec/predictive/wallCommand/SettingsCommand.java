/*
 * Opens the model's wall dialog for the wall given when built; a null wall leaves the field null
 * and is passed on.
 */
package com.lansatec.predictive.wallCommand;

import com.lansatec.predictive.PredictiveLayout;
import com.lansatec.predictive.Wall;

public class SettingsCommand implements Command {
    private Wall wall;

    public SettingsCommand(Wall wall) {
        if (wall != null) {
            this.wall = wall;
        }
    }

    @Override
    public void execute(PredictiveLayout layout) {
        layout.getModel().showWallDialog(wall);
    }
}
