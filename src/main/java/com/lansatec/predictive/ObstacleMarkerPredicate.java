/*
 * Predicate holding one WallSegment; test returns WallEditorView.matchesSnapshotId for it and a
 * WallPlanDatabase.WallSnapshot, throwing ClassCastException for other types.
 */
package com.lansatec.predictive;

import java.util.function.Predicate;

public final class ObstacleMarkerPredicate implements Predicate {
  public final WallSegment obstacle;
  public ObstacleMarkerPredicate(WallSegment obs) { this.obstacle = obs; }

  @Override
  public final boolean test(Object snapshot) { return WallEditorView.matchesSnapshotId(obstacle, (WallPlanDatabase.WallSnapshot) snapshot); }
}
