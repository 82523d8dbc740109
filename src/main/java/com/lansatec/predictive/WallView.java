/*
 * Android View that draws one WallSegment of the plan editor and keeps its editing state. The
 * constructor registers the view on the segment, and initPaints copies the segment's angle,
 * length, width and end-join flags and sets up the paints. setScale sizes strokes and markers by
 * 1/scale and rebuilds the end rhombuses. onDraw calls drawWall, which caches the outline in
 * wallPath and draws arcs, door and window shapes, inner lines and rhombuses at joined ends. For
 * highlighted or active walls it also draws the body line, a midpoint cross and, during a marker
 * drag, alignment guides. handleTouch turns a marker drag past a small threshold into MOVE status.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallView extends View {

  /**
   * Written through the synchronized setStatusView, but handleTouch reads it directly and only
   * acts while it is WAIT_LONG_TAP.
   */
  private TouchStatus status = TouchStatus.WAIT_LONG_TAP;
  /**
   * scale value
   */
  private float scale = 1;
  /**
   * The length of the wall.
   */
  private float lenWall = 1;
  /**
   * Wall depth.
   */
  private float wallDepth = 1;

  /**
   * default width wall lines
   */
  private float lineWidth = 1;
  /**
   * default width of thin lines
   */
  private float thinLineWidth = 0.3f;
  /**
   * rotationAngle - rotation angle of the wall relative to the original position.
   */
  private float rotationAngle;
  /**
   * Markers
   */
  private MarkerView firstMarker;
  private MarkerView secondMarker;
  private MarkerView middleMarker;
  private MarkerPoints markerPoints;
  /**
   * Half-size of the midpoint cross and of the end rhombuses in canvas units. setScale sets it to
   * 5 dp in pixels divided by scale, so it keeps its on-screen size on the scaled canvas.
   */
  float markerSize = 1;

  private WallSegment wall;
  /**
   * While true, drawWall rebuilds the outline on every frame and draws the end rhombuses in its
   * active branch, and shouldDrawRhombus returns false.
   */
  private boolean active = false;
  /**
   * Whether other walls join at the start (first) or end (second). Set from the joined-walls map
   * in initPaints and setActive, or by setHasWalls, and read by hasWallsAt.
   */
  private boolean hasFirstWalls = false;
  private boolean hasSecondWalls = false;
  private boolean newAttachedFirst;
  private boolean newAttachedSecond;

  /**
   * Set by setActive: the parent's visible wall views while active, an empty list otherwise.
   */
  private List<WallView> actualWallViews;
  /**
   * Keys are MarkerType and values are Point3: the first touch point per marker, used by
   * handleTouch to measure the drag distance.
   */
  private Map touchPoints = new HashMap();
  /**
   * Overwritten on every handleTouch call; while true, drawWall draws alignment guides for the
   * highlighted wall.
   */
  private boolean markerMoved = false;

  /**
   * joinPoint - point of connection with another wall for a new wall
   * drawStartRhombus - draw a rhombus in the case of a link to the wall ends
   */
  Point3 joinPoint = null;
  /**
   * setPointOfJoin stores a new Point3 with the given coordinates rather than the caller's
   * instance.
   */
  Point3 pointOfJoin;
  private  boolean drawStartRhombus;

  /**
   * setScale sets this for an active wall whose bearing is 0, 45, 90, 135 or 180 degrees; the body
   * line then uses alternatePaint.
   */
  boolean useAlternateLine = false;
  private  boolean drawEndRhombus;

  Paint doorPaint = new Paint();
  Paint markerPaint = new Paint();
  Paint inLinePaint = new Paint();
  Paint linePaint = new Paint();
  Paint alternatePaint = new Paint();

  Paint arcPaint = new Paint();
  Paint backgroundPaint = new Paint();
  /**
   * Cached outline of the wall, reused while pathValid is true and rebuilt by drawWall otherwise.
   */
  Path wallPath = new Path();

  /**
   * Diamond geometry for each end, refilled by buildRhombus from setScale or the active branch of
   * drawWall.
   */
  Path startRhombusPath;
  Path endRhombusPath;
  ArrayList<Segment> startRhombusPoints;
  ArrayList<Segment> endRhombusPoints;
  /**
   * False forces drawWall to rebuild wallPath; it is set true again once the rebuilt path is
   * closed.
   */
  private boolean pathValid = false;
  private Context viewContext;
  /**
   * Remembers the flag from the last setPaintColor call, which selects the background colour.
   */
  private boolean activeColorBackground;

  /**
   * createDrawer picks one implementation per MaterialKinds value, and drawWall calls draw() once
   * per frame before painting the geometry itself.
   */
  public interface Drawer {
    void draw();
  }

  private static class DoorDrawer implements Drawer {
    public void draw() { /* blank */ }
  }

  private static class RackDrawer implements Drawer {
    public void draw() { /* blank */ }
  }

  private static class WindowDrawer implements Drawer {
    public void draw() { /* blank */ }
  }

  private static class WallDrawer implements Drawer {
    public void draw() { /* blank */ }
  }

  /**
   * One straight line in canvas units; buildRhombus stores the four sides of a diamond as these.
   */
  class Segment {
    float startX, startY;
    float endX, endY;


    /**
     * Line segment
     *
     * @param startX x-coordinate of the beginning
     * @param startY y-coordinate of the beginning
     * @param endX   x-coordinate of the end
     * @param endY   y-coordinate of the end
     */
    Segment(float startX, float startY, float endX, float endY) {
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
    }
  }

  ;

  /**
   * Status View
   */
  public enum TouchStatus {
    /**
     * Waiting for a long pause and offset from the start
     */
    WAIT_LONG_TAP,
    /**
     * Moving a View
     */
    MOVE,
    /**
     * Removing a finger from the screen
     */
    ACTION_UP,
    /**
     * Show DrawBox
     */
    SHOW_MENU,
    /**
     * Show drawbox is active
     */
    ACTIVE_MENU
  }

  /**
   * It is not used.
   */
  private boolean redrawPending = false;


  /**
   * Its host receives this wall from setActive on activation and null on deactivation.
   */
  private PredictiveLoader planEditor;

  public WallView(Context context, WallSegment w, PredictiveLoader planEditor) {
    // Delegates to the full constructor with setPosition false.
    this(context, w, false, planEditor);
  }

  public WallView(Context context, WallSegment w, boolean setPosition, PredictiveLoader planEditor) {

    super(context);

    this.viewContext = context;
    this.planEditor = planEditor;
    this.wall = w;
    // w must be non-null. The segment gets this view as its end connector before initPaints reads
    // the segment.
    this.wall.setEndConnector(this);
    initPaints();
  }

  /**
   * Removal filter for touch points: keeps the entry of the given marker.
   */
  public static boolean isOtherMarkerEntry(MarkerType markerType, Map.Entry entry) {
    // The key is cast to MarkerType. Entries of other markers return true, so removeIf with this
    // test drops them and keeps the given marker's point.
    return !((MarkerType) entry.getKey()).equals(markerType);
  }

  /**
   * Initializing the main paints
   */
  private void initPaints() {
    // A blank segment keeps the default angle 0, length 1 and width 1 and no join flags.
    if (!this.wall.isBlank()) {
      rotationAngle = this.wall.getAngle();
      lenWall = this.wall.getLength();
      wallDepth = this.wall.getWidth();
      // set flags of joining a wall at its ends
      ArrayList startWalls = (ArrayList) this.wall.getJoinedWalls().get(this.wall.getStart());
      if (startWalls != null && !startWalls.isEmpty()) {
        this.hasFirstWalls = true;
      }
      ArrayList endWalls = (ArrayList) this.wall.getJoinedWalls().get(this.wall.getEnd());
      if (endWalls != null && !endWalls.isEmpty()) {
        this.hasSecondWalls = true;
      }
    }
    // Clears the will-not-draw flag so the framework calls onDraw for this view.
    setWillNotDraw(false);

    Paint.Style paintStyleL = Paint.Style.FILL_AND_STROKE;
    Paint.Style paintStyleS = Paint.Style.STROKE;

    backgroundPaint.setStyle(paintStyleL);
    // Besides the colour, this also resets activeColorBackground to false.
    setPaintColor(backgroundPaint, false);
    backgroundPaint.setAntiAlias(false);

    doorPaint.setStyle(paintStyleS);
    doorPaint.setAntiAlias(true);
    setColorLine(doorPaint);

    inLinePaint.setStyle(paintStyleS);
    inLinePaint.setAntiAlias(true);
    setColorLine(inLinePaint);

    linePaint.setStyle(paintStyleL);
    linePaint.setAntiAlias(false);
    linePaint.setColor(viewContext.getColor(ResourceIds.resourceIdH));

    alternatePaint.setStyle(paintStyleL);
    alternatePaint.setAntiAlias(false);
    alternatePaint.setColor(viewContext.getColor(ResourceIds.resourceIdI));

    arcPaint.setStyle(paintStyleS);
    arcPaint.setAntiAlias(false);
    arcPaint.setColor(viewContext.getColor(ResourceIds.resourceIdH));

    // The rhombus containers exist before setScale or drawWall can fill them.
    startRhombusPath = new Path();
    endRhombusPath = new Path();
    startRhombusPoints = new ArrayList<>();
    endRhombusPoints = new ArrayList<>();
    joinPoint = new Point3();

    markerPaint.setStyle(paintStyleL);
    markerPaint.setAntiAlias(true);
    markerPaint.setColor(viewContext.getColor(ResourceIds.resourceIdF));
  }

  /**
   * Draw a rhombus: its sides and, optionally, its filled path
   *
   * @param c       canvas
   * @param points  segments
   * @param path    path
   * @param fillPth flag for filling the rhombus
   */
  private void drawSegments(Canvas c, ArrayList<Segment> points, Path path, boolean fillPth) {
    for (Segment s : points) { //Draw the sides of the rhombus
      c.drawLine(s.startX, s.startY, s.endX, s.endY, linePaint);
    }
    if (fillPth) { //  If the rhombus should be filled, fill it
      // The path is only non-empty when buildRhombus ran with fillPath true. Otherwise only the
      // four sides show.
      c.drawPath(path, linePaint);
    }
  }

  /**
   * The main method of this class, assembles alignment and wall drawing together
   *
   * @param canvas canvas
   */
  private void drawWall(Canvas canvas) {

    try {
      // A dirty segment or an active wall invalidates the cache, so an active wall's outline is
      // rebuilt on every frame.
      if (this.wall.isDirty() || isActive()) {
        pathValid = false;
        wallPath.reset();
      }

      // Every later coordinate is in wall units. Stroke widths and markerSize are divided by the
      // same scale so they keep their on-screen size.
      canvas.scale(scale, scale);
      // createDrawer throws for an unknown type; the catch at the end then logs it and the rest of
      // the frame is skipped.
      Drawer drawer = createDrawer(this.wall.getType());
      if (drawer != null) {

        drawer.draw();
      }

      // Curved walls: each arc is drawn in doorPaint and appended to the outline. The segment's
      // points then extend it, and a locked point starts a new contour with moveTo instead of a
      // line.
      if (this.wall.getCurveAngle() != 0) {
        for (ShapeInfo arc : this.wall.getArcs()) {
          canvas.drawArc(arc.getBounds(), arc.getOuterSize(), arc.getInnerSize(), false, doorPaint);
          if (!pathValid) wallPath.arcTo(arc.getBounds(), arc.getOuterSize(), arc.getInnerSize());
        }
        if (!pathValid)
          for (Point3 lockPoint : (ArrayList<Point3>) this.wall.getPoints()) {
            if (lockPoint.isLocked())
              wallPath.moveTo(lockPoint.getFloatX(), lockPoint.getFloatY());
            else wallPath.lineTo(lockPoint.getFloatX(), lockPoint.getFloatY());
          }

      } else {
        //если это дверь нарисуем дугу
        if (this.wall.getType() == MaterialKinds.DOOR) {
          for (ShapeInfo arc : this.wall.getArcs()) {
            if (arc != null) {
              // Arcs on the IN_LINE layer use the thin inLinePaint; all others use doorPaint.
              canvas.drawArc(arc.getBounds(), arc.getOuterSize(), arc.getInnerSize(), false, arc.getLineType() == LineLayer.IN_LINE ? inLinePaint : doorPaint);
            }
          }
        } else if (this.wall.getType() == MaterialKinds.WINDOW) {
          //если это окно нарисуем прямоугольник
          for (ShapeInfo arc : this.wall.getArcs()) {
            // A window draws each non-null arc's bounds as a rectangle in the thin paint.
            if (arc != null && arc.getBounds() != null) canvas.drawRect(arc.getBounds(), inLinePaint);
          }
        }
        if (!pathValid) {
          for (Point3 lockPoint : (ArrayList<Point3>) this.wall.getPoints()) {
            // Straight walls use the rounded coordinates. The first point of an empty path starts
            // it and later points extend it with lines.
            float x = lockPoint.getRoundedX();
            float y = lockPoint.getRoundedY();
            if (wallPath.isEmpty())  wallPath.moveTo(x,y);
            else wallPath.lineTo(x, y);
          }
        }

      }
      // Closing the contour and clearing the segment's dirty flag only after a rebuild lets later
      // frames reuse wallPath unchanged.
      if (!pathValid) {
        wallPath.close();
        pathValid = true;
        this.wall.setDirty(false);
      }
      // Plain walls always get the background fill. Doors, windows and racks get it only while the
      // active background colour is set.
      if (pathValid) {
        if (this.wall.getType() != MaterialKinds.WALL && getActiveColorBackground())
          canvas.drawPath(wallPath, backgroundPaint);
        else if (this.wall.getType() == MaterialKinds.WALL) canvas.drawPath(wallPath, backgroundPaint);
      }

      //draw wall internal lines
      for (LineSegment arc : (ArrayList<LineSegment>) this.wall.getLines()) {
        // Each line is drawn from its end to its start with coordinates passed through
        // roundToFloat with 4. IN_LINE lines use the thin paint.
        canvas.drawLine(GeometryUtils.roundToFloat(arc.getEnd().getFloatX(),4),GeometryUtils.roundToFloat(arc.getEnd().getFloatY(),4), GeometryUtils.roundToFloat(arc.getStart().getFloatX(),4),GeometryUtils.roundToFloat(arc.getStart().getFloatY(),4), arc.getType() == LineLayer.IN_LINE ? inLinePaint : doorPaint);
      }

      // rhombuses at the linked ends of an inactive wall
      if (shouldDrawRhombus()) {
        if (drawStartRhombus) {
          drawSegments(canvas, startRhombusPoints, startRhombusPath, true);
        }
        if (drawEndRhombus) {
          drawSegments(canvas, endRhombusPoints, endRhombusPath, true);
        }
      }


      if (getActiveColorBackground() || isActive()) {//для выделенных стен и стен в режиме редактирования
        // The ends are converted with toRelative, the same conversion setScale uses for the
        // rhombus positions.
        Point3 startRel = this.wall.toRelative(this.wall.getStart());
        Point3 endRel = this.wall.toRelative(this.wall.getEnd());

        //рисуем само тело стены
        if (this.wall.getCurveAngle() == 0) {
          // A straight wall's body is a single line, in alternatePaint when setScale found the
          // bearing on a 45-degree multiple.
          canvas.drawLine(startRel.getFloatX(), startRel.getFloatY(), endRel.getFloatX(), endRel.getFloatY(), useAlternateLine ? alternatePaint : linePaint);
        } else {

          // A curved wall's body is its body arc in arcPaint. The alternate line is added as a
          // chord between the ends.
          canvas.drawArc(this.wall.getBodyArc().getBounds(), this.wall.getBodyArc().getOuterSize(), this.wall.getBodyArc().getInnerSize(), false, this.arcPaint);
          if (useAlternateLine) canvas.drawLine(startRel.getFloatX(), startRel.getFloatY(), endRel.getFloatX(), endRel.getFloatY(), alternatePaint);
        }
        //рисуем маркер простенка
        Point3 mid = GeometryUtils.midpoint(startRel, endRel);
        // The two diagonals, each spanning markerSize on either side, form an X at the midpoint of
        // the ends.
        canvas.drawLine(mid.getFloatX() - markerSize, mid.getFloatY() - markerSize, mid.getFloatX() + markerSize, mid.getFloatY() + markerSize, linePaint);
        canvas.drawLine(mid.getFloatX() - markerSize, mid.getFloatY() + markerSize, mid.getFloatX() + markerSize, mid.getFloatY() - markerSize, linePaint);

        if (isActive()) {
          // An end is filled when its joined list has more than one entry (racks excluded) or its
          // rhombus flag is already set. Otherwise buildRhombus leaves the path empty and only the
          // outline is drawn.
          boolean flagDraw = this.wall.getType() != MaterialKinds.RACK && this.wall.getJoinedWalls().get(this.wall.getStart()) != null && ((ArrayList) this.wall.getJoinedWalls().get(this.wall.getStart())).size() > 1 ? true : false;
          flagDraw = flagDraw ? true : this.drawStartRhombus;
          buildRhombus(this.startRhombusPoints, this.wall.toRelative(this.wall.getStart()), this.startRhombusPath, flagDraw);
          drawSegments(canvas, this.startRhombusPoints, this.startRhombusPath, flagDraw);
          // проверка для второго конца
          flagDraw = this.wall.getType() != MaterialKinds.RACK && this.wall.getJoinedWalls().get(this.wall.getEnd()) != null && ((ArrayList) this.wall.getJoinedWalls().get(this.wall.getEnd())).size() > 1 ? true : false;
          flagDraw = flagDraw ? true : this.drawEndRhombus;
          buildRhombus(this.endRhombusPoints, this.wall.toRelative(this.wall.getEnd()), this.endRhombusPath, flagDraw);
          drawSegments(canvas, this.endRhombusPoints, this.endRhombusPath, flagDraw);
        }
        if (markerMoved) {
          // The larger parent dimension in wall units, so guides cross the whole editor. The
          // parent must be a WallEditorView or the cast throws into the catch below.
          int dist = (int) (Math.max(((WallEditorView) this.getParent()).getHeight(), ((WallEditorView) this.getParent()).getWidth()) / this.getScale());
          // An end gets a horizontal guide when some neighbour point has the same y. It qualifies
          // if the wall is new (id 0) or its marker covers it: FIRST for the start, SECOND for the
          // end, MIDDLE for both. The vertical checks below do the same with x.
          if ((this.wall.getDbId() == 0 || MarkerType.FIRST == this.wall.getMarkerType() || MarkerType.MIDDLE == this.wall.getMarkerType()) && hasHorizontalWall(startRel))
            canvas.drawLine(-1 * dist, startRel.getFloatY(), dist, startRel.getFloatY(), markerPaint);
          if ((this.wall.getDbId() == 0 || MarkerType.SECOND == this.wall.getMarkerType() || MarkerType.MIDDLE == this.wall.getMarkerType()) && hasHorizontalWall(endRel))
            canvas.drawLine(-1 * dist, endRel.getFloatY(), dist, endRel.getFloatY(), markerPaint);
          if ((this.wall.getDbId() == 0 || MarkerType.FIRST == this.wall.getMarkerType() || MarkerType.MIDDLE == this.wall.getMarkerType()) && hasVerticalWall(startRel))
            canvas.drawLine(startRel.getFloatX(), -1 * dist, startRel.getFloatX(), dist, markerPaint);
          if ((this.wall.getDbId() == 0 || MarkerType.SECOND == this.wall.getMarkerType() || MarkerType.MIDDLE == this.wall.getMarkerType()) && hasVerticalWall(endRel))
            canvas.drawLine(endRel.getFloatX(), -1 * dist, endRel.getFloatX(), dist, markerPaint);
          // The absolute bearing in degrees is rounded to 1 decimal, so −45 counts as 45. Only
          // exact values 0, 45, 90, 135 and 180 draw a guide between two points dividePoint
          // derives from the ends and dist.
          float kAngle = (float) GeometryUtils.roundTo(Math.toDegrees(Math.abs(GeometryUtils.bearing(this.wall.getStart(), this.wall.getEnd()))), 1);
          for (float b : new float[]{0, 45f, 90f, 135f, 180f}) {
            if (b == kAngle) {
              Point3 start = GeometryUtils.dividePoint(startRel, endRel, dist);
              Point3 end = GeometryUtils.dividePoint(endRel, startRel, dist);
              canvas.drawLine(end.getFloatX(), end.getFloatY(), start.getFloatX(), start.getFloatY(), markerPaint);
              break;
            }
          }
        }
      }

    } catch (Exception ex) {
      // Any exception while drawing, including an unknown type or a wrong parent type, only prints
      // its message. Whatever was drawn before it stays on the canvas.
      System.out.println("+++++ Draw Exception "+ex.getMessage());
    }
  }
//========================================================================
  private Drawer createDrawer(MaterialKinds type) {
    Drawer drawer;
    // Any type outside the four cases throws IllegalArgumentException, and a null type makes the
    // enum switch throw NullPointerException.
    switch (type) {
      case WALL:
        drawer = new WallDrawer();
        break;
      case DOOR:
        drawer = new DoorDrawer();
        break;
      case WINDOW:
        drawer = new WindowDrawer();
        break;
      case RACK:
        drawer = new RackDrawer();
        break;
      default:
        throw new IllegalArgumentException("Unknown type: " + type);
    }

    return drawer;
  }
//========================================================================
  private void buildRhombus(ArrayList<Segment> points, Point3 point, Path path, boolean fillPath) {
    // Old geometry is cleared first. The four sides go to the corners markerSize left, above,
    // right and below the point. Example: point (10, 10) with markerSize 2 gives corners (8, 10),
    // (10, 8), (12, 10) and (10, 12).
    points.clear();
    path.reset();

    points.add(new Segment(point.getFloatX() - markerSize, point.getFloatY(),
            point.getFloatX(), point.getFloatY() - markerSize));
    points.add(new Segment(point.getFloatX(), point.getFloatY() - markerSize,
            point.getFloatX() + markerSize, point.getFloatY()));
    points.add(new Segment(point.getFloatX() + markerSize, point.getFloatY(),
            point.getFloatX(), point.getFloatY() + markerSize));
    points.add(new Segment(point.getFloatX(), point.getFloatY() + markerSize,
            point.getFloatX() - markerSize, point.getFloatY()));

    // The path is left open. With linePaint's fill style, drawPath still fills it as a closed
    // diamond.
    if (fillPath) {
      path.moveTo(point.getFloatX() - markerSize, point.getFloatY());
      path.lineTo(point.getFloatX(), point.getFloatY() - markerSize);
      path.lineTo(point.getFloatX() + markerSize, point.getFloatY());
      path.lineTo(point.getFloatX(), point.getFloatY() + markerSize);
    }

  }
//========================================================================
  /**
   * Does at least one other wall fall on the same horizontal level.
   *
   * @return has Horizontal Wall
   */
  private boolean hasHorizontalWall(Point3 point) {
    // Only y is compared: a neighbour matches when roundToFloat of the absolute difference with 3
    // gives 0. A null or empty neighbour list gives false.
    if (this.wall != null && this.wall.getNeighbors() != null && !this.wall.getNeighbors().isEmpty()) {
      for (Point3 neighbor : this.wall.getNeighbors()) {
        if (GeometryUtils.roundToFloat((Math.abs(neighbor.getFloatY() - point.getFloatY()))
                , 3) == 0) return true;
      }
    }
    return false;
  }
//========================================================================
  /**
   * Does at least one other wall fall on the same vertical level.
   *
   * @return has Vertical Wall
   */
  private boolean hasVerticalWall(Point3 point) {
    // Same test as hasHorizontalWall, applied to the x coordinate.
    if (this.wall != null && this.wall.getNeighbors() != null && !this.wall.getNeighbors().isEmpty()) {
      for (Point3 neighbor : this.wall.getNeighbors()) {
        if (GeometryUtils.roundToFloat((Math.abs(neighbor.getFloatX() - point.getFloatX()))
                , 3) == 0) return true;
      }
    }
    return false;
  }
//========================================================================
  /**
   * Sets the background color and remembers whether the active color is used.
   */
  private void setPaintColor(Paint paint, boolean isActiveColor) {
    // The flag is recorded even when paint is null, so getActiveColorBackground always follows the
    // last call.
    this.activeColorBackground = isActiveColor;
    if (paint != null)
      if (isActiveColor) {
        paint.setColor(viewContext.getColor(ResourceIds.resourceIdG));
      } else paint.setColor(viewContext.getColor(ResourceIds.resourceIdJ));
  }
//========================================================================
  private void setActualWallViews(List<WallView> walls) {
    this.actualWallViews = walls;
  }
//========================================================================
  private void setColorLine(Paint paint) {
    if (paint != null) paint.setColor(viewContext.getColor(ResourceIds.resourceIdK));
  }
//========================================================================
/**
 * Does at least one other wall stands in the same place
 *
 * @return has walls
 */
public boolean hasWallsAt(MarkerType positionType) {

  // MIDDLE always counts as joined, and any type other than FIRST and SECOND, including NOMARKER,
  // gives false. A null type makes the switch throw.
  switch (positionType) {
    case MIDDLE:
      return true;
    case FIRST:
      return hasFirstWalls;
    case SECOND:
      return hasSecondWalls;
    default:
      return false;
  }
}
//========================================================================
  public MarkerView getMarker(MarkerType type) {
    // Returns null for any other type, and for all types before setMarkers has run.
    if (type == MarkerType.MIDDLE) return this.middleMarker;
    else if (type == MarkerType.FIRST) return this.firstMarker;
    else if (type == MarkerType.SECOND) return this.secondMarker;
    return null;
  }
//========================================================================

  public boolean getActiveColorBackground() {
    return activeColorBackground;
  }
//========================================================================

  public List<WallView> getActualWallViews() {
    return actualWallViews;
  }
//========================================================================

  boolean getIsDrawEndRhombus() {
    return this.drawEndRhombus;
  }
//========================================================================

  boolean getIsDrawStartRhombus() {
    return this.drawStartRhombus;
  }
//========================================================================

  /**
   * @return the lenWall
   */
  public float getLenWall() {
    return this.lenWall;
  }
//========================================================================

  boolean getMarkerMoved() {
    return this.markerMoved;
  }
//========================================================================

  public MarkerPoints getMarkerPoints() {
    return markerPoints;
  }
//========================================================================

  /**
   * point of join for the next wall
   *
   * @return the pointOfJoin
   */
  public Point3 getPointOfJoin() {
    return this.pointOfJoin;
  }
//========================================================================

  /**
   * @return the rotationAngle
   */
  public float getRotate() {
    return rotationAngle;
  }
//========================================================================

  /**
   * @return scale
   */
  public float getScale() {
    return this.scale;
  }
//========================================================================

  /**
   * Gets the current status of the view
   *
   * @return TouchStatus
   */
  public TouchStatus getStatusView() {
    // Paired with the synchronized setStatusView so readers on other threads see the latest
    // status.
    synchronized (this) {
      return status;
    }
  }
//========================================================================
  public WallSegment getWall() {
    return wall;
  }
//========================================================================

  public float getWallX() {
    return this.wall.getStartX();
  }

  public float getWallY() {
    return this.wall.getStartY();
  }
//========================================================================

  public Context getmContext() {
    return viewContext;
  }
//========================================================================

  /**
   * @return the active
   */
  public boolean isActive() {
    return this.active;
  }
//========================================================================

  public boolean isNewAttachedFirst() {
    return newAttachedFirst;
  }

  public boolean isNewAttachedSecond() {
    return newAttachedSecond;
  }

//========================================================================

  public boolean shouldDrawRhombus() {
    // Active walls draw their rhombuses in drawWall's active branch instead, so this is false
    // while active.
    return !this.active && (this.drawStartRhombus || this.drawEndRhombus);
  }
//========================================================================

  /**
   * Set scaling
   *
   * @param scale
   */
  public void setScale(float scale) {

    this.scale = scale;
    // Each width is converted from dp to pixels and divided by scale because drawWall scales the
    // canvas by the same factor. Example: if 1 dp is 2 px and scale is 2, doorPaint gets 2 / 2 = 1
    // unit.
    doorPaint.setStrokeWidth((float) AppUtils.dpToPx(this.getContext(), lineWidth) / this.scale);
    inLinePaint.setStrokeWidth((float) AppUtils.dpToPx(this.getContext(), thinLineWidth) / this.scale);
    markerPaint.setStrokeWidth((float) AppUtils.dpToPx(this.getContext(), thinLineWidth / 1) / this.scale);
    linePaint.setStrokeWidth(AppUtils.dpToPx(this.getContext(), lineWidth / 2) / this.scale);
    alternatePaint.setStrokeWidth(AppUtils.dpToPx(this.getContext(), lineWidth / 2) / this.scale);
    arcPaint.setStrokeWidth(AppUtils.dpToPx(this.getContext(), lineWidth / 2) / this.scale);

    if (this.isActive()) {
      // The bearing is made absolute and then truncated to int, so 44.9 degrees counts as 44 and
      // not 45.
      int kAngle = (int) Math.abs(GeometryUtils.toDegrees(GeometryUtils.bearing(this.wall.getStart(), this.wall.getEnd())));
      useAlternateLine = kAngle == 0 || kAngle == 45 || kAngle == 90 || kAngle == 135 || kAngle == 180 ? true : false;
      Point3 startRel = this.wall.toRelative(this.wall.getStart());
      Point3 endRel = this.wall.toRelative(this.wall.getEnd());

      // For an active wall the join point becomes the midpoint of its converted ends.
      joinPoint = GeometryUtils.midpoint(startRel, endRel);

    }
    // Must come before the buildRhombus calls below, which size the diamonds from it.
    markerSize = (float) AppUtils.dpToPx(this.getContext(), 5) / this.scale;
    if (drawStartRhombus)
      buildRhombus(startRhombusPoints, this.wall.toRelative(this.wall.getStart()), startRhombusPath, this.drawStartRhombus);
    if (drawEndRhombus)
      buildRhombus(endRhombusPoints, this.wall.toRelative(this.wall.getEnd()), endRhombusPath, this.drawEndRhombus);


    // Requests a redraw so the new widths and geometry show.
    this.invalidate();
  }
//========================================================================

  /**
   * set new length due to changed scale point
   *
   * @param lenWall
   */
  public void setLenWall(float lenWall) {
    this.lenWall = lenWall;
  }
//========================================================================

  /**
   * This method defines the behavior of the view on its own and
   * invalidate() and is essentially one of the main methods that are responsible for drawing.
   *
   * @param canvas Canvas
   */
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawWall(canvas);
  }
//========================================================================
  //========================================================================

  /**
   * Binding of external markers to the current view
   *
   * @param first
   * @param second
   * @param middle
   */
  public void setMarkers(MarkerView first, MarkerView second, MarkerView middle) {
    // Each marker gets the other two as references, so all three arguments must be non-null.
    this.firstMarker = first;
    this.firstMarker.setReferenceMarker(new MarkerView[]{second, middle});
    this.secondMarker = second;
    this.secondMarker.setReferenceMarker(new MarkerView[]{first, middle});
    this.middleMarker = middle;
    this.middleMarker.setReferenceMarker(new MarkerView[]{first, second});
  }
//========================================================================

  /**
   * set the availability of walls at the ends
   *
   * @param hasWalls     availability flag
   * @param positionType pozition market
   */
  public void setHasWalls(boolean hasWalls, MarkerType positionType) {
    // MIDDLE and any other type leave both flags untouched.
    switch (positionType) {
      case FIRST:
        hasFirstWalls = hasWalls;
        break;
      case SECOND:
        hasSecondWalls = hasWalls;
        break;
    }
  }
//========================================================================

  public void setActive(boolean active) {
    // Deactivating resets the segment's marker type to NOMARKER. Activating recomputes both end
    // flags from whether the joined map has a key at that end, where even an empty list counts.
    this.active = active;
    if (!active) this.wall.setMarkerType(MarkerType.NOMARKER);
    else {
      hasFirstWalls = this.wall.getJoinedWalls().containsKey(this.wall.getStart());
      hasSecondWalls = this.wall.getJoinedWalls().containsKey(this.wall.getEnd());
    }
    // The host receives the wall while active and null otherwise.
    planEditor.getHost().addWall(this.active ? this.wall : null);
    // Activating needs a WallEditorView parent; deactivating swaps in a fresh empty list.
    if (this.active) setActualWallViews(((WallEditorView) this.getParent()).getVisibilityWallViews());
    else setActualWallViews(new ArrayList<>());
  }
//========================================================================

  /**
   * set Color Background
   *
   * @param isActive
   */
  public void setActiveColorBackground(boolean isActive) {
    // Turning the background off also clears both rhombus flags, so shouldDrawRhombus becomes
    // false.
    setPaintColor(backgroundPaint, isActive);
    if (!isActive) {
      drawStartRhombus = drawEndRhombus = false;
    }
  }
//========================================================================

  void handleTouch(boolean markerMoved, Point3 point, MarkerType distanceType) {
    // The first moved call stores the touch point for this marker. Later calls measure the offset
    // in dp and switch to MOVE once x or y has moved at least 1 dp, or 10 dp below scale 0.5.
    // Example: at scale 1 with 2 px per dp, a move of 3 px is 1.5 dp, so MOVE is set.
    this.markerMoved = markerMoved;
    if (markerMoved) {
      if (this.status == WallView.TouchStatus.WAIT_LONG_TAP) {
        if (!touchPoints.containsKey(distanceType)) {
          Point3 p = new Point3(point.getX(), point.getY());
          touchPoints.put(distanceType, p);
        } else {
          float start = (float) 1;
          if (this.getScale() < 0.5) start = 10;
          Point3 pStart = (Point3) touchPoints.get(distanceType);
          double dx = Math.abs(pStart.getX() - point.getX());
          double dy = Math.abs(pStart.getY() - point.getY());
          dx = AppUtils.pxToDp(this.getmContext(), (float) dx);
          dy = AppUtils.pxToDp(this.getmContext(), (float) dy);

          if (dx >= start || dy >= start) {
            this.setStatusView(TouchStatus.MOVE);
            // After the switch, entries matched by EntrySegmentPredicate for this marker are
            // removed from the stored points.
            touchPoints.entrySet().removeIf(new EntrySegmentPredicate(distanceType));

          }
        }
      }

    } else {
      // A release clears every stored point, but only when this marker had one.
      if (touchPoints.containsKey(distanceType))
        touchPoints.clear();
    }
  }
//========================================================================

  public void setNewAttachedFirst(boolean isNewAttach) {
    this.newAttachedFirst = isNewAttach;
  }
//========================================================================

  public void setNewAttachedSecond(boolean isNewAttach) {
    this.newAttachedSecond = isNewAttach;
  }
//========================================================================

  public void setDrawEndRhombus(boolean draw) {
    this.drawEndRhombus = draw;
  }
//========================================================================
  /**
   * sets whether the start rhombus is drawn
   *
   * @param draw
   */
  public void setDrawStartRhombus(boolean draw) {
    this.drawStartRhombus = draw;
  }
//========================================================================

  /**
   * set markers for move
   *
   * @param points
   */
  public void setMarkerPoints(MarkerPoints points) {
    this.markerPoints = points;
  }
//========================================================================
  /**
   * point of join for the next wall
   *
   * @param pointOfJoin
   */
  public void setPointOfJoin(Point3 pointOfJoin) {
    // null clears the join point; any other value is stored as a new Point3 with the same
    // coordinates.
    if (pointOfJoin == null) this.pointOfJoin = null;
    else this.pointOfJoin = new Point3(pointOfJoin.getX(), pointOfJoin.getY());
  }
  //========================================================================

  @Override
  public void setRotation(float rotate) {
    // Storing the angle first keeps getRotate equal to the rotation passed to the View.
    this.rotationAngle = rotate;
    super.setRotation(this.rotationAngle);
  }
//========================================================================

  /**
   * Устанавливает статус воью
   *
   * @param status
   */
  public void setStatusView(TouchStatus status) {
    // Synchronized together with getStatusView, so a status change is seen by readers on other
    // threads.
    synchronized (this) {
      this.status = status;
    }
  }
//========================================================================


}
