/*
 * Stores getCopy of the given wall when built and passes it to the layout as the copy wall on
 * execute; a null wall stores null.
 */
package com.lansatec.predictive.wallCommand;

import com.lansatec.predictive.PredictiveLayout;
import com.lansatec.predictive.Wall;

public class CopyCommand implements Command {
    private Wall wall;

    public CopyCommand(Wall wall) {
        if (wall != null) {
            this.wall = wall.getCopy();
        }
    }

    @Override
    public void execute(PredictiveLayout layout) {
        layout.setCopyWall(wall);
    }
}
