package com.lansatec.predictive;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Every wall query here ignores children that are GONE or are not a WallView.
 */
public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {
    private float scaledSpacingDp;
    private float scale;
    private PredictiveLoader controller;
    private float centerX;
    private float centerY;
    /**
     * endX2 serves as x and endX as y of the stored end point, as in new Point3(endX2, endX).
     */
    private float endX;
    private float endX2;

    private ArrayList pendingWalls;

    private Point3 lastPoint;

    private enum EditMode { SHOW, EDITE, MARKER }

    /**
     * Collects walls lying wholly on target's segment (both ends, zero tolerance), leaving out
     * target itself and GONE or invalid views. For a curved target, walls curving the other way
     * are dropped, while straight walls are kept.
     */
    private List collectOverlappingWalls(WallSegment target) {
        List list = new ArrayList<>();
        LineSegment lineSeg = new LineSegment(target.getStart(), target.getEnd());

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (!(child instanceof WallView)) continue;

            WallView wallView = (WallView) child;

            WallSegment s = wallView.getWall();

            if(!isValidWallView(wallView)) continue;

            if (s.getUniqueId() == target.getUniqueId()) continue;
            if (!GeometryUtils.isOnSegmentPrecise(lineSeg, s.getStart(),0)
                    || !GeometryUtils.isOnSegmentPrecise(lineSeg, s.getEnd(), 0)) continue;

            if (target.getCurveAngle() != 0) {
                if (s.getCurveAngle() > 0 && target.getCurveAngle() < 0) continue;
                if (s.getCurveAngle() < 0 && target.getCurveAngle() > 0) continue;
            }

            list.add(s);
        }

        return list;
    }

    /**
     * Collects walls whose two ends both coincide with ends of target, in either order, plus the
     * overlapping walls, each added once. Racks are skipped in the first pass but not in the
     * overlap pass.
     */
    private List collectConnectedWalls2(WallSegment target) {
        List list = new ArrayList<>();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (!(child instanceof WallView)) continue;

            WallView wallView = (WallView) child;
            if (wallView.getWall() == null || wallView.getWall().getUniqueId() == target.getUniqueId())
                continue;

            WallSegment s = wallView.getWall();
            if(s.getType() == MaterialKinds.RACK) continue;
            if ((!s.getStart().equals(target.getStart()) && !s.getStart().equals(target.getEnd()))
                    || (!s.getEnd().equals(target.getStart()) && !s.getEnd().equals(target.getEnd())))
                continue;

            if (target.getCurveAngle() != 0) {
                if (s.getCurveAngle() > 0 && target.getCurveAngle() < 0) continue;
                if (s.getCurveAngle() < 0 && target.getCurveAngle() > 0) continue;
            }

            list.add(s);
        }

        List overlapping = collectOverlappingWalls(target);
        for (Object o : overlapping) {
            // contains relies on WallSegment equality, not on unique id.
            if (!list.contains((WallSegment) o))
                list.add((WallSegment) o);
        }

        return list;
    }

    /**
     * Only plays a long-press haptic pulse. FLAG_IGNORE_GLOBAL_SETTING makes it play even when
     * haptics are off in system settings.
     */
    private void clearSelection() {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * For each wall joined at either end of w, drops remove from that wall's join list at the
     * shared point, unless that point is also an end of remove. Joined walls are looked up again
     * by id, so ones no longer found among the children are skipped.
     */
    private void removeWallFromNeighbors(WallSegment w, WallSegment remove) {
        if (w.getJoinedWalls() == null) return;

        if (w.getJoinedWalls().get(w.getStart()) != null) {
            // The ids are collected in full first, so the removeIf calls below never run while
            // this stream is still being read.
            List<Integer> list = (List<Integer>) (List) ((ArrayList) w.getJoinedWalls().get(w.getStart())).stream()
                    .map(joined -> ((WallSegment) joined).getUniqueId()).collect(Collectors.toList());
            for (Integer id : list) {
                WallSegment joinedWall = getWallById(id.intValue());
                if (joinedWall != null) {
                    Point3 startPoint;
                    // If w's start does not match the joined wall's start, the joined wall's end
                    // is used without a further check.
                    if (w.getStart().equals(joinedWall.getStart()))
                        startPoint = joinedWall.getStart();
                    else
                        startPoint = joinedWall.getEnd();

                    // Membership is tested with contains, but removal goes by unique id, so every
                    // entry with remove's id is dropped.
                    if (joinedWall.getJoinedWalls() != null && ((ArrayList) joinedWall.getJoinedWalls().get(startPoint)).contains(remove)
                            && !startPoint.equals(remove.getStart()) && !startPoint.equals(remove.getEnd())) {
                        ((ArrayList) joinedWall.getJoinedWalls().get(startPoint))
                                .removeIf(joined -> ((WallSegment) joined).getUniqueId() == remove.getUniqueId());
                    }
                }
            }
        }

        if (w.getJoinedWalls().get(w.getEnd()) != null) {
            List<Integer> list2 = (List<Integer>) (List) ((ArrayList) w.getJoinedWalls().get(w.getEnd())).stream()
                    .map(joined -> ((WallSegment) joined).getUniqueId()).collect(Collectors.toList());
            for (Integer id2 : list2) {
                WallSegment joinedWall = getWallById(id2.intValue());
                if (joinedWall != null) {
                    Point3 endPoint;
                    if (w.getEnd().equals(joinedWall.getStart()))
                        endPoint = joinedWall.getStart();
                    else
                        endPoint = joinedWall.getEnd();

                    if (joinedWall.getJoinedWalls() != null && ((ArrayList) joinedWall.getJoinedWalls().get(endPoint)).contains(remove)
                            && !endPoint.equals(remove.getStart()) && !endPoint.equals(remove.getEnd())) {
                        ((ArrayList) joinedWall.getJoinedWalls().get(endPoint))
                                .removeIf(joined -> ((WallSegment) joined).getUniqueId() == remove.getUniqueId());
                    }
                }
            }
        }
    }

    /**
     * Finds the nearest foot of point projected onto another visible, valid, straight wall whose
     * footprint contains the point. Returns null when target or point is null, target is blank, or
     * nothing qualifies. The result carries the matched wall's unique id through setSide.
     */
    private GeometryUtils.ProjectionResult findNearestProjection(WallSegment target, Point3 point) {
        if (target == null || target.isBlank() || point == null) return null;

        ArrayList<GeometryUtils.ProjectionResult> results = new ArrayList<>();

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (!(child instanceof WallView)) continue;

            WallView wallView = (WallView) child;

            if(!isValidWallView(wallView)) continue;

            if (wallView.getWall().getCurveAngle() != 0 || wallView.getWall().getUniqueId() == target.getUniqueId())
                continue;

            WallSegment w = wallView.getWall();
            // Walls that end exactly at point are not candidates.
            if (w.getStart().equals(point) || w.getEnd().equals(point)) continue;

            if (!containsPoint(w.getGeometry(), point.getX(), point.getY()))
                continue;

            GeometryUtils.ProjectionResult projection = GeometryUtils.projectPointOntoSegment(
                    point.getX(),
                    point.getY(),
                    w.getStart().getX(),
                    w.getStart().getY(),
                    w.getEnd().getX(),
                    w.getEnd().getY()
            );

            double distStart = GeometryUtils.distanceToPoint(w.getStart(), projection.getFootX(), projection.getFootY());
            double distEnd = GeometryUtils.distanceToPoint(w.getEnd(), projection.getFootX(), projection.getFootY());

            // Projections that land on an end point of the wall are skipped
            if (GeometryUtils.isNearlyOne((float) distStart, getScaleZonePx())
                    || GeometryUtils.isNearlyOne((float) distEnd, getScaleZonePx()))
                continue;

            results.add(projection);
            projection.setSide(w.getUniqueId());
        }

        if (results.isEmpty()) return null;

        GeometryUtils.ProjectionResult nearest = new GeometryUtils.ProjectionResult(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        for (GeometryUtils.ProjectionResult p : results) {
            // Strict less-than keeps the first of equally near results in child order.
            if (p.getDistance() < nearest.getDistance())
                nearest = p;
        }

        return nearest;
    }

    private MarkerType getMarkerAt(WallView view, float x, float y) {
        MarkerType markerType = MarkerType.NOMARKER;
        // Returns NOMARKER when the view or its marker points are null.
        if (view == null || view.getMarkerPoints() == null) return markerType;

        return view.getMarkerPoints().findMarker(x, y);
    }

    private Point3[] computeWallEndpoints(WallProperties wallProperties, boolean isChange, boolean forceSet) {
        Point3[] endPoint = new Point3[2];

        float scaledWidth = controller.getScaleZonePx() * getScaleZonePx();
        float scaledHeight = controller.getScaleZoneRatio() * getScaleZonePx();

        float predictiveWidth = getPredictiveWidth() / scale;
        float predictiveHeight = getPredictiveHeight() / scale;

        // An existing wall keeps its end points and only gets them adjusted. The layout below
        // applies to blank walls only.
        WallSegment w = getWallById(wallProperties.wallIndex);
        if (!w.isBlank()) {
            endPoint[0] = w.getStart();
            endPoint[1] = w.getEnd();
            return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
        }

        float displacementAdjust = getDistanceBetweenWalls();
        float displacementDown = getShiftDownWalls();

        if (wallProperties.selected) clearEditing();

        // -1E07F marks an end coordinate that has not been set
        float left;
        float top;
        // Horizontal walls anchor at the scaled centerX. When the stored end y is set and equals
        // centerY, top takes the scaled centerY. Otherwise left takes the scaled stored end x and
        // top keeps the raw stored end y.
        if (wallProperties.orientation == WallProperties.Orientation.HORIZONTAL) {
            left = centerX / scale;
            top = endX;
            if (endX != -1E07F && centerY == endX)
                top = centerY / scale;
            else
                left = endX2 / scale;
        } else if (wallProperties.orientation == WallProperties.Orientation.VERTICAL) {
            top = centerY / scale;
            left = endX2;
            if (endX2 != -1E07F && centerX == endX2)
                left = centerX / scale;
            else
                top = endX / scale;
        } else {
            top = endX;
            if (endX == -1E07F && centerY == endX) {
                top = centerY / scale;
                left = centerX / scale;
            } else {
                left = endX2;
            }
        }

        // This is zone units per length unit, rounded to 6 decimals. With getScaleZonePx() of 250
        // it is 2.5, so a height of 40 gives a scaledLength of 100.
        float scaledBottom = GeometryUtils.roundToFloat(getScaleZonePx()/100f, 6);
        float scaledLength = wallProperties.height * scaledBottom;
        if (wallProperties.orientation == WallProperties.Orientation.UNKNOWN || 
                (Math.abs(wallProperties.offsetEnd) != 0 && Math.abs(wallProperties.offsetEnd) != 90 && Math.abs(wallProperties.offsetEnd) != 180)) {
            // offsetEnd is an angle in degrees. The start lies half the length back from (left,
            // top) along that angle, so the wall is centred there. For example, left 200, top 150
            // and scaledLength 100 at 60° give a start of (175, 106.7).
            if (!(left - Math.cos(Math.toRadians(wallProperties.offsetEnd)) * scaledLength / 2 < 0)
                    && !(top - scaledLength * Math.sin(Math.toRadians(wallProperties.offsetEnd)) / 2 < 0)) {
                float p2X = (float) (left - scaledLength * Math.cos(Math.toRadians(wallProperties.offsetEnd)) / 2);
                float p2Y = (float) (top - scaledLength * Math.sin(Math.toRadians(wallProperties.offsetEnd)) / 2);

                if (forceSet) {
                    // With forceSet the stored end is placed offsetStart × scaledBottom from the
                    // start along the same angle, not scaledLength from it.
                    endX = (float) (p2Y + (wallProperties.offsetStart * Math.sin(Math.toRadians(wallProperties.offsetEnd)) * scaledBottom));
                    endX2 = (float) (p2X + (wallProperties.offsetStart * Math.cos(Math.toRadians(wallProperties.offsetEnd)) * scaledBottom));
                }

                endPoint[0] = new Point3(p2X, p2Y);
                endPoint[1] = new Point3(endX2, endX);
                return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
            }

            // The wall would start outside the zone: lay it out with the angle turned by 180 degrees,
            // then lay it out again from the resulting end point with the original angle
            endPoint[0] = new Point3(left, top);
            wallProperties.offsetEnd -= 180;
            endPoint[1] = new Point3(endX2, endX);
            Point3[] reversed = adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
            reversed[0] = reversed[1];
            reversed[1] = new Point3(endX2, endX);
            // Restores the caller's angle, so only the first adjustEndpoints call sees the turned
            // value.
            wallProperties.offsetEnd += 180;
            return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, reversed);
        }

        if (wallProperties.orientation == WallProperties.Orientation.VERTICAL) {
            if (forceSet) {
                // The stored end x is taken from left before the clamp below, so clamping does not
                // move it.
                endX2 = left + wallProperties.offsetStart * scaledBottom + displacementAdjust;
                endX += displacementDown;
            }

            float px = 0;
            if (wallProperties.type == MaterialKinds.DOOR || wallProperties.type == MaterialKinds.WINDOW)
                px = AppUtils.dpToPx(this.getContext(), 1);

            // Keeps left at least offsetStart / 2 zone units inside both side edges, plus 1 dp for
            // doors and windows.
            if ((left - wallProperties.offsetStart / 2 * scaledBottom) < 0) {
                left = px + wallProperties.offsetStart / 2 * scaledBottom;
            } else if (left + wallProperties.offsetStart / 2 * scaledBottom > scaledWidth) {
                left = scaledWidth - wallProperties.offsetStart / 2 * scaledBottom - px;
            }

            // True when top is in the lower half of the zone, since view y grows downward.
            boolean inMiddleWall = (top > scaledHeight / 2);
            if (GeometryUtils.isNearlyOne(scaledLength, getScaleZonePx())) {
                scaledLength = predictiveHeight;
            } else if (scaledLength > scaledHeight) {
                // When the wall is longer than the zone, its start is pinned to the top edge and
                // the rest of the layout is left to adjustEndpoints.
                endPoint[0] = new Point3(left, 0);
                endPoint[1] = new Point3(endX2, endX);
                return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
            }

            if (inMiddleWall) {
                if (scaledLength / 2 <= predictiveHeight / 2 && top + scaledLength / 2 < scaledHeight) {
                    endPoint[0] = new Point3(left, top - scaledLength / 2);
                } else if (scaledLength / 2 <= predictiveHeight / 2 && top + scaledLength / 2 > scaledHeight) {
                    float adjP1 = top - predictiveHeight / 2;
                    if (adjP1 < 0) adjP1 = 0;

                    endPoint[0] = new Point3(left, adjP1);
                    wallProperties.height = scaledLength > predictiveHeight / 2 ? (scaledHeight - (top - predictiveHeight / 2)) / scaledBottom : scaledLength / scaledBottom;
                }
            } else {
                if (scaledLength / 2 <= predictiveHeight / 2 && top - scaledLength / 2 > 0) {
                    endPoint[0] = new Point3(left, top - scaledLength / 2);
                } else if (scaledLength / 2 <= predictiveHeight / 2 && top - scaledLength / 2 < 0) {
                    endPoint[0] = new Point3(left, 0);
                    wallProperties.height = scaledLength > predictiveHeight / 2 ? (top + predictiveHeight / 2) / scaledBottom : scaledLength / scaledBottom;
                }
            }
        } else {
            float py = 0;
            if (wallProperties.type == MaterialKinds.DOOR || wallProperties.type == MaterialKinds.WINDOW)
                py = AppUtils.dpToPx(this.getContext(), 1);

            if ((top - wallProperties.offsetStart / 2 * scaledBottom) < 0) {
                top = py + wallProperties.offsetStart / 2 * scaledBottom;
            } else if (top + wallProperties.offsetStart / 2 * scaledBottom > scaledHeight) {
                top = scaledHeight - wallProperties.offsetStart / 2 * scaledBottom - py;
            }

            if (forceSet) {
                // Here top has already been clamped, so the stored end y follows the clamped
                // value.
                endX = top + (wallProperties.offsetStart * scaledBottom) + displacementAdjust;
                endX2 += displacementDown;
            }

            // True when left is in the right half of the zone.
            boolean inLeftWall = (left > scaledWidth / 2);
            if (GeometryUtils.isNearlyOne(scaledLength, getScaleZonePx())) {
                scaledLength = predictiveWidth;
            } else if (scaledLength > scaledWidth) {
                endPoint[0] = new Point3(0, top);
                endPoint[1] = new Point3(endX2, endX);
                return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
            }

            if (inLeftWall) {
                if (scaledLength / 2 <= predictiveWidth / 2 && left + scaledLength / 2 < scaledWidth) {
                    endPoint[0] = new Point3(left - scaledLength / 2, top);
                } else if (scaledWidth - left + predictiveWidth / 2 > scaledLength) {
                    // When half the wall does not fit to the right of left, the wall is laid flush
                    // to the right edge with its full length. For example, scaledWidth 400, left
                    // 350 and scaledLength 120 give a wall from 280 to 400.
                    if (scaledLength / 2 > scaledWidth - left) {
                        endPoint[0] = new Point3(left - (scaledLength - (scaledWidth - left)), top);
                        endPoint[1] = new Point3(scaledWidth, top);
                    } else {
                        endPoint[0] = new Point3(left - predictiveWidth / 2, top);
                        endPoint[1] = new Point3(endPoint[0].getX() + scaledLength, top);
                    }

                    if (isChange) wallProperties.height = scaledLength / scaledBottom;
                } else {
                    endPoint[0] = new Point3(left - predictiveWidth / 2, top);
                    endPoint[1] = new Point3(scaledWidth, top);
                }
            } else {
                if (scaledLength / 2 <= predictiveWidth / 2 && left - scaledLength / 2 > 0) {
                    endPoint[0] = new Point3(left - scaledLength / 2, top);
                } else if (scaledLength / 2 <= predictiveWidth / 2 && left - scaledLength / 2 < 0) {
                    // The start is clipped to the left edge. A length over half the predictive
                    // width shrinks to left + predictiveWidth / 2.
                    endPoint[0] = new Point3(0, top);
                    if (scaledLength > predictiveWidth / 2) scaledLength = left + predictiveWidth / 2;
                    if (isChange) wallProperties.height = scaledLength / scaledBottom;
                }
            }
        }

        // Without isChange the end is always replaced by the stored (endX2, endX) and adjusted. If
        // no branch set a start, the array is returned unadjusted with a null start. With isChange
        // and both points set, it is returned without adjustEndpoints.
        if (!isChange) endPoint[1] = null;
        if (endPoint[0] != null && endPoint[1] == null) {
            endPoint[1] = new Point3(endX2, endX);
            return adjustEndpoints(scaledWidth, scaledHeight, wallProperties, endPoint);
        }
        return endPoint;
    }

    /**
     * Returns a join code for wall. It is 0 when nothing matches or when the marker is not MIDDLE,
     * FIRST or SECOND. Checks run in a fixed priority and the first hit wins, so reordering them
     * changes the code.
     */
    private int classifyWallJoin(WallSegment wall, MarkerType markerPoint) {
        int result = 0;

        if (markerPoint == MarkerType.MIDDLE) {
            boolean cursorExtensionActive = false;
            // Only tried for a straight wall with no joins at either end.
            if (wall.getCurveAngle() == 0 && wall.getJoinedWalls().get(wall.getStart()) == null && wall.getJoinedWalls().get(wall.getEnd()) == null) {
                Point3 start = new Point3();
                Point3 end = new Point3();
                // start and end are read after the call. A coordinate of exactly 0 in either of
                // them counts as no match.
                cursorExtensionActive = findWallAtPoint(wall, start, end, markerPoint) != null
                        && start.getX() != 0 && start.getY() != 0 && end.getX() != 0 && end.getY() != 0;
            }

            if (cursorExtensionActive) {
                result = 1;
            } else {
                GeometryUtils.ProjectionResult p1Projection = findNearestProjection(wall, wall.getStart());
                GeometryUtils.ProjectionResult p2Projection = findNearestProjection(wall, wall.getEnd());

                if (p1Projection != null && p2Projection != null)
                    result = GeometryUtils.roundTo(p1Projection.getDistance(), 2) <= GeometryUtils.roundTo(p2Projection.getDistance(), 2) ? 2 : 3;
                else if (p1Projection != null)
                    result = 2;
                else if (p2Projection != null)
                    result = 3;
                else {
                    WallSegment w = findAdjacentWall(wall);
                    if (w != null) {
                        result = 8;
                    } else {
                        WallSegment w4 = findWallToJoin(wall);
                        if (w4 != null) {
                            result = 10;
                        } else {
                            WallSegment w3 = findConnectableWall(wall);
                            if (w3 != null) {
                                result = 11;
                            } else {
                                WallSegment w2 = findConnectedWall(wall);
                                if (w2 != null) {
                                    result = 7;
                                } else {
                                    w = findJoinableWall(wall);
                                    if (w != null) {
                                        result = 5;
                                    } else if (!collectConnectedWalls2(wall).isEmpty()) {
                                        result = 4;
                                    } else {
                                        WallSegment w5 = findPerpendicularWall(wall);
                                        if (w5 != null)
                                            result = 9;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else if (markerPoint == MarkerType.FIRST || markerPoint == MarkerType.SECOND) {
            double x, y;
            if (markerPoint == MarkerType.FIRST) {
                x = wall.getStart().getX();
                y = wall.getStart().getY();
            } else {
                x = wall.getEnd().getX();
                y = wall.getEnd().getY();
            }

            // An end marker that snaps to a wall gives the same codes as a projection from the
            // middle marker: 2 for the start, 3 for the end.
            WallSegment w = snapToNearestWall(wall, new Point3(x, y));
            if (w != null) {
                result = markerPoint == MarkerType.FIRST ? 2 : 3;
            } else {
                WallSegment w2 = findJoinableWall(wall);

                if (w2 != null) {
                    result = 5;
                } else {
                    List l = collectConnectedWalls2(wall);

                    if (!l.isEmpty()) {
                        result = 4;
                    } else {
                        List l2 = findCrossingWalls(wall);

                        if (!l2.isEmpty())
                            result = 6;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A wall without a footprint contains no point.
     */
    private boolean containsPoint(WallFootprint footprint, double x, double y) {
        if (footprint == null) return false;

        return footprint.contains(x, y);
    }
}
