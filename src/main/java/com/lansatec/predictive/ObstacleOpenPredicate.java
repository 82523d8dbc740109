/*
 * Predicate holding one WallSegment; test returns WallEditorView.sameGroup for it and the given
 * WallSegment, throwing ClassCastException otherwise.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class ObstacleOpenPredicate implements Predicate {
  public final WallSegment obstacle;
  public ObstacleOpenPredicate(WallSegment obs) { this.obstacle = obs; }

  @Override
  public final boolean test(Object segment) { return WallEditorView.sameGroup(obstacle, (WallSegment) segment); }
}
