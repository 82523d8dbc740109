/*
 * Asks the layout to duplicate the wall given when built; a null wall leaves the field null, and
 * that null reaches duplicateWall.
 */
package com.lansatec.predictive.wallCommand;

import com.lansatec.predictive.PredictiveLayout;
import com.lansatec.predictive.Wall;

public class DuplicateCommand implements Command {
    private Wall wall;

    public DuplicateCommand(Wall wall) {
        if (wall != null) {
            this.wall = wall;
        }
    }

    @Override
    public void execute(PredictiveLayout layout) {
        layout.duplicateWall(wall);
    }
}
