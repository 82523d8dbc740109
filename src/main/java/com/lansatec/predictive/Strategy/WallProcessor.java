/*
 * Asks WallStrategyFactory for a strategy when it is built and keeps the result, which can be null
 * when no case matches.
 */
package com.lansatec.predictive.Strategy;

import com.lansatec.predictive.MarkerEnum;
import com.lansatec.predictive.Wall;
import com.lansatec.predictive.WallView;

import java.util.List;

public class WallProcessor {

    private IWallStrategy strategy;

    public WallProcessor (Wall currentWall, MarkerEnum currentEnum, List<WallView> wallViews) {
        strategy = WallStrategyFactory.getStrategy(currentWall, currentEnum, wallViews);

    }
}
