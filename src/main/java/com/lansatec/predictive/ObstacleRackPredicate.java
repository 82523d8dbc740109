/*
 * Predicate holding one WallSegment; test returns WallEditorView.idEquals for it and the given
 * WallSegment, throwing ClassCastException otherwise.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class ObstacleRackPredicate implements Predicate {
  public final WallSegment obstacle;
  public ObstacleRackPredicate(WallSegment obs) { this.obstacle = obs; }

  @Override
  public final boolean test(Object segment) { return WallEditorView.idEquals(obstacle, (WallSegment) segment); }
}
