/*
 * Derives the outline corners of a wall segment from its start, end, width and curve angle, and
 * tests whether a point falls inside a rectangle laid along the segment. The constructor computes
 * all stored corners once, so they are not recomputed if the segment changes later. A curve angle
 * of exactly 0 gives a full-width rectangle plus a third-width one; any other value gives start
 * and end corners turned by half the curve angle. contains ignores the stored corners and builds
 * its own rectangle on every call.
 */
package com.lansatec.predictive;

public class WallFootprint {
    private WallSegment segment;

    private Point3 outerStart;
    private Point3 outerEnd;

    private Point3 startLeft;
    private Point3 startRight;

    private Point3 endLeft;
    private Point3 endRight;

    private Point3 thirdStartLeft, thirdStartRight, thirdEndLeft, thirdEndRight;

    public WallFootprint(WallSegment segment) {
        this.segment = segment;

        // Rechteckige Fläche
        double dx = Math.sin(GeometryUtils.bearing(segment.getStart(), segment.getEnd())) * segment.getWidth()/2;
        // Half-width offset perpendicular to the bearing: with width 20 and bearing 0, dx is 0 and
        // dy is 10.
        double dy = Math.cos(GeometryUtils.bearing(segment.getStart(), segment.getEnd())) * segment.getWidth()/2;
        // outerStart and outerEnd are diagonally opposite corners, the +dx/-dy side at the start
        // and the -dx/+dy side at the end.
        this.outerStart = new Point3(segment.getStart().getX() + dx, segment.getStart().getY() - dy);
        this.outerEnd = new Point3(segment.getEnd().getX() - dx, segment.getEnd().getY() + dy);

        // Exact comparison, so any nonzero curve angle, however small, takes the curved branch.
        if(this.segment.getCurveAngle() == 0){
            this.startLeft = new Point3(segment.getStart().getX() + dx, segment.getStart().getY() - dy);
            this.startRight = new Point3(segment.getStart().getX() - dx, segment.getStart().getY() + dy);
            this.endLeft = new Point3(segment.getEnd().getX() + dx, segment.getEnd().getY() - dy);
            this.endRight = new Point3(segment.getEnd().getX() - dx, segment.getEnd().getY() + dy);

            // Rechteckige Fläche mit einem Drittel der Breite
            double dxThird = Math.sin(GeometryUtils.bearing(segment.getStart(), segment.getEnd())) * (segment.getWidth()/3f)/2;
            // Uses half of a third of the width, so width 30 gives an offset of 5 from the centre
            // line.
            double dyThird = Math.cos(GeometryUtils.bearing(segment.getStart(), segment.getEnd())) * (segment.getWidth()/3f)/2;
            this.thirdStartLeft = new Point3(segment.getStart().getX() + dxThird, segment.getStart().getY() - dyThird);
            this.thirdStartRight = new Point3(segment.getStart().getX() - dxThird, segment.getStart().getY() + dyThird);
            this.thirdEndLeft = new Point3(segment.getEnd().getX() + dxThird, segment.getEnd().getY() - dyThird);
            this.thirdEndRight = new Point3(segment.getEnd().getX() - dxThird, segment.getEnd().getY() + dyThird);

        }
        else{
            // Bogenförmige Fläche
            // Hilfsvektoren, die senkrecht auf dem Geradenvektor vom Start- beziehungsweise Endpunkt stehen (jeweils nach links und rechts)
            double angle = GeometryUtils.bearing(segment.getStart(), segment.getEnd()) + Math.PI / 2 - this.segment.getCurveAngle() / 2;
            // Unlike the straight branch, x uses cosine and y uses sine here, and the left corners
            // subtract the offset while the right corners add it.
            double dxCurve = Math.cos(angle) * segment.getWidth()/2;
            double dyCurve = Math.sin(angle) * segment.getWidth()/2;

            startLeft = new Point3(segment.getStart().getX() - dxCurve, segment.getStart().getY() - dyCurve);
            startRight = new Point3(segment.getStart().getX() + dxCurve, segment.getStart().getY() + dyCurve);

            // The end normal is turned forward by half the curve angle while the start normal is
            // turned back by half, so a curve angle of PI/2 splits into 45 degrees at each end.
            double angle2 = GeometryUtils.bearing(segment.getStart(), segment.getEnd()) + Math.PI / 2 + this.segment.getCurveAngle() / 2;
            double dxCurve2 = Math.cos(angle2) * segment.getWidth() / 2;
            double dyCurve2 = Math.sin(angle2) * segment.getWidth() / 2;

            endLeft = new Point3(segment.getEnd().getX() - dxCurve2, segment.getEnd().getY() - dyCurve2);
            // The third-width corners are not set in this branch and stay null for curved
            // segments.
            this.endRight = new Point3(segment.getEnd().getX() + dxCurve2, segment.getEnd().getY() + dyCurve2);
        }
    }

    // Sign of the cross product of (b - a) and (p - a)
    private double cross(double ax, double ay, double bx, double by, double px, double py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    // Checks whether the point lies in the rectangle along the segment; its half width is at least a third of the scaled marker size
    public boolean contains(double px, double py) {
        double angle = GeometryUtils.bearing(segment.getStart(), segment.getEnd());
        // The marker size comes from the end connector's context and scale, so the segment must
        // have an end connector.
        float thirdWidth = MarkerView.getScaledSixteenDp(segment.getEndConnector().getmContext(), segment.getEndConnector().getScale())/3;
        double dxThird, dyThird;

        // The offset is the larger of half the width and thirdWidth: with thirdWidth 12, width 40
        // gives 20 and width 10 gives 12.
        if(thirdWidth < ((segment.getWidth()* 1f)/2f)){
            dxThird = Math.sin(angle) * segment.getWidth() * 1.0 / 2.0;
            dyThird = Math.cos(angle) * segment.getWidth() * 1.0 / 2.0;
        }
        else{
            dxThird = Math.sin(angle) * thirdWidth;
            dyThird = Math.cos(angle) * thirdWidth;
        }

        double thirdpStartLeftX = segment.getStart().getX() + dxThird;
        double thirdpStartLeftY = segment.getStart().getY() - dyThird;
        double thirdpStartRightX = segment.getStart().getX() - dxThird;
        double thirdpStartRightY = segment.getStart().getY() + dyThird;

        double thirdpEndLeftX = segment.getEnd().getX() + dxThird;
        double thirdpEndLeftY = segment.getEnd().getY() - dyThird;
        double thirdpEndRightX = segment.getEnd().getX() - dxThird;
        double thirdpEndRightY = segment.getEnd().getY() + dyThird;

        // The four edges run in a cycle: endLeft to startLeft, startLeft to startRight, startRight
        // to endRight, and endRight back to endLeft.
        double d1 = cross(thirdpEndLeftX, thirdpEndLeftY, thirdpStartLeftX, thirdpStartLeftY, px, py);
        double d2 = cross(thirdpStartLeftX, thirdpStartLeftY, thirdpStartRightX, thirdpStartRightY, px, py);
        double d3 = cross(thirdpStartRightX, thirdpStartRightY, thirdpEndRightX, thirdpEndRightY, px, py);
        double d4 = cross(thirdpEndRightX, thirdpEndRightY, thirdpEndLeftX, thirdpEndLeftY, px, py);

        // Points exactly on an edge count as inside. A zero-length segment collapses the rectangle
        // to a line, so only points on that line pass.
        return d1 <= 0 && d2 <= 0 && d3 <= 0 && d4 <= 0;
    }

    public Point3 getEndLeft() {
        return endLeft;
    }

    public Point3 getEndRight() {
        return endRight;
    }

    /**
     * Delegates to the segment, unlike the stored corners, which keep their constructor values.
     */
    public Point3 getEnd() { return segment.getEnd(); }

    public Point3 getOuterStart() {
        return outerStart;
    }

    public Point3 getOuterEnd() {
        return outerEnd;
    }

    public Point3 getStartLeft() {
        return startLeft;
    }

    public Point3 getStartRight() {
        return startRight;
    }

    public Point3 getStart() { return segment.getStart(); }

    public WallSegment getSegment() {
        return segment;
    }

    /**
     * Returns the segment's curve angle, not the bearing from start to end.
     */
    public double getAngle() {
        return segment.getCurveAngle();
    }
}
