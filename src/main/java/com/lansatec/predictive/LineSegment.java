/*
 * Holds two Point3 endpoints and a LineLayer type, read only through getters; the two-point
 * constructor sets the type to OUT_LINE, and the three-argument one chains to it and then replaces
 * the type.
 */
package com.lansatec.predictive;

public class LineSegment {
    private Point3 start;
    private Point3 end;
    private LineLayer type;

    public LineSegment(Point3 start, Point3 end) {
        this.start = start;
        this.end = end;
        this.type = LineLayer.OUT_LINE;
    }

    public LineSegment(Point3 start, Point3 end, LineLayer type) {
        this(start, end);
        this.type = type;
    }

    public Point3 getEnd() {
        return this.end;
    }

    public Point3 getStart() {
        return this.start;
    }

    public LineLayer getType() {
        return this.type;
    }
}
