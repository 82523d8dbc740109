package app.triangulation;

/**
 * A DelaunayMesh element: a triangle B, C, D (counter-clockwise) with its circumcircle, or, when
 * boundary is set, a hull edge B–C (vertexD null). neighborBC, neighborCD and neighborDB link to
 * the elements across B–C, C–D and D–B.
 */
public class TriangulationEdge {
    public GeoPoint vertexB;
    public GeoPoint vertexC;
    public GeoPoint vertexD;
    public TriangulationEdge neighborBC;
    public TriangulationEdge neighborCD;
    public TriangulationEdge neighborDB;
    public boolean boundary;
    /** Insertion count of the point whose legalization last touched this element. */
    public int order;
    /** Scratch flag of DelaunayMesh's breadth-first walk. */
    public boolean visited;
    private GeoPoint circumCenter;
    private double circumRadius2;

    /** A triangle; C and D are swapped when they would make it clockwise. */
    public TriangulationEdge(GeoPoint b, GeoPoint c, GeoPoint d) {
        this.vertexB = b;
        int res = d.orientation(b, c);
        if (res <= GeoPoint.LEFT || res == GeoPoint.BEFORE_A || res == GeoPoint.BEYOND_B) {
            this.vertexC = c;
            this.vertexD = d;
        } else {
            this.vertexC = d;
            this.vertexD = c;
        }
        recalculate();
    }

    /** A hull edge from b to c. */
    public TriangulationEdge(GeoPoint b, GeoPoint c) {
        this.vertexB = b;
        this.vertexC = c;
        this.boundary = true;
    }

    public boolean isOpen() {
        return this.boundary;
    }

    public GeoPoint firstVertex() {
        return this.vertexB;
    }

    public GeoPoint secondVertex() {
        return this.vertexC;
    }

    public GeoPoint thirdVertex() {
        return this.vertexD;
    }

    /** Recomputes the circumcircle after a vertex changed (infinite radius when degenerate). */
    public void recalculate() {
        GeoPoint a = this.vertexB;
        GeoPoint b = this.vertexC;
        GeoPoint c = this.vertexD;
        double u = ((a.x - b.x) * (a.x + b.x) + (a.y - b.y) * (a.y + b.y)) / 2.0D;
        double v = ((b.x - c.x) * (b.x + c.x) + (b.y - c.y) * (b.y + c.y)) / 2.0D;
        double den = (a.x - b.x) * (b.y - c.y) - (b.x - c.x) * (a.y - b.y);
        if (den == 0) {
            this.circumCenter = a;
            this.circumRadius2 = Double.POSITIVE_INFINITY;
        } else {
            this.circumCenter = new GeoPoint((u * (b.y - c.y) - v * (a.y - b.y)) / den,
                    (v * (a.x - b.x) - u * (b.x - c.x)) / den);
            this.circumRadius2 = this.circumCenter.distance2(a);
        }
    }

    /** Strictly inside the circumcircle. */
    public boolean inCircumcircle(GeoPoint p) {
        return this.circumRadius2 > this.circumCenter.distance2(p);
    }

    /** p is one of the vertices (by position). */
    public boolean hasVertex(GeoPoint p) {
        return (p.x == this.vertexB.x && p.y == this.vertexB.y)
                || (p.x == this.vertexC.x && p.y == this.vertexC.y)
                || (this.vertexD != null && p.x == this.vertexD.x && p.y == this.vertexD.y);
    }

    /** The same element: same vertices in the same slots. */
    public boolean sameEdge(TriangulationEdge other) {
        return other == this || (other != null && other.vertexB == this.vertexB
                && other.vertexC == this.vertexC && other.vertexD == this.vertexD);
    }

    /** Points the link that held oldNeighbor at newNeighbor. */
    public void replaceNeighbor(TriangulationEdge oldNeighbor, TriangulationEdge newNeighbor) {
        if (this.neighborBC == oldNeighbor) {
            this.neighborBC = newNeighbor;
        } else if (this.neighborCD == oldNeighbor) {
            this.neighborCD = newNeighbor;
        } else if (this.neighborDB == oldNeighbor) {
            this.neighborDB = newNeighbor;
        }
    }

    /**
     * The next element around vertex p: the neighbor across the edge ending at p, or across the
     * edge starting at p when that one is previous or open.
     */
    public TriangulationEdge nextAround(GeoPoint p, TriangulationEdge previous) {
        TriangulationEdge neighbor = null;
        if (this.vertexB.sameAs(p)) neighbor = this.neighborDB;
        if (this.vertexC.sameAs(p)) neighbor = this.neighborBC;
        if (this.vertexD != null && this.vertexD.sameAs(p)) neighbor = this.neighborCD;
        if (neighbor == null || neighbor == previous || neighbor.isOpen()) {
            if (this.vertexB.sameAs(p)) neighbor = this.neighborBC;
            if (this.vertexC.sameAs(p)) neighbor = this.neighborCD;
            if (this.vertexD != null && this.vertexD.sameAs(p)) neighbor = this.neighborDB;
        }
        return neighbor;
    }
}
