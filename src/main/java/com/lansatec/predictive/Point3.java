/*
 * A mutable 2D point with double coordinates, an index, a lock flag and an unset flag, which is
 * true only until a coordinate is written. equals and hashCode use the exact x and y values.
 * Rounded and float views of the coordinates are provided for looser comparisons.
 */
package com.lansatec.predictive;

import java.io.Serializable;

public class Point3 implements Serializable {
	private int index;
	private double x;
	private double y;
	private boolean locked = false;
	private boolean unset;

	/**
	 * setX and setY clear unset, so it is set back to true afterwards. Any later write clears it
	 * again.
	 */
	public Point3() {
		setX(0);
		setY(0);
		unset = true;
	}

	public Point3(double xAxis, double yAxis) {
		setX(xAxis);
		setY(yAxis);
		unset = false;
	}

	/**
	 * The sum is formed from float copies, so the coordinates lose double precision.
	 */
	public Point3 offset(float xOffset, float yOffset) {
		setX(getFloatX() + xOffset);
		setY(getFloatY() + yOffset);
		return this;
	}

	public Point3 add(Point3 pointA) {
		if (pointA != null) {
			setX(getFloatX() + pointA.getFloatX());
			setY(getFloatY() + pointA.getFloatY());
		}
		return this;
	}

	/**
	 * The comparison is inclusive: a point exactly distanceA away counts as within.
	 */
	public boolean isWithin(Object compareTo, float distanceA) {
		if (compareTo != null && compareTo instanceof Point3) {
			float distanceB = (float) GeometryUtils.distance(x, y, ((Point3) compareTo).getX(), ((Point3) compareTo).getY());
			return distanceB <= distanceA;
		}

		return false;
	}

	/**
	 * Both coordinates are rounded with GeometryUtils.roundTo to decimalPlaces before they are
	 * compared.
	 */
	public boolean equalsAtPrecision(Object compareTo, int decimalPlaces) {
		if (compareTo != null && compareTo instanceof Point3) {
			return ((GeometryUtils.roundTo(x, decimalPlaces) == GeometryUtils.roundTo(((Point3) compareTo).x, decimalPlaces)) && (GeometryUtils.roundTo(y, decimalPlaces) == GeometryUtils
					.roundTo(((Point3) compareTo).y, decimalPlaces)));
		}

		return false;
	}

	public float getFloatX() {
		return (float) x;
	}

	@Override
	public boolean equals(Object compareTo) {
		if (compareTo != null && compareTo instanceof Point3) {
			double result1 = x;
			double result2 = ((Point3) compareTo).x;
			// Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself. Index,
			// locked and unset are not part of equality.
			int result3 = Double.compare(result1, result2);
			return result3 == 0 && Double.compare(y, ((Point3) compareTo).y) == 0;
		}

		return false;
	}

	public float getRoundedX() {
		return (float) GeometryUtils.roundTo(x, 4);
	}

	public float getFloatY() {
		return (float) y;
	}

	public float getRoundedY() {
		return (float) GeometryUtils.roundTo(y, 4);
	}

	@Override
	public int hashCode() {
		long longX = Double.doubleToLongBits(x);
		long longY = Double.doubleToLongBits(y);
		// Built from the same bit patterns that Double.compare equality uses, so equal points hash
		// alike.
		return (int) (longX ^ (longX >>> 32)) * 31 + (int) (longY ^ (longY >>> 32));
	}

	int getIndex() {
		return index;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * True only for a point made with the no-argument constructor and never written since. A point
	 * explicitly set to (0, 0) returns false.
	 */
	public boolean isOrigin() {
		return (unset && x == 0 && y == 0);
	}

	public boolean isLocked() {
		return locked;
	}

	public void scale(double scale) {
		setX(getX() * scale);
		setY(getY() * scale);
	}

	void setIndex(int index) {
		this.index = index;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setX(double x) {
		this.x = x;
		this.unset = false;
	}

	public void setY(double y) {
		this.y = y;
		this.unset = false;
	}
}
