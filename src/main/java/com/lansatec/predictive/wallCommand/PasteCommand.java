/*
 * Records a touch position when built and, on execute, asks the layout to paste at those x and y
 * coordinates.
 */
package com.lansatec.predictive.wallCommand;

import com.lansatec.predictive.PredictiveLayout;

public class PasteCommand implements Command {

    private float touchX;
    private float touchY;

    public PasteCommand(float touchX, float touchY) {
        this.touchX = touchX;
        this.touchY = touchY;
    }

    @Override
    public void execute(PredictiveLayout layout) {
        layout.pasteWall(touchX, touchY);
    }
}
