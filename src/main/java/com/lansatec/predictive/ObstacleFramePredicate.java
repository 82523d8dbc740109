/*
 * Predicate holding one WallSegment; test returns WallEditorView.matchesWall for it and the given
 * WallSegment, throwing ClassCastException otherwise.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class ObstacleFramePredicate implements Predicate {
  public final WallSegment obstacle;
  public ObstacleFramePredicate(WallSegment obs) { this.obstacle = obs; }

  @Override
  public final boolean test(Object segment) { return WallEditorView.matchesWall(obstacle, (WallSegment) segment); }
}
