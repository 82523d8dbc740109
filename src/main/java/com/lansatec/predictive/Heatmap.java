/*
 * Predicts a signal-strength grid over a floor plan through native calls and turns it into
 * per-cell points or a file of values. initMap must run first: it picks the cell size and creates
 * the native map, and runPrediction does nothing while mapPointer is 0. predict then sets native
 * options, adds every wall and handles each qualifying scan reading in turn; each reading runs the
 * native model, fetches the grid, shrinks it to at most 500000 values and stores it. Readings
 * share results, storedCount, rows, columns and cellSize. cancel may come from another thread and
 * is seen through volatile flags.
 */
package com.lansatec.predictive;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** @noinspection JniMissingFunction*/
public class Heatmap
{
  /**
   * Raised only around the native startInvestigate call, so cancel and CancelWatcher know when
   * cancelInvestigate can interrupt it.
   */
  volatile boolean investigating = false;
  /**
   * Nothing here resets this after cancel sets it, so every later reading on this instance clears
   * results and stops.
   */
  private volatile boolean cancelled = false;
  private final int defaultReflections = 5;
  private final int maxCells = 7000000;
  private final int areaScale = 15000;
  private final float minCellSize = 0.01f;
  /**
   * Holds DataPointCalculatedCompact items, one per positive cell of the first reading; later
   * readings fill slots of the same items by position.
   */
  ArrayList results = new ArrayList();
  boolean outOfMemory = false;
  /**
   * Size of results after the last reading; zero makes the next reading create items instead of
   * updating them.
   */
  int storedCount=0;
  int rows = 0;
  int columns = 0;
  private float cellSize = 0.05f;
  /**
   * -1 means no grid has been shrunk yet; downsample saves the original size here so cellSize is
   * enlarged only once.
   */
  private float savedCellSize = -1f;

  private int reflectionLevel = 1;
  private int lfMode = 2;
  private boolean hasLongWalls = false;
  private int pointOptimizeLevel = 3;
  private int pointOptimizeDepth = 4;
  private PredictiveLoader environment;
  /**
   * Set by computeCellSize in map units; stays 0 when there are no obstacles.
   */
  private float optimizeRadius;
  private ArrayList obstacles;
  private ArrayList scans;
  private boolean optimize;
  private int layerCount;
  long mapPointer;
  private String outputPath;

  private native long createMap(float width, float height, float cellSize);
  private native long setLfFunc(long mapPointer, int mode);
  private native void setReflactoinLevel(long mapPointer, int level);
  private native void setWallOptimize(long mapPointer, boolean include);
  private native void addWall(long mapPointer, float xMin, float yMin, float xMax, float yMax, float dy, float dx, float bound, float minus, float reflection);
  private native void optimazeMapPredict(long mapPointer, float power, float[] routerCoords, int routerCount);
  private native float[] getMap(long mapPointer, Heatmap.DataMap dataMap);
  private native void startInvestigate(long mapPointer, float x, float y, float frequency, float sidXX);
  final native void cancelInvestigate(long mapPointer);
  private native void setDefaultChart(long mapPointer, int angle, float length);
  private native void clearPredict(long mapPointer);
  private native void freeContext(long mapPointer);
  private native void freeMap(long pointer);
  private native void setPointOptimize(long mapPointer, int distribution, int minDepth);

  /**
   * Loading the same library again in one process has no further effect, so several instances can
   * be built.
   */
  public Heatmap(PredictiveLoader environment, ArrayList obstacles, ArrayList scans, boolean optimize) {
    this.environment = environment;
    this.obstacles = obstacles;
    this.scans = scans;
    this.optimize = optimize;
    mapPointer = 0L;

    System.loadLibrary("predictive");
    cancelled = false;
  }

  @Override
  public void finalize() {}

  /**
   * A cellSize of -1 asks for an automatic size. Only the first call acts; later calls keep the
   * existing native map. One cell is added to each side, leaving room for the half-cell offset
   * later added to wall and device coordinates.
   */
  public void initMap(float width, float height, float cellSize, int layerCount)
  {
    this.layerCount = layerCount;
    if (mapPointer == 0L) {
      if (cellSize == -1.0F){
        computeCellSize(width,height);
        float scale = 1;
        // Example: 100 x 80 at 0.05 is 2000 x 1600 = 3,200,000 cells; with 2 layers that is
        // 6,400,000, above 6,000,000, so the cell size doubles to 0.1.
        long cells = (long)((double)(width/this.cellSize) * (height/this.cellSize) * layerCount);
        if (cells > 10000000L) { scale = 3; }
        else if (cells > 6000000L){ scale = 2; }
        this.cellSize *= scale;
        this.cellSize = GeometryUtils.roundToFloat(this.cellSize, 2);
      } else{ this.cellSize = cellSize; }
      this.mapPointer = createMap(width + this.cellSize, height + this.cellSize, this.cellSize);
    }
  }

  /**
   * Starts from the size that splits the area into about areaScale cells, then shrinks to the
   * finest wall: a third of each wall or rack thickness, 0.05 for other kinds. With no obstacles
   * it returns at once, leaving cellSize, optimizeRadius and hasLongWalls unchanged.
   */
  private void computeCellSize(float width, float height)
  {
    if(obstacles.isEmpty()) { return; }
    float mapArea = width * height;
    // Example: 100 x 80 = 8000; sqrt(8000 / 15000) is about 0.73 before rounding.
    cellSize = (float)GeometryUtils.roundTo(Math.sqrt(mapArea / areaScale), 2);
    double wallLength = 0;
    for (Iterator it = obstacles.iterator(); it.hasNext(); ) {
      WallSegment wall = (WallSegment)it.next();
      float ratio = wall.getScale();
      wallLength += Math.sqrt(Math.pow((wall.getStart().getFloatX() / ratio - wall.getEnd().getFloatX() / ratio), 2.0D) + Math.pow((wall.getStart().getFloatY() / ratio - wall.getEnd().getFloatY() / ratio), 2.0D));
      float wallCell = (wall.getType() == MaterialKinds.WALL || wall.getType() == MaterialKinds.RACK ? wall.getWidth() / ratio / 3.0F : 0.05F);
      wallCell = GeometryUtils.roundToFloat(wallCell, 2);
      if (wallCell < cellSize) { cellSize = wallCell; }
    }

    if (cellSize < minCellSize) {
      cellSize = minCellSize;
    }
    // If the cell count would pass 7,000,000, the size is raised to sqrt(area / 7,000,000), but
    // not below 0.01.
    float zoneArea = mapArea / (cellSize * cellSize);
    if (zoneArea > 7000000f) {
      cellSize = (float)Math.max(GeometryUtils.roundTo(Math.sqrt(mapArea / 7000000f), 2), 0.009999999776482582D);
      zoneArea = mapArea / (cellSize * cellSize);
    }

    // About 4% of the grid's side in cells, times the cell size. Example: 8000 at 0.1 is 800,000
    // cells, sqrt about 894, times 0.04 is 35.8, rounded to 36, giving 3.6.
    optimizeRadius = ((int)GeometryUtils.roundTo(Math.sqrt(zoneArea) * 0.040000000000000001D, 0) * cellSize);
    // True when total wall length exceeds 2000 cells; runPrediction then turns wall optimization
    // off.
    hasLongWalls = wallLength / cellSize > 2000.0F;
  }

  /**
   * A router counts when its channel is above 0 and, unless includeActive is set, it is active; of
   * its entries only non-null ones count, and without includeActive only hidden ones.
   * countScanReadings uses the same filter, so current runs from 0 to readings-1 and serves as
   * each reading's id.
   */
  private void processScans(boolean includeActive) {
    ArrayList boundaries = new ArrayList();
    float[] boundaryCoords = new float[0];

    if (optimize) {
      for (Iterator it = scans.iterator(); it.hasNext(); ) {
        RouterInfo device = (RouterInfo)it.next();

        boolean visible = device.getChannel() > 0;
        if ((visible) && ((includeActive) || (device.isActive()))) {
          boundaries.add(new Point3(device.getDiagramXUnscaled(), device.getDiagramYUnscaled()));
        }
      }

      // Packed as x, y pairs moved to cell centers; without optimize the array stays empty and is
      // still passed on.
      boundaryCoords = new float[boundaries.size() * 2];

      int i = 0;
      for (Iterator it = boundaries.iterator(); it.hasNext(); ) {
        Point3 boundary = (Point3)it.next();

        boundaryCoords[(i * 2)] = (boundary.getFloatX() + cellSize / 2.0F);
        boundaryCoords[(i * 2 + 1)] = (boundary.getFloatY() + cellSize / 2.0F);
        i++;
      }
    }

    int readings = countScanReadings(includeActive);
    int current = -1;

    for (Iterator it = scans.iterator(); it.hasNext(); ) {
      RouterInfo router = (RouterInfo)it.next();
      boolean visible = router.getChannel() > 0;
      if ((visible) && ((includeActive) || (router.isActive()))) {
        Object entries = router.getScanResults();
        for (Iterator entryIt = ((ArrayList)entries).iterator(); entryIt.hasNext(); ) {
          RouterInfo.ScanResult entry = (RouterInfo.ScanResult)entryIt.next();
          if ((entry != null) && ((includeActive) || (entry.isHidden()))) {
            current++;
            environment.getHost().setViewSize(readings, current);
            processReading(router, entry, boundaryCoords, current);
          }
        }
      }
    }
  }

  public int countScanReadings(boolean includeActive)
  {
    int total = 0;
    for (Iterator it = scans.iterator(); it.hasNext(); ) {
      RouterInfo router = (RouterInfo)it.next();
      boolean visible = router.getChannel() > 0;
      if ((visible) && ((includeActive) || (router.isActive()))) {
        ArrayList entries = router.getScanResults();
        for (Iterator entryIt = entries.iterator(); entryIt.hasNext(); ) {
          RouterInfo.ScanResult entry = (RouterInfo.ScanResult)entryIt.next();
          if ((entry != null) && ((includeActive) || (entry.isHidden()))) {
            total++;
          }
        }
      }
    }
    return total;
  }

  /**
   * Keeps the top-left value of each kernelSize block; target cells with no source cell hold 2000.
   * Returns null if a source index falls outside map, and resets rows and columns to the target
   * grid.
   */
  public float[] downsample(float[] map, int oldWidth, int oldHeight, int kernelSize)
  {
    // A kernel as large as a side is cut to the shorter side.
    if ((kernelSize >= oldHeight) || (kernelSize >= oldWidth)) {
      kernelSize = Math.min(oldWidth, oldHeight);
    }
    // Example: 0.05 with kernel 3 becomes 0.15; later readings reuse that size.
    if (savedCellSize == -1.0F) {
      savedCellSize = cellSize;
      cellSize *= kernelSize;
      cellSize = GeometryUtils.roundToFloat(cellSize, 2);
    }

    // grow the target grid until it covers the whole zone
    float newWidth = oldWidth / kernelSize;
    // oldWidth / kernelSize is integer division; columns are added until (newWidth - 1) cells span
    // past the zone width from getScaleZonePx.
    while (environment.getScaleZonePx() >= (int)(newWidth - 1f) * cellSize){ newWidth += 1f; }

    float newHeight = oldHeight / kernelSize;
    while (environment.getScaleZoneRatio() >= (int)(newHeight - 1f) * cellSize){ newHeight += 1f; }

    int targetedWidth = (int)newWidth;
    int targetedHeight = (int)newHeight;
    float[] newImage = new float[targetedWidth * targetedHeight];

    int radius = 2;

    for (int i = 0; i < newImage.length; i++) { newImage[i] = 2000.0F; }
    for (int y = 0; y < newHeight; y++) {
      for (int x = 0; x < newWidth; x++) {
        int ySrc = y * kernelSize;
        int xSrc = x * kernelSize;
        if ((ySrc >= oldHeight) || (xSrc >= oldWidth)) {
          continue;
        }
        int newIndex = x + y * targetedWidth;
        int oldIndex = xSrc + ySrc * oldWidth;
        try { newImage[newIndex] = map[oldIndex]; }
        catch (Exception e) { return null; }
      }
    }
    columns = ((int)newWidth);
    rows = ((int)newHeight);
    return newImage;
  }

  /**
   * Runs one reading through the native model and merges its grid into results; cancellation or
   * failure clears results. The finally block always frees the native grid, resets the prediction
   * and records storedCount.
   */
  private void processReading(RouterInfo device, RouterInfo.ScanResult entry, float[] optimizeCoords, int id) {
    if (isCancelled("addRouter")) {
      results.clear(); return;
    }
    long start = System.nanoTime();
    DataMap dataMap = new DataMap();
    try {
      int freq = entry.getFrequency();
      // Strength 1 sets a default chart, with the angle converted from radians to whole degrees.
      if (device.getStrength() == 1) { setDefaultChart(mapPointer, (int)(device.getAngle() * 57.29577951308232D), 0.5F); }
      float deviceX = device.getDiagramXUnscaled() + cellSize / 2.0f;
      float deviceY = device.getDiagramYUnscaled() + cellSize / 2.0f;

      // Moved to the cell center, then clamped to 0..getScaleZonePx by 0..getScaleZoneRatio.
      if (deviceX > this.environment.getScaleZonePx()) { deviceX = this.environment.getScaleZonePx(); }
      if (deviceX < 0.0F){ deviceX = 0.0F; }
      if (deviceY > this.environment.getScaleZoneRatio()) { deviceY = this.environment.getScaleZoneRatio(); }
      if (deviceY < 0.0F){ deviceY = 0.0F; }

      // Raised only while the blocking native call runs, so a cancel in that window interrupts it.
      investigating = true;
      startInvestigate(mapPointer, deviceX, deviceY, freq, 20.0F);
      investigating = false;

      // A cancelled run still fetches the map, where the next check drops it.
      if (isCancelled("startInvestigate")) {
        results.clear();
      }
      long end = System.nanoTime();

      if (optimize) {
        optimazeMapPredict(mapPointer, optimizeRadius, optimizeCoords, optimizeCoords.length);
      }

      float[] map = getMap(mapPointer, dataMap);
      if (isCancelled("getMap")) { results.clear(); map = null;}

      if (map == null) { return; }

      // shrink the grid until it holds at most 500000 values
      int kernelSize = 1;
      // Example: 2000 x 1500 with one layer is 3,000,000 values; kernel 2 gives 750,000, kernel 3
      // gives 666 x 500 = 333,000, which fits.
      long mapSize = (rows = dataMap.height) * (columns = dataMap.width) * layerCount;

      while (mapSize > 500000L){
        kernelSize++;
        columns = (dataMap.width / kernelSize);
        rows = (dataMap.height / kernelSize);
        mapSize = rows * columns * layerCount;
      }

      float[] undersample = null;
      if (kernelSize > 1){
        long start2 = System.nanoTime();
        undersample = downsample(map, dataMap.width, dataMap.height, kernelSize);
        if (undersample == null) { results.clear(); return; }
      }
      // With a non-empty path the values are appended to the file one per line and results is left
      // untouched.
      if (outputPath.trim().length() > 0){
        long start2 = System.nanoTime();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath, true))) {
          int maxPoints = kernelSize > 1 ? undersample.length : map.length;
          for (int m = 0; m < maxPoints; m++) {
            writer.write(String.valueOf(kernelSize > 1 ? undersample[m] : map[m]));
            writer.newLine();
          }
          writer.flush();
          writer.close();
        }
        catch (IOException e) { e.printStackTrace(); }
      } else
      {
        // Counts only cells with a positive value, so later readings must yield the same positive
        // cells in the same order to reach the right items.
        int iUnscaled = -1;
        for (int h = 0; h < rows; h++) {
          if (isCancelled("addRouter h level")){
            results.clear();
            break;
          }
          for (int w = 0; w < columns; w++) {
            float signal = kernelSize > 1 ? undersample[(w + h * columns)] : map[(w + h * columns)];
            if (signal > 0.0F){
              // Example: radius 30 and value 80 give -50; results are kept within -96 to -10.
              signal = device.radius - signal;
              if (signal < -96f) { signal = -96f; }
              else if (signal > -10f) { signal = -10f; }
              if (isCancelled("addRouter w level")) { results.clear(); break;}
              try
              {
                DataPointCompact point = new DataPointCompact(id, signal, 0.0f);
                iUnscaled++;
                if (storedCount == 0){
                  // Uses cellSize as downsample may have enlarged it, so coordinates match the
                  // shrunk grid.
                  DataPointCalculatedCompact pointCalc = new DataPointCalculatedCompact(w * cellSize, h * cellSize, point, layerCount);
                  results.add(pointCalc);
                } else
                {
                  DataPointCalculatedCompact pointCalc = (DataPointCalculatedCompact)results.get(iUnscaled);
                  pointCalc.dataPointArrayList[id] = point;
                }
              } catch (Exception ex){
                System.out.println("-------EXCEPTION in addRouter() " + ex.getMessage());
                results.clear();
              }
            }
          }
        }
      }
    } catch (Exception exception)
    {
    } catch (OutOfMemoryError e){
      // Empties results here and, through outOfMemory, again in predict.
      results.clear();
      outOfMemory = true;
    } finally
    {
      freeMap(dataMap.pointerMass);
      clearPredict(mapPointer);
      // Lets the next reading update existing items rather than add new ones.
      storedCount = results.size();
    }
  }

  /**
   * Thickness is the segment width for walls and racks, 0.05 otherwise, divided by the scale; end
   * points are unscaled and moved by half a cell. The same thickness goes in both dy and dx, with
   * wallReflection as bound.
   */
  private void addWalls(){
    if (mapPointer == 0L) { return; }
    for (Object item : obstacles) {
      WallSegment segment = (WallSegment) item;
      float scale = segment.getScale();

      float strength = (segment.getType() == MaterialKinds.WALL || segment.getType() == MaterialKinds.RACK ? segment.getWidth() : 0.05f) / scale;
      float lengthX = segment.getStart().getFloatX() / scale + cellSize / 2.0F;
      float lengthY = segment.getStart().getFloatY() / scale + cellSize / 2.0F;
      float endX = segment.getEnd().getFloatX() / scale + cellSize / 2.0F;
      float endY = segment.getEnd().getFloatY() / scale + cellSize / 2.0F;
      addWall(mapPointer, lengthX, lengthY, endX, endY, strength, strength, wallReflection(segment), segment.getAbsorption(), segment.getReflection());
    }
  }

  /**
   * Options are set before walls and walls before readings; setLfFunc returns the pointer used
   * from then on.
   */
  private void runPrediction(boolean includeHidden){
    long start = System.nanoTime();
    if (mapPointer != 0L) {
      if (reflectionLevel > 0){ setReflactoinLevel(mapPointer, reflectionLevel); }
      mapPointer = setLfFunc(mapPointer, lfMode);
      if (optimize) {
        setPointOptimize(mapPointer, pointOptimizeLevel, pointOptimizeDepth);
        if (hasLongWalls) {
          setWallOptimize(mapPointer, false);
        }
      }
      addWalls();
      processScans(includeHidden);
    }
  }

  /**
   * Deletes the old output file first because readings append to it. Returns the live results
   * list, also after an exception, and always frees the native context afterwards.
   */
  public ArrayList predict(boolean hidden, String path) {
    outputPath = path;
    File file = new File(outputPath);
    if (file.exists()) { file.delete(); }
    try {
      runPrediction(hidden);

      return this.results;
    }
    catch (Exception e) {
      Log.e("*Heatmap*", e.getMessage(), e);
      return this.results;
    } finally {
      if (mapPointer != 0L) { freeContext(mapPointer); }
      if (outOfMemory) { results.clear(); }
    }
  }

  /**
   * Only walls of type WALL qualify; chord / |2 sin(angle/2)| is the radius of the arc with that
   * chord and angle. Returns the angle in degrees when that radius is at least half the width,
   * else 0. Example: chord 4 at 60 degrees gives radius 4, width 0.2, so 60.
   */
  private float wallReflection(WallSegment segment){
    if (segment == null || segment.getType() != MaterialKinds.WALL) { return 0.0F; }
    float angle = (float)GeometryUtils.toDegrees(segment.getCurveAngle());
    float width = segment.getWidth() / segment.getScale();
    float xAxis = segment.getStart().getFloatX() / segment.getScale();
    float yAxis = segment.getStart().getFloatY() / segment.getScale();
    float yAxisEnd = segment.getEnd().getFloatY() / segment.getScale();
    float xAxisEnd = segment.getEnd().getFloatX() / segment.getScale();
    double chord = Math.sqrt(Math.pow(xAxis - xAxisEnd, 2.0D) + Math.pow(yAxis - yAxisEnd, 2.0D));
    double scaledAngle = Math.toRadians(angle);
    double sine = Math.sin(scaledAngle / 2.0D) * 2.0D;
    double count = chord / Math.abs(sine);
    return count >= width / 2.0F ? angle : 0.0F;
  }

  /**
   * funcName is ignored; only the flag is read.
   */
  private boolean isCancelled(String funcName) { return cancelled; }

  /**
   * Only the first call acts; a native investigation in progress is interrupted at once.
   */
  public void cancel() {
    if(!cancelled){
      cancelled = true;
      if (investigating) { cancelInvestigate(mapPointer); }
    }
  }

  public int getRows() { return rows; }

  public int getColumns() { return columns; }

  public float getCellSize() { return cellSize; }

  /**
   * Filled by the native getMap with the grid size and a native buffer handle that freeMap
   * releases.
   */
  public class DataMap
  {
    public long pointerMass;
    public int width;
    public int height;
    public DataMap() {
    }
  }

  /**
   * One reading's clamped signal at a cell, tagged with the reading's id; processReading passes 0
   * for sir.
   */
  public static class DataPointCompact
  {
    private int id;
    private float signal;
    private float sir;

    public DataPointCompact(int ind, float sig, float serv) {
      this.id=ind;
      this.signal = sig;
      this.sir = serv;
    }

    public int getID() { return this.id; }

    public float getSignal() { return this.signal; }

    public double getSir() { return this.sir; }

    public void setSir(float newSir) { this.sir = newSir; }
  }

  /**
   * Per-cell holder with one slot per layer; the constructor fills slot 0 and later readings write
   * slot id directly. signal and sir stay 0 until set.
   */
  public static class DataPointCalculatedCompact
  {
    private DataPointCompact[] dataPointArrayList;
    private float signal;
    private float sir;
    private float x;
    private float y;
    public DataPointCompact[] getDataPointArray() { return this.dataPointArrayList; }

    public DataPointCalculatedCompact(float mapX, float mapY, DataPointCompact entry, int size) {
      x=mapX;
      y=mapY;
      dataPointArrayList = new DataPointCompact[size];
      dataPointArrayList[0] = entry;
    }

    /**
     * A fixed-size view backed by the array: writes go through, adding throws.
     */
    public List<DataPointCompact> getDataPointArrayList() { return Arrays.asList(this.dataPointArrayList); }

    public double getSignal() { return signal; }

    public double getSir() { return sir; }

    public double getX() { return x; }

    public double getY() { return y; }

    public void setSignal(float newSignal) { signal = newSignal; }

    public void setSir(float newSir) { sir = newSir; }
  }
}
