/*
 * Plane geometry for walls that are straight segments or circular arcs, each arc given by its end
 * points and a signed curve angle in radians. Small pieces such as distanceBetween, bearing,
 * roundTo, lineCircleIntersections, isOnSegment and isOnSameSide are combined by larger tests such
 * as sweepIntersects, arcClearOfSegments and arcTouchesSegment to decide whether two walls' edges
 * or arcs meet. Several methods return their results by writing into Point3 objects that the
 * caller passes in. A point at (0, 0), or one made with no arguments, is used by several methods
 * to mean no result. The class keeps no state, and arcFitsWithin and findArcAngle use Android
 * Path, RectF and Region to test whether an arc's bounds fit inside a box.
 */
package com.lansatec.predictive;

import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;

/**
 * Geometry helpers for points, line segments and arcs.
 */
public abstract class GeometryUtils {

    /**
     * Of the two intersection points of two circles, returns the one nearer to the given point.
     */
    public static Point3 nearerCircleIntersection(Point3 circCenter1, double radius1, Point3 circCenter2, double radius2, Point3 line1) {
        // Identical centers return the first center at once, which also avoids dividing by a zero
        // distance below.
        if (circCenter1.equals(circCenter2)) return circCenter1;
        double dist = distanceBetween(circCenter1, circCenter2);
        // distA is the distance from circCenter1, along the line between the centers, to the
        // midpoint of the common chord. Example: centers (0,0) and (6,0) with both radii 5 give
        // dist 6 and distA = (25 - 25 + 36) / 12 = 3.
        double distA = (radius1 * radius1 - radius2 * radius2 + dist * dist) / (2 * dist);
        // hSquared is the squared half-length of the chord. It is negative when the circles are
        // too far apart or one lies inside the other. In the example it is 25 - 9 = 16, so h = 4.
        double hSquared = radius1 * radius1 - distA * distA;
        if (hSquared >= 0) {
            double h = Math.sqrt(hSquared);
            // p2 starts as the vector between the centers, built from float coordinates, and is
            // then scaled so that p3 lands on the chord midpoint, (3, 0) in the example.
            Point3 p2 = new Point3(circCenter2.getFloatX() - circCenter1.getFloatX(),
                    circCenter2.getFloatY() - circCenter1.getFloatY());
            p2.scale(distA / dist);
            Point3 p3 = new Point3(circCenter1.getX() + p2.getX(), circCenter1.getY() + p2.getY());
            double ratio = h / dist;
            // n1 and n2 step h from the chord midpoint along the two perpendiculars to the line
            // between the centers. The example gives n1 = (3, -4) and n2 = (3, 4).
            Point3 n1 = new Point3(p3.getX() + (circCenter2.getY() - circCenter1.getY()) * ratio,
                    p3.getY() - (circCenter2.getX() - circCenter1.getX()) * ratio);
            Point3 n2 = new Point3(p3.getX() - (circCenter2.getY() - circCenter1.getY()) * ratio,
                    p3.getY() + ratio * (circCenter2.getX() - circCenter1.getX()));
            double d1 = distanceBetween(n1, line1);
            double d2 = distanceBetween(n2, line1);
            // When both points are equally far from line1, n2 is returned.
            return d1 < d2 ? n1 : n2;
        }
        // Circles that do not meet return (0, 0), which isEmptyPoint reads as no point.
        return new Point3(0, 0);
    }

    /**
     * Intersection of two infinite lines.
     */
    public static Point3 lineIntersection(Point3 a1, Point3 a2, Point3 b1, Point3 b2) {
        double x1 = a1.getX(), y1 = a1.getY(), x2 = a2.getX(), y2 = a2.getY();
        double x3 = b1.getX(), y3 = b1.getY(), x4 = b2.getX(), y4 = b2.getY();
        // det1 and det2 are the cross products of each line's two points, as the two-line
        // determinant formula needs, and both coordinates share one denominator.
        double det1 = x1 * y2 - y1 * x2;
        double det2 = x3 * y4 - y3 * x4;
        // Parallel or coincident lines make the denominator zero, so the double division gives
        // infinite or NaN coordinates instead of throwing. Example: (0,0)-(2,2) against
        // (0,2)-(2,0) gives denominator -8 and the point (1, 1).
        double x = (det1 * (x3 - x4) - (x1 - x2) * det2) / ((x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4));
        double y = (det1 * (y3 - y4) - det2 * (y1 - y2)) / ((x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4));
        return new Point3(x, y);
    }

    /**
     * Intersection of two line segments.
     */
    public static Point3 segmentIntersection(Point3 a1, Point3 a2, Point3 b1, Point3 b2) {
        // The call tests whether the line through b1 and b2 crosses the bounded segment from a1 to
        // a2, so the a side is checked before any point is computed.
        if (GeometryUtils.lineCrossesSegment(a1, a2, b1, b2)) {
            Point3 intPoint = GeometryUtils.lineIntersection(a1, a2, b1, b2);
            // A crossing that matches b1 or b2 at 12 places is not reported; the no-argument
            // Point3 signals no intersection.
            if (intPoint.equalsAtPrecision(b1, 12) || intPoint.equalsAtPrecision(b2, 12)) return new Point3();
            // The b side is then checked with isOnSegment at two decimal places.
            return GeometryUtils.isOnSegment(new LineSegment(b1, b2), intPoint) ? intPoint : new Point3();
        } else return new Point3();
    }

    /**
     * Whether two infinite lines intersect within both segments.
     */
    public static boolean segmentsIntersect(Point3 a1, Point3 a2, Point3 b1, Point3 b2) {
        // There is no parallel check; the unbounded intersection is tested against both segments
        // at two decimal places.
        Point3 intPoint = lineIntersection(a1, a2, b1, b2);
        return GeometryUtils.isOnSegment(new LineSegment(a1, a2), intPoint)
                && GeometryUtils.isOnSegment(new LineSegment(b1, b2), intPoint);
    }

    /**
     * Whether two walls' swept areas intersect (arc or line).
     */
    public static boolean sweepIntersects(Point3 a1, Point3 a2, Point3 b1, Point3 b2, Point3 c1, Point3 c2, double curveAngle,
                                          double curveAngle2, Point3 center, Point3 center2, double circleRadius, double circleRadius2) {
        // With both curve angles zero, only the segment from a2 to b1 is tested against c1-c2.
        if (curveAngle == 0 && curveAngle2 == 0) return segmentsIntersect(a2, b1, c1, c2);
        else if (curveAngle != 0 && curveAngle2 != 0) {
            // With both walls curved, a hit is either the two circles meeting inside both arcs or
            // either arc touching a side segment of the other wall.
            if (isArcClear(center, circleRadius, center2, circleRadius2, a2, b1, c1, c2, curveAngle, curveAngle2)
                    || arcTouchesSegment(center, circleRadius, c1, b2, a2, b1, curveAngle)
                    || arcTouchesSegment(center2, circleRadius2, a2, a1, c1, c2, curveAngle2))
                return true;
        } else if (curveAngle != 0) {
            // With only the first wall curved, its arc is tested against c1-c2 and against c1-b2,
            // each limited by the rays to a2 and b1. The last branch does the same for a curved
            // second wall, against a2-b1 and a2-a1.
            if (arcTouchesSegment(center, circleRadius, c1, c2, a2, b1, curveAngle) || arcTouchesSegment(center, circleRadius, c1, b2, a2, b1, curveAngle))
                return true;
        } else if (arcTouchesSegment(center2, circleRadius2, a2, b1, c1, c2, curveAngle2) || arcTouchesSegment(center2, circleRadius2, a2, a1, c1, c2, curveAngle2))
            return true;
        return false;
    }

    /**
     * Tests whether the arc from start to end, with a signed angle in radians, fits inside bigBox.
     * The arc is drawn as a Path around the center that arcCenter gives and closed with its chord.
     * Its exact bounds and the circle's bounding square are turned into whole-number Regions and
     * intersected, and bigBox must contain the result.
     */
    public static boolean arcFitsWithin(RectF bigBox, Point3 start, Point3 end, double angle) {
        Point3 geocenter = arcCenter(start, end, angle);
        // Path angles are in degrees, so the radian bearing from the center to start is converted.
        // Zero degrees points along the positive x axis.
        float initAngle = (float) toDegrees(bearing(geocenter, start));
        float sweepAngle = (float) toDegrees(angleBetweenLines(geocenter, start, geocenter, end));
        // start and end are passed twice, so both end offsets in arcSweepAngle are zero. It then
        // only picks the major arc when the angle exceeds pi, and gives the sweep the angle's
        // sign.
        sweepAngle = arcSweepAngle(angle, sweepAngle, geocenter, start, end, start, end);
        RectF arcBox = boundsOfCircle(geocenter, start);
        Path path = new Path();
        path.arcTo(arcBox, initAngle, sweepAngle);
        // Closing the path adds the chord, so the computed bounds are those of the arc together
        // with its chord.
        path.close();
        RectF pathBox = new RectF();
        path.computeBounds(pathBox, true);
        Region bigRegion = new Region();
        // The int casts drop the fractions toward zero, so each region can be up to one unit
        // smaller than its float box.
        bigRegion.set((int) arcBox.left, (int) arcBox.top, (int) arcBox.right, (int) arcBox.bottom);
        Region smallRegion = new Region();
        smallRegion.set((int) pathBox.left, (int) pathBox.top, (int) pathBox.right, (int) pathBox.bottom);
        Region result = new Region(bigRegion);
        result.op(smallRegion, Region.Op.INTERSECT);
        // RectF.contains returns false when bigBox is empty.
        return bigBox.contains(new RectF(result.getBounds()));
    }

    /**
     * True when the wall is straight, or when the radius of its arc, with getLength taken as the
     * chord, is at least half the wall width. The angle goes to degrees and back inside the sine,
     * so sin takes half the angle in radians. Example: length 10 at pi / 2 gives a radius of 10 /
     * (2 sin 45°), about 7.07. That passes for width 12 and fails for width 16.
     */
    public static boolean isArcValid(WallSegment wall) {
        double degrees = toDegrees(wall.getCurveAngle());
        if (degrees == 0 || (wall.getLength() / Math.abs(Math.sin(degrees / 2 * Math.PI / 180) * 2)) >= wall.getWidth() / 2) {
            return true;
        }
        return false;
    }

    /**
     * Tests c against the ray from b through a. The dot product below equals the cross product of
     * (a - b) and (c - b), which is positive when turning from the first vector to the second is
     * counterclockwise with y pointing up. The result is true only when that sign matches the sign
     * of curveAngle, so a zero angle, or c on the line, gives false. Example: a = (1,0), b =
     * (0,0), c = (0,1) give dot 1, which is true for a positive angle.
     */
    public static boolean isOnSameSide(Point3 a, Point3 b, double curveAngle, Point3 c) {
        double dot;
        Point3 normal = new Point3(a.getX() - b.getX(), a.getY() - b.getY());
        // Turning (a - b) a quarter turn makes the dot product below act as a cross product.
        normal = new Point3(-normal.getY(), normal.getX());
        Point3 endPos = new Point3(c.getX() - b.getX(), c.getY() - b.getY());
        dot = normal.getX() * endPos.getX() + normal.getY() * endPos.getY();
        return (curveAngle > 0 && dot > 0) || (curveAngle < 0 && dot < 0);
    }

    /**
     * This is the two-decimal tolerance that most segment tests in this class use.
     */
    public static boolean isOnSegment(LineSegment s, Point3 p) {
        return isOnSegmentPrecise(s, p, 2);
    }

    /**
     * p is on the segment when its distances to the two ends add up to the segment length.
     * Comparing the rounded values allows small errors, but values just either side of a rounding
     * boundary still differ. Precision outside 0 to 12 becomes 2. Example: segment (0,0)-(10,0)
     * and p = (5, 0.01) give a sum of about 10.00002, which rounds to 10.0 and matches.
     */
    public static boolean isOnSegmentPrecise(LineSegment s, Point3 p, int precision) {
        if (precision < 0 || precision > 12) precision = 2;
        double abPlusBp = roundTo(distanceBetween(s.getStart(), p) + distanceBetween(s.getEnd(), p), precision);
        double ab = roundTo(distanceBetween(s.getStart(), s.getEnd()), precision);
        return abPlusBp == ab;
    }

    /**
     * True when the two circles touch or cross, that is, when the distance between the centers
     * lies between the difference and the sum of the radii, both ends included. Example: radii 5
     * and 3 meet for center distances from 2 to 8.
     */
    public static boolean isWithinRadii(Point3 center1, double radius1, Point3 center2, double radius2) {
        double dist = distanceBetween(center1, center2);
        if (dist <= (radius1 + radius2) && dist >= Math.abs(radius1 - radius2)) return true;
        else return false;
    }

    /**
     * Returns either no points or two Point3 crossings of the circle with the infinite line
     * through p1 and p2, in a raw ArrayList. A tangent line gives the same point twice, and the
     * first element comes from the plus root.
     */
    public static ArrayList lineCircleIntersections(Point3 center, Double radius, Point3 p1, Point3 p2) {
        ArrayList intersections = new ArrayList(2);
        // End x values that are equal at four places mark the line as vertical, which has no
        // slope, so it goes to the else branch.
        if (roundToFloat(p2.getFloatX(), 4) != roundToFloat(p1.getFloatX(), 4)) {
            double m = (p2.getFloatY() - p1.getFloatY()) / (p2.getFloatX() - p1.getFloatX());
            double b = p1.getFloatY() - m * p1.getFloatX();
            // Putting y = m x + b into the circle equation gives a x^2 + bb x + c = 0 with these
            // coefficients. Example: center (0,0), radius 5 and the line y = 3 give a = 1, bb = 0,
            // c = -16 and delta 64, so the points are (4, 3) and (-4, 3).
            double a = 1.0d + m * m;
            double bb = 2.0d * (m * b - m * center.getFloatY() - center.getFloatX());
            double c = center.getFloatX() * center.getFloatX() + b * b + center.getFloatY() * center.getFloatY() - radius * radius - 2.0d * b * center.getFloatY();
            double delta = bb * bb - 4.0d * a * c;
            // A negative delta means the line misses the circle, and the list stays empty.
            if (delta >= 0) {
                double rt = Math.sqrt(delta);
                double x1 = (-bb + rt) / (2.0d * a);
                double y1 = m * x1 + b;
                double x2 = (-bb - rt) / (2.0d * a);
                double y2 = m * x2 + b;
                intersections.add(new Point3(x1, y1));
                intersections.add(new Point3(x2, y2));
            }
            return intersections;
        } else {
            // Coincident endpoints define no line, so no intersections are returned.
            if (roundToFloat(p2.getFloatY(), 4) == roundToFloat(p1.getFloatY(), 4)) return intersections;
            // Vertical line: solve with swapped axes and swap the results back
            ArrayList reverseIntersections = lineCircleIntersections(new Point3(center.getFloatY(), center.getFloatX()), radius, new Point3(p1.getFloatY(), p1.getFloatX()), new Point3(p2.getFloatY(), p2.getFloatX()));
            // The recursive call ends in the slope branch, because swapped end points with equal x
            // had different y. Only a two-point result needs swapping back; an empty list is
            // returned as it is.
            if (reverseIntersections.size() == 2) {
                Point3 p0 = new Point3(((Point3) reverseIntersections.get(0)).getFloatY(), ((Point3) reverseIntersections.get(0)).getFloatX());
                Point3 p00 = new Point3(((Point3) reverseIntersections.get(1)).getFloatY(), ((Point3) reverseIntersections.get(1)).getFloatX());
                reverseIntersections.clear();
                reverseIntersections.add(p0);
                reverseIntersections.add(p00);
            }
            return reverseIntersections;
        }
    }

    /**
     * True when at least one of the line's crossings lies on segment s1-s2 at two decimal places,
     * so a segment that ends inside the circle still counts. When the line misses, both points
     * stay as no-argument Point3 objects and are tested as they are.
     */
    public static boolean circleHitsSegment(Point3 center, double radius, Point3 s1, Point3 s2) {
        Point3 intersect1 = new Point3();
        Point3 intersect2 = new Point3();
        ArrayList circleIntersections = GeometryUtils.lineCircleIntersections(center, radius, s1, s2);
        if (circleIntersections.size() == 2) {
            intersect1.setX(((Point3) circleIntersections.get(0)).getFloatX());
            intersect1.setY(((Point3) circleIntersections.get(0)).getFloatY());
            intersect2.setX(((Point3) circleIntersections.get(1)).getFloatX());
            intersect2.setY(((Point3) circleIntersections.get(1)).getFloatY());
        }
        return GeometryUtils.isOnSegment(new LineSegment(s1, s2), intersect1) || GeometryUtils.isOnSegment(new LineSegment(s1, s2), intersect2);
    }

    /**
     * The crossing nearer p1 must lie on segment p1-p2. It must also lie on the curveAngle side of
     * the ray from center to n1, and on the opposite side of the ray from center to n2. Each test
     * runs only after the one before it passes, and any failure leaves the result false.
     */
    public static boolean arcTouchesSegment(Point3 center, double radius, Point3 p1, Point3 p2, Point3 n1, Point3 n2, double curveAngle) {
        boolean result = true;
        Point3 ip = pickIntersection(center, radius, p1, p2, false);
        if (!GeometryUtils.isOnSegment(new LineSegment(p1, p2), ip)) {
            result = false;
        } else if (!GeometryUtils.isOnSameSide(n1, center, curveAngle, ip)) {
            result = false;
        } else if (!GeometryUtils.isOnSameSide(n2, center, curveAngle * -1, ip)) {
            result = false;
        }
        return result;
    }

    /**
     * Unlike circleHitsSegment, both crossings must lie on the segment, so true means the segment
     * enters and leaves the circle, or touches it at a tangent point that lies on it.
     */
    public static boolean circleCrossesSegment(Point3 center, double radius, Point3 p1, Point3 p2) {
        Point3 ip1 = new Point3();
        Point3 ip2 = new Point3();
        LineSegment segment = new LineSegment(p1, p2);
        ArrayList traversals = GeometryUtils.lineCircleIntersections(center, radius, p1, p2);
        if (traversals.size() == 2) {
            ip1.setX(((Point3) traversals.get(0)).getFloatX());
            ip1.setY(((Point3) traversals.get(0)).getFloatY());
            ip2.setX(((Point3) traversals.get(1)).getFloatX());
            ip2.setY(((Point3) traversals.get(1)).getFloatY());
        }
        return GeometryUtils.isOnSegment(segment, ip1) && GeometryUtils.isOnSegment(segment, ip2);
    }

    /**
     * Works like lineCircleIntersections, but writes the crossing nearer lineS1 into p and returns
     * whether one was found. On a miss, p is set to (0, 0). The vertical test here compares raw
     * floats instead of values rounded to four places.
     */
    public static boolean nearestCircleLineIntersection(Point3 circCenter, Double circRadius, Point3 lineS1, Point3 lineS2, Point3 p) {
        Point3 i1 = new Point3();
        Point3 i2 = new Point3();
        Point3 lineStart = lineS1;
        boolean result = true;
        if (lineS2.getFloatX() != lineS1.getFloatX()) {
            double m = (lineS2.getFloatY() - lineS1.getFloatY()) / (lineS2.getFloatX() - lineS1.getFloatX());
            double b = lineS1.getFloatY() - m * lineS1.getFloatX();
            double a = 1.0d + m * m;
            double bb = 2.0d * (m * b - m * circCenter.getFloatY() - circCenter.getFloatX());
            double c = circCenter.getFloatX() * circCenter.getFloatX() + b * b + circCenter.getFloatY() * circCenter.getFloatY() - circRadius * circRadius - 2.0d * circCenter.getFloatY() * b;
            double delta = bb * bb - 4.0d * a * c;
            if (delta >= 0) {
                double rt = Math.sqrt(delta);
                double x1 = (-bb + rt) / (2.0d * a);
                double x2 = (-bb - rt) / (2.0d * a);
                i1.setX(x1);
                i1.setY(m * i1.getFloatX() + b);
                i2.setX(x2);
                i2.setY(m * i2.getFloatX() + b);
            } else result = false;
        } else {
            ArrayList reverseIntersections = lineCircleIntersections(new Point3(circCenter.getFloatY(), circCenter.getFloatX()), circRadius, new Point3(lineS1.getFloatY(), lineS1.getFloatX()), new Point3(lineS2.getFloatY(), lineS2.getFloatX()));
            // A vertical line is passed to lineCircleIntersections with the axes swapped.
            // Coincident end points give an empty list, so the result is false.
            result = reverseIntersections.size() == 2;
            if (result) {
                i1 = new Point3(((Point3) reverseIntersections.get(0)).getFloatY(), ((Point3) reverseIntersections.get(0)).getFloatX());
                i2 = new Point3(((Point3) reverseIntersections.get(1)).getFloatY(), ((Point3) reverseIntersections.get(1)).getFloatX());
            }
        }
        if (result) {
            // When both crossings are equally far from lineS1, i2 is written.
            if (distanceBetween(i1, lineStart) < distanceBetween(i2, lineStart)) {
                p.setX(i1.getFloatX());
                p.setY(i1.getFloatY());
            } else {
                p.setX(i2.getFloatX());
                p.setY(i2.getFloatY());
            }
        } else {
            p.setX(0.0);
            p.setY(0.0);
        }
        return result;
    }

    /**
     * Takes the meeting point of the two circles nearer wall2P1. The result is true only when that
     * point exists, is not (0, 0), and passes the side tests of both arcs: it must lie on the
     * curve angle's side of the ray to the wall's first point, and on the other side of the ray to
     * its second point. A crossing exactly at the origin counts as no crossing, because
     * isEmptyPoint cannot tell the two apart.
     */
    public static boolean isArcClear(Point3 center1, double radius1, Point3 center2, double radius2, Point3 wall1P1, Point3 wall1P2, Point3 wall2P1, Point3 wall2P2, double curveAngle1, double curveAngle2) {
        Point3 intersect = nearerCircleIntersection(center1, radius1, center2, radius2, wall2P1);
        if (!GeometryUtils.isEmptyPoint(intersect)
                && GeometryUtils.isOnSameSide(wall1P1, center1, curveAngle1, intersect)
                && GeometryUtils.isOnSameSide(wall1P2, center1, -curveAngle1, intersect)
                && GeometryUtils.isOnSameSide(wall2P1, center2, curveAngle2, intersect)
                && GeometryUtils.isOnSameSide(wall2P2, center2, -curveAngle2, intersect)) {
            return true;
        }
        return false;
    }

    /**
     * Whether the line through b1 and b2 crosses the segment a1-a2.
     */
    public static boolean lineCrossesSegment(Point3 a1, Point3 a2, Point3 b1, Point3 b2) {
        // t places the crossing on segment a at a2 + t (a1 - a2), so t = 0 is a2 and t = 1 is a1,
        // both included. Example: a1 = (0,0), a2 = (2,0) against the line through (1,-1) and (1,1)
        // give denominator -4, numerator -2 and t = 0.5, so the result is true.
        double denominator = (b2.getY() - b1.getY()) * (a1.getX() - a2.getX()) - (b2.getX() - b1.getX()) * (a1.getY() - a2.getY());
        double numerator = (b2.getX() - a2.getX()) * (b2.getY() - b1.getY()) - (b2.getX() - b1.getX()) * (b2.getY() - a2.getY());
        // A zero denominator means the line through b is parallel to segment a, or lies along it,
        // and this counts as no crossing.
        if (denominator == 0) return false;
        double t = numerator / denominator;
        return t >= 0 && t <= 1;
    }

    /**
     * Returns false when the curved edges cannot meet, or when a circle crosses twice the straight
     * part between them, and true otherwise. With one wall curved, its circle is met with the
     * other wall's line; with both curved, the circles must overlap; with both straight, nothing
     * is tested. A deuceAngle above pi skips the crossing checks once that first step succeeds.
     */
    public static boolean arcClearOfSegments(Point3 rArc01, Point3 rArc02, Point3 aLinePt1, Point3 aLineEnd2, Point3 rArc21, Point3 rArc22, double wall1Angle, double wall2Angle, Point3 wall1Center, Point3 circCenter, double circRadius, double circRadius2, double deuceAngle) {
        Point3 p = new Point3();
        boolean result = true;
        if (wall1Angle == 0 || wall2Angle == 0) {
            if (wall1Angle != 0) {
                // Wall1's circle is met with the line rArc21-rArc22, and the crossing nearer
                // rArc21 is written into p.
                if (!nearestCircleLineIntersection(wall1Center, circRadius, rArc21, rArc22, p)) result = false;
                else {
                    if (deuceAngle > Math.PI) result = true;
                    else if (circleCrossesSegment(wall1Center, circRadius, aLineEnd2, p)) result = false;
                    else result = true;
                }
            } else if (wall2Angle != 0) {
                // In the mirror case, wall2's circle, of radius circRadius2, is met with the line
                // rArc02-aLinePt1, taking the crossing nearest rArc02.
                if (!nearestCircleLineIntersection(circCenter, circRadius2, rArc02, aLinePt1, p)) result = false;
                else {
                    if (deuceAngle > Math.PI) result = true;
                    else if (circleCrossesSegment(circCenter, circRadius2, rArc01, p)) result = false;
                    else result = true;
                }
            }
        } else if (GeometryUtils.isWithinRadii(wall1Center, circRadius, circCenter, circRadius2)) {
            if (deuceAngle > Math.PI) result = true;
            else {
                // The meeting point of the circles nearer rArc02 is the end of both segments
                // tested next. When there is none, it is (0, 0).
                Point3 arcIntersection = nearerCircleIntersection(wall1Center, circRadius, circCenter, circRadius2, rArc02);
                if (circleCrossesSegment(wall1Center, circRadius, aLineEnd2, arcIntersection)) result = false;
                else if (circleCrossesSegment(circCenter, circRadius2, rArc01, arcIntersection)) result = false;
                else result = true;
            }
        } else {
            // Two curved walls whose circles do not touch are reported as false.
            result = false;
        }
        return result;
    }

    /**
     * True when n / d, rounded to three places, is below 0.05, and negative quotients also pass.
     * Example: 1 / 40 = 0.025 passes and 1 / 10 = 0.1 fails. With d zero, a positive n gives
     * infinity and false. 0 / 0 gives NaN, which Math.round turns into 0, so it gives true.
     */
    public static boolean isNearlyOne(float n, float d) {
        float ratio = roundToFloat(n / d, 3);
        float errorThreshold = 0.05f;
        if (errorThreshold > ratio) return true;
        return false;
    }

    /**
     * Null and the exact point (0, 0) both count as empty, which matches the (0, 0) that
     * nearerCircleIntersection returns and that nearestCircleLineIntersection writes on failure.
     */
    public static boolean isEmptyPoint(Point3 point) {
        if (point == null || (point.getX() == 0 && point.getY() == 0)) return true;
        return false;
    }

    /**
     * Returns the point on the ray from a through b that lies ratio units beyond b, since x = bx +
     * ratio (bx - ax) / |ab|, so ratio is a length and not a fraction. Example: a = (0,0), b =
     * (10,0) and ratio 5 give (15, 0); a negative ratio moves back toward a. The coordinates are
     * narrowed to float.
     */
    public static Point3 dividePoint(Point3 a, Point3 b, double ratio) {
        float x;
        float y;
        double wholeDist = distanceBetween(a, b);
        x = (float) (((b.getFloatX() * (wholeDist + ratio)) - (a.getFloatX() * ratio)) / wholeDist);
        y = (float) (((b.getFloatY() * (wholeDist + ratio)) - (ratio * a.getFloatY())) / wholeDist);
        return new Point3(x, y);
    }

    /**
     * Divides a to b in the proportion ratio : 1 and returns the point at distance |ab| ratio / (1
     * + ratio) from a, along the bearing. Example: a = (0,0), b = (9,0) and ratio 2 give distance
     * 6 and the point (6, 0). When a equals b, the bearing is NaN.
     */
    public static Point3 interpolatePoint(Point3 a, Point3 b, double ratio) {
        double x, y;
        double deg = bearing(a, b);
        double wholePart = GeometryUtils.distanceBetween(a, b);
        double dist = (wholePart * ratio) / (1 + ratio);
        x = a.getFloatX() + (Math.cos(deg) * dist);
        y = a.getFloatY() + (dist * Math.sin(deg));
        return new Point3(x, y);
    }

    /**
     * Scales by 10^places, rounds with Math.round, which sends ties toward positive infinity, then
     * scales back. A place count outside 0 to 15 becomes 2. Example: 1.23456 to 2 places becomes
     * 123.456, then 123, then 1.23.
     */
    public static double roundTo(double value, int decimalPlaces) {
        double places = decimalPlaces;
        if (places > 15 || places < 0) places = 2;
        double scale = Math.pow(10, places);
        return (double) Math.round(value * scale) / Math.pow(10, places);
    }

    /**
     * The float is widened, rounded as a double and narrowed again, so the result is the nearest
     * float to the rounded value.
     */
    public static float roundToFloat(float value, int decimalPlaces) {
        return (float) roundTo(value, decimalPlaces);
    }

    /**
     * Moves each end of the line p1-p2 by half of length to both sides and writes the four points
     * into the outputs, skipping any that is null.
     */
    public static void arcEndpoints(Point3 p1, Point3 p2, Double length, Double curveAngle, Point3 p1p1, Point3 p1p2, Point3 p2p1, Point3 p2p2) {
        double deg = bearing(p1, p2);
        Point3 offset;
        if (curveAngle == 0) {
            // In the straight case, the offset follows the unit normal (sin, -cos) of the bearing.
            // Example: p1 = (0,0), p2 = (10,0) and length 4 give p1p1 = (0,-2), p1p2 = (0,2), p2p1
            // = (10,-2) and p2p2 = (10,2).
            offset = new Point3(Math.sin(deg) * length / 2, -Math.cos(deg) * length / 2);
            if (p1p1 != null) {
                p1p1.setX(p1.getFloatX() + offset.getFloatX());
                p1p1.setY(p1.getFloatY() + offset.getFloatY());
            }
            if (p1p2 != null) {
                p1p2.setX(p1.getFloatX() - offset.getFloatX());
                p1p2.setY(p1.getFloatY() - offset.getFloatY());
            }
            if (p2p1 != null) {
                p2p1.setX(p2.getFloatX() + offset.getFloatX());
                p2p1.setY(p2.getFloatY() + offset.getFloatY());
            }
            if (p2p2 != null) {
                p2p2.setX(p2.getFloatX() - offset.getFloatX());
                p2p2.setY(p2.getFloatY() - offset.getFloatY());
            }
        } else {
            double altDeg = deg + (Math.PI / 2);
            // For an arc, the normal is turned by minus half the curve angle at p1 and by plus
            // half at p2, so the two offset directions differ by the full angle. p1p1 subtracts
            // here, so a zero angle would give the same points as the straight branch.
            double startOffsetAngle = altDeg - (curveAngle / 2);
            offset = new Point3(Math.cos(startOffsetAngle) * length / 2, Math.sin(startOffsetAngle) * length / 2);
            if (p1p1 != null) {
                p1p1.setX(p1.getFloatX() - offset.getFloatX());
                p1p1.setY(p1.getFloatY() - offset.getFloatY());
            }
            if (p1p2 != null) {
                p1p2.setX(p1.getFloatX() + offset.getFloatX());
                p1p2.setY(p1.getFloatY() + offset.getFloatY());
            }
            startOffsetAngle = altDeg + (curveAngle / 2);
            offset = new Point3(Math.cos(startOffsetAngle) * length / 2, Math.sin(startOffsetAngle) * length / 2);
            if (p2p1 != null) {
                p2p1.setX(p2.getFloatX() - offset.getFloatX());
                p2p1.setY(p2.getFloatY() - offset.getFloatY());
            }
            if (p2p2 != null) {
                p2p2.setX(p2.getFloatX() + offset.getFloatX());
                p2p2.setY(p2.getFloatY() + offset.getFloatY());
            }
        }
    }

    /**
     * Computes an arc's length from its chord and a bulge angle in degrees: the chord over 2
     * sin(half angle) is the radius, which is multiplied by the angle in radians. Example: (0,0)
     * to (10,0) at 180 degrees gives radius 5 and length 5 pi, about 15.71. The absolute value
     * turns negative bulges into positive lengths.
     */
    public static double arcLength(double x, double y, double xx, double yy, double bulgeDegrees) {
        double bulgeRadians = Math.toRadians(bulgeDegrees);
        double len;
        len = (Math.sqrt(Math.pow(xx - x, 2.0) + Math.pow(yy - y, 2.0))) / (Math.sin(bulgeRadians / 2.0) * 2.0);
        return Math.abs(len * bulgeRadians);
    }

    /**
     * Finds the point of segment (x0, y0)-(x1, y1) closest to (x, y).
     * Returns the distance to that point together with its coordinates.
     */
    public static ProjectionResult projectPointOntoSegment(double x, double y, double x0, double y0, double x1, double y1) {
        double dx = x1 - x0, dy = y1 - y0;
        double abx = x - x0, aby = y - y0;
        double len2 = dx * dx + dy * dy;
        // t is the projection of the point onto the segment direction, as a fraction of the
        // segment's length.
        double t = (abx * dx + aby * dy) / len2;
        // For t below 0 the start stays as the foot, for t above 1 the end becomes the foot, and
        // otherwise the foot is placed at t along the segment, reusing x0 and y0. Example: segment
        // (0,0)-(10,0) with point (4,3) gives t = 0.4, foot (4,0) and distance 3. Point (-2,1)
        // gives t = -0.2, foot (0,0) and distance about 2.24.
        if (!(t < 0.0)) {
            if (t > 1.0) { x0 = x1; y0 = y1; }
            else { x0 += dx * t; y0 += t * dy; }
        }
        double ex = x - x0, ey = y - y0;
        return new ProjectionResult(Math.sqrt(ex * ex + ey * ey), x0, y0);
    }

    /**
     * Returns true if two walls' swept segments/arcs geometrically overlap.
     */
    public static boolean arcSegmentsCross(Point3 wall1End1, Point3 wall1End2, Point3 arc11, Point3 arc12,
                                            Point3 wall2End1, Point3 wall2End2, double runLength1, double runLength2,
                                            double wall1Angle, double wall2Angle, Point3 wall1Center, Point3 wall2Center,
                                            double radius1, double radius2) {
        // The wall with the longer run decides the test. If runLength1 is larger, segment
        // wall1End1-wall1End2 is tested against wall2's line or circle. Otherwise, ties included,
        // segment arc12-wall2End1 is tested against the line wall1End2-arc11 or wall1's circle.
        // Each wall angle is only checked for zero.
        if (runLength1 > runLength2) {
            if (wall2Angle == 0) return GeometryUtils.lineCrossesSegment(wall1End1, wall1End2, wall2End1, wall2End2);
            else return GeometryUtils.circleHitsSegment(wall2Center, radius2, wall1End1, wall1End2);
        } else {
            if (wall1Angle == 0) return GeometryUtils.lineCrossesSegment(arc12, wall2End1, wall1End2, arc11);
            else return GeometryUtils.circleHitsSegment(wall1Center, radius1, arc12, wall2End1);
        }
    }

    /**
     * Turns proposedAngle, an unsigned sweep in degrees, into the signed Path sweep for an arc of
     * curveAngle radians whose ends move from s1 and s2 to e1 and e2. Each moved end adds or
     * removes the central angle its shift covers. When the total exceeds pi, the arc is major and
     * 360 minus the proposed angle is used. Example: curveAngle -4.0 with unmoved ends is major,
     * so 90 becomes -270.
     */
    public static float arcSweepAngle(double curveAngle, float proposedAngle, Point3 center, Point3 s1, Point3 s2, Point3 e1, Point3 e2) {

        boolean isMajor = false;

        // The radius is measured from center to e1 and used for both ends.
        double distToCenter = GeometryUtils.distanceBetween(center,e1);

        double startAngleOffset;
        if (e1.equals(s1)) startAngleOffset = 0;
        else {
            double angle = GeometryUtils.chordHalfAngle(e1, s1, distToCenter);
            // The offset is negative when e1 lies on the curveAngle side of the ray from center to
            // s1, which shrinks the total, and positive otherwise.
            startAngleOffset = angle * ((GeometryUtils.isOnSameSide(s1, center, curveAngle, e1))?-1:1);
        }
        double endAngleOffset;
        if (e2.equals(s2)) endAngleOffset = 0;
        else {
            double angle = GeometryUtils.chordHalfAngle(e2, s2, distToCenter);
            // The end's side test uses the negated angle, as arcTouchesSegment and isArcClear do
            // for a wall's second point.
            endAngleOffset = angle * ((GeometryUtils.isOnSameSide(s2, center, curveAngle * -1, e2))?-1:1);
        }

        if ((Math.abs(curveAngle) + startAngleOffset + endAngleOffset) > Math.PI) isMajor = true;

        if (isMajor){
            proposedAngle = 360 - proposedAngle;
        }

        // A negative curve angle gives a negative sweep, while zero leaves it positive.
        proposedAngle *= (curveAngle < 0)?-1:1;

        return proposedAngle;
    }

    /**
     * Starting at curveAngle, returns the first angle whose arc from a1 to a2 passes arcFitsWithin
     * for the box.
     */
    public static double findArcAngle(RectF box, Point3 a1, Point3 a2, double curveAngle) {
        double result = 0.0;
        float step = 1f;
        // One degree in radians, about 0.01745.
        step = (float) (step * Math.PI / 180);
        // One-degree steps, at most about 180 of them and none past zero, move the angle toward
        // zero. The first angle whose arc fits the box is returned, or 0.0 when none fits.
        int iterations = (int) (Math.PI / step);
        double angle = curveAngle;
        for (int x = 0; x < iterations; x++) {
            if (GeometryUtils.arcFitsWithin(box, a1, a2, angle)) {
                result = angle;
                break;
            }
            if (curveAngle > 0) {
                angle -= step;
            } else {
                angle += step;
            }
            // The product is zero or negative once the angle reaches or passes zero. Example:
            // curveAngle 0.03 tests 0.03 and then about 0.01255; the next step gives about
            // -0.0049, and the loop stops.
            if (angle * curveAngle <= 0.0) break;
        }
        return result;
    }

    /**
     * Returns 2 asin(chord / 2 radius), the whole central angle that the chord between p1 and p2
     * spans on a circle of that radius. Null points or a zero radius give 0. Example: a chord of 5
     * on radius 5 gives pi / 3. A chord longer than the diameter makes asin return NaN.
     */
    public static double chordHalfAngle(Point3 p1, Point3 p2, double radius) {
        if (p1 == null || p2 == null || radius == 0) return 0;
        double chord = GeometryUtils.distanceBetween(p1, p2);
        double angle = chord / (2 * radius);
        angle = 2 * Math.asin(angle);
        return angle;
    }

    /**
     * Gives the direction from a to b in radians, from -pi to pi, like atan2(dy, dx). acos of the
     * x share gives 0 to pi, and the sign is negative when b's y is smaller than a's. Equal points
     * divide zero by zero and give NaN.
     */
    public static double bearing(Point3 a, Point3 b){
        double result = Math.acos((b.getX() - a.getX()) / distanceBetween(a, b));
        if (a.getY() > b.getY()) result *= -1;
        return result;
    }

    /**
     * Signed angle from vector a to vector b, both taken from the origin, computed as atan2 of
     * their cross and dot products. Example: (1,0) to (0,1) gives pi / 2.
     */
    public static double signedAngle(Point3 a, Point3 b) {
        return Math.atan2(a.getFloatX() * b.getFloatY() - b.getFloatX() * a.getFloatY(), a.getFloatX() * b.getFloatX() + a.getFloatY() * b.getFloatY());
    }

    /**
     * Unsigned angle in degrees between the directions p1 to p2 and p3 to p4, found from the dot
     * product over the two lengths.
     */
    public static double angleBetween(double p1x, double p1y, double p2x, double p2y, double p3x, double p3y, double p4x, double p4y) {
        double dx1 = p2x - p1x, dy1 = p2y - p1y;
        double dx2 = p4x - p3x, dy2 = p4y - p3y;
        double dotProduct = dx1 * dx2 + dy1 * dy2;
        double length1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
        double length2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);
        double absdp = Math.abs(dotProduct), prodLen = length1 * length2;
        // When the two values are exactly equal, 180.0 is returned before acos, and this includes
        // a zero-length direction, where both values are 0.
        if (absdp == prodLen) return 180.0;
        else return Math.toDegrees(Math.acos(dotProduct / prodLen));
    }

    /**
     * Unsigned angle in radians, from 0 to pi, between the two direction vectors.
     */
    public static double angleBetweenLines(Point3 start1, Point3 end1, Point3 start2, Point3 end2) {
        double length1 = Math.sqrt(Math.pow(end1.getX() - start1.getX(), 2) + Math.pow(end1.getY() - start1.getY(), 2));
        double length2 = Math.sqrt(Math.pow(end2.getX() - start2.getX(), 2) + Math.pow(end2.getY() - start2.getY(), 2));
        double dotProduct = ((end1.getX() - start1.getX()) * (end2.getX() - start2.getX()) + (end1.getY() - start1.getY()) * (end2.getY() - start2.getY()));
        // Rounding the cosine to nine places, then clamping it, keeps acos inside its domain when
        // float error pushes the quotient just past 1 or -1. A zero-length line makes the quotient
        // NaN, which roundTo turns into 0, so the result is pi / 2.
        double cosAngle = GeometryUtils.roundTo((dotProduct / (length1 * length2)), 9);
        if (cosAngle > 1.0000000001) cosAngle = 1;
        else if (cosAngle < -1.0000000001) cosAngle = -1;
        return Math.acos(cosAngle);
    }

    /**
     * Returns the axis-aligned float square that bounds the circle around center through a, with
     * sides twice the radius.
     */
    public static RectF boundsOfCircle(Point3 center, Point3 a) {
        RectF rect = new RectF();
        float radius = (float) GeometryUtils.distanceBetween(center, a);
        rect.left = center.getFloatX() - radius;
        rect.top = center.getFloatY() - radius;
        rect.right = center.getFloatX() + radius;
        rect.bottom = center.getFloatY() + radius;
        return rect;
    }

    /**
     * For a curved footprint, returns the point one radius from getStart along the direction from
     * getStartLeft to getStartRight, reversed for negative angles. The radius is the start-to-end
     * chord over 2 sin(half angle). A straight footprint returns (0, 0).
     */
    public static Point3 arcEndPoint(WallFootprint w) {
        if (w.getAngle() == 0) return new Point3(0, 0);
        double length = Math.abs(distanceBetween(w.getStart(), w.getEnd())) / (Math.sin(w.getAngle() / 2) * 2);
        length = Math.abs(length);
        double bearing = bearing(w.getStartLeft(), w.getStartRight());
        double x = (Math.cos(bearing) * length);
        double y = (Math.sin(bearing)) * length;
        if (w.getAngle() < 0) {
            x *= -1;
            y *= -1;
        }
        return new Point3(w.getStart().getX() + x, w.getStart().getY() + y);
    }

    /**
     * Finds the center of the arc from a1 to a2 with central angle runLength in radians. The
     * radius is the chord over 2 sin(half angle), and the center lies along the chord's bearing
     * turned by a quarter turn minus half the angle, reversed for negative angles. Example: a1 =
     * (0,0), a2 = (10,0) and pi / 2 give radius about 7.07 and center (5, 5); -pi / 2 gives (5,
     * -5).
     */
    public static Point3 arcCenter(Point3 a1, Point3 a2, double runLength) {
        double dist = GeometryUtils.distanceBetween(a1, a2);
        double distA1Cntr = Math.abs(dist / (Math.sin(runLength / 2.0) * 2));
        double angleA1CntrA2 = GeometryUtils.bearing(a1, a2) + Math.PI / 2 - runLength / 2;
        Point3 cPoint = null;
        if (runLength > 0)
            cPoint = new Point3(distA1Cntr * Math.cos(angleA1CntrA2), distA1Cntr * Math.sin(angleA1CntrA2));
        else
            cPoint = new Point3((-distA1Cntr) * Math.cos(angleA1CntrA2), (-distA1Cntr) * Math.sin(angleA1CntrA2));
        return new Point3(a1.getFloatX() + cPoint.getFloatX(), a1.getFloatY() + cPoint.getFloatY());
    }

    /**
     * Radians to degrees, by the same formula as Math.toDegrees.
     */
    public static double toDegrees(double radians ){
        return (radians * 180 / Math.PI);
    }

    /**
     * Finds where two walls' edges meet and, on success, writes that point into both rArc02 and
     * rArc01; on failure the outputs stay as they were. With both walls curved, it uses the
     * circles' meeting point nearer aLineEnd2. With one wall curved, it meets that circle with the
     * other wall's edge line. With both straight, it intersects the two edge lines.
     */
    public static boolean resolveArcPoint(
            Point3 rArc02, Point3 rArc01, Point3 aLineEnd1, Point3 aLineEnd2,
            Point3 aLinePt1, Point3 aLinePt2, Point3 rArc21, Point3 rArc22,
            double wall1Angle, double wall2Angle, Point3 wall1Center, Point3 wall1Center2,
            double wall1Radius, double wall2Radius, double deuceAngle) {
        boolean result = true;
        Point3 intersect;
        double wall1TrueRadius, wall2TrueRadius;
        wall1TrueRadius = wall2TrueRadius = 0.0;
        if (wall1Angle != 0 && wall2Angle != 0) {
            intersect = GeometryUtils.nearerCircleIntersection(wall1Center, wall1Radius, wall1Center2, wall2Radius, aLineEnd2);
            // With the edge point at distance d from the center, 2d - r is the radius as far
            // beyond that point as the given radius lies inside it. Example: d = 11 and r = 10
            // give 12.
            wall1TrueRadius = distanceBetween(aLineEnd1, wall1Center) * 2 - wall1Radius;
            wall2TrueRadius = distanceBetween(aLinePt2, wall1Center2) * 2 - wall2Radius;
            // A circle is tested only when this radius is no larger than the given one, and
            // crossing the segment to the meeting point twice rejects the result.
            if ((wall1TrueRadius <= wall1Radius && circleCrossesSegment(wall1Center, wall1TrueRadius, aLinePt2, intersect)) || (wall2TrueRadius <= wall2Radius && circleCrossesSegment(wall1Center2, wall2TrueRadius, aLineEnd1, intersect)))
                result = false;
        } else if (wall1Angle != 0) {
            // The flag is set when deuceAngle rounds to 0 or to 6.28 at two places, and it makes
            // pickIntersection prefer a crossing that lies on the segment.
            intersect = GeometryUtils.pickIntersection(wall1Center, wall1Radius, rArc21, rArc22, GeometryUtils.roundTo(deuceAngle, 2) == 0 || GeometryUtils.roundTo(deuceAngle, 2) == GeometryUtils.roundTo(Math.PI * 2, 2));
        } else if (wall2Angle != 0) {
            intersect = GeometryUtils.pickIntersection(wall1Center2, wall2Radius, aLineEnd2, aLinePt1, GeometryUtils.roundTo(deuceAngle, 2) == 0 || GeometryUtils.roundTo(deuceAngle, 2) == GeometryUtils.roundTo(Math.PI * 2, 2));
        } else {
            // Straight walls use the unbounded line intersection, so parallel edges give infinite
            // or NaN coordinates.
            intersect = GeometryUtils.lineIntersection(aLineEnd2, aLinePt1, rArc21, rArc22);
        }
        if (result) {
            rArc02.setX(intersect.getFloatX());
            rArc02.setY(intersect.getFloatY());
            rArc01.setX(intersect.getFloatX());
            rArc01.setY(intersect.getFloatY());
        }
        return result;
    }

    public static void setArcPoints(
            Point3 rArc02, Point3 rArc01, Point3 rArc22, Point3 rArc21,
            Point3 aLinePt1, Point3 aLineEnd1, Point3 aLinePt2, Point3 aLineEnd2,
            Point3 rArc11, Point3 rArc12, double wall1Angle, double wall2Angle,
            double wall1Radius, double wall2Radius, Point3 wall1Center, Point3 wall1Center2,
            double wall1TrueRadius, double wall2TrueRadius) {
        // Picks the branch by whichever wall angle is larger, and ties go to the second branch.
        // Each intersection is computed before any output is written.
        if (wall1Angle > wall2Angle) {
            Point3 intersect;
            // A zero radius selects the straight-line intersection. Otherwise the crossing with
            // wall2's circle of wall2TrueRadius is used, preferring one that lies on the segment.
            if (wall2Radius == 0) intersect = GeometryUtils.lineIntersection(aLinePt1, aLineEnd1, rArc11, rArc12);
            else intersect = GeometryUtils.pickIntersection(wall1Center2, wall2TrueRadius, aLinePt1, aLineEnd1, true);
            // rArc02 takes aLineEnd1, while rArc01 and rArc22 both take the new intersection.
            rArc02.setX(aLineEnd1.getFloatX());
            rArc02.setY(aLineEnd1.getFloatY());
            rArc01.setX(intersect.getFloatX());
            rArc01.setY(intersect.getFloatY());
            rArc22.setX(intersect.getFloatX());
            rArc22.setY(intersect.getFloatY());
        } else {
            Point3 intersect;
            if (wall1Radius == 0) intersect = GeometryUtils.lineIntersection(aLineEnd2, rArc11, aLineEnd1, aLinePt2);
            else intersect = GeometryUtils.pickIntersection(wall1Center, wall1TrueRadius, aLineEnd2, rArc11, false);
            // rArc22 takes rArc11's coordinates only after the intersection has read rArc11, and
            // rArc21 and rArc02 take the intersection.
            rArc22.setX(rArc11.getFloatX());
            rArc22.setY(rArc11.getFloatY());
            rArc21.setX(intersect.getFloatX());
            rArc21.setY(intersect.getFloatY());
            rArc02.setX(intersect.getFloatX());
            rArc02.setY(intersect.getFloatY());
        }
    }

    /**
     * Cuts c1-c2 at p, which lies deuce / (deuce + ace) of the way from c1, and writes c1-p into
     * a1, a2 and c2-p into b1, b2. Example: c1 = (0,0), c2 = (12,0), deuce 1 and ace 2 give p =
     * (4, 0).
     */
    public static void splitArcPoints(Point3 a1, Point3 a2, Point3 b1, Point3 b2, Point3 c1, Point3 c2, double deuce, double ace) {
        Point3 p = interpolatePoint(c1, c2, deuce / ace);
        a1.setX(c1.getFloatX());
        a1.setY(c1.getFloatY());
        a2.setX(p.getFloatX());
        a2.setY(p.getFloatY());
        b1.setX(c2.getFloatX());
        b1.setY(c2.getFloatY());
        b2.setX(p.getFloatX());
        b2.setY(p.getFloatY());
    }

    /**
     * Euclidean distance in the plane; the Point3 forms below read only getX and getY.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public static double distanceToPoint(Point3 p1, double x2, double y2) {
        return Math.sqrt(Math.pow(p1.getX() - x2, 2) + Math.pow(p1.getY() - y2, 2));
    }

    public static double distanceBetween(Point3 p1, Point3 p2) {
        return Math.sqrt(Math.pow(p1.getX() - p2.getX(), 2) + Math.pow(p1.getY() - p2.getY(), 2));
    }

    public static Point3 midpoint(Point3 p1, Point3 p2) {
        // return the midpoint of a line segment
        return new Point3((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2);
    }

    /**
     * Treats a as the center and b as a point on the circle, and returns b turned about a by
     * arcLength / radius radians, in the direction of increasing atan2 angle. Example: a = (0,0),
     * b = (5,0) and arcLength 5 pi / 2 give about (0, 5).
     */
    public static Point3 pointOnArcAt(Point3 a, Point3 b, double arcLength) {
        double radius = GeometryUtils.distanceBetween(a, b);
        double angle = Math.atan2(b.getFloatY() - a.getFloatY(), b.getFloatX() - a.getFloatX()) + (arcLength / radius);
        Point3 pos = new Point3(
                a.getFloatX() + Math.cos(angle) * radius,
                a.getFloatY() + radius * Math.sin(angle));
        return pos;
    }

    public static Point3 snapToAxis(double x, double y, Point3 anchor) {
        double angle = Math.abs(bearing(anchor, new Point3(x, y)));
        // Bearings within 45 degrees of the x axis, in either direction, keep x and take the
        // anchor's y; the angles from pi / 4 up to 3 pi / 4 keep y and take the anchor's x.
        // Example: anchor (0,0) and point (10,3) give a bearing of about 0.29, so the result is
        // (10, 0).
        if ((angle >= 0 && angle < (Math.PI / 4)) || (angle >= ((Math.PI * 3) / 4) && angle <= Math.PI))
            y = anchor.getY();
        else if ((angle >= (Math.PI / 4) && angle < (Math.PI / 2)) || (angle >= (Math.PI / 2) && angle < ((Math.PI * 3) / 4)))
            x = anchor.getX();
        // A point equal to the anchor gives a NaN bearing, fails both tests and comes back
        // unchanged.
        return new Point3(x, y);
    }

    /**
     * Moves pt exactly one unit across the line from wallStart to pt. Only the sign of offset is
     * used, so a zero offset returns pt unchanged. Example: wallStart (0,0), pt (10,0) and offset
     * 3 give (10, -1).
     */
    public static Point3 offsetPerpendicular(Point3 wallStart, double offset, Point3 pt) {
        double heading = bearing(wallStart, pt);
        Point3 n = new Point3(-Math.sin(heading), Math.cos(heading));
        return new Point3(
                pt.getFloatX() - (Math.signum(offset) * n.getFloatX()),
                pt.getFloatY() - (Math.signum(offset) * n.getFloatY()));
    }

    /**
     * Returns one crossing of the circle with the line s1-s2. With farthest set, when only one
     * crossing lies on the segment, that one is returned. In every other case, the crossing nearer
     * s1 is returned, and ties go to the second. When the line misses, the no-argument points are
     * compared as they are.
     */
    public static Point3 pickIntersection(Point3 circCenter, Double circle, Point3 s1, Point3 s2, Boolean farthest) {

        Point3 i1 = new Point3();
        Point3 i2 = new Point3();

        ArrayList intersections = GeometryUtils.lineCircleIntersections(circCenter, circle, s1, s2);
        if (intersections.size() == 2) {
            i1.setX(((Point3) intersections.get(0)).getFloatX());
            i1.setY(((Point3) intersections.get(0)).getFloatY());
            i2.setX(((Point3) intersections.get(1)).getFloatX());
            i2.setY(((Point3) intersections.get(1)).getFloatY());
        }

        // s1Onit and s2Onit refer to the first and second crossing, not to s1 and s2.
        boolean s1Onit = GeometryUtils.isOnSegment(new LineSegment(s1, s2), i1);
        boolean s2Onit = GeometryUtils.isOnSegment(new LineSegment(s1, s2), i2);

        if (farthest && (s1Onit == s2Onit)) {
            if (distanceBetween(i1, s1) < distanceBetween(i2, s1)) return i1;
            else return i2;
        }
        else if (farthest && s1Onit) return i1;
        else if (farthest && s2Onit) return i2;
        else if (!farthest && (distanceBetween(i1, s1) < distanceBetween(i2, s1))) return i1;
        else return i2;
    }

    /**
     * Holds the result of projectPointOntoSegment. The constructor sets the distance and foot
     * coordinates, while side starts at 0 and index at -1 until a caller sets them, and isStart is
     * true only for index 0.
     */
    public static class ProjectionResult {
        private double distance, footX, footY;
        private int side, index;
        public ProjectionResult(double d, double x, double y) { distance = d; footX = x; footY = y; side = 0; index = -1; }
        public double getDistance() { return distance; }
        public int getSide() { return side; }
        public int getIndex() { return index; }
        public double getFootX() { return footX; }
        public double getFootY() { return footY; }
        public boolean isStart() { return index == 0; }
        public void setSide(int side) { this.side = side; }
        public void setIndex(int index) { this.index = index; }
    }

}
