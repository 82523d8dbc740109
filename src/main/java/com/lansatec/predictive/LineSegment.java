package com.lansatec.predictive;

/**
 * A segment between two points, tagged with the LineLayer it belongs to.
 */
public class LineSegment {
    private Point2D start;
    private Point2D end;
    private LineLayer type;

    public LineSegment(Point2D start, Point2D end) {
        this.start = start;
        this.end = end;
        // Default layer when the caller does not give one.
        this.type = LineLayer.OUT_LINE;
    }

    public LineSegment(Point2D start, Point2D end, LineLayer type) {
        this(start, end);
        this.type = type;
    }

    public Point2D getEnd() {
        return this.end;
    }

    public Point2D getStart() {
        return this.start;
    }

    public LineLayer getType() {
        return this.type;
    }
}
