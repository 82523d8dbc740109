/*
 * Static 2D geometry helpers for walls drawn as straight segments or circular arcs. They cover
 * distances, angles, rounding, crossings of lines, segments and circles, arc centers derived from
 * a chord and a bend angle, wall corner placement, and codes that decide how two walls join. Arc
 * work usually runs in stages: a bend gives a radius and center (getCenterPointWallBend or
 * getCenterBendLine), an infinite-line or full-circle solver finds candidate crossings, and
 * isContainsLinePoint or isContainsArcPoint trims them to the real segment or arc. Angles are
 * radians unless a method converts to degrees, and a bend's sign picks the side of the chord.
 * Several solvers report "no crossing" as a (0,0) point or an empty list, which pointIsNaN and
 * size checks test for. The class has no mutable fields; some methods write their results into
 * PointPredictive arguments.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

public class FloatMathHelper {
    /**
     * Radian threshold compared with the absolute join angle alpha in getIsMiddleWall; the alpha
     * of π used there when no intersection point is given is never below it.
     */
    public static final double ANGLE_LINE_JOIN = 1.2217304763960306;
    public static final double ANGLE_LINE_JOIN_DIFFERENT_WIDTH = 1.9198621771937625;
    /**
     * These two bit values equal the codes getIsMiddleWall returns: 2 and 1, with 3 when result ^
     * 1 sets the low bit on top of 2, and 0 for neither.
     */
    public static final int MIDDLE_LINE1_BIT = 0b00000010;
    public static final int MIDDLE_LINE2_BIT = 0b00000001;

    /**
     * Same conversion as Math.toDegrees: π gives 180, and getRadians reverses it.
     */
    public static double getDegrees(double ang) {
        return 180d * ang / Math.PI;
    }

    public static double getRadians(double ang) {
        return Math.PI * ang / 180d;
    }

    /**
     * Rounds half up by adding 0.5 before the int cast truncates: scale(3, 1.5f) is 4.5 + 0.5 =
     * 5.0, giving 5. For negative products the cast truncates toward zero, so -1.2 becomes -0.7
     * and then 0.
     */
    public static int scale(int units, float scale) {
        return (int) (units * scale + 0.5);
    }

    /**
     * Inverse of scale with the same +0.5 rounding: unscale(5, 1.5f) is 3.33 + 0.5, giving 3.
     */
    public static int unscale(int pixel, float scale) {
        return (int) (pixel / scale + 0.5);
    }

    /**
     * Scales by 10^places, rounds to a long with Math.round and divides back: round(3.14159, 2)
     * goes 314.159 → 314 → 3.14. A NaN value comes back as 0, because Math.round returns 0 for
     * NaN; several membership tests below feed distances through this method.
     */
    public static double round(double value, int places) {
        // Out-of-range precision falls back to two places instead of failing.
        if (places > 15 || places < 0) places = 2;
        return Math.round(value * Math.pow(10, places)) / Math.pow(10, places);
    }

    /**
     * Widens to double, rounds, and narrows back, so the result is the float nearest the rounded
     * decimal.
     */
    public static float round(float value, int places) {
        return (float) round((double) value, places);
    }

    /**
     * Converts a pixel length to scaled units by dividing by scale, rounds to three places and
     * reports true below 0.05. Example: 4 px at scale 100 gives 0.04, true; 5 px gives 0.05, false
     * because the test is strict.
     */
    public static boolean isMinLenWall(float pxLenWall, float scale) {
        float mLenWall = FloatMathHelper.round(pxLenWall / scale, 3);
        return 0.05F > mLenWall;
    }

    /**
     * Euclidean distance; the overloads take two points, a point and raw coordinates, or four raw
     * coordinates.
     */
    public static double getLengthLine(PointPredictive p1, PointPredictive p2) {
        return Math.sqrt(Math.pow(p1.getX() - p2.getX(), 2) + Math.pow(p1.getY() - p2.getY(), 2));
    }

    public static double getLengthLine(PointPredictive p1, double x2, double y2) {
        return Math.sqrt(Math.pow(p1.getX() - x2, 2) + Math.pow(p1.getY() - y2, 2));
    }

    public static double getLengthLine(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    // Длина дуги
    public static double calculateArcLength(double x1, double y1, double x2, double y2, double angle) {
        // k is the circle radius from chord / (2·sin(θ/2)), and the arc length is radius·θ, with
        // angle given in degrees. Example: chord (0,0)-(2,0) with angle 180 gives radius 1 and
        // length π. The absolute value makes negative angles give a positive length; at angle 0
        // the division by sin(0) makes the result NaN.
        double angleRadians = Math.toRadians(angle);

        // Коэффициент пропорциональности длины хорды к длине дуги
        double k = Math.sqrt((Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2))) /
                (2 * Math.sin(angleRadians / 2));

        // Длина дуги
        return Math.abs(k * angleRadians);
    }

    // Получить угол по оси Х.
    // точка startLine - отсчета
    public static double getAngleAxisX(PointPredictive startLine, PointPredictive p2) {
        // acos of dx / length gives 0..π and the y order supplies the sign, so the result equals
        // Math.atan2(dy, dx) in -π..π. Example: from (0,0) to (0,-1), acos(0) = π/2 and start y 0
        // > -1, so -π/2. Coincident points divide 0 by 0 and give NaN.
        double angleBend = Math.acos((p2.getX() - startLine.getX()) / getLengthLine(startLine, p2));
        if (startLine.getY() > p2.getY()) {
            return -angleBend;
        }
        return angleBend;
    }

    // Получить угол между двумя прямыми
    public static double getAngleTwoLine(PointPredictive a1, PointPredictive b1, PointPredictive a2, PointPredictive b2) {
        // The vectors are a1→b1 and a2→b2, so the result is the unsigned angle between directions,
        // 0..π, and reversing one segment changes θ to π − θ.
        double aLen = Math.sqrt(Math.pow(b1.getX() - a1.getX(), 2) + Math.pow(b1.getY() - a1.getY(), 2));
        double bLen = Math.sqrt(Math.pow(b2.getX() - a2.getX(), 2) + Math.pow(b2.getY() - a2.getY(), 2));
        double cosAngle = ((b1.getX() - a1.getX()) * (b2.getX() - a2.getX()) + (b1.getY() - a1.getY()) * (b2.getY() - a2.getY())) / (aLen * bLen);

        // Rounding to nine places removes float drift near ±1; any value still beyond ±1 is then
        // at least 1e-9 out, so the clamp catches it and acos never sees it. A zero-length vector
        // makes cosAngle NaN, which round turns into 0, so that case returns π/2.
        double cos = round(cosAngle, 9);
        if (cos > 1.0000000001) cos = 1;
        else if (cos < -1.0000000001) cos = -1;
        return Math.acos(cos);
    }

    // Центральный угол окружности
    public static double getAngleArc(PointPredictive p1, PointPredictive p2, double radius) {
        // Inverts chord = 2·r·sin(θ/2): chord 2 on radius 2 gives 2·asin(0.5) = π/3. Results lie
        // in 0..π for chords up to the diameter; a longer chord makes asin return NaN. Null points
        // or a zero radius return 0.
        if (p1 == null || p2 == null || radius == 0) return 0;
        return Math.asin(getLengthLine(p1, p2) / (radius * 2)) * 2;
    }

    // Получить центр между двумя точками
    public static PointPredictive getMiddleLine(PointPredictive p1, PointPredictive p2) {
        // Midpoint of the two points: (0,0) and (4,2) give (2,1).
        return new PointPredictive((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2);
    }

    // Пересеклась ли прямая и дуга
    public static boolean isIntersectionLineAndArcHavePoint(PointPredictive center, Line line1, Line line2, double wallBend) {
        // The circle passes through line2's start around center. The crossing with line1's
        // infinite line nearest line1's start is accepted only if it lies on the line1 segment and
        // on the arc, tested as two half-planes from line2's start and end with the bend sign
        // flipped for the end. A missing crossing comes back as (0,0) and goes through the same
        // checks.
        PointPredictive point = getPointCentralIntersectLineAndArc(center, getLengthLine(line2.getStartPoint(), center), line1);
        return isContainsLinePoint(line1, point)
                && isContainsArcPoint(line2.getStartPoint(), center, wallBend, point)
                && isContainsArcPoint(line2.getEndPoint(), center, -wallBend, point);
    }

    // Пересеклась ли прямая и дуга
    public static boolean isIntersectionLineAndArcHavePoint(PointPredictive center, double wallBend, PointPredictive line1Start, PointPredictive line1End, PointPredictive line2Start, PointPredictive line2End, double wallBend2) {
        // The second argument, named wallBend, is handed to intersectionLineAndArc as the circle
        // radius, while wallBend2 carries the arc's bend sign for the two half-plane tests.
        // forceBigY is false, so the crossing nearest line1Start is the one checked.
        PointPredictive point = intersectionLineAndArc(center, wallBend, line1Start, line1End, false);
        return isContainsLinePoint(new Line(line1Start, line1End), point)
                && isContainsArcPoint(line2Start, center, wallBend2, point)
                && isContainsArcPoint(line2End, center, -wallBend2, point);
    }

    // Принадлежит ли точка прямой
    public static boolean isContainsLinePoint(Line line, PointPredictive point) {
        // Uses two decimal places.
        return isContainsLinePoint(line, point, 2);
    }

    // Принадлежит ли точка прямой
    public static boolean isContainsLinePoint(Line line, PointPredictive point, int precision) {
        // A point is on a segment when its distances to both ends add up to the segment length;
        // the two values are compared after rounding. Example: segment (0,0)-(10,0) and point (5,
        // 0.001): each distance is about 5.0000001, the sum 10.0000002 rounds to 10.0, and the
        // point counts as on the segment. Precision outside 0–12 falls back to 2.
        if (precision < 0 || precision > 12) precision = 2;
        return round(getLengthLine(line.getStartPoint(), point)
                + getLengthLine(line.getEndPoint(), point), precision)
                == round(getLengthLine(line.getStartPoint(), line.getEndPoint()), precision);
    }

    // Принадлежит ли точка дуге
    public static boolean isContainsArcPoint(PointPredictive p1, PointPredictive center, double wallBend, PointPredictive pointCheck) {
        // Turns the radius vector center→p1 a quarter turn to (-y, x) and dots it with
        // center→pointCheck; the sign tells on which side of the line through center and p1 the
        // point lies. A positive bend accepts the positive side, a negative bend the negative
        // side. Example: center (0,0), p1 (1,0) gives (0,1); pointCheck (0,2) has dot 2, so true
        // for a positive bend. A zero bend, or a point on that line, gives false. Within this
        // class an arc is tested by applying this from both arc ends with opposite bend signs.
        PointPredictive pointCurrent = new PointPredictive(p1.getX() - center.getX(), p1.getY() - center.getY());
        PointPredictive pointCurrentPerpendicular = new PointPredictive(-pointCurrent.getY(), pointCurrent.getX());
        PointPredictive pointCheckVector = new PointPredictive(pointCheck.getX() - center.getX(), pointCheck.getY() - center.getY());
        double dotProduct = pointCheckVector.getX() * pointCurrentPerpendicular.getX() + pointCheckVector.getY() * pointCurrentPerpendicular.getY();
        return (wallBend > 0 && dotProduct > 0) || (wallBend < 0 && dotProduct < 0);
    }

    // Получить ближайшую точку с пересечения дуги и прямой
    public static PointPredictive getPointCentralIntersectLineAndArc(PointPredictive center, double radius, Line line) {
        // Of the two crossings, the one nearer the line's start wins, and a tie picks the second.
        // Fewer than two points means no crossing, reported as (0,0).
        ArrayList<PointPredictive> pointsIntersect = getPointsIntersectLineAndArc(center, radius, line);
        if (pointsIntersect.size() >= 2) {
            if (getLengthLine(pointsIntersect.get(0), line.getStartPoint()) < getLengthLine(pointsIntersect.get(1), line.getStartPoint())) {
                return pointsIntersect.get(0);
            } else {
                return pointsIntersect.get(1);
            }
        } else {
            return new PointPredictive(0, 0);
        }
    }

    // Центр дуги у стены
    public static PointPredictive getCenterBendLine(WallRect wallRect) {
        // Radius is |chord / (2·sin(bend/2))|; the center is placed that far from the start point
        // along the direction from start corner 1 to start corner 2, reversed for a negative bend.
        // The wall's corners thus set the side of the center. Zero bend returns (0,0) before
        // sin(0) could divide by zero.
        if (wallRect.getWallBend() == 0) {
            return new PointPredictive(0, 0);
        }

        double gaa = Math.abs((getLengthLine(wallRect.getStartPoint(), wallRect.getEndPoint()) / (2 * Math.sin(wallRect.getWallBend() / 2))));
        double alpha = getAngleAxisX(wallRect.getStartCorner1(), wallRect.getStartCorner2());
        double centerXDelta = gaa * Math.cos(alpha);
        double centerYDelta = gaa * Math.sin(alpha);
        if (wallRect.getWallBend() < 0) {
            centerXDelta *= -1;
            centerYDelta *= -1;
        }
        return new PointPredictive(wallRect.getStartPoint().getX() + centerXDelta, wallRect.getStartPoint().getY() + centerYDelta);
    }

    // Центр дуги у стены
    public static PointPredictive getCenterBendLine(PointPredictive startPoint,
                                                    PointPredictive endPoint,
                                                    PointPredictive startCorner1,
                                                    PointPredictive startCorner2,
                                                    double wallBend) {

        // Same computation as the WallRect overload, with endpoints, start corners and bend passed
        // directly.
        if (wallBend == 0) {
            return new PointPredictive(0, 0);
        }

        double gaa = Math.abs((getLengthLine(startPoint, endPoint) / (2 * Math.sin(wallBend / 2))));
        double alpha = getAngleAxisX(startCorner1, startCorner2);
        double centerXDelta = gaa * Math.cos(alpha);
        double centerYDelta = gaa * Math.sin(alpha);
        if (wallBend < 0) {
            centerXDelta *= -1;
            centerYDelta *= -1;
        }
        return new PointPredictive(startPoint.getX() + centerXDelta, startPoint.getY() + centerYDelta);
    }

    // Вычисляет центр окружности для дуги
    public static PointPredictive getCenterPointWallBend(PointPredictive startPoint, PointPredictive endPoint, double wallBend) {
        // Needs a non-zero bend; at zero, sin(0) makes the radius infinite. The center lies on the
        // chord's perpendicular bisector, so from the start point it is turned from the chord by
        // π/2 − bend/2.
        double lenWall = getLengthLine(startPoint, endPoint);

        double radius = Math.abs((lenWall / (2 * Math.sin(wallBend / 2))));

        // Example: start (0,0), end (2,0), bend π: radius 2 / (2·sin(π/2)) = 1 and angle 0 + π/2 −
        // π/2 = 0, so the center is (1,0), the chord midpoint, as a half circle needs.
        double angle = getAngleAxisX(startPoint, endPoint) + Math.PI / 2 - wallBend / 2; // угол поворота к центру чтобы перпендикулярно к стене
        PointPredictive centerDelta;
        // A negative bend negates the whole offset, turning it by π, which mirrors the center to
        // the other side of the chord.
        if (wallBend > 0) {
            centerDelta = new PointPredictive(radius * Math.cos(angle), radius * Math.sin(angle));
        } else {
            centerDelta = new PointPredictive(-radius * Math.cos(angle), -radius * Math.sin(angle));
        }

        return new PointPredictive(startPoint.getFX() + centerDelta.getFX(), startPoint.getFY() + centerDelta.getFY());
    }

    // Находит угол центр между двух точек на окружности + направлению
    public static double getAngleBetween(PointPredictive center, PointPredictive point) {
        // Both arguments are used as vectors from the origin, not as a center and a point.
        // atan2(cross, dot) gives the signed angle that turns the first vector onto the second, in
        // -π..π. Example: (1,0) and (0,1) give atan2(1, 0) = π/2; swapped they give -π/2.
        return Math.atan2(center.getFX() * point.getFY() - point.getFX() * center.getFY(),
                center.getFX() * point.getFX() + center.getFY() * point.getFY());
    }

    /**
     * sweepAngle arrives in degrees; in isArcWithinBounds it comes from getAngleTwoLine, so it is
     * unsigned and at most 180. bend1 and bend2 are central angles between corner pairs on a
     * circle of radius |wall1Start − wall1StartCorner2| around wall1Start, signed by which side
     * they lie on. When |bend| plus both exceeds π the complement 360 − sweep is used, and the
     * bend's sign then sets the direction.
     */
    public static float correctingSweepAngle(double bend,
                                             float sweepAngle,
                                             PointPredictive wall1Start,
                                             PointPredictive wall1End,
                                             PointPredictive wall1EndCorner1,
                                             PointPredictive wall1StartCorner2,
                                             PointPredictive wall2StartCorner1) {
        double bend1 = 0;
        double lenWall = getLengthLine(wall1Start, wall1StartCorner2);

        // Skipped when equals reports the two points equal, which leaves bend1 at 0; the sign
        // flips when wall1StartCorner2 lies on the bend side of wall1End as seen from wall1Start.
        if (wall1StartCorner2.equals(wall1End) == false) {
            bend1 = getAngleArc(wall1StartCorner2, wall1End, lenWall);
            if (isContainsArcPoint(wall1End, wall1Start, bend, wall1StartCorner2)) {
                bend1 *= -1;
            }
        }

        double bend2 = 0;
        // Same for the end corners, with the opposite bend sign for the side test.
        if (wall2StartCorner1.equals(wall1EndCorner1) == false) {
            bend2 = getAngleArc(wall2StartCorner1, wall1EndCorner1, lenWall);
            if (isContainsArcPoint(wall1EndCorner1, wall1Start, bend * -1, wall2StartCorner1)) {
                bend2 *= -1;
            }
        }

        // Example from isArcWithinBounds: bend 4 rad, getAngleTwoLine gives 2π − 4 ≈ 2.283 rad ≈
        // 130.8°, the corner pairs are equal so bend1 = bend2 = 0, and 4 > π turns the sweep into
        // 229.2°, about 4 rad.
        if (Math.abs(bend) + bend1 + bend2 > Math.PI) {
            sweepAngle = 360 - sweepAngle;
        }

        // The sweep takes the bend's sign; a zero bend counts as positive.
        int direction = 1;
        if (bend < 0) {
            direction = -1;
        }

        return sweepAngle * direction;
    }

    /**
     * Decides flagExclude for the join of two walls from their bends, arc centers, radii and the
     * corner angle angleCorners; it is true only in the cases set below and false otherwise.
     */
    public static boolean isIntersectionWallsSides(PointPredictive wall1Start,
                                                   PointPredictive wall1End,
                                                   PointPredictive wall1EndCorner1,
                                                   PointPredictive wall1StartCorner2,
                                                   PointPredictive wall2StartCorner1,
                                                   PointPredictive wall2EndCorner2,
                                                   double wall1Bend,
                                                   double wall2Bend,
                                                   PointPredictive wall1CenterBend,
                                                   PointPredictive wall2CenterBend,
                                                   double lenWall1CenterBend,
                                                   double lenWall2CenterBend,
                                                   double angleCorners) {

        boolean flagExclude = false;

        // Filled in place by isIntersectionLineAndCircle with the crossing nearest the line start,
        // or (0,0) when there is none; the both-bent branch replaces it with a circle-circle
        // crossing.
        PointPredictive pointIntersection = new PointPredictive(); // Point intersection

        // At most one bent wall. Both straight always sets the flag. With one arc, its full circle
        // is first tested against the other wall's side as the infinite line through its two
        // points; if they meet, the flag is set when angleCorners exceeds π or when the circle
        // does not cross, at two points, the segment from wall1StartCorner2 (arc 1) or wall1Start
        // (arc 2) to that crossing.
        if (wall1Bend == 0 || wall2Bend == 0) {
            if (wall1Bend != 0) {
                // Центр дуги 1-ой стены пересик 2-ой точкой
                if (isIntersectionLineAndCircle(wall1CenterBend, lenWall1CenterBend, wall2StartCorner1, wall2EndCorner2, pointIntersection)) {
                    // получить внутри точку окружности
                    if (angleCorners > Math.PI || isIntersectionLineAndArcHaveTwoPoint(wall1CenterBend, lenWall1CenterBend, wall1StartCorner2, pointIntersection) == false) {
                        flagExclude = true;
                    }
                }
            } else if (wall2Bend != 0) {
                //Центр дуги 2-ой стены пересекается с 1-ой точкой
                if (isIntersectionLineAndCircle(wall2CenterBend, lenWall2CenterBend, wall1End, wall1EndCorner1, pointIntersection)) {
                    if (angleCorners > Math.PI || isIntersectionLineAndArcHaveTwoPoint(wall2CenterBend, lenWall2CenterBend, wall1Start, pointIntersection) == false) {
                        flagExclude = true;
                    }
                }
            } else {
                // Обе стены прямые
                flagExclude = true;
            }
        } else {
            // Обе холины есть
            if (isIntersectionCircles(wall1CenterBend, lenWall1CenterBend, wall2CenterBend, lenWall2CenterBend)) {
                // Both bent and the circles meet: angleCorners above π sets the flag at once.
                // Otherwise the circle-circle crossing nearest wall1End is used, and the flag is
                // set only when circle 1 misses two crossings on segment
                // wall1StartCorner2–crossing and circle 2 misses two on wall1Start–crossing.
                if (angleCorners > Math.PI) {
                    flagExclude = true;
                } else {
                    // Получить точку пересечения двух окружностей
                    pointIntersection = intersectionTwoArc(wall1CenterBend, lenWall1CenterBend, wall2CenterBend, lenWall2CenterBend
                            , wall1End);
                    if (isIntersectionLineAndArcHaveTwoPoint(wall1CenterBend, lenWall1CenterBend, wall1StartCorner2, pointIntersection) == false
                            && isIntersectionLineAndArcHaveTwoPoint(wall2CenterBend, lenWall2CenterBend, wall1Start, pointIntersection) == false) {
                        flagExclude = true;
                    }
                }
            }
        }
        return flagExclude;
    }

    /**
     * Solves for the crossings of the infinite line through lineStart and lineEnd with the full
     * circle and writes the one nearer lineStart into intersectionPoint, or (0,0) when there is
     * none; the return value says whether a crossing exists. A tangent line gives a double root,
     * so both candidates coincide.
     */
    public static boolean isIntersectionLineAndCircle(PointPredictive circleCenter, Double circleRadius, PointPredictive lineStart, PointPredictive lineEnd, PointPredictive intersectionPoint) {
        boolean haveIntersection = false;
        PointPredictive intersectionPoint1 = new PointPredictive();
        PointPredictive intersectionPoint2 = new PointPredictive();
        //calculate a,b and c coefficient for quadratic equation
        //if line is vertical in this case slope will be infinite
        if (lineEnd.getFX() == lineStart.getFX()) {
            // An exactly vertical line has no slope, so x and y are exchanged for circle and line;
            // mirroring across y = x keeps distances, and the crossings are exchanged back below.
            // Endpoints whose y values also match at four places give an empty list and no
            // crossing.
            PointPredictive newCenter = new PointPredictive(circleCenter.getFY(), circleCenter.getFX());
            PointPredictive newLineStart = new PointPredictive(lineStart.getFY(), lineStart.getFX());
            ArrayList<PointPredictive> intersectionArrayList =
                    isIntersectionLineAndArc(newCenter, circleRadius, newLineStart,
                            new PointPredictive(lineEnd.getFY(), lineEnd.getFX()));

            if (intersectionArrayList.size() == 2) {
                haveIntersection = true;
            }

            if (haveIntersection) {
                //swap x and y coordinates
                intersectionPoint1 = new PointPredictive(intersectionArrayList.get(0).getFY(), intersectionArrayList.get(0).getFX());
                intersectionPoint2 = new PointPredictive(intersectionArrayList.get(1).getFY(), intersectionArrayList.get(1).getFX());
            }
        } else {
            //slope
            double m = (lineEnd.getFY() - lineStart.getFY()) / (lineEnd.getFX() - lineStart.getFX());
            //y intercept
            double b = lineStart.getFY() - m * lineStart.getFX();
            // Substituting y = m·x + b into (x − cx)² + (y − cy)² = r² gives a·x² + b1·x + c1 = 0
            // with these coefficients. Example: circle at (0,0) with radius 5 and line y = 0 (m 0,
            // b 0): a 1, b1 0, c1 −25, so x = ±5.
            double a = 1 + m * m;
            double b1 = 2 * (m * b - m * circleCenter.getFY() - circleCenter.getFX());
            double c1 = circleCenter.getFX() * circleCenter.getFX() + b * b +
                    circleCenter.getFY() * circleCenter.getFY() -
                    circleRadius * circleRadius -
                    2 * circleCenter.getFY() * b;

            //discriminant
            double d = b1 * b1 - 4 * a * c1;
            // A negative discriminant leaves haveIntersection false; zero gives the tangent point
            // twice.
            if (d < 0) {
                //not intersect
            } else {
                //x = (- b1 +- sqrt(d))/2a
                //find x coordinates of intersection points
                double sqrt = Math.sqrt(d);
                intersectionPoint1.setX((-b1 + sqrt) / (2 * a));
                intersectionPoint2.setX((-b1 - sqrt) / (2 * a));
                //find y coordinates
                // y=mx+b
                intersectionPoint1.setY(intersectionPoint1.getFX() * m + b);
                intersectionPoint2.setY(m * intersectionPoint2.getFX() + b);
                haveIntersection = true;
            }
        }
        // The root nearer lineStart wins; a tie takes the second root.
        if (haveIntersection) {
            if (getLengthLine(intersectionPoint1, lineStart) < getLengthLine(intersectionPoint2, lineStart)) {
                intersectionPoint.setX(intersectionPoint1.getFX());
                intersectionPoint.setY(intersectionPoint1.getFY());
            } else {
                intersectionPoint.setX(intersectionPoint2.getFX());
                intersectionPoint.setY(intersectionPoint2.getFY());
            }

        } else {
            intersectionPoint.setX(0.0);
            intersectionPoint.setY(0.0);
        }
        return haveIntersection;
    }

    // Вычисление координат углов стен с доп.точкой стороны
    public static void getIntersectionCornersWallsWithAdditionalPoints(PointPredictive dst1,
                                                                       PointPredictive dst2,
                                                                       PointPredictive dst3,
                                                                       PointPredictive dst4,
                                                                       PointPredictive pointLeft,
                                                                       PointPredictive pointRight,
                                                                       double widthPx1,
                                                                       double widthPx2) {
        // ration = widthPx1 / widthPx2 splits left→right so the middle point lies ration / (1 +
        // ration) of the way from pointLeft. Example: widths 20 and 10 give 2, so the middle is
        // two-thirds of the way. dst2 and dst4 both receive that middle point; dst1 and dst3
        // receive left and right.
        double ration = widthPx1 / widthPx2;
        PointPredictive pointMiddle = proportionPoint(pointLeft, pointRight, ration);
        dst1.setX(pointLeft.getFX());
        dst1.setY(pointLeft.getFY());

        dst2.setX(pointMiddle.getFX());
        dst2.setY(pointMiddle.getFY());

        dst3.setX(pointRight.getFX());
        dst3.setY(pointRight.getFY());

        dst4.setX(pointMiddle.getFX());
        dst4.setY(pointMiddle.getFY());
    }

    // Вычисление координат углов стен
    public static boolean getIntersectionCornersWalls(PointPredictive resultIntersection1,
                                                      PointPredictive resultIntersection2,
                                                      PointPredictive wall1PointSrc,
                                                      PointPredictive wall1LineStartSrc,
                                                      PointPredictive wall1LineEndSrc,
                                                      PointPredictive wall2PointSrc,
                                                      PointPredictive wall2LineStartSrc,
                                                      PointPredictive wall2LineEndSrc,
                                                      double wall1Bend,
                                                      double wall2Bend,
                                                      PointPredictive wall1CenterBend,
                                                      PointPredictive wall2CenterBend,
                                                      double lenWall1CenterBend,
                                                      double lenWall2CenterBend,
                                                      double angleCorners) {
        // Finds one join point for two walls and writes it into both outputs; the boolean says
        // whether it was accepted. Only the both-bent case can reject, and on rejection the
        // outputs keep their previous values. With one bent wall, its circle is crossed with the
        // other wall's side line, and forceBigY is set when angleCorners rounds at two places to 0
        // or to 2π; two straight walls use the infinite-line crossing.
        PointPredictive intersectionPoint;
        double lenWall1CrossBend;
        double lenWall2CrossBend;

        boolean isIntersection = true;
        // Both bent: the join is the crossing of the two circles nearest wall1LineStartSrc. Each
        // wall passes when its mirrored radius exceeds the given one, or when the mirrored circle
        // does not cross, at two points, the segment from the other wall's point to the join; both
        // walls must pass.
        if (wall1Bend != 0 && wall2Bend != 0) {
            intersectionPoint = intersectionTwoArc(wall1CenterBend, lenWall1CenterBend,
                    wall2CenterBend, lenWall2CenterBend, wall1LineStartSrc);

            // 2·d − r, with d the distance from the wall's point to its center and r the given
            // radius, mirrors r about d: d 100 and r 110 give 90.
            lenWall1CrossBend = getLengthLine(wall1PointSrc, wall1CenterBend) * 2 - lenWall1CenterBend;
            lenWall2CrossBend = getLengthLine(wall2PointSrc, wall2CenterBend) * 2 - lenWall2CenterBend;

            // Точка пересечения не должна находиться внутри стены
            isIntersection = (lenWall1CrossBend > lenWall1CenterBend
                    || !isIntersectionLineAndArcHaveTwoPoint(wall1CenterBend, lenWall1CrossBend, wall2PointSrc, intersectionPoint))
                    && (lenWall2CrossBend > lenWall2CenterBend
                    || !isIntersectionLineAndArcHaveTwoPoint(wall2CenterBend, lenWall2CrossBend, wall1PointSrc, intersectionPoint));
        } else if (wall1Bend != 0) {
            // Дуга 1-ой стены пересекается со стороной 2-ой стены
            intersectionPoint = intersectionLineAndArc(wall1CenterBend, lenWall1CenterBend, wall2LineStartSrc, wall2LineEndSrc,
                    round(angleCorners, 2) == 0 || round(angleCorners, 2) == round(2 * Math.PI, 2));
        } else if (wall2Bend != 0) {
            // Дуга 2-ой стены пересекается со стороной 1-ой стены
            intersectionPoint = intersectionLineAndArc(wall2CenterBend, lenWall2CenterBend, wall1LineStartSrc, wall1LineEndSrc,
                    round(angleCorners, 2) == 0 || round(angleCorners, 2) == round(2 * Math.PI, 2));
        } else {
            // Обе стены прямые
            intersectionPoint = intersectionTwoLine(wall1LineStartSrc, wall1LineEndSrc,
                    wall2LineStartSrc, wall2LineEndSrc);
        }

        // Both outputs get the same point, set only when accepted.
        if (isIntersection) {
            resultIntersection1.setX(intersectionPoint.getFX());
            resultIntersection1.setY(intersectionPoint.getFY());
            resultIntersection2.setX(intersectionPoint.getFX());
            resultIntersection2.setY(intersectionPoint.getFY());
        }
        return isIntersection;
    }

    // Пересеклись ли два круга
    public static boolean isIntersectionCircles(PointPredictive wall1CenterBend, double lenWall1CenterBend, PointPredictive wall2CenterBend, double lenWall2CenterBend) {
        // Two circles meet when the center distance lies between |r1 − r2| and r1 + r2, bounds
        // included: centers 5 apart with radii 3 and 4 give 1 ≤ 5 ≤ 7, true, and tangency counts.
        // Concentric circles of equal radius also pass, at distance 0.
        double distance = getLengthLine(wall1CenterBend, wall2CenterBend);
        return distance <= lenWall1CenterBend + lenWall2CenterBend && distance >= Math.abs(lenWall1CenterBend - lenWall2CenterBend);
    }

    // Нахождение пересечения двух окружностей
    public static PointPredictive intersectionTwoArc(PointPredictive center1, double radius1,
                                                     PointPredictive center2, double radius2,
                                                     PointPredictive supportPoint) {
        // When equals reports the centers equal, center1 itself is returned, before distance could
        // be zero in the divisions below.
        if (center1.equals(center2)) {
            return center1;
        }

        // Расстояние между центрами окружностей
        double distance = getLengthLine(center1, center2);

        // Вычисление точек пересечения
        double a = (radius1 * radius1 - radius2 * radius2 + distance * distance) / (2 * distance);
        // a is the distance from center1 to the foot of the common chord along the center line,
        // and h is half that chord. Example: centers (0,0) and (4,0) with radii 5 and 3: a = (25 −
        // 9 + 16) / 8 = 4 and h² = 25 − 16 = 9, so h = 3.
        double hSquared = radius1 * radius1 - a * a;
        // A negative h² means the circles do not meet, which falls through to (0,0).
        if (hSquared >= 0) {
            double h = Math.sqrt(hSquared);

            // Находим точку пересечения
            PointPredictive midPoint = new PointPredictive(center2.getFX() - center1.getFX(), center2.getFY() - center1.getFY());
            midPoint.multiply(a / distance);

            PointPredictive intersection = new PointPredictive(center1.getX() + midPoint.getX(), center1.getY() + midPoint.getY());

            // hRatio scales the center-to-center vector, turned a quarter turn, to length h. In
            // the example the foot is (4,0) and hRatio 0.75, so the candidates are (4,−3) and
            // (4,3), each 5 from (0,0) and 3 from (4,0).
            double hRatio = h / distance;

            // Находим оба возможных решения
            PointPredictive point1 = new PointPredictive(
                    intersection.getX() + (center2.getY() - center1.getY()) * hRatio,
                    intersection.getY() - (center2.getX() - center1.getX()) * hRatio
            );

            PointPredictive point2 = new PointPredictive(
                    intersection.getX() - (center2.getY() - center1.getY()) * hRatio,
                    intersection.getY() + hRatio * (center2.getX() - center1.getX())
            );

            // Возвращаем решение, ближайшее к опорной точке
            double distance1 = FloatMathHelper.getLengthLine(point1, supportPoint);
            double distance2 = FloatMathHelper.getLengthLine(point2, supportPoint);

            // The candidate nearer supportPoint is returned; a tie gives point2.
            if (distance1 < distance2) {
                return point1;
            } else {
                return point2;
            }
        }
        // Пересечения нет
        return new PointPredictive(0.0, 0.0);
    }

    // Нахождение пересечения двух окружности
    public static boolean isIntersectionTwoArcHavePoint(PointPredictive arc1Center, double radius1, PointPredictive arc2CenterBend, double length2Bend,
                                                        PointPredictive pointWall1Arc1, PointPredictive pointWall1Arc2,
                                                        PointPredictive pointWall2Arc1, PointPredictive pointWall2Arc2,
                                                        double wall1Bend, double wall2Bend) {
        // Находим точки пересечения дуг
        PointPredictive point1 = intersectionTwoArc(arc1Center, radius1, arc2CenterBend, length2Bend, pointWall2Arc1);

        // Проверяем, что найденные точки принадлежат обеим дугам
        return pointIsNaN(point1) == false
                && isContainsArcPoint(pointWall1Arc1, arc1Center, wall1Bend, point1)
                && isContainsArcPoint(pointWall1Arc2, arc1Center, -wall1Bend, point1)
                && isContainsArcPoint(pointWall2Arc1, arc2CenterBend, wall2Bend, point1)
                && isContainsArcPoint(pointWall2Arc2, arc2CenterBend, -wall2Bend, point1);
    }

    // Метод для нахождения точки пересечения двух отрезков
    public static PointPredictive findSegmentIntersection(double L1xi, double L1yi,
                                                          double L1xl, double L1yl,
                                                          double L2xi, double L2yi,
                                                          double L2xl, double L2yl) {
        // Writes each segment's line as A·x + B·y + C = 0 and solves the pair with Cramer's rule.
        // A zero denominator (parallel or collinear lines) returns null. The point is kept only
        // if, for both segments, its distances to the ends sum to the segment length at eight
        // places, so crossings off either segment also return null. Example: (0,0)-(2,2) and
        // (0,2)-(2,0) give denominator −8 and the point (1,1).
        double A1 = L1yl - L1yi;
        double B1 = L1xi - L1xl;
        double C1 = L1xl * L1yi - L1xi * L1yl;
        double A2 = L2yl - L2yi;
        double B2 = L2xi - L2xl;
        double C2 = L2xl * L2yi - L2xi * L2yl;

        double denominator = A1 * B2 - A2 * B1;
        if (denominator == 0) {
            return null; // Отрезки не пересекаются
        } else {
            double Px = (B1 * C2 - B2 * C1) / denominator;
            double Py = (A2 * C1 - A1 * C2) / denominator;

            double lenWall1 = getLengthLine(L1xi, L1yi, L1xl, L1yl);
            double lenWallIntersect1 = getLengthLine(L1xi, L1yi, Px, Py) + getLengthLine(L1xl, L1yl, Px, Py);
            double lenWall2 = getLengthLine(L2xi, L2yi, L2xl, L2yl);
            double lenWallIntersect2 = getLengthLine(L2xi, L2yi, Px, Py) + getLengthLine(L2xl, L2yl, Px, Py);
            if (FloatMathHelper.round(lenWall1, 8) != FloatMathHelper.round(lenWallIntersect1, 8)
                    || FloatMathHelper.round(lenWall2, 8) != FloatMathHelper.round(lenWallIntersect2, 8)) {
                return null;
            } else {
                return new PointPredictive(Px, Py);
            }
        }
    }

    /**
     * Walks the corners in the order a, b, d, c, so they must go around the shape in that order.
     * Each term compares corner→pointCheck with pointCheck→next corner, which is π minus the angle
     * that pair subtends at pointCheck. Inside a convex quadrilateral or on its edge the subtended
     * angles sum to 2π, so the terms sum to 4π − 2π = 2π; outside the subtended angles sum to less
     * and the total exceeds 2π. The sum is compared with 2π at two places.
     */
    public static boolean isContainsRectanglePoint(PointPredictive a, PointPredictive b, PointPredictive c,
                                                   PointPredictive d, PointPredictive pointCheck) {
        double angle = 0;
        angle += getAngleTwoLine(a, pointCheck, pointCheck, b);
        angle += getAngleTwoLine(b, pointCheck, pointCheck, d);
        angle += getAngleTwoLine(d, pointCheck, pointCheck, c);
        angle += getAngleTwoLine(c, pointCheck, pointCheck, a);
        return FloatMathHelper.round(angle, 2) == FloatMathHelper.round((Math.PI * 2), 2);
    }

    /**
     * Both endpoints must lie inside; for a convex quadrilateral that puts the whole segment
     * inside too.
     */
    public static boolean isContainsRectangleLine(PointPredictive a, PointPredictive b, PointPredictive c,
                                                  PointPredictive d, PointPredictive start,
                                                  PointPredictive end) {
        return isContainsRectanglePoint(a, b, c, d, start)
                && isContainsRectanglePoint(a, b, c, d, end);
    }

    /**
     * True when either rectangle contains both corners of the other's pair (P1, P3) or pair (P2,
     * P4). Corners are passed as P1, P2, P3, P4, which isContainsRectanglePoint walks as P1, P2,
     * P4, P3.
     */
    public static boolean isRectangleCheckerIntersection(PointPredictive rect1P1,
                                                         PointPredictive rect1P2,
                                                         PointPredictive rect1P3,
                                                         PointPredictive rect1P4,
                                                         PointPredictive rect2P1,
                                                         PointPredictive rect2P2,
                                                         PointPredictive rect2P3,
                                                         PointPredictive rect2P4) {
        return isContainsRectangleLine(rect1P1,
                rect1P2,
                rect1P3,
                rect1P4,
                rect2P1,
                rect2P3)
                || isContainsRectangleLine(rect1P1,
                rect1P2,
                rect1P3,
                rect1P4,
                rect2P2,
                rect2P4)

                || isContainsRectangleLine(rect2P1,
                rect2P2,
                rect2P3,
                rect2P4,
                rect1P1,
                rect1P3)
                || isContainsRectangleLine(rect2P1,
                rect2P2,
                rect2P3,
                rect2P4,
                rect1P2,
                rect1P4)
                ;
    }

    /**
     * A null point, or one at exactly (0,0), counts as absent, matching the (0,0) that
     * intersectionTwoArc and getPointCentralIntersectLineAndArc return when nothing is found; a
     * crossing that really falls on the origin is read as absent too.
     */
    public static boolean pointIsNaN(PointPredictive point) {
        return point == null || (point.getX() == 0 && point.getY() == 0);
    }

    // Точка пересечения двух прямых без проверки
    public static PointPredictive intersectionTwoLine(PointPredictive w1StartCorner1Src, PointPredictive w1EndCorner2Src,
                                                      PointPredictive w2StartCorner1Src, PointPredictive w2EndCorner2Src) {
        // Crosses the two infinite lines in determinant form; det1 and det2 are the cross products
        // of each line's two points. Parallel lines make the denominator 0 and the coordinates
        // infinite or NaN. Example: lines through (0,0)-(2,2) and (0,2)-(2,0): det1 0, det2 −4,
        // denominator −8, giving (1,1).
        double det1 = w1StartCorner1Src.getX() * w1EndCorner2Src.getY() - w1StartCorner1Src.getY() * w1EndCorner2Src.getX();
        double det2 = w2StartCorner1Src.getX() * w2EndCorner2Src.getY() - w2StartCorner1Src.getY() * w2EndCorner2Src.getX();

        double denominator = (w1StartCorner1Src.getX() - w1EndCorner2Src.getX()) * (w2StartCorner1Src.getY() - w2EndCorner2Src.getY())
                - (w1StartCorner1Src.getY() - w1EndCorner2Src.getY()) * (w2StartCorner1Src.getX() - w2EndCorner2Src.getX());

        double withLineIntersectionX = ((w2StartCorner1Src.getX() - w2EndCorner2Src.getX()) * det1
                - (w1StartCorner1Src.getX() - w1EndCorner2Src.getX()) * det2) / denominator;
        double withLineIntersectionY = (det1 * (w2StartCorner1Src.getY() - w2EndCorner2Src.getY())
                - det2 * (w1StartCorner1Src.getY() - w1EndCorner2Src.getY())) / denominator;

        return new PointPredictive(withLineIntersectionX, withLineIntersectionY);
    }

    // Точка пересечения двух прямых с проверкой
    public static PointPredictive intersectionTwoLineAndCheck(PointPredictive w1StartCorner1Src, PointPredictive w1EndCorner2Src,
                                                              PointPredictive w2StartCorner1Src, PointPredictive w2EndCorner2Src) {
        // Three conditions must hold: the crossing falls within the first segment (the second line
        // treated as infinite), it coincides with neither end of the second segment per equals(…,
        // 12), and it lies on the second segment at two places. Otherwise a new default
        // PointPredictive is returned.
        if (isIntersectionTwoLineHaveFirstLinePoint(w1StartCorner1Src, w1EndCorner2Src, w2StartCorner1Src, w2EndCorner2Src)) {
            PointPredictive point = intersectionTwoLine(w1StartCorner1Src, w1EndCorner2Src, w2StartCorner1Src, w2EndCorner2Src);

            if (point.equals(w2StartCorner1Src, 12) == false
                    && point.equals(w2EndCorner2Src, 12) == false
                    && isContainsLinePoint(new Line(w2StartCorner1Src, w2EndCorner2Src), point)) {
                return point;
            } else {
                return new PointPredictive();
            }
        } else {
            return new PointPredictive();
        }
    }

    // Пересеклись ли в двух прямых первая прямая
    public static boolean isIntersectionTwoLineHaveFirstLinePoint(PointPredictive w1StartCorner1Src, PointPredictive w1EndCorner2Src,
                                                                  PointPredictive w2StartCorner1Src, PointPredictive w2EndCorner2Src) {

        // Parametrises the first line as w1End + t·(w1Start − w1End). d is the cross product of
        // that direction with the second line's direction, u1 the cross product of (w2End − w1End)
        // with the second direction, and t = u1 / d. True when 0 ≤ t ≤ 1, so only the first line
        // is bounded. Example: first (0,0)-(2,0), second (1,−1)-(1,1): d −4, u1 −2, t 0.5, true.
        double d = (w2EndCorner2Src.getY() - w2StartCorner1Src.getY()) * (w1StartCorner1Src.getX() - w1EndCorner2Src.getX())
                - (w2EndCorner2Src.getX() - w2StartCorner1Src.getX()) * (w1StartCorner1Src.getY() - w1EndCorner2Src.getY());

        double u1 = (w2EndCorner2Src.getX() - w1EndCorner2Src.getX()) * (w2EndCorner2Src.getY() - w2StartCorner1Src.getY())
                - (w2EndCorner2Src.getX() - w2StartCorner1Src.getX()) * (w2EndCorner2Src.getY() - w1EndCorner2Src.getY());

        // Parallel lines, or a zero-length line, give d = 0 and return false before the division.
        if (d == 0) {
            return false;
        }

        double x = u1 / d;
        if (x >= 0 && x <= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns the start→end direction by bend divided by the start–end distance, in radians, and
     * returns the point at that same distance from start, so the result is end rotated about
     * start. Example: start (0,0), end (10,0), bend 5: angle 0.5, result about (8.776, 4.794).
     */
    public static PointPredictive getPointArc(PointPredictive startPoint, PointPredictive endPoint, double bend) {
        double circumference = getLengthLine(startPoint, endPoint);
        double angle = Math.atan2(endPoint.getFY() - startPoint.getFY(), endPoint.getFX() - startPoint.getFX()) + (bend / circumference);
        double pointX = startPoint.getFX() + (circumference * Math.cos(angle));
        double pointY = startPoint.getFY() + (circumference * Math.sin(angle));
        return new PointPredictive(pointX, pointY);
    }

    // Нахождение точки пересечения дуги и прямой
    public static PointPredictive intersectionLineAndArc(PointPredictive center, Double radius, PointPredictive a,
                                                         PointPredictive b, Boolean forceBigY) {

        // res1 and res2 stay default points unless the infinite line through a and b crosses the
        // circle, in which case they receive the two crossings.
        PointPredictive res1 = new PointPredictive();
        PointPredictive res2 = new PointPredictive();
        ArrayList<PointPredictive> list = isIntersectionLineAndArc(center, radius, a, b);
        if (list.size() == 2) {
            res1.setX(list.get(0).getFX());
            res1.setY(list.get(0).getFY());

            res2.setX(list.get(1).getFX());
            res2.setY(list.get(1).getFY());
        }
        PointPredictive result;

        // With forceBigY true and exactly one crossing on segment a–b, that one wins; otherwise
        // the crossing nearer a is returned, and a tie gives res2.
        if (forceBigY) {
            boolean yx1 = isContainsLinePoint(new Line(a, b), res1);
            boolean yx2 = isContainsLinePoint(new Line(a, b), res2);
            if (yx1 == yx2) {
                if (getLengthLine(res1, a) < getLengthLine(res2, a)) {
                    result = res1;
                } else {
                    result = res2;
                }
            } else if (yx1) {
                result = res1;
            } else {
                result = res2;
            }
        } else {
            if (getLengthLine(res1, a) < getLengthLine(res2, a)) {
                result = res1;
            } else {
                result = res2;
            }
        }

        return result;
    }

    // Находит координаты точки, лежащей между двумя точками на прямой,
    // по заданному соотношению расстояния
    public static PointPredictive proportionPoint(PointPredictive p1, PointPredictive p2, double ratio) {
        // Moves from p1 toward p2 by length·ratio / (1 + ratio), so p1→result and result→p2 stand
        // in the proportion ratio : 1. Example: (0,0), (3,0), ratio 2 gives 2 units, so (2,0).
        // Coincident points give a NaN angle.
        double angle = FloatMathHelper.getAngleAxisX(p1, p2);
        double distanceToPoint = FloatMathHelper.getLengthLine(p1, p2) * ratio / (1 + ratio);
        double x = p1.getFX() + (distanceToPoint * Math.cos(angle));
        double y = p1.getFY() + (distanceToPoint * Math.sin(angle));
        return new PointPredictive(x, y);
    }

    // Находит координаты точки
    // находит точку вне отрезка с известным расстоянием
    public static PointPredictive proportionOutOfSegment(PointPredictive vector1,
                                                         PointPredictive vector2,
                                                         double distance) {
        // Returns the point on the ray from vector1 through vector2 that lies distance beyond
        // vector2: (v2·(L + d) − v1·d) / L equals v2 + d·(v2 − v1) / L. Example: (0,0), (3,4),
        // distance 5: L 5, so (30/5, 40/5) = (6,8). The coordinates are narrowed to float; a
        // negative distance moves back toward vector1.
        float newX, newY;

        double distanceBendCard = FloatMathHelper.getLengthLine(vector1, vector2);
        double distanceBendRect = distanceBendCard + distance;

        newX = (float) ((vector2.getFX() * distanceBendRect - vector1.getFX() * distance) / distanceBendCard);
        newY = (float) ((vector2.getFY() * distanceBendRect - distance * vector1.getFY()) / distanceBendCard);

        return new PointPredictive(newX, newY);
    }

    // укоротить сегмент с обеих сторон
    public static PointPredictive[] decreaseSegment(PointPredictive p1,
                                                    PointPredictive p2,
                                                    double distance) {
        // Вычисляем общую длину линии
        double lineLength = Math.sqrt(Math.pow(p2.getX() - p1.getX(), 2) + Math.pow(p2.getY() - p1.getY(), 2));

        // Смещение вдоль линии на заданное расстояние
        double offsetX = (p2.getX() - p1.getX()) * distance / lineLength;
        // Both ends move inward by distance along the segment: (0,0)-(10,0) with 2 gives (2,0) and
        // (8,0). A distance above half the length makes the ends pass each other, and a
        // zero-length segment divides by zero.
        double offsetY = (p2.getY() - p1.getY()) * distance / lineLength;

        return new PointPredictive[]{
                new PointPredictive(p1.getX() + offsetX, p1.getY() + offsetY),
                new PointPredictive(p2.getX() - offsetX, p2.getY() - offsetY)};
    }

    // Добавляет дополнительное расстояние к концу имеющейся линии.
    public static PointPredictive[] increaseSegmentByDistance(PointPredictive point1, PointPredictive point2, double extraDistance) {
        // Находим вектор направления
        double[] dirVector = {point2.getX() - point1.getX(), point2.getY() - point1.getY()};

        // Нормализуем вектор направления
        double magnitude = Math.sqrt(dirVector[0] * dirVector[0] + dirVector[1] * dirVector[1]);
        // Keeps point1 as a new point and puts the new end at point1 + unit direction·(length +
        // extraDistance): (0,0), (3,4), extra 5 gives (6,8). A negative extra shortens the
        // segment.
        double[] normDirVector = {dirVector[0] / magnitude, dirVector[1] / magnitude};

        // Находим вектор смещения
        double[] dispVector = {normDirVector[0] * (magnitude + extraDistance),
                normDirVector[1] * (magnitude + extraDistance)};

        // Вычисляем новые координаты второй точки
        double[] newPoint2 = {point1.getX() + dispVector[0], point1.getY() + dispVector[1]};

        // Возвращаем новый массив точек
        return new PointPredictive[]{new PointPredictive(point1.getX(), point1.getY()),
                new PointPredictive(newPoint2[0], newPoint2[1])};
    }

    // находится ли точка на отрезке
    public static boolean isPointOnLineSegment(PointPredictive point, PointPredictive lineStart, PointPredictive lineEnd, double errorMargin) {
        // Two stages: the perpendicular distance from point to the infinite line (cross-product
        // formula over the length) must be at most errorMargin, then point must lie inside the
        // segment's bounding box. The box test has no margin, so for a horizontal or vertical
        // segment the coordinate across it must match exactly: (5, 0.001) against (0,0)-(10,0)
        // fails even with margin 0.01.
        double px = point.getX();
        double py = point.getY();

        double x1 = lineStart.getX();
        double y1 = lineStart.getY();

        double x2 = lineEnd.getX();
        double y2 = lineEnd.getY();

        // Проверяем, что точка лежит на линии сегмента
        double distance = Math.abs((y2 - y1) * px - (x2 - x1) * py + x2 * y1 - y2 * x1) / Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow(x2 - x1, 2));

        if (distance > errorMargin) {
            return false;
        }

        // Проверяем, что точка лежит между точками сегмента
        double minX = Math.min(x1, x2);
        double maxX = Math.max(x1, x2);
        double minY = Math.min(y1, y2);
        double maxY = Math.max(y1, y2);

        return px >= minX && px <= maxX && py >= minY && py <= maxY;
    }

    // Расстояние от точки до сегмента
    public static double distanceFromPointToSegment(PointPredictive point, PointPredictive start, PointPredictive end) {
        // t is the projection of point onto start→end as a fraction of the segment, clamped to
        // 0..1 so the closest point stays on the segment. Example: segment (0,0)-(10,0): point
        // (5,5) gives t 0.5 and distance 5; point (−3,4) gives t −0.3 → 0, nearest (0,0), distance
        // 5.
        double px = point.getX();
        double py = point.getY();
        double sx = start.getX();
        double sy = start.getY();
        double ex = end.getX();
        double ey = end.getY();

        // Вычисляем коэффициент проекции точки на прямую
        double t = ((px - sx) * (ex - sx) + (py - sy) * (ey - sy)) / ((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy));

        // Ограничиваем значение t от 0 до 1
        if (t < 0) t = 0;
        if (t > 1) t = 1;

        // Вычисляем координаты точки на сегменте
        double cx = sx + t * (ex - sx);
        double cy = sy + t * (ey - sy);

        // Вычисляем расстояние от точки до сегмента
        double dx = px - cx;
        double dy = py - cy;
        return Math.sqrt(dx * dx + dy * dy);
    }

    // находит точку проекции на отрезоке
    public static PointPredictive findProjection(PointPredictive vector, PointPredictive segStart, PointPredictive segEnd) {
        // Same clamped projection as distanceFromPointToSegment, returning the point itself. A
        // zero-length segment makes t NaN, which fails every comparison, so the explicit
        // zero-length check in the first branch is what returns start.
        double[] v = {vector.getX(), vector.getY()};
        double[] start = {segStart.getX(), segStart.getY()};
        double[] end = {segEnd.getX(), segEnd.getY()};

        // Calculate the vector between segment's end and start points
        double[] seg = {end[0] - start[0], end[1] - start[1]};

        // Calculate the vector between vector and segment's start
        double[] vs = {v[0] - start[0], v[1] - start[1]};

        // Calculate the projection of vs onto seg
        double t = (vs[0] * seg[0] + vs[1] * seg[1]) / (seg[0] * seg[0] + seg[1] * seg[1]);

        // Check if the projection falls outside the segment
        if (t < 0 || (seg[0] == 0 && seg[1] == 0)) {
            // Projection falls behind the segment's start point
            return new PointPredictive(start[0], start[1]);
        } else if (t > 1) {
            // Projection falls in front of the segment's end point
            return new PointPredictive(end[0], end[1]);
        } else {
            // Projection falls within the segment
            double px = start[0] + t * seg[0];
            double py = start[1] + t * seg[1];
            return new PointPredictive(px, py);
        }
    }

    // Список точек пересечения дуги и прямой максимум две точки
    public static ArrayList<PointPredictive> getPointsIntersectLineAndArc(PointPredictive center, double radius, Line line) {
        // Returns zero or two crossings of the infinite line with the full circle; a tangent gives
        // the same point twice. Vertical lines are detected here by exact equality of x.
        ArrayList<PointPredictive> list = new ArrayList<>(2);
        //вертикальная линия дуга изменяется 90 градусов
        if (line.getEndPoint().getX() == line.getStartPoint().getX()) {
            // Coincident endpoints define no line, so no intersections are returned.
            if (line.getEndPoint().getY() == line.getStartPoint().getY()) return list;
            // x and y are exchanged so the recursive call sees a non-vertical line; coincident
            // endpoints return before this, so the recursion goes one level deep.
            PointPredictive newCenter = new PointPredictive(center.getY(), center.getX());
            Line newLineDesire = new Line(new PointPredictive(line.getStartPoint().getY(), line.getStartPoint().getX()),
                    new PointPredictive(line.getEndPoint().getY(), line.getEndPoint().getX()));
            list.addAll(getPointsIntersectLineAndArc(newCenter, radius, newLineDesire));
        } else {
            //наклон
            double m = (line.getEndPoint().getY() - line.getStartPoint().getY()) /
                    (line.getEndPoint().getX() - line.getStartPoint().getX());
            //y пересечение
            double b = line.getStartPoint().getY() - m * line.getStartPoint().getX();
            // Same quadratic as in isIntersectionLineAndCircle, from substituting y = m·x + b into
            // the circle equation.
            double a = 1 + m * m;
            double b1 = 2.0 * (m * b - m * center.getY() - center.getX());
            double c1 = center.getX() * center.getX() + b * b +
                    center.getY() * center.getY() - radius * radius -
                    2.0 * center.getY() * b;

            //дискриминант
            double d = b1 * b1 - 4.0 * a * c1;
            if (d < 0) {
                //без пересечений
            } else {
                //x = (- b1 +- sqrt(d))/2a
                //найти коорданитаты x точки пересечения
                double x1 = (-b1 + Math.sqrt(d)) / (2.0 * a);
                double x2 = (-b1 - Math.sqrt(d)) / (2 * a);
                //найти коорданитаты y
                //y=mx+b
                double y1 = m * x1 + b;
                double y2 = m * x2 + b;

                PointPredictive inter1 = new PointPredictive(0, 0);
                PointPredictive inter2 = new PointPredictive(0, 0);
                inter1.setX(x1);
                inter2.setX(x2);
                inter1.setY(y1);
                inter2.setY(y2);
                list.add(inter1);
                list.add(inter2);

            }
        }
        return list;
    }

    /**
     * Takes raw points and treats x values equal at four decimal places as vertical. Crossings
     * found in the exchanged frame are exchanged back, so results are in the caller's coordinates.
     * Returns an empty list or two points.
     */
    public static ArrayList<PointPredictive> isIntersectionLineAndArc(PointPredictive center, Double radius, PointPredictive a, PointPredictive b) {

        ArrayList<PointPredictive> list = new ArrayList<>(2);
        //вертикальная прямая закрученная на 90 градусов
        if (round(b.getFX(), 4) == round(a.getFX(), 4)) {
            // Coincident endpoints define no line, so no intersections are returned.
            if (round(b.getFY(), 4) == round(a.getFY(), 4)) return list;
            PointPredictive newCenter = new PointPredictive(center.getFY(), center.getFX());
            ArrayList<PointPredictive> listFlip = isIntersectionLineAndArc(newCenter, radius, new PointPredictive(a.getFY(), a.getFX()), new PointPredictive(b.getFY(), b.getFX()));
            if (listFlip.size() == 2) {
                PointPredictive inter1 = new PointPredictive(listFlip.get(0).getFY(), listFlip.get(0).getFX());
                PointPredictive inter2 = new PointPredictive(listFlip.get(1).getFY(), listFlip.get(1).getFX());
                // The list is refilled in place with the exchanged-back points.
                listFlip.clear();
                listFlip.add(inter1);
                listFlip.add(inter2);
            }
            return listFlip;
        } else {
            //уклон
            double m = (b.getFY() - a.getFY()) / (b.getFX() - a.getFX());
            //y intercept
            double bb = a.getFY() - m * a.getFX();
            double ax = 1 + m * m;
            double bx = 2.0 * (m * bb - m * center.getFY() - center.getFX());
            double cx = center.getFX() * center.getFX() + bb * bb + center.getFY() * center.getFY() - radius * radius - 2.0 * center.getFY() * bb;

            //дискриминанта
            double d = bx * bx - 4.0 * ax * cx;
            // d ≥ 0 includes tangency, which gives two equal points.
            if (d >= 0) {
                //x = (- bx +- sqrt(d))/2ax
                //нахожу Х координатаы точек
                double sqrt = Math.sqrt(d);
                double x1 = (-bx + sqrt) / (2.0 * ax);
                double x2 = (-bx - sqrt) / (2.0 * ax);

                //нахожу y координатаы точек
                //y=mx+bb
                double y1 = m * x1 + bb;
                double y2 = m * x2 + bb;

                PointPredictive inter1 = new PointPredictive(x1, y1);
                PointPredictive inter2 = new PointPredictive(x2, y2);
                list.add(inter1);
                list.add(inter2);
            }
        }
        return list;
    }

    // Пересеклась ли дуга с отрезком двумя точками
    public static boolean isIntersectionLineAndArcHaveTwoPoint(PointPredictive center, double radius, PointPredictive a, PointPredictive b) {

        // True only when both crossings lie on segment a–b at two places, meaning the segment
        // enters and leaves the circle.
        PointPredictive point1 = new PointPredictive();
        PointPredictive point2 = new PointPredictive();
        boolean isTwoIntersectionFound = false;
        Line wall1Line = new Line(a, b);
        ArrayList<PointPredictive> listPoints = isIntersectionLineAndArc(center, radius, a, b);
        if (listPoints.size() == 2) {
            point1.setX(listPoints.get(0).getFX());
            point1.setY(listPoints.get(0).getFY());

            point2.setX(listPoints.get(1).getFX());
            point2.setY(listPoints.get(1).getFY());
        }
        if (isContainsLinePoint(wall1Line, point1)
                && isContainsLinePoint(wall1Line, point2)) {
            isTwoIntersectionFound = true;
        }
        return isTwoIntersectionFound;
    }

    // Пересекается ли дуга с отрезком хотя бы одной точкой
    public static boolean isIntersectionLineAndArcHaveLinePoint(PointPredictive center, double radius, PointPredictive a, PointPredictive b) {
        // True when at least one of the two crossings lies on segment a–b.
        PointPredictive point1 = new PointPredictive();
        PointPredictive point2 = new PointPredictive();
        ArrayList<PointPredictive> listPoints = isIntersectionLineAndArc(center, radius, a, b);
        if (listPoints.size() == 2) {
            point1.setX(listPoints.get(0).getFX());
            point1.setY(listPoints.get(0).getFY());

            point2.setX(listPoints.get(1).getFX());
            point2.setY(listPoints.get(1).getFY());
        }
        return isContainsLinePoint(new Line(a, b), point1)
                || isContainsLinePoint(new Line(a, b), point2);
    }

    // Пересеклись ли стороны стен
    public static boolean intersectionWallsSidesHavePoint(PointPredictive wall1StartCorner1Src,
                                                          PointPredictive wall1EndCorner1Src,
                                                          PointPredictive wall1EndCorner2Src,
                                                          PointPredictive wall1StartCorner2Src,
                                                          PointPredictive wall2StartCorner1Src,
                                                          PointPredictive wall2EndCorner2Src,
                                                          double wall1Bend,
                                                          double wall2Bend,
                                                          PointPredictive wall1CenterBend,
                                                          PointPredictive wall2CenterBend,
                                                          double lenWall1WallBend,
                                                          double lenWall2WallBend) {
        // Two arcs: arc against arc, then arc 1 (wall1EndCorner1 to wall1EndCorner2) against
        // segment wall2StartCorner1–wall1StartCorner2, and arc 2 (wall2StartCorner1 to
        // wall2EndCorner2) against wall1EndCorner1–wall1StartCorner1. Radii go in the slot the
        // seven-argument isIntersectionLineAndArcHavePoint uses as the radius.
        if (wall1Bend != 0 && wall2Bend != 0) {
            return isIntersectionTwoArcHavePoint(wall1CenterBend, lenWall1WallBend, wall2CenterBend, lenWall2WallBend,
                    wall1EndCorner1Src,
                    wall1EndCorner2Src,
                    wall2StartCorner1Src,
                    wall2EndCorner2Src,
                    wall1Bend,
                    wall2Bend)
                    || isIntersectionLineAndArcHavePoint(wall1CenterBend, lenWall1WallBend, wall2StartCorner1Src,
                    wall1StartCorner2Src, wall1EndCorner1Src, wall1EndCorner2Src, wall1Bend)
                    || isIntersectionLineAndArcHavePoint(wall2CenterBend, lenWall2WallBend, wall1EndCorner1Src,
                    wall1StartCorner1Src, wall2StartCorner1Src, wall2EndCorner2Src, wall2Bend);
        }

        // Дуга 1-ой стены пересекается со сторонами 2-ой стены
        if (wall1Bend != 0) {
            // Only arc 1: tested against wall2StartCorner1–wall2EndCorner2 and
            // wall2StartCorner1–wall1StartCorner2.
            return isIntersectionLineAndArcHavePoint(wall1CenterBend, lenWall1WallBend, wall2StartCorner1Src,
                    wall2EndCorner2Src, wall1EndCorner1Src, wall1EndCorner2Src, wall1Bend)
                    || isIntersectionLineAndArcHavePoint(wall1CenterBend, lenWall1WallBend, wall2StartCorner1Src,
                    wall1StartCorner2Src, wall1EndCorner1Src, wall1EndCorner2Src, wall1Bend);
        }

        // Дуга 2-ой стены пересекается со сторонами 1-ой стены
        if (wall2Bend != 0) {
            // Only arc 2: tested against wall1EndCorner1–wall1EndCorner2 and
            // wall1EndCorner1–wall1StartCorner1.
            return isIntersectionLineAndArcHavePoint(wall2CenterBend, lenWall2WallBend, wall1EndCorner1Src,
                    wall1EndCorner2Src, wall2StartCorner1Src, wall2EndCorner2Src, wall2Bend)
                    || isIntersectionLineAndArcHavePoint(wall2CenterBend, lenWall2WallBend, wall1EndCorner1Src,
                    wall1StartCorner1Src, wall2StartCorner1Src, wall2EndCorner2Src, wall2Bend);
        }

        // Two straight walls: segment wall1EndCorner1–wall1EndCorner2 against
        // wall2StartCorner1–wall2EndCorner2.
        return intersectionTwoLineHavePoint(wall1EndCorner1Src, wall1EndCorner2Src, wall2StartCorner1Src, wall2EndCorner2Src);
    }

    /**
     * The tangent direction is the radius direction turned a quarter turn, (−sin, cos); the point
     * moves one unit along it, backward for a positive radius and forward for a negative one.
     * Radius supplies only a sign, so a zero radius returns a new point at pointOnCircle. Example:
     * center (0,0), point (1,0), radius 5 gives (1,−1).
     */
    public static PointPredictive getTangentPoint(PointPredictive center, double radius, PointPredictive pointOnCircle) {
        // Находим угол к оси Х
        Double angleToX = FloatMathHelper.getAngleAxisX(center, pointOnCircle);

        // Вычисляем направление касательной
        PointPredictive tangentDirection = new PointPredictive(-Math.sin(angleToX), Math.cos(angleToX));

        // Находим координаты точки на касательной
        PointPredictive tangentPoint = new PointPredictive(pointOnCircle.getFX() - Math.signum(radius) * tangentDirection.getFX(),
                pointOnCircle.getFY() - Math.signum(radius) * tangentDirection.getFY());

        return tangentPoint;
    }

    // радиус дуги должен быть не меньше половины ширины стены
    public static boolean isCheckBend(Wall wall1) {
        // получаем градусы дуги
        double arcAngle = FloatMathHelper.getDegrees(wall1.getBend());
        // The bend goes to degrees and back inside sin, so radius = length / |2·sin(bend/2)|; a
        // zero bend is a straight wall and passes. Example: length 100, bend π gives radius 50;
        // width 120 (half 60) fails, width 100 passes.
        if (arcAngle == 0) return true;
        // расчитываем радиус
        double radius = wall1.getLenWall() / Math.abs(2 * Math.sin(((arcAngle / 2) * Math.PI) / 180));

        // сравниваем радиус с шириной стены
        float width = wall1.getWidth() / 2.0F;
        return radius >= width;
    }

    // Угол между отрезками в градусах
    public static double getAngleBetweenSegments(double x1, double y1, double x2, double y2,
                                                 double x3, double y3, double x4, double y4) {
        // Unsigned angle in degrees between the two direction vectors, from acos of the normalised
        // dot product.
        double dx1 = x2 - x1;
        double dy1 = y2 - y1;
        double dx2 = x4 - x3;
        double dy2 = y4 - y3;
        double dotProduct = dx1 * dx2 + dy1 * dy2;
        double len1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
        double len2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);
        double lenProduct = len1 * len2;
        if (Math.abs(dotProduct) == lenProduct) {
            return 180.0;
        }
        return Math.toDegrees(Math.acos(dotProduct / lenProduct));
    }

    // В зависимости какая дуга скрывает другую закрыла или перекрыла
    public static int getIsMiddleWall(WallRect wall1, WallRect wall2,
                                      PointPredictive wall1CenterBend,
                                      PointPredictive wall2CenterBend,
                                      PointPredictive wall2StartCorner1,
                                      PointPredictive wall2EndCorner2) {
        // Passes a null intersection point, which makes alpha π in the full overload, so every
        // |alpha| < ANGLE_LINE_JOIN test there is false.
        return getIsMiddleWall(wall1, wall2, wall1CenterBend, wall2CenterBend, wall2StartCorner1, wall2EndCorner2, null);
    }

    // В зависимости какая дуга скрывает другую закрыла или перекрыла
    public static int getIsMiddleWall(WallRect wall1, WallRect wall2,
                                      PointPredictive wall1CenterBend,
                                      PointPredictive wall2CenterBend,
                                      PointPredictive wall2StartCorner1,
                                      PointPredictive wall2EndCorner2,
                                      PointPredictive intersectionPoint) {
        // Returns 0, 1, 2 or 3. The four distances are radii from each wall's start corners to its
        // own center, used only in the one-bent branches.
        double distanceFromPointBend1ToWall1Start = FloatMathHelper.getLengthLine(wall2.getStartCorner1(), wall2CenterBend);
        double distanceFromPointBend1ToWall1End = FloatMathHelper.getLengthLine(wall2.getStartCorner2(), wall2CenterBend);

        double distanceFromPointBend2ToWall1Start = FloatMathHelper.getLengthLine(wall1.getStartCorner1(), wall1CenterBend);
        double distanceFromPointBend2ToWall1End = FloatMathHelper.getLengthLine(wall1.getStartCorner2(), wall1CenterBend);

        double alpha;
        // alpha is the signed getAngleBetween angle between the vectors the two walls' getVector
        // return for intersectionPoint; without a point it is π, never below ANGLE_LINE_JOIN.
        if (intersectionPoint != null) {
            PointPredictive wall1Vector = wall2.getWall().getVector(intersectionPoint);
            PointPredictive wall2Vector = wall1.getWall().getVector(intersectionPoint);
            alpha = FloatMathHelper.getAngleBetween(wall1Vector, wall2Vector);
        } else {
            alpha = Math.PI;
        }

        int result = 2;
        // Both bent. The first test holds for opposite signs: (−bend1 > 0) equals (bend2 > 0)
        // exactly when bend1 < 0 and bend2 > 0, or bend1 > 0 and bend2 < 0.
        if (wall1.getWallBend() != 0 && wall2.getWallBend() != 0) {
            // Обе стены с дугой
            if ((wall1.getWallBend() * -1 > 0) == (wall2.getWallBend() * 1 > 0)) {
                // 1.0471975511965976 - 60 градусов
                if (pointIsNaN(wall2StartCorner1) == false
                        && (isContainsArcPoint(wall1.getEndCorner1(), wall1CenterBend, wall1.getWallBend() * -1, wall2StartCorner1)
                        || !(getAngleTwoLine(wall1CenterBend, wall2StartCorner1, wall2CenterBend, wall2StartCorner1) < 1.0471975511965976))) {
                    // Opposite signs: result starts at 2 and drops to 0 when wall2StartCorner1 is
                    // present and either lies on the reversed-bend side of wall1's end corner 1
                    // around wall1's center, or the lines to it from the two centers meet at 60
                    // degrees or more.
                    result = 0;
                }
                if (pointIsNaN(wall2EndCorner2)) {
                    // A missing wall2EndCorner2, or one off that side with the center lines
                    // meeting below 60 degrees, flips the low bit: 2 becomes 3 and 0 becomes 1.
                    return result ^ 1;
                }
                if (isContainsArcPoint(wall1.getEndCorner2(), wall1CenterBend, wall1.getWallBend() * -1, wall2EndCorner2) == false
                        && getAngleTwoLine(wall1CenterBend, wall2EndCorner2, wall2CenterBend, wall2EndCorner2) < 1.0471975511965976) {
                    return result ^ 1;
                }
                return result;
            }
            // Both bends negative: 2 when wall2StartCorner1 is missing, or when it is off wall1's
            // reversed-bend side and |alpha| is below ANGLE_LINE_JOIN; otherwise the method falls
            // through to 0.
            if (wall1.getWallBend() * -1 > 0 && wall2.getWallBend() * 1 < 0) {
                if (pointIsNaN(wall2StartCorner1)) {
                    return 2;
                }
                if (isContainsArcPoint(wall1.getEndCorner1(), wall1CenterBend, wall1.getWallBend() * -1, wall2StartCorner1) == false
                        && Math.abs(alpha) < ANGLE_LINE_JOIN) {
                    return 2;
                }
            } else if (wall1.getWallBend() * -1 < 0 && wall2.getWallBend() * 1 > 0) {
                // Both bends positive: the mirror case with wall2EndCorner2 and wall1's end corner
                // 2, returning 1.
                if (pointIsNaN(wall2EndCorner2)) {
                    return 1;
                }
                if (isContainsArcPoint(wall1.getEndCorner2(), wall1CenterBend, wall1.getWallBend() * -1, wall2EndCorner2) == false
                        && Math.abs(alpha) < ANGLE_LINE_JOIN) {
                    return 1;
                }
            }
        } else if (wall2.getWallBend() != 0) {
            // Дуга только у 2-ой стены
            Line wall1LineCorner1 = new Line(wall1.getEndCorner1(), wall1.getStartCorner1());
            // Only wall2 bent; the side lines run from wall1's end corners to its start corners. A
            // negative bend returns 2 and a positive one 1 when the matching wall2 corner is
            // missing, or when it lies off the matching wall1 side, wall1 is at least as wide, and
            // either |alpha| is below ANGLE_LINE_JOIN or wall2's circle through its start corner 1
            // (or 2) crosses segment wall2EndCorner2–wall2StartCorner1 at two points.
            Line wall1LineCorner2 = new Line(wall1.getEndCorner2(), wall1.getStartCorner2());

            if (wall2.getWallBend() * 1 < 0) {
                if (pointIsNaN(wall2EndCorner2)) {
                    return 2;
                }
                if (isContainsLinePoint(wall1LineCorner1, wall2EndCorner2) == false
                        && wall1.getWallWidth() >= wall2.getWallWidth()
                        && (Math.abs(alpha) < ANGLE_LINE_JOIN
                        || isIntersectionLineAndArcHaveTwoPoint(wall2CenterBend, distanceFromPointBend1ToWall1Start,
                        wall2EndCorner2, wall2StartCorner1))) {
                    return 2;
                }
            } else if (wall2.getWallBend() * 1 > 0) {
                if (pointIsNaN(wall2StartCorner1)) {
                    return 1;
                }
                if (isContainsLinePoint(wall1LineCorner2, wall2StartCorner1) == false
                        && wall1.getWallWidth() >= wall2.getWallWidth()
                        && (Math.abs(alpha) < ANGLE_LINE_JOIN
                        || isIntersectionLineAndArcHaveTwoPoint(wall2CenterBend, distanceFromPointBend1ToWall1End,
                        wall2EndCorner2, wall2StartCorner1))) {
                    return 1;
                }
            }
        } else if (wall1.getWallBend() != 0) {
            // Дуга только у 1-ой стены
            Line wall2LineCorner1 = new Line(wall2.getStartCorner1(), wall2.getEndCorner1());
            // Only wall1 bent: the mirror of the previous branch using wall2's side lines from
            // start to end corners, wall1 no wider than wall2, and wall1's circle through its
            // start corner 2 (positive bend, returns 1) or start corner 1 (negative bend, returns
            // 2).
            Line wall2LineCorner2 = new Line(wall2.getStartCorner2(), wall2.getEndCorner2());

            if (wall1.getWallBend() * -1 < 0) {
                if (pointIsNaN(wall2StartCorner1)) {
                    return 1;
                }
                if (isContainsLinePoint(wall2LineCorner2, wall2StartCorner1) == false
                        && wall1.getWallWidth() <= wall2.getWallWidth()
                        && (Math.abs(alpha) < ANGLE_LINE_JOIN
                        || isIntersectionLineAndArcHaveTwoPoint(wall1CenterBend, distanceFromPointBend2ToWall1End,
                        wall2EndCorner2, wall2StartCorner1))) {
                    return 1;
                }
            } else if (wall1.getWallBend() * -1 > 0) {
                if (pointIsNaN(wall2EndCorner2)) {
                    return 2;
                }
                if (isContainsLinePoint(wall2LineCorner1, wall2EndCorner2) == false
                        && wall1.getWallWidth() <= wall2.getWallWidth()
                        && (Math.abs(alpha) < ANGLE_LINE_JOIN
                        || isIntersectionLineAndArcHaveTwoPoint(wall1CenterBend, distanceFromPointBend2ToWall1Start,
                        wall2EndCorner2, wall2StartCorner1))) {
                    return 2;
                }
            }
        }

        // Every case not returned above, including two straight walls, gives 0.
        return 0;
    }

    // Проверка сторон стен разной ширины
    public static boolean checkSidesWallsForDifferentWidths(PointPredictive src1, PointPredictive src2,
                                                            PointPredictive src3, PointPredictive src4,
                                                            PointPredictive src5, PointPredictive src6,
                                                            double width1, double width2,
                                                            double bend1, double bend2,
                                                            PointPredictive center1, PointPredictive center2,
                                                            double radius1, double radius2) {
        // When width1 > width2, segment src1–src2 is tested against the infinite line src5–src6 if
        // bend2 is 0, or against circle 2 for at least one crossing. Otherwise, equal widths
        // included, segment src4–src5 is tested against line src2–src3 or circle 1.
        if (width1 > width2) {
            if (bend2 == 0) {
                return isIntersectionTwoLineHaveFirstLinePoint(src1, src2, src5, src6);
            }
            return isIntersectionLineAndArcHaveLinePoint(center2, radius2, src1, src2);
        }
        if (bend1 == 0) {
            return isIntersectionTwoLineHaveFirstLinePoint(src4, src5, src2, src3);
        }
        return isIntersectionLineAndArcHaveLinePoint(center1, radius1, src4, src5);
    }

    // Вычисление координат углов стен разной ширины
    public static void getIntersectionCornersWallsForDifferentWidths(PointPredictive dst1, PointPredictive dst2,
                                                                     PointPredictive dst3, PointPredictive dst4,
                                                                     PointPredictive src1, PointPredictive src2,
                                                                     PointPredictive src3, PointPredictive src4,
                                                                     PointPredictive src5, PointPredictive src6,
                                                                     double width1, double width2,
                                                                     double bend1, double bend2,
                                                                     PointPredictive center1, PointPredictive center2,
                                                                     double radius1, double radius2) {
        // Writes the corner points for the cases that checkSidesWallsForDifferentWidths tests.
        // When width1 > width2: dst1 = src2, and dst2 = dst3 = the crossing of line src1–src2 with
        // line src5–src6 or with circle 2 (forceBigY true); dst4 is untouched. Otherwise dst3 =
        // src5 and dst4 = dst1 = the crossing of line src4–src5 with line src2–src3 or circle 1
        // (forceBigY false); dst2 is untouched.
        if (width1 > width2) {
            PointPredictive intersectionPoint;
            if (bend2 == 0) {
                intersectionPoint = intersectionTwoLine(src1, src2, src5, src6);
            } else {
                intersectionPoint = intersectionLineAndArc(center2, radius2, src1, src2, true);
            }
            dst1.setX(src2.getFX());
            dst1.setY(src2.getFY());
            dst2.setX(intersectionPoint.getFX());
            dst2.setY(intersectionPoint.getFY());
            dst3.setX(intersectionPoint.getFX());
            dst3.setY(intersectionPoint.getFY());
            return;
        }
        PointPredictive intersectionPoint;
        if (bend1 == 0) {
            intersectionPoint = intersectionTwoLine(src4, src5, src2, src3);
        } else {
            intersectionPoint = intersectionLineAndArc(center1, radius1, src4, src5, false);
        }
        dst3.setX(src5.getFX());
        dst3.setY(src5.getFY());
        dst4.setX(intersectionPoint.getFX());
        dst4.setY(intersectionPoint.getFY());
        dst1.setX(intersectionPoint.getFX());
        dst1.setY(intersectionPoint.getFY());
    }

    public static boolean checkSidesWallsForDifferentWidths(WallRect wall1, WallRect wall2, PointPredictive point) {
        getCenterBendLine(wall1);
        getCenterBendLine(wall2);
        boolean haveFirstLinePoint;
        // Computed only when point is both wall1's end point and wall2's start point: does the
        // segment from point to wall2's start corner 2 reach the infinite line through wall1's end
        // corner 2 and start corner 2. Every other case gives false.
        if (point.equals(wall1.getEndPoint()) && point.equals(wall2.getStartPoint())) {
            haveFirstLinePoint = isIntersectionTwoLineHaveFirstLinePoint(point,
                    wall2.getStartCorner2(), wall1.getEndCorner2(), wall1.getStartCorner2());
        } else {
            if (point.equals(wall1.getStartPoint())) {
                point.equals(wall2.getEndPoint());
            }
            haveFirstLinePoint = false;
        }
        // A wall1 wider than a straight wall2 returns true regardless of that test.
        if (wall1.getWallWidth() > wall2.getWallWidth() && wall2.getWall().getBend() == 0.0) {
            return true;
        }
        return haveFirstLinePoint;
    }

    // Вычисление углов стены по её оси, ширине и дуге
    public static void calcWallCorners(PointPredictive startPoint, PointPredictive endPoint, Double width, Double bend,
                                       PointPredictive startCorner1, PointPredictive startCorner2,
                                       PointPredictive endCorner1, PointPredictive endCorner2) {
        // Places the four corners half the width to each side of the axis. Straight: the offset
        // (sin a, −cos a)·width/2 is perpendicular to the axis, added for corner 1 and subtracted
        // for corner 2; for an axis along +x, corner 1 sits at y − width/2. Any corner passed as
        // null is skipped.
        double angle = getAngleAxisX(startPoint, endPoint);
        if (bend.doubleValue() == 0.0) {
            PointPredictive offset = new PointPredictive(Math.sin(angle) * width.doubleValue() / 2.0,
                    -Math.cos(angle) * width.doubleValue() / 2.0);
            if (startCorner1 != null) {
                startCorner1.setX(startPoint.getFX() + offset.getFX());
                startCorner1.setY(startPoint.getFY() + offset.getFY());
            }
            if (startCorner2 != null) {
                startCorner2.setX(startPoint.getFX() - offset.getFX());
                startCorner2.setY(startPoint.getFY() - offset.getFY());
            }
            if (endCorner1 != null) {
                endCorner1.setX(endPoint.getFX() + offset.getFX());
                endCorner1.setY(endPoint.getFY() + offset.getFY());
            }
            if (endCorner2 != null) {
                endCorner2.setX(endPoint.getFX() - offset.getFX());
                endCorner2.setY(endPoint.getFY() - offset.getFY());
            }
        } else {
            // Bent: the perpendicular is turned by −bend/2 at the start and +bend/2 at the end,
            // the angles getCenterPointWallBend uses toward the center, so each pair of end
            // corners lies on the line from its end point to the arc center. At bend 0 the start
            // offset becomes (−sin a, cos a)·width/2, which after the subtraction for corner 1
            // matches the straight branch.
            double perpendicular = angle + Math.PI / 2;
            double startAngle = perpendicular - bend / 2.0;
            PointPredictive startOffset = new PointPredictive(Math.cos(startAngle) * width.doubleValue() / 2.0,
                    Math.sin(startAngle) * width.doubleValue() / 2.0);
            if (startCorner1 != null) {
                startCorner1.setX(startPoint.getFX() - startOffset.getFX());
                startCorner1.setY(startPoint.getFY() - startOffset.getFY());
            }
            if (startCorner2 != null) {
                startCorner2.setX(startPoint.getFX() + startOffset.getFX());
                startCorner2.setY(startPoint.getFY() + startOffset.getFY());
            }
            double endAngle = perpendicular + bend / 2.0;
            PointPredictive endOffset = new PointPredictive(Math.cos(endAngle) * width.doubleValue() / 2.0,
                    Math.sin(endAngle) * width.doubleValue() / 2.0);
            if (endCorner1 != null) {
                endCorner1.setX(endPoint.getFX() - endOffset.getFX());
                endCorner1.setY(endPoint.getFY() - endOffset.getFY());
            }
            if (endCorner2 != null) {
                endCorner2.setX(endPoint.getFX() + endOffset.getFX());
                endCorner2.setY(endPoint.getFY() + endOffset.getFY());
            }
        }
    }

    // Пересекаются ли два отрезка
    public static boolean intersectionTwoLineHavePoint(PointPredictive line1Start, PointPredictive line1End,
                                                       PointPredictive line2Start, PointPredictive line2End) {
        // Crosses the two infinite lines, then requires the point on both segments at two places;
        // parallel lines give non-finite coordinates from intersectionTwoLine.
        PointPredictive point = intersectionTwoLine(line1Start, line1End, line2Start, line2End);
        return isContainsLinePoint(new Line(line1Start, line1End), point)
                && isContainsLinePoint(new Line(line2Start, line2End), point);
    }

    // Выравнивает точку по горизонтали или вертикали относительно базовой точки
    public static PointPredictive getPointVerticalOrHorizontal(double x, double y, PointPredictive basePoint) {
        // Uses the absolute angle, 0..π, from basePoint to (x,y): below the first constant, or
        // from the second up to π, y is copied from basePoint (horizontal); in between, x is
        // copied (vertical). Example: base (0,0), point (10,2): angle about 0.197, so (10,0). A
        // point equal to basePoint gives a NaN angle, matches no range and comes back unchanged.
        double angle = Math.abs(getAngleAxisX(basePoint, new PointPredictive(x, y)));
        if (angle >= 0.0 && angle < 0.7853981633974483 || angle >= 2.356194490192345 && angle <= Math.PI) {
            y = basePoint.getY();
        } else if (angle >= 0.7853981633974483 && angle < Math.PI / 2
                || angle >= Math.PI / 2 && angle < 2.356194490192345) {
            x = basePoint.getX();
        }
        return new PointPredictive(x, y);
    }

    // Границы прямой стены с запасом
    public static RectF getBorderWall(Context context, Wall wall, MarkerEnum markerEnum) {
        // Builds an axis-aligned box around a straight wall. The border width is the larger of 20
        // dp in pixels and the wall width. Both ends are extended by half the border width along
        // the axis, and the sides are pushed out by the full border width each way. For a bent
        // wall the RectF keeps its all-zero values. Example: wall (0,0)-(100,0) with border 20:
        // corners (−10,−20), (−10,20), (110,20), (110,−20), bounds left −10, top −20, right 110,
        // bottom 20.
        RectF bounds = new RectF();
        Path path = new Path();
        float borderWidth = Utils.dpToPx(context, 20.0F);
        float width = wall.getWidth();
        if (!(width < borderWidth)) {
            borderWidth = width;
        }
        if (wall.getBend() == 0.0) {
            PointPredictive startPoint = wall.getStartPoint();
            PointPredictive endPoint = wall.getEndPoint();
            double halfWidth = borderWidth / 2.0F;
            PointPredictive extendedEnd = proportionOutOfSegment(startPoint, endPoint, halfWidth);
            PointPredictive extendedStart = proportionOutOfSegment(wall.getEndPoint(), wall.getStartPoint(), halfWidth);
            double angle = getAngleAxisX(wall.getStartPoint(), wall.getEndPoint());
            double sin = Math.sin(angle);
            double border = borderWidth;
            double offsetX = sin * border;
            double offsetY = Math.cos(angle) * border;
            float x1 = (float) (extendedStart.getX() + offsetX);
            float y1 = (float) (extendedStart.getY() - offsetY);
            float x2 = (float) (extendedStart.getX() - offsetX);
            float y2 = (float) (extendedStart.getY() + offsetY);
            float x3 = (float) (extendedEnd.getX() - offsetX);
            float y3 = (float) (extendedEnd.getY() + offsetY);
            float x4 = (float) (extendedEnd.getX() + offsetX);
            float y4 = (float) (extendedEnd.getY() - offsetY);
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x4, y4);
            path.close();
            path.computeBounds(bounds, true);
        }
        return bounds;
    }

    // Расстояние от точки до отрезка и ближайшая точка на нём
    public static ResultDistance calculateDistance(double px, double py, double x1, double y1, double x2, double y2) {
        // t is the projection parameter; below 0 the nearest point stays at (x1, y1), above 1 it
        // moves to (x2, y2), otherwise to the projected point. Example: point (5,5), segment
        // (0,0)-(10,0): t 0.5, nearest (5,0), distance 5. The result starts with idWall 0.
        double dx = x2 - x1;
        double dy = y2 - y1;
        double t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);
        if (!(t < 0.0)) {
            if (t > 1.0) {
                x1 = x2;
                y1 = y2;
            } else {
                x1 += dx * t;
                y1 += t * dy;
            }
        }
        double distX = px - x1;
        double distY = py - y1;
        double distance = Math.sqrt(distX * distX + distY * distY);
        return new ResultDistance(distance, x1, y1);
    }

    // Квадрат, описанный вокруг окружности
    public static RectF getArcRectF(PointPredictive center, PointPredictive pointOnCircle) {
        // Square of side 2r centered on center, r being the distance to pointOnCircle, in the oval
        // form Path.arcTo takes.
        RectF rect = new RectF();
        float radius = (float) getLengthLine(center, pointOnCircle);
        rect.left = center.getFX() - radius;
        rect.top = center.getFY() - radius;
        rect.right = center.getFX() + radius;
        rect.bottom = center.getFY() + radius;
        return rect;
    }

    // Помещается ли дуга в заданные границы
    public static boolean isArcWithinBounds(RectF bounds, PointPredictive startPoint, PointPredictive endPoint, double bend) {
        // Builds the arc from its center: the start angle is the direction center→startPoint in
        // degrees, and the sweep is the unsigned angle between center→startPoint and
        // center→endPoint, which correctingSweepAngle turns into the complement when |bend|
        // exceeds π and signs by the bend. Path.arcTo takes degrees, so no conversion follows.
        PointPredictive center = getCenterPointWallBend(startPoint, endPoint, bend);
        float startAngle = (float) getDegrees(getAngleAxisX(center, startPoint));
        float sweepAngle = correctingSweepAngle(bend,
                (float) getDegrees(getAngleTwoLine(center, startPoint, center, endPoint)),
                center, startPoint, endPoint, startPoint, endPoint);
        RectF arcRect = getArcRectF(center, startPoint);
        Path path = new Path();
        path.arcTo(arcRect, startAngle, sweepAngle);
        // close joins the arc ends with a chord, and computeBounds then gives the arc's box.
        path.close();
        RectF arcBounds = new RectF();
        path.computeBounds(arcBounds, true);
        // The arc box is intersected with the circle's square as integer Regions, whose edges the
        // int casts truncate toward zero. The result passes when RectF.contains finds it inside
        // bounds; an empty bounds contains nothing.
        Region circleRegion = new Region();
        circleRegion.set((int) arcRect.left, (int) arcRect.top, (int) arcRect.right, (int) arcRect.bottom);
        Region arcRegion = new Region();
        arcRegion.set((int) arcBounds.left, (int) arcBounds.top, (int) arcBounds.right, (int) arcBounds.bottom);
        Region intersection = new Region(circleRegion);
        intersection.op(arcRegion, Region.Op.INTERSECT);
        return bounds.contains(new RectF(intersection.getBounds()));
    }

    // Уменьшает дугу по одному градусу, пока она не поместится в границы
    public static double findBendForTrueIterative(RectF bounds, PointPredictive startPoint, PointPredictive endPoint,
                                                  double bend) {
        // One degree in radians, per the method comment. Stepping lasts at most about half a turn
        // and ends before the sign changes. If no bend fits, the method returns 0.0, a straight wall.
        double step = 0.017453292F;
        int maxIterations = (int) (Math.PI / step);
        double currentBend = bend;
        for (int iteration = 0; iteration < maxIterations; iteration++) {
            if (isArcWithinBounds(bounds, startPoint, endPoint, currentBend)) {
                return currentBend;
            }
            // Each step moves toward zero: down for a positive bend, up otherwise.
            if (bend > 0.0) {
                currentBend -= step;
            } else {
                currentBend += step;
            }
            // Example: bend 0.05 tries 0.05, 0.0325 and 0.0151; the next value is about −0.0024,
            // its product with 0.05 is negative and the loop stops. A zero bend is tested once,
            // then the product 0 stops the loop.
            if (currentBend * bend <= 0.0) {
                break;
            }
        }
        return 0.0;
    }

    // Ищет прямую стену, на которую попадает точка, и притягивает точку к ней
    public static Wall findWallWithEndPointOn(Wall wall, PointPredictive point, List<WallView> views) {
        // Looks for a straight wall, other than wall itself, whose rectangle contains point while
        // point is neither of its end points, snaps point onto the nearest spot on that wall's
        // axis and returns the wall. Snap spots within the minimum length (isMinLenWall at the
        // layout's scale) of either end are dropped. With no candidate, point is unchanged and
        // null is returned.
        if (wall != null && !wall.isEmpty() && point != null) {
            ArrayList<ResultDistance> candidates = new ArrayList<>();
            PredictiveLayout layout = null;
            for (WallView view : views) {
                // The layout comes from the first visited view whose parent is non-null; views
                // before it are skipped.
                if (layout == null) {
                    layout = (PredictiveLayout) view.getParent();
                }
                if (layout == null || view == null || view.getWall() == null || view.getWall().getBend() != 0.0
                        || view.getWall().getIdWall() == wall.getIdWall()) {
                    continue;
                }
                Wall otherWall = view.getWall();
                if (!otherWall.getStartPoint().equals(point) && !otherWall.getEndPoint().equals(point)
                        && otherWall.getWallRect() != null
                        && otherWall.getWallRect().checkPointInside(point.getX(), point.getY())) {
                    ResultDistance distance = calculateDistance(point.getX(), point.getY(),
                            otherWall.getStartPoint().getX(), otherWall.getStartPoint().getY(),
                            otherWall.getEndPoint().getX(), otherWall.getEndPoint().getY());
                    double lenToStart = getLengthLine(otherWall.getStartPoint(), distance.getNearestX(),
                            distance.getNearestY());
                    double lenToEnd = getLengthLine(otherWall.getEndPoint(), distance.getNearestX(),
                            distance.getNearestY());
                    if (!isMinLenWall((float) lenToStart, layout.getScaleZonePx())
                            && !isMinLenWall((float) lenToEnd, layout.getScaleZonePx())) {
                        candidates.add(distance);
                        distance.setIdWall(otherWall.getIdWall());
                    }
                }
            }
            if (!candidates.isEmpty()) {
                // The sentinel starts at Double.MAX_VALUE so the first candidate replaces it; with
                // strict <, the earliest of equal distances wins.
                ResultDistance nearest = new ResultDistance(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
                for (ResultDistance candidate : candidates) {
                    if (candidate.getDistance() < nearest.getDistance()) {
                        nearest = candidate;
                    }
                }
                // point is changed in place, so the caller sees the snapped position.
                point.setX(nearest.getNearestX());
                point.setY(nearest.getNearestY());
                // The wall is found again by id, from the first view whose wall has that id.
                for (WallView view : views) {
                    if (view.getWall().getIdWall() == nearest.getIdWall()) {
                        return view.getWall();
                    }
                }
            }
        }
        return null;
    }

    // Срезается ли угол между стенами с учётом их дуг
    public static boolean isCornerCut(double angle1, double angle2, double bend1, double bend2) {
        // Each angle is turned back by half its bend, then wrapped once into −π..π. The result is
        // true when angle1 lies in the half turn starting at angle2 in the positive direction, the
        // second clause covering the wrap past π. Example: angle2 2.5, angle1 −2.5: the first
        // clause fails, but angle2 is within 0..π and −2.5 ≤ 2.5 − π ≈ −0.64, so true; −2.5 equals
        // 3.78 after a full turn.
        if (bend1 != 0.0) {
            angle1 -= bend1 / 2.0;
            if (angle1 < -Math.PI) {
                angle1 += 2 * Math.PI;
            } else if (angle1 > Math.PI) {
                angle1 -= 2 * Math.PI;
            }
        }
        if (bend2 != 0.0) {
            angle2 -= bend2 / 2.0;
            if (angle2 < -Math.PI) {
                angle2 += 2 * Math.PI;
            } else if (angle2 > Math.PI) {
                angle2 -= 2 * Math.PI;
            }
        }
        return angle1 >= angle2 && angle1 <= angle2 + Math.PI
                || angle2 >= 0.0 && angle2 <= Math.PI && angle1 <= angle2 - Math.PI;
    }

    /**
     * Result of calculateDistance: the distance to the segment and the nearest point on it, plus
     * the idWall that findWallWithEndPointOn fills in and a joinPriority.
     */
    public static class ResultDistance {
        private double distance;
        private double nearestX;
        private double nearestY;
        private int idWall;
        private int joinPriority;

        /**
         * idWall starts at 0 and joinPriority at −1, so isEndPoint stays false until a priority of
         * 0 is set.
         */
        public ResultDistance(double distance, double nearestX, double nearestY) {
            this.distance = distance;
            this.nearestX = nearestX;
            this.nearestY = nearestY;
            idWall = 0;
            joinPriority = -1;
        }

        public double getDistance() {
            return distance;
        }

        public double getNearestX() {
            return nearestX;
        }

        public double getNearestY() {
            return nearestY;
        }

        public void setIdWall(int idWall) {
            this.idWall = idWall;
        }

        public int getIdWall() {
            return idWall;
        }

        public boolean isEndPoint() {
            return joinPriority == 0;
        }

        public int getJoinPriority() {
            return joinPriority;
        }

        public void setJoinPriority(int joinPriority) {
            this.joinPriority = joinPriority;
        }
    }
}
