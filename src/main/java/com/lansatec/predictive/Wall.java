/*
 * Models one plan segment (a wall, door, window or rack) between two points, with a thickness, an
 * arc bend kept in radians, a material and a door opening direction. Points and width are held
 * multiplied by scaleZone; a wall loaded from a database cursor also takes its stored scale times
 * 100. Each endpoint can hold a list of joined walls in joinWalls: calcNewCorner1 sorts those
 * walls by the direction in which they leave the point and stores shared corner points (NewCorner)
 * on each neighbouring pair. initDataFromDraw then reads those corners and the cached WallRect to
 * rebuild lines, arcs and a background outline in coordinates relative to the rect's left-top
 * corner. The cached rect and the bend check are reset when points, width or bend change, so
 * geometry must be set before corners and drawing data are recomputed.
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
import java.util.Set;

/**
 * A wall has two identities: idWall from a static counter for the in-memory object (-1 for an
 * empty wall) and idDB for its database row (0 until saved).
 */
public class Wall {

    private WallView wallView;

    void setWallView(WallView wallView) {
        this.wallView = wallView;
    }

    public WallView getWallView() {
        return wallView;
    }

    /**
     * Every initDataFromDraw call sets this flag through clearDataFromDraw, so any rebuild of
     * drawing data marks the wall for a database update.
     */
    private boolean isModify = false;  // флаг если объект менялся и надо его обновить в БД

    public boolean isModify() {
        return isModify;
    }

    public void setModify(boolean isModify) {
        this.isModify = isModify;
    }

    private long idDB; // номер в базе данных

    public long getIdDB() {
        return idDB;
    }

    public void setIdDB(long idDB) {
        this.idDB = idDB;
    }

    /**
     * Shared by all instances; getId pre-increments it, so the first wall built through init gets
     * id 1, and generated names such as "WALL 3" use its value right after that increment.
     */
    private static int id;
    /**
     * Indexes into paramArcs: slot 0 holds the arc of the first side (or a door's swing), slot 1
     * the arc of the second side.
     */
    private final byte INDEX_LINE1 = 0;
    private final byte INDEX_LINE2 = 1;

    /**
     * Pre-increments the shared counter, so each call returns a value one higher than the last,
     * starting at 1.
     */
    private synchronized int getId() {
        return ++id;
    }

    /*основные свойства стены
    в метрах*/
    private WallType type;
    private String name;
    private String description;
    /**
     * Can be null when a material lookup finds no match; getIdMaterial, getAbsorption and
     * getReflection return 0 in that case.
     */
    WallMaterials.Material material;
    /**
     * Already multiplied by scaleZone and rounded to four decimals by setWidth, so it is in
     * drawing units, not plain meters.
     */
    private float width;
    /**
     * Radians; setBend accepts degrees only within -180..180 and CalcLenAndRotate may shrink it
     * when the arc would be tighter than the wall's half width.
     */
    private double bend;
    private int idWall;

    /**
     * Default thicknesses in meters, chosen per type by getDefaultThickness and by the
     * constructors before scaling.
     */
    public static final float DEFAULT_THICKNESS_RACK = 0.48f;
    public static final float DEFAULT_THICKNESS_OF_WALL = 0.32f;
    public static final float DEFAULT_THICKNESS_WINDOW_OR_DOOR = 0.05f;

    public static final float DEFAULT_MIN_LEN_OF_WALL = 0.05f;

    /**
     * WALL, RACK, DOOR and WINDOW have explicit values; any other type, such as NONE, falls
     * through to the wall thickness.
     */
    public static float getDefaultThickness(WallType type){
        switch (type){
            case WALL:
                return DEFAULT_THICKNESS_OF_WALL;
            case RACK:
                return DEFAULT_THICKNESS_RACK;
            case DOOR:
            case WINDOW:
                return DEFAULT_THICKNESS_WINDOW_OR_DOOR;
        }
        return DEFAULT_THICKNESS_OF_WALL;
    }

    /**
     * Maps the type to an EMaterials id and returns a material from the list with that Id; NONE
     * keeps id 0, and an empty list or no match gives null.
     */
    public static WallMaterials.Material getDefaultMaterial(List<WallMaterials.Material> materials, WallType type){
        int defaultMaterial = 0;

        switch (type){
            case WALL:
                defaultMaterial = WallMaterials.EMaterials.CONCRETE.value();
                break;
            case DOOR:
                defaultMaterial = WallMaterials.EMaterials.WOOD.value();
                break;
            case WINDOW:
                defaultMaterial = WallMaterials.EMaterials.GLASS.value();
                break;
            case RACK:
                defaultMaterial = WallMaterials.EMaterials.RETAIL_SHELVING.value();
                break;
        }
        // The lambda below needs an effectively final copy of the id chosen in the switch.
        final int idMaterial = defaultMaterial;
        return materials.stream().filter(m -> m.Id == idMaterial).findAny().orElse(null);
    }

    /**
     * Builds a new wall with fresh points and the same geometry. Width is turned back from scaled
     * units to centimetres: stored 0.64 at scaleZone 2 gives 0.64 / 2 * 100 = 32 cm, which the
     * WallParam constructor divides by 100 and multiplies by 2 again to get 0.64. Bend goes back
     * to degrees because setBend expects degrees. No name is put into wp, and joins, corners and
     * database ids are not carried over; the copy gets a new idWall from init.
     */
    public Wall getCopy() {
        PointPredictive cpStart = new PointPredictive(this.getStartPoint().getX(), getStartPoint().getY());
        PointPredictive cpEnd = new PointPredictive(this.getEndPoint().getX(), getEndPoint().getY());
        WallParam wp = new WallParam();
        wp.type = getType();
        wp.bend = Math.toDegrees(getBend());
        wp.widthInCm = (float) FloatMathHelper.round((double) (getWidth() / scaleZone * 100), 4);

        // Custom materials go through getCustomDuplicateMaterial; any other material is handed to
        // the copy as the same reference.
        if (material instanceof WallMaterials.CustomMaterial) wp.material = WallMaterials.getCustomDuplicateMaterial(material);
        else wp.material = material;

        wp.doorOpenDirection = openDirection;

        // The points are passed as they are; only the cursor constructor multiplies coordinates by
        // scaleZone.
        return new Wall(cpStart, cpEnd, wp, scaleZone);
    }

    public WallMaterials.Material getMaterial() {
        return material;
    }

    void setUndoRedoParamWall(WorkDataBase.UndoRedoParamWall paramWall) {
        this.paramWall = paramWall;
    }

    WorkDataBase.UndoRedoParamWall getUndoRedoParamWall() {
        return paramWall;
    }

    /**
     * True only for the state the no-argument constructor leaves: idWall -1, zero ids, type NONE
     * and an empty name; any wall built through init has a positive idWall and so is never empty.
     */
    public boolean isEmpty() {
        return idWall == -1 && idDB == 0 && startPointId == 0 && endPointId == 0 &&
                getType() == WallType.NONE && Utils.isNullOrEmpty(getName());
    }

    /**
     * Point at the middle of the visible side arc; initDataFromDraw sets it only for bent walls
     * and keeps the previous value for straight ones.
     */
    private PointPredictive centerArc = new PointPredictive();

    public PointPredictive getCenterArc() {
        return centerArc;
    }

    /**
     * Passing a null list makes the overload below take the material object stored in the undo
     * record instead of looking it up by id.
     */
    void setUndoRedoParam(WorkDataBase.UndoRedoParamWall undoRedoParam) {setUndoRedoParam(undoRedoParam, null);}

    /**
     * Restores a wall from an undo/redo record. Width and bend are set before the points because
     * setPointPredictive runs CalcLenAndRotate, which clamps the bend against the current width
     * and length; the other order would clamp against stale values. The record's bend is in
     * radians, hence toDegrees, and its width is treated as meters before scaling. The type is not
     * restored, so setOpenDirection applies the rules of the wall's current type.
     */
    void setUndoRedoParam(WorkDataBase.UndoRedoParamWall undoRedoParam, ArrayList<WallMaterials.Material> materials) {
        if (materials != null) setMaterial(undoRedoParam.idMaterial, materials);
        else setMaterial( undoRedoParam.getMaterial());
        setName(undoRedoParam.name);
        setOpenDirection(undoRedoParam.openDirection);
        setBend(Math.toDegrees(undoRedoParam.bend));
        setWidth(undoRedoParam.width);
        setPointPredictive(undoRedoParam.start, undoRedoParam.end);
        // Join entries are looked up under the endpoints as they are after the restore, so a join
        // is dropped only if its key matches the restored start or end.
        if (undoRedoParam.isJoinStart == false && joinWalls != null && joinWalls.get(getStartPoint()) != null)
            joinWalls.remove(getStartPoint());
        if (undoRedoParam.isJoinEnd == false && joinWalls != null && joinWalls.get(getEndPoint()) != null)
            joinWalls.remove(getEndPoint());
    }

    /**
     * 0..3 for doors, windows and racks; setOpenDirection forces 0 for WALL and for any value
     * outside that range.
     */
    private int openDirection;
    /**
     * Copies of the start point, refreshed by CalcLenAndRotate.
     */
    private float x; // сквозные координаты
    private float y; // сквозные координаты

    /**
     * Built lazily by getWallRect and set to null by setPointPredictive, so the next read rebuilds
     * it from the new points.
     */
    private WallRect wallRect;

    private NewCorner newCornerStart; // если с начала стены присоединена новая стена, то тут отображаемые углы новой стены
    private NewCorner newCornerEnd; // если с конца стены присоединена новая стена, то тут отображаемые углы новой стены

    /* стена родитель, к которой пристыкована  */
    private Wall wallParent;

    /*координаты точек в которых есть сопряжение*/
    private PointPredictive startPointPredictive;
    private PointPredictive endPointPredictive;
    /**
     * Database ids of the two point rows, filled when the wall is loaded from a cursor or set by
     * callers; 0 means not yet saved.
     */
    private long startPointId;
    private long endPointId;
    private WallJoinType startJointType;
    private WallJoinType endJointType;

    /*реальные длины в метрах*/
    private float lenWall = 1f;

    /**
     * Tri-state cache for getCheckBend: null means the check must be recomputed, and
     * CalcLenAndRotate, setWidth and setBend reset it.
     */
    private Boolean isCheckBend = null;
    private WorkDataBase.UndoRedoParamWall paramWall;

    /**
     * A corner object counts as missing when either main corner is null; the additional corners
     * are not checked.
     */
    public boolean isNullNewCorner(NewCorner newCorner) {
        return (newCorner == null ||
                (newCorner != null && (newCorner.getCorner1() == null || newCorner.getCorner2() == null)));
    }

    /**
     * Requires a name, a type other than NONE, distinct endpoints and no negative coordinate.
     * Coordinates are rounded to six decimals first, so -0.0000001 rounds to 0 and passes.
     */
    public boolean isValid() {
        boolean valid = true;
        if (Utils.isNullOrEmpty(getName()) || getType() == WallType.NONE ||
                getStartPoint().equals(getEndPoint()) ||
                FloatMathHelper.round(getStartPoint().getX(), 6) < 0 ||
                FloatMathHelper.round(getStartPoint().getY(), 6) < 0 ||
                FloatMathHelper.round(getEndPoint().getX(), 6) < 0 ||
                FloatMathHelper.round(getEndPoint().getY(), 6) < 0) {
            valid = false;
        }
        return valid;
    }

    /**
     * Compares material id, type, door direction, both endpoints, width and bend, but not name,
     * description or ids. List contains() calls in setJoinWalls use this, so two distinct walls
     * with the same geometry and material count as one entry.
     */
    @Override
    public boolean equals(Object other) {
        Wall otherWall = (Wall) other;

        return otherWall != null && this.getIdMaterial() == otherWall.getIdMaterial()
                && this.getType() == otherWall.getType()
                && this.getOpenDirection() == otherWall.getOpenDirection()
                && this.getStartPoint().equals(otherWall.getStartPoint())
                && this.getEndPoint().equals(otherWall.getEndPoint())
                && this.getWidth() == otherWall.getWidth()
                && this.getBend() == otherWall.getBend();
    }
/*
Позиция дуги в точках, задавая 2 точки можно повернуть
дугу под любым углом.
*/
    RectF rectArcFromBend;

    /**
     * Returns the square bounding box of the circle around center through pointArc, as RectF arc
     * drawing needs. sqrt(2d²)·cos(π/4) equals d, so each half side is the distance itself: center
     * (5,5) and pointArc (8,9) give d = 5 and the rect 0,0,10,10. A null point, or the very same
     * object as center (reference identity, not equals), gives an empty rect.
     */
    public RectF getRectArcFromBend(PointPredictive center, PointPredictive pointArc) {
        RectF rect = new RectF();
        if (pointArc == null || pointArc == center) {
            rect.left = 0;
            rect.top = 0;
            rect.right = 0;
            rect.bottom = 0;
            return rect;
        }

        double dist = (float) FloatMathHelper.getLengthLine(center, pointArc);

        float x = (float) (Math.sqrt(2 * Math.pow(dist, 2)) * Math.cos(Math.PI / 4));
        float y = (float) (Math.sqrt(2 * Math.pow(dist, 2)) * Math.sin(Math.PI / 4));

        rect.left = center.getFX() - x;
        rect.top = center.getFY() - y;
        rect.right = center.getFX() + x;
        rect.bottom = center.getFY() + y;
        return rect;
    }

    /**
     * getBend is in radians while the overload expects degrees.
     */
    public float getArcLength() {
        return getArcLength((float) Math.toDegrees(getBend()));
    }

    /**
     * FloatMathHelper computes the arc length over the chord from start to end for the given angle
     * in degrees; the result is rounded to one decimal.
     */
    public float getArcLength(float angle) {
        double arcLength = FloatMathHelper
                .calculateArcLength(getStartPoint().getX(),
                        getStartPoint().getY(), getEndPoint().getX(), getEndPoint().getY(), angle);
        return (float) FloatMathHelper.round(arcLength, 1);
    }

    /**
     * Decides whether a cap line is drawn across the wall end at this point. With no walls joined
     * there it is always true. Other types draw it whenever the point is one of their endpoints; a
     * WALL draws it only at an end that has no NewCorner yet. The lookup needs an exact key match
     * in joinWalls.
     */
    private boolean isDrawJoints(PointPredictive point) {
        ArrayList<Wall> tmp = joinWalls.get(point);
        if (tmp != null && tmp.size() != 0) {
            if (getType() != WallType.WALL) {
                if (startPointPredictive.equals(point) || endPointPredictive.equals(point)) return true;
                else return false;
            } else {
                if (startPointPredictive.equals(point) && newCornerStart == null) {
                    return true;
                } else if (endPointPredictive.equals(point) && newCornerEnd == null) {
                    return true;
                }
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Overlay views per marker; setDividedWallView replaces an entry or removes it when given
     * null.
     */
    private Map<MarkerEnum, List<WallView>> mapDividedWallView = new HashMap();

    /*get wall view from marker center */
    public List<WallView> getDividedWallView(MarkerEnum markerEnum) {
        return mapDividedWallView.get(markerEnum);
    }

    /*
       сквозные точки, x,y привязаны к стене
       */
    public PointPredictive getRelationPoint(PointPredictive p) {
        // Subtracts the rect's left-top corner so drawing data is local to the wall: point (3.5,
        // 2) with left-top (3, 1) becomes (0.5, 1). Calling it builds the WallRect if it is not
        // cached.
        return new PointPredictive(p.getX() - getWallRect().getLeftTop().getX(),
                p.getY() - getWallRect().getLeftTop().getY());
    }

    /**
     * Both slots stay null for straight walls except slot 0 of a door, which holds the swing arc.
     */
    private ParamArc[] paramArcs = new ParamArc[2] ;
    private ParamArc paramArcAxis = null;

    public ParamArc getParamArcAxis() {
        return paramArcAxis;
    }

    /**
     * Lines in local coordinates, rebuilt from scratch on every initDataFromDraw.
     */
    private ArrayList<Line> drawLine = new ArrayList<>();

    /**
     * Empties the lines, arcs and outline so initDataFromDraw appends to clean lists.
     */
    private void clearDataFromDraw() {
        drawLine.clear();
        paramArcs[INDEX_LINE1] = null; paramArcs[INDEX_LINE2] = null;
        paramArcAxis = null;
        pathPointBackground.clear();
        isModify = true;
    }

    /**
     * Outline polygon in local coordinates used for the fill; for a straight wall it starts and
     * ends at the axis start point, so it is closed.
     */
    private ArrayList<PointPredictive> pathPointBackground = new ArrayList<>();
    private RectF rectIn = new RectF();

    /**
     * Key is an endpoint, value the walls meeting there, this wall included; setJoinWalls and the
     * delJoinWall methods keep both in step.
     */
    private Map<PointPredictive, ArrayList<Wall>> joinWalls = new HashMap<>();

    private ArrayList<PointPredictive> anchorsList = new ArrayList<>();

    private MarkerEnum activeMarker = MarkerEnum.NOMARKER;

    /**
     * Factor from meters to drawing units applied to width and to points loaded from the database.
     */
    private float scaleZone = 1f;

    public void setScaleZone(float scaleZone) {
        this.scaleZone = scaleZone;
    }

    /**
     * Never calls getId, so idWall stays -1, the points stay null and isEmpty returns true.
     */
    public Wall() {
        idWall = -1;
        idDB = 0;
        startPointId = 0;
        endPointId = 0;
        setName("");
        setType(WallType.NONE.value());
    }

    /*
        Загрузка стены из базы данных.
    */
    public Wall(Cursor cursor, Map<Long, PointPredictive> points, ArrayList<WallMaterials.Material> materials) {
        // With a null cursor the object keeps Java defaults: idWall 0, null name and null type.
        if (cursor == null) return;
        idWall = getId();
        idDB = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // The stored scale is rounded to six decimals and multiplied by 100: 0.025 becomes 2.5. It
        // must be set before the points below, because setStartPointPredictive multiplies
        // coordinates by scaleZone.
        setScaleZone(FloatMathHelper.round(cursor.getFloat(cursor.getColumnIndexOrThrow("Scale")), 6) * 100f);

        long startId = cursor.getLong(cursor.getColumnIndexOrThrow("StartPointId"));
        // A point id missing from the map stops loading here, leaving only ids and scale (and
        // possibly the start point) filled in.
        if (points.get(startId) == null) return;
        setStartPointPredictive(points.get(startId));
        setStartPointId(startId);

        long endId = cursor.getLong(cursor.getColumnIndexOrThrow("EndPointId"));
        if (points.get(endId) == null) return;
        setEndPointPredictive(points.get(endId));
        setEndPointId(endId);

        // Runs while width and bend still hold 0, so its bend clamp does nothing; the bend read at
        // the end of the constructor is stored without that clamp.
        CalcLenAndRotate();
        // setWidth multiplies the stored meters by the scale set above.
        setWidth(cursor.getFloat(cursor.getColumnIndexOrThrow("StartWidth")));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("Name")));
        setDescription(cursor.getString(cursor.getColumnIndexOrThrow("Description")));

        int materialId = cursor.getInt(cursor.getColumnIndexOrThrow("Material"));
        // Material id 0 marks a custom material rebuilt from the Absorption and Reflection
        // columns, with the Type column as its material type; if either column is absent the
        // material stays null.
        if (materialId == 0) {
            if (cursor.getColumnIndex("Absorption") != -1 && cursor.getColumnIndex("Reflection") != -1) {
                setCustomMaterial(cursor.getFloat(cursor.getColumnIndexOrThrow("Absorption")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("Reflection")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("Type")));
            }
        } else {
            setMaterial(materialId, materials);
        }

        if (cursor.getColumnIndex("Color") != -1) {
            setColor(cursor.getString(cursor.getColumnIndexOrThrow("Color")));
        }

        // The type must be set before the open direction, because setOpenDirection forces 0 for
        // WALL.
        setType(cursor.getInt(cursor.getColumnIndexOrThrow("Type")));
        setOpenDirection(cursor.isNull(cursor.getColumnIndexOrThrow("OpenDirection")) ? 0
                : cursor.getInt(cursor.getColumnIndexOrThrow("OpenDirection")));
        // CurveAngle is in degrees; a null column gives 0, and a value outside -180..180 is
        // ignored by setBend, leaving 0.
        setBend(cursor.isNull(cursor.getColumnIndexOrThrow("CurveAngle")) ? 0
                : cursor.getFloat(cursor.getColumnIndexOrThrow("CurveAngle")));
    }

    /**
     * Builds a brick WALL of default thickness. scaleZone is set before setWidth so the width is
     * scaled; the start and end coordinates are taken as given.
     */
    public Wall(PointPredictive start, PointPredictive end, ArrayList<WallMaterials.Material> materials, float scaleZone) {
        init();
        setScaleZone(scaleZone);
        setWidth(DEFAULT_THICKNESS_OF_WALL);
        setPointPredictive(start, end);
        setName(WallType.WALL.toString() + " " + id);
        setBend(0);
        setMaterial(WallMaterials.EMaterials.BRICK.value(), materials);
        setType(WallType.WALL.value());
    }

    /**
     * Only DOOR and WINDOW get their own thickness and material; any other type, RACK included,
     * builds a brick WALL, while the name still uses the passed type, for example "RACK 7".
     */
    public Wall(PointPredictive start, PointPredictive end, ArrayList<WallMaterials.Material> materials, float scaleZone, WallType type) {
        init();
        setScaleZone(scaleZone);
        if (type == WallType.DOOR) {
            setWidth(DEFAULT_THICKNESS_WINDOW_OR_DOOR);
            setPointPredictive(start, end);
            setBend(0);
            setMaterial(WallMaterials.EMaterials.WOOD.value(), materials);
            setType(WallType.DOOR.value());
        } else if (type == WallType.WINDOW) {
            setWidth(DEFAULT_THICKNESS_WINDOW_OR_DOOR);
            setPointPredictive(start, end);
            setBend(0);
            setMaterial(WallMaterials.EMaterials.GLASS.value(), materials);
            setType(WallType.WINDOW.value());
        } else {
            setWidth(DEFAULT_THICKNESS_OF_WALL);
            setPointPredictive(start, end);
            setBend(0);
            setMaterial(WallMaterials.EMaterials.BRICK.value(), materials);
            setType(WallType.WALL.value());
        }
        setName(type.toString() + " " + id);
    }

    /**
     * Builds a wall from a WallParam whose width is in centimetres: 32 becomes 0.32 m and then
     * 0.32 · scaleZone. The type is set first because setOpenDirection and the name depend on it.
     * A null material leaves the field null, only a DOOR takes the open direction, and only a WALL
     * keeps a bend.
     */
    public Wall(PointPredictive start, PointPredictive end, WallParam param, float scaleZone) {

        init();
        setScaleZone(scaleZone);
        setPointPredictive(start, end);
        setType(param.type.value());
        if (Utils.isNullOrEmpty(param.name)) {
            setName(param.type.toString() + " " + id);
        } else {
            setName(param.name);
        }
        if (param.material != null)setMaterial(param.material);
        setWidth(param.widthInCm / 100f);

        if (param.type == WallType.DOOR) {
            setOpenDirection(param.doorOpenDirection);
        }

        if (param.type != WallType.WALL) {
            setBend(0f);
        } else {
            setBend(param.bend);
        }
    }

    /*
        При создании стены объект ничего не содержит.
    */
    private void init() {

        idWall = getId();
        idDB = 0;
        startPointId = 0;
        endPointId = 0;
        setScaleZone(1);
        setName("");
        setType(WallType.NONE.value());
    }

    void setPointPredictive(PointPredictive start, PointPredictive end) {
        setPointPredictive(start.getX(), start.getY(), end.getX(), end.getY());
    }

/*
    Установить позицию стены в точках.
*/
    void setPointPredictive(double startX, double startY, double endX, double endY) {
        // In that case the previous points remain as they were.
        if (startX == endX && startY == endY) return; // точки сошлись необходимо обязательное расстояние, иначе не считаем все сломается
        // An endpoint object is replaced only when its coordinates change, so an unchanged end
        // keeps the same object and its join keys; new points are tagged with this wall's idWall.
        if (startPointPredictive == null || !startPointPredictive.equals(new PointPredictive(startX, startY))) {
            startPointPredictive = new PointPredictive(startX, startY);
            startPointPredictive.setIdWall(getIdWall());
        }
        if (endPointPredictive == null || !endPointPredictive.equals(new PointPredictive(endX, endY))) {
            endPointPredictive = new PointPredictive(endX, endY);
            endPointPredictive.setIdWall(getIdWall());
        }
        // Length, rotation and the bend clamp are recomputed, and the rect below is dropped so
        // corners are rebuilt from the new points.
        CalcLenAndRotate();
        if (wallRect != null) wallRect = null;
    }


    /**
     * Moves a join list to the key of a moved endpoint; nothing happens if the old key is absent,
     * and a list already stored under ppNew is replaced.
     */
    public void updateJoinWalls(PointPredictive ppOld, PointPredictive ppNew) {
        if (joinWalls.containsKey(ppOld)) {
            ArrayList<Wall> tmp = joinWalls.get(ppOld);
            joinWalls.remove(ppOld);
            joinWalls.put(ppNew, tmp);
        }
    }
    /*
        set data from WallParam
     */
    public void setWallParam(WallParam wallParam) {
        setMaterial(wallParam.material);
        setWidth(wallParam.widthInCm / 100f);
        if (wallParam.type != WallType.WALL) {
            setBend(0f);
        } else {
            setBend(wallParam.bend);
        }
        setOpenDirection(wallParam.doorOpenDirection);
        setPointPredictive(startPointPredictive.getX(),startPointPredictive.getY(),
                endPointPredictive.getX(),endPointPredictive.getY());
    }

    /*
        Установить пересечение стен в точках.
    */
    public void setJoinWalls(PointPredictive point, Wall newWall) {

        refreshJoinWalls();
        if (joinWalls.containsKey(point)) {
            if (!joinWalls.get(point).contains(newWall))
                joinWalls.get(point).add(newWall);
            if (!joinWalls.get(point).contains(this))
                joinWalls.get(point).add(this);
        } else {
            ArrayList<Wall> temp = new ArrayList<>();
            temp.add(this);
            temp.add(newWall);
            joinWalls.put(point, temp);
        }
        newWall.setWallParent(this);
    }

    /*
        Установить стены-наложения.
    */
    public void setDividedWallView(MarkerEnum markerEnum, List<WallView> value) {
        if(mapDividedWallView.get(markerEnum) != null) mapDividedWallView.remove(markerEnum);
        if(value != null) mapDividedWallView.put(markerEnum, value);
    }

    /*
        Удалить объединения стен вне концов стены
    */
    private void refreshJoinWalls() {
        joinWalls.entrySet().removeIf(val -> (!val.getKey().equals(startPointPredictive, 10) &&
                !val.getKey().equals(endPointPredictive, 10)));


    }

    /*
        Удалить пересечение стен в точках.
    */
    public void delJoinWall(PointPredictive point, Wall delWall) {
        if (point == null) return;
        if (delWall == null) {
            refreshJoinWalls();
            return;
        }

        if (joinWalls.get(point) != null && joinWalls.get(point).contains(delWall)) {
            joinWalls.get(point).remove(delWall);
            if (joinWalls.get(point).size() == 1 && joinWalls.get(point).contains(this)) {
                joinWalls.get(point).remove(this);
                joinWalls.entrySet().removeIf(val -> (val.getValue().size() == 0));
            }

        }
    }

    /*
        Удалить пересечение стен для всех.
    */
    public void delJoinWall(PointPredictive point) {
        if (point == null) return;
        if (joinWalls.get(point) != null) {
            joinWalls.remove(point);
        }
    }

    /*
        Обновить пересечений стен.
    */
    public void updateJoin() {
        if (getJoinWalls() == null) return;

        Set<Map.Entry<PointPredictive, ArrayList<Wall>>> entrys = new HashSet<>(getJoinWalls().entrySet());

        for (Map.Entry<PointPredictive, ArrayList<Wall>> entry : entrys) {
            PointPredictive point = entry.getKey();
            ArrayList<Wall> walls = new ArrayList<>(entry.getValue());

            for (Wall wall : walls) {
                if (!wall.getStartPoint().equals(point) && !wall.getEndPoint().equals(point)) {
                    delJoinWall(point, wall);
                }
            }
        }
    }

    /*
        Получаем все пересечения стен.
    */
    public Map<PointPredictive, ArrayList<Wall>> getJoinWalls() {
        return joinWalls;
    }

    /*
        Сортировка пересекающихся в точке стен по углу направления.
    */
    private ArrayList<Wall> getSortJoinWalls(ArrayList<Wall> walls, PointPredictive point) {
        Map<Float, Wall> sortWalls = new HashMap<>();
        for (Wall wall : walls) {
            if (wall.getLenWall() <= 0) continue;

            double bend = wall.getCheckBend();
            if (bend == Math.PI) bend -= 0.002d;
            else if (bend == -Math.PI) bend += 0.002d;

            // A wall whose ends both differ from point keeps this zero vector.
            PointPredictive vector = new PointPredictive();
            // A straight wall leaving from its start points toward its end; a curved one points
            // toward the tangent point on its arc. The end case below mirrors this with the bend
            // sign flipped.
            if (point.equals(wall.getStartPoint())) {
                if (bend != 0) {

                    PointPredictive ppCenterBend = FloatMathHelper.getCenterPointWallBend(wall.getStartPoint(),
                            wall.getEndPoint(), (bend));
                    PointPredictive ppTangent = FloatMathHelper.getTangentPoint(ppCenterBend, -(bend), wall.getStartPoint());

                    vector = new PointPredictive(ppTangent.getFX() - wall.getStartPoint().getFX(),
                            ppTangent.getFY() - wall.getStartPoint().getFY());
                } else vector = new PointPredictive(wall.getEndPoint().getFX() - wall.getStartPoint().getFX(),
                        wall.getEndPoint().getFY() - wall.getStartPoint().getFY());
            } else if (point.equals(wall.getEndPoint())) {
                if (bend != 0) {
                    PointPredictive ppCenterBend = FloatMathHelper.getCenterPointWallBend(wall.getStartPoint(),
                            wall.getEndPoint(), (bend));
                    PointPredictive ppTangent = FloatMathHelper.getTangentPoint(ppCenterBend, (bend), wall.getEndPoint());
                    vector = new PointPredictive(ppTangent.getFX() - wall.getEndPoint().getFX(),
                            ppTangent.getFY() - wall.getEndPoint().getFY());
                } else
                    vector = new PointPredictive(wall.getStartPoint().getFX() - wall.getEndPoint().getFX(),
                            wall.getStartPoint().getFY() - wall.getEndPoint().getFY());
            }


            // The factor is 180/π, turning radians to degrees; negatives are moved into 0..360, so
            // walls leaving at 90°, 0° and -90° end up ordered 0, 90, 270.
            double angle = FloatMathHelper.getAngleBetween(vector, new PointPredictive(1, 0)) * 57.29577951308232;
            if (angle < 0) angle += 360;
            // Two walls at the same float angle keep only the first one seen.
            if (sortWalls.get((float) angle) == null) {
                sortWalls.put((float) angle, wall);
            }
        }
        if (sortWalls.size() > 0) {
            ArrayList<Float> keysSortList = new ArrayList<>(sortWalls.keySet());
            ArrayList<Wall> arrayWallSort = new ArrayList<>(keysSortList.size());

            Collections.sort(keysSortList);

            for (Float key : keysSortList) {
                if (sortWalls.get(key) instanceof Wall) {
                    arrayWallSort.add(sortWalls.get(key));
                }
            }

            return arrayWallSort;
        } else {
            return new ArrayList<>();
        }
    }

    /*
        Расчет новых углов выпуклости стен.
    */
    public void calcNewCorner1(ArrayList<Wall> wallParent, PointPredictive point) {

        ArrayList<Wall> joinsWall;
        if(wallParent == null) joinsWall = joinWalls.get(point);
        else joinsWall = wallParent;
        if (joinsWall != null) {

            ArrayList<Wall> t = getSortJoinWalls(joinsWall, point);

            for (Wall wall : t) {
                wall.deleteNewCorner(point);
            }

            for (int i = 0; i < t.size() ; i++) {
                Wall wall = t.get(i);
                Wall nearestWall = t.get(i == t.size() - 1 ? 0 : i + 1);
                NewCorner newCorner = new NewCorner(wall.getWallRect(), nearestWall.getWallRect(), point);
                // When two rects give no corner pair, the wall is dropped from the local sorted
                // list and the index steps back so the pair is recomputed with the new neighbour.
                // With three walls and a failure at i = 1, the list shrinks to two, i becomes -1
                // and the loop restarts at 0; with one wall or fewer left, the loop runs out
                // without more pairs.
                if (newCorner.getCorner1() == null || newCorner.getCorner2() == null) {
                    t.remove(t.get(i));
                    if (t.size() <= 1) continue;
                    i -= i == 0 ? 1 : 2;
                    continue;
                }


                // setNewCorner keeps old values for null arguments, so a wall is filled in two
                // passes: once as the current wall and once as the previous wall's neighbour.
                // Which slot takes which corner depends on whether point is the wall's start or
                // end.
                if (wall.getStartPoint().equals(point)) {
                    wall.setNewCorner(newCorner.getCorner1(), null, newCorner.getAdditionalCorner1(),
                            null, point);
                } else if (wall.getEndPoint().equals(point)) {
                    wall.setNewCorner(null, newCorner.getCorner1(), null,
                            newCorner.getAdditionalCorner1(), point);
                }

                if (nearestWall.getStartPoint().equals(point)) {
                    nearestWall.setNewCorner(null, newCorner.getCorner2(), null, newCorner.getAdditionalCorner2(), point);
                } else if (nearestWall.getEndPoint().equals(point)) {
                    nearestWall.setNewCorner(newCorner.getCorner2(), null,
                            newCorner.getAdditionalCorner2(), null, point);
                }

            }
        }
    }

    /**
     * Used only by the cursor constructor; coordinates are multiplied by scaleZone, so the scale
     * must already be set.
     */
    private void setStartPointPredictive(PointPredictive startPointPredictive) {
        this.startPointPredictive = new PointPredictive(startPointPredictive.getX() * scaleZone,
                startPointPredictive.getY() * scaleZone);
        this.startPointPredictive.setIdWall(getIdWall());
    }

    private void setEndPointPredictive(PointPredictive endPointPredictive) {
        this.endPointPredictive = new PointPredictive(endPointPredictive.getX() * scaleZone,
                endPointPredictive.getY() * scaleZone);
        this.endPointPredictive.setIdWall(getIdWall());
    }

    /**
     * Recomputes length, start coordinates and rotation, and needs both points. If the arc radius
     * len / (2·|sin(bend/2)|) is below half the width, the bend is reduced to 2·asin(len/width)
     * with its sign kept: length 1, width 4 and bend π give radius 0.5 < 2, so the bend becomes
     * about 28.96°. The clamp only applies when length is below width, so the asin argument stays
     * under 1.
     */
    public void CalcLenAndRotate() {
        isCheckBend = null;
        if (this.startPointPredictive == null || this.endPointPredictive == null) return;
        this.lenWall = (float) FloatMathHelper.getLengthLine(this.startPointPredictive, this.endPointPredictive);
        this.x = this.startPointPredictive.getFX();
        this.y = this.startPointPredictive.getFY();
        if (getBend() != 0 && !((getLenWall() / Math.abs(Math.sin(getBend() / 2) * 2)) >= (getWidth() / 2))) {
            setBend(Math.toDegrees((getBend() > 0 ? 1 : getBend() < 0 ? -1: 0) * 2 * Math.asin(getLenWall() / getWidth())));
        }

        // Angle of the axis from start to end, in degrees.
        this.mRotate = (float) FloatMathHelper.getDegrees(FloatMathHelper.getAngleAxisX(this.startPointPredictive,
                this.endPointPredictive));
    }


    /*
        Сквозные точки начала и конца стены, не привязаны к x,y
    */
    public PointPredictive getStartPoint() {
        return startPointPredictive;
    }

    public PointPredictive getEndPoint() {
        return endPointPredictive;
    }

    /**
     * Built lazily from this wall's current state; setPointPredictive clears the cache.
     */
    public WallRect getWallRect() {
        if (this.wallRect == null)
            this.wallRect = new WallRect(this);
        return this.wallRect;
    }


    /**
     * Inner rectangle of a window pane or the bounding square of a door swing, in local
     * coordinates, set by initDataFromDraw.
     */
    public RectF getRectIn() {
        return rectIn;
    }

    public ArrayList<PointPredictive> getPathPointBackground() {
        return pathPointBackground;
    }

    public float getLenWall() {
        return lenWall;
    }

    public float getRotate() {
        return mRotate;
    }

    private float mRotate;

    public float getWidth() {
        return width;
    }

    /**
     * Takes meters and stores them scaled and rounded to four decimals: 0.32 at scaleZone 2.5
     * becomes 0.8.
     */
    public void setWidth(float width_Metres) {
        this.width = FloatMathHelper.round(width_Metres * scaleZone, 4);
        isCheckBend = null;
    }

    public String getDescription() {
        return description;
    }

    private void setDescription(String description) {
        this.description = description;
    }

    public int getIdMaterial() {
        if (material == null) return 0;

        return material.Id;
    }

    private String color = null;

    public void setColor(String color){
        this.color = color;
    }

    /**
     * An empty list leaves the material unchanged; a non-empty list without the id sets it to
     * null.
     */
    public void setMaterial(int materialId, ArrayList<WallMaterials.Material> materials) {
        if(!materials.isEmpty()) {
            final int id = materialId;
            material = materials.stream().filter(m -> m.Id == id).findAny().orElse(null);
        }
    }

    /**
     * Starts from the custom material for the type and overwrites its values; Id 0 makes
     * getIdMaterial return 0, which the cursor constructor reads as a custom material.
     */
    public void setCustomMaterial(float absorption, float reflection, int type) {
        material = (new WallMaterials()).getCustomMaterial(type);
        material.Absorption = absorption;
        material.Reflection = reflection;
        material.Id = 0;
        material.Type = new int[] { type };
    }

    private void setMaterial(WallMaterials.Material m) {
        material = m;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Public way to rename a wall; setName is private and used only during construction and
     * restore.
     */
    public void setSeparateName(String name) {
        this.name = name;
    }

    public double getBend() {
        return bend;
    }

    public double getCheckBend() {
        // The check is cached until the points, width or bend change. Only WALL types report a
        // bend here.
        if (isCheckBend == null)
            isCheckBend = FloatMathHelper.isCheckBend(this);

        // Returns the stored bend only when the cached check passes and the wall is a WALL,
        // otherwise 0, so getSortJoinWalls and getVector treat such walls as straight.
        return (isCheckBend && type == WallType.WALL) ? getBend() : 0;
    }

    /*
    Find a vector related to the point of the arc of the wall.
    */
    public PointPredictive getVector(PointPredictive pp) {
        double angle = getCheckBend();
        if (angle == Math.PI || angle == -Math.PI) angle -= 0.002d;

        PointPredictive pEnd = null, pStart = null;

        if (pp.equals(getStartPoint())) {

            if(angle == Math.PI) angle = angle - 0.002d;
            else  if(angle == -Math.PI) angle = angle + 0.002d;

            angle = -angle;

            pStart = getWallRect().getStartCorner1();
            pEnd = getWallRect().getEndCorner1();

        } else if (pp.equals(getEndPoint())) {
            double degrees = -getCheckBend();

            angle = -degrees;

            if(angle == Math.PI) angle = angle - 0.002d;
            else  if(angle == -Math.PI) angle = angle + 0.002d;

            pStart = getWallRect().getEndCorner1();
            pEnd = getWallRect().getStartCorner1();

        }
        PointPredictive ppCenterBend = FloatMathHelper.getCenterBendLine(this.getWallRect());
        if (angle != 0) {
            PointPredictive ppTangent = FloatMathHelper.getTangentPoint(ppCenterBend, (angle), pStart);
            PointPredictive v = ppTangent.subtract(pStart);
            return v;
        } else {
            // The straight case subtracts pStart from a copy of pEnd.
            PointPredictive endSub = new PointPredictive(pEnd.getFX(), pEnd.getFY());
            endSub.subtract(pStart);
            return endSub;
        }
    }

    /*угол в радианах по умолчанию, если передали в градусах переводим в радианы*/
    public void setBend(double degrees) {
        if (degrees < -180 || degrees > 180) return;

        this.bend = Math.toRadians(degrees);
        isCheckBend = null;
    }

    public WallType getType() {
        return type;
    }

    private void setType(int wallType) {
        this.type = WallType.valueOf(wallType);
    }

    public int getOpenDirection() {
        return openDirection;
    }

    /**
     * Depends on the current type, so the type must be set first; WALL and out-of-range values
     * give 0.
     */
    public void setOpenDirection(int pathOpen) {
        if (getType() != WallType.WALL && ((pathOpen >= 0) && (pathOpen <= 3)))
            openDirection = pathOpen;
        else
            openDirection = 0;
    }

    public int getIdWall() {
        return idWall;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public long getStartPointId() {
        return startPointId;
    }

    public long getEndPointId() {
        return endPointId;
    }

    public void setStartPointId(long start) {
        this.startPointId = start;
    }

    public void setEndPointId(long end) {
        this.endPointId = end;
    }

    public Wall getWallStartJoin() {
        return wallStartJoin;
    }

    public Wall getWallEndJoin() {
        return wallEndJoin;
    }

    /* стены до которых существует коннект*/
    private Wall wallStartJoin;
    private Wall wallEndJoin;


    /**
     * Stores or merges the joint corners at the start or the end. If both main corners are null
     * nothing changes, even when additional corners are given. A null argument keeps the existing
     * value, and a point that is neither end is ignored.
     */
    public void setNewCorner(PointPredictive c1, PointPredictive c2,
                             PointPredictive ac1, PointPredictive ac2, PointPredictive p) {

        if (c1 == null && c2 == null) return;
        if (p.equals(startPointPredictive)) {
            if (newCornerStart == null)
                newCornerStart = new NewCorner(c1, ac1, c2, ac2, p);
            else
                newCornerStart = new NewCorner(c1 == null ? newCornerStart.getCorner1() : c1,
                        ac1 == null ? newCornerStart.getAdditionalCorner1() : ac1,
                        c2 == null ? newCornerStart.getCorner2() : c2,
                        ac2 == null ? newCornerStart.getAdditionalCorner2() : ac2, p);
        } else if (p.equals(endPointPredictive)) {
            if (newCornerEnd == null)
                newCornerEnd = new NewCorner(c1, ac1, c2, ac2, p);
            else
                newCornerEnd = new NewCorner(c1 == null ? newCornerEnd.getCorner1() : c1,
                        ac1 == null ? newCornerEnd.getAdditionalCorner1() : ac1,
                        c2 == null ? newCornerEnd.getCorner2() : c2,
                        ac2 == null ? newCornerEnd.getAdditionalCorner2() : ac2, p);

        }

    }

    public NewCorner getNewCornerStart() {
        return this.newCornerStart;
    }

    public NewCorner getNewCornerEnd() {
        return this.newCornerEnd;
    }

    public NewCorner getNewCorner(PointPredictive p) {
        if (p.equals(startPointPredictive))
            return newCornerStart;
       else if (p.equals(endPointPredictive)) {
            return newCornerEnd;
        } else return null;
    }

    /**
     * Clears the corners at the matching end; other points are ignored.
     */
    public void deleteNewCorner(PointPredictive p) {
        if (p.equals(startPointPredictive))
            newCornerStart = null;
        else if (p.equals(endPointPredictive)) {
            newCornerEnd = null;
        }
    }

    public float getScaleZone() {
        return scaleZone;
    }

    public float getAbsorption() {
        if (material == null) return 0f;

        return material.Absorption;
    }

    public float getReflection() {
        if (material == null) return 0f;

        return material.Reflection;
    }

    public void setWallParent(Wall wall) {
        wallParent = wall;
    }

    /**
     * Rebuilds lines, arcs and the background outline in local coordinates. The type-specific
     * interior (rack diagonals, door and window inner lines) comes first, then either the curved
     * or the straight outline branch. It reads the NewCorner data, so calcNewCorner1 must already
     * have run for the joints.
     */
    public void initDataFromDraw(Context context) {
        clearDataFromDraw();

        if (getType() != WallType.WALL) {
            // A rack is drawn as the two diagonals of its rectangle.
            if (getType() == WallType.RACK) {

                PointPredictive c1l1Rack = getWallRect().getStartCorner1();
                PointPredictive c2l1Rack = getWallRect().getStartCorner2();
                PointPredictive c1l2Rack = getWallRect().getEndCorner1();
                PointPredictive c2l2Rack = getWallRect().getEndCorner2();


                drawLine.add(new Line(getRelationPoint(c1l1Rack), getRelationPoint(c2l2Rack), TypeLineDraw.IN_LINE));
                drawLine.add(new Line(getRelationPoint(c2l1Rack), getRelationPoint(c1l2Rack), TypeLineDraw.IN_LINE));
            }

            else {

                // Additional joint corners are turned into local coordinates and stay null where
                // no corner exists.
                PointPredictive addC1NewEnd = getNewCornerEnd() != null ? getNewCornerEnd().getAdditionalCorner1() : null;
                PointPredictive addC2NewEnd = getNewCornerEnd() != null ? getNewCornerEnd().getAdditionalCorner2() : null;

                PointPredictive addC1NewStart = getNewCornerStart() != null ? getNewCornerStart().getAdditionalCorner1() : null;
                PointPredictive addC2NewStart = getNewCornerStart() != null ? getNewCornerStart().getAdditionalCorner2() : null;

                addC1NewEnd = (addC1NewEnd == null ? null : getRelationPoint(addC1NewEnd));
                addC2NewEnd = (addC2NewEnd == null ? null : getRelationPoint(addC2NewEnd));

                addC1NewStart = (addC1NewStart == null ? null : getRelationPoint(addC1NewStart));
                addC2NewStart = (addC2NewStart == null ? null : getRelationPoint(addC2NewStart));

                // koA = (w - w/3) / (w/3) = 2 for any non-zero width, so (c2 + 2·c1) / 3 lies one
                // third of the way from c1 to c2. With c1 = (0,0) and c2 = (0,0.3) the first inner
                // line sits at (0,0.1) and the second one, built below with the corners swapped,
                // at (0,0.2).
                float jStart = getWidth();
                float segment = getWidth() / 3;
                float jEnd = jStart - segment;

                float koA = jEnd / segment;

                PointPredictive c1l1 = getWallRect().getStartCorner1();
                PointPredictive c2l1 = getWallRect().getStartCorner2();
                PointPredictive c1l2 = getWallRect().getEndCorner1();
                PointPredictive c2l2 = getWallRect().getEndCorner2();

                PointPredictive firstLineP1n = new PointPredictive((c2l1.getFX() + (c1l1.getFX() * koA)) / (1 + koA),
                        (c2l1.getFY() + (c1l1.getFY() * koA)) / (1 + koA));
                PointPredictive firstLineP2n = new PointPredictive((c2l2.getFX() + (c1l2.getFX() * koA)) / (1 + koA),
                        (c2l2.getFY() + (c1l2.getFY() * koA)) / (1 + koA));


                PointPredictive intersectionLine1C1 = null, intersectionLine1C2 = null;

                // At a joined start, the inner line is cut where it meets the line from the
                // joint's first corner through its additional corner, or through the axis start;
                // without a joint the rect end is kept.
                if (!isNullNewCorner(getNewCornerStart()))
                    intersectionLine1C1 = FloatMathHelper.intersectionTwoLine(getRelationPoint(firstLineP1n),
                            getRelationPoint(firstLineP2n),
                            getRelationPoint(getNewCornerStart().getCorner1()),
                            addC1NewStart == null ? getRelationPoint(getStartPoint()) : addC1NewStart);

                if (!isNullNewCorner(getNewCornerEnd()))
                    intersectionLine1C2 = FloatMathHelper.intersectionTwoLine(getRelationPoint(firstLineP1n),
                            getRelationPoint(firstLineP2n),
                            getRelationPoint(getNewCornerEnd().getCorner1()),
                            addC1NewEnd == null ? getRelationPoint(getEndPoint()) : addC1NewEnd);

                intersectionLine1C1 = intersectionLine1C1 == null ? getRelationPoint(firstLineP1n) : intersectionLine1C1;
                intersectionLine1C2 = intersectionLine1C2 == null ? getRelationPoint(firstLineP2n) : intersectionLine1C2;

                drawLine.add(new Line(intersectionLine1C1, intersectionLine1C2, TypeLineDraw.IN_LINE));

                PointPredictive firstLineP1n1 = new PointPredictive((c1l1.getFX() + (c2l1.getFX() * koA)) / (1 + koA),
                        (c1l1.getFY() + (c2l1.getFY() * koA)) / (1 + koA));
                PointPredictive firstLineP2n1 = new PointPredictive((c1l2.getFX() + (c2l2.getFX() * koA)) / (1 + koA),
                        (c1l2.getFY() + (c2l2.getFY() * koA)) / (1 + koA));

                PointPredictive intersectionLine2C1 = null, intersectionLine2C2 = null;


                if (!isNullNewCorner(getNewCornerStart()))
                    intersectionLine2C1 = FloatMathHelper.intersectionTwoLine(getRelationPoint(firstLineP1n1),
                            getRelationPoint(firstLineP2n1),
                            addC2NewStart == null ? getRelationPoint(getStartPoint()) : addC2NewStart,
                            getRelationPoint(getNewCornerStart().getCorner2()));

                if (!isNullNewCorner(getNewCornerEnd()))
                    intersectionLine2C2 = FloatMathHelper.intersectionTwoLine(getRelationPoint(firstLineP1n1),
                            getRelationPoint(firstLineP2n1),
                            (addC2NewEnd == null ? getRelationPoint(getEndPoint()) : addC2NewEnd),
                            getRelationPoint(getNewCornerEnd().getCorner2()));


                intersectionLine2C1 = (intersectionLine2C1 == null ? getRelationPoint(firstLineP1n1) : intersectionLine2C1);
                intersectionLine2C2 = (intersectionLine2C2 == null ? getRelationPoint(firstLineP2n1) : intersectionLine2C2);

                drawLine.add(new Line(intersectionLine2C1, intersectionLine2C2, TypeLineDraw.IN_LINE));

                if (getType() == WallType.WINDOW) {


                    // k is half the window length over the pixel value Utils.dpToPx gives for 8
                    // dp, so each up point lies L·s/(L+s) short of the middle. With L = 40 and s =
                    // 8, k = 5 and the point is 6.67 from the middle, close to 8 dp on long
                    // windows.
                    PointPredictive midLine = FloatMathHelper.getMiddleLine(getStartPoint(), getEndPoint());
                    float koForSegmentD = (float) FloatMathHelper.getLengthLine(getStartPoint(), midLine) / Utils.dpToPx(context, 8f);


                    PointPredictive upPoint1 = new PointPredictive((getStartPoint().getFX() + (midLine.getFX() * koForSegmentD)) / (1 + koForSegmentD),
                            (getStartPoint().getFY() + (midLine.getFY() * koForSegmentD)) / (1 + koForSegmentD));


                    drawLine.add(new Line(getRelationPoint(getStartPoint()), getRelationPoint(upPoint1), TypeLineDraw.IN_LINE));

                    PointPredictive upPoint2 = new PointPredictive((getEndPoint().getFX() + (midLine.getFX() * koForSegmentD)) / (1 + koForSegmentD),
                            (getEndPoint().getFY() + (midLine.getFY() * koForSegmentD)) / (1 + koForSegmentD));


                    drawLine.add(new Line(getRelationPoint(upPoint2), getRelationPoint(getEndPoint()), TypeLineDraw.IN_LINE));

                    // Each down point is the up point moved perpendicular to the axis by width/6
                    // to either side, giving short cross lines at both ends of the pane; rectIn
                    // spans downPoint1 to downPoint4.
                    PointPredictive downPoint1 = new PointPredictive(upPoint1.getX() + (Math.sin(FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint())) * getWidth() / 3) / 2, upPoint1.getY() - (Math.cos(FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint())) * getWidth() / 3) / 2);
                    PointPredictive downPoint2 = new PointPredictive(upPoint1.getX() - (Math.sin(FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint())) * getWidth() / 3) / 2, upPoint1.getY() + (Math.cos(FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint())) * getWidth() / 3) / 2);

                    PointPredictive downPoint3 = new PointPredictive(upPoint2.getX() + (Math.sin(FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint())) * getWidth() / 3) / 2, upPoint2.getY() - (Math.cos(FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint())) * getWidth() / 3) / 2);
                    PointPredictive downPoint4 = new PointPredictive(upPoint2.getX() - (Math.sin(FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint())) * getWidth() / 3) / 2, upPoint2.getY() + (Math.cos(FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint())) * getWidth() / 3) / 2);


                    drawLine.add(new Line(getRelationPoint(downPoint1), getRelationPoint(downPoint2), TypeLineDraw.IN_LINE));
                    drawLine.add(new Line(getRelationPoint(downPoint3), getRelationPoint(downPoint4), TypeLineDraw.IN_LINE));


                    rectIn = new RectF(getRelationPoint(downPoint1).getFX(), getRelationPoint(downPoint1).getFY(),
                            getRelationPoint(downPoint4).getFX(), getRelationPoint(downPoint4).getFY());

                }

                if (getType() == WallType.DOOR) {

                    PointPredictive ppOpenLeftStart = null;
                    PointPredictive ppOpenLeftEnd = null;

                    PointPredictive ppLeftTopWallFrameOfLeft = null;
                    PointPredictive ppRightBottomWallFrameOfLeft = null;

                    float startAngle = 0;
                    float sweepAngle = 0;

                    // offsetX and offsetY form a vector perpendicular to the axis with the door's
                    // length, used for the open leaf.
                    double ang = (float) FloatMathHelper.getAngleAxisX(getStartPoint(), getEndPoint());

                    float offsetX = (float) (Math.sin(ang) * getLenWall());
                    float offsetY = (float) (Math.cos(ang) * getLenWall());

                    // Directions 1 and 3 hinge the door at its end point, 0 and 2 at its start; 0
                    // and 1 swing to the +sin, -cos side, 2 and 3 to the opposite side. Each swing
                    // is a 90° arc whose start angle follows the axis angle.
                    if (getOpenDirection() == 3 || getOpenDirection() == 1) {
                        ppOpenLeftStart = getRelationPoint(getEndPoint());

                        if (getOpenDirection() == 3) {
                            ppOpenLeftEnd = getRelationPoint(new PointPredictive(getEndPoint().getFX() - offsetX, getEndPoint().getFY() + offsetY));

                            sweepAngle = 90f;

                            startAngle = (float) (FloatMathHelper.getDegrees(ang) - 270);

                        } else if (getOpenDirection() == 1) {

                            ppOpenLeftEnd = getRelationPoint(new PointPredictive(getEndPoint().getFX() + offsetX, getEndPoint().getFY() - offsetY));

                            sweepAngle = 90f;

                            startAngle = (float) (FloatMathHelper.getDegrees(ang) + 180);
                        }


                        // The swing arc is drawn in a square of half side equal to the door
                        // length, centred on the hinge.
                        ppLeftTopWallFrameOfLeft = getRelationPoint(new PointPredictive(getEndPoint().getFX() - getLenWall(), getEndPoint().getFY() - getLenWall()));
                        ppRightBottomWallFrameOfLeft = getRelationPoint(new PointPredictive(getEndPoint().getFX() + getLenWall(), getEndPoint().getFY() + getLenWall()));

                    } else if (getOpenDirection() == 0 || getOpenDirection() == 2) {
                        ppOpenLeftStart = getRelationPoint(getStartPoint());
                        if (getOpenDirection() == 0) {
                            ppOpenLeftEnd = getRelationPoint(new PointPredictive(getStartPoint().getFX() + offsetX, getStartPoint().getFY() - offsetY));

                            startAngle = -90;
                            startAngle = (float) (FloatMathHelper.getDegrees(ang) + startAngle);

                            sweepAngle = +90f;
                        } else if (getOpenDirection() == 2) {
                            ppOpenLeftEnd = getRelationPoint(new PointPredictive(getStartPoint().getFX() - offsetX, getStartPoint().getFY() + offsetY));

                            startAngle = -360;
                            startAngle = (float) (FloatMathHelper.getDegrees(ang) + startAngle);

                            sweepAngle = 90;
                        }

                        ppLeftTopWallFrameOfLeft = getRelationPoint(new PointPredictive(getStartPoint().getFX() - getLenWall(), getStartPoint().getFY() - getLenWall()));
                        ppRightBottomWallFrameOfLeft = getRelationPoint(new PointPredictive(getStartPoint().getFX() + getLenWall(), getStartPoint().getFY() + getLenWall()));

                    }

                    // Nothing is added for a direction outside 0..3, so such a door gets no leaf
                    // or swing.
                    if (ppOpenLeftStart != null && ppOpenLeftEnd != null && ppLeftTopWallFrameOfLeft != null && ppRightBottomWallFrameOfLeft != null) {

                        rectIn.left = ppLeftTopWallFrameOfLeft.getFX();
                        rectIn.top = ppLeftTopWallFrameOfLeft.getFY();
                        rectIn.right = ppRightBottomWallFrameOfLeft.getFX();
                        rectIn.bottom = ppRightBottomWallFrameOfLeft.getFY();

                        paramArcs[0] = new ParamArc(rectIn, startAngle, sweepAngle, TypeLineDraw.IN_LINE);

                        drawLine.add(new Line(ppOpenLeftStart, ppOpenLeftEnd, TypeLineDraw.IN_LINE));
                    }
                }
            }
        }

        // A bent wall draws both sides and the axis as arcs around the bend center; joint corners
        // replace the rect corners where they exist.
        if (getBend() != 0) {
            getWallRect().getLeftTop();

            PointPredictive c1l1 = null;
            PointPredictive c1l1Ad = null;
            PointPredictive c2l1 = null;
            PointPredictive c2l1Ad = null;
            PointPredictive c1l2 = null;
            PointPredictive c1l2Ad = null;
            PointPredictive c2l2 = null;
            PointPredictive c2l2Ad = null;

            if (!isNullNewCorner(getNewCornerStart())) {
                c1l1 = getNewCornerStart().getCorner1();
                c1l1Ad = getNewCornerStart().getAdditionalCorner1();

                c2l1 = getNewCornerStart().getCorner2();
                c2l1Ad = getNewCornerStart().getAdditionalCorner2();
            } else {
                c1l1 = getWallRect().getStartCorner1();
                c2l1 = getWallRect().getStartCorner2();
            }

            if (!isNullNewCorner(getNewCornerEnd())) {
                c1l2 = getNewCornerEnd().getCorner1();
                c1l2Ad = getNewCornerEnd().getAdditionalCorner1();

                c2l2 = getNewCornerEnd().getCorner2();
                c2l2Ad = getNewCornerEnd().getAdditionalCorner2();
            } else {
                c1l2 = getWallRect().getEndCorner1();
                c2l2 = getWallRect().getEndCorner2();
            }

            PointPredictive ppAxis = FloatMathHelper.getCenterBendLine(getWallRect());

            // If the wall returned by getWallStartJoin has additional corners at its end, the
            // start corners on that side revert to the plain rect corners.
            PointPredictive ppStartCornerCurve = (getWallStartJoin() != null
                    && getWallStartJoin().getNewCornerEnd() != null
                    && getWallStartJoin().getNewCornerEnd().getAdditionalCorner1() != null
                    ? getWallStartJoin().getNewCornerEnd().getAdditionalCorner1() : null);

            PointPredictive ppEndCornerCurve = (getWallStartJoin() != null
                    && getWallStartJoin().getNewCornerEnd() != null
                    && getWallStartJoin().getNewCornerEnd().getAdditionalCorner2() != null
                    ? getWallStartJoin().getNewCornerEnd().getAdditionalCorner2() : null);


            if (ppStartCornerCurve != null) {
                c1l1 = getWallRect().getStartCorner1();
            } else if (ppEndCornerCurve != null) {
                c2l1 = getWallRect().getStartCorner2();
            }

            PointPredictive ppCenterRect = getRelationPoint(ppAxis);
            PointPredictive ppAxisStart = getRelationPoint(getStartPoint());
            PointPredictive ppAxisEnd = getRelationPoint(getEndPoint());

            PointPredictive ppC1L1 = getRelationPoint(c1l1);
            PointPredictive ppAdC1L1 = c1l1Ad != null ? getRelationPoint(c1l1Ad) : null;
            PointPredictive ppC2L1 = getRelationPoint(c2l1);
            PointPredictive ppAdC2L1 = c2l1Ad != null ? getRelationPoint(c2l1Ad) : null;
            PointPredictive ppC1L2 = getRelationPoint(c1l2);
            PointPredictive ppAdC1L2 = c1l2Ad != null ? getRelationPoint(c1l2Ad) : null;
            PointPredictive ppC2L2 = getRelationPoint(c2l2);
            PointPredictive ppAdC2L2 = c2l2Ad != null ? getRelationPoint(c2l2Ad) : null;


            // Arc 1 starts at the angle from the center to c1l1 and sweeps the angle between the
            // rays to c1l1 and c1l2, corrected by correctingSweepAngle using the bend sign and the
            // corners.
            rectArcFromBend = getRectArcFromBend(ppCenterRect, ppC1L1);


//геометрия выноса дуги в метрах
            float startAngleArcC1L1 = (float) FloatMathHelper.getDegrees(FloatMathHelper.
                    getAngleAxisX(ppCenterRect, ppC1L1));
            float tangentC1L1 = (float)
                    FloatMathHelper.getDegrees(FloatMathHelper.getAngleTwoLine(ppCenterRect, ppC1L1, ppCenterRect, ppC1L2));

            tangentC1L1 = FloatMathHelper.correctingSweepAngle(getBend(), tangentC1L1, ppAxis,
                    getWallRect().getStartCorner1(),
                    getWallRect().getEndCorner1(), c1l1, c1l2);

            paramArcs[INDEX_LINE1] = new ParamArc(rectArcFromBend, startAngleArcC1L1, tangentC1L1);

            // The arc center point comes from side 1 for a positive bend and from side 2 for a
            // negative one. ppAxis is absolute while the angles come from local points, which
            // works because translation does not change angles.
            if(getBend() > 0) centerArc = calculateCenterArc(ppAxis, c1l1, startAngleArcC1L1, tangentC1L1);

            rectArcFromBend = getRectArcFromBend(ppCenterRect, ppC2L1);


            float startAngleArcC2L1 = (float) FloatMathHelper.getDegrees(FloatMathHelper.getAngleAxisX(ppCenterRect, ppC2L1));

            float tangentC2L1 = (float) FloatMathHelper.getDegrees(FloatMathHelper.getAngleTwoLine(ppCenterRect, ppC2L1, ppCenterRect, ppC2L2));

            tangentC2L1 = FloatMathHelper.correctingSweepAngle(getBend(), tangentC2L1, ppAxis,
                    getWallRect().getStartCorner2(),
                    getWallRect().getEndCorner2(), c2l1, c2l2);

            // Side 2 starts at the far end of its sweep and runs with a negated sweep, so it
            // covers the same span in reverse and continues the outline back toward the start.
            paramArcs[INDEX_LINE2] = new ParamArc(rectArcFromBend, startAngleArcC2L1 + tangentC2L1, -tangentC2L1);

            if(getBend() < 0) centerArc = calculateCenterArc(ppAxis, c2l1, startAngleArcC2L1, tangentC2L1);

            rectArcFromBend = getRectArcFromBend(ppCenterRect, ppAxisStart);

            float startAngleArcAxisStart = (float) FloatMathHelper.getDegrees(FloatMathHelper.getAngleAxisX(ppCenterRect, ppAxisStart));
            float tangentArcAxisStart = (float) FloatMathHelper.getDegrees(FloatMathHelper.getAngleTwoLine(ppCenterRect, ppAxisStart, ppCenterRect, ppAxisEnd));
            tangentArcAxisStart = FloatMathHelper.correctingSweepAngle(getBend(), tangentArcAxisStart, ppAxis,
                    getStartPoint(),
                    getEndPoint(), getStartPoint(), getEndPoint());


            paramArcAxis = new ParamArc(rectArcFromBend, startAngleArcAxisStart, tangentArcAxisStart);


            if (ppAdC2L2 != null) drawLine.add(new Line(ppC2L2, ppAdC2L2));

            if (ppAdC1L2 != null) drawLine.add(new Line(ppC1L2, ppAdC1L2));

            if (ppAdC1L1 != null) drawLine.add(new Line(ppC1L1, ppAdC1L1));

            if (ppAdC2L1 != null) drawLine.add(new Line(ppC2L1, ppAdC2L1));

            // End caps are drawn only at ends without joint corners.
            if (getNewCornerEnd() == null) {
                PointPredictive p1 = getRelationPoint(c1l2);
                PointPredictive p2 = getRelationPoint(c2l2);
                 drawLine.add(new Line(p1,p2));

            }


            if (getNewCornerStart() == null) {
                PointPredictive p1 = getRelationPoint(getWallRect().getStartCorner1());
                PointPredictive p2 = getRelationPoint(getWallRect().getStartCorner2());
                 drawLine.add(new Line(p1,p2));
            }


            // The outline runs along side 1's end corners, over the axis end, back along side 2
            // and over the axis start. The two points where each side's arc finishes are marked
            // with setMovePath.
            ppC1L2.setMovePath(true);
            pathPointBackground.add(ppC1L2);

            if (ppAdC1L2 != null) pathPointBackground.add(ppAdC1L2);

            pathPointBackground.add(ppAxisEnd);//end

            if (ppAdC2L2 != null) pathPointBackground.add(ppAdC2L2);

            pathPointBackground.add(ppC2L2);

            ppC2L1.setMovePath(true);
            pathPointBackground.add(ppC2L1);

            if (ppAdC2L1 != null) pathPointBackground.add(ppAdC2L1);

            pathPointBackground.add(ppAxisStart);

            if (ppAdC1L1 != null) pathPointBackground.add(ppAdC1L1);

            pathPointBackground.add(ppC1L1);

            return;
        } else {
            // Straight branch: joint corners replace the rect corners where present, and
            // additional corners add the short segments toward the joint.
            PointPredictive c1l1 = null;
            PointPredictive c2l1 = null;
            PointPredictive c1l2 = null;
            PointPredictive c2l2 = null;

            if (!isNullNewCorner(getNewCornerStart())) {
                c1l1 = getNewCornerStart().getCorner1();
                c2l1 = getNewCornerStart().getCorner2();
            } else {
                c1l1 = getWallRect().getStartCorner1();
                c2l1 = getWallRect().getStartCorner2();
            }

            if (!isNullNewCorner(getNewCornerEnd())) {
                c1l2 = getNewCornerEnd().getCorner1();
                c2l2 = getNewCornerEnd().getCorner2();
            } else {
                c1l2 = getWallRect().getEndCorner1();
                c2l2 = getWallRect().getEndCorner2();
            }

            PointPredictive c1l2Add = null;
            PointPredictive c2l2Add = null;
            PointPredictive c1l1Add = null;
            PointPredictive c2l1Add = null;

            if (!isNullNewCorner(getNewCornerEnd())) {
                c1l2Add = getNewCornerEnd().getAdditionalCorner1();
                c2l2Add = getNewCornerEnd().getAdditionalCorner2();
            }

            if (!isNullNewCorner(getNewCornerStart())) {
                c1l1Add = getNewCornerStart().getAdditionalCorner1();
                c2l1Add = getNewCornerStart().getAdditionalCorner2();
            }


            PointPredictive ppC1L1 = null;
            PointPredictive ppAdC1L1 = null;
            PointPredictive ppC2L1 = null;
            PointPredictive ppAdC2L1 = null;
            PointPredictive ppC1L2 = null;
            PointPredictive ppAdC1L2 = null;
            PointPredictive ppC2L2 = null;
            PointPredictive ppAdC2L2 = null;

            PointPredictive ppAxisStart = null;
            PointPredictive ppAxisEnd = null;

            ppAxisStart = getRelationPoint(getStartPoint());
            ppAxisEnd = getRelationPoint(getEndPoint());


            ppC1L1 = getRelationPoint(c1l1);
            ppAdC1L1 = (c1l1Add == null ? null : getRelationPoint(c1l1Add));
            ppC2L1 = getRelationPoint(c2l1);
            ppAdC2L1 = (c2l1Add == null ? null : getRelationPoint(c2l1Add));
            ppC1L2 = getRelationPoint(c1l2);
            ppAdC1L2 = (c1l2Add == null ? null : getRelationPoint(c1l2Add));
            ppC2L2 = getRelationPoint(c2l2);
            ppAdC2L2 = (c2l2Add == null ? null : getRelationPoint(c2l2Add));


            // The outline starts at the axis start, runs along side 1 to the axis end, returns
            // along side 2 and closes at the axis start again.
            pathPointBackground.add(ppAxisStart);

            if (ppAdC1L1 != null) {
                if (getType() == WallType.WALL) {
                  drawLine.add(new Line(ppAdC1L1, ppC1L1));
                }
                pathPointBackground.add(ppAdC1L1);
            }

            if (getType() == WallType.WALL) {
                  drawLine.add(new Line(ppC1L1, ppC1L2));
            }

            pathPointBackground.add(ppC1L1);
            pathPointBackground.add(ppC1L2);

            if (ppAdC1L2 != null) {
                if (getType() == WallType.WALL) drawLine.add(new Line(ppC1L2, ppAdC1L2));

                pathPointBackground.add(ppAdC1L2);
            }

            pathPointBackground.add(ppAxisEnd);

            if (ppAdC2L1 != null && getType() == WallType.WALL)  drawLine.add(new Line(ppAdC2L1, ppC2L1));

            if (getType() == WallType.WALL)  drawLine.add(new Line(ppC2L1, ppC2L2));

            // A cap across the end is drawn for a WALL when that end has no complete joint corner
            // or isDrawJoints allows it.
            if (isNullNewCorner(getNewCornerStart()) ||
                    isDrawJoints(startPointPredictive)) {

                if (getType() == WallType.WALL) drawLine.add(new Line(ppC1L1, ppC2L1));
            }

            if (isNullNewCorner(getNewCornerEnd()) ||
                    isDrawJoints(endPointPredictive)) {

                if (getType() == WallType.WALL) drawLine.add(new Line(ppC1L2, ppC2L2));
            }

            if (ppAdC2L2 != null) {

                if ( getType() == WallType.WALL) drawLine.add(new Line(ppC2L2, ppAdC2L2));

                pathPointBackground.add(ppAdC2L2);
            }

            pathPointBackground.add(ppC2L2);
            pathPointBackground.add(ppC2L1);

            if (ppAdC2L1 != null) {
                pathPointBackground.add(ppAdC2L1);
            }

            pathPointBackground.add(ppAxisStart);

            // Doors and windows draw the outline by joining consecutive outline points instead of
            // the side lines drawn for WALL.
            if (getType() != WallType.WALL) {
                for (int i = 1; i < pathPointBackground.size(); i++) {
                    drawLine.add(new Line(pathPointBackground.get(i - 1), pathPointBackground.get(i)));
                }
            }


            return;
        }
    }

    /**
     * Returns the point on the circle through ppEndArc at the middle of the sweep. The rect is
     * centred on ppCentre, so center (0,0), end (2,0), start 0 and sweep 90 give angle 45° and the
     * point (1.414, 1.414).
     */
    PointPredictive calculateCenterArc(PointPredictive ppCentre, PointPredictive ppEndArc, float start, float tangent) {
        RectF rectArc = getRectArcFromBend(ppCentre, ppEndArc);

        double rad = Math.toRadians(start + tangent / 2);

        double radius = (FloatMathHelper.getLengthLine(ppCentre, ppEndArc));
        float x = rectArc.centerX() + (float) (Math.cos(rad) * radius);
        float y = rectArc.centerY() + (float) (Math.sin(rad) * radius);
        return new PointPredictive(x, y);
    }

    public ParamArc[] getParamArcs() {
        return paramArcs;
    }

    public ArrayList<Line> getDrawLine() {
        return drawLine;
    }

    public ArrayList<PointPredictive> getAnchorsList() {
        return anchorsList;
    }

    public void setAnchorsList(ArrayList<PointPredictive> anchorsList) {
        this.anchorsList = anchorsList;
    }

    public MarkerEnum getActiveMarker() {
        return activeMarker;
    }

    public void setActiveMarker(MarkerEnum activeMarker) {
        this.activeMarker = activeMarker;
    }

    /* центр стены при учете дуги*/
    public PointPredictive getMiddlePoint() {
        if (getBend() == 0) {
            return FloatMathHelper.getMiddleLine(getStartPoint(), getEndPoint());
        } else {
            return getCenterRectForArc();
        }
    }

    /* центр для дуги, если 0 то центр между точками */
    private PointPredictive getCenterRectForArc() {
        if (getBend() != 0) {
            PointPredictive ppTempPoint;

            if (getBend() > 0) {
                ppTempPoint = new PointPredictive(getWallRect().getStartCorner1().getX(),
                        getWallRect().getStartCorner1().getY());
            } else {
                ppTempPoint = new PointPredictive(getWallRect().getStartCorner2().getX(),
                        getWallRect().getStartCorner2().getY());
            }

            PointPredictive ppCenterBend = FloatMathHelper.getCenterBendLine(getWallRect());

            double dist = FloatMathHelper.getLengthLine(ppTempPoint, ppCenterBend);
            double arc = getBend() * dist;
            ppTempPoint = FloatMathHelper.getPointArc(ppCenterBend, ppTempPoint, arc / 2);

            return FloatMathHelper.getMiddleLine(ppTempPoint, FloatMathHelper.getMiddleLine(getStartPoint(), getEndPoint()));

        } else {
            return getMiddlePoint();
        }
    }

    /**
     * Unsigned angle in degrees between the two axis directions, 0..180, so a reversed wall gives
     * 180. The cosine is clamped to ±1 so rounding cannot make acos return NaN: (1,0) against
     * (0,2) gives 90.
     */
    public double angleBetween(Wall otherWall) {
        double dx1 = this.getEndPoint().getX() - this.getStartPoint().getX();
        double dy1 = this.getEndPoint().getY() - this.getStartPoint().getY();
        double dx2 = otherWall.getEndPoint().getX() - otherWall.getStartPoint().getX();
        double dy2 = otherWall.getEndPoint().getY() - otherWall.getStartPoint().getY();
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (dx1 * dx2 + dy1 * dy2) / (Math.sqrt(dx1 * dx1 + dy1 * dy1) * Math.sqrt(dx2 * dx2 + dy2 * dy2))))));
    }

    /**
     * Tests collinearity with a cross product and then the bounding box, both with a 1e-6 margin.
     * With start (0,0) and end (4,2), point (2,1) has cross 1·4 - 2·2 = 0 and lies in the box, so
     * true; point (6,3) is collinear but outside the box, so false.
     */
    public boolean pointOnAxis(double pointX, double pointY) {
        double x1 = getStartPoint().getX();
        double y1 = getStartPoint().getY();
        double x2 = getEndPoint().getX();
        double y2 = getEndPoint().getY();

        double crossProduct = (pointY - y1) * (x2 - x1) - (y2 - y1) * (pointX - x1);
        if (Math.abs(crossProduct) > 0.000001) return false; // not on line

        double minX = Math.min(x1, x2);
        double maxX = Math.max(x1, x2);
        double minY = Math.min(y1, y2);
        double maxY = Math.max(y1, y2);
        return (pointX >= minX - 0.000001 && pointX <= maxX + 0.000001 && pointY >= minY - 0.000001 && pointY <= maxY + 0.000001);
    }
}
