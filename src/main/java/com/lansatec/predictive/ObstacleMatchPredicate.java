/*
 * Predicate holding one WallSegment; test returns WallEditorView.isSnapshotOf for it and a
 * WallPlanDatabase.WallSnapshot, throwing ClassCastException for other types.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class ObstacleMatchPredicate implements Predicate
{
  public final WallSegment obstacle;
  public ObstacleMatchPredicate(WallSegment obs) { this.obstacle = obs; }

  @Override
  public final boolean test(Object snapshot) { return WallEditorView.isSnapshotOf(obstacle, (WallPlanDatabase.WallSnapshot) snapshot); }
}
