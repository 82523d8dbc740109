/*
 * Contract for the strategies that WallStrategyFactory picks for a wall and one of its markers.
 */
package com.lansatec.predictive.Strategy;

import com.lansatec.predictive.MarkerEnum;
import com.lansatec.predictive.Wall;

public interface IWallStrategy {

    void separate(Wall currentWall, MarkerEnum currentMarker);

}
