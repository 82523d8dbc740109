/*
 * Predicate holding one WallSegment; test returns WallEditorView.hasSameId for it and the given
 * WallSegment, throwing ClassCastException otherwise.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class ObstacleLinkPredicate implements Predicate {
  public final WallSegment obstacle;
  public ObstacleLinkPredicate(WallSegment obs) { this.obstacle = obs; }

  @Override
  public final boolean test(Object segment) { return WallEditorView.hasSameId(obstacle, (WallSegment) segment); }
}
