package app.triangulation;

import com.lansatec.netspot.wifi.model.WiFiDetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A vertex of the DelaunayMesh: map position (x, y), the value interpolated over the mesh, an
 * outer flag for the four corner points added around the measured area, and the networks read
 * at the point (by BSSID and as a list).
 */
public class GeoPoint {
    /** Results of orientation(a, b): on the segment a–b, left of it, right of it, before a, beyond b. */
    public static final int ON_SEGMENT = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int BEFORE_A = 3;
    public static final int BEYOND_B = 4;
    public static final int ERROR = 5;

    public double x;
    public double y;
    public double value;
    public boolean outer;
    private Map<String, WiFiDetail> accessPointMap;
    private List<WiFiDetail> accessPoints;

    public GeoPoint() {
        this(0.0D, 0.0D);
    }

    public GeoPoint(double x, double y) {
        this(x, y, 0.0D, false, null, null);
    }

    public GeoPoint(double x, double y, double value, boolean outer, Map accessPointMap, List accessPoints) {
        this.x = x;
        this.y = y;
        this.value = value;
        this.outer = outer;
        this.accessPointMap = accessPointMap;
        this.accessPoints = accessPoints;
    }

    public GeoPoint(GeoPoint point) {
        this(point.x, point.y, point.value, point.outer, point.accessPointMap, point.accessPoints);
    }

    public double x() {
        return this.x;
    }

    public double y() {
        return this.y;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getValue() {
        return this.value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /** The outer flag given at construction (true for the corner points around the area). */
    public boolean getSignal() {
        return this.outer;
    }

    public Map<String, WiFiDetail> getAccessPointMap() {
        return this.accessPointMap;
    }

    public List<WiFiDetail> getAccessPoints() {
        return this.accessPoints;
    }

    /** Same position. */
    public boolean sameAs(GeoPoint p) {
        return p != null && this.x == p.x && this.y == p.y;
    }

    /** Lexicographically smaller: lower x, or same x and lower y. */
    public boolean isBefore(GeoPoint p) {
        return this.x < p.x || (this.x == p.x && this.y < p.y);
    }

    /** Lexicographically greater: higher x, or same x and higher y. */
    public boolean isLeftOf(GeoPoint p) {
        return this.x > p.x || (this.x == p.x && this.y > p.y);
    }

    /**
     * Where this point lies against the directed segment a–b: LEFT (1) or RIGHT (2) of its line,
     * and on the line ON_SEGMENT (0), BEFORE_A (3) or BEYOND_B (4). ERROR (5) when a equals b.
     */
    public int orientation(GeoPoint a, GeoPoint b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double res = dy * (this.x - a.x) - dx * (this.y - a.y);
        if (res < 0) {
            return LEFT;
        }
        if (res > 0) {
            return RIGHT;
        }
        if (dx > 0) {
            if (this.x < a.x) return BEFORE_A;
            if (b.x < this.x) return BEYOND_B;
            return ON_SEGMENT;
        }
        if (dx < 0) {
            if (this.x > a.x) return BEFORE_A;
            if (b.x > this.x) return BEYOND_B;
            return ON_SEGMENT;
        }
        if (dy > 0) {
            if (this.y < a.y) return BEFORE_A;
            if (b.y < this.y) return BEYOND_B;
            return ON_SEGMENT;
        }
        if (dy < 0) {
            if (this.y > a.y) return BEFORE_A;
            if (b.y > this.y) return BEYOND_B;
            return ON_SEGMENT;
        }
        return ERROR;
    }

    /** Squared distance to p. */
    public double distance2(GeoPoint p) {
        return (p.x - this.x) * (p.x - this.x) + (p.y - this.y) * (p.y - this.y);
    }

    /** Rounds half up to the given number of decimals. */
    public static double round(double value, int places) {
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** A copy with x and y rounded to 4 decimals (isoline ends are compared with the map border rounded so). */
    public GeoPoint roundedCoordinates() {
        return new GeoPoint(round(x, 4), round(y, 4), value, outer, accessPointMap, accessPoints);
    }

    /** Orders points by x, then y (the order of the mesh's point set). */
    public static Comparator comparator() {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null || o2 == null) {
                    return o1 == o2 ? 0 : (o1 == null ? 1 : -1);
                }
                GeoPoint p1 = (GeoPoint) o1;
                GeoPoint p2 = (GeoPoint) o2;
                if (p1.x != p2.x) {
                    return p1.x > p2.x ? 1 : -1;
                }
                if (p1.y != p2.y) {
                    return p1.y > p2.y ? 1 : -1;
                }
                return 0;
            }
        };
    }

    @Override
    public String toString() {
        return " Pt[" + this.x + "," + this.y + "," + this.value + "]";
    }
}
