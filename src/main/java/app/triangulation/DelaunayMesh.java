/*
 * Builds a Delaunay triangulation of map points one point at a time and interpolates Wi-Fi
 * readings over it. addPoint passes each new point to locateAndInsert, which keeps the first
 * points as a chain of two-vertex records until one falls off their line. After that it splits the
 * triangle holding the point or fans the point onto the hull, and legalizeEdge flips any edge that
 * fails the circumcircle test. All of this rewires the shared neighbor links in place.
 * getTriangles caches a breadth-first walk of the mesh; the interpolation and computeSignals
 * methods read triangles through it or through locate.
 */
package app.triangulation;

import com.lansatec.netspot.AppState;

import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.wifi.model.WiFiAdditional;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import app.map.markers.WifiItem;
import app.map.markers.SignalMetric;


public class DelaunayMesh {
    /**
     * One end of the chain of two-vertex records. It also holds the lone first point until a
     * second one arrives.
     */
    private GeoPoint firstPoint;
    /**
     * The other end of that chain; insertAt with code 4 extends the chain from here.
     */
    private GeoPoint basePoint;
    /**
     * Record at the firstPoint end of the chain; insertAt walks from it and relinks it.
     */
    private TriangulationEdge frontEdge;
    /**
     * Record at the basePoint end of the chain, relinked when insertAt receives code 4.
     */
    private TriangulationEdge rearEdge;
    /**
     * Set to the last record that addPoint inserted or legalizeEdge created by a flip.
     */
    private TriangulationEdge hullEdge;
    /**
     * Start of every locate walk and of the breadth-first walk in collectReachable. After each
     * insertion it is moved to the record that the insertion returned.
     */
    private TriangulationEdge rootTriangle;
    /**
     * Set when the first two points are linked and again after each fan insertion, to the new hull
     * record on the right-hand side.
     */
    public TriangulationEdge currentTriangle;
    private boolean finished;
    boolean showOutline;
    /**
     * Counts calls to locateAndInsert. During the initial phase, counts 1 and 2 only store and
     * link points, and no triangle exists yet.
     */
    private int insertCount;
    /**
     * Counts accepted, non-duplicate points. collectReachable compares it with cachedPointCount to
     * decide whether its cached list is stale.
     */
    private int pointCount;
    private int cachedPointCount;
    private String pointLabel;
    /**
     * Scratch list shared between computeSignals and legalizeAround. It is cleared and refilled on
     * each call, so two computeSignals calls must not overlap on one instance.
     */
    private Vector affectedTriangles;
    private GeoPoint minCorner;
    private GeoPoint maxCorner;
    /**
     * Ordered by GeoPoint.comparator rather than equals. A point the comparator ranks equal to a
     * stored one is dropped by addPoint.
     */
    private Set pointSet;
    /**
     * Cached result of collectReachable, valid for the point count saved in cachedPointCount.
     */
    private Vector reachableTriangles;
    private Vector spareList;
    private Vector scratchList;
    /**
     * True while every point so far lies on one line. Cases 1 and 2 in locateAndInsert clear it
     * when the first triangle is formed.
     */
    private boolean initialPhase;

    public DelaunayMesh() {
        this(new GeoPoint[0]);
        this.finished = false;
    }

    public DelaunayMesh(GeoPoint[] points) {
        this.showOutline = false;
        this.insertCount = 0;
        this.pointCount = 0;
        this.cachedPointCount = 0;
        this.pointLabel = "CORNER POINT";
        this.affectedTriangles = new Vector();
        this.pointCount = 0;
        this.cachedPointCount = 0;
        this.minCorner = null;
        this.maxCorner = null;
        this.pointSet = new TreeSet(GeoPoint.comparator());
        this.reachableTriangles = new Vector();
        this.spareList = null;
        this.scratchList = new Vector();
        this.initialPhase = true;

        // Points are added in array order, and the loop stops at the first null element. A null
        // array adds nothing.
        for (int i = 0; points != null && i < points.length; i++) {
            GeoPoint pt = points[i];
            if (pt == null) {
                break;
            }
            addPoint(pt);
        }
    }

    /**
     * Orders the pair so that the first argument is not before the second by isBefore. It then
     * links two opposite records of the same segment with all three neighbor slots of each
     * pointing at the other. This gives the walk and fan code a closed loop to follow before any
     * triangle exists.
     */
    private void createInitialEdges(GeoPoint firstPoint, GeoPoint secondPoint) {
        if (firstPoint.isBefore(secondPoint)) {
            GeoPoint swap = secondPoint;
            secondPoint = firstPoint;
            firstPoint = swap;
        }

        this.frontEdge = this.rearEdge = new TriangulationEdge(firstPoint, secondPoint);
        TriangulationEdge oppositePair = new TriangulationEdge(secondPoint, firstPoint);
        TriangulationEdge segment = this.frontEdge;
        segment.neighborBC = oppositePair;
        oppositePair.neighborBC = segment;
        segment.neighborCD = oppositePair;
        oppositePair.neighborDB = segment;
        segment.neighborDB = oppositePair;
        oppositePair.neighborCD = segment;
        this.firstPoint = segment.vertexC;
        this.basePoint = this.rearEdge.vertexB;
        this.currentTriangle = segment;
    }

    /**
     * Locates each of the two vertices in turn. When the located record has that vertex, it
     * collects the ring of records around the vertex and merges the ring into affectedTriangles
     * without duplicates. The mode argument does not affect the result.
     */
    private void legalizeAround(GeoPoint vertexA, GeoPoint vertexB, String mode) {
        TriangulationEdge loc1 = locate(vertexA);
        if (loc1.hasVertex(vertexA)) {
            Vector set1 = collectAround(loc1, vertexA, true);
            if (set1 != null) {
                Iterator it1 = set1.iterator();

                while (it1.hasNext()) {
                    TriangulationEdge affected = (TriangulationEdge) it1.next();
                    addAffected(affected);
                }
            }
        }

        TriangulationEdge loc2 = locate(vertexB);
        if (loc2.hasVertex(vertexB)) {
            Vector set2 = collectAround(loc2, vertexB, true);
            if (set2 != null) {
                Iterator it2 = set2.iterator();

                while (it2.hasNext()) {
                    TriangulationEdge affected = (TriangulationEdge) it2.next();
                    addAffected(affected);
                }
            }
        }
    }

    /**
     * Checks the three sides of the triangle in BC, CD, DB order. A side is chosen only when its
     * neighbor is a hull record and the point's orientation code against that side is 0. The hull
     * record is then split through splitEdge instead of adding a triangle. Null means the point
     * goes inside the triangle.
     */
    private TriangulationEdge findSplitEdge(TriangulationEdge triangle, GeoPoint point) {
        if (triangle.neighborBC.boundary && point.orientation(triangle.vertexC, triangle.vertexB) == 0) {
            return this.splitEdge(triangle.neighborBC, point);
        } else if (triangle.neighborCD.boundary && point.orientation(triangle.vertexD, triangle.vertexC) == 0) {
            return this.splitEdge(triangle.neighborCD, point);
        } else {
            return triangle.neighborDB.boundary && point.orientation(triangle.vertexB, triangle.vertexD) == 0 ? this.splitEdge(triangle.neighborDB, point) : null;
        }
    }

    /**
     * Keeps running minimum and maximum corners for x, y and value. The first point is copied, so
     * later updates to the corners never change a stored point.
     */
    private void updateBounds(GeoPoint point) {
        double x = point.getX();
        double y = point.getY();
        double value = point.getValue();

        if (this.minCorner == null) {
            this.minCorner = new GeoPoint(point);
            this.maxCorner = new GeoPoint(point);
            return;
        }

        // The else-if is enough because both corners start at the first point, so no later value
        // can be below the minimum and above the maximum at once.
        if (x < this.minCorner.getX()) {
            this.minCorner.x = x;
        } else if (x > this.maxCorner.getX()) {
            this.maxCorner.x = x;
        }

        if (y < this.minCorner.y) {
            this.minCorner.y = y;
        } else if (y > this.maxCorner.getY()) {
            this.maxCorner.y = y;
        }

        if (value < this.minCorner.value) {
            this.minCorner.value = value;
        } else if (value > this.maxCorner.getValue()) {
            this.maxCorner.value = value;
        }
    }

    /**
     * Linear scan using sameEdge. The edge is appended only when no stored record matches, which
     * makes each addition cost time proportional to the list size.
     */
    private void addAffected(TriangulationEdge edge) {
        Iterator it = this.affectedTriangles.iterator();

        TriangulationEdge other;
        do {
            if (!it.hasNext()) {
                this.affectedTriangles.add(edge);
                return;
            }

            other = (TriangulationEdge)it.next();
        } while(!other.sameEdge(edge));
    }

    private boolean isFinished() {
        return this.finished;
    }

    /**
     * Splits triangle (B,C,D) into three triangles that share the new point. The original record
     * keeps B and C and takes the point as D. triA is (D,B,point) and triB is (C,D,point). In all
     * three, vertexD is the new point and the BC side faces away from it. This is the layout
     * addPoint's neighborDB walk and legalizeEdge expect.
     */
    private TriangulationEdge insertInTriangle(TriangulationEdge triangle, GeoPoint point) {
        TriangulationEdge splitEdge = this.findSplitEdge(triangle, point);
        if (splitEdge != null) {
            return splitEdge;
        } else {
            TriangulationEdge triA = new TriangulationEdge(triangle.vertexD, triangle.vertexB, point);
            TriangulationEdge triB = new TriangulationEdge(triangle.vertexC, triangle.vertexD, point);

            // The old D is saved into triA and triB before it is overwritten here.
            triangle.vertexD = point;
            triangle.recalculate();

            triA.neighborBC = triangle.neighborDB;
            triA.neighborCD = triangle;
            triA.neighborDB = triB;

            triB.neighborBC = triangle.neighborCD;
            triB.neighborCD = triA;
            triB.neighborDB = triangle;

            // Outer neighbors that pointed at the original triangle across its old DB and CD sides
            // must now point at triA and triB, or later walks would reach the wrong record.
            triA.neighborBC.replaceNeighbor(triangle, triA);
            triB.neighborBC.replaceNeighbor(triangle, triB);

            // The inner links go last because the two lines above still need the original
            // neighborCD and neighborDB values.
            triangle.neighborCD = triB;
            triangle.neighborDB = triA;
            return triangle;
        }
    }

    /**
     * Inserts a point at a hull record. With orientation code 0 against the record's side, the
     * record is cut in two: it keeps B up to the point, triA becomes the triangle (B, old C,
     * point), and triB is a new hull record from the point to old C. Any other code fans the point
     * across every hull record it reaches on both sides.
     */
    private TriangulationEdge splitEdge(TriangulationEdge edge, GeoPoint point) {
        if (point.orientation(edge.vertexB, edge.vertexC) == 0) {
            TriangulationEdge triA = new TriangulationEdge(edge.vertexB, edge.vertexC, point);
            TriangulationEdge triB = new TriangulationEdge(point, edge.vertexC);

            edge.vertexC = point;

            triA.neighborBC = edge.neighborBC;
            triA.neighborBC.replaceNeighbor(edge, triA);
            triA.neighborCD = triB;

            triB.neighborBC = triA;
            triA.neighborDB = edge;
            edge.neighborBC = triA;

            triB.neighborCD = edge.neighborCD;
            // Sets the back-link on the next hull record so that walking the hull from there
            // reaches triB.
            triB.neighborCD.neighborDB = triB;
            triB.neighborDB = edge;
            edge.neighborCD = triB;

            return triA;
        } else {
            // fanLeft and fanRight each convert the starting record to a triangle with the point
            // as D. Each returns the new hull record it created, and these two records are then
            // linked to each other to close the hull around the point.
            TriangulationEdge leftTri = this.fanLeft(edge, point);
            TriangulationEdge rightTri = this.fanRight(edge, point);

            leftTri.neighborCD = rightTri;
            rightTri.neighborDB = leftTri;

            this.currentTriangle = rightTri;
            // Returns the last record fanRight turned into a triangle, which is the start for
            // addPoint's neighborDB walk of flips.
            return rightTri.neighborBC;
        }
    }

    /**
     * Recursively walks the hull forward through neighborCD, turning each visited hull record into
     * a triangle with vertexD set to the point. It stops at the first next record whose
     * orientation code is 2 or higher and inserts a new hull record from the point to the current
     * C. Recursion depth equals the number of records converted.
     */
    private TriangulationEdge fanRight(TriangulationEdge edge, GeoPoint point) {
        edge.boundary = false;
        edge.vertexD = point;
        edge.recalculate();

        TriangulationEdge nextEdge = edge.neighborCD;
        if (point.orientation(nextEdge.vertexB, nextEdge.vertexC) >= 2) {
            TriangulationEdge newEdge = new TriangulationEdge(point, edge.vertexC);
            newEdge.neighborBC = edge;
            edge.neighborCD = newEdge;
            newEdge.neighborCD = nextEdge;
            nextEdge.neighborDB = newEdge;
            return newEdge;
        }

        return this.fanRight(nextEdge, point);
    }

    /**
     * Mirror of fanRight. It walks backward through neighborDB and ends with a new hull record
     * from the current B to the point.
     */
    private TriangulationEdge fanLeft(TriangulationEdge edge, GeoPoint point) {
        edge.boundary = false;
        edge.vertexD = point;
        edge.recalculate();

        TriangulationEdge prevEdge = edge.neighborDB;
        if (point.orientation(prevEdge.vertexB, prevEdge.vertexC) >= 2) {
            TriangulationEdge newEdge = new TriangulationEdge(edge.vertexB, point);
            newEdge.neighborBC = edge;
            edge.neighborDB = newEdge;
            newEdge.neighborDB = prevEdge;
            prevEdge.neighborCD = newEdge;
            return newEdge;
        } else {
            return this.fanLeft(prevEdge, point);
        }
    }

    /**
     * Walks the mesh from start toward the point. A hull start is first swapped for a neighboring
     * triangle; if there is none, start is returned. Each step follows findNeighborTowards. A null
     * step returns the current triangle, and reaching a hull record returns that record, which
     * callers treat as the point lying outside the triangles.
     */
    private static TriangulationEdge locateTriangle(TriangulationEdge start, GeoPoint point) {
        if (point == null) {
            return null;
        }
        if (start == null) {
            return null;
        }
        TriangulationEdge tri;
        if (start.boundary) {
            tri = findAdjacentTriangle(point, start);
            if (tri == null || tri.boundary) {
                return start;
            }
            start = tri;
        }

        while (true) {
            tri = findNeighborTowards(point, start);
            if (tri == null) {
                return start;
            }
            if (tri.boundary) {
                return tri;
            }
            start = tri;
        }
    }

    /**
     * Tests the point against the lines from each vertex to the other two. It returns the vertex
     * whose pair of tests gives codes 1 and 2 in that order. The pairs are tried for c, then b,
     * then a, and null comes back when none matches.
     */
    private GeoPoint getOppositeVertex(TriangulationEdge edge, GeoPoint point) {
        GeoPoint a = edge.firstVertex();
        GeoPoint b = edge.secondVertex();
        GeoPoint c = edge.thirdVertex();

        if (a.orientation(point, c) == 1 && b.orientation(point, c) == 2) {
            return c;
        } else if (c.orientation(point, b) == 1 && a.orientation(point, b) == 2) {
            return b;
        } else {
            return b.orientation(point, a) == 1 && c.orientation(point, a) == 2 ? a : null;
        }
    }

    /**
     * Values a target from three vertices by projecting through v1. The target's x and y are first
     * compared with each vertex after int truncation. For example, target (10.7, 3.2) and v1
     * (10.1, 3.9) both truncate to (10, 3), so v1.value is returned. A parallel pair of lines, or
     * a result of exactly 0, yields the fallback.
     */
    public static double interpolate(GeoPoint v1, GeoPoint v2, GeoPoint v3, GeoPoint target, boolean ensureFinite, double fallback) {
        // Direct value match checks using integer truncation
        if ((int)target.x == (int)v1.x && (int)target.y == (int)v1.y) {
            return v1.value;
        } else if ((int)target.x == (int)v2.x && (int)target.y == (int)v2.y) {
            return v2.value;
        } else if ((int)target.x == (int)v3.x && (int)target.y == (int)v3.y) {
            return v3.value;
        } else if (ensureFinite && v1.getValue() == 0.0D) {
            return fallback;
        } else {
            // Line equation components: Ax + By + C = 0 format
            double dy = target.y - v1.y;
            double dx = v1.x - target.x;
            double cx = target.x * v1.y - v1.x * target.y;
            // Second line, through v2 and v3. The intersection found below is where the line from
            // v1 through the target crosses the side v2–v3.
            double dyO1 = v3.y - v2.y;
            double dxO1 = v2.x - v3.x;
            double cxO1 = v3.x * v2.y - v3.y * v2.x;

            // Determinant to check for parallel lines
            double det = dy * dxO1 - dx * dyO1;
            double triMean;
            if (Math.signum(det) != 0.0D) {
                // Calculate intersection of projected lines
                double intersectX = (-cx * dxO1 + dx * cxO1) / det;
                double intersectY = (-dy * cxO1 + cx * dyO1) / det;

                // Distances in the linear plane
                double dist1 = Math.sqrt(Math.pow(intersectX - v1.x, 2.0D) + Math.pow(intersectY - v1.y, 2.0D));
                double dist2 = Math.sqrt(Math.pow(v1.x - target.x, 2.0D) + Math.pow(v1.y - target.y, 2.0D));
                double dist3 = Math.sqrt(Math.pow(v2.x - v3.x, 2.0D) + Math.pow(v2.y - v3.y, 2.0D));
                double dist4 = Math.sqrt(Math.pow(intersectX - v3.x, 2.0D) + Math.pow(intersectY - v3.y, 2.0D));

                // Weighted interpolation processing
                double avgVertexVal = v3.value;
                if (v2.value > v3.value) {
                    avgVertexVal = v3.value + (v2.value - v3.value) / dist3 * dist4;
                } else if (v3.value > v2.value) {
                    avgVertexVal = v3.value - (v3.value - v2.value) / dist3 * dist4;
                }

                // Next the value is scaled along v1 toward the intersection. With dist1 = 2.828
                // and dist2 = 1.414, the example gives -40 - 30/2.828*1.414 = -55.
                triMean = v1.value;
                if (avgVertexVal > v1.value) {
                    triMean = v1.value + (avgVertexVal - v1.value) / dist1 * dist2;
                } else if (v1.value > avgVertexVal) {
                    triMean = v1.value - (v1.value - avgVertexVal) / dist1 * dist2;
                }
            } else {
                triMean = 0.0D;
            }

            if (triMean != 0.0D) {
                return triMean;
            }
            return fallback;
        }
    }

    /**
     * Prefers a non-hull neighbor across a side where the point's orientation code is 2. If none
     * exists, it accepts a hull neighbor across such a side. Null means no side gave code 2, and
     * locateTriangle then stops at the current record.
     */
    private static TriangulationEdge findNeighborTowards(GeoPoint point, TriangulationEdge edge) {
        if (point.orientation(edge.vertexB, edge.vertexC) == 2 && !edge.neighborBC.boundary) {
            return edge.neighborBC;
        } else if (point.orientation(edge.vertexC, edge.vertexD) == 2 && !edge.neighborCD.boundary) {
            return edge.neighborCD;
        } else if (point.orientation(edge.vertexD, edge.vertexB) == 2 && !edge.neighborDB.boundary) {
            return edge.neighborDB;
        } else if (point.orientation(edge.vertexB, edge.vertexC) == 2) {
            return edge.neighborBC;
        } else if (point.orientation(edge.vertexC, edge.vertexD) == 2) {
            return edge.neighborCD;
        } else {
            return point.orientation(edge.vertexD, edge.vertexB) == 2 ? edge.neighborDB : null;
        }
    }

    /**
     * Returns the first non-null, non-hull neighbor in BC, CD, DB order, or null.
     */
    private static TriangulationEdge findAdjacentTriangle(GeoPoint point, TriangulationEdge edge) {
        if (edge.neighborBC != null && !edge.neighborBC.boundary) {
            return edge.neighborBC;
        } else if (edge.neighborCD != null && !edge.neighborCD.boundary) {
            return edge.neighborCD;
        } else {
            return edge.neighborDB != null && !edge.neighborDB.boundary ? edge.neighborDB : null;
        }
    }

    /**
     * base must have the new point as vertexD with its BC side facing away from it, as
     * insertInTriangle and the fans arrange. If the point lies inside the circumcircle of the
     * triangle across BC, the shared side is flipped, giving base (B, X, D) and other (X, C, D). X
     * is the vertex of the neighbor that base lacks. Both new triangles are then checked again
     * recursively.
     */
    private void legalizeEdge(TriangulationEdge base, int flag) {
        TriangulationEdge neighbor = base.neighborBC;
        base.order = flag;

        if (!neighbor.boundary && neighbor.inCircumcircle(base.vertexD)) {
            TriangulationEdge other;
            GeoPoint b = base.vertexB;
            // The neighbor's rotation is found by comparing object identity with base.vertexB. If
            // none of its vertices is that exact object, the links are inconsistent, and an
            // exception is thrown.
            if (b == neighbor.vertexB) {
                other = new TriangulationEdge(neighbor.vertexC, base.vertexC, base.vertexD);
                other.neighborBC = neighbor.neighborCD;
                base.neighborBC = neighbor.neighborBC;
            } else if (b == neighbor.vertexC) {
                other = new TriangulationEdge(neighbor.vertexD, base.vertexC, base.vertexD);
                other.neighborBC = neighbor.neighborDB;
                base.neighborBC = neighbor.neighborCD;
            } else {
                if (b != neighbor.vertexD) {
                    throw new RuntimeException("Error in flip.");
                }
                other = new TriangulationEdge(neighbor.vertexB, base.vertexC, base.vertexD);
                other.neighborBC = neighbor.neighborBC;
                base.neighborBC = neighbor.neighborDB;
            }

            other.order = flag;
            other.neighborCD = base.neighborCD;
            other.neighborBC.replaceNeighbor(neighbor, other);
            other.neighborCD.replaceNeighbor(base, other);

            base.neighborCD = other;
            other.neighborDB = base;
            // This reuses the neighbor's slot for X; the neighbor record itself is dropped from
            // the mesh.
            base.vertexC = other.vertexB;
            // The outer neighbor inherited from the discarded record must point back at base.
            base.neighborBC.replaceNeighbor(neighbor, base);
            base.recalculate();

            this.hullEdge = other;
            this.legalizeEdge(base, flag);
            this.legalizeEdge(other, flag);
        }
    }

    /**
     * Breadth-first walk from rootTriangle over all three neighbor links. It runs only when the
     * point count changed since the last walk and more than two vertices exist. Hull records are
     * also reached, which is why callers filter with isOpen().
     */
    private void collectReachable() {
        if (this.pointCount != this.cachedPointCount && this.getVertexCount() > 2 && this.rootTriangle != null) {
            this.cachedPointCount = this.pointCount;
            this.reachableTriangles = new Vector();
            Vector searchQueue = new Vector();

            searchQueue.add(this.rootTriangle);
            while (searchQueue.size() > 0) {
                TriangulationEdge node = (TriangulationEdge) searchQueue.remove(0);
                if (!node.visited) {
                    node.visited = true;
                    this.reachableTriangles.add(node);

                    if (node.neighborBC != null && !node.neighborBC.visited) {
                        searchQueue.add(node.neighborBC);
                    }
                    if (node.neighborCD != null && !node.neighborCD.visited) {
                        searchQueue.add(node.neighborCD);
                    }
                    if (node.neighborDB != null && !node.neighborDB.visited) {
                        searchQueue.add(node.neighborDB);
                    }
                }
            }

            // The visited flags are cleared afterward so the next walk starts fresh. Leaving them
            // set would make the next walk stop at the root.
            for (int idx = 0; idx < this.reachableTriangles.size(); idx++) {
                TriangulationEdge tri = (TriangulationEdge) this.reachableTriangles.elementAt(idx);
                tri.visited = false;
            }
        }
    }

    /**
     * Extends or splits the chain of two-vertex records while all points are on one line. Code 0
     * walks from frontEdge through neighborDB while the point is left of the record's B, and
     * splits that record pair at the point. Code 3 adds a pair past firstPoint, and code 4 adds a
     * pair past basePoint. Other codes do nothing.
     */
    private void insertAt(GeoPoint point, int location) {
        TriangulationEdge temp;
        TriangulationEdge leadingEdge;
        TriangulationEdge trailingEdge;
        if (location == 0) {
            temp = this.frontEdge;
            while (point.isLeftOf(temp.vertexB)) {
                temp = temp.neighborDB;
            }

            leadingEdge = new TriangulationEdge(point, temp.vertexC);
            trailingEdge = new TriangulationEdge(temp.vertexC, point);
            temp.vertexC = point;
            // The opposite record of the same segment must change its start to the point too, so
            // the two stay mirror images.
            temp.neighborBC.vertexB = point;

            leadingEdge.neighborBC = trailingEdge;
            trailingEdge.neighborBC = leadingEdge;
            leadingEdge.neighborCD = temp.neighborCD;
            temp.neighborCD.neighborDB = leadingEdge;
            leadingEdge.neighborDB = temp;
            temp.neighborCD = leadingEdge;

            TriangulationEdge leftover = temp.neighborBC;
            trailingEdge.neighborDB = leftover.neighborDB;
            leftover.neighborDB.neighborCD = trailingEdge;
            trailingEdge.neighborCD = leftover;
            leftover.neighborDB = trailingEdge;

            // If the split record was frontEdge, the new leadingEdge takes its place at the
            // chain's firstPoint end.
            if (this.frontEdge == temp) {
                this.frontEdge = leadingEdge;
            }
        } else if (location == 3) {
            leadingEdge = new TriangulationEdge(this.firstPoint, point);
            trailingEdge = new TriangulationEdge(point, this.firstPoint);
            leadingEdge.neighborBC = trailingEdge;
            trailingEdge.neighborBC = leadingEdge;
            leadingEdge.neighborCD = trailingEdge;
            trailingEdge.neighborDB = leadingEdge;
            leadingEdge.neighborDB = this.frontEdge;
            this.frontEdge.neighborCD = leadingEdge;
            trailingEdge.neighborCD = this.frontEdge.neighborBC;
            trailingEdge.neighborCD.neighborDB = trailingEdge;
            this.frontEdge = leadingEdge;
            this.firstPoint = point;
        } else if (location == 4) {
            leadingEdge = new TriangulationEdge(point, this.basePoint);
            trailingEdge = new TriangulationEdge(this.basePoint, point);
            leadingEdge.neighborBC = trailingEdge;
            trailingEdge.neighborBC = leadingEdge;
            leadingEdge.neighborCD = this.rearEdge;
            this.rearEdge.neighborDB = leadingEdge;
            leadingEdge.neighborDB = trailingEdge;
            trailingEdge.neighborCD = leadingEdge;
            trailingEdge.neighborDB = this.rearEdge.neighborBC;
            trailingEdge.neighborDB.neighborCD = trailingEdge;
            this.rearEdge = leadingEdge;
            this.basePoint = point;
        }
    }

    /**
     * Returns the record that addPoint should start flipping from, or null when no triangle
     * changed. During the initial phase, the first point is only stored and the second only
     * linked. Codes 1 and 2 form the first triangle and end the phase, and codes 0, 3 and 4
     * lengthen the chain.
     */
    private TriangulationEdge locateAndInsert(GeoPoint point) {
        TriangulationEdge orientation;
        TriangulationEdge newTri;
        ++this.insertCount;

        if (this.initialPhase) {
            if (this.insertCount == 1) {
                this.firstPoint = point;
                return null;
            } else if (this.insertCount == 2) {
                this.createInitialEdges(this.firstPoint, point);
                return null;
            } else {
                int orientationCode = point.orientation(this.firstPoint, this.basePoint);
                switch(orientationCode) {
                    case 0:
                        this.insertAt(point, 0);
                        break;
                    case 1:
                        newTri = this.splitEdge(this.frontEdge.neighborBC, point);
                        this.rootTriangle = newTri;
                        this.initialPhase = false;
                        break;
                    case 2:
                        newTri = this.splitEdge(this.frontEdge, point);
                        this.rootTriangle = newTri;
                        this.initialPhase = false;
                        break;
                    case 3:
                        this.insertAt(point, 3);
                        break;
                    case 4:
                        this.insertAt(point, 4);
                }

                return null;
            }
        } else {
            // After the initial phase, the walk result decides the insertion: a hull record means
            // the point is outside, so it is split or fanned, and anything else is a triangle to
            // split into three.
            orientation = locateTriangle(this.rootTriangle, point);
            if (orientation.boundary) {
                newTri = this.splitEdge(orientation, point);
            } else {
                newTri = this.insertInTriangle(orientation, point);
            }

            this.rootTriangle = newTri;
            return this.rootTriangle;
        }
    }

    /**
     * One-way flag; computeSignals tests it to return early. No shown method clears it.
     */
    public void finish() {
        if (!this.finished) {
            this.finished = true;
        }
    }

    public int getVertexCount() {
        return this.pointSet == null ? 0 : this.pointSet.size();
    }

    /**
     * With two or fewer vertices the list is replaced by an empty one before collectReachable
     * runs, because collectReachable skips the walk in that case.
     */
    public Iterator getTriangles() {
        if (this.getVertexCount() <= 2) {
            this.reachableTriangles = new Vector();
        }

        this.collectReachable();
        return this.reachableTriangles.iterator();
    }

    public Iterator iteratePoints() {
        return this.pointSet.iterator();
    }

    /**
     * Returns true when at least one closed triangle has none of its three vertices matching (by
     * sameAs) any of the map's four corner points. If every triangle touches a corner, it returns
     * false.
     */
    public boolean hasTriangleAvoiding(com.lansatec.netspot.core.map.Map map) {
        GeoPoint p1 = map.getPointTL();
        GeoPoint p2 = map.getPointTR();
        GeoPoint p3 = map.getPointBL();
        GeoPoint p4 = map.getPointBR();
        Iterator it = this.getTriangles();

        while (it.hasNext()) {
            TriangulationEdge tri = (TriangulationEdge) it.next();
            if (!tri.isOpen() && !tri.firstVertex().sameAs(p1) && !tri.firstVertex().sameAs(p2) && !tri.firstVertex().sameAs(p3) && !tri.firstVertex().sameAs(p4) && !tri.secondVertex().sameAs(p1) && !tri.secondVertex().sameAs(p2) && !tri.secondVertex().sameAs(p3) && !tri.secondVertex().sameAs(p4) && !tri.thirdVertex().sameAs(p1) && !tri.thirdVertex().sameAs(p2) && !tri.thirdVertex().sameAs(p3) && !tri.thirdVertex().sameAs(p4)) {
                return true;
            }
        }

        return false;
    }

    public TriangulationEdge locate(GeoPoint point) {
        return locateTriangle(this.rootTriangle, point);
    }

    /**
     * Gathers the records around center by repeated nextAround calls, starting at startEdge. Each
     * call is given the previous record so the walk moves forward. The walk ends when it comes
     * back to startEdge. On an open record, it returns null when infiniteCheck is false; otherwise
     * it returns the part collected so far.
     */
    public Vector collectAround(TriangulationEdge startEdge, GeoPoint center, boolean infiniteCheck) {
        Vector surrounding = new Vector(30);
        surrounding.add(startEdge);
        TriangulationEdge current = startEdge.nextAround(center, null);
        TriangulationEdge lastEdge = startEdge;

        while (current != startEdge) {
            if (current.isOpen()) {
                if (!infiniteCheck) {
                    return null;
                }
                break;
            }

            surrounding.add(current);
            TriangulationEdge next = current.nextAround(center, lastEdge);
            lastEdge = current;
            current = next;
        }

        return surrounding;
    }

    /**
     * Estimates a reading at the point for each access point in apList, or for targetItem alone
     * when apList is null. A passed cachedEdge is used instead of locating the point again. The
     * result is the highest estimate, with metric.getMaxLimit() as the floor, rounded to four
     * places. A point that finds no full triangle gets that floor.
     */
    public double interpolateValue(GeoPoint point, boolean mapWide, WifiItem targetItem, TriangulationEdge cachedEdge, List apList, SignalMetric metric, boolean ignoreOuter) {
        double fallback = metric.getMaxLimit();
        TriangulationEdge tri;
        if (cachedEdge != null) {
            tri = cachedEdge;
        } else {
            tri = this.locate(point);
        }

        if (tri != null && tri.vertexB != null && tri.vertexC != null && tri.vertexD != null) {
            List itemsToScan = apList;
            if (apList == null) {
                itemsToScan = new ArrayList();
                ((List)itemsToScan).add(targetItem);
            }

            // Copies of the three vertices with no access point data. Per-access-point values are
            // written into these copies so the mesh's own vertex values stay unchanged.
            GeoPoint mvB = new GeoPoint(tri.vertexB.getX(), tri.vertexB.getY(), tri.vertexB.getValue(), tri.vertexB.getSignal(), (Map) null, (List) null);
            GeoPoint mvC = new GeoPoint(tri.vertexC.getX(), tri.vertexC.getY(), tri.vertexC.getValue(), tri.vertexC.getSignal(), (Map) null, (List) null);
            GeoPoint mvD = new GeoPoint(tri.vertexD.getX(), tri.vertexD.getY(), tri.vertexD.getValue(), tri.vertexD.getSignal(), (Map) null, (List) null);

            double worstCase = metric.getMaxLimit();
            Iterator apIterator = ((List)itemsToScan).iterator();
            double estimatedSignal = fallback;

            while (apIterator.hasNext()) {
                WifiItem wifiItem = (WifiItem) apIterator.next();
                Map scanMapB = tri.vertexB.getAccessPointMap();
                Map scanMapC = tri.vertexC.getAccessPointMap();
                Map scanMapD = tri.vertexD.getAccessPointMap();
                String targetMac = wifiItem.getMac();
                // The usesPointMaps setting chooses the reading source. When true, each vertex's
                // map is searched by MAC; otherwise its list is scanned by BSSID.
                boolean mapNull = AppState.INSTANCE.getSettings().usesPointMaps();
                boolean hasAPsB = mapNull ? scanMapB != null : tri.vertexB.getAccessPoints() != null;
                boolean hasAPsC = mapNull ? scanMapC != null : tri.vertexC.getAccessPoints() != null;
                boolean hasAPsD = mapNull ? scanMapD != null : tri.vertexD.getAccessPoints() != null;

                double valueB = fallback;
                if (hasAPsB) {
                    if (mapNull) {
                        if (mapWide) {
                            // In mapWide mode the first map entry is used, whatever its MAC; which
                            // entry comes first depends on the map's iteration order.
                            valueB = scanMapB.size() <= 0 ? fallback : getMetricValue((WiFiDetail)scanMapB.get(scanMapB.keySet().toArray()[0]), metric);
                        } else {
                            valueB = !scanMapB.containsKey(targetMac) ? fallback : getMetricValue((WiFiDetail)scanMapB.get(targetMac), metric);
                        }
                    } else {
                        Iterator searchList = tri.vertexB.getAccessPoints().iterator();
                        valueB = fallback;

                        // Every entry is checked, so with duplicate BSSIDs the last match sets the
                        // value.
                        while (searchList.hasNext()) {
                            WiFiDetail additionalAp = (WiFiDetail) searchList.next();
                            if (additionalAp.getBSSID().equals(wifiItem.getMac())) {
                                valueB = getMetricValue(additionalAp, metric);
                            }
                        }
                    }
                }

                double valueC = fallback;
                if (hasAPsC) {
                    if (mapNull) {
                        if (mapWide) {
                            valueC = scanMapC.size() <= 0 ? fallback : getMetricValue((WiFiDetail)scanMapC.get(scanMapC.keySet().toArray()[0]), metric);
                        } else {
                            valueC = !scanMapC.containsKey(targetMac) ? fallback : getMetricValue((WiFiDetail)scanMapC.get(targetMac), metric);
                        }
                    } else {
                        Iterator searchList = tri.vertexC.getAccessPoints().iterator();
                        valueC = fallback;

                        while (searchList.hasNext()) {
                            WiFiDetail additionalAp = (WiFiDetail) searchList.next();
                            if (additionalAp.getBSSID().equals(wifiItem.getMac())) {
                                valueC = getMetricValue(additionalAp, metric);
                            }
                        }
                    }
                }

                double valueD = fallback;
                if (hasAPsD) {
                    if (mapNull) {
                        if (mapWide) {
                            valueD = scanMapD.size() <= 0 ? fallback : getMetricValue((WiFiDetail)scanMapD.get(scanMapD.keySet().toArray()[0]), metric);
                        } else {
                            valueD = !scanMapD.containsKey(targetMac) ? fallback : getMetricValue((WiFiDetail)scanMapD.get(targetMac), metric);
                        }
                    } else {
                        Iterator searchList = tri.vertexD.getAccessPoints().iterator();
                        valueD = fallback;

                        while (searchList.hasNext()) {
                            WiFiDetail additionalAp = (WiFiDetail) searchList.next();
                            if (additionalAp.getBSSID().equals(wifiItem.getMac())) {
                                valueD = getMetricValue(additionalAp, metric);
                            }
                        }
                    }
                }

                mvB.setValue(valueB);
                mvC.setValue(valueC);
                mvD.setValue(valueD);
                // Each access point's interpolation falls back to worstCase and is then kept only
                // if it beats the running maximum.
                estimatedSignal = Math.max(estimatedSignal, interpolate(mvB, mvC, mvD, point, false, worstCase));
                // In mapWide mode the loop stops at the first estimate above the floor. The
                // remaining access points are not tried.
                if (mapWide && estimatedSignal > fallback) {
                    break;
                }
            }

            try {
                return GeoPoint.round(estimatedSignal, 4);
            } catch (Exception ex) {
                return estimatedSignal;
            }
        } else {
            return fallback;
        }
    }

    /**
     * Interpolates the values stored at the vertices of the triangle containing point (the
     * heat map's own values, one per measured point). Outside the triangles the result is 0.
     */
    public double interpolateValue(GeoPoint point, boolean ensureFinite) {
        TriangulationEdge tri = this.locate(point);
        if (tri != null && tri.vertexB != null && tri.vertexC != null && tri.vertexD != null) {
            return interpolate(tri.vertexB, tri.vertexC, tri.vertexD, point, ensureFinite, 0.0D);
        }
        return 0.0D;
    }

    public Map getSignalMap(GeoPoint targetPoint, com.lansatec.netspot.core.map.Map map, SignalMetric metric) {
        // The cast holds because computeSignals returns its map whenever returnMap is true.
        return (Map)this.computeSignals(targetPoint, map, metric, true);
    }

    /**
     * Estimates a reading for each access point at targetPoint, which must be a mesh vertex. It
     * finds the closed triangles with targetPoint as a vertex, then collects the rings of
     * triangles around their other vertices. For each ring triangle with usable data at its vertex
     * opposite targetPoint, each access point is interpolated. The results are averaged with
     * distance weights and clamped. Either result starts with an entry keyed "EMPTY".
     */
    public Object computeSignals(GeoPoint targetPoint, com.lansatec.netspot.core.map.Map map, SignalMetric metric, boolean returnMap) {
        AppState.INSTANCE.getSettings().loadSettings();
        System.nanoTime();

        // Initialize empty placeholder structures
        List resultList = new ArrayList();
        Map resultMap = new HashMap();
        WiFiDetail emptyPlaceholder = new WiFiDetail(
                "EMPTY",
                "EMPTY",
                "",
                new WiFiSignal(1000, 1000, WiFiWidth.MHZ_20, 333),
                WiFiAdditional.EMPTY,
                Calendar.getInstance().getTime(),
                false
        );

        resultList.add(emptyPlaceholder);
        resultMap.put("EMPTY", emptyPlaceholder);

        // With returnMap true and finish() already called, only the map holding the placeholder
        // entry comes back.
        if (!this.isFinished() || !returnMap) {
            double globalMax = metric.getMaxLimit();
            if (targetPoint != null) {
                // Find all triangles that share the target grid point vertex
                Vector affectedTriangles = new Vector();
                Iterator triIter = this.getTriangles();

                while (triIter.hasNext()) {
                    // Stop once the mesh is finished
                    if (this.isFinished() && returnMap) {
                        return resultMap;
                    }

                    TriangulationEdge edge = (TriangulationEdge) triIter.next();
                    if (!edge.isOpen() && (
                            edge.firstVertex().sameAs(targetPoint) ||
                                    edge.secondVertex().sameAs(targetPoint) ||
                                    edge.thirdVertex().sameAs(targetPoint))) {
                        affectedTriangles.add(edge);
                    }
                }

                // Collect the triangles around the other vertices of those triangles
                this.affectedTriangles.clear();
                Iterator affectedIter = affectedTriangles.iterator();

                while (affectedIter.hasNext()) {
                    if (this.isFinished() && returnMap) {
                        return resultMap;
                    }

                    TriangulationEdge affectedEdge = (TriangulationEdge) affectedIter.next();
                    GeoPoint v0 = affectedEdge.firstVertex();
                    GeoPoint v1 = affectedEdge.secondVertex();
                    GeoPoint v2 = affectedEdge.thirdVertex();

                    // Only the two vertices other than targetPoint are passed on. Their rings hold
                    // the triangles one step out from targetPoint.
                    if (targetPoint.sameAs(v0)) {
                        this.legalizeAround(v1, v2, "1");
                    } else if (targetPoint.sameAs(v1)) {
                        this.legalizeAround(v2, v0, "2");
                    } else {
                        this.legalizeAround(v0, v1, "3");
                    }
                }

                if (this.affectedTriangles.size() > 0) {
                    Set seenMacs = new HashSet();
                    Set uniqueAps = new HashSet();

                    // Gather unique AP list neighboring the target cluster point
                    ArrayList edgePointList = new ArrayList();
                    Iterator apIter = this.affectedTriangles.iterator();
                    while (apIter.hasNext()) {
                        if (this.isFinished() && returnMap) {
                            return resultMap;
                        }

                        TriangulationEdge e = (TriangulationEdge) apIter.next();
                        GeoPoint opposite = this.getOppositeVertex(e, targetPoint);

                        if (opposite != null) {
                            // A vertex counts only if it has readings in the form this mode reads
                            // and is not marked outer.
                            boolean hasData = returnMap ? (opposite.getAccessPointMap() != null && !opposite.outer) : (opposite.getAccessPoints() != null && !opposite.outer);
                            if (hasData) {
                                edgePointList.add(new EdgePoint(e, opposite));

                                if (returnMap) {
                                    Iterator macIter = opposite.getAccessPointMap().keySet().iterator();
                                    while (macIter.hasNext()) {
                                        if (this.isFinished() && returnMap) {
                                            return resultMap;
                                        }

                                        String macKey = (String) macIter.next();
                                        WiFiDetail ap = (WiFiDetail) opposite.getAccessPointMap().get(macKey);
                                        // seenMacs removes duplicates by BSSID, so each access
                                        // point produces one WifiItem even when several vertices
                                        // heard it. The order of uniqueAps is not specified.
                                        if (!seenMacs.contains(ap.getBSSID())) {
                                            seenMacs.add(ap.getBSSID());
                                            uniqueAps.add(new WifiItem(ap.getBSSID(), ap.getSSID(), ap.getWiFiSignal().getPrimaryWiFiChannel().getChannel(), ap.getWiFiSignal().getPrimaryFrequency(), ap.getWiFiSignal().getWiFiWidth(), "", "", false, 0));
                                        }
                                    }
                                } else {
                                    Iterator apListIter = opposite.getAccessPoints().iterator();
                                    while (apListIter.hasNext()) {
                                        WiFiDetail ap = (WiFiDetail) apListIter.next();
                                        if (!seenMacs.contains(ap.getBSSID())) {
                                            seenMacs.add(ap.getBSSID());
                                            uniqueAps.add(new WifiItem(ap.getBSSID(), ap.getSSID(), ap.getWiFiSignal().getPrimaryWiFiChannel().getChannel(), ap.getWiFiSignal().getPrimaryFrequency(), ap.getWiFiSignal().getWiFiWidth(), "", "", false, 0));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Aggregate mesh interpolations across localized zone triangles
                    if (edgePointList.size() > 0) {
                        double metricLimit = metric.getMaxLimit();
                        Iterator uniqueApIter = uniqueAps.iterator();

                        while (uniqueApIter.hasNext()) {
                            if (this.isFinished() && returnMap) {
                                return resultMap;
                            }

                            WifiItem targetAp = (WifiItem) uniqueApIter.next();
                            double weightSum = 0.0D;
                            double valueSum = 0.0D;

                            Iterator edgeIter = edgePointList.iterator();
                            while (edgeIter.hasNext()) {
                                if (this.isFinished() && returnMap) {
                                    return resultMap;
                                }

                                EdgePoint ep = (EdgePoint) edgeIter.next();

                                // Skip pairs without a triangle
                                if (ep.edge == null) {
                                    continue;
                                }

                                Map mapB = ep.edge.vertexB.getAccessPointMap();
                                Map mapC = ep.edge.vertexC.getAccessPointMap();
                                Map mapD = ep.edge.vertexD.getAccessPointMap();
                                String m = targetAp.getMac();

                                boolean hasApB = returnMap ? (mapB != null) : (ep.edge.vertexB.getAccessPoints() != null);
                                boolean hasApC = returnMap ? (mapC != null) : (ep.edge.vertexC.getAccessPoints() != null);
                                boolean hasApD = returnMap ? (mapD != null) : (ep.edge.vertexD.getAccessPoints() != null);

                                // Evaluate signals at triangle vertices
                                double signalB = metricLimit;
                                if (hasApB) {
                                    if (returnMap) {
                                        signalB = !mapB.containsKey(m) ? metricLimit : getMetricValue((WiFiDetail)mapB.get(m), metric);
                                    } else {
                                        Iterator searchList = ep.edge.vertexB.getAccessPoints().iterator();
                                        while (searchList.hasNext()) {
                                            WiFiDetail tempAp = (WiFiDetail) searchList.next();
                                            if (tempAp.getBSSID().equals(targetAp.getMac())) {
                                                signalB = getMetricValue(tempAp, metric);
                                            }
                                        }
                                    }
                                }

                                double signalC = metricLimit;
                                if (hasApC) {
                                    if (returnMap) {
                                        signalC = !mapC.containsKey(m) ? metricLimit : getMetricValue((WiFiDetail)mapC.get(m), metric);
                                    } else {
                                        Iterator searchList = ep.edge.vertexC.getAccessPoints().iterator();
                                        while (searchList.hasNext()) {
                                            WiFiDetail tempAp = (WiFiDetail) searchList.next();
                                            if (tempAp.getBSSID().equals(targetAp.getMac())) {
                                                signalC = getMetricValue(tempAp, metric);
                                            }
                                        }
                                    }
                                }

                                double signalD = metricLimit;
                                if (hasApD) {
                                    if (returnMap) {
                                        signalD = !mapD.containsKey(m) ? metricLimit : getMetricValue((WiFiDetail)mapD.get(m), metric);
                                    } else {
                                        Iterator searchList = ep.edge.vertexD.getAccessPoints().iterator();
                                        while (searchList.hasNext()) {
                                            WiFiDetail tempAp = (WiFiDetail) searchList.next();
                                            if (tempAp.getBSSID().equals(targetAp.getMac())) {
                                                signalD = getMetricValue(tempAp, metric);
                                            }
                                        }
                                    }
                                }

                                if (signalB != metricLimit || signalC != metricLimit || signalD != metricLimit) {
                                    // interpolate below reads these values through ep.point, b0
                                    // and b1, which come from the same three vertex accessors.
                                    // The vertices' own values are restored after this pass.
                                    double savedB = ep.edge.firstVertex().getValue();
                                    double savedC = ep.edge.secondVertex().getValue();
                                    double savedD = ep.edge.thirdVertex().getValue();
                                    ep.edge.firstVertex().setValue(signalB);
                                    ep.edge.secondVertex().setValue(signalC);
                                    ep.edge.thirdVertex().setValue(signalD);

                                    // Pick the two vertices other than the opposite point
                                    GeoPoint b0;
                                    GeoPoint b1;
                                    if (ep.point.sameAs(ep.edge.firstVertex())) {
                                        b0 = ep.edge.secondVertex();
                                        b1 = ep.edge.thirdVertex();
                                    } else if (ep.point.sameAs(ep.edge.secondVertex())) {
                                        b0 = ep.edge.firstVertex();
                                        b1 = ep.edge.thirdVertex();
                                    } else {
                                        b0 = ep.edge.firstVertex();
                                        b1 = ep.edge.secondVertex();
                                    }

                                    boolean adjA = !(b0 == null | b1 == null);
                                    if (adjA) {
                                        // Interpolate value across local triangle planes using base point anchors
                                        double interpVal = interpolate(ep.point, b0, b1, targetPoint, true, globalMax);

                                        // Calculate mathematical centroid of the planar triangle zone
                                        double areaCenterX = ep.point.getX() + b0.getX() + b1.getX();
                                        double areaCenterY = ep.point.getY() + b0.getY() + b1.getY();
                                        GeoPoint cp = new GeoPoint(areaCenterX / 3.0D, areaCenterY / 3.0D);

                                        // Compute geometric distance from the target vertex query point to the triangle surface centroid
                                        double distDelta = Math.sqrt(Math.pow(targetPoint.x - cp.x, 2) + Math.pow(targetPoint.y - cp.y, 2));

                                        // Accumulate distance-weighted sections
                                        weightSum += distDelta;
                                        valueSum += interpVal * distDelta;
                                    }
                                    // The vertex values must be restored before the next pair,
                                    // because triangles share vertices and interpolateValue reads
                                    // them.
                                    ep.edge.firstVertex().setValue(savedB);
                                    ep.edge.secondVertex().setValue(savedC);
                                    ep.edge.thirdVertex().setValue(savedD);
                                }
                            } // End EdgePoint loop

                            // Distance-weighted average
                            double finalValue = valueSum / weightSum;

                            // Replace invalid results and clamp to the metric's range
                            if (Double.isInfinite(finalValue) || Double.isNaN(finalValue)) {
                                finalValue = -500.0D;
                            }

                            // The result is kept in the range from getMaxLimit up to getMinLimit.
                            // With limits -100 and -20, for example, -120 becomes -100, and the
                            // -500 replacement above also becomes -100.
                            if (!(finalValue >= metric.getMaxLimit()) || !(finalValue <= metric.getMinLimit())) {
                                if (finalValue < metric.getMaxLimit()) {
                                    finalValue = metric.getMaxLimit();
                                }

                                if (finalValue > metric.getMinLimit()) {
                                    finalValue = metric.getMinLimit();
                                }
                            }

                            try {
                                // Round to four decimals
                                finalValue = GeoPoint.round(finalValue, 4);

                                WiFiDetail computedAp = new WiFiDetail(
                                        this.pointLabel,
                                        targetAp.getMac(),
                                        "",
                                        new WiFiSignal(
                                                targetAp.getSignalLevel(),
                                                targetAp.getSignalLevel(),
                                                targetAp.getBandwidth(),
                                                (int) finalValue
                                        ),
                                        WiFiAdditional.EMPTY,
                                        Calendar.getInstance().getTime(),
                                        false
                                );

                                if (returnMap) {
                                    resultMap.put(targetAp.getMac(), computedAp);
                                } else {
                                    resultList.add(computedAp);
                                }
                            } catch (Exception loopEx) {
                                // The entry is skipped when it cannot be built
                            }
                        } // End WifiItem loop
                    }
                }

                return returnMap ? resultMap : resultList;
            }

            if (!returnMap) {
                return resultList;
            }
        }

        return resultMap;
    }

    public List getSignalList(GeoPoint targetPoint, com.lansatec.netspot.core.map.Map map, SignalMetric metric) {
        // The cast holds because computeSignals returns its list whenever returnMap is false.
        return (List) this.computeSignals(targetPoint, map, metric, false);
    }

    public boolean isShowOutline() {
        return this.showOutline;
    }

    /**
     * Any metric other than SIGNAL yields metric.getThreshold() instead of a reading: a scan
     * record (WiFiDetail) holds the signal level only, no SIR, SNR or noise reading.
     */
    public double getMetricValue(WiFiDetail ap, SignalMetric metric) {
        switch(metric) {
            case SIGNAL:
                return ap.getWiFiSignal().getLevel();
            case SIR:
            case SNR:
            case NOISE:
            default:
                return metric.getThreshold();
        }
    }

    /**
     * The point is stored before insertion, so a point that is a duplicate by the set's comparator
     * never reaches the mesh. After insertion, the walk goes around the new point through
     * neighborDB and legalizes each triangle's far side. The walk stops on returning to the start
     * or on reaching a hull record.
     */
    public void addPoint(GeoPoint point) {
        if (!this.pointSet.contains(point)) {
            ++this.pointCount;
            this.updateBounds(point);
            this.pointSet.add(point);
            TriangulationEdge edge = this.locateAndInsert(point);

            if (edge != null) {
                this.hullEdge = edge;
                TriangulationEdge current = edge;

                do {
                    // The point count is stored as each flipped triangle's order.
                    this.legalizeEdge(current, this.pointCount);
                    current = current.neighborDB;
                } while(current != edge && !current.boundary);
            }

        }
    }

    public void setShowOutline(boolean showOutline) {
        this.showOutline = showOutline;
    }

    /**
     * Pairs a ring triangle with its vertex opposite targetPoint, as collected by computeSignals
     * for the weighted average.
     */
    private static class EdgePoint {
        private TriangulationEdge edge;
        private GeoPoint point;

        public EdgePoint(TriangulationEdge edge, GeoPoint point) {
            this.edge = edge;
            this.point = point;
        }
    }
}
