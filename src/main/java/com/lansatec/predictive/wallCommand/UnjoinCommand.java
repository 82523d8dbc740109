/*
 * Holds a wall and one of its markers and, on execute, asks the layout to unjoin that wall at that
 * marker, passing both as given.
 */
package com.lansatec.predictive.wallCommand;

import com.lansatec.predictive.MarkerEnum;
import com.lansatec.predictive.PredictiveLayout;
import com.lansatec.predictive.Wall;

public class UnjoinCommand implements Command {
    private Wall wall;
    private MarkerEnum markerEnum;

    public UnjoinCommand(Wall wall, MarkerEnum markerEnum) {
        this.wall = wall;
        this.markerEnum = markerEnum;
    }

    @Override
    public void execute(PredictiveLayout layout) {
        layout.unjoin(wall,markerEnum);
    }
}
