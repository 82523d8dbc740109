/*
 * Models one floor-plan element (a wall, door, window or rack) as a straight or curved segment
 * between two points, with a thickness, a material, an open direction and links to the segments
 * that meet it. A segment is built from a database row, from two points plus a WallProperties
 * definition, or by copy, and applyState or applyDefinition can rewrite it later. Joins are kept
 * per shared point; updateJunctions orders the segments around that point and gives each one
 * corner junctions, which buildShape then reads, together with the lazily built WallFootprint, to
 * fill the line, arc and outline-point lists relative to the footprint's outer start. Scale must
 * be set before points or width, and type before open direction; changes to endpoints, width or
 * curve discard the cached arc check, while only setEndpointsXY also drops the cached footprint.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.database.Cursor;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class WallSegment
{
    /**
     * Kind of element, decoded from its numeric code by setType; it decides which drawing branch
     * buildShape takes and whether the curve and open direction are honoured.
     */
    private MaterialKinds type;
    WallMaterials.Material material;
    /**
     * Chord length between start and end; stays 1 until recomputeGeometry first runs with both
     * endpoints set.
     */
    private float length = 1.0F;
    private float startX;
    private float startY;
    /**
     * Stored in radians; setCurveAngle takes degrees and converts them, and zero means a straight
     * segment.
     */
    private double curveAngle;
    /**
     * Cached result of GeometryUtils.isArcValid; null means it must be recomputed, and
     * recomputeGeometry, setWidth and setCurveAngle reset it.
     */
    private Boolean curveCache = null;
    /**
     * Corner data where other segments meet the start and the end; null until setJunction fills
     * them, and cleared per point by clearJunctionAt.
     */
    private CornerCalculator startJunction;
    private CornerCalculator endJunction;
    /**
     * Thickness already multiplied by scale and rounded by setWidth, so copy divides by scale to
     * recover the definition value.
     */
    private float width;
    /**
     * Bearing from start to end in degrees, refreshed by recomputeGeometry.
     */
    private float angle;
    private Point3 start;
    private Point3 end;
    /**
     * Kept between 0 and 3 by setOpenDirection; in buildShape, 0 and 2 hinge a door at the start,
     * and 1 and 3 at the end.
     */
    private int openDirection;
    /**
     * Shared by all instances; allocateId pre-increments it, so the first id handed out is 1, and
     * the two-point constructor puts its current value into default names.
     */
    private static int idCounter = 0;
    private String description;
    /**
     * Set by reset at each buildShape and cleared only through setDirty.
     */
    private boolean dirty = false;
    private final byte startIndex = 0;
    private final byte endIndex = 1;
    /**
     * Raw lists rebuilt by buildShape: lines holds LineSegment objects and points holds Point3
     * outline vertices, both relative to the footprint's outer start.
     */
    private ArrayList lines;
    private ArrayList points;
    private String name;
    /**
     * Extent of a window's marks or a door's swing square in relative coordinates, written by
     * buildShape for those kinds.
     */
    private RectF bounds;
    private WallView endConnector;
    /**
     * Two edge arcs of a curved segment; for a straight door, slot 0 holds the swing arc instead.
     */
    private ShapeInfo[] arcs = new ShapeInfo[2];
    private ShapeInfo bodyArc = null;
    /**
     * -1 marks a default-built segment; constructors given data assign a fresh id from allocateId,
     * and the id is also written into each endpoint's index.
     */
    private int uniqueId;
    /**
     * Row id from the database, 0 for segments not built from a cursor.
     */
    private long dbId;
    private long startPointId;
    private long endPointId;
    /**
     * Segments meeting at each shared point, keyed by Point3, so lookups depend on Point3's equals
     * and hashCode; joinWall puts this segment into the list alongside the other one.
     */
    private Map<Point3, ArrayList<WallSegment>> joinedWalls;
    private ArrayList<Point3> neighbors;
    private MarkerType markerType;
    private WallSegment parentWall;
    private WallSegment linkedWall;
    /**
     * Multiplier applied to cursor coordinates in placeStart and placeEnd and to every width set
     * through setWidth; starts at 1.
     */
    private float scale;
    /**
     * Built lazily by getGeometry and discarded by setEndpointsXY.
     */
    private WallFootprint geometry;
    private String color;
    /**
     * Marker lists per marker position; putOverlay replaces an entry and null removes it.
     */
    private Map<MarkerType, List> overlays;
    /**
     * Point at half the sweep of one edge arc, set by buildShape for curved segments.
     */
    private Point3 labelPosition;
    private WallPlanDatabase.WallSnapshot pendingState;
    /**
     * Scratch square reused for each arc in buildShape; after a curved build it holds the body
     * arc's square.
     */
    RectF hitRect;

    /**
     * Sets the id to -1, the stored ids to 0 and the type to NONE, which are the values isBlank
     * tests; the endpoints stay null, so geometry calls need setEndpoints first.
     */
    public WallSegment()
    {
        this.lines = new ArrayList();
        this.points = new ArrayList();
        this.bounds = new RectF();
        this.joinedWalls = new HashMap();
        this.neighbors = new ArrayList();
        this.markerType = MarkerType.NOMARKER;
        this.scale = 1.0F;
        this.overlays = new HashMap();
        this.labelPosition = new Point3();
        this.uniqueId = -1;
        this.dbId = 0L;
        this.startPointId = 0L;
        this.endPointId = 0L;
        this.setName("");
        this.setType(MaterialKinds.NONE.getCode());
    }

    /**
     * Passes both endpoint coordinates and the caller's reference value to GeometryUtils.arcLength
     * and rounds the result with precision 1; getLabelAngle supplies the curve in degrees as the
     * reference.
     */
    public float getLabelAngleFor(float reference) {
        return (float) GeometryUtils.roundTo(GeometryUtils.arcLength(
                this.getStart().getX(), this.getStart().getY(),
                this.getEnd().getX(), this.getEnd().getY(),
                reference
        ), 1);
    }

    /**
     * Tests the straight chord only and ignores any curve. q is the cross product of the chord
     * direction and the vector from start to the point, and it is zero when the three points are
     * collinear. For start (0,0), end (4,2) and point (2,1), q = 1*4 - 2*2 = 0, so the box test
     * decides and the result is true; point (6,3) also gives q = 0 but fails because x exceeds 4.
     */
    public boolean isPointOnWall(double x, double y)
    {
        double x1 = this.getStart().getX();
        double y1 = this.getStart().getY();
        double x2 = this.getEnd().getX();
        double y2 = this.getEnd().getY();
        double q = (y - y1) * (x2 - x1) - (y2 - y1) * (x - x1);

        // q grows with both the chord length and the point's distance from the line, so this fixed
        // tolerance bounds that product rather than a plain distance.
        if (Math.abs(q) > 1e-6) {
            return false;
        } else {
            // A collinear point must also lie inside the endpoints' bounding box, widened by the
            // same tolerance, to count as on the segment rather than on its extension.
            double minX = Math.min(x1, x2);
            double maxX = Math.max(x1, x2);
            double minY = Math.min(y1, y2);
            double maxY = Math.max(y1, y2);
            return x >= minX - 1e-6 && x <= maxX + 1e-6 && y >= minY - 1e-6 && y <= maxY + 1e-6;
        }
    }

    /**
     * Reads one stored segment row, resolving its start and end through pointsById and its
     * material through mats. Order matters: scale is set before the points and the width so that
     * placeStart, placeEnd and setWidth multiply by it, and type is set before the open direction
     * because setOpenDirection accepts a direction only for non-wall types. A null cursor leaves
     * every field unset, including the id at 0.
     */
    public WallSegment(Cursor c, Map<Long, Point3> pointsById, ArrayList<WallMaterials.Material> mats)
    {
        this.lines = new ArrayList();
        this.points = new ArrayList();
        this.bounds = new RectF();
        this.joinedWalls = new HashMap();
        this.neighbors = new ArrayList();
        this.markerType = MarkerType.NOMARKER;
        this.scale = 1.0F;
        this.overlays = new HashMap();
        this.labelPosition = new Point3();
        if (c != null) {
            this.uniqueId = allocateId();
            this.dbId = c.getLong(c.getColumnIndexOrThrow("_id"));
            // The stored scale is rounded with precision 6 and then multiplied by 100, so a stored
            // 0.5 becomes a scale of 50.
            float scale = GeometryUtils.roundToFloat(c.getFloat(c.getColumnIndexOrThrow("Scale")), 6);
            this.setScale(scale * 100.0F);
            long startPointId = c.getLong(c.getColumnIndexOrThrow("StartPointId"));
            // A start id missing from pointsById stops construction here, leaving a segment with
            // an id, a database id and a scale but no endpoints, name or type.
            if (pointsById.get(startPointId) == null) {
                return;
            }

            this.placeStart((Point3)pointsById.get(startPointId));
            this.setStartPointId(startPointId);
            long endPointId = c.getLong(c.getColumnIndexOrThrow("EndPointId"));
            if (pointsById.get(endPointId) == null) {
                return;
            }

            this.placeEnd((Point3)pointsById.get(endPointId));
            this.setEndPointId(endPointId);
            // Runs while width and curve are still zero, so it only sets length, start coordinates
            // and bearing; the curve read further down is not clamped by this call.
            this.recomputeGeometry();
            float width = c.getFloat(c.getColumnIndexOrThrow("StartWidth"));
            this.setWidth(width);
            this.setName(c.getString(c.getColumnIndexOrThrow("Name")));
            this.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
            // A material id of 0 marks a custom material whose absorption and reflection are
            // stored inline; if those columns are absent the material stays null.
            if (c.getInt(c.getColumnIndexOrThrow("Material")) == 0) {
                if (c.getColumnIndex("Absorption") != -1 && c.getColumnIndex("Reflection") != -1) {
                    this.setCustomMaterial(
                            c.getFloat(c.getColumnIndexOrThrow("Absorption")),
                            c.getFloat(c.getColumnIndexOrThrow("Reflection")),
                            c.getInt(c.getColumnIndexOrThrow("Type"))
                    );
                }
            } else {
                // Any other id is looked up in mats; no match leaves the material null, and an
                // empty mats leaves it unchanged.
                this.assignMaterialById(c.getInt(c.getColumnIndexOrThrow("Material")), mats);
            }

            if (c.getColumnIndex("Color") != -1) {
                this.setColor(c.getString(c.getColumnIndexOrThrow("Color")));
            }

            this.setType(c.getInt(c.getColumnIndexOrThrow("Type")));
            // A null OpenDirection becomes 0, and setOpenDirection forces 0 for walls and for
            // values outside 0 to 3.
            this.setOpenDirection(c.isNull(c.getColumnIndexOrThrow("OpenDirection")) ? 0 : c.getInt(c.getColumnIndexOrThrow("OpenDirection")));
            // The column value is passed as degrees; null means straight, and a value outside -180
            // to 180 is ignored, leaving the curve at 0.
            this.setCurveAngle(c.isNull(c.getColumnIndexOrThrow("CurveAngle")) ? 0.0 : (double)c.getFloat(c.getColumnIndexOrThrow("CurveAngle")));
        }
    }

    /**
     * Builds a new segment that is not yet stored, from unscaled endpoints and a definition.
     * initDefaults allocates the id and sets scale 1, which setScale then replaces; the endpoints
     * go through setEndpoints, which, unlike the cursor path, does not multiply them by scale.
     */
    public WallSegment(Point3 start, Point3 end, WallProperties wallDef, float scaleFactor)
    {
        this.lines = new ArrayList();
        this.points = new ArrayList();
        this.bounds = new RectF();
        this.joinedWalls = new HashMap();
        this.neighbors = new ArrayList();
        this.markerType = MarkerType.NOMARKER;
        this.scale = 1.0F;
        this.overlays = new HashMap();
        this.labelPosition = new Point3();
        this.initDefaults();
        this.setScale(scaleFactor);
        this.setEndpoints(start, end);
        // Type is set after the endpoints but before setOpenDirection, which depends on it.
        this.setType(wallDef.type.getCode());
        if (AppUtils.isBlank(wallDef.label)) {
            // A blank label gives a name built from the type and the counter's current value,
            // which is this segment's own id unless another allocation happened after
            // initDefaults.
            this.setName(wallDef.type.toString() + " " + idCounter);
        } else {
            this.setName(wallDef.label);
        }

        WallMaterials.Material defaultMaterial = wallDef.material;
        if (defaultMaterial != null) {
            this.setMaterial(defaultMaterial);
        }

        // offsetStart is divided by 100 here and then multiplied by scale in setWidth, so 32 with
        // scale 50 gives 0.32 * 50 = 16.
        this.setWidth(wallDef.offsetStart / 100.0F);
        // Only doors take the definition's layer as open direction; other kinds keep 0.
        if (wallDef.type == MaterialKinds.DOOR) {
            this.setOpenDirection(wallDef.layer);
        }

        // Non-wall kinds are forced straight; walls take the definition's angle in degrees.
        if (wallDef.type != MaterialKinds.WALL) {
            this.setCurveAngle(0)
            ;
        } else {
            this.setCurveAngle(wallDef.angle);
        }
    }

    /**
     * Pre-increments the static counter and returns the new value.
     */
    private int allocateId()
    {
        int id;
        synchronized (this) {
            id = ++idCounter;
        }

        return id;
    }

    private void setMaterial(WallMaterials.Material material)
    {
        this.material = material;
    }

    private void setName(String name)
    {
        this.name = name;
    }

    /**
     * Stores a new point multiplied by scale and tags it with this segment's id, so (2,3) at scale
     * 50 becomes (100,150).
     */
    private void placeStart(Point3 start)
    {
        this.start = new Point3(start.getX() * (double)this.scale, start.getY() * (double)this.scale);
        this.start.setIndex(this.getUniqueId());
    }

    private void setType(int type)
    {
        this.type = MaterialKinds.fromCode(type);
    }

    /**
     * Orders the given segments by the direction in which each one leaves origin, in degrees from
     * 0 up to 360 against the (1,0) axis. Zero-length segments are skipped, and when two segments
     * give the same float angle only the first is kept, so the result can be shorter than the
     * input. For a curved segment the direction comes from a point derived from its arc center
     * rather than from its far endpoint.
     */
    private ArrayList<WallSegment> sortWallsByAngle(ArrayList<WallSegment> walls, Point3 origin) {
        Map<Float, WallSegment> anglesMap = new HashMap();
        for (WallSegment w : walls) {
            if (w.getLength() > 0.0F) {
                double curve = w.getEffectiveCurve();
                // An exact half turn is moved 0.002 radians toward zero before the arc-center
                // calls.
                if (curve == Math.PI) {
                    curve -= 0.002;
                } else if (curve == -Math.PI) {
                    curve += 0.002;
                }
                Point3 otherEnd = new Point3();
                // origin is compared with equals; a segment that touches origin at neither end
                // keeps the default Point3 as its direction.
                if (origin.equals(w.getStart())) {
                    if (curve != (double)0.0F) {
                        Point3 center = GeometryUtils.arcCenter(w.getStart(), w.getEnd(), curve);
                        otherEnd = GeometryUtils.offsetPerpendicular(center, -curve, w.getStart());
                        otherEnd = new Point3(
                                otherEnd.getFloatX() - w.getStart().getFloatX(),
                                otherEnd.getFloatY() - w.getStart().getFloatY()
                        );
                    } else {
                        otherEnd = new Point3(
                                w.getEnd().getFloatX() - w.getStart().getFloatX(),
                                w.getEnd().getFloatY() - w.getStart().getFloatY()
                        );
                    }
                } else if (origin.equals(w.getEnd())) {
                    if (curve != (double)0.0F) {
                        Point3 center = GeometryUtils.arcCenter(w.getStart(), w.getEnd(), curve);
                        otherEnd = GeometryUtils.offsetPerpendicular(center, curve, w.getEnd());
                        otherEnd = new Point3(
                                otherEnd.getFloatX() - w.getEnd().getFloatX(),
                                otherEnd.getFloatY() - w.getEnd().getFloatY()
                        );
                    } else {
                        otherEnd = new Point3(
                                w.getStart().getFloatX() - w.getEnd().getFloatX(),
                                w.getStart().getFloatY() - w.getEnd().getFloatY()
                        );
                    }
                }
                // 57.29577951308232 is 180/π and turns the signed angle into degrees; a negative
                // result wraps, so -90 becomes 270.
                double theta = GeometryUtils.signedAngle(otherEnd, new Point3((double)1.0F, (double)0.0F)) * 57.29577951308232;
                if (theta < (double)0.0F) {
                    theta += (double)360.0F;
                }
                // The float key doubles as the tie rule: segments whose angles round to the same
                // float collide, and the later one is dropped.
                float key = (float)theta;
                if (anglesMap.get(key) == null) {
                    anglesMap.put(key, w);
                }
            }
        }

        if (anglesMap.size() > 0) {
            ArrayList<Float> angles = new ArrayList<>(anglesMap.keySet());
            ArrayList<WallSegment> sorted = new ArrayList<>(angles.size());
            // Sorting the keys ascending gives the segments in angle order; updateJunctions pairs
            // each one with the next and wraps the last back to the first.
            Collections.sort(angles);
            for (Float angle : angles) {
                if (anglesMap.get(angle) instanceof WallSegment) {
                    sorted.add((WallSegment) anglesMap.get(angle));
                }
            }
            return sorted;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * True when the entry's point matches neither endpoint of wall at precision 10, which is the
     * same test pruneJoins uses to discard joins.
     */
    public static boolean isFarFromEnds(WallSegment wall, Map.Entry<Point3, ArrayList<WallSegment>> ent) {
        return !ent.getKey().equalsAtPrecision(wall.start, 10) &&
                !((Point3) ent.getKey()).equalsAtPrecision(wall.end, 10);
    }

    /**
     * True for a join entry whose segment list is empty, the condition unjoinWall uses to drop
     * entries.
     */
    public static boolean isEmptyEntry(Map.Entry<Point3, ArrayList<WallSegment>> ent) {
        if (ent.getValue().size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Empties every list and arc that buildShape fills and marks the segment dirty, so each build
     * starts from nothing; labelPosition, bounds and hitRect are not cleared and keep their last
     * values until they are rewritten.
     */
    private void reset()
    {
        this.lines.clear();
        this.arcs[0] = null;
        this.arcs[1] = null;
        this.bodyArc = null;
        this.points.clear();
        this.dirty = true;
    }

    /**
     * Refreshes length, start coordinates and bearing from the endpoints, and does nothing else
     * when either endpoint is null. It also keeps a curve from getting tighter than the thickness
     * allows: the arc radius must be at least half the width.
     */
    public void recomputeGeometry() {
        this.curveCache = null;
        if (this.start != null && this.end != null) {
            this.length = (float) GeometryUtils.distanceBetween(this.start, this.end);
            this.startX = (float) this.start.getFloatX();
            this.startY = (float) this.start.getFloatY();
            if (this.getCurveAngle() != 0.0) {
                // length / |2 sin(θ/2)| is the radius of an arc with this chord and central angle
                // θ. The radius is never below length/2, so reaching the clamp needs length <
                // width, which keeps asin's argument below 1.
                if (!(this.getLength() / Math.abs(Math.sin(this.getCurveAngle() / 2.0) * 2.0) >= this.getWidth() / 2.0F)) {
                    // The new curve is 2 asin(length/width) with the old sign, which makes the
                    // radius exactly width/2. Example: length 2, width 4 and curve 180° give
                    // radius 1 < 2, so the curve becomes 2 asin(0.5) = 60° and the radius 2.
                    double angle = this.getCurveAngle() > 0.0 ? 1 : (this.getCurveAngle() < 0.0 ? -1 : 0);
                    angle *= 2.0 * Math.asin(this.getLength() / this.getWidth());
                    // setCurveAngle expects degrees and clears the arc-validity cache again.
                    this.setCurveAngle(Math.toDegrees(angle));
                }
            }
            this.angle = (float) GeometryUtils.toDegrees(GeometryUtils.bearing(this.start, this.end));
        }
    }

    /**
     * Gives a fresh id and resets ids, scale, name and type; because the id is allocated, isBlank
     * is false afterwards.
     */
    private void initDefaults()
    {
        this.uniqueId = this.allocateId();
        this.dbId = 0L;
        this.startPointId = 0L;
        this.endPointId = 0L;
        this.setScale(1.0F);
        this.setName("");
        this.setType(MaterialKinds.NONE.getCode());
    }

    /**
     * Decides whether p is an open end for buildShape's end caps. A point with no joined segments
     * is free, and for non-wall kinds any endpoint is free. For a wall an endpoint is free only
     * while it has no junction, and a p that matches neither endpoint while joins exist gives
     * false.
     */
    private boolean isEndpointFree(Point3 p) {
        ArrayList<WallSegment> joined = this.joinedWalls.get(p);
        if (joined == null || joined.size() == 0) {
            return true;
        }

        if (this.getType() != MaterialKinds.WALL) {
            if (this.start.equals(p) || this.end.equals(p)) {
                return true;
            }
        } else if (this.start.equals(p) && this.startJunction == null) {
            return true;
        } else if (this.end.equals(p) && this.endJunction == null) {
            return true;
        }
        return false;
    }

    /**
     * Drops every join whose point is at neither the start nor the end at precision 10, so joins
     * left behind after the endpoints move disappear; joinWall runs it first, and unjoinWall runs
     * it when no segment is given.
     */
    private void pruneJoins()
    {
        this.joinedWalls.entrySet().removeIf((Map.Entry<Point3, ArrayList<WallSegment>> ent) ->
                !ent.getKey().equalsAtPrecision(this.start, 10) &&
                        !ent.getKey().equalsAtPrecision(this.end, 10));
    }

    /**
     * For a curved segment, takes the footprint corner on the curve's side (left for a positive
     * curve, right for a negative one) and the point buildShape uses as the arc center. d is their
     * distance, so d * curve / 2 is half the arc length along that edge, and pointOnArcAt is given
     * that length; the result lies halfway between its point and the chord midpoint.
     */
    private Point3 computeArcMidpoint()
    {
        if (this.getCurveAngle() != 0.0D) {
            Point3 arcStart;
            if (this.getCurveAngle() > 0.0D) {
                arcStart = new Point3(this.getGeometry().getStartLeft().getX(), this.getGeometry().getStartLeft().getY());
            } else {
                arcStart = new Point3(this.getGeometry().getStartRight().getX(), this.getGeometry().getStartRight().getY());
            }

            Point3 arcEnd = GeometryUtils.arcEndPoint(this.getGeometry());
            double d = GeometryUtils.distanceBetween(arcStart, arcEnd);
            Point3 a = GeometryUtils.pointOnArcAt(arcEnd, arcStart, d * this.getCurveAngle() / 2.0D);
            Point3 b = GeometryUtils.midpoint(this.getStart(), this.getEnd());
            Point3 c = GeometryUtils.midpoint(a, b);
            return c;
        } else {
            // A straight segment falls back to getMidpoint, which gives the chord midpoint for a
            // zero curve and does not call back here.
            return this.getMidpoint();
        }
    }

    /**
     * Maps the kind to its default material id (concrete for walls, wood for doors, glass for
     * windows, retail shelving for racks, 0 otherwise) and returns any material in mats with that
     * id, or null if none matches.
     */
    public static WallMaterials.Material findDefaultMaterial(List<WallMaterials.Material> mats, MaterialKinds type)
    {
        int defMaterialId;
        switch(type) {
            case WALL:
                defMaterialId = WallMaterials.EMaterials.CONCRETE.value();
                break;
            case DOOR:
                defMaterialId = WallMaterials.EMaterials.WOOD.value();
                break;
            case WINDOW:
                defMaterialId = WallMaterials.EMaterials.GLASS.value();
                break;
            case RACK:
                defMaterialId = WallMaterials.EMaterials.RETAIL_SHELVING.value();
                break;
            default:
                defMaterialId = 0;
                break;
        }

        return mats.stream().filter((m) -> {
            return hasMaterialId(defMaterialId, m);
        }).findAny().orElse(null);
    }

    /**
     * Doors and windows get 0.05 and racks 0.48; walls and every other kind fall through to 0.32.
     */
    public static float getDefaultThickness(MaterialKinds type) {
        switch(type) {
            case DOOR:
            case WINDOW:
                return 0.05F;
            case WALL:
            default:
                return 0.32F;
            case RACK:
                return 0.48F;
        }
    }

    private void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Same as placeStart, for the end point.
     */
    private void placeEnd(Point3 end)
    {
        this.end = new Point3(end.getX() * (double)this.scale, end.getY() * (double)this.scale);
        this.end.setIndex(this.getUniqueId());
    }

    public Point3 getEnd()
    {
        return this.end;
    }

    public void setDbId(long id)
    {
        this.dbId = id;
    }

    public long getEndPointId()
    {
        return this.endPointId;
    }

    /**
     * Records that w meets this segment at jp in this segment's map only; w itself just gets this
     * segment as its linked wall. pruneJoins runs first so that stale joins away from the current
     * ends are dropped, but jp itself is not checked. Membership uses contains and so the
     * value-based equals: a different segment with identical geometry, type and material counts as
     * already present.
     */
    public void joinWall(Point3 jp, WallSegment w) {
        this.pruneJoins();
        ArrayList<WallSegment> joined;
        if (this.joinedWalls.containsKey(jp)) {
            joined = this.joinedWalls.get(jp);
            if (!joined.contains(w)) {
                joined.add(w);
            }

            if (!joined.contains(this)) {
                joined.add(this);
            }
        } else {
            joined = new ArrayList<>();
            joined.add(this);
            joined.add(w);
            this.joinedWalls.put(jp, joined);
        }

        w.setLinkedWall(this);
    }

    /**
     * hasMaterialId and matchesMaterialId both compare by Id only and serve as stream filters.
     */
    public static boolean hasMaterialId(int id, WallMaterials.Material mat) {
        return mat.Id == id;
    }

    public static boolean matchesMaterialId(int id, WallMaterials.Material mat) {
        return mat.Id == id;
    }

    /**
     * An empty list leaves the material untouched; otherwise the result is any material with a
     * matching Id, or null when none matches, which clears the previous one.
     */
    public void assignMaterialById(int matId, ArrayList<WallMaterials.Material> materialsList) {
        if (!materialsList.isEmpty()) {
            this.material = materialsList.stream()
                    .filter((v) -> matchesMaterialId(matId, v))
                    .findAny()
                    .orElse(null);
        }
    }

    public long getDbId()
    {
        return this.dbId;
    }

    /**
     * 0 stands both for no material and for the Id that setCustomMaterial gives custom materials.
     */
    public int getMaterialId()
    {
        return this.material == null ? 0 : this.material.Id;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public int getUniqueId()
    {
        return this.uniqueId;
    }

    public Map<Point3, ArrayList<WallSegment>> getJoinedWalls()
    {
        return this.joinedWalls;
    }

    /**
     * Merges corner data into the junction at s, which must equal the start or the end; otherwise
     * nothing changes. p1 and c1 belong to one side and p2 and c2 to the other, and a null
     * argument keeps the existing value, so updateJunctions can fill the two sides in separate
     * calls. A call with both points null is ignored even when centers are given.
     */
    public void setJunction(Point3 p1, Point3 p2, Point3 c1, Point3 c2, Point3 s) {
        if (p1 != null || p2 != null) {
            if (s.equals(this.start)) {
                if (this.startJunction == null) {
                    // The CornerCalculator constructor takes the points and centers interleaved,
                    // in a different order from this method's parameters.
                    this.startJunction = new CornerCalculator(p1, c1, p2, c2, s);
                } else {
                    this.startJunction = new CornerCalculator(
                            p1 == null ? this.startJunction.getFirstPoint() : p1,
                            c1 == null ? this.startJunction.getFirstCenter() : c1,
                            p2 == null ? this.startJunction.getSecondPoint() : p2,
                            c2 == null ? this.startJunction.getSecondCenter() : c2, s);
                }
            } else if (s.equals(this.end)) {
                if (this.endJunction == null) {
                    this.endJunction = new CornerCalculator(p1, c1, p2, c2, s);
                } else {
                    this.endJunction = new CornerCalculator(
                            p1 == null ? this.endJunction.getFirstPoint() : p1,
                            c1 == null ? this.endJunction.getFirstCenter() : c1,
                            p2 == null ? this.endJunction.getSecondPoint() : p2,
                            c2 == null ? this.endJunction.getSecondCenter() : c2, s);
                }
            }
        }
    }

    public float getLength() {
        return this.length;
    }

    /**
     * Walls always get 0; other kinds take values 0 to 3, and anything else becomes 0. Type must
     * already be set, because a null type also passes the non-wall test.
     */
    public void setOpenDirection(int direction)
    {
        if (this.type != MaterialKinds.WALL && direction >= 0 && direction <= 3) {
            this.openDirection = direction;
        } else {
            this.openDirection = 0;
        }

    }

    public WallMaterials.Material getMaterial()
    {
        return this.material;
    }

    /**
     * Ignores a request whose two points coincide, so this path never makes a segment zero-length.
     * An endpoint object is replaced only when its coordinates change, so the existing Point3 is
     * kept otherwise. The geometry is then recomputed and the cached footprint dropped, which is
     * why applyDefinition resubmits unchanged endpoints. Coordinates are taken as given, without
     * scale.
     */
    void setEndpointsXY(double p1x, double p1y, double p2x, double p2y) {
        if (p1x != p2x || p1y != p2y) {
            if (this.start == null || !this.start.equals(new Point3(p1x, p1y))) {
                this.start = new Point3(p1x, p1y);
                this.start.setIndex(this.getUniqueId());
            }
            if (this.end == null || !this.end.equals(new Point3(p2x, p2y))) {
                this.end = new Point3(p2x, p2y);
                this.end.setIndex(this.getUniqueId());
            }
            this.recomputeGeometry();
            if (this.geometry != null) {
                this.geometry = null;
            }
        }
    }

    public Point3 getMidpoint() {
        // Curved segments use computeArcMidpoint; the test reads the stored curve, not
        // getEffectiveCurve.
        return this.getCurveAngle() == 0.0 ? GeometryUtils.midpoint(this.getStart(), this.getEnd()) : this.computeArcMidpoint();
    }

    void setEndpoints(Point3 p1, Point3 p2) {
        this.setEndpointsXY(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    public String getName()
    {
        return this.name;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    /**
     * The start is checked first; a point that matches neither end gives null.
     */
    public CornerCalculator getJunctionAt(Point3 pt) {
        if (pt.equals(this.start)) {
            return this.startJunction;
        } else {
            return pt.equals(this.end) ? this.endJunction : null;
        }
    }

    /**
     * Public counterpart of the private setName.
     */
    public void setDisplayName(String name)
    {
        this.name = name;
    }

    public CornerCalculator getEndJunction()
    {
        return this.endJunction;
    }

    public void setStartPointId(long id)
    {
        this.startPointId = id;
    }

    public CornerCalculator getStartJunction()
    {
        return this.startJunction;
    }

    public int getOpenDirection()
    {
        return this.openDirection;
    }

    public ShapeInfo getBodyArc()
    {
        return this.bodyArc;
    }

    /**
     * Applies a snapshot using the material object it carries instead of looking one up by id.
     */
    void restoreState(WallPlanDatabase.WallSnapshot snapshot) {
        this.applyState(snapshot, null);
    }

    public ShapeInfo[] getArcs() {
        return this.arcs;
    }

    /**
     * Rewrites material, name, open direction, curve and width before the endpoints, so the
     * recomputeGeometry run by setEndpoints sees the new width and curve. The snapshot does not
     * change the type, so the open direction is judged against the current type.
     */
    void applyState(WallPlanDatabase.WallSnapshot state, ArrayList<WallMaterials.Material> availableMaterials) {
        if (availableMaterials != null) {
            this.assignMaterialById(state.materialIndex, availableMaterials);
        } else {
            this.setMaterial(state.getMaterial());
        }

        this.setName(state.name);
        this.setOpenDirection(state.openDirection);
        // The snapshot holds radians; converting to degrees here is undone by setCurveAngle, so
        // π/2 becomes 90 and is stored as π/2 again.
        this.setCurveAngle(Math.toDegrees(state.curveAngle));
        // setWidth multiplies the snapshot thickness by the current scale.
        this.setWidth(state.thickness);
        this.setEndpoints(state.startPoint, state.endPoint);
        // When the snapshot marks the neighbours at an end as unknown, the join list at that
        // endpoint is removed.
        if (!state.startNeighborsKnown && this.joinedWalls != null && this.joinedWalls.get(this.getStart()) != null) {
            this.joinedWalls.remove(this.getStart());
        }

        if (!state.endNeighborsKnown && this.joinedWalls != null && this.joinedWalls.get(this.getEnd()) != null) {
            this.joinedWalls.remove(this.getEnd());
        }
    }

    public ArrayList getPoints() {
        return this.points;
    }

    void setPendingState(WallPlanDatabase.WallSnapshot state) {
        this.pendingState = state;
    }

    /**
     * Returns the square that bounds a circle of radius d around center, where d is the distance
     * to rectCorner: sqrt(2d²)·cos(π/4) and sqrt(2d²)·sin(π/4) both equal d. For center (10,10)
     * and d = 5 the square runs from (5,5) to (15,15). A null corner, or the very same object as
     * center (compared by reference), gives an all-zero rect.
     */
    public RectF computeRect(Point3 center, Point3 rectCorner) {
        RectF rectf = new RectF();
        if (rectCorner != null && rectCorner != center) {
            double d = (float) GeometryUtils.distanceBetween(center, rectCorner);
            float halfWidth = (float) (Math.sqrt(2.0 * Math.pow(d, 2.0)) * Math.cos(0.7853981633974483));
            float halfHeight = (float) (Math.sqrt(2.0 * Math.pow(d, 2.0)) * Math.sin(0.7853981633974483));
            rectf.left = center.getFloatX() - halfWidth;
            rectf.top = center.getFloatY() - halfHeight;
            rectf.right = center.getFloatX() + halfWidth;
            rectf.bottom = center.getFloatY() + halfHeight;
        } else {
            rectf.left = 0f;
            rectf.top = 0f;
            rectf.right = 0f;
            rectf.bottom = 0f;
        }
        return rectf;
    }

    /**
     * Rewrites material (even to null), width, curve and open direction from the definition. The
     * definition's type decides whether the segment is straight, but this segment's type is not
     * changed, and setOpenDirection still tests the current type. Resubmitting the current
     * endpoints then refreshes the derived geometry and drops the cached footprint, so both
     * endpoints must already exist.
     */
    public void applyDefinition(WallProperties definition) {
        this.setMaterial(definition.material);
        this.setWidth(definition.offsetStart / 100.0F);
        if (definition.type != MaterialKinds.WALL) {
            this.setCurveAngle(0);
        } else {
            this.setCurveAngle(definition.angle);
        }

        this.setOpenDirection(definition.layer);
        this.setEndpointsXY(this.start.getX(), this.start.getY(), this.end.getX(), this.end.getY());
    }

    /**
     * Absorption and reflection both read 0 when no material is set.
     */
    public float getAbsorption() {
        return this.material == null ? 0.0F : this.material.Absorption;
    }

    public float getReflection() {
        return this.material == null ? 0.0F : this.material.Reflection;
    }

    public void setLinkedWall(WallSegment mirror) {
        this.linkedWall = mirror;
    }

    /**
     * Translates a point so that the footprint's outer start becomes the origin, building the
     * footprint on first use; buildShape passes every stored line and outline point through here.
     */
    public Point3 toRelative(Point3 pt) {
        return new Point3(
                pt.getX() - this.getGeometry().getOuterStart().getX(),
                pt.getY() - this.getGeometry().getOuterStart().getY()
        );
    }

    void setEndConnector(WallView conn) {
        this.endConnector = conn;
    }

    public float getAngle()
    {
        return this.angle;
    }

    /**
     * Scales and rounds the width with precision 4 (0.32 at scale 50 gives 16) and clears the
     * arc-validity cache, which depends on thickness. The cached footprint is kept, so applyState
     * and applyDefinition follow this call with setEndpoints or setEndpointsXY.
     */
    public void setWidth(float width) {
        this.width = GeometryUtils.roundToFloat(width * this.scale, 4);
        this.curveCache = null;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Unjoins every segment listed at a point that is no longer one of that segment's own
     * endpoints. The entry set and each list are copied first because unjoinWall removes from the
     * live lists and map, which would otherwise throw ConcurrentModificationException during the
     * walk.
     */
    public void removeDanglingJoins()
    {
        if (this.getJoinedWalls() != null) {
            for (Map.Entry<Point3, ArrayList<WallSegment>> e : new HashSet<>(this.getJoinedWalls().entrySet())) {
                Point3 jp = e.getKey();
                ArrayList<WallSegment> walls = new ArrayList<>(e.getValue());

                for (WallSegment w : walls) {
                    if (!w.getStart().equals(jp) && !w.getEnd().equals(jp)) {
                        this.unjoinWall(jp, w);
                    }
                }
            }
        }
    }

    /**
     * Moves the join list from oldLocation to newLocation; a list already at newLocation is
     * overwritten, and an unknown oldLocation does nothing.
     */
    public void moveJoin(Point3 oldLocation, Point3 newLocation) {
        if (this.joinedWalls.containsKey(oldLocation)) {
            ArrayList<WallSegment> joined = this.joinedWalls.get(oldLocation);
            this.joinedWalls.remove(oldLocation);
            this.joinedWalls.put(newLocation, joined);
        }
    }

    public Point3 getStart()
    {
        return this.start;
    }

    public long getStartPointId()
    {
        return this.startPointId;
    }

    public MaterialKinds getType()
    {
        return this.type;
    }

    WallPlanDatabase.WallSnapshot getPendingState() {
        return this.pendingState;
    }

    /**
     * Builds the footprint from the current state on the first call and reuses it until
     * setEndpointsXY discards it.
     */
    public WallFootprint getGeometry() {
        return this.geometry == null ? (this.geometry = new WallFootprint(this)) : this.geometry;
    }


    public WallSegment getParent()
    {
        return this.parentWall;
    }

    public WallView getEndConnector()
    {
        return this.endConnector;
    }

    /**
     * Value equality over material id, type, open direction, endpoints, width and curve; name,
     * ids, joins and junctions are ignored. contains and remove in joinWall, unjoinWall and
     * updateJunctions rely on this, so two distinct segments with the same values count as one
     * there.
     */
    @Override
    public boolean equals(Object other) {
        WallSegment o = (WallSegment)other;
        if (o == null) {
            return false;
        } else {
            return this.getMaterialId() == o.getMaterialId() &&
                    this.getType() == o.getType() &&
                    this.getOpenDirection() == o.getOpenDirection() &&
                    this.getStart().equals(o.getStart()) &&
                    this.getEnd().equals(o.getEnd()) &&
                    this.getWidth() == o.getWidth() &&
                    this.getCurveAngle() == o.getCurveAngle();
        }
    }

    /**
     * Angle between the two chord directions, from 0 to 180 degrees, whatever the chord lengths.
     * The cosine is clamped to [-1,1] so rounding just past 1 cannot make acos return NaN. (1,0)
     * against (0,2) gives a dot of 0 and a result of 90, and against (-3,0) a result of 180. A
     * zero-length chord still gives NaN.
     */
    public double angleBetween(WallSegment other) {
        double ux = this.getEnd().getX() - this.getStart().getX();
        double uy = this.getEnd().getY() - this.getStart().getY();
        double vx = other.getEnd().getX() - other.getStart().getX();
        double vy = other.getEnd().getY() - other.getStart().getY();
        double dot = ux * vx + uy * vy;
        double uLen = Math.sqrt(ux * ux + uy * uy);
        double vLen = Math.sqrt(vx * vx + vy * vy);
        double cos = dot / (uLen * vLen);
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }

    public float getWidth()
    {
        return this.width;
    }

    /**
     * Recomputes the corners where segments meet at pivot, using walls when given or else this
     * segment's join list there. The segments are sorted by leaving angle and every junction at
     * pivot is cleared. Each segment is then paired with the next one around, the last with the
     * first, so it gets one side from each neighbouring pair; a lone segment is paired with
     * itself.
     */
    public void updateJunctions(ArrayList<WallSegment> walls, Point3 pivot) {
        ArrayList<WallSegment> targets;
        if (walls == null) {
            targets = this.joinedWalls.get(pivot);
        } else {
            targets = walls;
        }

        if (targets != null) {
            ArrayList<WallSegment> sorted = this.sortWallsByAngle(targets, pivot);

            int i;
            for (i = 0; i < sorted.size(); ++i) {
                (sorted.get(i)).clearJunctionAt(pivot);
            }
            for (i = 0; i < sorted.size(); ++i) {
                WallSegment wall = sorted.get(i);
                WallSegment neighbor = sorted.get(i == sorted.size() - 1 ? 0 : i + 1);
                // CornerCalculator gets both footprints; its first point and center go to wall and
                // its second ones to neighbor, each into the p1 or p2 slot depending on whether
                // pivot is that segment's start or end.
                CornerCalculator corners = new CornerCalculator(wall.getGeometry(), neighbor.getGeometry(), pivot);
                if (corners.getFirstPoint() != null && corners.getSecondPoint() != null) {
                    if (wall.getStart().equals(pivot)) {
                        wall.setJunction(corners.getFirstPoint(), null, corners.getFirstCenter(), null, pivot);
                    } else if (wall.getEnd().equals(pivot)) {
                        wall.setJunction(null, corners.getFirstPoint(), null, corners.getFirstCenter(), pivot);
                    }

                    if (neighbor.getStart().equals(pivot)) {
                        neighbor.setJunction(null, corners.getSecondPoint(), null, corners.getSecondCenter(), pivot);
                    } else if (neighbor.getEnd().equals(pivot)) {
                        neighbor.setJunction(corners.getSecondPoint(), null, corners.getSecondCenter(), null, pivot);
                    }
                } else {
                    // When no corner can be built, the current segment is dropped and the index
                    // stepped back so that the previous segment is paired with the one that moved
                    // into its place. With [A,B,C] and a failure at i = 1, B is removed, i goes to
                    // -1 and then 0, and A is paired with C. At i = 0 the step is 1, so index 0 is
                    // retried; once one segment remains, no step is made and the loop ends.
                    sorted.remove(sorted.get(i));
                    if (sorted.size() > 1) {
                        i -= i == 0 ? 1 : 2;
                    }
                }
            }
        }
    }

    public float getStartX()
    {
        return this.startX;
    }

    /**
     * Returns the point at distance r from start, in the direction halfway through the sweep,
     * which is the middle of an arc around start that passes through center. computeRect is
     * centered on start, so its center is start itself unless the rect degenerates. For start
     * (0,0), center (10,0), angle 0 and sweep 90, the direction is 45° and the result is about
     * (7.07, 7.07).
     */
    Point3 computeLabelPosition(Point3 start, Point3 center, float angle, float sweep) {
        RectF rect = this.computeRect(start, center);
        double rad = Math.toRadians(angle + sweep / 2.0F);
        double r = (double)GeometryUtils.distanceBetween(start, center);
        float cx = rect.centerX() + (float)(Math.cos(rad) * r);
        float cy = rect.centerY() + (float)(r * Math.sin(rad));
        return new Point3(cx, cy);
    }

    public float getStartY()
    {
        return this.startY;
    }

    /**
     * Drops the whole join list at loc; a null or unknown loc does nothing.
     */
    public void removeJoin(Point3 loc) {
        if (loc != null && this.joinedWalls.get(loc) != null) {
            this.joinedWalls.remove(loc);
        }

    }

    /**
     * Rebuilds lines, points, arcs and bounds from the footprint and the junctions, in coordinates
     * relative to the footprint's outer start, so junctions appear only if updateJunctions ran
     * before. Non-wall kinds first get symbol lines: a cross for racks, and for other kinds two
     * inner lines plus window marks or a door swing. A curved segment then gets edge arcs, a body
     * arc, connector lines and an outline of six to ten points. A straight one gets a closed
     * outline, drawn as edges and caps for walls and as a polyline for other kinds.
     */
    public void buildShape(Context context) {
        this.reset();
        if (this.getType() != MaterialKinds.WALL) {
            if (this.getType() == MaterialKinds.RACK) {
                Point3 p1 = this.getGeometry().getStartLeft();
                Point3 p2 = this.getGeometry().getStartRight();
                Point3 p3 = this.getGeometry().getEndLeft();
                Point3 p4 = this.getGeometry().getEndRight();
                // A rack is drawn as its two footprint diagonals, start-left to end-right and
                // start-right to end-left.
                this.lines.add((new LineSegment(this.toRelative(p1), this.toRelative(p4), LineLayer.IN_LINE)));
                this.lines.add((new LineSegment(this.toRelative(p2), this.toRelative(p3), LineLayer.IN_LINE)));
            } else {
                Point3 min1C1 = this.getEndJunction() != null ? this.getEndJunction().getFirstCenter() : null;
                Point3 min1C2 = this.getEndJunction() != null ? this.getEndJunction().getSecondCenter() : null;
                Point3 max1C1 = this.getStartJunction() != null ? this.getStartJunction().getFirstCenter() : null;
                Point3 max1C2 = this.getStartJunction() != null ? this.getStartJunction().getSecondCenter() : null;
                Point3 min1P1 = min1C1 == null ? null : this.toRelative(min1C1);
                Point3 min1P2 = min1C2 == null ? null : this.toRelative(min1C2);
                Point3 max1P1 = max1C1 == null ? null : this.toRelative(max1C1);
                Point3 max1P2 = max1C2 == null ? null : this.toRelative(max1C2);
                // ratioA is (w - w/3)/(w/3), which is 2 for any non-zero width, so min2p1 = (right
                // + 2·left)/3 lies one third of the way across from the left corner. With left
                // (0,0) and right (0,3) it is (0,1), and min2p3 below is (0,2).
                float ratioA = (this.getWidth() - this.getWidth() / 3.0F) / (this.getWidth() / 3.0F);
                Point3 centerLeft = this.getGeometry().getStartLeft();
                Point3 centerRight = this.getGeometry().getStartRight();
                Point3 endLeft = this.getGeometry().getEndLeft();
                Point3 endRight = this.getGeometry().getEndRight();
                Point3 min2p1 = new Point3((centerRight.getFloatX() + centerLeft.getFloatX() * ratioA) / (ratioA + 1.0F), (centerRight.getFloatY() + centerLeft.getFloatY() * ratioA) / (ratioA + 1.0F));
                Point3 min2p2 = new Point3((endRight.getFloatX() + endLeft.getFloatX() * ratioA) / (ratioA + 1.0F), (endRight.getFloatY() + endLeft.getFloatY() * ratioA) / (ratioA + 1.0F));
                Point3 min1i = null;
                // Where the start junction is complete, the inner line is cut where it crosses the
                // junction's corner edge, which runs from the corner point to its center or to the
                // start.
                if (!this.isIncompleteJunction(this.getStartJunction())) {
                    min1i = GeometryUtils.lineIntersection(
                            this.toRelative(min2p1),
                            this.toRelative(min2p2),
                            this.toRelative(this.getStartJunction().getFirstPoint()),
                            max1P1 != null ? max1P1 : this.toRelative(this.getStart()));
                }

                Point3 max1i = null;
                if (!this.isIncompleteJunction(this.getEndJunction())) {
                    max1i = GeometryUtils.lineIntersection(
                            this.toRelative(min2p1),
                            this.toRelative(min2p2),
                            this.toRelative(this.getEndJunction().getFirstPoint()),
                            min1P1 != null ? min1P1 : this.toRelative(this.getEnd()));
                }

                Point3 min2p3 = new Point3((centerLeft.getFloatX() + centerRight.getFloatX() * ratioA) / (ratioA + 1.0F), (centerLeft.getFloatY() + centerRight.getFloatY() * ratioA) / (ratioA + 1.0F));
                Point3 min2p4 = new Point3((endLeft.getFloatX() + endRight.getFloatX() * ratioA) / (ratioA + 1.0F), (endLeft.getFloatY() + endRight.getFloatY() * ratioA) / (ratioA + 1.0F));
                Point3 min2i = null;
                if (!this.isIncompleteJunction(this.getStartJunction())) {
                    min2i = GeometryUtils.lineIntersection(
                            this.toRelative(min2p3),
                            this.toRelative(min2p4),
                            max1P2 != null ? max1P2 : this.toRelative(this.getStart()),
                            this.toRelative(this.getStartJunction().getSecondPoint()));
                }

                Point3 max2i = null;
                if (!this.isIncompleteJunction(this.getEndJunction())) {
                    max2i = GeometryUtils.lineIntersection(
                            this.toRelative(min2p3),
                            this.toRelative(min2p4),
                            min1P2 != null ? min1P2 : this.toRelative(this.getEnd()),
                            this.toRelative(this.getEndJunction().getSecondPoint()));
                }

                // At an end whose junction is incomplete, each inner line keeps its uncut
                // third-point.
                this.lines.add(new LineSegment(min1i != null ? min1i : this.toRelative(min2p1), max1i != null ? max1i : this.toRelative(min2p2), LineLayer.IN_LINE));
                this.lines.add(new LineSegment(min2i != null ? min2i : this.toRelative(min2p3), max2i != null ? max2i : this.toRelative(min2p4), LineLayer.IN_LINE));
                if (this.getType() == MaterialKinds.WINDOW) {
                    Point3 center = GeometryUtils.midpoint(this.getStart(), this.getEnd());
                    // unit is half the chord divided by 8dp, and min3i1 = (start +
                    // center·unit)/(unit + 1) lies halfLength/(unit + 1) short of the center. With
                    // a half length of 40px and 8dp = 8px, unit is 5 and the point sits at 33.3 of
                    // 40, leaving a gap of about 6.7px on each side of the middle.
                    float unit = (float) GeometryUtils.distanceBetween(this.getStart(), center) / AppUtils.dpToPx(context, 8.0F);
                    Point3 min3i1 = new Point3((this.getStart().getFloatX() + center.getFloatX() * unit) / (unit + 1.0F), (this.getStart().getFloatY() + center.getFloatY() * unit) / (unit + 1.0F));
                    this.lines.add(new LineSegment(this.toRelative(this.getStart()), this.toRelative(min3i1), LineLayer.IN_LINE));
                    Point3 max3i1 = new Point3((this.getEnd().getFloatX() + center.getFloatX() * unit) / (unit + 1.0F), (this.getEnd().getFloatY() + center.getFloatY() * unit) / (unit + 1.0F));
                    this.lines.add(new LineSegment(this.toRelative(max3i1), this.toRelative(this.getEnd()), LineLayer.IN_LINE));
                    double angle = GeometryUtils.bearing(this.getStart(), this.getEnd());
                    // x and y form an offset of length width/6 derived from the bearing, so each
                    // mark c1–c2 and c3–c4 is width/3 long, the same as the spacing between the
                    // two inner lines.
                    double x = Math.sin(angle) * this.getWidth() / 3.0D / 2.0D;
                    double y = Math.cos(angle) * this.getWidth() / 3.0D / 2.0D;
                    Point3 c1 = new Point3(min3i1.getX() + x, min3i1.getY() - y);
                    Point3 c2 = new Point3(min3i1.getX() - x, min3i1.getY() + y);
                    Point3 c3 = new Point3(max3i1.getX() + x, max3i1.getY() - y);
                    Point3 c4 = new Point3(max3i1.getX() - x, max3i1.getY() + y);
                    this.lines.add(new LineSegment(this.toRelative(c1), this.toRelative(c2), LineLayer.IN_LINE));
                    this.lines.add(new LineSegment(this.toRelative(c3), this.toRelative(c4), LineLayer.IN_LINE));
                    // bounds spans from c1 to c4 in relative coordinates.
                    this.bounds = new RectF(this.toRelative(c1).getFloatX(), this.toRelative(c1).getFloatY(), this.toRelative(c4).getFloatX(), this.toRelative(c4).getFloatY());
                }

                if (this.getType() == MaterialKinds.DOOR) {
                    // The bearing stays in radians here; width and height form a leaf vector of
                    // length L, the chord length.
                    float angle = (float) GeometryUtils.bearing(this.getStart(), this.getEnd());
                    float width = (float) (Math.sin(angle) * this.getLength());
                    float height = (float) (Math.cos(angle) * this.getLength());
                    float startAngle = 0.0F;
                    Point3 center = null;
                    Point3 r1br = null;
                    Point3 r2br = null;
                    Point3 end = null;
                    // Directions 1 and 3 hinge at the end and 0 and 2 at the start; within each
                    // pair the leaf points opposite ways. The swing arc starts at the bearing in
                    // degrees plus -90 (0), -360 (2), -270 (3) or 180 (1), and setOpenDirection
                    // keeps the value in 0 to 3, so one branch always matches.
                    if (this.getOpenDirection() != 3 && this.getOpenDirection() != 1) {
                        if (this.getOpenDirection() == 0 || this.getOpenDirection() == 2) {
                            center = this.toRelative(this.getStart());
                            if (this.getOpenDirection() == 0) {
                                end = this.toRelative(new Point3(this.getStart().getFloatX() + width, this.getStart().getFloatY() - height));
                                startAngle = (float) (GeometryUtils.toDegrees(angle) + -90.0D);
                            } else {
                                end = this.toRelative(new Point3(this.getStart().getFloatX() - width, this.getStart().getFloatY() + height));
                                startAngle = (float) (GeometryUtils.toDegrees(angle) + -360.0D);
                            }

                            // The swing square has a half-side equal to the chord length around
                            // the hinge, so the 90° sweep stays at the leaf's length from the
                            // hinge.
                            r1br = this.toRelative(new Point3(this.getStart().getFloatX() - this.getLength(), this.getStart().getFloatY() - this.getLength()));
                            r2br = this.toRelative(new Point3(this.getStart().getFloatX() + this.getLength(), this.getStart().getFloatY() + this.getLength()));
                        }
                    } else {
                        center = this.toRelative(this.getEnd());
                        if (this.getOpenDirection() == 3) {
                            end = this.toRelative(new Point3(this.getEnd().getFloatX() - width, this.getEnd().getFloatY() + height));
                            startAngle = (float) (GeometryUtils.toDegrees(angle) + -270.0D);
                        } else {
                            end = this.toRelative(new Point3(this.getEnd().getFloatX() + width, this.getEnd().getFloatY() - height));
                            startAngle = (float) (GeometryUtils.toDegrees(angle) + 180.0D);
                        }

                        r1br = this.toRelative(new Point3(this.getEnd().getFloatX() - this.getLength(), this.getEnd().getFloatY() - this.getLength()));
                        r2br = this.toRelative(new Point3(this.getEnd().getFloatX() + this.getLength(), this.getEnd().getFloatY() + this.getLength()));
                    }

                    if (center != null && end != null && r1br != null && r2br != null) {
                        this.bounds.left = r1br.getFloatX();
                        this.bounds.top = r1br.getFloatY();
                        this.bounds.right = r2br.getFloatX();
                        this.bounds.bottom = r2br.getFloatY();
                        this.arcs[0] = new ShapeInfo(this.bounds, startAngle, 90.0F, LineLayer.IN_LINE);
                        this.lines.add(new LineSegment(center, end, LineLayer.IN_LINE));
                    }
                }
            }
        }

        // This branch runs for any kind with a non-zero stored curve, since it reads getCurveAngle
        // rather than getEffectiveCurve.
        if (this.getCurveAngle() != 0.0D) {
            this.getGeometry().getOuterStart();

            Point3 startFirst;
            Point3 startFirstCenter;
            Point3 startSecond;
            Point3 startSecondCenter;
            // A complete junction supplies the start corners and their centers; otherwise the
            // plain footprint corners are used without centers. The end is handled the same way.
            if (!this.isIncompleteJunction(this.getStartJunction())) {
                startFirst = this.getStartJunction().getFirstPoint();
                startFirstCenter = this.getStartJunction().getFirstCenter();
                startSecond = this.getStartJunction().getSecondPoint();
                startSecondCenter = this.getStartJunction().getSecondCenter();
            } else {
                startFirst = this.getGeometry().getStartLeft();
                startSecond = this.getGeometry().getStartRight();
                startFirstCenter = null;
                startSecondCenter = null;
            }

            Point3 endFirst;
            Point3 endFirstCenter;
            Point3 endSecond;
            Point3 endSecondCenter;
            if (!this.isIncompleteJunction(this.getEndJunction())) {
                endFirst = this.getEndJunction().getFirstPoint();
                endFirstCenter = this.getEndJunction().getFirstCenter();
                endSecond = this.getEndJunction().getSecondPoint();
                endSecondCenter = this.getEndJunction().getSecondCenter();
            } else {
                endFirst = this.getGeometry().getEndLeft();
                endSecond = this.getGeometry().getEndRight();
                endFirstCenter = null;
                endSecondCenter = null;
            }

            // The footprint's arc point serves as the circle center for all three arcs.
            Point3 arcCenter = GeometryUtils.arcEndPoint(this.getGeometry());
            Point3 parentFirstCenter = this.getParent() != null && this.getParent().getEndJunction() != null
                    && this.getParent().getEndJunction().getFirstCenter() != null
                    ? this.getParent().getEndJunction().getFirstCenter() : null;
            Point3 parentSecondCenter = this.getParent() != null && this.getParent().getEndJunction() != null
                    && this.getParent().getEndJunction().getSecondCenter() != null
                    ? this.getParent().getEndJunction().getSecondCenter() : null;

            // When the parent wall's end junction has centers, the arc starts from the plain start corners.
            if (parentFirstCenter != null) {
                startFirst = this.getGeometry().getStartLeft();
            } else if (parentSecondCenter != null) {
                startSecond = this.getGeometry().getStartRight();
            }

            Point3 centerRel = this.toRelative(arcCenter);
            Point3 startRel = this.toRelative(this.getStart());
            Point3 endRel = this.toRelative(this.getEnd());
            Point3 startFirstRel = this.toRelative(startFirst);
            Point3 startFirstCenterRel = startFirstCenter != null ? this.toRelative(startFirstCenter) : null;
            Point3 startSecondRel = this.toRelative(startSecond);
            Point3 startSecondCenterRel = startSecondCenter != null ? this.toRelative(startSecondCenter) : null;
            Point3 endFirstRel = this.toRelative(endFirst);
            Point3 endFirstCenterRel = endFirstCenter != null ? this.toRelative(endFirstCenter) : null;
            Point3 endSecondRel = this.toRelative(endSecond);
            Point3 endSecondCenterRel = endSecondCenter != null ? this.toRelative(endSecondCenter) : null;

            // Each arc's square is centered on the arc center and reaches the chosen corner. The
            // start angle is that corner's bearing in degrees, and the sweep from
            // angleBetweenLines is adjusted by arcSweepAngle using the curve and the corners.
            this.hitRect = this.computeRect(centerRel, startFirstRel);
            float firstStartAngle = (float) GeometryUtils.toDegrees(GeometryUtils.bearing(centerRel, startFirstRel));
            float firstSweep = (float) GeometryUtils.toDegrees(GeometryUtils.angleBetweenLines(centerRel, startFirstRel, centerRel, endFirstRel));
            float firstArcSweep = GeometryUtils.arcSweepAngle(this.getCurveAngle(), firstSweep, arcCenter, this.getGeometry().getStartLeft(), this.getGeometry().getEndLeft(), startFirst, endFirst);
            this.arcs[0] = new ShapeInfo(this.hitRect, firstStartAngle, firstArcSweep);
            // The label sits on the first edge for a positive curve and on the second for a
            // negative one, at half that arc's sweep.
            if (this.getCurveAngle() > 0.0D) {
                this.labelPosition = this.computeLabelPosition(arcCenter, startFirst, firstStartAngle, firstArcSweep);
            }

            this.hitRect = this.computeRect(centerRel, startSecondRel);
            float secondStartAngle = (float) GeometryUtils.toDegrees(GeometryUtils.bearing(centerRel, startSecondRel));
            float secondSweep = (float) GeometryUtils.toDegrees(GeometryUtils.angleBetweenLines(centerRel, startSecondRel, centerRel, endSecondRel));
            float secondArcSweep = GeometryUtils.arcSweepAngle(this.getCurveAngle(), secondSweep, arcCenter, this.getGeometry().getStartRight(), this.getGeometry().getEndRight(), startSecond, endSecond);
            // The second edge arc is stored reversed, starting at its far end with a negated
            // sweep.
            this.arcs[1] = new ShapeInfo(this.hitRect, secondStartAngle + secondArcSweep, -secondArcSweep);
            if (this.getCurveAngle() < 0.0D) {
                this.labelPosition = this.computeLabelPosition(arcCenter, startSecond, secondStartAngle, secondArcSweep);
            }

            // hitRect ends up as the body arc's square, centered on the arc center and reaching
            // the start point.
            this.hitRect = this.computeRect(centerRel, startRel);
            float bodyStartAngle = (float) GeometryUtils.toDegrees(GeometryUtils.bearing(centerRel, startRel));
            float bodySweep = (float) GeometryUtils.toDegrees(GeometryUtils.angleBetweenLines(centerRel, startRel, centerRel, endRel));
            float bodyArcSweep = GeometryUtils.arcSweepAngle(this.getCurveAngle(), bodySweep, arcCenter, this.getStart(), this.getEnd(), this.getStart(), this.getEnd());
            this.bodyArc = new ShapeInfo(this.hitRect, bodyStartAngle, bodyArcSweep);

            if (endSecondCenterRel != null) {
                this.lines.add(new LineSegment(endSecondRel, endSecondCenterRel));
            }

            if (endFirstCenterRel != null) {
                this.lines.add(new LineSegment(endFirstRel, endFirstCenterRel));
            }

            if (startFirstCenterRel != null) {
                this.lines.add(new LineSegment(startFirstRel, startFirstCenterRel));
            }

            if (startSecondCenterRel != null) {
                this.lines.add(new LineSegment(startSecondRel, startSecondCenterRel));
            }

            // Caps are drawn only where no junction object exists at all; in that case both ends
            // use the plain footprint corners.
            if (this.getEndJunction() == null) {
                Point3 endCapFirst = this.toRelative(endFirst);
                Point3 endCapSecond = this.toRelative(endSecond);
                this.lines.add(new LineSegment(endCapFirst, endCapSecond));
            }

            if (this.getStartJunction() == null) {
                Point3 startCapFirst = this.toRelative(this.getGeometry().getStartLeft());
                Point3 startCapSecond = this.toRelative(this.getGeometry().getStartRight());
                this.lines.add(new LineSegment(startCapFirst, startCapSecond));
            }

            // The outline runs along the first corner at the end, the end and the second corner at
            // the end, then the second corner at the start, the start and the first corner at the
            // start, with any centers in between; the first point added at each end is marked
            // locked.
            endFirstRel.setLocked(true);
            this.points.add(endFirstRel);
            if (endFirstCenterRel != null) {
                this.points.add(endFirstCenterRel);
            }

            this.points.add(endRel);
            if (endSecondCenterRel != null) {
                this.points.add(endSecondCenterRel);
            }

            this.points.add(endSecondRel);
            startSecondRel.setLocked(true);
            this.points.add(startSecondRel);
            if (startSecondCenterRel != null) {
                this.points.add(startSecondCenterRel);
            }

            this.points.add(startRel);
            if (startFirstCenterRel != null) {
                this.points.add(startFirstCenterRel);
            }

            this.points.add(startFirstRel);
        } else {
            Point3 startFirst;
            Point3 startSecond;
            // As in the curved branch, a complete junction supplies the corners and otherwise the
            // plain footprint corners are used.
            if (!this.isIncompleteJunction(this.getStartJunction())) {
                startFirst = this.getStartJunction().getFirstPoint();
                startSecond = this.getStartJunction().getSecondPoint();
            } else {
                startFirst = this.getGeometry().getStartLeft();
                startSecond = this.getGeometry().getStartRight();
            }

            Point3 endFirst;
            Point3 endSecond;
            if (!this.isIncompleteJunction(this.getEndJunction())) {
                endFirst = this.getEndJunction().getFirstPoint();
                endSecond = this.getEndJunction().getSecondPoint();
            } else {
                endFirst = this.getGeometry().getEndLeft();
                endSecond = this.getGeometry().getEndRight();
            }

            Point3 endFirstCenter = null;
            if (!this.isIncompleteJunction(this.getEndJunction())) {
                endFirstCenter = this.getEndJunction().getFirstCenter();
            }

            Point3 endSecondCenter = null;
            if (!this.isIncompleteJunction(this.getEndJunction())) {
                endSecondCenter = this.getEndJunction().getSecondCenter();
            }

            Point3 startFirstCenter = null;
            if (!this.isIncompleteJunction(this.getStartJunction())) {
                startFirstCenter = this.getStartJunction().getFirstCenter();
            }

            Point3 startSecondCenter = null;
            if (!this.isIncompleteJunction(this.getStartJunction())) {
                startSecondCenter = this.getStartJunction().getSecondCenter();
            }

            Point3 startRel = this.toRelative(this.getStart());
            Point3 endRel = this.toRelative(this.getEnd());
            Point3 startFirstRel = this.toRelative(startFirst);
            Point3 startSecondRel = this.toRelative(startSecond);
            Point3 endFirstRel = this.toRelative(endFirst);
            Point3 endSecondRel = this.toRelative(endSecond);
            Point3 endFirstCenterRel = endFirstCenter == null ? null : this.toRelative(endFirstCenter);
            Point3 endSecondCenterRel = endSecondCenter == null ? null : this.toRelative(endSecondCenter);
            Point3 startFirstCenterRel = startFirstCenter == null ? null : this.toRelative(startFirstCenter);
            Point3 startSecondCenterRel = startSecondCenter == null ? null : this.toRelative(startSecondCenter);
            // The points trace a closed loop that begins and ends at the start: along the first
            // side to the end, then back along the second side. A free straight segment gives
            // start, start-left, end-left, end, end-right, start-right and start again, seven
            // points.
            this.points.add(startRel);
            if (startFirstCenterRel != null) {
                // Walls draw a connector from each junction center to its corner, plus both long
                // edges.
                if (this.getType() == MaterialKinds.WALL) {
                    this.lines.add(new LineSegment(startFirstCenterRel, startFirstRel));
                }

                this.points.add(startFirstCenterRel);
            }

            if (this.getType() == MaterialKinds.WALL) {
                this.lines.add(new LineSegment(startFirstRel, endFirstRel));
            }

            this.points.add(startFirstRel);
            this.points.add(endFirstRel);
            if (endFirstCenterRel != null) {
                if (this.getType() == MaterialKinds.WALL) {
                    this.lines.add(new LineSegment(endFirstRel, endFirstCenterRel));
                }

                this.points.add(endFirstCenterRel);
            }

            this.points.add(endRel);
            if (startSecondCenterRel != null && this.getType() == MaterialKinds.WALL) {
                this.lines.add(new LineSegment(startSecondCenterRel, startSecondRel));
            }

            if (this.getType() == MaterialKinds.WALL) {
                this.lines.add(new LineSegment(startSecondRel, endSecondRel));
            }

            // A wall gets an end cap where the junction is incomplete or where isEndpointFree
            // reports the endpoint as open.
            if ((this.isIncompleteJunction(this.getStartJunction()) || this.isEndpointFree(this.start)) && this.getType() == MaterialKinds.WALL) {
                this.lines.add(new LineSegment(startFirstRel, startSecondRel));
            }

            if ((this.isIncompleteJunction(this.getEndJunction()) || this.isEndpointFree(this.end)) && this.getType() == MaterialKinds.WALL) {
                this.lines.add(new LineSegment(endFirstRel, endSecondRel));
            }

            if (endSecondCenterRel != null) {
                if (this.getType() == MaterialKinds.WALL) {
                    this.lines.add(new LineSegment(endSecondRel, endSecondCenterRel));
                }

                this.points.add(endSecondCenterRel);
            }

            this.points.add(endSecondRel);
            this.points.add(startSecondRel);
            if (startSecondCenterRel != null) {
                this.points.add(startSecondCenterRel);
            }

            this.points.add(startRel);
            // Other kinds draw the outline as a polyline through consecutive points, which closes
            // because the start comes first and last; the free example gives six segments.
            if (this.getType() != MaterialKinds.WALL) {
                for(int i = 1; i < this.points.size(); ++i) {
                    this.lines.add(new LineSegment((Point3) this.points.get(i - 1), (Point3)this.points.get(i)));
                }
            }
        }

    }

    /**
     * A null jp does nothing, and a null w only prunes joins away from the ends. Otherwise w is
     * removed from the list at jp, matched by value equality; if only this segment is left, it is
     * removed too and every empty entry in the map is dropped, not just the one at jp. For [this,
     * w] the list empties and its entry disappears.
     */
    public void unjoinWall(Point3 jp, WallSegment w) {
        if (jp != null) {
            if (w == null) {
                this.pruneJoins();
            } else {
                if (this.joinedWalls.get(jp) != null && this.joinedWalls.get(jp).contains(w)) {
                    this.joinedWalls.get(jp).remove(w);
                    if (this.joinedWalls.get(jp).size() == 1 &&
                            this.joinedWalls.get(jp).contains(this)) {
                        this.joinedWalls.get(jp).remove(this);
                        this.joinedWalls.entrySet().removeIf((Map.Entry<Point3, ArrayList<WallSegment>> ent) ->
                                ent.getValue().size() == 0);
                    }
                }

            }
        }
    }

    /**
     * The start is checked first; a point that matches neither end changes nothing.
     */
    public void clearJunctionAt(Point3 pt) {
        if (pt.equals(this.start)) {
            this.startJunction = null;
        } else if (pt.equals(this.end)) {
            this.endJunction = null;
        }
    }

    /**
     * Tests the fields the default constructor sets; initDefaults always allocates an id, so
     * segments built from two points never pass.
     */
    public boolean isBlank()
    {
        return this.uniqueId == -1 &&
                this.dbId == 0L &&
                this.startPointId == 0L &&
                this.endPointId == 0L &&
                this.getType() == MaterialKinds.NONE &&
                AppUtils.isBlank(this.getName());
    }

    public boolean isDirty()
    {
        return this.dirty;
    }

    public MarkerType getMarkerType()
    {
        return this.markerType;
    }

    /**
     * Only the two corner points count, so a junction with both points but null centers is
     * complete.
     */
    public boolean isIncompleteJunction(CornerCalculator cc)
    {
        return cc == null || cc.getFirstPoint() == null || cc.getSecondPoint() == null;
    }

    public ArrayList<Point3> getNeighbors()
    {
        return this.neighbors;
    }

    /**
     * Requires a non-blank name, a real type, distinct endpoints and non-negative coordinates, and
     * both endpoints must be set. Each coordinate is rounded with precision 6 first, so a tiny
     * negative value that rounds to zero passes.
     */
    public boolean isValid() {
        return !AppUtils.isBlank(this.getName()) &&
                this.getType() != MaterialKinds.NONE &&
                !this.getStart().equals(this.getEnd()) &&
                GeometryUtils.roundTo(this.getStart().getX(), 6) >= 0.0D &&
                GeometryUtils.roundTo(this.getStart().getY(), 6) >= 0.0D &&
                GeometryUtils.roundTo(this.getEnd().getX(), 6) >= 0.0D &&
                GeometryUtils.roundTo(this.getEnd().getY(), 6) >= 0.0D;
    }

    /**
     * The curve is stored in radians, so it is converted to degrees before serving as the
     * reference.
     */
    public float getLabelAngle() {
        float curveInDegrees = (float)Math.toDegrees(this.getCurveAngle());
        return this.getLabelAngleFor(curveInDegrees);
    }

    public double getCurveAngle()
    {
        return this.curveAngle;
    }

    public void setMarkerType(MarkerType markerType)
    {
        this.markerType = markerType;
    }

    public double getEffectiveCurve() {
        // Arc validity is cached until the curve, width or endpoints change. Non-wall
        // types always report no curve.
        if (this.curveCache == null) {
            this.curveCache = GeometryUtils.isArcValid(this);
        }

        // The returned curve is in radians, like getCurveAngle.
        return this.curveCache && this.type == MaterialKinds.WALL ? this.getCurveAngle() : (double)0.0F;
    }

    /**
     * Takes degrees and stores radians, so 90 becomes about 1.5708; a value outside -180 to 180 is
     * ignored and the previous curve kept.
     */
    public void setCurveAngle(double curveAngle) {
        if (curveAngle >= -180.0D && curveAngle <= 180.0D) {
            this.curveAngle = Math.toRadians(curveAngle);
            this.curveCache = null;
        } else {
            return;
        }
    }

    public void setNeighbors(ArrayList<Point3> neighbors)
    {
        this.neighbors = neighbors;
    }

    /**
     * Builds a duplicate through the two-point constructor, so it gets a new id but no database
     * ids, joins or junctions. Width is turned back into a definition value, width / scale · 100
     * rounded with precision 4, which the constructor reverses: width 16 at scale 50 gives 32 and
     * then 16 again. A custom material goes through toCustomMaterial, and any other is shared by
     * reference. No label is set, so the name follows the constructor's rule for the definition's
     * default label.
     */
    public WallSegment copy() {
        Point3 endCopy = null;
        Point3 startCopy = new Point3(this.getStart().getX(), this.getStart().getY());
        endCopy = new Point3(this.getEnd().getX(), this.getEnd().getY());
        WallProperties def = new WallProperties();
        def.type = this.getType();
        def.angle = Math.toDegrees(this.getCurveAngle());
        def.offsetStart = (float)GeometryUtils.roundTo(this.getWidth() / this.scale * 100.0F, 4);
        if (this.material instanceof WallMaterials.CustomMaterial) {
            def.material = WallMaterials.toCustomMaterial(this.material);
        } else {
            def.material = this.material;
        }

        def.layer = this.openDirection;
        return new WallSegment(startCopy, endCopy, def, this.scale);
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    /**
     * Replaces the material with a new custom one for the given kind code, setting absorption,
     * reflection, Id 0 and a one-element type array. Id 0 is what getMaterialId reports and what
     * the cursor constructor reads as custom.
     */
    public void setCustomMaterial(float absorption, float reflection, int materialKindCode)
    {
        this.material = (new WallMaterials()).createCustomMaterial(materialKindCode);
        this.material.Absorption = absorption;
        this.material.Reflection = reflection;
        this.material.Id = 0;
        this.material.Type = new int[]{materialKindCode};
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * Replaces the markers at position; passing null removes them.
     */
    public void putOverlay(MarkerType position, List markers)
    {
        if (this.overlays.get(position) != null) {
            this.overlays.remove(position);
        }

        if (markers != null) {
            this.overlays.put(position, markers);
        }

    }

    /**
     * Returns null when nothing is stored at position.
     */
    public List getOverlay(MarkerType position)
    {
        return (List)this.overlays.get(position);
    }

    public void setEndPointId(long id)
    {
        this.endPointId = id;
    }

    public ArrayList getLines()
    {
        return this.lines;
    }
}
