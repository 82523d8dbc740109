/*
 * Chooses the IWallStrategy for a wall and one of its markers. A FIRST marker is checked at the
 * wall's start point and a SECOND marker at its end point, using FloatMathHelper over wallViews;
 * if another wall ends there, FirstStrategy or SecondStrategy is returned. Every other path
 * returns null, so callers must handle a null strategy.
 */
package com.lansatec.predictive.Strategy;

import com.lansatec.predictive.FloatMathHelper;
import com.lansatec.predictive.MarkerEnum;
import com.lansatec.predictive.Wall;
import com.lansatec.predictive.WallView;

import java.util.List;

public class WallStrategyFactory {

    public static IWallStrategy getStrategy(Wall currentWall, MarkerEnum currentMarker, List<WallView> wallViews) {
        IWallStrategy result = null;
        if (currentMarker == MarkerEnum.FIRST || currentMarker == MarkerEnum.SECOND) {
            // Look for another wall ending on the dragged end point
            if (FloatMathHelper.findWallWithEndPointOn(currentWall,
                    currentMarker == MarkerEnum.FIRST ? currentWall.getStartPoint() : currentWall.getEndPoint(),
                    wallViews) != null) {
                if (currentMarker == MarkerEnum.FIRST) {
                    return new FirstStrategy();
                } else {
                    return new SecondStrategy();
                }
            }
        }
        // MIDDLE is handled only after the end-point check, which runs solely for FIRST and
        // SECOND.
        if (currentMarker == MarkerEnum.MIDDLE) {
            return null;
        }
        // Reached by FIRST or SECOND markers with no wall at their point, and by any other marker
        // value, null included.
        if (wallsIntersect(currentWall, currentMarker, wallViews)) {
            return null;
        }

        if (wallsOverlay(currentWall, currentMarker, wallViews)) {
            return null;
        }

        // result stays null from its declaration, so falling through here returns null.
        return result;
    }

    private static boolean wallsIntersect(Wall currentWall, MarkerEnum currentMarker, List<WallView> wallViews) {

        return false;
    }

    private static boolean wallsOverlay(Wall currentWall, MarkerEnum currentMarker, List<WallView> wallViews) {


        return false;
    }
}
