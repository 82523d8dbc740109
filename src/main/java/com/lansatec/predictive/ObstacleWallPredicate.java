/*
 * Predicate holding one WallSegment; test returns WallEditorView.isSameWallId for it and the given
 * WallSegment, throwing ClassCastException otherwise.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class ObstacleWallPredicate implements Predicate {
  public final WallSegment obstacle;
  public ObstacleWallPredicate(WallSegment obs) { this.obstacle = obs; }

  @Override
  public final boolean test(Object segment) { return WallEditorView.isSameWallId(obstacle, (WallSegment) segment); }
}
