/*
 * Deletes the layout's active wall, then calls setMovedWall on the main interface of the layout's
 * model, in that order.
 */
package com.lansatec.predictive.wallCommand;

import com.lansatec.predictive.PredictiveLayout;
import com.lansatec.predictive.Wall;

public class DeleteCommand implements Command {
    private Wall wall;

    public DeleteCommand(Wall wall) {
        this.wall = wall;
    }

    @Override
    public void execute(PredictiveLayout layout) {
        layout.delActiveWall();
        layout.getModel().getMainInterface().setMovedWall();
    }
}
