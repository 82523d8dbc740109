/*
 * Strategy that WallStrategyFactory returns when a wall's SECOND marker, its end point, lands on
 * another wall's end point.
 */
package com.lansatec.predictive.Strategy;

import com.lansatec.predictive.MarkerEnum;
import com.lansatec.predictive.Wall;

public class SecondStrategy implements IWallStrategy{

    @Override
    public void separate(Wall currentWall, MarkerEnum currentMarker) {

    }
}
