/*
 * Works out where the edges of two walls that share an end point should meet, so a corner can be
 * drawn between them. The wall-based constructor runs computeCorner. It asks buildCornerData for
 * each wall's direction and edge points as seen from the shared point, then measures the turn
 * between the walls. Based on that angle, the edge widths and several intersection tests, it picks
 * one branch of GeometryUtils routines that fill the four result points. When no branch finds a
 * corner, every getter returns null.
 */
package com.lansatec.predictive;

import android.util.Log;

public class CornerCalculator {
	/**
	 * Results read through the getters. Inside computeCorner, locals with the same names shadow
	 * these fields, so the fields are always written as this.firstCenter and this.secondCenter.
	 */
	private Point3 firstCenter;
	private Point3 secondCenter;
	private WallFootprint markerA;
	private WallFootprint markerB;
	private boolean ready = false;
	private Point3 firstPoint;
	private Point3 secondPoint;
	private Point3 thirdPoint;

	/**
	 * Only stores the given points and runs no geometry, so the getters return exactly these
	 * values.
	 */
	public CornerCalculator(Point3 firstStart, Point3 firstEnd, Point3 secondStart, Point3 secondEnd, Point3 referencePoint) {
		firstPoint = firstStart;
		firstCenter = firstEnd;
		secondPoint = secondStart;
		secondCenter = secondEnd;
		thirdPoint = referencePoint;
	}

	public CornerCalculator(WallFootprint wallA, WallFootprint wallB, Point3 referencePoint) {
		markerA = wallA;
		markerB = wallB;

		// If computeCorner throws, the exception is only logged. The fields keep whatever was
		// assigned before the throw, so callers must expect null or partly filled results.
		try {
			computeCorner(referencePoint);
		} catch (Exception ex) {
			Log.e("*NewCorner*", String.valueOf(ex.getMessage()));
		}

	}

	/**
	 * Wall A is built with isRightDirection true and wall B with false, so the two walls take
	 * opposite edges.
	 */
	private void computeCorner(Point3 referencePoint) {
		CornerData dataA = buildCornerData(markerA.getSegment(), referencePoint, true);
		CornerData dataB = buildCornerData(markerB.getSegment(), referencePoint, false);

		if (dataA == null || dataB == null) {
			return;
		}

		// The signed turn is moved into [0, 2π). For example, -π/2 becomes 3π/2, which reaches the
		// 1.5π test in the first branch.
		double totalAngle = GeometryUtils.signedAngle(dataA.offset, dataB.offset);
		if (totalAngle < 0) {
			totalAngle += (2 * Math.PI);
		}

		float widthA = markerA.getSegment().getWidth();
		float widthB = markerB.getSegment().getWidth();

		Point3 firstStart = dataA.start;
		Point3 firstCenter = dataA.center;
		Point3 firstCorner = dataA.corner;
		Point3 firstEnd = dataA.end;

		Point3 secondStart = dataB.start;
		Point3 secondCenter = dataB.center;
		Point3 secondCorner = dataB.corner;
		Point3 secondEnd = dataB.end;

		float firstArc = dataA.angle;
		float secondArc = dataB.angle;

		Point3 firstCircleCenter = GeometryUtils.arcCenter(firstStart, firstEnd, firstArc);
		double firstRadius = GeometryUtils.distanceBetween(firstCenter, firstCircleCenter);

		Point3 secondCircleCenter = GeometryUtils.arcCenter(secondStart, secondEnd, secondArc);
		double secondRadius = GeometryUtils.distanceBetween(secondCenter, secondCircleCenter);

		boolean found = false;

		// The branches are tried in order and the first match decides. A wide turn whose sweeps
		// don't intersect, or an edge that crosses the other wall's edge, gives no corner.
		if (totalAngle >= 1.5 * Math.PI
				&& !GeometryUtils.sweepIntersects(firstStart, firstCenter, firstCorner, secondStart, secondCenter, secondCorner, firstArc, secondArc, firstCircleCenter, secondCircleCenter, firstRadius, secondRadius)) {
			found = false;
		} else if (GeometryUtils.segmentsIntersect(firstEnd, firstCorner, secondStart, secondCenter) || GeometryUtils.segmentsIntersect(secondEnd, secondCorner, firstStart, firstCenter)) {
			found = false;
		} else if (widthA != widthB && (GeometryUtils.roundTo(totalAngle, 2) == GeometryUtils.roundTo(Math.PI, 2)
				|| (totalAngle > 1.9198621771937625
						&& GeometryUtils.arcSegmentsCross(firstStart, firstCenter, firstCorner, secondStart, secondCenter, secondCorner, widthA, widthB, firstArc, secondArc, firstCircleCenter,
								secondCircleCenter, firstRadius, secondRadius)))) {
			// These two fields use (-1, -1) as a sentinel. Any center that setArcPoints leaves
			// untouched is turned into null below.
			firstPoint = new Point3();
			secondPoint = new Point3();
			// (-1, -1) marks a center that was not set
			this.firstCenter = new Point3(-1, -1);
			this.secondCenter = new Point3(-1, -1);

			GeometryUtils.setArcPoints(firstPoint, this.firstCenter, secondPoint, this.secondCenter, firstStart, firstCenter, firstCorner, secondStart, secondCenter, secondCorner, widthA, widthB,
					firstArc, secondArc, firstCircleCenter, secondCircleCenter, firstRadius, secondRadius);

			if (this.firstCenter.getFloatX() == -1 && this.firstCenter.getFloatY() == -1) {
				this.firstCenter = null;
			}

			if (this.secondCenter.getFloatX() == -1 && this.secondCenter.getFloatY() == -1) {
				this.secondCenter = null;
			}

			found = true;
		} else if (GeometryUtils.roundTo(totalAngle, 2) == GeometryUtils.roundTo(Math.PI, 2)) {
			// A straight continuation, where the angle equals π to two decimals, simply uses each
			// wall's own edge point at the shared end. These are the local firstCenter and
			// secondCenter from the CornerData, not the fields.
			firstPoint = new Point3(firstCenter.getFloatX(), firstCenter.getFloatY());
			secondPoint = new Point3(secondCenter.getFloatX(), secondCenter.getFloatY());
			found = true;
		} else if ((!(totalAngle < 1.2217304763960306) || (totalAngle == 0 && (firstArc != 0 || secondArc != 0)))
				&& GeometryUtils.arcClearOfSegments(firstStart, firstCenter, firstCorner, secondStart, secondCenter, secondCorner, firstArc, secondArc, firstCircleCenter, secondCircleCenter, firstRadius,
						secondRadius, totalAngle)) {
			firstPoint = new Point3();
			secondPoint = new Point3();
			found = GeometryUtils.resolveArcPoint(firstPoint, secondPoint, firstStart, firstCenter, firstCorner, secondStart, secondCenter, secondCorner, firstArc, secondArc, firstCircleCenter,
					secondCircleCenter, firstRadius, secondRadius, totalAngle);
		} else if (totalAngle > Math.PI) {
			found = false;
		} else {
			firstPoint = new Point3();
			secondPoint = new Point3();
			this.firstCenter = new Point3();
			this.secondCenter = new Point3();
			GeometryUtils.splitArcPoints(firstPoint, this.firstCenter, secondPoint, this.secondCenter, firstCenter, secondCenter, widthA, widthB);
			found = true;
		}

		// Clears all four results together, so a caller never sees a mix of points from a failed
		// attempt.
		if (!found) {
			firstPoint = null;
			secondPoint = null;
			this.firstCenter = null;
			this.secondCenter = null;
		}
	}

	/**
	 * Writes the start and end points of one edge of the segment into the given out-parameters. It
	 * returns without doing anything if any argument is null.
	 */
	public static void computeLeftOffset(WallSegment segment, Point3 start, Point3 end) {
		if (segment == null || start == null || end == null) {
			return;
		}

		GeometryUtils.arcEndpoints(segment.getStart(), segment.getEnd(), (double) segment.getWidth(), segment.getEffectiveCurve(), start, null, end, null);
	}

	/**
	 * Same as computeLeftOffset, but passes the points in the other argument slots of
	 * arcEndpoints, so the opposite edge is filled.
	 */
	public static void computeRightOffset(WallSegment segment, Point3 start, Point3 end) {
		if (segment == null || start == null || end == null) {
			return;
		}

		GeometryUtils.arcEndpoints(segment.getStart(), segment.getEnd(), (double) segment.getWidth(), segment.getEffectiveCurve(), null, start, null, end);
	}

	public Point3 getFirstCenter() {
		return firstCenter;
	}

	public Point3 getSecondCenter() {
		return secondCenter;
	}

	public Point3 getFirstPoint() {
		return firstPoint;
	}

	public Point3 getSecondPoint() {
		return secondPoint;
	}

	/**
	 * Describes a wall as if walking away from referencePoint. start is the shared end and angle
	 * is the curve in that direction. center receives the chosen edge point at the shared end and
	 * corner the one at the far end. offset is the direction vector used for the turn measurement.
	 * The match against referencePoint uses Point3.equals, so it must be exact.
	 */
	public CornerData buildCornerData(WallSegment segment, Point3 referencePoint, boolean isRightDirection) {
		CornerData data = new CornerData();
		data.corner = new Point3();
		data.center = new Point3();
		data.offset = new Point3();
		Point3 center;

		if (segment != null) {
			double angle = segment.getEffectiveCurve();

			// An exact half-turn curve of ±π is moved 0.002 toward zero before it is used.
			if (angle == Math.PI) {
				angle -= 0.002f;
			} else if (angle == -Math.PI) {
				angle += 0.002f;
			}

			// When the shared point is the segment's end, the walk runs backward. The curve is
			// negated, and the edge helper is swapped relative to the forward case, so the same
			// side is kept relative to the walking direction.
			if (segment.getEnd().equals(referencePoint)) {
				data.start = new Point3(segment.getEnd().getFloatX(), segment.getEnd().getFloatY());
				data.end = new Point3(segment.getStart().getFloatX(), segment.getStart().getFloatY());
				data.angle = (float) (segment.getEffectiveCurve() * -1.0);

				angle = -data.angle == (float) Math.PI ? -data.angle - 0.002f : (-data.angle == (float) -Math.PI ? -data.angle + 0.002f : -data.angle);

				if (isRightDirection) {
					computeRightOffset(segment, data.corner, data.center);
				} else {
					computeLeftOffset(segment, data.corner, data.center);
				}
			} else if (segment.getStart().equals(referencePoint)) {
				data.start = new Point3(segment.getStart().getFloatX(), segment.getStart().getFloatY());
				data.end = new Point3(segment.getEnd().getFloatX(), segment.getEnd().getFloatY());
				data.angle = (float) segment.getEffectiveCurve();
				float adjustedAngle = data.angle == (float) Math.PI ? data.angle - 0.002f : (data.angle == (float) -Math.PI ? data.angle + 0.002f : data.angle);
				angle = -adjustedAngle;

				if (isRightDirection) {
					computeLeftOffset(segment, data.center, data.corner);
				} else {
					computeRightOffset(segment, data.center, data.corner);
				}
			}

			// For a curved wall, offset runs from center toward a point placed perpendicular to
			// the arc. For a straight wall, it is simply the edge vector from center to corner.
			if (angle != 0) {
				center = GeometryUtils.arcCenter(data.end, data.start, angle);
				Point3 offsetPoint = GeometryUtils.offsetPerpendicular(center, angle, data.center);
				data.offset.setX(offsetPoint.getFloatX() - data.center.getFloatX());
				data.offset.setY(offsetPoint.getFloatY() - data.center.getFloatY());
			} else {
				data.offset.setX(data.corner.getFloatX() - data.center.getFloatX());
				data.offset.setY(data.corner.getFloatY() - data.center.getFloatY());
			}
		}
		return data;
	}

	/**
	 * Per-wall scratch values that are passed from buildCornerData to computeCorner.
	 */
	private class CornerData {
		public Point3 start;
		public Point3 end;
		public Point3 offset;
		public Point3 corner;
		public float angle;
		public Point3 center;
	}

}
