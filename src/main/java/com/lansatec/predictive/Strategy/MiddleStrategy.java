/*
 * IWallStrategy implementation for a wall's MIDDLE marker, taking the wall and the marker in
 * separate.
 */
package com.lansatec.predictive.Strategy;

import com.lansatec.predictive.MarkerEnum;
import com.lansatec.predictive.Wall;

public class MiddleStrategy implements IWallStrategy{

    @Override
    public void separate(Wall currentWall, MarkerEnum currentMarker) {

    }
}
