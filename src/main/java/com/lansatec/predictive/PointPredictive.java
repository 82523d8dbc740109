package com.lansatec.predictive;

import java.io.Serializable;

/**
 * The point path Class.
 */
public class PointPredictive implements Serializable {
    private double x;

    /**
     * Hashes the exact bit patterns of x and y, matching equals(Object), which uses
     * Double.compare. So 0.0 and -0.0 differ and NaN equals NaN. Change both methods together.
     */
    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(x);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    private double y;
    /**
     * "true" - this path-point is to be moved
     * "false" - this path-point is not to be moved
     */
    private boolean movePath = false;
    /**
     * Set only by the no-arg constructor. Every setX or setY clears it.
     */
    private boolean isEmpty;
    private int idWall;

    /**
     * Constructor. Set x and y to 0.
     */
    public PointPredictive() {
        setX(0.0);
        setY(0.0);
        // Must come after setX and setY, because both of them clear the flag.
        isEmpty = true;
    }

    /**
     * Constructor for set original x and y values from parameters.
     *
     * @param x X point coordinate
     * @param y Y point coordinate
     */
    public PointPredictive(double x, double y) {
        setX(x);
        setY(y);
        isEmpty = false;
    }

    /**
     * @return X point coordinate (double)
     */
    public double getX() {
        return x;
    }

    /**
     * @return X point coordinate (float)
     */
    public float getFX() {
        return (float) x;
    }

    /**
     * This method set original X value to x
     *
     * @param x X point coordinate
     */
    public void setX(double x) {
        this.x = x;
        isEmpty = false;
    }

    /**
     * @return Y point coordinate (double)
     */
    public double getY() {
        return y;
    }

    /**
     * @return Y point coordinate (float)
     */
    public float getFY() {
        return (float) y;
    }

    /**
     * This method set original Y value to y
     *
     * @param y Y point coordinate
     */
    public void setY(double y) {
        this.y = y;
        isEmpty = false;
    }

    /**
     * @return True if the point is marked empty and X and Y are 0.
     */
    public boolean isEmpty() {
        // Needs both the flag and zero coordinates. Any setter call clears the flag for good, so a
        // point after setX(0) is no longer empty.
        return isEmpty && x == 0 && y == 0;
    }

    /**
     * @return X point coordinate rounded to four digits after the decimal point (float)
     */
    public float getFXrounded() {
        return (float) GeometryUtils.roundTo(x, 4);
    }

    /**
     * @return Y point coordinate rounded to four digits after the decimal point (float)
     */
    public float getFYrounded() {
        return (float) GeometryUtils.roundTo(y, 4);
    }

    /**
     * Compares two point path objects by it's coordinates.
     *
     * @param o          PointPredictive to compare with.
     * @param lineLength float length of line.
     * @return True if the distance between the points is not greater than the length of line.
     */
    public boolean equals(Object o, float lineLength) {
        if ((o != null) && (o instanceof PointPredictive))
            if ((float) GeometryUtils.distance(x, y, ((PointPredictive) o).getX(), ((PointPredictive) o).getY()) <= lineLength)
                return true;

        return false;
    }

    /**
     * Compares two PointPredictives by it's coordinates.
     *
     * @param o      PointPredictive to compare with.
     * @param digits digits after the decimal point to round both X and Y.
     * @return True if both X and Y are the same.
     */
    public boolean equals(Object o, int digits) {
        if ((o != null) && (o instanceof PointPredictive))
            return GeometryUtils.roundTo(x, digits) == GeometryUtils.roundTo(((PointPredictive) o).x, digits)
                    && GeometryUtils.roundTo(y, digits) == GeometryUtils.roundTo(((PointPredictive) o).y, digits);

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if ((o != null) && (o instanceof PointPredictive))
            return Double.compare(x, ((PointPredictive) o).x) == 0
                    && Double.compare(y, ((PointPredictive) o).y) == 0;

        return false;
    }

    /**
     * Even a result of (0, 0) leaves the point non-empty, because the setters clear the flag.
     */
    public void multiply(double multiplier) {
        setX(getX() * multiplier);
        setY(getY() * multiplier);
    }

    /**
     * A divisor of 0 gives infinite or NaN coordinates.
     */
    public void divide(double divisor) {
        setX(getX() / divisor);
        setY(getY() / divisor);
    }

    /**
     * Adds the float-cast coordinates, so precision beyond float is lost. A null other leaves the
     * point unchanged. Changes this point and returns it for chaining.
     */
    public PointPredictive add(PointPredictive other) {
        if (other != null) {
            setX(getFX() + other.getFX());
            setY(getFY() + other.getFY());
        }

        return this;
    }

    /**
     * Also works in float precision and changes this point.
     */
    public PointPredictive add(float x, float y) {
        setX(getFX() + x);
        setY(getFY() + y);

        return this;
    }

    public PointPredictive subtract(PointPredictive other) {
        return subtract(other, false);
    }

    /**
     * With absoluteOnly each axis keeps the size of the difference only. For example, (1, 5) minus
     * (4, 2) gives (3, 3) rather than (-3, 3). A null other is a no-op.
     */
    public PointPredictive subtract(PointPredictive other, boolean absoluteOnly) {
        if (other != null) {
            if (absoluteOnly) {
                setX(Math.abs(getFX() - other.getFX()));
                setY(Math.abs(getFY() - other.getFY()));
            } else {
                setX(getFX() - other.getFX());
                setY(getFY() - other.getFY());
            }
        }

        return this;
    }

    /**
     * @return "true" if this path-point is to be moved
     */
    public boolean isMovePath() {
        return movePath;
    }

    /**
     * set whether this path-point is to be moved or not
     *
     * @param movePath "true or false"
     */
    public void setMovePath(boolean movePath) {
        this.movePath = movePath;
    }

    /**
     * @return int index of wall where this point is located
     */
    int getIdWall() {
        return idWall;
    }

    /**
     * set wall index for this point
     */
    void setIdWall(int idWall) {
        this.idWall = idWall;
    }
}
