package com.lansatec.predictive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import com.lansatec.predictive.wallCommand.Command;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {
    private final String LOGTAG = "***";
    private Map<MarkerEnum, PointPredictive> cacheJoinPoints = new HashMap<>();
    static PointPredictive anchorFirstPoint = new PointPredictive();
    static PointPredictive anchorSecondPoint = new PointPredictive();
    static PointPredictive anchorMiddlePoint = new PointPredictive();
    private PointPredictive startPoint = null;
    private float centerX = -10000000f, centerY = -10000000f;
    private PointPredictive endPoint = null;
    private WallMaterials wallMaterials = null;
    private ArrayList<WorkDataBase.UndoRedoParamWall> arrUndo = new ArrayList<>();
    private ArrayList<WorkDataBase.UndoRedoParamWall> arrRedo = new ArrayList<>();
    private Activity mActivity;
    private Context mContext;

/**
 * Модель данных
 */
    private Model mModel;
    private float mAnchorX;
    private float mAnchorY;
    private WallView mViewActive;
    private WallTapListener mWallTapListener;
    private WallType currentAddedObjectType = WallType.NONE;

/**
 * Хранение координат для построения следующей стены при ее рисовании
 */
    private float centerXNextNewWall = -10000000f, centerYNextNewWall = -10000000f;

    /**
     * Read only for the latest undo entry of a wall, to restore its joins.
     */
    private UndoRedoManager undoRedoManager;
    private ArrayList<RouterViewCaptions> captionRectArray = new ArrayList<>();
    private ArrayList<PointPredictive> anchorsList = new ArrayList<>();

/**
 * Копируемая стена для вставки копии
 */
    private Wall copyWall;
    private float mScaleZonePx = -1f;
    private boolean isNewDrawWall = false;
    private int idEditeWall = -1;
    private float mZoom=1, mMaxZoom=40;
    private final float defaultCenter = -10000000f;
    private Paint testLayoutBorder = new Paint();
    private Paint testCenterMark;
    private ModeWall modeWall = ModeWall.SHOW;
    private boolean activeTwoMarks = false;
    private Point lastTouchedPosition = new Point();
    private Report report;
    private boolean isVerticalOrHorizontal;
    private Path currentSelectedWall;
    private boolean isMarkerMoved = false;

/**
 * SHOW, EDITE and MARKER are the states of the active wall. Pasting switches to MARKER.
 */
    /**
     * EDITE is set while a point is being placed by addPoint. MARKER means a wall is selected with
     * its markers shown.
     */
    private enum ModeWall {SHOW, EDITE, MARKER}

    public boolean isVerticalOrHorizontal() {
        return isVerticalOrHorizontal;
    }

    public void setCopyWall(Wall copyWall) {
        this.copyWall = copyWall;
    }

    public boolean isCopyWall() {
        return copyWall!=null;
    }

    /**
     * A relayout is requested only when anchor is true. Otherwise the new zoom waits for the next
     * layout pass.
     */
    public void setZoom(float zoom, boolean anchor) {
        mZoom = zoom;
        if (anchor) {
            requestLayout();
        }
    }

    public synchronized void captionRectArrayAdd(RouterViewCaptions routerViewCaptions) {
        captionRectArray.add(routerViewCaptions);
    }

    public synchronized void captionRectArrayClear() {
        captionRectArray.clear();
    }
    /**
     * Returns the live list, not a copy. The lock covers only this call, not later iteration by
     * the caller.
     */
    public synchronized ArrayList<RouterViewCaptions> getCaptionRectArray() {
        return captionRectArray;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    private int getIdEditeWall() {
        return idEditeWall;
    }

    private void setIdEditeWall(int idEditeWall) {
        this.idEditeWall = idEditeWall;
    }

    /**
     * With a null model or activity, the view is created but left without a model, listener or
     * paints.
     */
    public PredictiveLayout(Context context, Model model, Activity activity) {
        super(context);
        if (model!=null && activity!=null) {
            this.mContext = context;
            this.mActivity = activity;
            // Lets child views draw outside this layout's bounds.
            setClipChildren(false);
            mModel = model;
            mModel.addDataUpdateListener(this);
            WallMarkersModel wallMarkersModel = mModel.getWallMarkersModel();
            setWallTapListener(wallMarkersModel);
            testLayoutBorder.setStyle(Paint.Style.STROKE);
            testLayoutBorder.setColor(Color.DKGRAY);
            setZoom(mZoom, false);
            modeWall = ModeWall.SHOW;
        }
    }

    public interface WallTapListener {
        void onWallTap(View view, float targetX, float targetY);
    }

    /**
     * Wraps the single wall in a mutable list for the list overload.
     */
    public boolean saveWalls(Wall wall) {
        return saveWalls(new ArrayList<>(Arrays.asList(wall)));
    }


    public boolean saveWalls(ArrayList<Wall> walls) {
        Model model = mModel;
        WorkDataBase workDataBase = new WorkDataBase(model.getMainInterface());
        return workDataBase.saveWallsToDB(walls, model.getZoneID(),
                getScaleZonePx());
    }


    public boolean saveRouter(Router router, long idZone){
        WorkDataBase workDataBase = new WorkDataBase(mModel.getMainInterface());
        return workDataBase.saveRouterToDB(router,idZone);
    }


    public boolean deleteRouterFromDatabase(Router router, long idZone){
        WorkDataBase workDataBase = new WorkDataBase(mModel.getMainInterface());
        return workDataBase.deleteRouterFromDB(router,idZone);
    }


    public void addUndoAndSave(Wall inputWall) {
        addUndoAndSave(inputWall,new ArrayList<>(0));
    }

    public void addUndoAndSave(Wall inputWall, ArrayList<Wall> connectedWalls) {
        addUndoAndSave(inputWall,connectedWalls,MarkerEnum.NOMARKER);
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Long press to copy the text");
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        // The message view exists only once the dialog is shown, so the long-press handler is
        // attached in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setOnLongClickListener(view -> {
                    ClipboardManager clipboard = (ClipboardManager)
                            mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", messageView.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(mContext, "Text copied", Toast.LENGTH_SHORT).show();
                    return true;
                });
            }
        });
        dialog.show();
    }


    /**
     * If inputWall already appears in connectedWalls, it is not added a second time, so each wall
     * is saved once. An undo snapshot is recorded only when the save succeeds, but setMovedWall is
     * called either way.
     */
    public void addUndoAndSave(Wall inputWall, ArrayList<Wall> connectedWalls, MarkerEnum markerMode) {
        if(inputWall==null || inputWall.isEmpty()) return;

        ArrayList<Wall> allWalls;
        if(!connectedWalls.isEmpty() && connectedWalls.stream().anyMatch(p -> p.getIdWall()==inputWall.getIdWall())){
            allWalls = new ArrayList<>();
        } else {
            allWalls = new ArrayList<>(Arrays.asList(inputWall));
        }
        if(!connectedWalls.isEmpty()) {
            allWalls.addAll(connectedWalls);
        }
        if (saveWalls(allWalls)){
            addUndo(new WorkDataBase.UndoRedoParamWall(inputWall, false));
        }
        getModel().getMainInterface().setMovedWall();
    }

    public void addUndo(Wall inputWall, boolean isDel) {
        if(inputWall==null || inputWall.isEmpty()) return;
        arrUndo.add(new WorkDataBase.UndoRedoParamWall(inputWall, isDel));
    }

    /**
     * Records a snapshot of every visible wall rather than only the changed one. Nothing is
     * recorded until initUndoRedoManager has run.
     */
    private void addUndo(WorkDataBase.UndoRedoParamWall inputWall) {
        if (undoRedoManager == null || inputWall.isEmpty()) return;
        List<Wall> allWalls = getVisibleWalls();
        ArrayList<WorkDataBase.UndoRedoParamWall> allWallsParams = new ArrayList<>();
        for (Wall p : allWalls) {
            // a deleted wall is left out of the snapshot
            if(inputWall.isDel && p.getIdWall()==inputWall.idWall){
                continue;
            }
            allWallsParams.add(new WorkDataBase.UndoRedoParamWall(p, false));
        }
        undoRedoManager.addUndoOperation(allWallsParams);
    }

    public boolean checkUndoRedoManagerReady() {
        return undoRedoManager != null;
    }

    /**
     * Only the first call builds the manager. Later calls are ignored, so the initial walls cannot
     * be replaced.
     */
    public void initUndoRedoManager(List<Wall> initialWallMap) {
        if (undoRedoManager == null) {
            ArrayList<WorkDataBase.UndoRedoParamWall> walls = new ArrayList<>();
            for (Wall wall : initialWallMap) {
                WorkDataBase.UndoRedoParamWall newParam = new WorkDataBase.UndoRedoParamWall(wall, false);
                walls.add(newParam);
            }
            undoRedoManager = new UndoRedoManager(walls);
        }
    }

    /**
     * True only for a door or window whose two preceding entries are both walls. Each of those
     * walls must share an exact endpoint with the new wall. undoOrRedo true reads the undo list,
     * false reads the redo list.
     */
    private boolean isSeparateWall(Wall newWall, int index, boolean undoOrRedo) {
        WallType indexRight, indexLeft;
        boolean canSeparate = false;

        if (newWall != null && (newWall.getType() == WallType.DOOR || newWall.getType() == WallType.WINDOW)) {
            indexRight = undoOrRedo ? getParamUndo(index - 1).type : getParamRedo(index - 1).type;
            indexLeft = undoOrRedo ? getParamUndo(index - 2).type : getParamRedo(index - 2).type;
            if (indexRight == WallType.WALL && indexLeft == WallType.WALL) {
                Wall wallRight = getWallById(undoOrRedo ? getParamUndo(index - 1).idWall : getParamRedo(index - 1).idWall);
                Wall wallLeft = getWallById(undoOrRedo ? getParamUndo(index - 2).idWall : getParamRedo(index - 2).idWall);
                if (wallRight.getStartPoint().equals(newWall.getStartPoint())
                        || wallRight.getStartPoint().equals(newWall.getEndPoint())
                        || wallRight.getEndPoint().equals(newWall.getStartPoint())
                        || wallRight.getEndPoint().equals(newWall.getEndPoint())) {
                    if (wallLeft.getStartPoint().equals(newWall.getStartPoint())
                            || wallLeft.getStartPoint().equals(newWall.getEndPoint())
                            || wallLeft.getEndPoint().equals(newWall.getStartPoint())
                            || wallLeft.getEndPoint().equals(newWall.getEndPoint())) {
                        canSeparate = true;
                    }
                }
            }
        }
        return canSeparate;
    }

    /**
     * Reads the redo list only. Both ends of the opening must match an endpoint of either
     * preceding wall, within the 12 passed to equals.
     */
    private boolean isAlongAxisOfWall(int index) {
        WorkDataBase.UndoRedoParamWall point = getParamRedo(index);
        WallType indexRight, indexLeft;
        boolean canWall = false;

        if (!point.isEmpty()) {
            if (point.type == WallType.DOOR || point.type == WallType.WINDOW) {
                indexRight = getParamRedo(index - 1).type;
                indexLeft = getParamRedo(index - 2).type;
                if (indexRight == WallType.WALL && indexLeft == WallType.WALL) {
                    PointPredictive newPointStart = getParamRedo(index).start;
                    PointPredictive newPointEnd = getParamRedo(index).end;
                    PointPredictive rightPointStart = getParamRedo(index - 1).start;
                    PointPredictive rightPointEnd = getParamRedo(index - 1).end;
                    PointPredictive leftPointStart = getParamRedo(index - 2).start;
                    PointPredictive leftPointEnd = getParamRedo(index - 2).end;

                    if (newPointStart.equals(rightPointStart, 12)
                            || newPointStart.equals(rightPointEnd, 12)
                            || newPointStart.equals(leftPointStart, 12)
                            || newPointStart.equals(leftPointEnd, 12)) {
                        if (newPointEnd.equals(rightPointStart, 12)
                                || newPointEnd.equals(rightPointEnd, 12)
                                || newPointEnd.equals(leftPointStart, 12)
                                || newPointEnd.equals(leftPointEnd, 12)) {
                            canWall = true;
                        }
                    }
                }
            }
        }

        return canWall;
    }


    /**
     * An empty param, as returned for an out-of-range index, leaves both lists unchanged.
     */
    private void removeUndo(int index) {
        WorkDataBase.UndoRedoParamWall param = getParamUndo(index);
        if (!param.isEmpty()) {
            addRedo(param);
            arrUndo.remove(index);
        }
    }

    /**
     * Moving an entry back from redo does not put the param into arrUndo. addUndo(param) records a
     * fresh snapshot of the visible walls with the manager instead.
     */
    private void removeRedo(int index) {
        WorkDataBase.UndoRedoParamWall param = getParamRedo(index);
        if (!param.isEmpty()) {
            addUndo(param);
            arrRedo.remove(index);
        }
    }

    private void clearRedo() {
        arrRedo.clear();
    }

    private int getIndexUndo(WorkDataBase.UndoRedoParamWall param) {
        if(param.isEmpty()){
            return -1;
        }
        return arrUndo.indexOf(param);
    }

    /**
     * An index outside the list returns an empty param instead of throwing. This lets callers
     * probe index - 1 and index - 2 at the start of the list.
     */
    private WorkDataBase.UndoRedoParamWall getParamUndo(int index) {
        if(arrUndo.isEmpty() || index < 0 || arrUndo.size() - 1 < index) return new WorkDataBase.UndoRedoParamWall();
        return arrUndo.get(index);
    }

    private WorkDataBase.UndoRedoParamWall getParamRedo(int index) {
        if(arrRedo.isEmpty() || index < 0 || arrRedo.size() - 1 < index) return new WorkDataBase.UndoRedoParamWall();
        return arrRedo.get(index);
    }


    /**
     * Duplicates and zero-length entries, where start equals end, are never queued for redo.
     */
    private void addRedo(WorkDataBase.UndoRedoParamWall param) {
        if (!arrRedo.contains(param) && !param.start.equals(param.end)) {
            arrRedo.add(param);
        }
    }

    /**
     * Trimming starts only when more than 1000 entries are not DB walls. The list is then rebuilt
     * from every isWallDB entry followed by the last 500 entries. For example, 1200 entries of
     * which 100 are DB walls gives 1100 non-DB entries, so the list becomes those 100 plus the
     * last 500, for 600 in all.
     */
    private void validateSizeUndo() {
        int size = arrUndo.size();
        List<WorkDataBase.UndoRedoParamWall> WallsDB = arrUndo.stream().filter(p -> p.isWallDB).collect(Collectors.toList());
        if ((size - WallsDB.size()) > 1000) {
            ArrayList<WorkDataBase.UndoRedoParamWall> arr = new ArrayList<>();
            arr.addAll(WallsDB);
            arr.addAll(arrUndo.subList(size - 500, size));
            arrUndo.clear();
            arrUndo.addAll(arr);
        }
    }


    /**
     * The result is cached, with -1 meaning not loaded yet. If there is no model, no database, no
     * row or an error, it stays -1 and the query runs again on the next call.
     */
    public float getScaleZonePx() {
        if (mScaleZonePx == -1f) {
            if (mModel != null) {
                SQLiteDatabase db = null;
                try {
                    db = mModel.getMainInterface().openDatabase();
                    if (db != null) {
                        Cursor cursor = db.rawQuery("SELECT Zones.Scale FROM Zones WHERE Zones._id = "
                                + mModel.getZoneID(), null);
                        try {
                            if (cursor.moveToFirst()) {
                                // Scale is rounded to 6 decimals, then multiplied by 100. For example,
                                // 0.0123456789 becomes 0.012346, which gives 1.2346.
                                mScaleZonePx = FloatMathHelper.round(cursor.getFloat(cursor.getColumnIndexOrThrow("Scale")), 6) * 100;
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (SQLException e) {
                    Log.e("getmScaleZone", e.getMessage());
                }  catch (Exception e) {
                    Log.e("getmScaleZone", e.getMessage());
                } finally {
                    // The database is closed only when it was actually opened.
                    if (db != null) {
                        mModel.getMainInterface().closeDatabase();
                    }
                }
            }
        }
        return mScaleZonePx;
    }

    public boolean redo() {
        try {
            boolean result;
            List<WorkDataBase.UndoRedoParamWall> undoWalls;
            Set<Wall> redoWalls = new HashSet<>();
            WallView viewActive = null;

            // Marker mode is captured before the redo, so the check at the end uses the mode in
            // force when the redo began.
            boolean mode = modeWall == ModeWall.MARKER;
            if (undoRedoManager.isRedoAvailable()) {
                // The next new wall is centred on the current centre.
                centerXNextNewWall = centerX;
                centerYNextNewWall = centerY;
                undoWalls = undoRedoManager.redo();
                if (modeWall == ModeWall.MARKER) {
                    viewActive = getWallViewActive();
                    if (viewActive != null) {
                        // Markers are removed before the walls are replaced, and they are added
                        // back only if the active view is still visible afterwards.
                        removeMarkers(viewActive);
                    }
                }
                redoWalls = initWallsUndoRedo(undoWalls,true);
                result = saveWalls(new ArrayList<>(redoWalls));
                if(mode){
                    if(viewActive!=null && viewActive.getVisibility()==VISIBLE) {
                        modeWall = ModeWall.MARKER;
                        mModel.getWallMarkersModel().addMarkers(viewActive);
                    }
                }
                requestLayout();
                return result;
            }
        } catch (Exception e) {
            Log.e("Error redo()", e.getMessage(), e);
        }
        // Reached when nothing can be redone or when an exception was logged.
        return false;
    }


    private void showWallForUndoRedo(boolean isUndo, Wall wallsAfterUndo, WorkDataBase.UndoRedoParamWall paramWall, int i, boolean isMarkerMode ) {
        showWallForUndoRedo(isUndo, wallsAfterUndo, paramWall, i,  isMarkerMode,  -1);
    }

    /**
     * Reports false for both directions while no undo manager exists, so callers need not check
     * for one first.
     */
    public boolean containsUndoRedo(boolean isUndo) {
        if (isUndo) {
            if (undoRedoManager != null) {
                return undoRedoManager.isUndoAvailable();
            } else {
                return false;
            }
        } else {
            if (undoRedoManager != null) {
                return undoRedoManager.isRedoAvailable();
            } else {
                return false;
            }
        }
    }

    /**
     * Walks the undo list from newest to oldest and counts entries that touch idWall, either
     * directly or through a linked entry. With getUndo the first hit is returned; otherwise the
     * second hit, the state before the latest one, is returned. Fewer hits than that give an empty
     * entry.
     */
    private WorkDataBase.UndoRedoParamWall getUndoPreviousParamWall(int idWall, boolean getUndo) {
        WorkDataBase.UndoRedoParamWall rez = new WorkDataBase.UndoRedoParamWall();
        byte cnt = 0;
        for (int x = arrUndo.size() - 1; x >= 0; x--) {
            rez = getParamUndo(x);
            if (!rez.isEmpty() && rez.idWall == idWall) {
                cnt++;
            } else if (rez.linkObjects.stream().filter(r -> r.idWall == idWall).findAny().orElse(null) != null) {
                cnt++;
                // On the second hit through a link, the linked sub-entry for idWall is returned
                // rather than the whole entry.
                if (cnt > 1) {
                    rez = rez.linkObjects.stream().filter(r -> r.idWall == idWall).findAny().orElse(new WorkDataBase.UndoRedoParamWall());
                    break;
                }
            }
            if (getUndo && cnt == 1) return rez;
            if (cnt > 1) break;
        }
        if (cnt > 1) return rez;
        return new WorkDataBase.UndoRedoParamWall();
    }

    /**
     * Moves the joined end of every wall saved at this point onto the point and returns the walls
     * that moved. Walls that are no longer found are skipped.
     */
    private ArrayList<Wall> setPointOtherWalls(WorkDataBase.UndoRedoParamWall undoRedoParamWall, PointPredictive point) {
        ArrayList<Wall> tempWalls = new ArrayList<>();
        Wall wallTemp;
        for (WorkDataBase.UndoRedoParamWall.DataJoinWall join : undoRedoParamWall.joinWalls.get(point)) {
            wallTemp = getWallById(join.idWall);
            if (wallTemp.isEmpty()) continue;
            tempWalls.add(wallTemp);
            if (join.isJoinEnd)
                wallTemp.setPointPredictive(wallTemp.getStartPoint(), point);
            if (join.isJoinStart)
                wallTemp.setPointPredictive(point, wallTemp.getEndPoint());
        }
        return tempWalls;
    }
    private void showWallForUndoRedo(boolean isUndo, Wall wall, WorkDataBase.UndoRedoParamWall param, int contains, boolean isDrawUndo, int idWallDraw) {
        PointPredictive defPoint = param.start;
        MarkerEnum eMark = MarkerEnum.NOMARKER;
        if (param == null) return;
        // The deletion flag is read only from the undo entry at index contains. On redo the wall
        // is never treated as deleted.
        boolean isDel = isUndo ? getParamUndo(contains).isDel : false;
        boolean isMove = false;
        // Copies of the endpoints taken before anything moves. The neighbour repair at the end
        // looks up walls still joined at these old positions.
        PointPredictive oldPointS = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY()),
                oldPointE = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());

        if (wall.getStartPoint().equals(param.start) == false || isDel) {
            defPoint = param.start;
            eMark = MarkerEnum.FIRST;
            // A deleted wall does not rejoin at this end.
            boolean checkJoin = isDel ? false : param.isJoinStart;
            // While an undo is being drawn, the start point id is cleared and joining is not
            // checked.
            if (isDrawUndo) {
                wall.setStartPointId(0L);
                checkJoin = false;
            }
            if (param.isJoinStart) {
                // The wall has no joins at its start, so every saved neighbour's joined end is
                // pulled onto the saved start. The wall being drawn, idWallDraw, is never moved.
                if (wall.getJoinWalls().get(wall.getStartPoint()) == null || wall.getJoinWalls().get(wall.getStartPoint()).isEmpty()) {
                    //если связей не было то соединяем всю связь
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall wS : param.joinWalls.get(param.start)) {
                        if (wS.idWall == idWallDraw) continue;
                        Wall wCurEnd = getWallById(wS.idWall);
                        if (wS.isJoinEnd) {
                            wCurEnd.setPointPredictive(wCurEnd.getStartPoint().getX(), wCurEnd.getStartPoint().getY(), param.start.getX(), param.start.getY());
                        } else if (wS.isJoinStart) {
                            wCurEnd.setPointPredictive(param.start.getX(), param.start.getY(), wCurEnd.getEndPoint().getX(), wCurEnd.getEndPoint().getY());
                        }
                    }
                } else if (param.joinWalls.get(param.start).isEmpty() == false) {
                    boolean addToEndJoin = true;
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall joinWall : param.joinWalls.get(param.start)) {
                        if (wall.getJoinWalls().get(wall.getStartPoint()).stream().filter(w -> w.getIdWall() == joinWall.idWall).count() > 0L) {
                            addToEndJoin = false;
                            break;
                        }
                    }
                    if (addToEndJoin) {
                        WorkDataBase.UndoRedoParamWall.DataJoinWall nextJoinWall = param.joinWalls.get(param.start).stream().filter(w -> w.idWall != wall.getIdWall()).findFirst().get();
                        if (nextJoinWall != null && nextJoinWall.idWall != idWallDraw) {
                            Wall tempwall = getWallById(nextJoinWall.idWall);
                            wall.setStartPointId(nextJoinWall.isJoinStart ? tempwall.getStartPointId() : tempwall.getEndPointId());
                        }
                    }
                }
            }
            // For a plain wall with no linked walls, the current start joins and point id are
            // dropped before the saved neighbours are pulled back onto the saved start.
            if (param.linkObjects.size() == 0 && param.joinWalls.size() != 0 && param.isJoinStart && param.joinWalls.get(param.start) != null) {
                if (wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                    wall.getJoinWalls().remove(wall.getStartPoint());
                    wall.setStartPointId(0L);
                }
                for (WorkDataBase.UndoRedoParamWall.DataJoinWall wS : param.joinWalls.get(param.start)) {
                    if (wS.idWall == idWallDraw) continue;
                    Wall wCurEnd = getWallById(wS.idWall);
                    if (wS.isJoinEnd) {
                        wCurEnd.setPointPredictive(wCurEnd.getStartPoint().getX(), wCurEnd.getStartPoint().getY(), param.start.getX(), param.start.getY());
                    } else if (wS.isJoinStart) {
                        wCurEnd.setPointPredictive(param.start.getX(), param.start.getY(), wCurEnd.getEndPoint().getX(), wCurEnd.getEndPoint().getY());
                    }
                }
            }
            // The wall is redrawn from the restored start with the first marker.
            showWall(wall, defPoint, checkJoin, eMark, param.isJoinStart, true);
        }
        // Same steps as the start end, applied to the end point with the second marker.
        if (wall.getEndPoint().equals(param.end) == false || isDel) {
            defPoint = param.end;
            eMark = MarkerEnum.SECOND;
            boolean checkJoin = isDel ? false : param.isJoinEnd;
            if (isDrawUndo) {
                wall.setEndPointId(0L);
                checkJoin = false;
            }
            if (param.isJoinEnd) {
                if (wall.getJoinWalls().get(wall.getEndPoint()) == null || wall.getJoinWalls().get(wall.getEndPoint()).isEmpty()) {
                    //если связей не было то соединяем всю связь
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall wE : param.joinWalls.get(param.end)) {
                        if (wE.idWall == idWallDraw) continue;
                        Wall wCurEnd = getWallById(wE.idWall);
                        if (wE.isJoinEnd) {
                            wCurEnd.setPointPredictive(wCurEnd.getStartPoint().getX(), wCurEnd.getStartPoint().getY(), param.end.getX(), param.end.getY());
                        } else if (wE.isJoinStart) {
                            wCurEnd.setPointPredictive(param.end.getX(), param.end.getY(), wCurEnd.getEndPoint().getX(), wCurEnd.getEndPoint().getY());
                        }
                    }
                } else if (param.joinWalls.get(param.end) != null && param.joinWalls.get(param.end).isEmpty() == false) {
                    boolean addToEndJoin = true;
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall joinWall : param.joinWalls.get(param.end)) {
                        if (wall.getJoinWalls().get(wall.getEndPoint()).stream().filter(w -> w.getIdWall() == joinWall.idWall).count() > 0L) {
                            addToEndJoin = false;
                            break;
                        }
                    }
                    if (addToEndJoin) {
                        WorkDataBase.UndoRedoParamWall.DataJoinWall nextJoinWall = param.joinWalls.get(param.end).stream().filter(w -> w.idWall != wall.getIdWall()).findFirst().get();
                        if (nextJoinWall != null && nextJoinWall.idWall != idWallDraw) {
                            Wall tempwall = getWallById(nextJoinWall.idWall);
                            wall.setEndPointId(nextJoinWall.isJoinStart ? tempwall.getStartPointId() : tempwall.getEndPointId());
                        }
                    }
                }
            }
            if (param.linkObjects.size() == 0 && param.joinWalls.size() != 0 && param.isJoinEnd && param.joinWalls.get(param.end) != null) {
                if (wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                    wall.getJoinWalls().remove(wall.getEndPoint());
                    wall.setEndPointId(0L);
                }
                for (WorkDataBase.UndoRedoParamWall.DataJoinWall wE : param.joinWalls.get(param.end)) {
                    if (wE.idWall == idWallDraw) continue;
                    Wall wCurEnd = getWallById(wE.idWall);
                    if (wE.isJoinEnd) {
                        wCurEnd.setPointPredictive(wCurEnd.getStartPoint().getX(), wCurEnd.getStartPoint().getY(), param.end.getX(), param.end.getY());
                    } else if (wE.isJoinStart) {
                        wCurEnd.setPointPredictive(param.end.getX(), param.end.getY(), wCurEnd.getEndPoint().getX(), wCurEnd.getEndPoint().getY());
                    }
                }
            }

            showWall(wall, defPoint, checkJoin, eMark, param.isJoinEnd, true);
        }
        //door
        if (param.type == WallType.DOOR && param.openDirection != wall.getOpenDirection() && !isDel) {
            wall.setOpenDirection(param.openDirection);
            showWall(wall, wall.getStartPoint(), true, MarkerEnum.FIRST, false, true);
        }
        //rectangle
        if (param.linkObjects.isEmpty() == false && param.linkObjects.size() == 2 && isDel == false) {
            isMove = true;
            wall.setPointPredictive(param.start.getX(), param.start.getY(), param.end.getX(), param.end.getY());
            WorkDataBase.UndoRedoParamWall paramTemp1;
            WorkDataBase.UndoRedoParamWall paramTemp2;
            paramTemp1 = param.linkObjects.get(0);
            paramTemp2 = param.linkObjects.get(1);
            // The wall being drawn is replaced by an empty Wall so it stays where it is. The
            // linked walls move only when both are present.
            Wall t1 = paramTemp1.idWall == idWallDraw ? new Wall() : getWallById(paramTemp1.idWall);
            Wall t2 = paramTemp2.idWall == idWallDraw ? new Wall() : getWallById(paramTemp2.idWall);

            if (t1.isEmpty() == false && t2.isEmpty() == false) {
                t1.setPointPredictive(paramTemp1.start.getX(), paramTemp1.start.getY(), paramTemp1.end.getX(), paramTemp1.end.getY());
                t2.setPointPredictive(paramTemp2.start.getX(), paramTemp2.start.getY(), paramTemp2.end.getX(), paramTemp2.end.getY());
            }
            ArrayList<Wall> wJoinS = getJoinWall(wall.getStartPoint()),
                    wJoinE = getJoinWall(wall.getEndPoint());
            //если по краям есть соединения нужно перейти и их обратить
            if (wJoinS.size() >= 2) {
                for (Wall tempW : wJoinS) {
                    wall.setJoinWalls(wall.getStartPoint(), tempW);
                    tempW.setJoinWalls(wall.getStartPoint(), wall);
                }
            }
            if (wJoinE.size() >= 2) {
                for (Wall tempW : wJoinE) {
                    wall.setJoinWalls(wall.getEndPoint(), tempW);
                    tempW.setJoinWalls(wall.getEndPoint(), wall);
                }
            }
        }

        if (param.idMaterial != wall.getIdMaterial()) {
            wall.setMaterial(param.idMaterial, getMaterialWall());
        }
        // A single redraw at the end covers a move, a bend change and a width change.
        boolean isUpdate = isMove;
        // Bend values are compared rounded to 4 digits. The saved bend is in radians, and setBend
        // takes degrees.
        if (FloatMathHelper.round(param.bend, 4) != FloatMathHelper.round(wall.getBend(), 4)) {
            wall.setBend(Math.toDegrees(param.bend));
            isUpdate = true;
        }
        // The saved width is unscaled, while the wall width includes the zone scale. For example,
        // 0.2 × 50 = 10.0 is compared against a wall width of 10.0.
        if (FloatMathHelper.round(param.width * wall.getScaleZone(), 4) != FloatMathHelper.round(wall.getWidth(), 4)) {
            wall.setWidth(param.width);
            isUpdate = true;
        }
        if (isUpdate) {
            showWall(wall, wall.getStartPoint(), true, MarkerEnum.FIRST, true, true);
        }

        //сдвигаем всех соседей боковые
        //обновляем одинаковые точки для возможного последующего вычисления угла стен что бы не отличался угол соединения
        ArrayList<Wall> wSelStart = wall.getStartPoint().equals(oldPointS) ? new ArrayList<>() : getJoinWall(oldPointS),
                wSelEnd = wall.getEndPoint().equals(oldPointE) ? new ArrayList<>() : getJoinWall(oldPointE);
        //если одна соединена с двумя они должны сойтись
        for (Wall w : wSelStart) {
            // Drops join entries whose wall no longer touches that join point.
            for (PointPredictive joinPoint : w.getJoinWalls().keySet()) {
                w.getJoinWalls().get(joinPoint)
                        .removeIf(wk -> wk.getStartPoint().equals(joinPoint) == false && wk.getEndPoint().equals(joinPoint) == false);
            }
        }
        //тут мы дополняем для двух на одну стена так же
        boolean isChangeBendS = false;
        // The walls left at the old start are linked to each other, so they stay joined once this
        // wall has moved away.
        for (Wall w : wSelStart) {
            for (Wall wj : wSelStart) {
                if (wj.getIdWall() == w.getIdWall()) continue;
                w.setJoinWalls(oldPointS, wj);
            }
        }
        for (Wall wall1 : wSelStart) {
            // The corner is recomputed once per point, from the first neighbour. Every neighbour
            // is then reinitialised.
            if (isChangeBendS == false) {
                wall1.calcNewCorner1(null, oldPointS);
                isChangeBendS = true;
            }
            wall1.initDataFromDraw(mContext);
        }
        //если две стены пересекаются с третьей то для точек s to e это скорее всего одна стена
        for (Wall w : wSelEnd) {
            cleanOtherJoinWalls(w);
        }

        for (Wall w : wSelEnd) {
            for (Wall wj : wSelEnd) {
                if (wj.getIdWall() == w.getIdWall()) continue;
                w.setJoinWalls(oldPointE, wj);
            }
        }
        boolean isChangeBendE = false;
        for (Wall wall1 : wSelEnd) {
            if (isChangeBendE == false) {
                wall1.calcNewCorner1(null, oldPointE);
                isChangeBendE = true;
            }
            wall1.initDataFromDraw(mContext);
        }
    }

    // isExact: compare points with 6-digit precision instead of a pixel tolerance
    private boolean isDifferenceWall(Wall wall, WorkDataBase.UndoRedoParamWall param, boolean isExact) {
        if (!isExact) {
            // Without isExact, endpoints count as different only beyond 1.5 on either axis.
            if (Math.abs(param.start.getX() - wall.getStartPoint().getX()) > 1.5
                    || Math.abs(param.start.getY() - wall.getStartPoint().getY()) > 1.5
                    || Math.abs(param.end.getX() - wall.getEndPoint().getX()) > 1.5
                    || Math.abs(param.end.getY() - wall.getEndPoint().getY()) > 1.5) {
                return true;
            }
        } else if (!param.start.equals(wall.getStartPoint(), 6) || !param.end.equals(wall.getEndPoint(), 6)) {
            return true;
        }
        // Widths are compared rounded to 2 digits, after the saved width is scaled by the zone
        // scale in pixels.
        if (FloatMathHelper.round(wall.getWidth(), 2) != FloatMathHelper.round(param.width * getScaleZonePx(), 2)) {
            return true;
        }
        // Bend is compared with no rounding, so any drift counts as a difference.
        if (wall.getBend() != param.bend) {
            return true;
        }
        if (param.idMaterial != wall.getIdMaterial()) {
            return true;
        }
        if (param.material.Absorption != wall.getAbsorption() || param.material.Reflection != wall.getReflection()) {
            return true;
        }
        if (param.openDirection != wall.getOpenDirection()) {
            return true;
        }
        if (wall.getJoinWalls() != null) {
            // An end that has joins but was saved unjoined is held to a tighter 0.5 tolerance.
            if (wall.getJoinWalls().get(wall.getStartPoint()) != null && !param.isJoinStart) {
                if (!isExact) {
                    if (Math.abs(param.start.getX() - wall.getStartPoint().getX()) > 0.5
                            || Math.abs(param.start.getY() - wall.getStartPoint().getY()) > 0.5) {
                        return true;
                    }
                } else if (!param.start.equals(wall.getStartPoint(), 6)) {
                    return true;
                }
            }
            if (wall.getJoinWalls().get(wall.getStartPoint()) == null && param.isJoinStart) {
                return true;
            }
            // The joins at this end, not counting the wall itself, must match the saved list in
            // both count and wall ids.
            if (wall.getJoinWalls().get(wall.getStartPoint()) != null && param.isJoinStart) {
                ArrayList<Wall> otherWalls = new ArrayList<>();
                for (Wall w : wall.getJoinWalls().get(wall.getStartPoint())) {
                    if (w.getIdWall() == wall.getIdWall()) continue;
                    otherWalls.add(w);
                }
                if (param.joinWalls.get(param.start).size() != otherWalls.size()) {
                    return true;
                }
                for (WorkDataBase.UndoRedoParamWall.DataJoinWall join : param.joinWalls.get(param.start)) {
                    if (otherWalls.stream().filter(w -> w.getIdWall() == join.idWall).findAny().orElse(null) == null) {
                        return true;
                    }
                }
            }
            if (wall.getJoinWalls().get(wall.getEndPoint()) != null && !param.isJoinEnd) {
                if (!isExact) {
                    if (Math.abs(param.end.getX() - wall.getEndPoint().getX()) > 0.5
                            || Math.abs(param.end.getY() - wall.getEndPoint().getY()) > 0.5) {
                        return true;
                    }
                } else if (!param.end.equals(wall.getEndPoint(), 6)) {
                    return true;
                }
            }
            if (wall.getJoinWalls().get(wall.getEndPoint()) == null && param.isJoinEnd) {
                return true;
            }
            if (wall.getJoinWalls().get(wall.getEndPoint()) != null && param.isJoinEnd) {
                ArrayList<Wall> otherWalls = new ArrayList<>();
                for (Wall w : wall.getJoinWalls().get(wall.getEndPoint())) {
                    if (w.getIdWall() == wall.getIdWall()) continue;
                    otherWalls.add(w);
                }
                if (param.joinWalls.get(param.end).size() != otherWalls.size()) {
                    return true;
                }
                for (WorkDataBase.UndoRedoParamWall.DataJoinWall join : param.joinWalls.get(param.end)) {
                    if (otherWalls.stream().filter(w -> w.getIdWall() == join.idWall).findAny().orElse(null) == null) {
                        return true;
                    }
                }
            }
        } else if (param.isJoinStart || param.isJoinEnd) {
            return true;
        }
        return false;
    }

    // Applies the undo/redo states to the walls and returns the walls that had to be redrawn
    private Set<Wall> initWallsUndoRedo(List<WorkDataBase.UndoRedoParamWall> arrUndo, boolean undo) {
        Set<Wall> setRedraw = new HashSet<>();
        List<Wall> visibleWalls = this.getVisibleWalls();

        // Every visible wall is hidden first, so only walls named in the restored state become
        // visible again. Anything still hidden afterwards is treated as removed by the loop
        // further down.
        for (Wall w : visibleWalls) {
            getWallView(w.getIdWall()).setVisibility(GONE);
        }

        for (WorkDataBase.UndoRedoParamWall wallParam : arrUndo) {

            Wall modWall = getWallById(wallParam.idWall, true);

            // Entries whose wall comes back empty are skipped, so that wall stays hidden.
            if (modWall.isEmpty()) continue;

            getWallView(modWall.getIdWall()).setVisibility(VISIBLE);

            // Determine whether the current wall is "redrawn" differently
            // and add it to the redraw list
            if (isDifferenceWall(modWall, wallParam, undo) || !visibleWalls.contains(modWall)) {
                setRedraw.add(modWall);
                if (modWall.getJoinWalls() != null) {
                    if (modWall.getJoinWalls().get(modWall.getStartPoint()) != null) {
                        setRedraw.addAll(modWall.getJoinWalls().get(modWall.getStartPoint()));
                    }
                    if (modWall.getJoinWalls().get(modWall.getEndPoint()) != null) {
                        setRedraw.addAll(modWall.getJoinWalls().get(modWall.getEndPoint()));
                    }
                }
            }
        }

        // Reset attachment ids that no longer match the stored state and apply the stored parameters
        for (Wall wall : setRedraw) {
            WorkDataBase.UndoRedoParamWall undoRedoParamWall = arrUndo.stream().filter(x -> x.idWall == wall.getIdWall()).findAny().orElse(null);

            if (undoRedoParamWall != null) {
                if (wall.getType() != WallType.RACK) {
                    // When the stored join flag for an end disagrees with whether the wall
                    // currently has a join list at that point, the point id is reset to 0. That
                    // marks the end for detaching below.
                    if (undoRedoParamWall.isJoinStart && (wall.getJoinWalls() == null || wall.getJoinWalls().get(wall.getStartPoint()) == null)) {
                        wall.setStartPointId(0);
                    }
                    if (!undoRedoParamWall.isJoinStart && wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                        wall.setStartPointId(0);
                    }
                    if (undoRedoParamWall.isJoinEnd && (wall.getJoinWalls() == null || wall.getJoinWalls().get(wall.getEndPoint()) == null)) {
                        wall.setEndPointId(0);
                    }
                    if (!undoRedoParamWall.isJoinEnd && wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                        wall.setEndPointId(0);
                    }
                    // Detaching works on the wall's current points, because setUndoRedoParam is
                    // applied only after these steps.
                    if (wall.getStartPointId() == 0) {
                        // -- Detach the wall from the walls joined at its start point
                        refreshCorner(getJoinWall(wall.getStartPoint(), wall.getIdWall()), wall.getStartPoint());
                        for (Wall w : getJoinWall(wall.getStartPoint())) {
                            w.delJoinWall(wall.getStartPoint(), wall);
                        }
                    }
                    if (wall.getEndPointId() == 0) {
                        refreshCorner(getJoinWall(wall.getEndPoint(), wall.getIdWall()), wall.getEndPoint());
                        // -- Detach the wall from the walls joined at its end point
                        for (Wall w : getJoinWall(wall.getEndPoint())) {
                            w.delJoinWall(wall.getEndPoint(), wall);
                        }
                    }
                }
                wall.setUndoRedoParam(undoRedoParamWall);
            }
        }

        // visibleWalls is the snapshot taken before the restore, so a wall in it that is still
        // GONE was not in the restored state. Only walls already stored (idDB != 0) are deleted.
        // Others just stay hidden.
        for (Wall wall : visibleWalls) {
            // Walls hidden by the restored state are deleted from the database
            if (getWallView(wall.getIdWall()).getVisibility() == GONE && wall.getIdDB() != 0) {
                WorkDataBase workDataBase = new WorkDataBase(this.mModel.getMainInterface());
                workDataBase.deleteWallsWithDB(new ArrayList<>(Arrays.asList(wall)), this.mModel.getZoneID());

                // Remove the deleted wall from the join lists of its neighbours
                if (wall.getJoinWalls() != null && !wall.getJoinWalls().isEmpty()) {
                    for (ArrayList<Wall> joinWalls : wall.getJoinWalls().values()) {
                        for (Wall joinWall : joinWalls) {
                            if (joinWall.getIdWall() == wall.getIdWall()) continue;
                            if (joinWall.getJoinWalls() != null && !joinWall.getJoinWalls().isEmpty()) {
                                for (ArrayList<Wall> secondJoinWalls : joinWall.getJoinWalls().values()) {
                                    secondJoinWalls.removeIf(w -> w.getIdWall() == wall.getIdWall());
                                }
                            }
                        }
                    }
                }
                delWalls(new ArrayList<Wall>(Arrays.asList(wall)), null, false);
                // The deleted wall is dropped from setRedraw so the corner and redraw loops below
                // never touch it, and it is not returned for saving.
                setRedraw.removeIf(w -> w.getIdWall() == wall.getIdWall());
            }
        }

        // Drop joined walls that no longer touch the shared point
        for (Wall wall : setRedraw) {
            if (wall.getType() == WallType.RACK) continue;

            if (wall.getJoinWalls() == null) continue;

            if (wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                // The ids are copied out first because the loop removes entries from this same
                // join list, and removing while iterating it directly would throw
                // ConcurrentModificationException.
                List<Integer> joinWalls = wall.getJoinWalls().get(wall.getStartPoint()).stream().map(Wall::getIdWall).collect(Collectors.toList());
                for (Integer idWall : joinWalls) {
                    // The wall appears in its own join list, so it is skipped.
                    if (idWall == wall.getIdWall()) continue;
                    Wall w = getWallById(idWall);
                    if (w == null || w.getType() == WallType.RACK) continue;
                    // A neighbour stays joined if either of its ends still coincides with this
                    // point. Racks and ids that no longer resolve to a wall are never unlinked
                    // here.
                    if (w.getStartPoint().equals(wall.getStartPoint()) || w.getEndPoint().equals(wall.getStartPoint())) continue;
                    wall.getJoinWalls().get(wall.getStartPoint()).removeIf(other -> other.getIdWall() == w.getIdWall());
                }
            }

            if (wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                List<Integer> joinWalls = wall.getJoinWalls().get(wall.getEndPoint()).stream().map(Wall::getIdWall).collect(Collectors.toList());
                for (Integer idWall : joinWalls) {
                    if (idWall == wall.getIdWall()) continue;
                    Wall w = getWallById(idWall);
                    if (w == null || w.getType() == WallType.RACK) continue;
                    if (w.getStartPoint().equals(wall.getEndPoint()) || w.getEndPoint().equals(wall.getEndPoint())) continue;
                    wall.getJoinWalls().get(wall.getEndPoint()).removeIf(other -> other.getIdWall() == w.getIdWall());
                }
            }
        }

        // Rebuild the corners at both ends of the walls
        for (Wall wall : setRedraw) {
            for (int i = 0; i < 2; i++) {
                PointPredictive point = null;
                if (i == 0) {
                    point = wall.getStartPoint();
                } else {
                    point = wall.getEndPoint();
                }
                ArrayList<Wall> joinWalls = getJoinWall(point);
                // With one wall at the point, its join there is cleared and the corner is rebuilt
                // from that list alone. Otherwise the first wall rebuilds the shared corner once,
                // and every wall reloads its drawing data.
                if (joinWalls.size() == 1) {
                    for (Wall w : joinWalls) {
                        w.delJoinWall(point, null);
                        w.calcNewCorner1(joinWalls, point);
                        w.initDataFromDraw(mContext);
                    }
                } else {
                    boolean isFlag = false;
                    for (Wall w : joinWalls) {
                        if (!isFlag) {
                            w.calcNewCorner1(null, point);
                            isFlag = true;
                        }
                        w.initDataFromDraw(mContext);
                    }
                }
            }
        }

        for (Wall wall : setRedraw) {
            boolean startIsDif = false;
            boolean endIsDif = false;

            WorkDataBase.UndoRedoParamWall undoRedoParamWall = arrUndo.stream().filter(x -> x.idWall == wall.getIdWall()).findAny().orElse(null);
            if (undoRedoParamWall != null && undoRedoParamWall.type != WallType.RACK) {
                // The current join list at a point also holds the wall itself (the loops here skip
                // entries with the wall's own id), while the stored list holds only the
                // neighbours, hence the +1. For example, two stored neighbours means the current
                // list must have three entries, or the end is flagged as differing.
                if (undoRedoParamWall.isJoinStart && (wall.getJoinWalls().get(wall.getStartPoint()) == null || wall.getJoinWalls().get(wall.getStartPoint()).size() != (undoRedoParamWall.joinWalls.get(undoRedoParamWall.start).size() + 1))) {
                    startIsDif = true;
                }
                if (undoRedoParamWall.isJoinEnd && (wall.getJoinWalls().get(wall.getEndPoint()) == null || wall.getJoinWalls().get(wall.getEndPoint()).size() != (undoRedoParamWall.joinWalls.get(undoRedoParamWall.end).size() + 1))) {
                    endIsDif = true;
                }
            }

            wall.setUndoRedoParamWall(undoRedoParamWall);

            showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, startIsDif, true);
            showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, endIsDif, true);
        }
        return setRedraw;
    }

    public boolean undo() {
        try {
            boolean res = false;
            // Marker mode is remembered before removeMarkers clears it. The markers are put back
            // after the restore only if the selected wall is still visible.
            boolean wallMode = (modeWall == ModeWall.MARKER);

            if (this.undoRedoManager.isUndoAvailable()) {
                // The next new wall will be centred on the current view centre.
                centerXNextNewWall = centerX;
                centerYNextNewWall = centerY;

                WallView selectedWV = null;

                if (modeWall == ModeWall.MARKER) {
                    selectedWV = getWallViewActive();
                    removeMarkers(selectedWV);
                }

                List<WorkDataBase.UndoRedoParamWall> arrUndo = this.undoRedoManager.undo();
                Set<Wall> setWalls = initWallsUndoRedo(arrUndo, true);
                // res stays false when nothing had to be redrawn. Only the changed walls are
                // saved.
                if (!setWalls.isEmpty()) {
                    res = this.saveWalls(new ArrayList<>(setWalls));
                }

                if (wallMode && selectedWV != null && selectedWV.getVisibility() == VISIBLE) {
                    modeWall = ModeWall.MARKER;
                    mModel.getWallMarkersModel().addMarkers(selectedWV);
                }

                this.requestLayout();
            }
            return res;
        } catch (Exception e) {
            Log.e("Error undo()", e.getMessage(), e);
            return false;
        }
    }

    // -- Move the markers to the current points of the wall
    private void moveMarkers(WallView oneWall, boolean isMoveAttachedWalls) {
        if (oneWall == null) return;
        Wall s = oneWall.getWall();
        if (s == null) return;

        oneWall.getMarkerView(MarkerEnum.FIRST).setInitialX(s.getStartPoint().getFX());
        oneWall.getMarkerView(MarkerEnum.FIRST).setInitialY(s.getStartPoint().getFY());
        // - Marker
        oneWall.getMarkerView(MarkerEnum.FIRST).refresh(getScale());
        // - End point
        oneWall.getMarkerView(MarkerEnum.SECOND).setInitialX(s.getEndPoint().getFX());
        oneWall.getMarkerView(MarkerEnum.SECOND).setInitialY(s.getEndPoint().getFY());
        // - Marker
        oneWall.getMarkerView(MarkerEnum.SECOND).refresh(getScale());
        // - Middle point
        oneWall.getMarkerView(MarkerEnum.MIDDLE).setInitialX(s.getMiddlePoint().getFX());
        oneWall.getMarkerView(MarkerEnum.MIDDLE).setInitialY(s.getMiddlePoint().getFY());
        // - Marker
        oneWall.getMarkerView(MarkerEnum.MIDDLE).refresh(getScale());

        if (isMoveAttachedWalls) {
            ArrayList<Wall> joinWall1 = s.getJoinWalls().get(s.getStartPoint());
            // The attached-walls flag is set for each end only when that end has a non-empty join
            // list.
            oneWall.setIsMoveAttachedWalls((joinWall1 != null && !joinWall1.isEmpty()), MarkerEnum.FIRST);
            ArrayList<Wall> joinWall2 = oneWall.getWall().getJoinWalls().get(s.getEndPoint());
            oneWall.setIsMoveAttachedWalls((joinWall2 != null && !joinWall2.isEmpty()), MarkerEnum.SECOND);
        }
    }

    private boolean hideWallView(WorkDataBase.UndoRedoParamWall oldSt, boolean is, int index) {
        // Empty states and walls already stored in the database are never hidden here.
        if (oldSt.isEmpty() || oldSt.isWallDB) return false;

        // With is set, the wall is kept if any undo entry names it, or if an entry before index
        // links it. Otherwise, it is kept only when more than one entry carries its id.
        if (is) {
            if (arrUndo.stream().filter(x -> x.idWall == oldSt.idWall).count() >= 1) {
                return false;
            }
            if (index != 0 && arrUndo.size() > index) {
                for (int j = 0; j < index; j++) {
                    if (arrUndo.get(j).linkObjects.stream().filter(x -> x.idWall == oldSt.idWall).count() > 0) {
                        return false;
                    }
                }
            }
        } else {
            if (arrUndo.stream().filter(x -> x.idWall == oldSt.idWall).count() > 1) {
                return false;
            }
        }
        Wall wall = getWallById(oldSt.idWall);
        WorkDataBase workDataBase = new WorkDataBase(this.mModel.getMainInterface());
        ArrayList<Wall> wallDB = new ArrayList<Wall>(Arrays.asList(wall));
        boolean res = workDataBase.deleteWallsWithDB(wallDB, this.mModel.getZoneID());
        // Join lists, corners and visibility change only when the database delete succeeded. idDb
        // is then reset to 0.
        if (res) {
            ArrayList<Wall> joinWall1 = getJoinWall(wall.getStartPoint(), wall.getIdWall());
            for (Wall w : joinWall1) {
                if (w.getJoinWalls() != null && w.getJoinWalls().get(wall.getStartPoint()) != null) {
                    w.getJoinWalls().get(wall.getStartPoint()).removeIf(de -> de.getIdWall() == wall.getIdWall());
                }
            }
            refreshCorner(joinWall1, wall.getStartPoint());

            ArrayList<Wall> joinWall2 = getJoinWall(wall.getEndPoint(), wall.getIdWall());
            for (Wall w : joinWall2) {
                if (w.getJoinWalls() != null && w.getJoinWalls().get(wall.getEndPoint()) != null) {
                    w.getJoinWalls().get(wall.getEndPoint()).removeIf(de -> de.getIdWall() == wall.getIdWall());
                }
            }
            refreshCorner(joinWall2, wall.getEndPoint());

            // -- Hide the wall
            WallView wallView = getWallView(oldSt.idWall);
            if (wallView != null) {
                wallView.setVisibility(View.GONE);
            }
            oldSt.idDb = 0;
        }
        return res;
    }

    private void refreshCorner(List<Wall> joinWalls, PointPredictive point) {
        // -- Delete corner points
        for (Wall w : joinWalls) {
            if (w == null) continue;
            w.deleteNewCorner(point);
        }
        // -- Rebuild corners
        for (Wall w : joinWalls) {
            if (w == null) continue;
            w.calcNewCorner1((ArrayList<Wall>) joinWalls, point);
            break;
        }
        // -- Initialize the new coordinates
        for (Wall w : joinWalls) {
            if (w == null) continue;
            w.initDataFromDraw(mContext);
        }
    }

    public int getScreenWidth() {
        // 100 is used for each dimension when the model, its interface or the screen size is
        // unavailable.
        int res = 100;
        if (mModel != null && mModel.getMainInterface() != null && mModel.getMainInterface().getDeviceScreenSizePredictive() != null) {
            res = mModel.getMainInterface().getDeviceScreenSizePredictive().x;
        }
        return res;
    }

    public int getScreenHeight() {
        int res = 100;
        if (mModel != null && mModel.getMainInterface() != null && mModel.getMainInterface().getDeviceScreenSizePredictive() != null) {
            res = mModel.getMainInterface().getDeviceScreenSizePredictive().y;

        }
        return res;
    }

    public int getPredictiveWidth() {
        // The parent must be a View, and its size is 0 until it has been laid out.
        return ((View) this.getParent()).getWidth();
    }

    public int getPredictiveHeight() {
        return ((View) this.getParent()).getHeight();
    }

    private PointPredictive[] correctionEndPoint(double width, double height, WallParam wallParams, PointPredictive[] arrPoint) {
        // Only straight walls (bend 0) with exactly two points are corrected. Anything else is
        // returned unchanged.
        if (wallParams.bend == 0 && arrPoint.length == 2) {
            double angle = wallParams.angle;
            // Pixels per centimetre, rounded to six decimals. For example, a getScaleZonePx() of
            // 250 gives 2.5, so a 40 cm wall becomes 100 px.
            float perCm = FloatMathHelper.round((float) getScaleZonePx() / (float) 1 / 100, 6);
            double length = wallParams.lengthInCm * perCm;

            // Walls that count as minimum length keep their points.
            if (!FloatMathHelper.isMinLenWall((float) length, getScaleZonePx())) {
                // Math.abs makes -90 and -270 count as vertical and -180 as horizontal. Any other
                // angle is snapped to 90 or 0 according to the orientation.
                if (wallParams.orientation == WallParam.Orientation.VERTICAL && Math.abs(wallParams.angle) != 90 && Math.abs(wallParams.angle) != 270) {
                    angle = 90;
                } else if (wallParams.orientation == WallParam.Orientation.HORIZONTAL && Math.abs(wallParams.angle) != 180 && Math.abs(wallParams.angle) != 0) {
                    angle = 0;
                }
                // For example, start (10, 20), angle 0 and length 100 give an end at (110, 20). Y
                // grows downward, as leftBottom lies at height.
                double posX = arrPoint[0].getX() + Math.cos(Math.toRadians(angle)) * length;
                double posY = arrPoint[0].getY() + Math.sin(Math.toRadians(angle)) * length;
                PointPredictive leftTop = new PointPredictive(0.0, 0.0);
                PointPredictive leftBottom = new PointPredictive(0.0, height);
                PointPredictive rightBottom = new PointPredictive(width, height);
                PointPredictive rightTop = new PointPredictive(width, 0.0);
                // calcIntersection reads the sides as pairs of these indices, so the order
                // leftTop, leftBottom, rightBottom, rightTop must be kept.
                PointPredictive[] arrSideScreen = new PointPredictive[4];
                arrSideScreen[0] = leftTop;
                arrSideScreen[1] = leftBottom;
                arrSideScreen[2] = rightBottom;
                arrSideScreen[3] = rightTop;

                // An end outside the 0..width by 0..height rectangle is pulled back to where the
                // wall crosses the screen edge. If no crossing is found, it stays outside.
                if (posX < 0 || posY < 0 || width < posX || height < posY) {
                    PointPredictive correctPoint = calcIntersection(arrSideScreen, arrPoint[0], new PointPredictive(posX, posY));
                    if (correctPoint != null) {
                        posX = correctPoint.getX();
                        posY = correctPoint.getY();
                    }
                }
                // -- New endPoint
                arrPoint[1] = new PointPredictive(posX, posY);
                // -- If clipping shortened the wall, move the start point back

                double lenWall = FloatMathHelper.getLengthLine(arrPoint[0], arrPoint[1]);
                // The start is moved back from the clipped end by the full length and then clipped
                // in turn, so a wall near an edge keeps its length as far as the screen allows.
                if (length > lenWall) {
                    posX = arrPoint[1].getX() - Math.cos(Math.toRadians(angle)) * length;
                    posY = arrPoint[1].getY() - Math.sin(Math.toRadians(angle)) * length;
                    arrPoint[0] = new PointPredictive(posX, posY);

                    if (posX < 0 || posY < 0 || width < posX || height < posY) {
                        PointPredictive correctPoint = calcIntersection(arrSideScreen, arrPoint[1], new PointPredictive(posX, posY));
                        if (correctPoint != null) {
                            arrPoint[0] = correctPoint;
                        }
                    }
                }
                // arrPoint is modified in place and also returned.
                return arrPoint;
            }
        }
        return arrPoint;
    }

    // -- Finds where the segment crosses the sides of the screen rectangle, or null if it does not.
    private PointPredictive calcIntersection(PointPredictive[] arrSide, PointPredictive endPoint, PointPredictive startPoint) {
        // -- Left side
        PointPredictive end1 = new PointPredictive(endPoint.getX(), endPoint.getY());
        PointPredictive end2 = new PointPredictive(startPoint.getX(), startPoint.getY());
        PointPredictive pIntersection = FloatMathHelper.intersectionTwoLineAndCheck(arrSide[0], arrSide[1], end1, end2);
        // Sides are tried in the order left, top, right, bottom, and the first crossing wins. A
        // segment leaving through a corner therefore yields the left or top hit. An empty point
        // from intersectionTwoLineAndCheck means that side was not crossed.
        if (pIntersection.isEmpty()) {
            // -- Top side
            end1 = new PointPredictive(endPoint.getX(), endPoint.getY());
            end2 = new PointPredictive(startPoint.getX(), startPoint.getY());
            pIntersection = FloatMathHelper.intersectionTwoLineAndCheck(arrSide[0], arrSide[3], end1, end2);
            if (pIntersection.isEmpty()) {
                // -- Right side
                end1 = new PointPredictive(endPoint.getX(), endPoint.getY());
                end2 = new PointPredictive(startPoint.getX(), startPoint.getY());
                pIntersection = FloatMathHelper.intersectionTwoLineAndCheck(arrSide[2], arrSide[3], end1, end2);
                if (pIntersection.isEmpty()) {
                    // -- Bottom side
                    end1 = new PointPredictive(endPoint.getX(), endPoint.getY());
                    end2 = new PointPredictive(startPoint.getX(), startPoint.getY());
                    pIntersection = FloatMathHelper.intersectionTwoLineAndCheck(arrSide[2], arrSide[1], end1, end2);
                    if (!pIntersection.isEmpty()) {
                        return pIntersection;
                    }
                    return null;
                }
                return pIntersection;
            }
            return pIntersection;
        }
        return pIntersection;
    }

/**
 * Вычисление точек начала и конца стены на основе {@link #centerXNextNewWall}, {@link #centerYNextNewWall},
 * {@link WallParam}
 *
 * @param param          содержит параметры и возможные точки начала и конца стены
 * @param withLength     признак вычисления конечной точки и длины стены
 * @param changedNextWay true - сместить точку начала следующей стены
 * @return массив из двух точек: начало и конец стены
 */
private PointPredictive[] getStartEndNewWall(WallParam param, boolean withLength, boolean changedNextWay) {
    PointPredictive[] mCenterAndEndPointsWall = new PointPredictive[2];//начальная и конечная точка строящейся стены
    // depthMap is the zone's horizontal extent and widthMap its vertical extent, both in unzoomed
    // pixels. All clamping below works in this space, not in screen pixels.
    float depthMap = mModel.getZoneWidthMeters() * getScaleZonePx();//ширина зоны в пикселах на данных масштабах
    float widthMap = mModel.getZoneHeightMeters() * getScaleZonePx();//высота зоны в пикселах на данных масштабах
    // The visible prediction area converted to unzoomed pixels. For example, a view 1080 px wide
    // at zoom 2 gives 540.
    float zoneWidth = getPredictiveWidth() / mZoom;//ширина зоны предсказаний на данном масштабе
    float zoneHeight = getPredictiveHeight() / mZoom;//высота зоны предсказаний на данном масштабе
    //если для param есть id стены, то в коллекции он записан и мы его не создаем а берем из коллекции
    Wall wall = getWallById(param.idWall);
    // A wall already stored under this id keeps its endpoints. Only its end point is corrected.
    if (!wall.isEmpty()) {
        mCenterAndEndPointsWall[0] = wall.getStartPoint();
        mCenterAndEndPointsWall[1] = wall.getEndPoint();
        return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
    }
    float distanceBetweenWalls = getDistanceBetweenWalls();//расстояние между стенами
    float shiftDownWalls = getShiftDownWalls();//смещение следующей стены
    // A change of orientation resets the next-wall anchor before it is read below.
    if (param.changesOrientation) {
        initCenterNextNewWall();//определяем начальные координаты
    }
    //координаты центра новой стены
    float x;//абсцисса центра стены
    float y;//ордината центра стены
    if (param.orientation == WallParam.Orientation.HORIZONTAL) {
        x = centerX / mZoom;
        y = centerYNextNewWall;
        if (centerYNextNewWall != -1.0E7F && centerY == centerYNextNewWall) {
            y = centerY / mZoom;
        } else {
            x = centerXNextNewWall / mZoom;
        }
    } else if (param.orientation == WallParam.Orientation.VERTICAL) {
        x = centerXNextNewWall;
        y = centerY / mZoom;
        if (centerXNextNewWall != -1.0E7F && centerX == centerXNextNewWall) {
            x = centerX / mZoom;
        } else {
            y = centerYNextNewWall / mZoom;
        }
    } else {//взависимости от направлении рисования следующей стены
        if (centerYNextNewWall == -1.0E7F && centerY == centerYNextNewWall) {
            y = centerY / mZoom;
            x = centerX / mZoom;
        } else {
            x = centerXNextNewWall;
            y = centerYNextNewWall;
        }
    }
    //корректировка длины в соответсвии со скалой
    float lengthWallCm;//длина стены в px
    // getScaleZonePx is pixels per metre, so dividing by 100 gives pixels per centimetre. For
    // example, 250 px/m gives 2.5 px/cm, and a 300 cm wall becomes 750 px.
    float scale = FloatMathHelper.round(getScaleZonePx() / 100, 6);//скала в px на см
    lengthWallCm = param.lengthInCm * scale;
    // Only an exact angle of 0, 90 or 180 with a known orientation takes the axis-aligned path.
    // Any other angle, such as 45, or UNKNOWN orientation, takes the trigonometric path.
    if (param.orientation != WallParam.Orientation.UNKNOWN && (Math.abs(param.angle) == 0
            || Math.abs(param.angle) == 90 || Math.abs(param.angle) == 180)) {
        if (param.orientation == WallParam.Orientation.VERTICAL) {
            // The anchor moves right by the wall thickness plus the gap between walls, and down by
            // the shift. For example, 20 cm at 2.5 px/cm is 50 px plus 5 dp.
            if (changedNextWay) {
                centerXNextNewWall = x + param.widthInCm * scale + distanceBetweenWalls;
                centerYNextNewWall = centerYNextNewWall + shiftDownWalls;
            }
            float gap;//зазор от границы зоны
            // Doors and windows stay 1 dp off the zone border. Other walls may touch it.
            if (param.type == WallType.DOOR || param.type == WallType.WINDOW) {
                gap = Utils.dpToPx(getContext(), 1);
            } else {
                gap = 0;
            }
            float halfWidth = (param.widthInCm / 2 * scale);
            //исключение выхода за левую или правую границу
            if (x - halfWidth < 0) {
                x = gap + halfWidth;
            } else if (x + halfWidth > depthMap) {
                x = depthMap - halfWidth - gap;
            }
            boolean isWallTop;
            isWallTop = y > widthMap / 2;
            // Walls below the minimum length are stretched to the full visible height.
            if (FloatMathHelper.isMinLenWall(lengthWallCm, getScaleZonePx())) {
                lengthWallCm = zoneHeight;
            } else if (lengthWallCm > widthMap) {
                //длина стены ограничивается границами поля
                mCenterAndEndPointsWall[0] = new PointPredictive(x, 0);
                // The wall starts at the top edge, and its end is derived from the anchor and
                // clipped by correctionEndPoint.
                mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
                return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
            }
            // If neither branch matches, the start stays null. The caller then gets no end point
            // either.
            if (isWallTop) {
                if (lengthWallCm / 2 <= zoneHeight / 2 && y + lengthWallCm / 2 < widthMap) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x, y - lengthWallCm / 2);
                } else if (lengthWallCm / 2 <= zoneHeight / 2 && y + lengthWallCm / 2 > widthMap) {
                    float value = y - zoneHeight / 2;//начало стены
                    mCenterAndEndPointsWall[0] = new PointPredictive(x, value < 0 ? 0 : value);
                    lengthWallCm = (lengthWallCm > zoneHeight / 2) ? widthMap - value : lengthWallCm;
                    param.lengthInCm = lengthWallCm / scale;
                }
            } else {
                if (lengthWallCm / 2 <= zoneHeight / 2 && y - lengthWallCm / 2 > 0) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x, y - lengthWallCm / 2);
                } else if (lengthWallCm / 2 <= zoneHeight / 2 && y - lengthWallCm / 2 < 0) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x, 0);
                    lengthWallCm = (lengthWallCm > zoneHeight / 2) ? y + zoneHeight / 2 : lengthWallCm;
                    param.lengthInCm = lengthWallCm / scale;
                }
            }
        } else {
            float gap;//зазор относительно границ
            if (param.type == WallType.DOOR || param.type == WallType.WINDOW) {
                gap = Utils.dpToPx(getContext(), 1);
            } else {
                gap = 0;
            }
            if (y - (param.widthInCm / 2 * scale) < 0) {
                y = gap + (param.widthInCm / 2 * scale);
            } else if (y + (param.widthInCm / 2 * scale) > widthMap) {
                y = widthMap - (param.widthInCm / 2 * scale) - gap;
            }
            if (changedNextWay) {
                centerYNextNewWall = y + param.widthInCm * scale + distanceBetweenWalls;
                centerXNextNewWall = centerXNextNewWall + shiftDownWalls;
            }
            boolean isWallRight = x > depthMap / 2; //размещение стены - левая или правая часть поля
            // Walls below the minimum length are stretched to the full visible width.
            if (FloatMathHelper.isMinLenWall(lengthWallCm, getScaleZonePx())) {
                lengthWallCm = zoneWidth;
            } else if (lengthWallCm > depthMap) {
                //длина стены ограничивается границами поля
                mCenterAndEndPointsWall[0] = new PointPredictive(0, y);
                mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
                return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
            }
            if (isWallRight) {
                if (lengthWallCm / 2 <= zoneWidth / 2 && x + lengthWallCm / 2 < depthMap) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x - lengthWallCm / 2, y);
                } else if (depthMap - x + zoneWidth / 2 > lengthWallCm) {
                    // The wall is pinned to the right edge and extends left by its full length.
                    // For example, with depthMap 1000, x 900 and length 300: 150 > 100, so it runs
                    // from 700 to 1000.
                    if (lengthWallCm / 2 > (depthMap - x)) {
                        mCenterAndEndPointsWall[0] = new PointPredictive(x - (lengthWallCm - (depthMap - x)), y);
                        mCenterAndEndPointsWall[1] = new PointPredictive(depthMap, y);
                    } else {
                        mCenterAndEndPointsWall[0] = new PointPredictive(x - zoneWidth / 2, y);
                        mCenterAndEndPointsWall[1] = new PointPredictive(mCenterAndEndPointsWall[0].getX() + lengthWallCm, y);
                    }
                    // The caller's length is only overwritten when a length was requested.
                    if (withLength) {
                        param.lengthInCm = lengthWallCm / scale;
                    }
                } else {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x - zoneWidth / 2, y);
                    mCenterAndEndPointsWall[1] = new PointPredictive(depthMap, y);
                }
            } else {
                if (lengthWallCm / 2 <= zoneWidth / 2 && x - lengthWallCm / 2 > 0) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x - lengthWallCm / 2, y);
                } else if (lengthWallCm / 2 <= zoneWidth / 2 && x - lengthWallCm / 2 < 0) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(0, y);
                    lengthWallCm = (lengthWallCm > zoneWidth / 2) ? x + zoneWidth / 2 : lengthWallCm;
                    if (withLength) {
                        param.lengthInCm = lengthWallCm / scale;
                    }
                }
            }
        }
    } else {
        // Tests whether the start, half a length back from the centre along the angle, would fall
        // left of or above the zone.
        boolean outX = x - Math.cos(Math.toRadians(param.angle)) * lengthWallCm / 2 < 0;
        boolean outY = y - lengthWallCm * Math.sin(Math.toRadians(param.angle)) / 2 < 0;
        if (outX || outY) {
            // The angle is flipped by 180 to find the opposite end from the centre, and that end
            // becomes the start. The angle is restored before the second correction because param
            // belongs to the caller.
            mCenterAndEndPointsWall[0] = new PointPredictive(x, y);
            param.angle -= 180;
            mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
            mCenterAndEndPointsWall = correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
            mCenterAndEndPointsWall[0] = mCenterAndEndPointsWall[1];
            mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
            param.angle += 180;
            return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
        } else {
            x = (float) (x - lengthWallCm * Math.cos(Math.toRadians(param.angle)) / 2);
            y = (float) (y - lengthWallCm * Math.sin(Math.toRadians(param.angle)) / 2);
            if (changedNextWay) {
                // The anchor for the next wall moves by this wall's thickness along the same
                // angle.
                centerYNextNewWall = (float) (y + param.widthInCm * Math.sin(Math.toRadians(param.angle))
                        * scale);
                centerXNextNewWall = (float) (x + param.widthInCm * Math.cos(Math.toRadians(param.angle))
                        * scale);
            }
            mCenterAndEndPointsWall[0] = new PointPredictive(x, y);
            mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
            return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
        }
    }
    // Without a length request, any computed end is discarded and rebuilt from the anchor below.
    if (!withLength) {
        mCenterAndEndPointsWall[1] = null;
    }
    if (mCenterAndEndPointsWall[0] != null && mCenterAndEndPointsWall[1] == null) {
        mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
        mCenterAndEndPointsWall = correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
    }
    return mCenterAndEndPointsWall;
}

/**
 * @return расстояние между стенами
 */
private float getDistanceBetweenWalls() {
    return Utils.dpToPx(getContext(), 5);
}

/**
 * @return смещение следующей стены
 */
private float getShiftDownWalls() {
    return Utils.dpToPx(mContext, 5);
}

/**
 * Устонавливаем значения в{@link WallParam}, по умолчанию
 *
 * @param oldWallParam через входной параметр передаем
 *                     старые данные
 * @return параметры стены
 */
public WallParam getDefaultWallParam(WallParam oldWallParam) {
    // The passed object is modified and returned. Null gives a new WALL parameter set.
    WallParam param = oldWallParam;
    if (param == null) {
        param = new WallParam();
        param.type = WallType.WALL;
    }
    param.bend = 0;
    param.angle = 0;
    param.widthInCm = Wall.getDefaultThickness(param.type) * 100;
    float maxLenWallCm;//максимальная длина стены в см
    float lengthWallCmVERTICAL = getFittedWallLength(param.type, WallParam.Orientation.VERTICAL);
    float lengthWallCmHORIZONTAL = getFittedWallLength(param.type, WallParam.Orientation.HORIZONTAL);
    // The shorter of the two fitted lengths is used. Orientation is only chosen when it is still
    // UNKNOWN.
    if (lengthWallCmVERTICAL < lengthWallCmHORIZONTAL) {
        maxLenWallCm = lengthWallCmVERTICAL;
        if (param.orientation == WallParam.Orientation.UNKNOWN) {
            param.orientation = WallParam.Orientation.VERTICAL;
        }
    } else {
        maxLenWallCm = lengthWallCmHORIZONTAL;
        if (param.orientation == WallParam.Orientation.UNKNOWN) {
            param.orientation = WallParam.Orientation.HORIZONTAL;
        }
    }
    param.lengthInCm = maxLenWallCm;
    // changedNextWay is false, so computing the default does not move the next-wall anchor.
    PointPredictive[] startEndNewWall = getStartEndNewWall(param, true, false);
    if (startEndNewWall != null && startEndNewWall.length == 2 && startEndNewWall[0] != null
            && startEndNewWall[1] != null) {
        // The placed length, measured back in centimetres and rounded to 4 decimals, only lowers
        // the requested length when placement clipped it.
        double lengthCm = FloatMathHelper.round(
                FloatMathHelper.getLengthLine(startEndNewWall[0], startEndNewWall[1]) / getScaleZonePx() * 100, 4);
        if (lengthCm < param.lengthInCm) {
            param.lengthInCm = (float) lengthCm;
        }
    }
    // The length never goes below 5 cm.
    if (param.lengthInCm < 5) {
        param.lengthInCm = 5;
    }
    return param;
}

/**
 * Достраивание длины стены в соответствии с ее типом и высотой или ширирной в видимой зоне
 *
 * @param wallType    тип стены
 * @param orientation ориентация стены
 * @return Возвращаем длину в см для стены данного типа на данном
 * увеличении, независимо от положения на поле, ориентируемся на ВИДИМУЮ ЗОНу
 */
private float getFittedWallLength(WallType wallType, WallParam.Orientation orientation) {
    float lengthWallCm;
    float factorWallType;
    // NONE uses the whole fitted extent, WALL uses 70% and every other type uses 30%.
    if (wallType == WallType.NONE) {
        factorWallType = 1;
    } else if (wallType == WallType.WALL) {
        factorWallType = 0.7f;
    } else {
        factorWallType = 0.3f;
    }
    if (orientation == WallParam.Orientation.VERTICAL) {
        float heightMap = mModel.getZoneHeightMeters() * getScaleZonePx() * mZoom;//высота в px на данных масштабах
        float heightPredictive = getPredictiveHeight();//высота зоны предсказаний
        float scale = FloatMathHelper.round(getScaleZonePx() / 100, 6);//скала в px на см
        // The smaller of the zone and the visible area limits the length. For example, a visible
        // height of 1600 px at zoom 2 with factor 0.7 and 2.5 px/cm gives 800 * 0.7 / 2.5 = 224
        // cm.
        if (heightMap > heightPredictive) {
            lengthWallCm = (heightPredictive / mZoom * factorWallType) / scale;
        } else {
            lengthWallCm = (heightMap / mZoom * factorWallType) / scale;
        }
    } else if (orientation == WallParam.Orientation.HORIZONTAL) {//для горизонтальной стены
        float depthMap = mModel.getZoneWidthMeters() * getScaleZonePx() * mZoom;//ширина в px на данных масштабах
        float widthPredictive = getPredictiveWidth();//ширина зоны предсказаний
        float scale = FloatMathHelper.round(getScaleZonePx() / 100, 6);//скала в px на см
        if (depthMap > widthPredictive) {
            lengthWallCm = (widthPredictive / mZoom * factorWallType) / scale;
        } else {
            lengthWallCm = (depthMap / mZoom * factorWallType) / scale;
        }
    } else {
        // UNKNOWN orientation yields 0, so the caller must supply a real orientation.
        lengthWallCm = 0;
    }
    return lengthWallCm;
}

/**
 * Вставка на карту сохраненной стены
 *
 * @param x абсцисса центра вставки
 * @param y ордината центра вставки
 * @return Новая вставленная стена или null
 */
public Wall pasteWall(final float x, final float y) {
    // Returns null when nothing has been copied.
    if (copyWall != null) {
        WallView viewWallActive = getWallViewActive();
        if (viewWallActive != null) {
            // Markers of the previous active wall are removed before the pasted wall becomes
            // active.
            removeMarkers(viewWallActive);
        }
        double angleB = 0;
        double angleC = 0;
        double lengthWall;
        // A straight wall is placed from its rotation and full length. A bent wall uses the angles
        // of its two halves and the length of the first half.
        if (copyWall.getBend() == 0) {
            angleB = Math.toRadians(copyWall.getRotate());
            lengthWall = copyWall.getLenWall();
        } else {
            PointPredictive middleWall = copyWall.getMiddlePoint();
            angleB = FloatMathHelper.getAngleAxisX(copyWall.getStartPoint(), middleWall);
            angleC = FloatMathHelper.getAngleAxisX(middleWall, copyWall.getEndPoint());
            lengthWall = FloatMathHelper.getLengthLine(copyWall.getStartPoint(), middleWall);
        }
        PointPredictive[] centerAndFinishPointsWall = calculateEndPointsFromCenterLengthAndAngle(x, y, lengthWall,
                getScale(), copyWall.getBend(), new double[]{angleB, angleC});

        Wall wall = copyWall.getCopy();
        wall.setPointPredictive(centerAndFinishPointsWall[0], centerAndFinishPointsWall[1]);
        WallView v = new WallView(mContext, wall, false, mModel);
        showWall(wall, centerAndFinishPointsWall[1], false);
        addWallOrRouter(v);
        addUndoAndSave(wall);
        mModel.getWallMarkersModel().addMarkers(v);
        // The pasted wall becomes the active one in marker mode.
        mViewActive = v;
        modeWall = ModeWall.MARKER;
        return wall;
    }
    return null;
}

/**
 * Дублирование стены со смещением рядом с исходной
 */
public void duplicateWall(Wall wall) {
    float distanceBetweenWalls = getDistanceBetweenWalls();
    float shiftDownWalls = getShiftDownWalls();
    // copyWall is borrowed to reuse pasteWall and restored at the end, so the user's copied wall
    // is unchanged.
    Wall copyWallTmp = copyWall;
    copyWall = wall.getCopy();
    double alpha = FloatMathHelper.getAngleAxisX(copyWall.getStartPoint(), copyWall.getEndPoint());
    // The offset is perpendicular to the wall, by its thickness plus 5 dp.
    double x = (copyWall.getWidth() + distanceBetweenWalls) * Math.sin(alpha);
    double y = (copyWall.getWidth() + distanceBetweenWalls) * Math.cos(alpha);
    PointPredictive startPointWall = copyWall.getStartPoint();
    PointPredictive middleWall = copyWall.getMiddlePoint();
    PointPredictive startShifted = FloatMathHelper.proportionOutOfSegment(startPointWall, middleWall, shiftDownWalls);
    PointPredictive endShifted = FloatMathHelper.proportionOutOfSegment(copyWall.getEndPoint(),
            copyWall.getMiddlePoint(), shiftDownWalls);
    //возможные позиции вставки по обе стороны от исходной стены
    PointPredictive posLeft = new PointPredictive(startShifted.getX() - x, startShifted.getY() + y);
    PointPredictive posRight = new PointPredictive(endShifted.getX() + x, endShifted.getY() - y);
    PointPredictive posPaste;
    if (copyWall.getBend() == 0) {
        boolean isRight = copyWall.getMiddlePoint().getX() - x > copyWall.getMiddlePoint().getX();
        posPaste = isRight ? posLeft : posRight;
    } else {
        // For bent walls the side depends on whether the arc stays within the view in unzoomed
        // coordinates, together with the sign of the bend.
        boolean isRight = FloatMathHelper.isArcWithinBounds(
                new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale()), copyWall.getStartPoint(),
                copyWall.getEndPoint(), copyWall.getBend());
        posPaste = copyWall.getBend() > 0 ? (isRight ? posLeft : posRight)
                : (isRight ? posRight : posLeft);
    }
    // pasteWall takes zoomed view coordinates, hence the multiplication by mZoom.
    Wall wallpastCenter = pasteWall(posPaste.getFX() * mZoom, posPaste.getFY() * mZoom);
    // A middle point more than 1 away from the target means placement was adjusted. The copy is
    // then removed and pasted on the other side, and that second result is not checked.
    if (wallpastCenter != null &&
            !wallpastCenter.getMiddlePoint().equals(posPaste, 1)) {
        //стена не поместилась в выбранной позиции, вставляем с другой стороны
        delActiveWall(false);
        if (posPaste.equals(posLeft)) {
            posPaste = posRight;
        } else {
            posPaste = posLeft;
        }
        pasteWall(posPaste.getFX() * mZoom, posPaste.getFY() * mZoom);
    }
    copyWall = copyWallTmp;
}

/**
 * FIRST moves forward along the marker angle and SECOND moves backward. For a bent wall both
 * half-angle vectors are summed. Any other index returns a default point.
 */
public PointPredictive getPointFromLengthAndAngle(MarkerEnum index, double xMarkerInMeter, double yMarkerInMeter,
                                                  double lengthLineFromStart, double bend, double[] angleMarker) {
    if (index == MarkerEnum.FIRST) {
        double x1;
        double y1;
        if (bend == 0) {
            x1 = (float) (xMarkerInMeter + (Math.cos(angleMarker[0]) * lengthLineFromStart));
            y1 = (float) (yMarkerInMeter + (Math.sin(angleMarker[0]) * lengthLineFromStart));
        } else {
            x1 = (float) (xMarkerInMeter + ((Math.cos(angleMarker[0]) + Math.cos(angleMarker[1]))
                    * lengthLineFromStart));
            y1 = (float) (yMarkerInMeter + ((Math.sin(angleMarker[0]) + Math.sin(angleMarker[1]))
                    * lengthLineFromStart));
        }
        return new PointPredictive(x1, y1);
    } else if (index == MarkerEnum.SECOND) {
        double x1;
        double y1;
        if (bend == 0) {
            x1 = (float) (xMarkerInMeter - (Math.cos(angleMarker[0]) * lengthLineFromStart));
            y1 = (float) (yMarkerInMeter - (Math.sin(angleMarker[0]) * lengthLineFromStart));
        } else {
            x1 = (float) (xMarkerInMeter - ((Math.cos(angleMarker[1]) + Math.cos(angleMarker[0]))
                    * lengthLineFromStart));
            y1 = (float) (yMarkerInMeter - ((Math.sin(angleMarker[1]) + Math.sin(angleMarker[0]))
                    * lengthLineFromStart));
        }
        return new PointPredictive(x1, y1);
    } else {
        PointPredictive predictive = new PointPredictive();
        return predictive;
    }
}

    /**
     * Метод для вычисления расчета точек координат Wall<BR>
     * @param centerX центр стены, фактически его x координата
     * @param centerY центр стены, фактически его y координата
     * @param len Длина стены по центральной линии
     * @param scale Значение scale<br>
     * @param bend Угол изгиба стены
     * @param angleRadianRef  Углы поворота стены (второе значение используется для конечной точки изогнутой стены)
     * @return массив из 2-ух Point (начальной и конечной точек вычисленной стены) и третьей точки (PointPredictive) -
     * скорректированного центра, если стена выходила за границы экрана, иначе null
     */
    public PointPredictive[] calculateEndPointsFromCenterLengthAndAngle(double centerX, double centerY, double len, double scale, double bend, double[] angleRadianRef) {
        // Centre and result[2] are in screen pixels; start, end and the returned centre are
        // divided by scale. For example, centre (200, 100), scale 2, len 40, angle 0 and bend 0
        // give start (80, 50) and end (120, 50). result[2] stays null unless a point had to be
        // moved back inside the bounds.
        PointPredictive[] result = new PointPredictive[3];
        double startX, startY, endX, endY;
        if (bend == 0.0) {
            startX = (float) (centerX / scale - (len / 2.0 * Math.cos(angleRadianRef[0])));
            startY = (float) (centerY / scale - (len / 2.0 * Math.sin(angleRadianRef[0])));
            endX = (float) (centerX / scale + (len / 2.0 * Math.cos(angleRadianRef[0])));
            endY = (float) (centerY / scale + (len / 2.0 * Math.sin(angleRadianRef[0])));
        } else {
            // A bent wall puts the full len on each side of the centre, using angle[0] for the
            // start and angle[1] for the end. A straight wall uses len/2 on each side along
            // angle[0].
            startX = (float) (centerX / scale - (len * Math.cos(angleRadianRef[0])));
            startY = (float) (centerY / scale - (len * Math.sin(angleRadianRef[0])));
            endX = (float) (centerX / scale + (len * Math.cos(angleRadianRef[1])));
            endY = (float) (centerY / scale + (len * Math.sin(angleRadianRef[1])));
        }

        // выход начальной точки за границу
        if (checkScreenBounds(startX * scale, startY * scale)) {
            if (result[2] == null) {
                result[2] = new PointPredictive();
            }
            double[] res = validBorderXY(startX * scale, startY * scale);
            startX = res[0] / scale;
            startY = res[1] / scale;
            if (bend == 0.0) {
                result[2].setX((startX + (len / 2.0 * Math.cos(angleRadianRef[0]))) * scale);
                result[2].setY((startY + (len / 2.0 * Math.sin(angleRadianRef[0]))) * scale);
                endX = result[2].getX() / scale + (len / 2.0 * Math.cos(angleRadianRef[0]));
                endY = result[2].getY() / scale + (len / 2.0 * Math.sin(angleRadianRef[0]));
            } else {
                result[2].setX((startX + (len * Math.cos(angleRadianRef[0]))) * scale);
                result[2].setY((startY + (len * Math.sin(angleRadianRef[0]))) * scale);
                endX = result[2].getX() / scale + (len * Math.cos(angleRadianRef[1]));
                endY = result[2].getY() / scale + (len * Math.sin(angleRadianRef[1]));
            }
        }
        // выход конечной точки за границу
        if (checkScreenBounds(endX * scale, endY * scale)) {
            if (result[2] == null) {
                result[2] = new PointPredictive();
            }
            double[] res = validBorderXY(endX * scale, endY * scale);
            endX = res[0] / scale;
            endY = res[1] / scale;
            if (bend == 0.0) {
                result[2].setX((endX - (len / 2.0 * Math.cos(angleRadianRef[0]))) * scale);
                result[2].setY((endY - (len / 2.0 * Math.sin(angleRadianRef[0]))) * scale);
                startX = result[2].getX() / scale - (len / 2.0 * Math.cos(angleRadianRef[0]));
                startY = result[2].getY() / scale - (len / 2.0 * Math.sin(angleRadianRef[0]));
            } else {
                result[2].setX((endX - (len * Math.cos(angleRadianRef[1]))) * scale);
                result[2].setY((endY - (len * Math.sin(angleRadianRef[1]))) * scale);
                startX = result[2].getX() / scale - (len * Math.cos(angleRadianRef[0]));
                startY = result[2].getY() / scale - (len * Math.sin(angleRadianRef[0]));
            }
        }
        result[0] = new PointPredictive(startX, startY);
        result[1] = new PointPredictive(endX, endY);
        // The corrected centre was held in pixels. It is divided by scale here so that all three
        // points share units.
        if (result[2] != null) {
            result[2].setX(result[2].getX() / scale);
            result[2].setY(result[2].getY() / scale);
        }
        return result;
    }

    private void addObject(WallType type) {
        // Read-only mode and point editing (EDITE) both block adding.
        if (!mModel.getMainInterface().isPredictiveLayoutReadonly()) {
            if (modeWall != ModeWall.EDITE) {
                WallView viewActive = getWallViewActive();
                if (viewActive != null) {
                    removeMarkers(viewActive);
                }
                WallParam wp = new WallParam();
                wp.bend = 0;
                wp.angle = 0.0f;
                wp.orientation = WallParam.Orientation.HORIZONTAL;
                wp.type = type;
                wp.lengthInCm = getFittedWallLength(type, wp.orientation);
                // The default thickness is multiplied by 100 to fill widthInCm.
                wp.widthInCm = Wall.getDefaultThickness(wp.type) * 100.0f;
                wp.material = Wall.getDefaultMaterial(getWallMaterials().getMaterials(), wp.type);

                addObject(wp);
            }
        }
    }

    private void addObject(WallParam wallParamIn) {
        if (!mModel.getMainInterface().isPredictiveLayoutReadonly()) {
            if (modeWall != ModeWall.EDITE) {

                WallView viewActive = getWallViewActive();
                if (viewActive != null) {
                    removeMarkers(viewActive);
                }
                PointPredictive[] coordinates = new PointPredictive[2];
                // wall is dereferenced without a null check. An empty Wall (isEmpty) marks a new
                // object below.
                Wall wall = getWallById(wallParamIn.idWall);
                // A saved wall whose length (cm × scaleZonePx / 100, rounded to 6 digits) and bend
                // are unchanged keeps its endpoints. Only its other parameters are replaced.
                if (wall.getIdDB() != 0 && FloatMathHelper.round(wall.getLenWall(), 6) == FloatMathHelper.round((wallParamIn.lengthInCm * getScaleZonePx()) / 100.0f, 6)
                        && wall.getBend() == wallParamIn.bend) {
                    coordinates[0] = wall.getStartPoint();
                    coordinates[1] = wall.getEndPoint();
                } else {
                    WallParam wp = new WallParam();
                    wp.type = wallParamIn.type;

                    getDefaultWallParam(wp);
                    boolean isDefaultLengthWall = FloatMathHelper.round(wallParamIn.lengthInCm, 1) == FloatMathHelper.round(wp.lengthInCm, 1);
                    // при смене типа добавляемого объекта место вставки следующего объекта сбрасывается
                    if (currentAddedObjectType != WallType.NONE && currentAddedObjectType != wallParamIn.type) {
                        initCenterNextNewWall();
                        currentAddedObjectType = wallParamIn.type;
                    } else {
                        currentAddedObjectType = wallParamIn.type;
                    }
                    coordinates = getStartEndNewWall(wallParamIn, isDefaultLengthWall, true);
                    // If no placement was found, nothing is added or highlighted.
                    if (coordinates.length != 2) return;
                }
                PointPredictive startPoint = coordinates[0];
                PointPredictive endPoint = coordinates[1];
                // A zero-length result is not turned into a wall.
                if (coordinates.length == 2 && startPoint != null && endPoint != null && !startPoint.equals(endPoint)) {
                    WallView wv;
                    if (wall.isEmpty()) {
                        wallParamIn.name = generateValidWallName(wallParamIn.type.toString(), 0);
                        wall = new Wall(startPoint, endPoint, wallParamIn, getScaleZonePx());

                        wv = new WallView(mContext, wall, false, mModel);
                        showWall(wall, endPoint, false, MarkerEnum.SECOND, false);
                        addWallOrRouter(wv);
                    } else {

                        if (wallParamIn.bend != 0) {

                            // Bounds are in model units: view size divided by scale.
                            RectF mapRect = new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale());// получить размеры зоны
                            if (!FloatMathHelper.isArcWithinBounds(mapRect, wall.getStartPoint(), wall.getEndPoint(), Math.toRadians(wallParamIn.bend))) {
                                wallParamIn.bend = Math.toDegrees(FloatMathHelper.findBendForTrueIterative(mapRect, wall.getStartPoint(), wall.getEndPoint(), Math.toRadians(wallParamIn.bend)));
                                // A bend that rounds to 0.00 degrees is stored as exactly 0, so
                                // later bend == 0 checks treat the wall as straight.
                                if (FloatMathHelper.round(wallParamIn.bend, 2) == 0) {
                                    wallParamIn.bend = 0;
                                }
                            }
                        }

                        // The join state must be read before setWallParam, which can move the end
                        // point.
                        boolean isJoin = wall.getJoinWalls().containsKey(wall.getEndPoint());
                        wall.setWallParam(wallParamIn);
                        showWall(wall, endPoint, isJoin, MarkerEnum.SECOND, true);
                        wv = getWallView(wall.getIdWall());
                    }
                    // The added or edited wall becomes the active view with markers, in MARKER
                    // mode.
                    mModel.getWallMarkersModel().addMarkers(wv);
                    addUndoAndSave(wall);
                    modeWall = ModeWall.MARKER;
                    mViewActive = wv;

                }
                // These calls run even when no wall was added.
                offHighlightWalls(wall, MarkerEnum.FIRST);
                offHighlightWalls(wall, MarkerEnum.SECOND);
                offHighlightWalls(wall, MarkerEnum.MIDDLE);
            }
        }
    }

    public void setDoorOpeningDirection(Wall wall, int currentIndex) {
        if (wall != null && wall.getType() == WallType.DOOR) {
            wall.setOpenDirection(currentIndex);
            // The wall data is rebuilt from its drawing before layout and save, so the new opening
            // direction is used.
            wall.initDataFromDraw(getContext());
            requestLayout();
            addUndoAndSave(wall);
        }
    }

    public void addObjectFromGUI(WallParam wallParam) {
        if (modeWall != ModeWall.EDITE) {
            WallView viewActive = getWallViewActive();
            if (viewActive != null) {
                removeMarkers(viewActive);
            }
            addObject(wallParam);
        }
    }

    public void addUndoAndSaveFromGUI(Wall wall) {
        addUndoAndSave(wall);
    }

    public void addWall() {
        addObject(WallType.WALL);
    }

    public void addWall(WallParam wallParam) {
        addObject(wallParam);
    }

    public void addWindow() {
        addObject(WallType.WINDOW);
    }

    public void addDoor() {
        addObject(WallType.DOOR);
    }

    // Отвязка удаляемых стен от соседних стен и запись удаления в undo
    private void delWalls(ArrayList<Wall> walls,
                          WorkDataBase.UndoRedoParamWall undoRedoParamWall, boolean recordUndo) {
        // A null undo parameter processes every wall. Otherwise only the wall with that id is
        // processed.
        for (Wall w : walls) {
            if (undoRedoParamWall == null || undoRedoParamWall.idWall == w.getIdWall()) {
                // Every listed wall loses its DB and point ids, not only w.
                for (Wall wall : walls) {
                    wall.setIdDB(0);
                    wall.setEndPointId(0);
                    wall.setStartPointId(0);
                }
                // Neighbour corners are recomputed with w excluded before any wall's link to w at
                // that point is dropped.
                refreshCorner(getJoinWall(w.getStartPoint(), w.getIdWall()),w.getStartPoint());
                for (Wall w2 : getJoinWall(w.getStartPoint())) {
                    w2.delJoinWall(w.getStartPoint(), w);
                }
                refreshCorner(getJoinWall(w.getEndPoint(), w.getIdWall()),w.getEndPoint());
                for (Wall w2 : getJoinWall(w.getEndPoint())) {
                    w2.delJoinWall(w.getEndPoint(), w);
                }
                // Undo is recorded only on a direct delete, never while replaying an undo
                // parameter.
                if (recordUndo && undoRedoParamWall == null) {
                    WorkDataBase.UndoRedoParamWall ul = new WorkDataBase.UndoRedoParamWall(w, false);
                    ul.isDel = true;
                    addUndo(ul);
                }
            }
        }
    }

    public void delActiveWall() {
        delActiveWall(true);
    }

    private void delActiveWall(boolean recordUndo) {
        WallView viewActive = getWallViewActive();
        mViewActive = viewActive;
        if (viewActive != null && modeWall == ModeWall.MARKER && viewActive.getWall() != null) {
            Wall wall = viewActive.getWall();
            ArrayList<Wall> deletedWalls = new ArrayList<>(Arrays.asList(wall));
            // The in-memory unlink runs only after the database delete succeeds. The view is
            // hidden, not removed.
            if (new WorkDataBase(mModel.getMainInterface()).deleteWallsWithDB(deletedWalls, mModel.getZoneID())) {
                delWalls(deletedWalls, null, recordUndo);
                removeMarkers(viewActive);
                viewActive.setVisibility(GONE);
                modeWall = ModeWall.SHOW;
                // After a delete, the next new object is placed at the centre again.
                centerXNextNewWall = centerX;
                centerYNextNewWall = centerY;
                requestLayout();
            }
        }
    }

    public void setPredictiveCommand(Command command) {
        command.execute(this);
    }

    /**
     * Метод реализации режима добавления или редактирования угловых точек Wall
     */
    public void addPoint() {
        // -10000000 on both axes means no centre is set. A selected wall in MARKER mode also
        // blocks point editing.
        if (centerX == -10000000 && centerY == -10000000 || modeWall == ModeWall.MARKER)
            return;
        else {
            modeWall = ModeWall.EDITE;
        }
        // The first call fixes a point. The next call finishes editing and resets the state to
        // SHOW.
        if (endPoint == null) {
            // In vertical/horizontal mode, a cursor aligned with startPoint on either axis reuses
            // that same object as endPoint.
            if (isVerticalOrHorizontal() && startPoint != null && (centerX / mZoom == startPoint.getFX() || centerY / mZoom == startPoint.getFY())) {
                endPoint = startPoint;
            } else {
                float dd = WallMarkerView.getJoinRadius(mContext,mZoom);
                // The snap distance is twice the rounded join radius. For example, a radius of
                // 12.4 gives 24. Distances are also rounded to whole units before comparing.
                double d = FloatMathHelper.round(dd, 0) * 2.0f;
                // Children are scanned from last to first. Hidden views and views without a wall
                // are skipped, and the first wall end in range wins, with start checked before
                // end.
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == GONE)
                        continue;
                    if (child instanceof WallView) {
                        WallView wallView = (WallView) child;
                        Wall wall = wallView.getWall();
                        if (wall == null) {
                            continue;
                        }
                        if (FloatMathHelper.round(FloatMathHelper.getLengthLine(wall.getStartPoint(), centerX / mZoom, centerY / mZoom),0) <= d) {
                            endPoint = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                            break;
                        }
                        if (FloatMathHelper.round(FloatMathHelper.getLengthLine(wall.getEndPoint(), centerX / mZoom, centerY / mZoom),0) <= d
                        ) {
                            endPoint = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                            break;
                        }
                    }
                }
                if (endPoint == null) {
                    endPoint = new PointPredictive(centerX / mZoom, centerY / mZoom);
                }
            }
        } else {
            Wall wall = null;
            // A newly drawn wall is not saved through this branch.
            if (!isNewDrawWall) {
                int id = getIdEditeWall();
                wall = getWallById(id);
            }
            if (wall != null && !wall.isEmpty()) {
                addUndoAndSave(wall);
                // сбросить активность стены и очистить привязки
                WallView wv = getWallViewActive();
                if (wv != null) {
                    wv.setActive(false);

                    clearAnchorsList();
                }
            }
            endPoint = null;
            isNewDrawWall = false;
            setIdEditeWall(-1);
            modeWall = ModeWall.SHOW;
            requestLayout();
        }
    }

    private void showWall(Wall w, PointPredictive pp2, boolean join) {
        showWall(w, pp2, false, MarkerEnum.NOMARKER, join);
    }

    /**
     * Привязка точки стены к ближайшему концу другой стены (в пределах радиуса присоединения)
     * @param w1 проверяемая стена
     * @param w2 стена, к концу которой выполняется привязка
     * @param currentStartEndPoint начальная или конечная точка проверяемой стены
     * @return true если точка стены была привязана
     */
    private boolean setCorrectionCenterJoin(Wall w1, Wall w2, PointPredictive currentStartEndPoint) {
        float d = WallMarkerView.getJoinRadius(mContext,mZoom);
        // w2's start is tried before its end. Which end of w1 moves depends on an exact match with
        // w1's start point.
        if (w2.getStartPoint().equals(currentStartEndPoint, d)) {
            if (currentStartEndPoint.equals(w1.getStartPoint())) {
                w1.setPointPredictive(w2.getStartPoint().getX(), w2.getStartPoint().getY(), w1.getEndPoint().getX(),
                        w1.getEndPoint().getY());
            } else {
                w1.setPointPredictive(w1.getStartPoint().getX(), w1.getStartPoint().getY(), w2.getStartPoint().getX(),
                        w2.getStartPoint().getY());
            }
            // The passed point is changed in place, so the caller sees the snapped coordinates.
            currentStartEndPoint.setX(w2.getStartPoint().getX());
            currentStartEndPoint.setY(w2.getStartPoint().getY());
            return true;
        } else if (w2.getEndPoint().equals(currentStartEndPoint, d)) {
            if (currentStartEndPoint.equals(w1.getStartPoint())) {
                w1.setPointPredictive(w2.getEndPoint().getX(), w2.getEndPoint().getY(), w1.getEndPoint().getX(),
                        w1.getEndPoint().getY());
            } else {
                w1.setPointPredictive(w1.getStartPoint().getX(), w1.getStartPoint().getY(), w2.getEndPoint().getX(),
                        w2.getEndPoint().getY());
            }
            currentStartEndPoint.setX(w2.getEndPoint().getX());
            currentStartEndPoint.setY(w2.getEndPoint().getY());
            return true;
        }
        return false;
    }

    /**
     * Removes join entries whose point is no longer this wall's start or end, unlinks the
     * neighbours there, and clears the stored point ids of ends that lost their joins.
     */
    private void cleanOtherJoinWalls(Wall wall) {
        // These flags are taken before the loop, because the loop shrinks the join map.
        boolean isTwoJoinPoints = wall.getJoinWalls() != null &&
                wall.getJoinWalls().size() == 2;
        boolean isStartJoin = wall.getJoinWalls().get(wall.getStartPoint()) != null;
        boolean isEndJoin = wall.getJoinWalls().get(wall.getEndPoint()) != null;
        boolean wasEmpty = wall.getJoinWalls().isEmpty();
        for (Iterator<Map.Entry<PointPredictive, ArrayList<Wall>>> it = wall.getJoinWalls().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PointPredictive, ArrayList<Wall>> entry = it.next();
            if (!entry.getKey().equals(wall.getEndPoint()) && !entry.getKey().equals(wall.getStartPoint())) {
                for (Wall w : entry.getValue()) {
                    w.deleteNewCorner(entry.getKey());
                    if (w.getIdWall() != wall.getIdWall() && w.getJoinWalls().get(entry.getKey()) != null &&
                            w.getJoinWalls().get(entry.getKey()).contains(wall)) {
                        w.getJoinWalls().get(entry.getKey()).remove(wall);
                        // When only one wall is left at the point, the neighbour's entry for that
                        // point is dropped.
                        if (w.getJoinWalls().get(entry.getKey()).size() == 1) {
                            w.getJoinWalls().remove(entry.getKey());
                        }
                    }
                }
                Wall jw = null;
                for (Wall w : entry.getValue()) {
                    if (w.getIdWall() != wall.getIdWall()) {
                        w.delJoinWall(entry.getKey(), wall);
                        // Only the first other neighbour recomputes the corner. All of them
                        // redraw.
                        if (jw == null) {
                            w.calcNewCorner1(null, entry.getKey());
                            jw = w;
                        }
                        w.initDataFromDraw(mContext);
                    }
                }
                // Removal goes through the iterator, because the map is being iterated.
                it.remove();
            }
        }
        if (isTwoJoinPoints) {
            if (wall.getJoinWalls().get(wall.getStartPoint()) == null) {
                wall.setStartPointId(0);
            }
            if (wall.getJoinWalls().get(wall.getEndPoint()) == null) {
                wall.setEndPointId(0);
            }
        } else {
            // Both ids are cleared only if this call emptied a map that had entries. Otherwise
            // only the ends that were joined and are not any more are cleared.
            if (!wasEmpty && wall.getJoinWalls().isEmpty()) {
                wall.setStartPointId(0);
                wall.setEndPointId(0);
            } else {
                if (isStartJoin && wall.getJoinWalls().get(wall.getStartPoint()) == null) {
                    wall.setStartPointId(0);
                }
                if (isEndJoin && wall.getJoinWalls().get(wall.getEndPoint()) == null) {
                    wall.setEndPointId(0);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean correctionCorner(Wall currentWall, PointPredictive startPointCurrent, PointPredictive newStartPoint, boolean notCheck) {

        // With no joined walls at this point, only the current wall itself is moved.
        ArrayList<Wall> joinWals = currentWall.getJoinWalls().get(startPointCurrent);
        if (joinWals == null)
            joinWals = new ArrayList<>(Arrays.asList(currentWall));

        // Unless notCheck is set, the move is refused before any wall is touched if a joined wall
        // would get shorter than the minimum length or a bent wall's arc would leave the screen. A
        // refused move also returns true, so true means "handled", and false comes only from an
        // empty joined list.
        if (joinWals != null && !notCheck) {
            // Bounds are in model units, not pixels. Example: a 1080 px wide view at scale 2 gives
            // a width of 540.
            RectF screenBounds = new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale());
            for (Wall wall : joinWals) {
                boolean isDeleteWall = false;
                // The length measured is from the new point to the end that is not the shared
                // corner.
                isDeleteWall = FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(newStartPoint,
                        !wall.getStartPoint().equals(startPointCurrent) ? wall.getStartPoint() :
                                wall.getEndPoint()), getScaleZonePx());

                if (isDeleteWall)
                    return true;

                if (wall.getBend() != 0d) {
                    boolean valid = FloatMathHelper.isArcWithinBounds(
                            screenBounds,
                            wall.getStartPoint().equals(startPointCurrent) ? newStartPoint : wall.getStartPoint(),
                            wall.getEndPoint().equals(startPointCurrent) ? newStartPoint : wall.getEndPoint(),
                            wall.getBend());
                    if (!valid)
                        return true;
                }
            }
        }

        if (joinWals != null && !joinWals.isEmpty()) {

            for (Wall wall : joinWals) {
                PointPredictive endPointCurrent = null;
                // Only the end that matches the shared point moves. Corner data at both ends is
                // cleared because both corners depend on the wall's direction.
                if (wall.getStartPoint().equals(startPointCurrent)) {
                    wall.setPointPredictive(newStartPoint.getX(), newStartPoint.getY(),
                            wall.getEndPoint().getX(), wall.getEndPoint().getY());

                    wall.deleteNewCorner(startPointCurrent);
                    endPointCurrent = wall.getEndPoint();
                    wall.deleteNewCorner(endPointCurrent);
                } else if (wall.getEndPoint().equals(startPointCurrent)) {
                    wall.setPointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY(),
                            newStartPoint.getX(), newStartPoint.getY());

                    wall.deleteNewCorner(startPointCurrent);
                    endPointCurrent = wall.getStartPoint();
                    wall.deleteNewCorner(endPointCurrent);
                }

                // Re-keys the join map from the old point to the new one. This must happen before
                // any corner is computed at newStartPoint.
                wall.updateJoinWalls(startPointCurrent, newStartPoint);

                // The far end's corner is rebuilt with the walls joined there. Old corners are
                // deleted first so the calculation starts from scratch, and every wall there is
                // then refreshed.
                if (endPointCurrent != null) {
                    ArrayList<Wall> joinEndWals = wall.getJoinWalls().get(endPointCurrent);
                    if (joinEndWals != null) {
                        for (Wall wall3 : joinEndWals)
                            wall3.deleteNewCorner(endPointCurrent);

                        wall.calcNewCorner1(joinEndWals, endPointCurrent);

                        for (Wall wall3 : joinEndWals) {
                            wall3.initDataFromDraw(mContext);
                        }
                    }
                }
            }

            // The shared corner is computed once for all joined walls at the new position, then
            // each of them redraws.
            currentWall.calcNewCorner1(joinWals, newStartPoint);
            for (Wall wall : joinWals) {
                wall.initDataFromDraw(mContext);
            }
            return true;
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------
    //Методы корректировки, выравнивания и прочее
    //----------------------------------------------------------------------------------------------
    private void correctionAttWalls(Wall currentWall, PointPredictive currentPoint, MarkerEnum currentMarker, boolean findOnOverlay, boolean woundCurrentWal, boolean updateOtherEndJoinWalls) {
        if (currentMarker == MarkerEnum.SECOND)
            currentWall.setPointPredictive(currentWall.getStartPoint().getX(), currentWall.getStartPoint().getY(), currentPoint.getX(), currentPoint.getY());
        else if (currentMarker == MarkerEnum.FIRST)
            currentWall.setPointPredictive(currentPoint.getX(), currentPoint.getY(), currentWall.getEndPoint().getX(), currentWall.getEndPoint().getY());
        else if (currentMarker == MarkerEnum.MIDDLE) {
            WallView wallView = getWallViewActive();
            if (wallView != null)
                currentWall.setPointPredictive(wallView.getMarkerView(MarkerEnum.FIRST).getInitialX(),
                        wallView.getMarkerView(MarkerEnum.FIRST).getInitialY(),
                        wallView.getMarkerView(MarkerEnum.SECOND).getInitialX(),
                        wallView.getMarkerView(MarkerEnum.SECOND).getInitialY());
        }

        if (currentWall.getStartPoint().equals(currentWall.getEndPoint()))
            return;

        ArrayList<Wall> result2;

        if (findOnOverlay)
            result2 = getJoinWall(currentPoint, currentWall.getIdWall());
        else
            result2 = new ArrayList<>();

        // During undo/redo, the walls found on the overlay are replaced by the walls saved as
        // joined at the matching end.
        if (woundCurrentWal) {
            result2.clear();
            if (currentMarker == MarkerEnum.FIRST) {
                if (currentWall.getUndoRedoParamWall() != null && currentWall.getUndoRedoParamWall().isJoinStart &&
                        currentWall.getUndoRedoParamWall().joinWalls.get(currentWall.getUndoRedoParamWall().start) != null)
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall dataJoinWall : currentWall.getUndoRedoParamWall().joinWalls.get(currentWall.getUndoRedoParamWall().start)) {
                        Wall wall = getWallById(dataJoinWall.idWall);
                        result2.add(wall);
                    }
            } else if (currentMarker == MarkerEnum.SECOND) {
                if (currentWall.getUndoRedoParamWall() != null && currentWall.getUndoRedoParamWall().isJoinEnd && currentWall.getUndoRedoParamWall().joinWalls.get(currentWall.getUndoRedoParamWall().end) != null)
                    for (WorkDataBase.UndoRedoParamWall.DataJoinWall dataJoinWall : currentWall.getUndoRedoParamWall().joinWalls.get(currentWall.getUndoRedoParamWall().end)) {
                        Wall wall = getWallById(dataJoinWall.idWall);
                        result2.add(wall);
                    }
            }
        }

        if (!result2.isEmpty()) {
            // Every link to the current wall is removed first, then rebuilt below. Without this,
            // stale joins from the old position would remain.
            cleanOtherJoinWalls(currentWall); //Надо бы очистить все связи от текущей стены, потом вновь их расставляем


            Wall wr = result2.get(0);

            //Выравниваем текущую относительно к стене над которой находится
            if (!woundCurrentWal)
                setCorrectionCenterJoin(currentWall, wr, currentPoint);

            // A rack never joins. Only its own corner at the moved end is recomputed.
            if (currentWall.getType() == WallType.RACK) { //Если стена стелаж , то и соединять не нужно ничего
                currentWall.calcNewCorner1(new ArrayList<>(Arrays.asList(currentWall)), currentPoint);
                currentWall.initDataFromDraw(mContext);
            } else if ((currentWall.getWallView() != null ? currentWall.getWallView().getMarkerMoved() : false)) {
                currentWall.calcNewCorner1(new ArrayList<>(Arrays.asList(currentWall)), currentPoint);
                currentWall.initDataFromDraw(mContext);
            } else {
                // Links every pair at the point in both directions: the current wall with each
                // found wall, and each found wall with every other.
                for (Wall res2 : result2) {
                    currentWall.setJoinWalls(currentPoint, res2);
                    res2.setJoinWalls(currentPoint, currentWall);

                    for (Wall res3 : result2) {
                        if (res3.getIdWall() != res2.getIdWall())
                            res2.setJoinWalls(currentPoint, res3);
                    }
                }

                if (!result2.isEmpty()) {
                    if (currentWall.getJoinWalls().get(currentPoint) != null)
                        if (getJoinWall(currentPoint).size() != currentWall.getJoinWalls().get(currentPoint).size())
                            if (!currentWall.getJoinWalls().get(currentPoint).contains(currentWall))
                                currentWall.setJoinWalls(currentPoint, currentWall);

                    currentWall.calcNewCorner1(getJoinWall(currentPoint), currentPoint);
                    // If no corner can be formed, the stale corner is dropped from both the
                    // current wall and the first found wall.
                    if (currentWall.getNewCorner(currentPoint) == null) {
                        wr.deleteNewCorner(currentPoint);
                        currentWall.deleteNewCorner(currentPoint);
                    }

                    for (Wall res4 : getJoinWall(currentPoint)) {
                        res4.initDataFromDraw(mContext);
                    }
                }
            }
        } else { //Если не делаю соединение, т.е. не двигают стены и пр, то пытаюсь найти соединения, тут берутся от того где отсоединились

            //Место где присоединились и где не присоединились
            PointPredictive joinPoint = null;

            ArrayList<Wall> dd = new ArrayList<>();
            if (currentMarker == MarkerEnum.FIRST) {
                for (Map.Entry<PointPredictive, ArrayList<Wall>> val : currentWall.getJoinWalls().entrySet())
                    if (!val.getKey().equals(currentWall.getEndPoint()) && !val.getValue().isEmpty()) {
                        joinPoint = val.getKey();
                        // Only the first non-empty join entry away from the fixed end is used, and
                        // the current wall is excluded.
                        dd.addAll(val.getValue().stream().filter(p -> p.getIdWall() != currentWall.getIdWall()).collect(Collectors.toList()));
                        break;
                    }
            } else if (currentMarker == MarkerEnum.SECOND) {
                for (Map.Entry<PointPredictive, ArrayList<Wall>> val : currentWall.getJoinWalls().entrySet())
                    if (!val.getKey().equals(currentWall.getStartPoint()) && !val.getValue().isEmpty()) {
                        joinPoint = val.getKey();
                        dd.addAll(val.getValue().stream().filter(p -> p.getIdWall() != currentWall.getIdWall()).collect(Collectors.toList()));
                        break;
                    }
            }

            //******************************************************************************************************************
            cleanOtherJoinWalls(currentWall);
            currentWall.deleteNewCorner(currentPoint);

            if (findOnOverlay) {
                PointPredictive startPointCurrent = new PointPredictive();
                PointPredictive endPointCurrent = new PointPredictive();
                Wall result3 = getJoinWinDoorToWall(currentWall, startPointCurrent, endPointCurrent, currentMarker);
                // A coordinate of exactly 0 from getJoinWinDoorToWall is read as "not set". Such
                // an axis keeps the wall's own value.
                if (result3 != null)
                    if ((startPointCurrent.getX() != 0 && startPointCurrent.getY() != 0 && currentMarker == MarkerEnum.FIRST) || (endPointCurrent.getX() != 0 && endPointCurrent.getY() != 0 && currentMarker == MarkerEnum.SECOND))
                        currentWall.setPointPredictive(startPointCurrent.getX() != 0 ? startPointCurrent.getX() : currentWall.getStartPoint().getX(),
                                startPointCurrent.getY() != 0 ? startPointCurrent.getY() : currentWall.getStartPoint().getY(),
                                endPointCurrent.getX() != 0 ? endPointCurrent.getX() : currentWall.getEndPoint().getX(),
                                endPointCurrent.getY() != 0 ? endPointCurrent.getY() : currentWall.getEndPoint().getY());
            }


            // The left-behind walls are linked wherever their endpoints coincide, so the corner
            // survives without the current wall.
            if (!dd.isEmpty()) {
                for (Wall aDd : dd) {
                    for (Wall aDd2 : dd) {
                        if (aDd2.getIdWall() == aDd.getIdWall())
                            continue;

                        if (aDd.getStartPoint().equals(aDd2.getStartPoint())) {
                            aDd.setJoinWalls(aDd.getStartPoint(), aDd2);
                        } else if (aDd.getStartPoint().equals(aDd2.getEndPoint())) {
                            aDd.setJoinWalls(aDd.getStartPoint(), aDd2);
                        } else if (aDd.getEndPoint().equals(aDd2.getStartPoint())) {
                            aDd.setJoinWalls(aDd.getEndPoint(), aDd2);
                        } else if (aDd.getEndPoint().equals(aDd2.getEndPoint())) {
                            aDd.setJoinWalls(aDd.getEndPoint(), aDd2);
                        }
                    }
                }


                dd.get(0).calcNewCorner1(null, joinPoint);
                for (Wall aDd : dd) {
                    aDd.initDataFromDraw(mContext);
                }
            }
        }

        if (updateOtherEndJoinWalls) {
            PointPredictive point;
            if (currentWall.getStartPoint().equals(currentPoint))
                point = currentWall.getEndPoint();
            else
                point = currentWall.getStartPoint();

            if (currentWall.getType() == WallType.RACK) { //Если стена стелаж , то и соединять не нужно ничего
                currentWall.calcNewCorner1(new ArrayList<>(Arrays.asList(currentWall)), point);
                currentWall.initDataFromDraw(mContext);
            } else if (currentWall.getJoinWalls() == null ||
                    currentWall.getJoinWalls().get(point) == null ||
                    currentWall.getJoinWalls().get(point).size() <= 1) {
                currentWall.calcNewCorner1(new ArrayList<>(Arrays.asList(currentWall)), point);
                currentWall.initDataFromDraw(mContext);
            } else {
                ArrayList<Wall> listJoinWall = new ArrayList<>(currentWall.getJoinWalls().get(point));
                for (Wall joinWa : listJoinWall) {
                    joinWa.deleteNewCorner(point);
                    if (currentWall.getIdWall() != joinWa.getIdWall()) {
                        currentWall.setJoinWalls(point, joinWa);
                        joinWa.setJoinWalls(point, currentWall);
                    }
                }

                currentWall.calcNewCorner1(listJoinWall, point);

                for (Wall res : listJoinWall) {
                    res.initDataFromDraw(mContext);
                }
            }

            // Walls overlapping at the moved point also get the corner at their opposite end
            // recomputed.
            if (findOnOverlay)
                result2 = getJoinWall(currentPoint);
            else
                result2 = new ArrayList<>();

            //При этом нужно найти стену с которой есть наложение и тоже надо корректировку сделать со стороны другой точки
            if (!result2.isEmpty()) {
                for (Wall aResult2 : result2) {
                    if (aResult2.getIdWall() == currentWall.getIdWall())
                        continue;

                    PointPredictive point2;
                    if (aResult2.getStartPoint().equals(currentPoint))
                        point2 = aResult2.getEndPoint();
                    else
                        point2 = aResult2.getStartPoint();

                    aResult2.calcNewCorner1(null, point2);

                    for (Wall res4 : getJoinWall(point2)) {
                        res4.initDataFromDraw(mContext);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void offHighlightWalls(Wall currentWall, MarkerEnum markerNear) {
        List<WallView> divider = currentWall.getDividedWallView(markerNear);
        if (divider != null)
            for (WallView view : divider)
                view.setActiveColorBackground(false);
        currentWall.setDividedWallView(markerNear, null);
    }

    //----------------------------------------------------------------------------------------------
    private void highlightWalls(Wall currentWall, List<Wall> threePointWall, MarkerEnum currentMarker) {
        List<WallView> wallOverlay = new ArrayList<>();

        // The previous highlight for this marker is always cleared, even when nothing new is
        // highlighted.
        offHighlightWalls(currentWall, currentMarker);

        if (currentMarker == MarkerEnum.NOMARKER || currentWall.getType() == WallType.RACK)
            return;

        // The caller's list is appended to.
        List<Wall> threePointWallInternal = getOverlapWall(currentWall);
        if (!threePointWallInternal.isEmpty())
            threePointWall.addAll(threePointWallInternal);

        if (threePointWall.isEmpty())
            return;

        // Other walls already joined to the current one are drawn without the active color.
        List<Integer> listId = currentWall.getJoinWalls().values().stream().flatMap(List::stream).map(Wall::getIdWall).collect(Collectors.toList());

        for (Wall wall : threePointWall) {
            WallView wallView = getWallView(wall.getIdWall());

            boolean isActiveColor = true;
            if (wall.getIdWall() != currentWall.getIdWall() && listId.contains(wall.getIdWall()))
                isActiveColor = false;

            wallView.setActiveColorBackground(isActiveColor);

            // Angles are absolute and rounded to 0.1°, so walls at 30° and -30° compare as
            // parallel. is90 needs an exact 90.0 difference after rounding.
            float angleDegStartCurrent = (float) FloatMathHelper.round(Math.toDegrees(Math.abs(FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint()))), 1);
            float angleDegEndCurrent = (float) FloatMathHelper.round(Math.toDegrees(Math.abs(FloatMathHelper.getAngleAxisX(currentWall.getStartPoint(), currentWall.getEndPoint()))), 1);

            boolean is90 = Math.abs(Math.abs(angleDegStartCurrent) - Math.abs(angleDegEndCurrent)) == 90;

            boolean check = currentWall.pointOnAxis(wall.getStartPoint().getX(), wall.getStartPoint().getY());
            if (check)
                check = wall.getBend() != 0 ? true : angleDegStartCurrent == angleDegEndCurrent ? true : false;

            if (check) {
                if (currentMarker == MarkerEnum.SECOND || currentMarker == MarkerEnum.FIRST) {
                    boolean contains = FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getStartPoint());
                    check = check && contains;
                }
            }

            wallView.setDrawStartRhombus(check);

            // When moving the whole wall, a perpendicular wall touching it still gets its rhombus.
            if (!check && currentMarker == MarkerEnum.MIDDLE) {
                check = FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getStartPoint());
                if (check && is90)
                    wallView.setDrawStartRhombus(true);
            }

            check = currentWall.pointOnAxis(wall.getEndPoint().getX(), wall.getEndPoint().getY());
            if (check)
                check = wall.getBend() != 0 ? true : angleDegStartCurrent == angleDegEndCurrent ? true : false;

            if (check) {
                if (currentMarker == MarkerEnum.SECOND || currentMarker == MarkerEnum.FIRST) {
                    boolean contains = FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getEndPoint());
                    check = check && contains;
                }
            }

            wallView.setDrawEndRhombus(check);

            if (!check && currentMarker == MarkerEnum.MIDDLE) {
                check = FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getEndPoint());
                if (check && is90)
                    wallView.setDrawEndRhombus(true);
            }

            wallOverlay.add(wallView);
        }

        // Stored so offHighlightWalls can turn these views off later.
        currentWall.setDividedWallView(currentMarker, wallOverlay);
    }

    //----------------------------------------------------------------------------------------------
    private boolean correctionAxisXY45(Wall currentWall, PointPredictive p, MarkerEnum startEndMarker) {
        PointPredictive pl1 = null;
        double angleDeg = 0;
        double distance = 0;
        double joinRadius = WallMarkerView.getJoinRadius(mContext, mZoom);
        if (startEndMarker == MarkerEnum.FIRST) {
            angleDeg = Math.abs(FloatMathHelper.getDegrees(FloatMathHelper.getAngleAxisX(p, currentWall.getEndPoint())));
            distance = FloatMathHelper.getLengthLine(currentWall.getStartPoint(), p);
            pl1 = currentWall.getEndPoint();
        } else if (startEndMarker == MarkerEnum.SECOND) {
            angleDeg = Math.abs(FloatMathHelper.getDegrees(FloatMathHelper.getAngleAxisX(currentWall.getStartPoint(), p)));
            distance = FloatMathHelper.getLengthLine(currentWall.getEndPoint(), p);
            pl1 = currentWall.getStartPoint();
        }

        // Snapping only applies to a small step, at most one join radius from the marker's current
        // position. p is changed in place only when true is returned.
        if (distance > joinRadius)
            return false;

        if (pl1 == null)
            return false;

        // Near-vertical, within 3°: only x is copied from the other end. Example: pl1 (100,100)
        // and p (102,300) are about 89.4° apart, so p becomes (100,300) if 2 is within the join
        // radius.
        if (Math.abs(angleDeg - 90) <= 3) {
            if (joinRadius < Math.abs((p.getX() - pl1.getX())))
                return false;

            p.setX(pl1.getX());
            return true;
        } else if ((Math.abs(angleDeg - 180) <= 3) || (Math.abs(angleDeg) <= 3)) {
            if (joinRadius < Math.abs((p.getY() - pl1.getY())))
                return false;

            p.setY(pl1.getY());
            return true;
        } else if ((Math.abs(angleDeg - 45) <= 3) || (Math.abs(angleDeg - 135) <= 3)) {
            double distance_p_pl = FloatMathHelper.getLengthLine(p, pl1);

            double angle = FloatMathHelper.getAngleAxisX(startEndMarker == MarkerEnum.FIRST ? currentWall.getEndPoint() : currentWall.getStartPoint(), p);
            angleDeg = 45;
            if (angle > 0 && angle < Math.PI / 2)
                angleDeg = 45;
            else if (angle > Math.PI / 2 && angle < Math.PI)
                angleDeg = 90 + 45;
            else if (angle < 0 && angle > -(Math.PI / 2))
                angleDeg = -90 + 45;
            else if (angle < -(Math.PI / 2) && angle > -Math.PI)
                angleDeg = -90 - 45;
            else
                angleDeg = angle;

            double x_45 = pl1.getX() + Math.cos((angleDeg * Math.PI / 180)) * distance_p_pl;
            double y_45 = pl1.getY() + Math.sin((angleDeg * Math.PI / 180)) * distance_p_pl;
            // When checkScreenBounds is true for the scaled point, the length is shortened so the
            // snapped point lands on the edge it crossed, tested in the order top, left, right,
            // bottom. Example: pl1 (50,20), angle -45°, length 40 gives y -8.3; the length becomes
            // (0-20)/sin(-45°) = 28.3, giving (70,0).
            if (checkScreenBounds((float) x_45 * mZoom, (float) y_45 * mZoom)) {
                if (y_45 < 0)
                    distance_p_pl = (0 - pl1.getY()) / Math.sin(angleDeg * Math.PI / 180);
                else if (x_45 < 0)
                    distance_p_pl = (0 - pl1.getX()) / Math.cos(angleDeg * Math.PI / 180);
                else if (x_45 * mZoom > getWidth())
                    distance_p_pl = ((getWidth() / mZoom) - pl1.getX()) / Math.cos(angleDeg * Math.PI / 180);
                else if ((y_45 * mZoom) > getHeight())
                    distance_p_pl = ((getHeight() / mZoom) - pl1.getY()) / Math.sin(angleDeg * Math.PI / 180);

                x_45 = pl1.getX() + Math.cos((angleDeg * Math.PI / 180)) * distance_p_pl;
                y_45 = pl1.getY() + Math.sin((angleDeg * Math.PI / 180)) * distance_p_pl;
            }

            // The snap is dropped if the snapped point ends up farther than the join radius from
            // where the pointer is.
            double distance_calcPoint_p = FloatMathHelper.getLengthLine(x_45, y_45, p.getX(), p.getY());
            if (joinRadius < distance_calcPoint_p)
                return false;

            p.setX(x_45);
            p.setY(y_45);
            return true;
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------
    private ArrayList<Wall> getWallsAtDisplay() {
        ArrayList<Wall> wallScreen = new ArrayList<Wall>();

        int right = getScreenWidth() > getWidth() ? getWidth() : getScreenWidth();
        int bottom = getScreenHeight() > getHeight() ? getHeight() : getScreenHeight();

        for (int idx = 0; idx < getChildCount(); idx++) {
            View v = getChildAt(idx);
            // Every WallView child that is not GONE is collected, whatever its position. INVISIBLE
            // ones count too.
            if (v != null && v.getVisibility() != GONE) {
                if (v instanceof WallView) {
                    WallView viewpager = (WallView) v;
                    wallScreen.add(viewpager.getWall());
                }
            }
        }

        return wallScreen;
    }

    // Ближайший конец чужой стены в радиусе соединения (стены, уже присоединённые к концам wall, пропускаются)
    private FloatMathHelper.ResultDistance getMinDistanceToWallEdge(Wall wall, PointPredictive point) {
        // Double.MAX_VALUE is the "nothing found" sentinel; callers compare against it.
        FloatMathHelper.ResultDistance distance = new FloatMathHelper.ResultDistance(Double.MAX_VALUE, Double.MAX_VALUE,
                Double.MAX_VALUE);
        float joinRadius = WallMarkerView.getJoinRadius(mContext, mZoom);
        for (Wall joinWall : getJoinWall(point, wall.getIdWall())) {
            // Walls already joined at either end of this wall are skipped, so the point does not
            // snap back onto its own joints.
            if (wall.getJoinWalls().get(wall.getStartPoint()) != null
                    && ((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).contains(joinWall)
                    || wall.getJoinWalls().get(wall.getEndPoint()) != null
                    && ((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).contains(joinWall)) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                PointPredictive edgePoint;
                if (i == 0) {
                    edgePoint = joinWall.getStartPoint();
                } else {
                    edgePoint = joinWall.getEndPoint();
                }
                double lengthLine = FloatMathHelper.getLengthLine(edgePoint, point);
                if (lengthLine <= joinRadius) {
                    // Only a strictly closer end replaces the current result.
                    if (!edgePoint.equals(wall.getStartPoint()) && !edgePoint.equals(wall.getEndPoint())) {
                        if (lengthLine < distance.getDistance()) {
                            distance = new FloatMathHelper.ResultDistance(lengthLine, edgePoint.getX(),
                                    edgePoint.getY());
                            distance.setIdWall(joinWall.getIdWall());
                            distance.setJoinPriority(0);
                        }
                    } else {
                        // Конец совпадает с концом самой стены - расстояние считаем нулевым
                        distance = new FloatMathHelper.ResultDistance(0.0, edgePoint.getX(), edgePoint.getY());
                        distance.setIdWall(joinWall.getIdWall());
                        distance.setJoinPriority(0);
                    }
                }
            }
        }
        return distance;
    }

    // Приоритеты привязки: 0 - конец стены, 1 - ось другой стены, 2 - выравнивание по якорю
    private FloatMathHelper.ResultDistance getMinDistance(Wall wall, PointPredictive point, float tolerance) {
        FloatMathHelper.ResultDistance minDistanceToWallEdge = getMinDistanceToWallEdge(wall, point);
        // The axis and anchor snaps are tried only if no wall end is within the join radius.
        if (minDistanceToWallEdge.getDistance() == Double.MAX_VALUE) {
            PointPredictive joinFirst = new PointPredictive();
            PointPredictive joinSecond = new PointPredictive();
            // The dragged point takes the place of the nearer end of the wall; a tie goes to
            // SECOND.
            MarkerEnum nearestMarker = FloatMathHelper.getLengthLine(point, wall.getStartPoint())
                    < FloatMathHelper.getLengthLine(point, wall.getEndPoint()) ? MarkerEnum.FIRST
                    : MarkerEnum.SECOND;
            Wall joinAxisOfWallToWall = getJoinAxisOfWallToWall(nearestMarker == MarkerEnum.FIRST ? point
                    : wall.getStartPoint(), nearestMarker == MarkerEnum.SECOND ? point : wall.getEndPoint(),
                    wall.getIdWall(), joinFirst, joinSecond, nearestMarker);
            if (joinAxisOfWallToWall != null) {
                // A join point with either coordinate exactly 0.0 counts as not found, so a snap
                // point lying on an axis line is skipped here.
                if (joinFirst.getX() != 0.0 && joinFirst.getY() != 0.0) {
                    minDistanceToWallEdge = new FloatMathHelper.ResultDistance(0.0, joinFirst.getX(),
                            joinFirst.getY());
                    minDistanceToWallEdge.setIdWall(joinAxisOfWallToWall.getIdWall());
                    minDistanceToWallEdge.setJoinPriority(1);
                } else if (joinSecond.getX() != 0.0 && joinSecond.getY() != 0.0) {
                    minDistanceToWallEdge = new FloatMathHelper.ResultDistance(0.0, joinSecond.getX(),
                            joinSecond.getY());
                    minDistanceToWallEdge.setIdWall(joinAxisOfWallToWall.getIdWall());
                    minDistanceToWallEdge.setJoinPriority(1);
                }
            } else {
                boolean alignedByY = false;
                boolean alignedByX = false;
                for (PointPredictive anchor : wall.getAnchorsList()) {
                    // The wall's own ends are never used as anchors.
                    if (!anchor.equals(wall.getStartPoint()) && !anchor.equals(wall.getEndPoint())) {
                        // Выравнивание по вертикали якоря
                        if (Math.abs(anchor.getFX() - point.getFX()) <= tolerance
                                && FloatMathHelper.getLengthLine(point, anchor)
                                < minDistanceToWallEdge.getDistance()) {
                            // Y was aligned by an earlier anchor, so its snapped Y is kept, and
                            // the point goes to the corner of both alignments.
                            if (alignedByY && minDistanceToWallEdge.getDistance() != Double.MAX_VALUE) {
                                minDistanceToWallEdge = new FloatMathHelper.ResultDistance(FloatMathHelper.getLengthLine(new PointPredictive(point.getX(),
                                        minDistanceToWallEdge.getNearestY()), anchor), anchor.getX(),
                                        minDistanceToWallEdge.getNearestY());
                            } else {
                                minDistanceToWallEdge = new FloatMathHelper.ResultDistance(FloatMathHelper.getLengthLine(point,
                                        anchor), anchor.getX(), point.getY());
                            }
                            minDistanceToWallEdge.setJoinPriority(2);
                            minDistanceToWallEdge.setIdWall(anchor.getIdWall());
                            alignedByX = true;
                        }
                        // Выравнивание по горизонтали якоря
                        if (Math.abs(anchor.getFY() - point.getFY()) <= tolerance
                                && FloatMathHelper.getLengthLine(point, anchor)
                                < minDistanceToWallEdge.getDistance()) {
                            // X was aligned by an earlier anchor, so its snapped X is kept, which
                            // gives a corner snap.
                            if (alignedByX && minDistanceToWallEdge.getDistance() != Double.MAX_VALUE) {
                                minDistanceToWallEdge = new FloatMathHelper.ResultDistance(FloatMathHelper.getLengthLine(new PointPredictive(minDistanceToWallEdge.getNearestX(),
                                        point.getY()), anchor), minDistanceToWallEdge.getNearestX(),
                                        anchor.getY());
                            } else {
                                minDistanceToWallEdge = new FloatMathHelper.ResultDistance(FloatMathHelper.getLengthLine(point,
                                        anchor), point.getX(), anchor.getY());
                            }
                            minDistanceToWallEdge.setJoinPriority(2);
                            minDistanceToWallEdge.setIdWall(anchor.getIdWall());
                            alignedByY = true;
                        }
                    }
                }
            }
        }
        // An axis snap (priority 1) is checked again at its snapped position; if a wall end lies
        // within the join radius there, the end wins.
        if (minDistanceToWallEdge.getDistance() != Double.MAX_VALUE && minDistanceToWallEdge.getJoinPriority() == 1) {
            FloatMathHelper.ResultDistance edgeDistance = getMinDistanceToWallEdge(wall,
                    new PointPredictive(minDistanceToWallEdge.getNearestX(), minDistanceToWallEdge.getNearestY()));
            if (edgeDistance.getDistance() != Double.MAX_VALUE) {
                return edgeDistance;
            }
        }
        return minDistanceToWallEdge;
    }

    // Привязка точки (или всей стены при MIDDLE) к ближайшим якорям; alignedPoints получает новые концы стены
    private MarkerEnum alignPointToAnchor(Wall wall, PointPredictive point, MarkerEnum marker,
            PointPredictive[] alignedPoints) {
        MarkerEnum result = MarkerEnum.NOMARKER;
        if (!getWallsAtDisplay().isEmpty()) {
            // Half the join radius is the tolerance for anchor alignment.
            float halfRadius = WallMarkerView.getJoinRadius(getContext(), mZoom) / 2.0F;
            WallMarkerView.getJoinRadius(getContext(), mZoom);
            double startX = wall.getStartPoint().getX();
            double startY = wall.getStartPoint().getY();
            double endX = wall.getEndPoint().getX();
            double endY = wall.getEndPoint().getY();
            WallView wallViewActive = getWallViewActive();
            // For the wall being dragged, the marker positions from before the drag are used
            // instead of the model points.
            if (wall.getWallView() != null && wall.getWallView() == wallViewActive) {
                startX = wallViewActive.getMarkerView(MarkerEnum.FIRST).getInitialX();
                startY = wallViewActive.getMarkerView(MarkerEnum.FIRST).getInitialY();
                endX = wallViewActive.getMarkerView(MarkerEnum.SECOND).getInitialX();
                endY = wallViewActive.getMarkerView(MarkerEnum.SECOND).getInitialY();
            }
            FloatMathHelper.ResultDistance minDistance;
            // A single end is snapped directly; MIDDLE tests both ends of the whole wall.
            if (marker != MarkerEnum.MIDDLE) {
                minDistance = getMinDistance(wall, point, halfRadius);
            } else {
                minDistance = getMinDistance(wall, new PointPredictive(startX, startY), halfRadius);
                FloatMathHelper.ResultDistance endDistance = getMinDistance(wall, new PointPredictive(endX, endY), halfRadius);
                double[] angleData = new double[2];
                double calculateLenAndAngele = getCalculateLenAndAngele(wall, angleData);
                if (minDistance.getDistance() != Double.MAX_VALUE && endDistance.getDistance() != Double.MAX_VALUE) {
                    double wallLength = FloatMathHelper.getLengthLine(wall.getStartPoint(), wall.getEndPoint());
                    double snapLength = FloatMathHelper.getLengthLine(minDistance.getNearestX(),
                            minDistance.getNearestY(), endDistance.getNearestX(), endDistance.getNearestY());
                    // Оба конца попали на концы стен и длина совпала - стена встаёт целиком
                    if (minDistance.getJoinPriority() == 0 && endDistance.getJoinPriority() == 0
                            && FloatMathHelper.round(wallLength, 2) == FloatMathHelper.round(snapLength, 2)) {
                        alignedPoints[0] = new PointPredictive(minDistance.getNearestX(), minDistance.getNearestY());
                        alignedPoints[1] = new PointPredictive(endDistance.getNearestX(), endDistance.getNearestY());
                        alignedPoints[0].setIdWall(minDistance.getIdWall());
                        alignedPoints[1].setIdWall(endDistance.getIdWall());
                        return result;
                    }
                    // The end snap is used when the start is not a wall end and is not strictly
                    // closer, or when the end is a wall end; otherwise the start snap is used.
                    if (!minDistance.isEndPoint()
                            && (!(minDistance.getDistance() < endDistance.getDistance()) || endDistance.isEndPoint())) {
                        // The opposite end is rebuilt from the wall's length, angle and bend, so
                        // the moved wall keeps its shape.
                        alignedPoints[0] = getPointFromLengthAndAngle(MarkerEnum.SECOND, endDistance.getNearestX(),
                                endDistance.getNearestY(), calculateLenAndAngele, wall.getBend(), angleData);
                        (alignedPoints[1] = new PointPredictive(endDistance.getNearestX(), endDistance.getNearestY()))
                                .setIdWall(endDistance.getIdWall());
                        if (endDistance.isEndPoint()) {
                            // The result names the end that landed on a wall end; it stays
                            // NOMARKER if the snap was to an axis or an anchor.
                            result = MarkerEnum.SECOND;
                        }
                        minDistance = endDistance;
                    } else {
                        alignedPoints[1] = getPointFromLengthAndAngle(MarkerEnum.FIRST, minDistance.getNearestX(),
                                minDistance.getNearestY(), calculateLenAndAngele, wall.getBend(), angleData);
                        (alignedPoints[0] = new PointPredictive(minDistance.getNearestX(), minDistance.getNearestY()))
                                .setIdWall(minDistance.getIdWall());
                        if (minDistance.isEndPoint()) {
                            result = MarkerEnum.FIRST;
                        }
                    }
                } else if (minDistance.getDistance() == Double.MAX_VALUE) {
                    if (endDistance.getDistance() != Double.MAX_VALUE) {
                        alignedPoints[0] = getPointFromLengthAndAngle(MarkerEnum.SECOND, endDistance.getNearestX(),
                                endDistance.getNearestY(), calculateLenAndAngele, wall.getBend(), angleData);
                        (alignedPoints[1] = new PointPredictive(endDistance.getNearestX(), endDistance.getNearestY()))
                                .setIdWall(endDistance.getIdWall());
                        if (endDistance.isEndPoint()) {
                            result = MarkerEnum.SECOND;
                        }
                        minDistance = endDistance;
                    } else {
                        // Neither end snapped; the null leads to alignedPoints being cleared
                        // below.
                        minDistance = null;
                    }
                } else {
                    alignedPoints[1] = getPointFromLengthAndAngle(MarkerEnum.FIRST, minDistance.getNearestX(),
                            minDistance.getNearestY(), calculateLenAndAngele, wall.getBend(), angleData);
                    (alignedPoints[0] = new PointPredictive(minDistance.getNearestX(), minDistance.getNearestY()))
                            .setIdWall(minDistance.getIdWall());
                    if (minDistance.isEndPoint()) {
                        result = MarkerEnum.FIRST;
                    }
                }
            }
            // The point takes the chosen snap position; for MIDDLE this is the snapped end's
            // position.
            if (minDistance != null && minDistance.getDistance() != Double.MAX_VALUE) {
                point.setX(minDistance.getNearestX());
                point.setY(minDistance.getNearestY());
                return result;
            }
            // No snap: alignedPoints is cleared and NOMARKER is returned.
            alignedPoints[0] = null;
            alignedPoints[1] = null;
        }
        return result;
    }

    // Проверка, удерживается ли конец окна/двери на оси соседней стены; при успехе точка проецируется на ось
    private boolean isAttachedWinDoor(Wall wall, PointPredictive point, MarkerEnum marker) {
        Object startJoins = wall.getJoinWalls().get(wall.getStartPoint());
        boolean attached = true;
        PointPredictive farPoint = null;
        Wall startWall;
        Wall endWall;
        // Both ends must have joins; if either end has none, both neighbours stay null and the
        // method returns false.
        if (startJoins != null && wall.getJoinWalls().get(wall.getEndPoint()) != null) {
            // Each end takes its first joined wall other than this one.
            startWall = ((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).stream()
                    .filter(joined -> joined.getIdWall() != wall.getIdWall()).findFirst().orElse(null);
            endWall = ((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).stream()
                    .filter(joined -> joined.getIdWall() != wall.getIdWall()).findFirst().orElse(null);
            // The neighbours at the two ends must have the same absolute rotation after rounding
            // to 1 place.
            if (startWall == null || endWall == null || Math.abs(FloatMathHelper.round(startWall.getRotate(), 1))
                    != Math.abs(FloatMathHelper.round(endWall.getRotate(), 1))) {
                return false;
            }
        } else {
            startWall = null;
            endWall = null;
        }
        if (startWall != null || endWall != null) {
            double wallWidth;
            PointPredictive nearPoint;
            // For FIRST the start neighbour is used. nearPoint is its end that coincides with this
            // wall's start, and the width is measured across the rect at that end.
            if (startWall != null && marker == MarkerEnum.FIRST) {
                farPoint = startWall.getStartPoint();
                nearPoint = startWall.getEndPoint();
                wallWidth = FloatMathHelper.getLengthLine(startWall.getWallRect().getEndCorner1(),
                        startWall.getWallRect().getEndCorner2());
                if (startWall.getStartPoint().equals(wall.getStartPoint())) {
                    farPoint = startWall.getEndPoint();
                    nearPoint = startWall.getStartPoint();
                    wallWidth = FloatMathHelper.getLengthLine(startWall.getWallRect().getStartCorner1(),
                            startWall.getWallRect().getStartCorner2());
                }
            } else if (endWall != null && marker == MarkerEnum.SECOND) {
                farPoint = endWall.getStartPoint();
                nearPoint = endWall.getEndPoint();
                wallWidth = FloatMathHelper.getLengthLine(endWall.getWallRect().getEndCorner1(),
                        endWall.getWallRect().getEndCorner2());
                // If the neighbour's start meets this wall's end, the near and far ends and the
                // width corner pair are swapped.
                if (endWall.getStartPoint().equals(wall.getEndPoint())) {
                    farPoint = endWall.getEndPoint();
                    nearPoint = endWall.getStartPoint();
                    wallWidth = FloatMathHelper.getLengthLine(endWall.getWallRect().getStartCorner1(),
                            endWall.getWallRect().getStartCorner2());
                }
            } else {
                // A marker other than FIRST or SECOND, or no neighbour on that side, leaves
                // nearPoint null, and false is returned.
                wallWidth = 0.0;
                nearPoint = null;
            }
            if (farPoint != null && nearPoint != null) {
                // The neighbour's axis is extended by its own length before projecting.
                PointPredictive[] extended = FloatMathHelper.increaseSegmentByDistance(farPoint, nearPoint,
                        FloatMathHelper.getLengthLine(farPoint, nearPoint));
                PointPredictive projection = FloatMathHelper.findProjection(extended[0], extended[1], point);
                double distanceToAxis = FloatMathHelper.getLengthLine(projection, point);
                // The point is detached only if it is farther than half the neighbour's width from
                // its axis and the angles to both ends of the extended axis differ at 4 decimal
                // places.
                if ((marker != MarkerEnum.SECOND || FloatMathHelper.round(FloatMathHelper.getAngleAxisX(extended[0],
                        point), 4)
                        != FloatMathHelper.round(FloatMathHelper.getAngleAxisX(extended[1], point), 4)) && (marker
                        != MarkerEnum.FIRST || FloatMathHelper.round(FloatMathHelper.getAngleAxisX(point,
                        extended[0]), 4)
                        != FloatMathHelper.round(FloatMathHelper.getAngleAxisX(point, extended[1]), 4))
                        && !(distanceToAxis <= wallWidth / 2.0)) {
                    attached = false;
                }
                // When attached, the caller's point is moved onto the projection.
                if (attached) {
                    point.setX(projection.getX());
                    point.setY(projection.getY());
                }
                return attached;
            }
        }
        return false;
    }

    /**
     * showSizes defaults to false, and the last flag to true.
     */
    private void showWall(Wall wall, PointPredictive point, boolean force, MarkerEnum marker, boolean showMarkers) {
        showWall(wall, point, force, marker, showMarkers, false, true);
    }

    /**
     * The last flag defaults to true.
     */
    private void showWall(Wall wall, PointPredictive point, boolean force, MarkerEnum marker, boolean showMarkers,
            boolean showSizes) {
        showWall(wall, point, force, marker, showMarkers, showSizes, true);
    }

    private void showWall(Wall wall, PointPredictive point,
                          boolean isCrossing, MarkerEnum markerTap,
                          boolean isSwitchAxisXY45, boolean isLongTap,
                          boolean isMoveAttachedWalls) {

        // stop when the moved end would make the wall too short
        if (!isLongTap && (markerTap == MarkerEnum.FIRST
                ? FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(point.getX(), point.getY(),
                wall.getEndPoint().getX(), wall.getEndPoint().getY()), getScaleZonePx())
                : markerTap == MarkerEnum.SECOND
                && FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(wall.getStartPoint().getX(),
                wall.getStartPoint().getY(), point.getX(), point.getY()), getScaleZonePx()))) {
            return;
        }

        // Copies of both ends taken before any correction. Later steps move the wall's own points,
        // and these copies keep the pre-move geometry for the middle-move and out-of-bounds
        // restore below.
        PointPredictive startPointStartWall = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
        PointPredictive endPointStartWall = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
        // The tap point before 45° correction, anchoring and snapping. It is used as the join
        // point when the middle move ends up joined to an end.
        PointPredictive startPointEndWall = new PointPredictive(point.getX(), point.getY());

        wall.setActiveMarker(markerTap);
        MarkerEnum jointTo = MarkerEnum.NOMARKER;

        // Filled by alignPointToAnchor. Slot 0 replaces the start and slot 1 replaces the end of
        // the moved wall.
        PointPredictive[] anchorPoint = new PointPredictive[2];

        if (!isLongTap) {

            WallView wallView = wall.getWallView();
            // When both end markers are active at once, the 45° correction and anchor alignment
            // are both skipped.
            boolean isCrossZeroAngle = false;
            if (wallView != null && wallView.getMarkerView(MarkerEnum.FIRST) != null && wallView.getMarkerView(MarkerEnum.SECOND) != null) {
                isCrossZeroAngle = wallView.getMarkerView(MarkerEnum.FIRST).getIsActiveTap() && wallView.getMarkerView(MarkerEnum.SECOND).getIsActiveTap();
            }

            PointPredictive startPointMiddleWall = new PointPredictive(point.getX(), point.getY());
            if (markerTap != MarkerEnum.NOMARKER && !isCrossZeroAngle && isSwitchAxisXY45) {
                correctionAxisXY45(wall, point, markerTap);
            }

            if (!startPointMiddleWall.equals(point)) {
                startPointMiddleWall.setX(point.getX());
                startPointMiddleWall.setY(point.getY());
            }

            if (isSwitchAxisXY45) {
                boolean isArcWithinBounds = true;
                // Captures the point before anchoring, so the bend check runs only if anchoring
                // actually moved it.
                PointPredictive startPointInitControlJoiningWalls = new PointPredictive(point.getX(), point.getY());

                if (isCrossZeroAngle) {
                    jointTo = MarkerEnum.NOMARKER;
                } else {
                    jointTo = alignPointToAnchor(wall, point, markerTap, anchorPoint);
                }

                // правки для радиусных стен
                RectF planRectF = new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale());
                // The plan rectangle is in unscaled units, e.g. a width of 1080 px at scale 2
                // gives 540.
                if (wall.getBend() != 0 && !startPointInitControlJoiningWalls.equals(point)) {

                    if (markerTap == MarkerEnum.FIRST) {
                        isArcWithinBounds = FloatMathHelper.isArcWithinBounds(planRectF, point, wall.getEndPoint(), wall.getBend());
                    } else if (markerTap == MarkerEnum.SECOND) {
                        isArcWithinBounds = FloatMathHelper.isArcWithinBounds(planRectF, wall.getStartPoint(), point, wall.getBend());
                    } else if (markerTap == MarkerEnum.MIDDLE) {
                        if (anchorPoint[0] != null && anchorPoint[1] != null) {
                            isArcWithinBounds = FloatMathHelper.isArcWithinBounds(planRectF, anchorPoint[0], anchorPoint[1], wall.getBend());
                        }
                    }
                }

                // fall back to the point before anchoring if the arc leaves the plan
                point = !isArcWithinBounds ? new PointPredictive(startPointInitControlJoiningWalls.getX(),
                        startPointInitControlJoiningWalls.getY()) : point;

            } else if (wall.getType() == WallType.RACK) {
                jointTo = alignPointToAnchor(wall, point, markerTap, anchorPoint);
            }
        }

        // Stick started
        if (isCrossing && markerTap != MarkerEnum.NOMARKER) {
            PointPredictive startPointStartWallSnap = markerTap == MarkerEnum.FIRST ? wall.getStartPoint() :
                    (markerTap == MarkerEnum.SECOND ? wall.getEndPoint() : null);

            if (isCrossing) {
                boolean isSetJoinPoint = false;

                // snap to the ends of nearby walls
                if (markerTap == MarkerEnum.FIRST || markerTap == MarkerEnum.SECOND) {
                    // The join radius depends on the zoom, so snapping covers the same screen
                    // distance at any zoom.
                    float radiusJoin = WallMarkerView.getJoinRadius(mContext, mZoom);
                    for (Wall curWall : getJoinWall(point, wall.getIdWall())) {
                        // Walls already joined at the moved end are skipped. The first match wins,
                        // and an end point is tried before a start point.
                        if (curWall.getIdWall() != wall.getIdWall() && (wall.getJoinWalls().get(markerTap == MarkerEnum.FIRST ?
                                wall.getStartPoint() : wall.getEndPoint()) == null ||
                                !wall.getJoinWalls().get(markerTap == MarkerEnum.FIRST ? wall.getStartPoint() : wall.getEndPoint()).contains(curWall))) {

                            if (curWall.getEndPoint().equals(point, radiusJoin)) {
                                point.setX(curWall.getEndPoint().getX());
                                point.setY(curWall.getEndPoint().getY());
                                isSetJoinPoint = true;
                                break;
                            } else if (curWall.getStartPoint().equals(point, radiusJoin)) {
                                point.setX(curWall.getStartPoint().getX());
                                point.setY(curWall.getStartPoint().getY());
                                isSetJoinPoint = true;
                                break;
                            }
                        }
                    }
                }

                // bind to door or window axis
                if (!isSetJoinPoint) {
                    // The door or window axis is tried only when no wall end was snapped to.
                    PointPredictive interCP1 = new PointPredictive();
                    PointPredictive interCP2 = new PointPredictive();
                    Wall curWall = getJoinWinDoorToWall(wall, interCP1, interCP2, markerTap, point);
                    if (curWall != null) {
                        // An intersection with either coordinate equal to 0 is treated as not
                        // found.
                        if (interCP1.getX() != 0 && interCP1.getY() != 0 && markerTap == MarkerEnum.FIRST) {
                            point.setX(interCP1.getX());
                            point.setY(interCP1.getY());
                        } else if (interCP2.getX() != 0 && interCP2.getY() != 0 && markerTap == MarkerEnum.SECOND) {
                            point.setX(interCP2.getX());
                            point.setY(interCP2.getY());
                        }
                    }
                }
            }

            // correction connected walls to corners
            if (markerTap == MarkerEnum.MIDDLE) {
                WallView wallView = getWallViewActive();

                // Default positions
                double xMarker1 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialX();
                double yMarker1 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialY();

                double xMarker2 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialX();
                double yMarker2 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialY();

                if (wallView != null) {
                    PointPredictive startPointWall1 = startPointStartWall;
                    PointPredictive endPointWall1 = endPointStartWall;

                    PointPredictive startPointWall2 = new PointPredictive(xMarker1, yMarker1);
                    PointPredictive endPointWall2 = new PointPredictive(xMarker2, yMarker2);

                    // anchor points take the place of the initial positions
                    if (anchorPoint[0] != null) {
                        startPointWall2 = new PointPredictive(anchorPoint[0].getX(), anchorPoint[0].getY());
                    }

                    if (anchorPoint[1] != null) {
                        endPointWall2 = new PointPredictive(anchorPoint[1].getX(), anchorPoint[1].getY());
                    }

                    // Each end is corrected first. If the length then differs at two decimals, the
                    // same corrections run again with the points swapped to return the ends. For
                    // example, 3.004 and 3.001 both round to 3.00 and count as unchanged.
                    float initialLen = wall.getLenWall();

                    correctionWall(wallView, wall, MarkerEnum.MIDDLE, startPointWall1, startPointWall2, isSwitchAxisXY45, isLongTap);
                    correctionWall(wallView, wall, MarkerEnum.MIDDLE, endPointWall1, endPointWall2, isSwitchAxisXY45, isLongTap);

                    if (FloatMathHelper.round(wall.getLenWall(), 2) != FloatMathHelper.round(initialLen, 2)) {
                        correctionWall(wallView, wall, MarkerEnum.MIDDLE, startPointWall2, startPointWall1, isSwitchAxisXY45, isLongTap);
                        correctionWall(wallView, wall, MarkerEnum.MIDDLE, endPointWall2, endPointWall1, isSwitchAxisXY45, isLongTap);
                    }

                    // Joined point
                    if (jointTo == MarkerEnum.FIRST || jointTo == MarkerEnum.SECOND) {
                        // The join point is kept only when the move aligned to an end marker.
                        // Otherwise it is cleared.
                        wallView.setPointOfJoin(startPointEndWall);
                    } else {
                        wallView.setPointOfJoin(null);
                    }

                }
            } else {
                // The result replaces isCrossing. When the corner correction returns false, the
                // end-marker block below still runs.
                isCrossing = correctionCorner(wall, startPointStartWallSnap, point, isLongTap);
            }
        }

        // correction EndMarker
        if (!isCrossing) {

            // With no marker the end follows the pointer, while the start stays fixed.
            if (markerTap == MarkerEnum.NOMARKER) {
                wall.getEndPoint().setX(point.getX());
                wall.getEndPoint().setY(point.getY());
            }

            correctionAttWalls(wall, point, markerTap, isSwitchAxisXY45, isLongTap, isMoveAttachedWalls);

            // restore the wall if its arc leaves the plan bounds
            if (wall.getBend() != 0) {
                // Same unscaled bounds as above. If the arc leaves them, both ends go back to the
                // copies taken on entry, with 45° correction off.
                RectF planRectF = new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale());
                if (!FloatMathHelper.isArcWithinBounds(planRectF, wall.getStartPoint(), wall.getEndPoint(), wall.getBend())) {

                    WallView wallView = getWallView(wall.getIdWall());
                    if (wallView != null) {
                        PointPredictive startPointWall1 = wall.getStartPoint();
                        PointPredictive endPointWall1 = wall.getEndPoint();

                        PointPredictive startPointWall2 = startPointStartWall;
                        PointPredictive endPointWall2 = endPointStartWall;

                        correctionWall(wallView, wall, MarkerEnum.FIRST, startPointWall1, startPointWall2, false, isLongTap);
                        correctionWall(wallView, wall, MarkerEnum.SECOND, endPointWall1, endPointWall2, false, isLongTap);
                    }
                }
            }
        }

        // rhombus markers and highlighted walls
        if (wall.getType() != WallType.RACK) {
            if (!isLongTap) {

                PointPredictive interCP1 = new PointPredictive();
                PointPredictive interCP2 = new PointPredictive();

                boolean isCrossingStart = false;
                boolean isCrossingEnd = false;
                List<Wall> jointWall = new ArrayList<>();

                if (markerTap == MarkerEnum.MIDDLE) {

                    Wall curWallStart = getJoinWinDoorToWall(wall, interCP1, interCP2, MarkerEnum.FIRST);
                    Wall curWallEnd = getJoinWinDoorToWall(wall, interCP1, interCP2, MarkerEnum.SECOND);

                    // A distance of at most 0.001 counts as sitting exactly on the door or window
                    // axis.
                    if (curWallStart != null && FloatMathHelper.getLengthLine(wall.getStartPoint(), interCP1) <= 0.001f) {
                        isCrossingStart = true;
                        jointWall.add(curWallStart);
                    } else if (jointTo == MarkerEnum.FIRST) {
                        float radiusJoin = WallMarkerView.getJoinRadius(mContext, mZoom);
                        for (WallView wallView : getVisibilityWallViews()) {
                            // Without an axis hit, a start anchored to an end is still marked as
                            // crossing when an arc wall has an end within the join radius.
                            if (wallView.getWall().getBend() != 0) {
                                if (wallView.getWall().getStartPoint().equals(wall.getStartPoint(), radiusJoin) ||
                                        wallView.getWall().getEndPoint().equals(wall.getStartPoint(), radiusJoin)) {
                                    isCrossingStart = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (curWallEnd != null && FloatMathHelper.getLengthLine(wall.getEndPoint(), interCP2) <= 0.001f) {
                        jointWall.add(curWallEnd);
                        isCrossingEnd = true;
                    } else if (jointTo == MarkerEnum.SECOND) {
                        float radiusJoin = WallMarkerView.getJoinRadius(mContext, mZoom);
                        for (WallView wallView : getVisibilityWallViews()) {
                            if (wallView.getWall().getBend() != 0) {
                                if (wallView.getWall().getStartPoint().equals(wall.getEndPoint(), radiusJoin) ||
                                        wallView.getWall().getEndPoint().equals(wall.getEndPoint(), radiusJoin)) {
                                    isCrossingEnd = true;
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    Wall curWall = getJoinWinDoorToWall(wall, interCP1, interCP2, markerTap);
                    if (curWall != null) {
                        // Any marker other than FIRST is treated as the end side.
                        isCrossingStart = markerTap == MarkerEnum.FIRST;
                        isCrossingEnd = markerTap != MarkerEnum.FIRST;
                        jointWall.add(curWall);
                    }
                }

                WallView wallView = getWallView(wall.getIdWall());
                if (wallView != null) {
                    if (markerTap == MarkerEnum.MIDDLE) {
                        // Rhombus markers are shown only while the 45° switch is on. A FIRST or
                        // SECOND move updates only its own side.
                        wallView.setDrawStartRhombus(isCrossingStart && isSwitchAxisXY45);
                        wallView.setDrawEndRhombus(isCrossingEnd && isSwitchAxisXY45);
                    } else if (markerTap == MarkerEnum.FIRST) {
                        wallView.setDrawStartRhombus(isCrossingStart && isSwitchAxisXY45);
                    } else if (markerTap == MarkerEnum.SECOND) {
                        wallView.setDrawEndRhombus(isCrossingEnd && isSwitchAxisXY45);
                    }
                }

                // add superposition walls
                if (wall.getBend() == 0 && wall.getType() != WallType.RACK) {
                    if (markerTap == MarkerEnum.MIDDLE && (anchorPoint[0] != null && anchorPoint[1] != null)) {
                        if ((anchorPoint[0].getIdWall() != 0 || anchorPoint[1].getIdWall() != 0)) {
                            PointPredictive anchorPointTemp = anchorPoint[0].getIdWall() != 0 ? anchorPoint[0] : anchorPoint[1];
                            Wall parentWall = getWallById(anchorPointTemp.getIdWall());

                            Line lineWall = new Line(wall.getStartPoint(), wall.getEndPoint());

                            if (parentWall.getType() != WallType.RACK && FloatMathHelper.isContainsLinePoint(lineWall, parentWall.getStartPoint())
                                    || FloatMathHelper.isContainsLinePoint(lineWall, parentWall.getEndPoint())) {
                                // Absolute angles to the X axis are rounded to 0.1°. The parent
                                // wall is highlighted only when they differ by exactly 90, e.g.
                                // 90.0 and 0.0.
                                float angleParent1 = (float) FloatMathHelper.round(Math.toDegrees(Math.abs(FloatMathHelper.getAngleAxisX(parentWall.getStartPoint(), parentWall.getEndPoint()))), 1);
                                float angleParent2 = (float) FloatMathHelper.round(Math.toDegrees(Math.abs(FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint()))), 1);

                                if (Math.abs(Math.abs(angleParent1) - Math.abs(angleParent2)) == 90) {
                                    jointWall.add(parentWall);
                                }
                            }
                        }
                    }
                }

                // Highlighting runs only for non-rack walls and only on a short tap. A long tap
                // clears both rhombus markers instead.
                highlightWalls(wall, jointWall, markerTap);

            } else {
                WallView wallView = getWallView(wall.getIdWall());
                if (wallView != null) {
                    wallView.setDrawStartRhombus(false);
                    wallView.setDrawEndRhombus(false);
                }
            }
        }

        // The view for a newly drawn wall is added on the first call after the flag is set. The
        // flag is cleared on every call.
        if (isNewDrawWall) {
            addWallOrRouter(new WallView(mContext, wall, true, mModel));
        }

        isNewDrawWall = false;
        requestLayout();

    }

    private boolean isWallOnAxis(Wall wall1, MarkerEnum markerTap) {
        PointPredictive interCP1 = new PointPredictive();
        PointPredictive interCP2 = new PointPredictive();
        Wall wall2 = getJoinWinDoorToWall(wall1, interCP1, interCP2, markerTap);
        // True only if an axis wall is found and both intersection points have nonzero X and Y.
        return wall2 != null && interCP1.getX() != 0 && interCP1.getY() != 0 && interCP2.getX() != 0 && interCP2.getY() != 0;
    }

    /**
     * CALCULATE helper Len and Angele
     *
     * @param wall                wall
     * @param radiansRotationWall out
     * @return double len
     */
    private double getCalculateLenAndAngele(final Wall wall, double[] radiansRotationWall) {
        // The out array must have length 2. Otherwise it is left untouched and 0 is returned. A
        // straight wall fills only slot 0 and returns the current length. An arc fills both slots
        // and returns the marker's original length.
        if (radiansRotationWall.length == 2) {
            WallView wallViewMove = getWallView(wall.getIdWall());
            if (wall.getBend() == 0) {
                radiansRotationWall[0] = wallViewMove.getMarkerView(MarkerEnum.MIDDLE).getRadiansRotationWallLine();
                return wall.getLenWall();
            } else {
                double[] degreeRotationWall = wallViewMove.getMarkerView(MarkerEnum.MIDDLE).getRadiansRotationWallArc();
                radiansRotationWall[0] = degreeRotationWall[0];
                radiansRotationWall[1] = degreeRotationWall[1];
                return wallViewMove.getMarkerView(MarkerEnum.MIDDLE).getOriginalLen();
            }
        }

        return 0;
    }

    /**
     * CORRECTION len connected walls
     *
     * @param wallView         view of the wall
     * @param wall             wall
     * @param markerTap        moved marker
     * @param start_sw1        first point
     * @param start_sw2        second point
     * @param isCrossing       passed to correctionAttWalls
     * @param isMoveOneWallWay passed to the correction
     */
    private void correctionWall(WallView wallView, final Wall wall, MarkerEnum markerTap, PointPredictive start_sw1,
                                PointPredictive start_sw2, boolean isCrossing, boolean isMoveOneWallWay) {

        // offset by size of connected walls
        if (wallView.getIsMoveAttachedWalls(markerTap)) {
            correctionCorner(wall, start_sw1, start_sw2, isMoveOneWallWay);
        } else {
            correctionAttWalls(wall, start_sw2, markerTap, isCrossing, isMoveOneWallWay, true);
        }
    }

    /**
     * check joint line
     *
     * @param point         unit point
     * @param excludeIdWall id of the wall to skip
     * @return joined walls
     */
    private ArrayList<Wall> getJoinWall(PointPredictive point, long excludeIdWall) {
        // Each wall is added at most once, matched by its end first and then by its start.
        ArrayList<Wall> result = new ArrayList<>();
        float radiusJoin = WallMarkerView.getJoinRadius(mContext, mZoom);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (isValidateWallView(wallView)) {
                    // Both the excluded wall and the wall being edited are left out.
                    if (wallView.getWall().getIdWall() == excludeIdWall || wallView.getWall().getIdWall() == getIdEditeWall()) {
                        continue;
                    }

                    if (wallView.getWall().getEndPoint().equals(point, radiusJoin)) {
                        result.add(wallView.getWall());
                    } else if (wallView.getWall().getStartPoint().equals(point, radiusJoin)) {
                        result.add(wallView.getWall());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses a fixed tolerance of 10 instead of the zoom-based join radius. Unlike the overload
     * above, it does not skip the edited wall.
     */
    private ArrayList<Wall> getJoinWall(PointPredictive point) {
        ArrayList<Wall> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (isValidateWallView(wallView)) {
                    if (wallView.getVisibility() != GONE && (wallView.getWall().getEndPoint().equals(point, 10)
                            || (wallView.getWall().getStartPoint().equals(point, 10)))) {
                        result.add(wallView.getWall());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same as the fixed-tolerance lookup, but the caller supplies the tolerance.
     */
    private ArrayList<Wall> getJoinWallPower(PointPredictive point, int power) {
        ArrayList<Wall> result = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (isValidateWallView(wallView) && wallView.getVisibility() != GONE &&
                        (wallView.getWall().getEndPoint().equals(point, power) || (wallView.getWall().getStartPoint().equals(point, power)))) {
                    result.add(wallView.getWall());
                }
            }
        }

        return result;
    }

    /**
     * get overlay wall
     *
     * @param wall unit wall
     * @return list walls
     */
    private List<Wall> getOverlapWall(Wall wall) {
        List<Wall> result = new ArrayList<>();
        // A wall overlaps when both of its ends lie on this wall's line with zero tolerance.
        Line line = new Line(wall.getStartPoint(), wall.getEndPoint());

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                Wall curWall = wallView.getWall();
                if (isValidateWallView(wallView) && curWall.getIdWall() != wall.getIdWall()) {
                    if (FloatMathHelper.isContainsLinePoint(line, curWall.getStartPoint(), 0) &&
                            FloatMathHelper.isContainsLinePoint(line, curWall.getEndPoint(), 0)) {
                        // Arc walls that bend to opposite sides are not counted as overlapping. A
                        // straight wall keeps every match.
                        if (wall.getBend() == 0 || !(curWall.getBend() > 0 && wall.getBend() < 0 ||
                                curWall.getBend() < 0 && wall.getBend() > 0)) {
                            result.add(curWall);
                        }
                    }
                }
            }
        }

        return result;
    }

    private Wall getJoinWinDoorToWall(Wall wall, PointPredictive interCP1, PointPredictive interCP2, MarkerEnum markerTap) {
        // A null point is passed for the last argument.
        return getJoinWinDoorToWall(wall, interCP1, interCP2, markerTap, null);
    }

    /**
     * Finds the wall that a window or door on the given wall attaches to. FIRST and SECOND search
     * from one end; a non-null point replaces that end's coordinates. MIDDLE checks both ends. The
     * search may move winDoorStart and winDoorEnd onto the wall it finds.
     */
    private Wall getJoinWinDoorToWall(Wall wall, PointPredictive winDoorStart, PointPredictive winDoorEnd,
                                      MarkerEnum position, PointPredictive point) {
        if (wall == null)
            return null;
        double xTemp = wall.getStartPoint().getX();
        double yTemp = wall.getStartPoint().getY();
        double locWinDoorXTemp = wall.getEndPoint().getX();
        double locWinDoorYTemp = wall.getEndPoint().getY();

        if (position == MarkerEnum.FIRST&&point!=null) {
            xTemp = point.getX();
            yTemp = point.getY();
        }
        if (position == MarkerEnum.SECOND&&point!=null) {
            locWinDoorXTemp = point.getX();
            locWinDoorYTemp = point.getY();
        }

        // A MIDDLE result is non-null only when both ends resolve to the same wall, or when no
        // wall is found at the start and the SECOND lookup finds one.
        if (position == MarkerEnum.MIDDLE) {
            Wall wallAtStart = getJoinWinDoorToWall(wall, winDoorStart, winDoorEnd, MarkerEnum.FIRST);
            if (wallAtStart == null)
                return getJoinWinDoorToWall(wall, winDoorStart, winDoorEnd, MarkerEnum.SECOND);
            // A neighbour that already has an end point on the window or door ends is discarded,
            // so an existing corner is not counted as an attachment.
            if (wallAtStart.getStartPoint().equals(winDoorStart) || wallAtStart.getEndPoint().equals(winDoorStart)
                    || wallAtStart.getStartPoint().equals(winDoorEnd) || wallAtStart.getEndPoint().equals(winDoorEnd))
                wallAtStart = null;
            Wall wallAtEnd = getJoinWinDoorToWall(wall, winDoorStart, winDoorEnd, MarkerEnum.SECOND);
            if (wallAtEnd!=null)
            if (wallAtEnd.getStartPoint().equals(winDoorStart) || wallAtEnd.getEndPoint().equals(winDoorStart)
                    || wallAtEnd.getStartPoint().equals(winDoorEnd) || wallAtEnd.getEndPoint().equals(winDoorEnd))
                wallAtEnd = null;
            // If the ends resolve to different walls, or the end finds none, the result is null.
            if (wallAtEnd == null || (wallAtStart == wallAtEnd)) {
                return wallAtEnd;
            }
            return null;
        }

        return getJoinAxisOfWallToWall(new PointPredictive(xTemp, yTemp), new PointPredictive(locWinDoorXTemp, locWinDoorYTemp),
                wall.getIdWall(), winDoorStart, winDoorEnd, position);
    }

    /**
     * Returns the first straight, visible, non-rack wall whose rectangle contains mStart (FIRST or
     * MIDDLE) or mEnd (SECOND or MIDDLE). As a side effect, winDorStart and winDorEnd are set to
     * the nearest point on that candidate.
     */
    private Wall getJoinAxisOfWallToWall(PointPredictive mStart, PointPredictive mEnd, int idWall, PointPredictive winDorStart,
                                         PointPredictive winDorEnd, MarkerEnum position) {

        Wall exclusionWall = getWallById(idWall);
        if (exclusionWall == null)
            return null;
        ArrayList<Wall> forEachList = new ArrayList<>();
        PointPredictive jWallStart = null;
        // MIDDLE leaves jWallStart null, so in that case walls joined to the excluded wall are not
        // skipped.
        if (position == MarkerEnum.FIRST)
            jWallStart = exclusionWall.getStartPoint();
        else if (position == MarkerEnum.SECOND)
            jWallStart = exclusionWall.getEndPoint();

        if (jWallStart != null)
            if (exclusionWall.getJoinWalls().get(jWallStart) != null)
                for (Wall jwall : exclusionWall.getJoinWalls().get(jWallStart)) {
                    forEachList.add(jwall);
                }

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            if (!(child instanceof WallView))
                continue;

            WallView wallView = (WallView) child;
            if (!isValidateWallView(wallView))
                continue;
            if(wallView.getWall().getBend()!=0)
                continue;
            Wall wallInlist = wallView.getWall();
            if (wallInlist.getIdWall() == exclusionWall.getIdWall())
                continue;
            // Walls already joined at the chosen end are skipped so the search does not return the
            // wall's own corner neighbour.
            if (forEachList.contains(wallInlist))
                continue;


            boolean isStartInDirection = false;
            boolean isEndInDirection = false;

            if (position == MarkerEnum.FIRST || position == MarkerEnum.MIDDLE) {
                if (checkPointInsideWall(wallInlist.getWallRect(), mStart.getX(), mStart.getY())) {
                    isStartInDirection = true;
                    FloatMathHelper.ResultDistance rt = FloatMathHelper.calculateDistance(mStart.getX(), mStart.getY(),
                            wallInlist.getStartPoint().getX(), wallInlist.getStartPoint().getY(), wallInlist.getEndPoint().getX(),
                            wallInlist.getEndPoint().getY());
                    // The point objects are written before the candidate can still be rejected at
                    // the checks below, so they may hold the projection onto a wall that is not
                    // returned.
                    winDorStart.setX(rt.getNearestX());
                    winDorStart.setY(rt.getNearestY());
                }
            }

            if (position == MarkerEnum.SECOND || position == MarkerEnum.MIDDLE) {
                if (checkPointInsideWall(wallInlist.getWallRect(), mEnd.getX(), mEnd.getY())) {
                    isEndInDirection = true;
                    FloatMathHelper.ResultDistance rt = FloatMathHelper.calculateDistance(mEnd.getX(), mEnd.getY(),
                            wallInlist.getStartPoint().getX(), wallInlist.getStartPoint().getY(), wallInlist.getEndPoint().getX(),
                            wallInlist.getEndPoint().getY());
                    winDorEnd.setX(rt.getNearestX());
                    winDorEnd.setY(rt.getNearestY());
                }
            }

            if (!(isStartInDirection || isEndInDirection))
                continue;

            // When both ends fall inside a candidate that is shorter than the excluded wall, that
            // candidate is skipped.
            if (isStartInDirection && isEndInDirection
                    &&(wallView.getWall().getLenWall() < exclusionWall.getLenWall()))
                continue;
            return wallView.getWall();
        }

        return null;
    }

    /**
     * Rack walls and views without a wall take no part in any join or snap search.
     */
    private boolean isValidateWallView(WallView wallView){
        if (wallView ==null || wallView.getWall() == null)
            return false;
        if (wallView.getWall().getType()== WallType.RACK)
            return false;
        return true;
    }

    /**
     * Snaps pointMarker onto the nearest straight wall whose rectangle contains it, other than the
     * excluded wall, and returns that wall. The marker's coordinates are changed in place.
     */
    private Wall getWallForPoint(Wall excludeWallWinOut,PointPredictive pointMarker) {
        if (excludeWallWinOut==null)
            return null;
        if (excludeWallWinOut.isEmpty())
            return null;
        if (pointMarker==null)
            return null;
        ArrayList<FloatMathHelper.ResultDistance> resultArray =new ArrayList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            if (!(child instanceof WallView))
                continue;
            WallView wallView = (WallView) child;

            if (!isValidateWallView(wallView))
                continue;
            if(wallView.getWall().getBend()!=0)
                continue;
            if (wallView.getWall().getIdWall() == excludeWallWinOut.getIdWall())
                continue;

            Wall winDorWall =wallView.getWall();
            // A wall that already ends exactly at the marker is ignored, so a marker sitting on a
            // corner does not snap to that corner's walls.
            if (winDorWall.getStartPoint().equals(pointMarker) || winDorWall.getEndPoint().equals(pointMarker))
                continue;

            if (checkPointInsideWall(winDorWall.getWallRect(),pointMarker.getX(),pointMarker.getY())){
                FloatMathHelper.ResultDistance rt =FloatMathHelper.calculateDistance(pointMarker.getX(), pointMarker.getY(),
                        winDorWall.getStartPoint().getX(), winDorWall.getStartPoint().getY(), winDorWall.getEndPoint().getX(),
                        winDorWall.getEndPoint().getY());
                double distanceToStart = FloatMathHelper.getLengthLine(winDorWall.getStartPoint(),
                        rt.getNearestX(), rt.getNearestY());
                double distanceToEnd = FloatMathHelper.getLengthLine(winDorWall.getEndPoint(),
                        rt.getNearestX(), rt.getNearestY());

                // Projections where isMinLenWall holds for the distance to either end of the wall
                // are dropped, which keeps markers from snapping right next to a wall end.
                if (FloatMathHelper.isMinLenWall((float) distanceToStart,getScaleZonePx())
                        ||FloatMathHelper.isMinLenWall((float) distanceToEnd,getScaleZonePx()))
                    continue;
                resultArray.add(rt);

                // rt is the object already in the list, so setting the id after adding still
                // reaches the stored entry.
                rt.setIdWall(winDorWall.getIdWall());
            }
        }
        if (!resultArray.isEmpty()){

            // The MAX_VALUE sentinel makes the first variant always win. Later variants replace it
            // only if strictly closer, so on a tie the earlier child is kept.
            FloatMathHelper.ResultDistance minDistance =new FloatMathHelper.ResultDistance(Double.MAX_VALUE,Double.MAX_VALUE,
                    Double.MAX_VALUE);
            for (FloatMathHelper.ResultDistance variant :resultArray
            ) {
                if (variant.getDistance()<minDistance.getDistance())
                    minDistance=variant;
            }
            pointMarker.setX(minDistance.getNearestX());
            pointMarker.setY(minDistance.getNearestY());
            // getWallById returns an empty Wall rather than null when the id has no view.
            return getWallById(minDistance.getIdWall());
        }
        return null;
    }

    /**
     * Same search as getWallForPoint, but pointMarker is left unchanged. The caller gets the
     * nearest point, the distance and the wall id instead.
     */
    private FloatMathHelper.ResultDistance getResultDistanceForPoint(Wall excludeWallWinOut,PointPredictive pointMarker) {
        if (excludeWallWinOut==null)
            return null;
        if (excludeWallWinOut.isEmpty())
            return null;
        if (pointMarker==null)
            return null;
        ArrayList<FloatMathHelper.ResultDistance> resultArray =new ArrayList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            if (!(child instanceof WallView))
                continue;
            WallView wallView = (WallView) child;

            if (!isValidateWallView(wallView))
                continue;
            if(wallView.getWall().getBend()!=0)
                continue;
            if (wallView.getWall().getIdWall() == excludeWallWinOut.getIdWall())
                continue;

            Wall winDorWall =wallView.getWall();
            if (winDorWall.getStartPoint().equals(pointMarker) || winDorWall.getEndPoint().equals(pointMarker))
                continue;

            if (checkPointInsideWall(winDorWall.getWallRect(),pointMarker.getX(),pointMarker.getY())){
                FloatMathHelper.ResultDistance rt =FloatMathHelper.calculateDistance(pointMarker.getX(), pointMarker.getY(),
                        winDorWall.getStartPoint().getX(), winDorWall.getStartPoint().getY(), winDorWall.getEndPoint().getX(),
                        winDorWall.getEndPoint().getY());
                double distanceToStart = FloatMathHelper.getLengthLine(winDorWall.getStartPoint(),
                        rt.getNearestX(), rt.getNearestY());
                double distanceToEnd = FloatMathHelper.getLengthLine(winDorWall.getEndPoint(),
                        rt.getNearestX(), rt.getNearestY());

                if (FloatMathHelper.isMinLenWall((float) distanceToStart,getScaleZonePx())
                        ||FloatMathHelper.isMinLenWall((float) distanceToEnd,getScaleZonePx()))
                    continue;
                resultArray.add(rt);

                rt.setIdWall(winDorWall.getIdWall());
            }
        }
        if (!resultArray.isEmpty()){

            FloatMathHelper.ResultDistance minDistance =new FloatMathHelper.ResultDistance(Double.MAX_VALUE,Double.MAX_VALUE,
                    Double.MAX_VALUE);
            for (FloatMathHelper.ResultDistance variant :resultArray
            ) {
                if (variant.getDistance()<minDistance.getDistance())
                    minDistance=variant;
            }
            return minDistance;
        }
        return null;
    }

    /**
     * Straight walls that lie entirely inside rootWall's rectangle and run parallel to it in
     * either direction.
     */
    private ArrayList<Wall> findIntersectingWalls(Wall rootWall){
        ArrayList<Wall> checkedWalls = new ArrayList<>();
        for (int i = 0;i<getChildCount();i++){
            View childWise = this.getChildAt(i);
            if (childWise.getVisibility() == GONE)
                continue;
            if (!(childWise instanceof WallView))
                continue;
            WallView wallView = (WallView) childWise;

            if (!isValidateWallView(wallView))
                continue;

            if(wallView.getWall().getBend()!=0)
                continue;
            Wall checkedWall = wallView.getWall();
            if (checkedWall.getIdWall() == rootWall.getIdWall())
                continue;

            if (checkPointInsideWall(rootWall.getWallRect(), checkedWall.getStartPoint().getX(), checkedWall.getStartPoint().getY()) &&
                    checkPointInsideWall(rootWall.getWallRect(), checkedWall.getEndPoint().getX(), checkedWall.getEndPoint().getY())){
                double absoluteAngle = rootWall.angleBetween(checkedWall);
                // The angle is rounded before comparing, so 0.4 counts as 0 and 179.6 counts as
                // 180. Math.abs also accepts -180.
                if (Math.round(absoluteAngle)==0||Math.abs(Math.round(absoluteAngle))==180)
                    checkedWalls.add(checkedWall);
            }
        }
        return checkedWalls;
    }

    // Arc walls sharing both end points and the bend of the given wall
    private ArrayList<Wall> findIntersectingArcWalls(Wall rootWall){
        ArrayList<Wall> checkedWalls = new ArrayList<>();
        for (int i = 0;i<getChildCount();i++){
            View childWise = this.getChildAt(i);
            if (childWise.getVisibility() == GONE)
                continue;
            if (!(childWise instanceof WallView))
                continue;
            WallView wallView = (WallView) childWise;

            if (!isValidateWallView(wallView)){
                continue;
            }
            if(wallView.getWall().getBend()==0)
                continue;
            Wall checkedWall = wallView.getWall();
            if (checkedWall.getIdWall() == rootWall.getIdWall())
                continue;

            // The end points may match in either order, so a reversed arc with the same bend is
            // also returned.
            if ((checkedWall.getStartPoint().equals(rootWall.getStartPoint())||checkedWall.getStartPoint().equals
                    (rootWall.getEndPoint())) &&
                    (checkedWall.getEndPoint().equals(rootWall.getStartPoint())||checkedWall.getEndPoint().equals
                            (rootWall.getEndPoint()))
                    && (checkedWall.getBend() == rootWall.getBend()))
                        checkedWalls.add(checkedWall);
        }
        return checkedWalls;
    }


    public float getMaxScale() {
        return mMaxZoom;
    }

    public Report getInfo() {
        return report;
    }

    public float getScale() {
        return mZoom;
    }




    public View addRouter(View child, float routerX, float routerY, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        LayoutParamsFloat lp;
        if (params != null) {
            lp = generateLayoutParams(params);
        } else {
            lp = generateDefaultLayoutParams();
        }
        lp.x = routerX;
        lp.y = routerY;
        lp.anchorX = anchorX;
        lp.anchorY = anchorY;
        return addWallOrRouter(child, lp);
    }


    public View addMarker(View markerView, float x, float y, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams params = markerView.getLayoutParams();
        LayoutParamsFloat lp;
        if (params != null) {
            lp = generateLayoutParams(params);
        } else {
            lp = generateDefaultLayoutParams();
        }
        lp.x = x;
        lp.y = y;
        lp.anchorX = anchorX;
        lp.anchorY = anchorY;
        return addWallOrRouter(markerView, lp);
    }

    public View addWallOrRouter(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        LayoutParamsFloat lp;
        if (params != null) {
            lp= generateLayoutParams(params);
        } else {
            lp = generateDefaultLayoutParams();
        }
        // A WallView takes its position from its wall, overriding the params' xF/yF. Other views
        // keep whatever position their params carry.
        if(child instanceof WallView){
            lp.xF = ((WallView)child).getWallX();
            lp.yF = ((WallView)child).getWallY();
        }
    return addWallOrRouter(child, lp);
    }

    public View addWallOrRouter(View child, LayoutParamsFloat lp) {
        addView(child, lp);
        return child;
    }

    /**
     * Built on the first call and then reused.
     */
    public WallMaterials getWallMaterials(){
        if (wallMaterials ==null)
            wallMaterials =new WallMaterials(mModel.getMainInterface().getFilesPathJson()[1], mModel);

        return wallMaterials;
    }

    /**
     * The child's existing params are changed in place. If they are not LayoutParamsFloat, this
     * throws ClassCastException.
     */
    public void moveWall(View wallView, float destXF,float destYF) {

        LayoutParamsFloat lp = (LayoutParamsFloat) wallView.getLayoutParams();
        lp.xF=destXF;
        lp.yF=destYF;
        moveWall(wallView,lp);
    }

    public void moveWall(View child, LayoutParamsFloat lp) {
            // Views that are not children of this layout are ignored.
            if (indexOfChild(child) > -1) {
                child.setLayoutParams(lp);
                requestLayout();
            }
    }

    public Wall getWallById(int wallId){
        return getWallById(wallId, true);
    }

    /**
     * Only GONE is tested, so INVISIBLE walls are always searched. If no match is found, a new
     * empty Wall is returned, never null.
     */
    public Wall getWallById(int wallId, boolean includeInvisible) {

        for (int i=0;i<this.getChildCount(); i++){
            View childWise = this.getChildAt(i);
            if (childWise==null)
                continue;
            if (!includeInvisible)
                if (childWise.getVisibility() == GONE)
                    continue;
            if (!(childWise instanceof WallView))
                continue;
            if (((WallView)childWise).getWall().getIdWall()==wallId)
                return ((WallView)childWise).getWall();
        }
        return new Wall();
    }

    public void setVerticalOrHorizontal(boolean isVerticalOrHorizontal) {
        this.isVerticalOrHorizontal = isVerticalOrHorizontal;
        // mContext must be set before this is called, because every call shows a toast.
        if (isVerticalOrHorizontal)
            Toast.makeText(mContext,"is line",Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(mContext,"no line",Toast.LENGTH_SHORT).show();
    }

    public void removeAllWall() {
        // The views are collected first because removeView shifts child indices while iterating.
        // Every child is removed, not only walls.
        LinkedList<View> listViews = new LinkedList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child!=null)
                listViews.add(child);
        }
        for (View view :
                listViews) {
            removeView(view);
        }
    }

    /**
     * Only the first wall with this id is removed.
     */
    private void removeWall(int wallId) {
        for (int i=0;i<this.getChildCount();i++){
            View childWise = this.getChildAt(i);
            if (childWise==null)
                continue;
            if (childWise instanceof WallView){
                Wall wall = ((WallView) childWise).getWall();
                if (wall.getIdWall()==wallId) {
                    removeView(childWise);
                    return;
                }
            }
        }
    }

    private WallView getWallView(int wallId) {
        for (int i=0;i<this.getChildCount();i++){
            View childWise = this.getChildAt(i);
            if (childWise==null)
                continue;
            if (childWise instanceof WallView)
            if (((WallView) childWise).getWall().getIdWall()==wallId)
                return (WallView) childWise;
        }
        return null;
    }
    /**
     * Returns every RouterView child, including GONE ones.
     */
    public ArrayList<Router> getRouters() {
        ArrayList<Router> listRoutersVisible = new ArrayList<>();

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RouterView) {
                Router router = ((RouterView) child).getRouter();
                listRoutersVisible.add(router);
            }
        }
        return listRoutersVisible;
    }
    public ArrayList<RouterData.Model> getModelRouters() {
        ArrayList<RouterData.Model> listRoutersVisible = new ArrayList<>();

        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RouterView) {
                RouterData.Model modelRouter = ((RouterView) child).getModelRouter();
                // Routers without a model are left out, so this list can be shorter than
                // getRouters().
                if (modelRouter != null)
                    listRoutersVisible.add(modelRouter);
            }
        }
        return listRoutersVisible;
    }

    public void removeWall(View wallView) {
        removeView(wallView);
    }

    public void setWallTapListener(WallTapListener listener) {
        mWallTapListener = listener;
    }

    /**
     * Uses 10.0f as the last argument of the four-argument overload.
     */
    boolean checkPointInsideWall(Wall wall, float x, float y){
        return checkPointInsideWall(wall, x, y,10.0f);
    }

    /**
     * Hit-tests a tap, in unzoomed model coordinates, against an outline built around the wall. A
     * straight wall gets a four-corner band. A bent wall gets a band made of two arcs.
     */
    boolean checkPointInsideWall(Wall wall, float px, float py, float pWidth) {
    Path path = new Path();
    // Use the minimal tap width only when the zoomed wall is thinner than it
    float width = Utils.dpToPx(mContext, pWidth);
    // The minimum tap width is in pixels and is compared with the wall width after zoom. When the
    // zoomed wall is at least that wide, the wall's own width is used instead.
    if (!(wall.getWidth() * mZoom < width)) {
        width = wall.getWidth();
    }
    if (wall.getBend() == 0) {
        PointPredictive pip1 = wall.getStartPoint();
        PointPredictive pip2 = wall.getEndPoint();
        PointPredictive fip4 = FloatMathHelper.proportionOutOfSegment(pip1, pip2, width / 2);
        PointPredictive fip3 = FloatMathHelper.proportionOutOfSegment(wall.getEndPoint(), wall.getStartPoint(), width / 2);
        double alpha = FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint());

        // The offset runs perpendicular to the wall, and its full width is applied on each side,
        // so the band is twice the width across. For an angle of 0 (a horizontal wall), fvx is 0
        // and fvy equals the width, so the corners sit one width above and one width below the
        // axis.
        double fvx = (Math.sin(alpha) * width);
        double fvy = (Math.cos(alpha) * width);

        float x0 = (float) (fip3.getX() + fvx);
        float y0 = (float) (fip3.getY() - fvy);
        float x1 = (float) (fip3.getX() - fvx);
        float y1 = (float) (fip3.getY() + fvy);
        float x2 = (float) (fip4.getX() - fvx);
        float y2 = (float) (fip4.getY() + fvy);
        float x3 = (float) (fip4.getX() + fvx);
        float y3 = (float) (fip4.getY() - fvy);

        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();


    } else {
        PointPredictive pip1 = wall.getStartPoint();
        PointPredictive pip2 = wall.getEndPoint();

        PointPredictive cirlePP = FloatMathHelper.getCenterBendLine(wall.getWallRect());
        PointPredictive cirlePP1;
        PointPredictive cirlePP2;
        // The sign of the bend decides which end is pulled back by half the width and which is
        // pushed out. Swapping the signs moves the band onto the wrong side of the curve.
        if (wall.getBend() > 0) {
            cirlePP1 = FloatMathHelper.getPointArc(cirlePP, pip1, -width / 2);
            cirlePP2 = FloatMathHelper.getPointArc(cirlePP, pip2, width / 2);
        } else {
            cirlePP1 = FloatMathHelper.getPointArc(cirlePP, pip1, width / 2);
            cirlePP2 = FloatMathHelper.getPointArc(cirlePP, pip2, -width / 2);
        }
        double alpha = FloatMathHelper.getAngleAxisX(cirlePP1, cirlePP2) + (Math.PI / 2) - (wall.getBend() / 2);

        double fvx = Math.cos(alpha) * width;
        double fvy = Math.sin(alpha) * width;


        PointPredictive x0 = new PointPredictive(cirlePP1.getX() - fvx, cirlePP1.getY() - fvy);
        PointPredictive x1 = new PointPredictive(cirlePP1.getX() + fvx, cirlePP1.getY() + fvy);

        if (wall.getParamArcs() != null && wall.getParamArcs().length >= 2) {
            // Each arc starts 10 degrees early and sweeps 20 degrees further, so taps just past
            // either end of a bent wall still count. The second arcTo joins the first with a
            // straight line, and close() turns the two arcs into one band. With fewer than two
            // arcs the path stays empty and the test always fails.
            path.arcTo(wall.getRectArcFromBend(cirlePP, x0), wall.getParamArcs()[0].getStartAngle() - 10, wall.getParamArcs()[0].getSweepAngle() + 20);
            path.arcTo(wall.getRectArcFromBend(cirlePP, x1), wall.getParamArcs()[1].getStartAngle() - 10, wall.getParamArcs()[1].getSweepAngle() + 20);
        }
        path.close();
    }
    Region pathRegion = new Region();
    RectF ovals = new RectF();
    path.computeBounds(ovals, true);
    Matrix matrix = new Matrix();
    path.transform(matrix);

    // Region.setPath needs a clip region, and the path's own bounds are used for it. The (int)
    // casts truncate those bounds.
    pathRegion.setPath(path, new Region((int) ovals.left, (int) ovals.top, (int) ovals.right, (int) ovals.bottom));
    // The tap is tested in whole model units because the coordinates are truncated to int. On a
    // hit, the outline is kept in currentSelectedWall as a side effect.
    boolean checkInside = pathRegion.contains((int) px, (int) py);

    if (checkInside) {
        currentSelectedWall = path;
        return true;
    }
    return false;
}
    /**
     * Returns NOMARKER when the view or its marker points are null.
     */
    private MarkerEnum checkPointInsideMark(WallView view, float x, float y) {
        MarkerEnum markerEnum = MarkerEnum.NOMARKER;

        if (view != null && view.getMarkerPoints() != null) {
            markerEnum = view.getMarkerPoints().checkPointInside(x, y);
        }

        return markerEnum;
    }
    /**
     * A null rectangle counts as a miss.
     */
    private boolean checkPointInsideWall(WallRect wallRect, double x, double y) {
        if (wallRect != null) {
            return wallRect.checkPointInside(x, y);
        }

        return false;
    }
    /**
     * Returns the views under the tap, nearest wall first.
     */
    private ArrayList<View> getViewFromTap(float x, float y) {
        ArrayList<View> mFromTapsList = new ArrayList<>();

        WallView wallView = getWallViewActive();

        // A marker of the active wall under the tap takes priority. Only that marker view is
        // returned, and walls are not tested at all.
        if (wallView != null) {
            MarkerEnum markerTap = checkPointInsideMark(wallView, x, y);
            if (markerTap != MarkerEnum.NOMARKER) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof WallMarkerView) {
                        if (((WallMarkerView) child).getMarkerEnum() == markerTap) {
                            mFromTapsList.add(child);
                            return mFromTapsList;
                        }
                    }
                }
            }

        }
        // Keyed by distance from the tap to the wall's line. Two walls at exactly the same
        // distance share one key, so only the later one is kept.
        Map<Double, View> listWall = new HashMap<>();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof WallView) {
                WallView childWallView = (WallView) child;
                if (childWallView.getWall() == null) {
                    continue;
                }
                Wall wall = childWallView.getWall();
                //Get distance of tap to wall center line
                if (checkPointInsideWall(wall, x, y)) {
                    FloatMathHelper.ResultDistance ResultDistance = FloatMathHelper.calculateDistance(x, y, wall.getStartPoint().getX(), wall.getStartPoint().getY(), wall.getEndPoint().getX(), wall.getEndPoint().getY());
                    listWall.put(ResultDistance.getDistance(), child);
                }
            }
        }
        // The fallback runs only when no wall was hit directly. It considers only bent walls and
        // adds at most one, the one nearest the tap.
        if (listWall.isEmpty()) {
            // Double.MAX_VALUE marks that no bent wall has matched yet. It is checked again after
            // the loop.
            FloatMathHelper.ResultDistance minDistance = new FloatMathHelper.ResultDistance(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                if (child instanceof WallView) {
                    WallView childWallView = (WallView) child;
                    if (childWallView.getWall() == null) {
                        continue;
                    }
                    Wall wall = childWallView.getWall();
                    if (wall.getBend() == 0) {
                        continue;
                    }
                    Path path = new Path();
                    ParamArc[] listArc = wall.getParamArcs();
                    for (ParamArc arc : listArc) {
                        path.arcTo(arc.getRectArc(), arc.getStartAngle(), arc.getSweepAngle());
                    }
                    for (PointPredictive pip : wall.getPathPointBackground()) {
                        if (pip.isMovePath()) {
                            path.moveTo(pip.getFX(), pip.getFY());
                        } else {
                            path.lineTo(pip.getFX(), pip.getFY());
                        }
                    }
                    path.close();

                    Region pathRegion = new Region();
                    RectF ovals = new RectF();
                    path.computeBounds(ovals, true);
                    Matrix matrix = new Matrix();
                    path.transform(matrix);
                    pathRegion.setPath(path, new Region((int) ovals.left, (int) ovals.top, (int) ovals.right, (int) ovals.bottom));
                    PointPredictive pipCenter = wall.getRelationPoint(new PointPredictive((double) x, (double) y));
                    if (pathRegion.contains((int) pipCenter.getX(), (int) pipCenter.getY())) {
                        FloatMathHelper.ResultDistance ResultDistance = FloatMathHelper.calculateDistance(x, y, wall.getStartPoint().getX(), wall.getStartPoint().getY(), wall.getEndPoint().getX(), wall.getEndPoint().getY());
                        if (ResultDistance.getDistance() < minDistance.getDistance()) {
                            ResultDistance.setIdWall(wall.getIdWall());
                            minDistance = ResultDistance;
                        }
                    }
                }
            }
            if (minDistance.getDistance() != Double.MAX_VALUE) {
                Wall wall = getWallById(minDistance.getIdWall());
                View child = wall.getWallView();
                if (child != null) {
                    listWall.put(minDistance.getDistance(), child);
                }
            }

        }
        // TreeMap orders the entries by ascending distance, so the nearest wall comes first.
        Map<Double, View> map = new TreeMap<>(listWall);

        for (View view : map.values()) {
            mFromTapsList.add(view);
        }

        return mFromTapsList;
    }
    /**
     * Returns the squared distance between two points.
     */
    private double distanceSquared(PointPredictive point1, PointPredictive point2) {
        double x1 = point1.getX();
        double y1 = point1.getY();
        double x2 = point2.getX();
        double y2 = point2.getY();
        double deltaX = x1 - x2;
        double deltaY = y1 - y2;

        return (deltaX * deltaX + deltaY * deltaY);
    }
    private double distanceSquared(PointPredictive point1, double x2, double y2) {
        return distanceSquared(point1, new PointPredictive(x2, y2));
    }
    /**
     * Returns true and deactivates the wall only when the tap lies outside all of its markers. A
     * tap on a marker keeps the wall active and returns false.
     */
    private boolean removeMarkers(WallView wallView, float x, float y) {

        if (wallView != null && wallView.isActive() && (wallView.getMarkerPoints() != null)) {
            if (wallView.getMarkerPoints().checkPointInside(x, y) == MarkerEnum.NOMARKER) {
                wallView.setActive(false);
                mModel.getWallMarkersModel().removeMarker(wallView);
                wallView.setStatusView(WallView.StatusView.WAIT_LONG_TAP);
                return true;
            }
        }
        return false;
    }
    private void removeMarkers(WallView wallView) {
        // Passes a point far outside the drawing so that the marker test misses. This deactivates
        // an active wall that has markers.
        removeMarkers(wallView, -10000000, -10000000);
    }
    public boolean isViewFromTap(float x, float y) {
        // Screen coordinates are divided by zoom to get model coordinates. processHit instead
        // expects coordinates that are already unzoomed.
        ArrayList<View> listView = getViewFromTap(x / mZoom, y / mZoom);
        boolean isFrom = !listView.isEmpty();

        return isFrom;
    }
    public boolean isViewFromTap(float x, float y, Wall newWall) {


        ArrayList<View> listView = getViewFromTap(x / mZoom, y / mZoom);
        for (View child : listView) {
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (newWall != null && wallView.getWall().getIdWall() == newWall.getIdWall()) {
                    return true;
                }
            }
            if (child instanceof WallMarkerView) {
                WallMarkerView wallMarkerView = (WallMarkerView) child;
                if (wallMarkerView.getMarkerPoints() != null && wallMarkerView.getMarkerPoints().getWallView() != null && wallMarkerView.getMarkerPoints().getWallView().getWall() != null) {
                    if (newWall != null && wallMarkerView.getMarkerPoints().getWallView().getWall().getIdWall() == newWall.getIdWall()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Process tap on wall
     */
    public void processHit(float x, float y) {
        ArrayList<View> listView = getViewFromTap(x, y);
        WallView wallView = getWallViewActive();
        boolean canSelectView;
        // With an active wall, a new selection is allowed only if the tap missed that wall's
        // markers. With no active wall, selection is always allowed.
        if (wallView != null) {
            canSelectView = removeMarkers(wallView, x, y);
        } else {
            canSelectView = true;
        }
        if (canSelectView) {

            // Only the first WallView in the list, which is the nearest, is passed to the
            // listener. With no listener set, nothing is selected.
            for (View child : listView) {
                if (child != null && child instanceof WallView) {
                    if (mWallTapListener != null) {

                        // A zero zoom is replaced with 0.01 before the listener runs, so later
                        // reads of mZoom do not see 0.
                        if (mZoom == 0) {
                            mZoom = 0.01f;
                        }
                        mWallTapListener.onWallTap(child, x, y);
                        return;
                    }
                }


            }
        }

    }
    /**
     * remove Views
     */
    @Override
    public void removeView(View child) {
        super.removeView(child);
        // Removing any child returns the layout to SHOW mode.
        modeWall = ModeWall.SHOW;
    }

    /**
     * ViewGroup drawing routines.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child bounds are computed here in zoomed pixels and stored in LayoutParamsFloat.
        // onLayout then applies them.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        for (int ii = 0; ii < getChildCount(); ii++) {
            final View child = getChildAt(ii);
            if (child.getVisibility() == GONE) continue;


            if (child instanceof WallView || child instanceof WallMarkerView || child instanceof RouterView) {
                LayoutParamsFloat fMarginLayoutParams = (LayoutParamsFloat) child.getLayoutParams();
                float mDiagonalLeft = 0;
                float mDiagonalTop = 0;

                if (fMarginLayoutParams.anchorX != null) {
                    mDiagonalLeft = fMarginLayoutParams.anchorX;
                }
                if (fMarginLayoutParams.anchorY != null) {
                    mDiagonalTop = fMarginLayoutParams.anchorY;
                }

                if (child instanceof WallView) {
                    Wall wall = ((WallView) child).getWall();
                    WallRect wallRect = wall.getWallRect();
                    fMarginLayoutParams.mLeft = (float) wallRect.getLeftTop().getX() * mZoom;
                    fMarginLayoutParams.mTop = (float) wallRect.getLeftTop().getY() * mZoom;
                    fMarginLayoutParams.mRight = (float) wallRect.getRightBottom().getX() * mZoom;
                    fMarginLayoutParams.mBottom = (float) wallRect.getRightBottom().getY() * mZoom;


                } else if (child instanceof WallMarkerView) {
                    WallMarkerView wallMarkerView = (WallMarkerView) child;

                    if (wallMarkerView.getMarkerEnum() == MarkerEnum.MIDDLE) {
                        float x = wallMarkerView.getInitialX();
                        float y = wallMarkerView.getInitialY();

                        float radius = wallMarkerView.getTapRadius(mContext, mZoom);
                        Wall wall = wallMarkerView.getMarkerPoints().getWallView().getWall();
                        float myX;
                        float myY;
                        float myW;
                        float myH;
                        if (wall.getBend() != 0) {
                            PointPredictive middleWallPoint = FloatMathHelper.getMiddleLine(wall.getStartPoint(), wall.getEndPoint());
                            myX = x;
                            myY = y;
                            PointPredictive middlePoint = new PointPredictive(myX, myY);
                            // For a bent wall, the half height is the distance from the marker to
                            // the chord's midpoint. The half width is half of the length plus the
                            // wall width.
                            myH = (float) FloatMathHelper.getLengthLine(middlePoint, middleWallPoint);
                            myW = (wall.getLenWall() + wall.getWidth()) / 2;
                            fMarginLayoutParams.mLeft = (x - myW) * mZoom;
                            fMarginLayoutParams.mTop = (y - myH) * mZoom;
                            fMarginLayoutParams.mRight = (x + myW) * mZoom;
                            fMarginLayoutParams.mBottom = (y + myH) * mZoom;


                        } else {

                            float width = wallMarkerView.getDefaultRadius(mContext, mZoom);
                            // A straight middle marker is one default radius tall, or half the
                            // wall width when the wall is wider than that.
                            if (wall.getWidth() > width) {
                                width = wall.getWidth() / 2;
                            }


                            // The box leaves one tap radius free at each end for the end markers.
                            // For lenWall 200 and radius 10, myW is 90, so the box is 180 long and
                            // 10 remains at each end.
                            myW = ((wall.getLenWall() - radius * 2) / 2);
                            myH = width;
                            fMarginLayoutParams.mLeft = (x - myW) * mZoom;
                            fMarginLayoutParams.mTop = (y - myH) * mZoom;
                            fMarginLayoutParams.mRight = (x + myW) * mZoom;
                            fMarginLayoutParams.mBottom = (y + myH) * mZoom;

                        }

                    } else {
                        float radius = wallMarkerView.getTapRadius(mContext, mZoom);
                        float x = wallMarkerView.getInitialX();
                        float y = wallMarkerView.getInitialY();
                        fMarginLayoutParams.mLeft = (x - radius) * mZoom;
                        fMarginLayoutParams.mTop = (y - radius) * mZoom;
                        fMarginLayoutParams.mRight = (x + radius) * mZoom;
                        fMarginLayoutParams.mBottom = (y + radius) * mZoom;

                    }


                } else if (child instanceof RouterView) {
                    RouterView routerView = (RouterView) child;
                    Router router = routerView.getRouter();
                    int measuredWidth = child.getMeasuredWidth();
                    int measuredHeight = child.getMeasuredHeight();

                    // The diagram radius is added after scaling, so a router's box does not grow
                    // with zoom.
                    float minus = routerView.getRadiusDiagram();
                    float plus = routerView.getRadiusDiagram();
                    fMarginLayoutParams.mLeft = router.getX() * mZoom - minus;
                    fMarginLayoutParams.mTop = router.getY() * mZoom - minus;
                    fMarginLayoutParams.mRight = router.getX() * mZoom + plus;
                    fMarginLayoutParams.mBottom = router.getY() * mZoom + plus;

                }
            }
        }
        // The layout takes the sizes from the measure specs as given, whatever the children need.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The active view is drawn after all the others so that it appears on top.
        if (mViewActive != null) {
            for (int ii = 0; ii < getChildCount(); ii++) {
                final View child = getChildAt(ii);
                if (child.getVisibility() == GONE) continue;
                if (child == mViewActive) continue;

                drawChild(canvas, child, getDrawingTime());
            }
            if (mViewActive.getVisibility() != GONE) {
                drawChild(canvas, mViewActive, getDrawingTime());

            }
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int ii = 0; ii < getChildCount(); ii++) {
            final View child = getChildAt(ii);
            if (child.getVisibility() == GONE) continue;
            LayoutParamsFloat fMarginLayoutParams = (LayoutParamsFloat) child.getLayoutParams();
            // The (int) cast drops any fraction left after rounding, so a bound of 10.7 lays out
            // at 10.
            child.layout((int) FloatMathHelper.round(fMarginLayoutParams.mLeft, 4),
                    (int) FloatMathHelper.round(fMarginLayoutParams.mTop, 4),
                    (int) FloatMathHelper.round(fMarginLayoutParams.mRight, 4),
                    (int) FloatMathHelper.round(fMarginLayoutParams.mBottom, 4));
            // Walls and markers are refreshed with the current zoom after they are placed. Routers
            // are refreshed without it.
            if (child instanceof WallView) {
                WallView wallView = (WallView) child;
                wallView.refresh(mZoom);
            } else if (child instanceof WallMarkerView) {
                WallMarkerView wallMarkerView = (WallMarkerView) child;
                wallMarkerView.refresh(mZoom);
            } else if (child instanceof RouterView) {
                RouterView routerView = (RouterView) child;
                routerView.refresh();
            }
        }

    }

    @Override
    protected LayoutParamsFloat generateDefaultLayoutParams() {
        return new LayoutParamsFloat(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams lp) {
        // Any LayoutParams is accepted here, but onMeasure casts the params of walls, markers and
        // routers to LayoutParamsFloat.
        return lp instanceof LayoutParams;
    }

    @Override
    protected LayoutParamsFloat generateLayoutParams(LayoutParams lp) {
        return new LayoutParamsFloat(lp);
    }

    /*   Listeners methods   *
     */

    @Override
    public void onDataUpdate(ArrayList<Wall> walls, ArrayList<Router> routers, Report report, float width, float height, float measurement, String errorText) {
        // Only the report is kept; the other arguments are ignored here.
        this.report = report;


    }




    private void initCenterNextNewWall() {
        centerXNextNewWall = centerX;
        centerYNextNewWall = centerY;
    }


    /**
     * Sets the center outright rather than adding to it. It also moves the next new wall's center
     * there and clears the pending object type.
     */
    public void doScroll(float distanceX, float distanceY) {
        this.centerX = distanceX * mZoom;
        this.centerY = distanceY * mZoom;
        initCenterNextNewWall();
        currentAddedObjectType = WallType.NONE;
    }

    public float getCenterX() {
        return this.centerX;
    }

    public float getCenterY() {
        return this.centerY;
    }

    /**
     * Adds to the current center rather than replacing it.
     */
    public void setCenterX(float centerX) {
        this.centerX = this.centerX + centerX;

    }

    public void setCenterY(float centerY) {
        this.centerY = this.centerY + centerY;
    }



    public void onSingleTapConfirmed(float x, float y) {
        // Taps are ignored while the layout is read-only or in EDITE mode.
        if (!(mModel.getMainInterface().isPredictiveLayoutReadonly())) {

            if (modeWall != ModeWall.EDITE) {
                processHit(x / mZoom, y / mZoom);
                mViewActive = getWallViewActive();

                if (mViewActive == null) {
                    modeWall = ModeWall.SHOW;
                } else {
                    // MARKER mode applies whenever a wall stays active after the hit.
                    modeWall = ModeWall.MARKER;
                }
                requestLayout();
            }
        }
    }


    /**
     * Returns true when the point is off the view. The edges count as inside, so on a view 1080
     * wide, x = 1080 is inside and 1080.5 is outside.
     */
    public boolean checkScreenBounds(double posX, double posY) {
        if (posX < 0) {

            return true;
        }
        if (posY < 0) {

            return true;
        }
        if (posX > getWidth()) {

            return true;
        }
        if (posY > getHeight()) {

            return true;
        }

        return false;
    }

    /**
     * Clamps each coordinate into the view. On a 1080x1920 view, (-5, 2000) becomes (0, 1920).
     */
    public double[] validBorderXY(double posX, double posY) {
        if (posX < 0) {
            posX = 0;
        }
        if (posX > getWidth()) {
            posX = getWidth();
        }
        if (posY < 0) {
            posY = 0;
        }
        if (posY > getHeight()) {
            posY = getHeight();
        }
        return new double[]{posX, posY};
    }

    public boolean checkWallMarkerMovePossibilities(MarkerEnum markerEnum, float x, float y) {
        // Bounds are checked in screen coordinates before the division by zoom. The middle marker
        // skips this check because it moves both ends.
        if (markerEnum != MarkerEnum.MIDDLE) {
            if (checkScreenBounds(x, y)) {
                System.out.println("---------checkWallMarkerMovePossibilities checkScreenBounds x = " + x + " y = " + y);
                return false;
            }
        }
        x = x / mZoom;
        y = y / mZoom;

        // Returns true when there is no active wall, no marker points, or no marker.
        WallView wallView = getWallViewActive();
        if (wallView != null) {
            if (wallView.getMarkerPoints() != null) {
                if (markerEnum != MarkerEnum.NOMARKER) {
                    float x0 = 0;
                    float y0 = 0;

                    if (markerEnum == MarkerEnum.FIRST) {
                        x0 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialX();
                        y0 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialY();
                    } else if (markerEnum == MarkerEnum.SECOND) {
                        x0 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialX();
                        y0 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialY();
                    }
                    float lenWall;
                    if (markerEnum == MarkerEnum.MIDDLE) {
                        // Marker positions are model coordinates, so they are scaled back to
                        // screen before the bounds check. Both ends must stay on screen.
                        float x1 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialX() * mZoom;
                        float y1 = wallView.getMarkerView(MarkerEnum.FIRST).getInitialY() * mZoom;
                        if (checkScreenBounds(x1, y1)) {
                            return false;
                        }
                        float x2 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialX() * mZoom;
                        float y2 = wallView.getMarkerView(MarkerEnum.SECOND).getInitialY() * mZoom;
                        if (checkScreenBounds(x2, y2)) {
                            return false;
                        }
                        lenWall = wallView.getWall().getLenWall();
                    } else {
                        // An end marker's move is measured from the opposite end to the new point.
                        // A move that would make the wall too short is rejected.
                        lenWall = (float) FloatMathHelper.getLengthLine(x0, y0, x, y);
                    }
                    if (FloatMathHelper.isMinLenWall(lenWall, getScaleZonePx())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * This returns the first active, non-GONE wall view in child order, or null.
     */
    public WallView getWallViewActive() {
        WallView wallViewActive = null;
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView != null && wallView.isActive()) {
                    wallViewActive = wallView;
                    break;
                }
            }
        }
        return wallViewActive;
    }

    /**
     * This collects every active, non-GONE wall view; an empty list means none is active.
     */
    public List<WallView> getArrayWallViewActive() {
        List<WallView> wallViews = new ArrayList<>();
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView != null && wallView.isActive()) {
                    wallViews.add(wallView);
                }
            }
        }
        return wallViews;
    }

    public List<WallView> getVisibilityWallViews() {
        List<WallView> wallViews = new ArrayList<>();
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child instanceof WallView && child.getVisibility() != GONE) {
                wallViews.add((WallView) child);
            }
        }
        return wallViews;
    }

    /**
     * INVISIBLE wall views are included; only GONE ones are skipped.
     */
    public List<Wall> getVisibleWalls() {
        List<Wall> wallViews = new ArrayList<>();
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView != null && wallView.getWall() != null) {
                    wallViews.add((wallView.getWall()));
                }
            }
        }
        return wallViews;
    }

    /**
     * This returns the first non-GONE wall view with isOnlyRhombus set, or null.
     */
    public WallView getWallViewActiveRhombus() {
        WallView wallViewActive = null;
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView != null && wallView.isOnlyRhombus()) {
                    wallViewActive = wallView;
                    break;
                }
            }
        }
        return wallViewActive;
    }

    /**
     * Views without a wall are not counted.
     */
    public int getCountWalls() {
        int countWalls = 0;
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView)child;
                if (wallView != null && wallView.getWall() != null){
                    countWalls++;
                }
            }
        }
        return countWalls;
    }

    private void addAnchorsList(Wall currentWall, MarkerEnum markerEnum) {
        if (anchorsList.isEmpty()) {
            // Anchors are computed once and reused until clearAnchorsList empties the list, so a
            // call with a non-empty list only reassigns it to currentWall. The visible window is
            // clamped to the smaller of screen and layout size, then converted to model units. For
            // example, screen width 1080, layout width 1200 and zoom 2 give widthScreen 540; with
            // centerX 1000, minX is 230 and maxX is 770.
            double widthScreen = (getScreenWidth() > getWidth() ? getWidth() : getScreenWidth()) / mZoom;
            float heightScreen = getScreenHeight() > getHeight() ? getHeight() : getScreenHeight();
            heightScreen = heightScreen / mZoom;

            double minX = centerX / mZoom - widthScreen / 2;
            double minY = centerY / mZoom - heightScreen / 2.0;
            double maxX = centerX / mZoom + widthScreen / 2;
            double maxY = centerY / mZoom + heightScreen / 2.0;
            // For FIRST both points are the start point; for SECOND and any other non-MIDDLE
            // marker both are the end point. An endpoint equal to either of them never becomes an
            // anchor.
            PointPredictive point1 =  markerEnum == MarkerEnum.FIRST ? currentWall.getStartPoint() : currentWall.getEndPoint();
            PointPredictive point2 =  markerEnum == MarkerEnum.FIRST ? currentWall.getStartPoint() : currentWall.getEndPoint();
            if (markerEnum == MarkerEnum.MIDDLE) {
                point1 = currentWall.getStartPoint();
                point2 = currentWall.getEndPoint();
            }

            // These are the ids of walls joined to currentWall at any point. Their endpoints
            // become anchors even when they lie outside the visible window.
            List<?> wallDownloaded = currentWall.getJoinWalls().values().stream()
                    .flatMap(Collection::stream)
                    .map(Wall::getIdWall)
                    .collect(Collectors.toList());

            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    Wall wall = wallView.getWall();
                    if (wall != null && wall.getIdWall() != currentWall.getIdWall()){
                        boolean isFirst =  minX <= wall.getStartPoint().getX() && maxX >= wall.getStartPoint().getX() &&
                                minY <= wall.getStartPoint().getY() && maxY >= wall.getStartPoint().getY();
                        if (!isFirst) {
                            isFirst = wallDownloaded.contains(wall.getIdWall());
                        }

                        // The contains check keeps anchors unique when several walls share an
                        // endpoint.
                        if (isFirst && !wall.getStartPoint().equals(point1) && !wall.getStartPoint().equals(point2) && !anchorsList.contains(wall.getStartPoint())) {
                            anchorsList.add(wall.getStartPoint());
                        }
                        boolean isSecond =  minX <= wall.getEndPoint().getX() && maxX >= wall.getEndPoint().getX() &&
                                minY <= wall.getEndPoint().getY() && maxY >= wall.getEndPoint().getY();
                        if (!isSecond) {
                            isSecond = wallDownloaded.contains(wall.getIdWall());
                        }
                        if (isSecond && !wall.getEndPoint().equals(point1) && !wall.getEndPoint().equals(point2) && !anchorsList.contains(wall.getEndPoint())) {
                            anchorsList.add(wall.getEndPoint());
                        }
                    }
                }
            }
        }
        // The same list instance is handed to every wall, so clearing it also empties the list a
        // wall already holds.
        currentWall.setAnchorsList(anchorsList);
    }

    /**
     * The next addAnchorsList call recomputes anchors from the current view.
     */
    private void clearAnchorsList(){
        anchorsList.clear();
    }

    /**
     * Checks run in a fixed order and the first match decides the strategy, so reordering them
     * changes which strategy wins when several apply. 0 is returned when nothing matches or the
     * marker is neither MIDDLE, FIRST nor SECOND.
     */
    private int getStrategySeparation(Wall currentwall, MarkerEnum markerEnum){
        /*
        0 - без варианта
        1 - перпендикуляр для окна или двери
        2 - Разделение по первой точке стены
        3 - Разделение по второй точке стены
        4 - Перекрывающиеся стены
        5 - По двум точкам
        6 - Стены с концом на оси текущей стены
        7 - Ark + Ark
        8 - Пересечение Ark + Ark
        9 - Перпендикуляр для любой другой
        10 - Ark + стена
        11 - Стена + Ark
         */
        int strategy = 0;
        if (markerEnum == MarkerEnum.MIDDLE) {
            // The window or door perpendicular case is tried only for a straight wall with no
            // joins at either endpoint.
            if ( currentwall.getBend() == 0 && currentwall.getJoinWalls().get(currentwall.getStartPoint()) == null &&  currentwall.getJoinWalls().get(currentwall.getEndPoint()) == null)  {
                PointPredictive startPoint = new PointPredictive();
                PointPredictive endPoint = new PointPredictive();
                Wall wall = getJoinWinDoorToWall(currentwall, startPoint, endPoint, markerEnum);
                // A zero coordinate is treated as "not found", so a valid result lying on an axis
                // (x or y equal to 0) is rejected.
                if (wall != null && startPoint.getX() != 0 && startPoint.getY() != 0 && endPoint.getX() != 0 && endPoint.getY() != 0) {
                    strategy = 1;
                }
            }
            if (strategy == 0) {
                FloatMathHelper.ResultDistance resultStartPoint = getResultDistanceForPoint(currentwall, currentwall.getStartPoint());
                FloatMathHelper.ResultDistance resultEndPoint = getResultDistanceForPoint(currentwall, currentwall.getEndPoint());
                if (resultStartPoint != null && resultEndPoint != null) {
                    // Distances are compared after rounding to two decimals. A tie splits by the
                    // start point (2).
                    if (FloatMathHelper.round(resultStartPoint.getDistance(), 2) > FloatMathHelper.round(resultEndPoint.getDistance(), 2)) {
                        strategy = 3;
                    } else {
                        strategy = 2;
                    }
                } else if (resultStartPoint != null) {
                    strategy = 2;
                } else if (resultEndPoint != null) {
                    strategy = 3;
                } else {
                    // The arc check that needs existing joins (8) runs before the general arc pair
                    // check (7). Both use the same endpoint test, so a joined arc pair always
                    // yields 8.
                    Wall arkWall = getArcWallJoinArcWall1(currentwall);
                    if (arkWall != null) {
                        strategy = 8;
                    } else {
                        arkWall = getArcWallJoinWall(currentwall);
                        if (arkWall != null) {
                            strategy = 10;
                        } else {
                            arkWall = getWallJoinArcWall(currentwall);
                            if (arkWall != null) {
                                strategy = 11;
                            } else {
                                arkWall = getArcWallJoinArcWall(currentwall);
                                if (arkWall != null) {
                                    strategy = 7;
                                } else {
                                    arkWall = getOneOverlappingStartEndWall(currentwall);
                                    if (arkWall != null) {
                                        strategy = 5;
                                    } else {
                                        List<Wall> listwall = getOverlappingWalls(currentwall);
                                        if (!listwall.isEmpty()) {
                                            strategy = 4;
                                        } else {
                                            arkWall = getJoinPerpendicularWall(currentwall);
                                            if (arkWall != null) {
                                                strategy = 9;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        } else if (markerEnum == MarkerEnum.FIRST || markerEnum == MarkerEnum.SECOND) {
            // A copy of the endpoint is passed, so the lookup cannot change the wall's own point.
            Wall wallpoint = getWallForPoint(currentwall, markerEnum == MarkerEnum.FIRST ? new PointPredictive(currentwall.getStartPoint().getX(), currentwall.getStartPoint().getY()) : new PointPredictive(currentwall.getEndPoint().getX(), currentwall.getEndPoint().getY()));
            if (wallpoint != null) {
                strategy = markerEnum == MarkerEnum.FIRST ? 2 : 3;
            } else {
                Wall  arkWall = getOneOverlappingStartEndWall(currentwall);
                if (arkWall != null) {
                    strategy = 5;
                } else {
                    List<Wall> listwall = getOverlappingWalls(currentwall);
                    if (!listwall.isEmpty()) {
                        strategy = 4;
                    } else {
                        List<Wall> listWalls = findWallsWithEndpointsOn(currentwall);
                        if (!listWalls.isEmpty()) {
                            strategy = 6;
                        }
                    }
                }
            }
        }
        return strategy;
    }

    /**
     * This returns the first match in child order. A match needs the same bend, both endpoints
     * coinciding with the current wall's ends in either order at precision 3, and at least one
     * join on the found wall. Rack walls are skipped.
     */
    private Wall getOneOverlappingStartEndWall(Wall currentWall) {
        Wall foundWall = null;
        for(int idx = 0; idx < getChildCount(); idx++)
        {
            View child = getChildAt(idx);
            if(child.getVisibility() != GONE &&  child instanceof WallView) {
                WallView wallView = (WallView)child;
                if(wallView.getWall() != null && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                    Wall wall = wallView.getWall();
                    if (wall.getType() != WallType.RACK && currentWall.getBend() == wall.getBend()) {
                        if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 3) || wall.getStartPoint().equals(currentWall.getEndPoint(),3)) &&
                                (wall.getEndPoint().equals(currentWall.getStartPoint(),3) || wall.getEndPoint().equals(currentWall.getEndPoint(),3))) {
                            if (!wall.getJoinWalls().isEmpty()) {
                                return wall;
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * Endpoints must match exactly, in either order. For a curved current wall, a wall bending the
     * opposite way is excluded, while a straight one is accepted. Results from getOverlapWall are
     * appended without duplicates.
     */
    private List<Wall> getOverlappingWalls(Wall currentWall) {
        List<Wall> foundWalls = new ArrayList<>();
        for(int idx = 0; idx < getChildCount(); idx++)
        {
            View child = getChildAt(idx);
            if(child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView)child;
                if(wallView.getWall() != null && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                    Wall wall = wallView.getWall();
                    if (wall.getType() != WallType.RACK && (wall.getStartPoint().equals(currentWall.getStartPoint()) || wall.getStartPoint().equals(currentWall.getEndPoint())) &&
                            (wall.getEndPoint().equals(currentWall.getStartPoint()) || wall.getEndPoint().equals(currentWall.getEndPoint()))) {
                        if (currentWall.getBend() == 0 || (!(wall.getBend() > 0 && currentWall.getBend() < 0) && !(wall.getBend() < 0 && currentWall.getBend() > 0))) {
                            foundWalls.add(wall);
                        }
                    }
                }
            }
        }
        List<Wall> overlappingWalls = getOverlapWall(currentWall);
        for (Wall wall : overlappingWalls) {
            if (!foundWalls.contains(wall)) {
                foundWalls.add(wall);
            }
        }
        return foundWalls;
    }

    /**
     * Only walls sharing no endpoint with currentWall are considered. Together, the two conditions
     * below require exactly one endpoint on the axis, not both.
     */
    private List<Wall> findWallsWithEndpointsOn(Wall currentWall) {
        List<Wall> foundWalls = new ArrayList<>();
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView)child;
                if (wallView.getWall() != null && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                    Wall wall = wallView.getWall();
                    if (wall.getType() != WallType.RACK && !(wall.getStartPoint().equals(currentWall.getStartPoint()) ||
                            wall.getStartPoint().equals(currentWall.getEndPoint()) || wall.getEndPoint().equals(currentWall.getStartPoint()) ||
                            wall.getEndPoint().equals(currentWall.getEndPoint()))) {
                        boolean isFirst = currentWall.pointOnAxis(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                        boolean isSecond = currentWall.pointOnAxis(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                        if (!isFirst || !isSecond) {
                            // The angle is rounded to one decimal and its absolute value taken, so
                            // both 89.96 and -90.04 count as perpendicular.
                            double angle = FloatMathHelper.round(FloatMathHelper.getAngleBetweenSegments(
                                    currentWall.getStartPoint().getX(), currentWall.getStartPoint().getY(),
                                    currentWall.getEndPoint().getX(), currentWall.getEndPoint().getY(),
                                    wall.getStartPoint().getX(), wall.getStartPoint().getY(),
                                    wall.getEndPoint().getX(), wall.getEndPoint().getY()),1);
                            if (Math.abs(angle) == 90 && (isFirst || isSecond)) {
                                foundWalls.add(wall);
                            }
                        }
                    }
                }
            }
        }
        return foundWalls;
    }

    /**
     * This is the same search as getArcWallJoinArcWall, but it runs only when currentWall already
     * has a join at one of its endpoints.
     */
    private Wall getArcWallJoinArcWall1(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() != 0 && currentWall.getJoinWalls() != null && (currentWall.getJoinWalls().get(currentWall.getStartPoint()) != null || currentWall.getJoinWalls().get(currentWall.getEndPoint()) != null)) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    if (wallView.getWall() != null && wallView.getWall().getBend() != 0 && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            // With different bends the endpoints may coincide in either order.
                            // With equal bends only the reversed direction counts, start to end
                            // and end to start.
                            if (wall.getBend() != currentWall.getBend()) {
                                if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 2) || wall.getStartPoint().equals(currentWall.getEndPoint(), 2)) &&
                                        (wall.getEndPoint().equals(currentWall.getStartPoint(), 2) || wall.getEndPoint().equals(currentWall.getEndPoint(), 2))) {
                                    return wallView.getWall();
                                }
                            } else {
                                if (wall.getStartPoint().equals(currentWall.getEndPoint(), 2) &&
                                        wall.getEndPoint().equals(currentWall.getStartPoint(), 2)) {
                                    return wallView.getWall();
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    private Wall getArcWallJoinArcWall(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() != 0) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    if (wallView.getWall() != null && wallView.getWall().getBend() != 0 && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            if (wall.getBend() != currentWall.getBend()) {
                                if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 2) || wall.getStartPoint().equals(currentWall.getEndPoint(), 2)) &&
                                        (wall.getEndPoint().equals(currentWall.getStartPoint(), 2) || wall.getEndPoint().equals(currentWall.getEndPoint(), 2))) {
                                    return wallView.getWall();
                                }
                            } else {
                                if (wall.getStartPoint().equals(currentWall.getEndPoint(), 2) &&
                                        wall.getEndPoint().equals(currentWall.getStartPoint(), 2)) {
                                    return wallView.getWall();
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * A straight currentWall is paired with a curved wall that is not yet among its joins and has
     * both ends on currentWall's ends (precision 2).
     */
    private Wall getArcWallJoinWall(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() == 0) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    if (wallView.getWall() != null && wallView.getWall().getBend() != 0 && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            boolean isJoin = currentWall.getJoinWalls().values().stream().flatMap(Collection::stream).anyMatch(x -> x.getIdWall() == wall.getIdWall());
                            if (isJoin == false) {
                                if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 2) || wall.getStartPoint().equals(currentWall.getEndPoint(), 2)) &&
                                        (wall.getEndPoint().equals(currentWall.getStartPoint(), 2) || wall.getEndPoint().equals(currentWall.getEndPoint(), 2))) {
                                    return wallView.getWall();
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * This is the inverse of getArcWallJoinWall: a curved currentWall is paired with a straight,
     * not yet joined wall.
     */
    private Wall getWallJoinArcWall(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() != 0) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    if (wallView.getWall() != null && wallView.getWall().getBend() == 0 && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            boolean isJoin = currentWall.getJoinWalls().values().stream().flatMap(Collection::stream).anyMatch(x -> x.getIdWall() == wall.getIdWall());
                            if (isJoin == false) {
                                if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 2) || wall.getStartPoint().equals(currentWall.getEndPoint(), 2)) &&
                                        (wall.getEndPoint().equals(currentWall.getStartPoint(), 2) || wall.getEndPoint().equals(currentWall.getEndPoint(), 2))) {
                                    return wallView.getWall();
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * The other wall must touch the current wall's line with at least one endpoint but share no
     * endpoint with it.
     */
    private Wall getJoinPerpendicularWall(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() == 0 && currentWall.getType() != WallType.RACK) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.getWall() != null && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            if (FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getStartPoint()) ||
                                    FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getEndPoint())) {
                                if (!currentWall.getStartPoint().equals(wall.getStartPoint()) && !currentWall.getStartPoint().equals(wall.getEndPoint()) &&
                                        !currentWall.getEndPoint().equals(wall.getStartPoint()) && !currentWall.getEndPoint().equals(wall.getEndPoint())) {
                                    // Absolute angles fall in 0..180 degrees, so 0 against 90 and
                                    // 30 against 120 both give a difference of 90. An angle of -90
                                    // also becomes 90 here.
                                    float angle1 = (float) FloatMathHelper.round(Math.abs(Math.toDegrees(FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint()))), 1);
                                    float angle2 = (float) FloatMathHelper.round(Math.abs(Math.toDegrees(FloatMathHelper.getAngleAxisX(currentWall.getStartPoint(), currentWall.getEndPoint()))), 1);
                                    if (FloatMathHelper.round(Math.abs(Math.abs(angle1) - Math.abs(angle2)), 1) == 90) {
                                        return wallView.getWall();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * If there is no space, the whole input is returned. "Wall 12" gives "12", and a trailing
     * space gives "".
     */
    private String getCharactersAfterLastSpace(String input) {
        int lastSpaceIndex = input.lastIndexOf(' ');
        if (lastSpaceIndex != -1) {
            input = input.substring(lastSpaceIndex + 1);
        }
        return input;
    }

    /**
     * If there is no space, the whole input is returned. "Wall 12" gives "Wall", and a leading
     * space gives "".
     */
    private String getCharactersBeforeLastSpace(String input) {
        String result = input;
        int lastSpaceIndex = input.lastIndexOf(' ');
        if (lastSpaceIndex != -1) {
            result = input.substring(0, Math.max(0, lastSpaceIndex));
        }
        return result;
    }

    /**
     * Candidates start at startIndex + 1. For example, base "Door" with startIndex 5 tries "Door
     * 6", then "Door 7", and so on until no visible wall uses the name.
     */
    private String generateValidWallName(String baseName, int startIndex) {

        String wallName;
        int index = 0;
        boolean isValidName = false;
        // with no numeric suffix yet, any name that starts with the candidate counts as taken
        boolean isDecrement = startIndex == 0;
        do {
            index++;
            wallName = baseName + " " + (startIndex + index);
            isValidName = true;
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    Wall wall = wallView.getWall();
                    // Only VISIBLE children are checked here. INVISIBLE walls, which the other
                    // lookups include, do not block a name.
                    if (wallView != null && wallView.getVisibility() == VISIBLE  && wall != null) {
                        // Prefix matching applies when startIndex is 0. In that case "Wall 1" is
                        // rejected if "Wall 10" exists.
                        if (isDecrement && wall.getName().startsWith(wallName) || (isDecrement == false && wall.getName().equals(wallName))) {
                            isValidName = false;
                            // Once the counter reaches 100000, the base name is returned without a
                            // suffix so the search always ends.
                            if (startIndex + index >= 100000) {
                                return baseName;
                            }
                            // This break leaves only the child loop. The do-while then tries the
                            // next index.
                            break;
                        }
                    }
                }
            }
        } while (!isValidName);

        return wallName;
    }

    /**
     * Without isDecrement, " 2" is appended with no uniqueness check. With it, the trailing number
     * is parsed and the next free name above it is searched.
     */
    private String generateWallNameWithSuffix(Wall currentWall, boolean isDecrement) {
        String wallName = currentWall.getName();
        int index = 2;
        if (!isDecrement) {
            wallName = wallName + " " + index;
        } else {
            // A name without a numeric last word, including one ending in a space, throws and is
            // returned unchanged.
            try {
                index = Integer.valueOf(getCharactersAfterLastSpace(currentWall.getName()));
            } catch (Exception ex) {
                return wallName;
            }
            wallName = getCharactersBeforeLastSpace(currentWall.getName());
            wallName = generateValidWallName(wallName, index);
        }
        return wallName;
    }

    // Separation Wall

    /**
     * Separates the wall according to the strategy chosen for it
     *
     * @param wall           is separation Wall
     * @param typeSeparation is start/end/middle point separation
     * @return list of the resulting walls
     */
    private ArrayList<Wall> separationWall(final Wall wall, final MarkerEnum typeSeparation) {
        // Collects every wall changed by this call and by the recursive calls it makes.
        ArrayList<Wall> walls = new ArrayList<>(2);
        try {
            // A strategy of 0 means none applies. Only joined walls get a second try.
            int selectedStrategySeparation = getStrategySeparation(wall, typeSeparation);
            // No strategy found for a joined wall: restore the joins and look again
            if (selectedStrategySeparation == 0) {
                if (wall.getJoinWalls() != null) {
                    if (typeSeparation == MarkerEnum.FIRST || typeSeparation == MarkerEnum.SECOND) {
                        // Only the latest undo entry for this wall is checked. Joins are restored
                        // only when that entry recorded a join on the same end being separated.
                        WorkDataBase.UndoRedoParamWall undoRedoParamWall = undoRedoManager.undoPeek(wall.getIdWall());
                        if (undoRedoParamWall != null) {
                            if ((undoRedoParamWall.isJoinStart && typeSeparation == MarkerEnum.FIRST) ||
                                    (typeSeparation == MarkerEnum.SECOND && undoRedoParamWall.isJoinEnd)) {
                                showWall(wall, wall.getEndPoint(), true);
                                // The strategy is asked again after the joins are restored, so the
                                // branches below act on it. If it is still 0, none of them runs.
                                selectedStrategySeparation = getStrategySeparation(wall, typeSeparation);
                            }
                        }
                    } else if (typeSeparation == MarkerEnum.MIDDLE) {
                        showWall(wall, wall.getMiddlePoint(), true, typeSeparation, true);
                        if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null) {

                            // Ids are collected into a new list, with the wall itself filtered
                            // out, before any recursion starts. The recursive separationWall calls
                            // change join lists, so the loop must not walk the live list. Each id
                            // is looked up again through getWallById so the current object is
                            // used.
                            ArrayList<Integer> endPointWallsJoin = new ArrayList<>(((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).map(Wall::getIdWall).collect(Collectors.toList()));
                            for (int idEndPointJoinWall : endPointWallsJoin) {
                                Wall endPointJoinWall = getWallById(idEndPointJoinWall);

                                // Walls joined at the end point are separated recursively only
                                // when their own second-point strategy is 4.
                                if (getStrategySeparation(endPointJoinWall, MarkerEnum.SECOND) == 4) {
                                    walls.addAll(separationWall(endPointJoinWall, MarkerEnum.SECOND));
                                }
                            }

                            if (wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                            ArrayList<Integer> startPointWallsJoin = new ArrayList<>(((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).map(Wall::getIdWall).collect(Collectors.toList()));
                            for (int idStartPointJoinWall : startPointWallsJoin) {
                                Wall startPointJoinWall = getWallById(idStartPointJoinWall);

                                if (getStrategySeparation(startPointJoinWall, MarkerEnum.FIRST) == 4) {
                                    walls.addAll(separationWall(startPointJoinWall, MarkerEnum.FIRST));
                                }
                            }
                            }
                        }
                    }
                }
            }
            Wall wallSplitting = null;
            if (selectedStrategySeparation == 1) {
                // Separation wall by door
                Wall separationWall = getJoinWinDoorToWall(wall, new PointPredictive(), new PointPredictive(), typeSeparation);

                PointPredictive startNewWall = wall.getStartPoint();
                PointPredictive endNewWall = wall.getEndPoint();

                //Старт плавающая стенка ближе чем ожидаемая стенка, значит меняем pointEnd
                if (FloatMathHelper.getLengthLine(separationWall.getStartPoint(), startNewWall) > FloatMathHelper.getLengthLine(separationWall.getStartPoint(), endNewWall)) {
                    PointPredictive cutPoint = endNewWall;
                    endNewWall = new PointPredictive(separationWall.getEndPoint().getX(), separationWall.getEndPoint().getY());
                    // Длина от нового начала до окончания ожидаемой стенки
                    float remindWall = (float) FloatMathHelper.getLengthLine(startNewWall, endNewWall);
                    // Проверка если длина стенки до окончания меньше минимальной или если от окончания до
                    // нового начала короткая
                    if (FloatMathHelper.isMinLenWall(remindWall, getScaleZonePx()) || FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(separationWall.getStartPoint(), cutPoint), getScaleZonePx()))
                        return walls;

                    // The separating wall is shortened to end at the cut point and joined to the
                    // wall from both sides. It takes the wall's end id so the shared corner keeps
                    // a single id.
                    separationWall.setPointPredictive(separationWall.getStartPoint().getX(), separationWall.getStartPoint().getY(), cutPoint.getX(), cutPoint.getY());
                    separationWall.setJoinWalls(cutPoint, wall);
                    separationWall.setEndPointId(wall.getEndPointId());
                    wall.setJoinWalls(cutPoint, separationWall);

                    wallSplitting = separationWall;
                    wallSplitting.setSeparateName(generateWallNameWithSuffix(wallSplitting, false));
                    showWall(wallSplitting, wallSplitting.getEndPoint(), true);
                    walls.add(wallSplitting);
                } else {
                    // Конец плавающая стенка ближе чем ожидаемая стенка, значит меняем pointStart
                    PointPredictive cutPoint = startNewWall;
                    // In this case the cut point is the wall's start, and the second wall runs
                    // from the wall's end to the separating wall's end.
                    startNewWall = endNewWall;
                    endNewWall = new PointPredictive(separationWall.getEndPoint().getX(), separationWall.getEndPoint().getY());

                    // Длина от нового начала до ожидаемого конца стенки
                    float remindWall = (float) FloatMathHelper.getLengthLine(startNewWall, endNewWall);
                    // Проверка если длина стенки до окончания меньше минимальной или если от окончания до
                    // нового начала короткая
                    if (FloatMathHelper.isMinLenWall(remindWall, getScaleZonePx()) || FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(separationWall.getStartPoint(), cutPoint), getScaleZonePx()))
                        return walls;
                    separationWall.setPointPredictive(separationWall.getStartPoint().getX(), separationWall.getStartPoint().getY(), cutPoint.getX(), cutPoint.getY());
                    separationWall.setJoinWalls(cutPoint, wall);
                    // Here the corner id comes from the wall's start, matching the cut point
                    // chosen above.
                    separationWall.setEndPointId(wall.getStartPointId());
                    wall.setJoinWalls(cutPoint, separationWall);

                    wallSplitting = separationWall;
                    wallSplitting.setSeparateName(generateWallNameWithSuffix(wallSplitting, false));
                    showWall(wallSplitting, wallSplitting.getEndPoint(), true);

                    walls.add(wallSplitting);
                }

                // Create fill Second Wall
                WallParam wallParam = new WallParam();
                wallParam.type = wallSplitting.getType();
                // Custom materials go through getCustomDuplicateMaterial. Any other material is
                // assigned to the new wall as it is.
                if (wallSplitting.getMaterial() instanceof WallMaterials.CustomMaterial) {
                    wallParam.material = WallMaterials.getCustomDuplicateMaterial(wallSplitting.getMaterial());
                } else {
                    wallParam.material = wallSplitting.getMaterial();
                }
                // Converts pixels to centimetres, with getScaleZonePx() as pixels per 100 cm.
                // Example: width 15 px at scale 50 gives 15 / 50 * 100 = 30 cm.
                wallParam.widthInCm = (wallSplitting.getWidth() / getScaleZonePx()) * 100f;
                Wall wallSplitting2 = new Wall(startNewWall, endNewWall, wallParam, getScaleZonePx());
                wallSplitting2.setSeparateName(generateWallNameWithSuffix(wallSplitting, true));
                addWallOrRouter(new WallView(mContext, wallSplitting2, false, mModel));
                // The second wall is joined at whichever end of the wall it shares exactly. It
                // takes that end's point id, on its own start or end to match. If neither end
                // matches, no join is made.
                if (wall.getStartPoint().equals(wallSplitting2.getStartPoint()) || wall.getStartPoint().equals(wallSplitting2.getEndPoint())) {
                    wallSplitting2.setJoinWalls(wall.getStartPoint(), wall);
                    if (wall.getStartPoint().equals(wallSplitting2.getStartPoint())) {
                        wallSplitting2.setStartPointId(wall.getStartPointId());
                    } else {
                        wallSplitting2.setEndPointId(wall.getStartPointId());
                    }
                    wall.setJoinWalls(wall.getStartPoint(), wallSplitting2);
                } else if (wall.getEndPoint().equals(wallSplitting2.getStartPoint()) || wall.getEndPoint().equals(wallSplitting2.getEndPoint())) {
                    wallSplitting2.setJoinWalls(wall.getEndPoint(), wall);
                    if (wall.getEndPoint().equals(wallSplitting2.getStartPoint())) {
                        wallSplitting2.setStartPointId(wall.getEndPointId());
                    } else {
                        wallSplitting2.setEndPointId(wall.getEndPointId());
                    }
                    wall.setJoinWalls(wall.getEndPoint(), wallSplitting2);
                }
                // The second wall is shown with no marker at its end.
                showWall(wallSplitting2, endNewWall, false, MarkerEnum.NOMARKER, true);
                walls.add(wallSplitting2);

                checkJoinAndDelLink(wallSplitting2, wallSplitting);

                // Intersecting walls are not processed for this strategy
                wallSplitting = null;

            } else if (selectedStrategySeparation == 2) {
                // separation wall start(first) point in Wall along side wall
                wallSplitting = getWallForPoint(wall, new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY()));

                if (wallSplitting != null) {

                    // Save end point of the split wall
                    PointPredictive savePointEndSplitWall = new PointPredictive(wallSplitting.getEndPoint().getX(), wallSplitting.getEndPoint().getY());
                    // The end point and its id are copied before the split wall is cut, because
                    // setPointPredictive and setEndPointId below overwrite both.
                    long endIdSplitWall = wallSplitting.getEndPointId();
                    // Проверка является ли стенка соединенной с другой
                    boolean isJoinWall = false;
                    // A join list that is present, even if empty, counts as a join here. The
                    // checks in strategies 5, 7 and 8 also require the list to be non-empty.
                    if (wallSplitting.getJoinWalls() != null && wallSplitting.getJoinWalls().get(wallSplitting.getEndPoint()) != null) {
                        isJoinWall = true;
                    }

                    // If the wall's start already sits on the split wall's end, there is nothing
                    // to cut, and the split wall is only re-shown at that point.
                    if (!wall.getStartPoint().equals(savePointEndSplitWall)) {
                        // With the same bend and a shared end at the wall's end, the split wall is
                        // not cut. Its endpoint that coincides with the wall's end moves to the
                        // wall's start, and the join at the old point moves with it.
                        if (wallSplitting.getBend() == wall.getBend() && (wallSplitting.getStartPoint().equals(wall.getEndPoint()) || wallSplitting.getEndPoint().equals(wall.getEndPoint()))) {
                            PointPredictive modelStartPoint = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                            PointPredictive savePointEndNextWall;
                            Wall wallSplitting2 = wallSplitting;
                            if (wallSplitting2.getStartPoint().equals(wall.getEndPoint())) {
                                savePointEndNextWall = new PointPredictive(wallSplitting.getStartPoint().getX(), wallSplitting.getStartPoint().getY());
                                wallSplitting2.setPointPredictive(modelStartPoint.getX(), modelStartPoint.getY(), wallSplitting2.getEndPoint().getX(), wallSplitting2.getEndPoint().getY());
                                wallSplitting2.setStartPointId(wall.getStartPointId());
                            } else {
                                savePointEndNextWall = new PointPredictive(wallSplitting2.getEndPoint().getX(), wallSplitting2.getEndPoint().getY());
                                wallSplitting2.setPointPredictive(wallSplitting2.getStartPoint().getX(), wallSplitting2.getStartPoint().getY(), modelStartPoint.getX(), modelStartPoint.getY());
                                wallSplitting2.setEndPointId(wall.getStartPointId());
                            }

                            // The join at the old shared point is removed on both sides before the
                            // new one is added. Otherwise both walls would keep a link at a corner
                            // they no longer share.
                            wallSplitting2.delJoinWall(savePointEndNextWall, wall);
                            wall.delJoinWall(savePointEndNextWall, wallSplitting2);

                            wallSplitting2.setJoinWalls(modelStartPoint, wall);
                            wall.setJoinWalls(modelStartPoint, wallSplitting2);
                            wallSplitting = wallSplitting2;

                            showWall(wallSplitting, wallSplitting.getEndPoint(), true);
                            walls.add(wallSplitting);
                        } else {

                            // Cuts the split wall so it keeps its start and now ends at the wall's
                            // start. The piece from there to the saved end is rebuilt below as a
                            // new wall.
                            wallSplitting.setPointPredictive(wallSplitting.getStartPoint().getX(), wallSplitting.getStartPoint().getY(), wall.getStartPoint().getX(), wall.getStartPoint().getY());

                            wallSplitting.setJoinWalls(wall.getStartPoint(), wall);
                            wallSplitting.setEndPointId(wall.getStartPointId());
                            wall.setJoinWalls(wall.getStartPoint(), wallSplitting);
                            wall.updateJoin();
                            wallSplitting.updateJoin();
                            showWall(wallSplitting, wallSplitting.getEndPoint(), true);
                            wallSplitting.setSeparateName(generateWallNameWithSuffix(wallSplitting, false));
                            walls.add(wallSplitting);

                            WallParam wallParam = new WallParam();
                            wallParam.type = wallSplitting.getType();
                            if (wallSplitting.getMaterial() instanceof WallMaterials.CustomMaterial) {
                                wallParam.material = WallMaterials.getCustomDuplicateMaterial(wallSplitting.getMaterial());
                            } else {
                                wallParam.material = wallSplitting.getMaterial();
                            }
                            wallParam.widthInCm = (wallSplitting.getWidth() / getScaleZonePx()) * 100f;

                            if (!wall.getStartPoint().equals(savePointEndSplitWall)) {
                                Wall wallSplitting2x = new Wall(wall.getStartPoint(), savePointEndSplitWall, wallParam, getScaleZonePx());
                                wallSplitting2x.setSeparateName(generateWallNameWithSuffix(wallSplitting, true));

                                // The remainder is added only if it is not under the minimum wall
                                // length. Otherwise it is discarded, and the split wall simply
                                // ends at the wall's start.
                                if (!FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(wallSplitting2x.getStartPoint(), wallSplitting2x.getEndPoint()), getScaleZonePx())) {
                                    addWallOrRouter(new WallView(mContext, wallSplitting2x, false, mModel));
                                    if (wallSplitting2x.getStartPoint().equals(wall.getStartPoint())) {
                                        wallSplitting2x.setJoinWalls(wallSplitting2x.getStartPoint(), wall);
                                        wall.setJoinWalls(wall.getStartPoint(), wallSplitting2x);
                                        ArrayList<Wall> updateJoinList = new ArrayList<>(wall.getJoinWalls().get(wall.getStartPoint()));
                                        for (Wall aClone : updateJoinList) {
                                            aClone.updateJoin();
                                        }
                                        wallSplitting2x.setStartPointId(wall.getStartPointId());
                                        // The remainder keeps the split wall's original end id,
                                        // saved before setEndPointId above overwrote it with the
                                        // wall's start id. Moving that save below the cut would
                                        // give both pieces the same corner id.
                                        wallSplitting2x.setEndPointId(endIdSplitWall);
                                    }
                                    // Clear duplicates in join wall join list
                                    for (Wall wall1 : wall.getJoinWalls().get(wall.getStartPoint())) {
                                        for (Wall wall2 : wall.getJoinWalls().get(wall.getStartPoint())) {
                                            if (wall1.getIdWall() != wall2.getIdWall()) {
                                                if (wall2.getIdWall() != wall.getIdWall()) {
                                                    wall1.setJoinWalls(wall.getStartPoint(), wall2);
                                                }
                                            }
                                        }
                                    }

                                    // The remainder shows a joined end only if the original split
                                    // wall had a join list at its end.
                                    showWall(wallSplitting2x, wallSplitting2x.getEndPoint(), isJoinWall);

                                    walls.add(wallSplitting2x);

                                    checkJoinAndDelLink(wallSplitting2x, wallSplitting);

                                    Wall overlappingWall = null;
                                    // If the new remainder overlaps another wall end to end
                                    // (strategy 5), it is taken out of the result and that other
                                    // wall is separated recursively. Otherwise the cut piece is
                                    // checked the same way.
                                    if (getStrategySeparation(wallSplitting2x, MarkerEnum.FIRST) == 5) {
                                        walls.remove(wallSplitting2x);
                                        overlappingWall = getOneOverlappingStartEndWall(wallSplitting2x);
                                    } else if (getStrategySeparation(wallSplitting, MarkerEnum.FIRST) == 5) {
                                        overlappingWall = getOneOverlappingStartEndWall(wallSplitting);
                                    }

                                    if (overlappingWall != null) {
                                        walls.addAll(separationWall(overlappingWall, MarkerEnum.FIRST));
                                    }
                                }
                            }
                        }
                    } else {
                        showWall(wallSplitting, wall.getStartPoint(), true);
                    }
                }

                //show wall middle point with joins walls
                if (wallSplitting != null) {
                    if (typeSeparation == MarkerEnum.MIDDLE) {
                        // When separating from the middle, the end point is checked too, after the
                        // start has been handled.
                        FloatMathHelper.ResultDistance resultDistance = getResultDistanceForPoint(wall, wall.getEndPoint());
                        // The 0.001 tolerance lets an end lying on another wall up to float
                        // rounding still count as touching.
                        if (resultDistance != null && resultDistance.getDistance() <= 0.001f) {
                            walls.addAll(separationWall(wall, MarkerEnum.SECOND));
                        } else {
                            int strategyStartWall = getStrategySeparation(wall, MarkerEnum.FIRST);
                            if (strategyStartWall != 0)
                                walls.addAll(separationWall(wall, MarkerEnum.FIRST));
                        }


                    }
                }

            } else if (selectedStrategySeparation == 3) {
                // Mirror of strategy 2, working from the wall's end point instead of its start.
                wallSplitting = getWallForPoint(wall, new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY()));

                if (wallSplitting != null) {

                    // Save pointEnd Wall Split
                    PointPredictive savePointEndSplitWall = new PointPredictive(wallSplitting.getEndPoint().getX(), wallSplitting.getEndPoint().getY());
                    long endIdSplitWall = wallSplitting.getEndPointId();
                    // Проверка является ли стенка соединенной с другой
                    boolean isJoinWall = false;
                    if (wallSplitting.getJoinWalls() != null && wallSplitting.getJoinWalls().get(wallSplitting.getEndPoint()) != null) {
                        isJoinWall = true;
                    }

                    if (!wall.getEndPoint().equals(savePointEndSplitWall)) {
                        if (wallSplitting.getBend() == wall.getBend() && (wallSplitting.getStartPoint().equals(wall.getStartPoint()) || wallSplitting.getEndPoint().equals(wall.getStartPoint()))) {
                            PointPredictive modelEndPoint = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                            PointPredictive savePointEndNextWall;
                            Wall wallSplitting2 = wallSplitting;
                            if (wallSplitting2.getStartPoint().equals(wall.getStartPoint())) {
                                savePointEndNextWall = new PointPredictive(wallSplitting.getStartPoint().getX(), wallSplitting.getStartPoint().getY());
                                wallSplitting2.setPointPredictive(modelEndPoint.getX(), modelEndPoint.getY(), wallSplitting2.getEndPoint().getX(), wallSplitting2.getEndPoint().getY());
                                wallSplitting2.setStartPointId(wall.getEndPointId());
                            } else {
                                savePointEndNextWall = new PointPredictive(wallSplitting2.getEndPoint().getX(), wallSplitting2.getEndPoint().getY());
                                wallSplitting2.setPointPredictive(wallSplitting2.getStartPoint().getX(), wallSplitting2.getStartPoint().getY(), modelEndPoint.getX(), modelEndPoint.getY());
                                wallSplitting2.setEndPointId(wall.getEndPointId());
                            }

                            wallSplitting2.delJoinWall(savePointEndNextWall, wall);
                            wall.delJoinWall(savePointEndNextWall, wallSplitting2);

                            wallSplitting2.setJoinWalls(modelEndPoint, wall);
                            wall.setJoinWalls(modelEndPoint, wallSplitting2);
                            wallSplitting = wallSplitting2;

                            showWall(wallSplitting, wallSplitting.getEndPoint(), true);

                            walls.add(wallSplitting);
                        } else {
                            wallSplitting.setPointPredictive(wallSplitting.getStartPoint().getX(), wallSplitting.getStartPoint().getY(), wall.getEndPoint().getX(), wall.getEndPoint().getY());

                            wallSplitting.setJoinWalls(wall.getEndPoint(), wall);
                            wallSplitting.setEndPointId(wall.getEndPointId());

                            wall.setJoinWalls(wall.getEndPoint(), wallSplitting);
                            wall.updateJoin();
                            wallSplitting.updateJoin();

                            showWall(wallSplitting, wall.getEndPoint(), true);
                            wallSplitting.setSeparateName(generateWallNameWithSuffix(wallSplitting, false));
                            walls.add(wallSplitting);

                            WallParam wallParam = new WallParam();
                            wallParam.type = wallSplitting.getType();
                            if (wallSplitting.getMaterial() instanceof WallMaterials.CustomMaterial) {
                                wallParam.material = WallMaterials.getCustomDuplicateMaterial(wallSplitting.getMaterial());
                            } else {
                                wallParam.material = wallSplitting.getMaterial();
                            }

                            wallParam.widthInCm = (wallSplitting.getWidth() / getScaleZonePx()) * 100f;

                            if (!wall.getEndPoint().equals(savePointEndSplitWall)) {
                                Wall wallSplitting2x = new Wall(wall.getEndPoint(), savePointEndSplitWall, wallParam, getScaleZonePx());
                                wallSplitting2x.setSeparateName(generateWallNameWithSuffix(wallSplitting, true));

                                if (!FloatMathHelper.isMinLenWall((float) FloatMathHelper.getLengthLine(wallSplitting2x.getStartPoint(), wallSplitting2x.getEndPoint()), getScaleZonePx())) {
                                    addWallOrRouter(new WallView(mContext, wallSplitting2x, false, mModel));
                                    if (wallSplitting2x.getStartPoint().equals(wall.getEndPoint())) {
                                        wallSplitting2x.setJoinWalls(wall.getEndPoint(), wall);
                                        wall.setJoinWalls(wall.getEndPoint(), wallSplitting2x);
                                        ArrayList<Wall> updateJoinList = new ArrayList<>(wall.getJoinWalls().get(wall.getEndPoint()));
                                        for (Wall aClone : updateJoinList) {
                                            aClone.updateJoin();
                                        }
                                        wallSplitting2x.setStartPointId(wall.getEndPointId());
                                        wallSplitting2x.setEndPointId(endIdSplitWall);
                                    }

                                    // Clear duplicates in join wall join list
                                    for (Wall t : wall.getJoinWalls().get(wall.getEndPoint())) {
                                        for (Wall wj : wall.getJoinWalls().get(wall.getEndPoint())) {
                                            if (t.getIdWall() != wj.getIdWall()) {
                                                if (wj.getIdWall() != wall.getIdWall()) {
                                                    t.setJoinWalls(wall.getEndPoint(), wj);
                                                }
                                            }
                                        }
                                    }

                                    showWall(wallSplitting2x, wallSplitting2x.getEndPoint(), isJoinWall);

                                    walls.add(wallSplitting2x);

                                    checkJoinAndDelLink(wallSplitting2x, wallSplitting);

                                    Wall overlappingWall = null;
                                    if (getStrategySeparation(wallSplitting2x, MarkerEnum.SECOND) == 5) {
                                        walls.remove(wallSplitting2x);
                                        overlappingWall = getOneOverlappingStartEndWall(wallSplitting2x);
                                    } else if (getStrategySeparation(wallSplitting, MarkerEnum.SECOND) == 5) {
                                        overlappingWall = getOneOverlappingStartEndWall(wallSplitting);
                                    }

                                    if (overlappingWall != null) {
                                        walls.addAll(separationWall(overlappingWall, MarkerEnum.SECOND));
                                    }
                                }
                            }
                        }
                    } else {
                        showWall(wallSplitting, wall.getEndPoint(), true);
                    }
                }

                //show wall middle point with joins walls
                if (wallSplitting != null) {
                    if (typeSeparation == MarkerEnum.MIDDLE) {
                        // The 0.001 tolerance lets an end lying on another wall up to float
                        // rounding still count as touching.
                        FloatMathHelper.ResultDistance resultDistance = getResultDistanceForPoint(wall, wall.getStartPoint());
                        if (resultDistance != null && resultDistance.getDistance() <= 0.001f) {
                            walls.addAll(separationWall(wall, MarkerEnum.FIRST));
                        } else {
                            int strategyStartWall = getStrategySeparation(wall, MarkerEnum.SECOND);
                            if (strategyStartWall != 0)
                                walls.addAll(separationWall(wall, MarkerEnum.SECOND));
                        }


                    }
                }

            } else if (selectedStrategySeparation == 4) {
                // separation wall wall overlaid
                for (Wall t : getOverlappingWalls(wall)) {
                    if (t.getIdWall() != wall.getIdWall()) {
                        checkJoinAndDelLink(t, wall);
                        wallSplitting = t;
                        break;
                    }
                }
            } else if (selectedStrategySeparation == 5) {
                // 5 separation wall 2 wall overlaid start/end
                Wall deleteWall = getOneOverlappingStartEndWall(wall);
                if (deleteWall != null) {
                    PointPredictive startDeleteWall = new PointPredictive(deleteWall.getStartPoint().getX(), deleteWall.getStartPoint().getY());
                    PointPredictive endDeleteWall = new PointPredictive(deleteWall.getEndPoint().getX(), deleteWall.getEndPoint().getY());
                    WorkDataBase workDataBase = new WorkDataBase(mModel.getMainInterface());
                    // The overlapping wall is removed from the model and hidden only if the
                    // database delete reports success. The marker update below runs either way,
                    // using endpoint copies taken before the delete.
                    if (workDataBase.deleteWallsWithDB(new ArrayList<>(Arrays.asList(deleteWall)), mModel.getZoneID())) {
                        delWalls(new ArrayList<>(Arrays.asList(deleteWall)), null, false);
                        WallView wallViewDel = getWallView(deleteWall.getIdWall());
                        wallViewDel.setVisibility(GONE);
                    }
                    PointPredictive startJoinPoint = startDeleteWall;
                    PointPredictive endJoinPoint = endDeleteWall;

                    // Orients the deleted wall so its endpoint nearer to the wall's start feeds
                    // the FIRST marker. Example: deleted wall (0,0)-(10,0) and wall start (9,0),
                    // end (1,0). The distance from (0,0) to the start is 9 and to the end is 1, so
                    // the points swap and the start marker uses (10,0).
                    if (FloatMathHelper.getLengthLine(startJoinPoint, wall.getStartPoint()) > FloatMathHelper.getLengthLine(startJoinPoint, wall.getEndPoint())) {
                        startJoinPoint = endDeleteWall;
                        endJoinPoint = startDeleteWall;
                    }

                    boolean isJoinStartWall = false;
                    if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getStartPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).isEmpty()) {
                        isJoinStartWall = true;
                    }
                    showWall(wall, startJoinPoint, isJoinStartWall, MarkerEnum.FIRST, true);

                    boolean isJoinEndWall = false;
                    if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).isEmpty()) {
                        isJoinEndWall = true;
                    }
                    showWall(wall, endJoinPoint, isJoinEndWall, MarkerEnum.SECOND, true);
                }
            } else if (selectedStrategySeparation == 6) {
                Map<Wall, MarkerEnum> strategySeparationX2 = new HashMap<>();
                // Walls with an endpoint on this wall's axis are separated at that endpoint,
                // preferring the start if both lie on it. Walls already in the result are skipped.
                for (Wall wallX : findWallsWithEndpointsOn(wall)) {
                    if (walls.stream().filter(wall1 -> wall1.getIdWall() == wallX.getIdWall()).findAny().orElse(null) != null)
                        continue;
                    boolean isStartOnAxis = wall.pointOnAxis(wallX.getStartPoint().getX(), wallX.getStartPoint().getY());
                    boolean isEndOnAxis = wall.pointOnAxis(wallX.getEndPoint().getX(), wallX.getEndPoint().getY());
                    if (isStartOnAxis) {
                        strategySeparationX2.put(wallX, MarkerEnum.FIRST);
                    } else if (isEndOnAxis) {
                        strategySeparationX2.put(wallX, MarkerEnum.SECOND);
                    }
                }

                for (Map.Entry<Wall, MarkerEnum> wallMap : strategySeparationX2.entrySet()) {
                    // Visibility is checked when each entry is processed, not when the map is
                    // built. An earlier recursive call in this loop may already have hidden the
                    // wall. HashMap iteration order is unspecified, so the order of these
                    // recursive calls is too.
                    if (wallMap.getKey().getWallView().getVisibility() == VISIBLE) {
                        walls.addAll(separationWall(wallMap.getKey(), wallMap.getValue()));
                    }
                }
            } else if (selectedStrategySeparation == 7) {
                Wall arcWall = getArcWallJoinArcWall(wall);
                PointPredictive startJoinPoint = new PointPredictive(arcWall.getStartPoint().getX(), arcWall.getStartPoint().getY());
                PointPredictive endJoinPoint = new PointPredictive(arcWall.getEndPoint().getX(), arcWall.getEndPoint().getY());
                // Same orientation rule as strategy 5: the arc wall endpoint nearer to the wall's
                // start feeds the FIRST marker.
                if (FloatMathHelper.getLengthLine(startJoinPoint, wall.getStartPoint()) > FloatMathHelper.getLengthLine(startJoinPoint, wall.getEndPoint())) {
                    startJoinPoint = endJoinPoint;
                    endJoinPoint = new PointPredictive(arcWall.getStartPoint().getX(), arcWall.getStartPoint().getY());
                }

                boolean isJoinStartWall = false;
                if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getStartPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).isEmpty()) {
                    isJoinStartWall = true;
                }
                showWall(wall, startJoinPoint, isJoinStartWall, MarkerEnum.FIRST, true);

                boolean isJoinEndWall = false;
                if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).isEmpty()) {
                    isJoinEndWall = true;
                }
                showWall(wall, endJoinPoint, isJoinEndWall, MarkerEnum.SECOND, true);
            } else if (selectedStrategySeparation == 8) { // join point wall check by 3 digit after dot
                boolean isJoinWallStart = false;
                if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getStartPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint())).isEmpty()) {
                    isJoinWallStart = true;
                }
                if (isJoinWallStart) {
                    // Joined walls whose endpoint matches this point to 3 decimal places are
                    // snapped onto it exactly, then linked to the wall and to each other. The list
                    // is copied because the loop changes joins.
                    ArrayList<Wall> joinWallsToPoint = new ArrayList<>(getJoinWallPower(wall.getStartPoint(), 3));
                    for (Wall wallJoinsPointStart : joinWallsToPoint) {
                        if (wallJoinsPointStart.getIdWall() == wall.getIdWall()) continue;
                        if (wallJoinsPointStart.getStartPoint().equals(wall.getStartPoint(), 3)) {
                            wallJoinsPointStart.setPointPredictive(wall.getStartPoint(), wallJoinsPointStart.getEndPoint());
                            wallJoinsPointStart.setJoinWalls(wall.getStartPoint(), wall);
                            wallJoinsPointStart.setStartPointId(wall.getStartPointId());
                            wall.setJoinWalls(wall.getStartPoint(), wallJoinsPointStart);
                            wall.updateJoin();
                            for (Wall wallDouble : joinWallsToPoint) {
                                if ((wallJoinsPointStart.getIdWall() == wall.getIdWall()) || (wallJoinsPointStart.getIdWall() == wallDouble.getIdWall()))
                                    continue;
                                wallJoinsPointStart.setJoinWalls(wall.getStartPoint(), wallDouble);
                            }
                            wallJoinsPointStart.updateJoin();
                        } else if (wallJoinsPointStart.getEndPoint().equals(wall.getStartPoint(), 3)) {
                            wallJoinsPointStart.setPointPredictive(wallJoinsPointStart.getStartPoint(), wall.getStartPoint());
                            wallJoinsPointStart.setJoinWalls(wall.getStartPoint(), wall);
                            wallJoinsPointStart.setEndPointId(wall.getStartPointId());
                            wall.setJoinWalls(wall.getStartPoint(), wallJoinsPointStart);
                            wall.updateJoin();
                            for (Wall wallDouble : joinWallsToPoint) {
                                if ((wallJoinsPointStart.getIdWall() == wall.getIdWall()) || (wallJoinsPointStart.getIdWall() == wallDouble.getIdWall()))
                                    continue;
                                wallJoinsPointStart.setJoinWalls(wall.getStartPoint(), wallDouble);
                            }
                            wallJoinsPointStart.updateJoin();
                        }
                    }
                }
                // Re-shows the start after the joined walls were snapped, so the marker reflects
                // the updated joins.
                showWall(wall, wall.getStartPoint(), isJoinWallStart, MarkerEnum.FIRST, true, false, false);

                boolean isJoinWallEnd = false;
                if (wall.getJoinWalls() != null && wall.getJoinWalls().get(wall.getEndPoint()) != null && !((ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint())).isEmpty()) {
                    isJoinWallEnd = true;
                }
                if (isJoinWallEnd) {
                    // Same snapping as at the start, applied to walls matching the end point to 3
                    // decimal places.
                    ArrayList<Wall> joinWallsToPoint = new ArrayList<>(getJoinWallPower(wall.getEndPoint(), 3));
                    for (Wall wallJoinsPointEnd : joinWallsToPoint) {
                        if (wallJoinsPointEnd.getIdWall() == wall.getIdWall()) continue;
                        if (wallJoinsPointEnd.getStartPoint().equals(wall.getEndPoint(), 3)) {
                            wallJoinsPointEnd.setPointPredictive(wall.getEndPoint(), wallJoinsPointEnd.getEndPoint());
                            wallJoinsPointEnd.setJoinWalls(wall.getEndPoint(), wall);
                            wallJoinsPointEnd.setStartPointId(wall.getEndPointId());
                            wall.setJoinWalls(wall.getEndPoint(), wallJoinsPointEnd);
                            wall.updateJoin();
                            for (Wall wallDouble : joinWallsToPoint) {
                                if ((wallJoinsPointEnd.getIdWall() == wall.getIdWall()) || (wallJoinsPointEnd.getIdWall() == wallDouble.getIdWall()))
                                    continue;
                                wallJoinsPointEnd.setJoinWalls(wall.getEndPoint(), wallDouble);
                            }
                            wallJoinsPointEnd.updateJoin();
                        } else if (wallJoinsPointEnd.getEndPoint().equals(wall.getEndPoint(), 3)) {
                            wallJoinsPointEnd.setPointPredictive(wallJoinsPointEnd.getStartPoint(), wall.getEndPoint());
                            wallJoinsPointEnd.setJoinWalls(wall.getEndPoint(), wall);
                            wallJoinsPointEnd.setEndPointId(wall.getEndPointId());
                            wall.setJoinWalls(wall.getEndPoint(), wallJoinsPointEnd);
                            wall.updateJoin();
                            for (Wall wallDouble : joinWallsToPoint) {
                                if ((wallJoinsPointEnd.getIdWall() == wall.getIdWall()) || (wallJoinsPointEnd.getIdWall() == wallDouble.getIdWall()))
                                    continue;
                                wallJoinsPointEnd.setJoinWalls(wall.getEndPoint(), wallDouble);
                            }
                            wallJoinsPointEnd.updateJoin();
                        }
                    }
                }
                showWall(wall, wall.getEndPoint(), isJoinWallEnd, MarkerEnum.SECOND, true, false, false);
            } else if (selectedStrategySeparation == 9) {
                Wall perpendicularWall = getJoinPerpendicularWall(wall);
                if (perpendicularWall != null) {

                    Line wallLineCorner = new Line(wall.getStartPoint(), wall.getEndPoint());
                    // The perpendicular wall is separated from whichever of its endpoints lies on
                    // this wall's line, start first. If neither does, nothing happens.
                    boolean isContainsStartCommonWall = FloatMathHelper.isContainsLinePoint(wallLineCorner, perpendicularWall.getStartPoint());
                    boolean isContainsEndCommonWall = FloatMathHelper.isContainsLinePoint(wallLineCorner, perpendicularWall.getEndPoint());

                    if (isContainsStartCommonWall) {
                        walls.addAll(separationWall(perpendicularWall, MarkerEnum.FIRST));
                    } else if (isContainsEndCommonWall) {
                        walls.addAll(separationWall(perpendicularWall, MarkerEnum.SECOND));
                    }
                }
            } else if (selectedStrategySeparation == 10) {
                // Strategies 10 and 11 only re-show both ends, with the join flag false.
                showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, true, false, false);
                showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, true, false, false);
            } else if (selectedStrategySeparation == 11) {
                showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, true, false, false);
                showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, true, false, false);

            }
            // Only strategies 2, 3 and 4 reach here with a non-null wallSplitting, since strategy
            // 1 clears it.
            if (wallSplitting != null) {

                // Разрыв пересекаемых стенок
                ArrayList<Wall> wallBreakList = setDelIntersectingWalls(wall);
                // For a straight wall, curved walls with an endpoint on its axis are also queued
                // to be broken.
                if (wall.getBend() == 0) {
                    for (int i = 0; i < getChildCount(); i++) {
                        View childView = getChildAt(i);
                        if (childView.getVisibility() != GONE) {
                            if (childView instanceof WallView) {
                                WallView wallView = (WallView) childView;
                                if (wallView.getWall() != null) {
                                    if (wallView.getWall().getIdWall() != wall.getIdWall()) {
                                        Wall wallFind = wallView.getWall();
                                        if (wallFind.getBend() != 0.00) {
                                            if (wall.pointOnAxis(wallFind.getStartPoint().getX(), wallFind.getStartPoint().getY()) || wall.pointOnAxis(wallFind.getEndPoint().getX(), wallFind.getEndPoint().getY())) {
                                                wallBreakList.add(wallFind);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Only strategy 4 separates the broken walls recursively. A wall with both ends on
                // the axis is separated at both.
                if (selectedStrategySeparation == 4) {
                    for (Wall t : wallBreakList) {
                        Wall tmp = walls.stream().filter(wall1 -> wall1.getIdWall() == t.getIdWall()).findAny().orElse(null);
                        if (tmp != null) continue;
                        boolean isStartOnAxis = wall.pointOnAxis(t.getStartPoint().getX(), t.getStartPoint().getY());
                        boolean isEndOnAxis = wall.pointOnAxis(t.getEndPoint().getX(), t.getEndPoint().getY());
                        if (isStartOnAxis) {
                            walls.addAll(separationWall(t, MarkerEnum.FIRST));
                        }
                        if (isEndOnAxis) {
                            walls.addAll(separationWall(t, MarkerEnum.SECOND));
                        }
                    }
                }
            }

            // Recursive steps, such as strategy 5, can hide a wall that was already added to the
            // result. Those walls are dropped here so the caller only gets walls still on screen.
            for (int i = 0; i < walls.size(); i++) {
                WallView wallView = getWallView(walls.get(i).getIdWall());
                if (wallView.getVisibility() == GONE) {
                    walls.remove(i);
                    // the next wall has moved to index i
                    i--;
                }
            }

            return walls;
        } catch (Exception e) {
            Log.e("Error separationWall ", e.getMessage(), e);
        }
        return new ArrayList<>();
    }
    /**
     * Deletes from the database first. Only if that succeeds are the walls removed in memory and
     * their views hidden. Returns the walls joined to the deleted ones that are not deleted
     * themselves. A wall joined to two deleted walls appears twice.
     */
    private ArrayList<Wall> setDelIntersectingWalls(Wall wall) {
        ArrayList<Wall> listResult = new ArrayList<>();
        ArrayList<Wall> wallViews;

        // A nonzero bend means an arc, which needs the arc intersection search.
        if (wall.getBend() != 0){
            wallViews = findIntersectingArcWalls(wall);
        }else {
            wallViews = findIntersectingWalls(wall);
        }

        if(!wallViews.isEmpty()){
            // Удаляем перекрытые стены из БД
            WorkDataBase workDataBase = new WorkDataBase(mModel.getMainInterface());
            if(workDataBase.deleteWallsWithDB(wallViews, mModel.getZoneID())){
                for(Wall wallIntersectionView : wallViews){
                    if(wallIntersectionView.getJoinWalls() != null) {
                        for (PointPredictive pointPredictive : wallIntersectionView.getJoinWalls().keySet()) {
                            for (Wall wallJoinView : wallIntersectionView.getJoinWalls().get(pointPredictive)) {
                                if (wallViews.contains(wallJoinView)) {
                                    continue;
                                }
                                listResult.add(wallJoinView);
                            }
                        }
                    }
                }
                delWalls(wallViews, null, false);
                for(Wall wallIntersectionView : wallViews) {
                    WallView wallViewTmp = getWallView(wallIntersectionView.getIdWall());
                    wallViewTmp.setVisibility(GONE);
                }
            }
        }

        return listResult;
    }

    /**
     * For each wall joined at either end of mWall, finds which of that wall's ends touches mWall.
     * It then drops wallInter from that end's join list, unless that end is also one of
     * wallInter's own end points.
     */
    private void checkJoinAndDelLink(Wall mWall, Wall wallInter){
        if(mWall.getJoinWalls() != null) {
            if (mWall.getJoinWalls().get(mWall.getStartPoint()) != null) {
                // Ids are copied first, so the loop runs over a snapshot rather than the live join
                // list.
                List<Integer> listIdWalls = mWall.getJoinWalls().get(mWall.getStartPoint()).stream().map(Wall::getIdWall).collect(Collectors.toList());
                for (int idWall : listIdWalls) {
                    Wall wall = getWallById(idWall);
                    if(wall != null) {
                        PointPredictive tmpPntWall;
                        if (mWall.getStartPoint().equals(wall.getStartPoint())) {
                            tmpPntWall = wall.getStartPoint();
                        } else {
                            tmpPntWall = wall.getEndPoint();
                        }
                        if (wall.getJoinWalls() != null) {
                            if(wall.getJoinWalls().get(tmpPntWall).contains(wallInter) &&
                                    !tmpPntWall.equals(wallInter.getStartPoint()) && !tmpPntWall.equals(wallInter.getEndPoint())) {
                                wall.getJoinWalls().get(tmpPntWall).removeIf(wall1 -> wall1.getIdWall() == wallInter.getIdWall());
                            }
                        }
                    }
                }
            }
            if (mWall.getJoinWalls().get(mWall.getEndPoint()) != null) {
                List<Integer> listIdWall = mWall.getJoinWalls().get(mWall.getEndPoint()).stream().map(Wall::getIdWall).collect(Collectors.toList());
                for (int idWall : listIdWall) {
                    Wall wall = getWallById(idWall);
                    if(wall != null) {
                        PointPredictive tmpPntWall;
                        if (mWall.getEndPoint().equals(wall.getStartPoint())) {
                            tmpPntWall = wall.getStartPoint();
                        } else {
                            tmpPntWall = wall.getEndPoint();
                        }
                        if (wall.getJoinWalls() != null) {
                            if(wall.getJoinWalls().get(tmpPntWall).contains(wallInter) &&
                                    !tmpPntWall.equals(wallInter.getStartPoint()) && !tmpPntWall.equals(wallInter.getEndPoint())) {
                                wall.getJoinWalls().get(tmpPntWall).removeIf(wall1 -> wall1.getIdWall() == wallInter.getIdWall());
                            }
                        }
                    }
                }
            }
        }
    }

    // Stores the new anchor position of the marker; returns false when it has not changed
    private boolean setAnchorPoint(PointPredictive point, MarkerEnum markerEnum) {
        if (markerEnum == MarkerEnum.MIDDLE) {
            if (!anchorMiddlePoint.equals(point, 0.0001F)) {
                anchorMiddlePoint.setX(point.getX());
                anchorMiddlePoint.setY(point.getY());
                return true;
            }
        } else if (markerEnum == MarkerEnum.FIRST) {
            if (!anchorFirstPoint.equals(point, 0.0001F)) {
                anchorFirstPoint.setX(point.getX());
                anchorFirstPoint.setY(point.getY());
                return true;
            }
        } else if (markerEnum == MarkerEnum.SECOND && !anchorSecondPoint.equals(point, 0.0001F)) {
            anchorSecondPoint.setX(point.getX());
            anchorSecondPoint.setY(point.getY());
            return true;
        }
        return false;
    }

    // Checks whether any marker of the view other than the given one is being tapped
    private boolean isActiveOtherMarks(WallView wallView, MarkerEnum markerEnum) {
        if (markerEnum == MarkerEnum.FIRST) {
            WallMarkerView markerMiddle = wallView.getMarkerView(MarkerEnum.MIDDLE);
            WallMarkerView markerSecond = wallView.getMarkerView(MarkerEnum.SECOND);
            if (markerMiddle != null && markerMiddle.getIsActiveTap()) {
                return true;
            }
            if (markerSecond != null && markerSecond.getIsActiveTap()) {
                return true;
            }
        } else if (markerEnum == MarkerEnum.MIDDLE) {
            WallMarkerView markerFirst = wallView.getMarkerView(MarkerEnum.FIRST);
            WallMarkerView markerSecond = wallView.getMarkerView(MarkerEnum.SECOND);
            if (markerFirst != null && markerFirst.getIsActiveTap()) {
                return true;
            }
            if (markerSecond != null && markerSecond.getIsActiveTap()) {
                return true;
            }
        } else if (markerEnum == MarkerEnum.SECOND) {
            WallMarkerView markerMiddle = wallView.getMarkerView(MarkerEnum.MIDDLE);
            WallMarkerView markerFirst = wallView.getMarkerView(MarkerEnum.FIRST);
            if (markerMiddle != null && markerMiddle.getIsActiveTap()) {
                return true;
            }
            if (markerFirst != null && markerFirst.getIsActiveTap()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the top undo state without pushing a new one, then resets markers and waits for the
     * next long tap.
     */
    private void rollbackWallView(WallView wallView) {
        initWallsUndoRedo(undoRedoManager.undoPeek(), false);
        moveMarkers(wallView, true);
        wallView.setStatusView(WallView.StatusView.WAIT_LONG_TAP);
        requestLayout();
    }

    // Keeps a joined end in place while the marker stays inside the join radius
    private boolean isSkipMoveMarker(Wall wall, MarkerEnum markerEnum, PointPredictive point) {
        WorkDataBase.UndoRedoParamWall paramUndoWall = undoRedoManager.undoPeek(wall.getIdWall());
        if (paramUndoWall != null
                && (!paramUndoWall.isJoinStart && markerEnum == MarkerEnum.FIRST
                || !paramUndoWall.isJoinEnd && markerEnum == MarkerEnum.SECOND)) {
            PointPredictive findJoin = null;
            if (markerEnum == MarkerEnum.FIRST) {
                findJoin = wall.getStartPoint();
            } else if (markerEnum == MarkerEnum.SECOND) {
                findJoin = wall.getEndPoint();
            }
            if (wall.getJoinWalls() != null && findJoin != null && wall.getJoinWalls().get(findJoin) != null
                    && wall.getJoinWalls().get(findJoin).size() > 0) {
                if (cacheJoinPoints.containsKey(markerEnum) && WallMarkerView.getJoinRadius(mContext, mZoom)
                        > FloatMathHelper.getLengthLine(cacheJoinPoints.get(markerEnum), point)) {
                    return true;
                }
            } else {
                cacheJoinPoints.put(markerEnum, new PointPredictive(point.getX(), point.getY()));
            }
        }
        return false;
    }

    public boolean getIsMarkerMoved() {
        return isMarkerMoved;
    }

    public WorkDataBase.UndoRedoParamWall getUndoPeekParamWall(int idWall){
        return undoRedoManager.undoPeek(idWall);
    }

    public void onWallMarkerMoved(MarkerEnum markerEnum, boolean isEnd, float x, float y) {
        // Touch coordinates are in screen pixels and are divided by zoom to get layout units. At
        // zoom 2, x = 300 gives 150.
        float xCord = x / mZoom;
        float yCord = y / mZoom;
        // isMarkerMoved stays true while the drag is in progress and becomes false on the final
        // event.
        isMarkerMoved = !isEnd;
        WallView mWallView;
        if (mViewActive != null && mViewActive.getStatusView() != WallView.StatusView.ACTIVE_MENU
                 && mViewActive.getWall() instanceof Wall) {
            mWallView = mViewActive;
        } else {
            return;
        }
        if (mWallView != null) {
            // While the menu is shown, the wall is restored from the last undo state and only the
            // highlight of the joined wall is updated, with no move.
            if(mWallView.getStatusView () == WallView.StatusView.SHOW_MENU) {
                rollbackWallView(mWallView);
                PointPredictive startWall = new PointPredictive();
                PointPredictive endWall = new PointPredictive();
                Wall wallJoin = getJoinWinDoorToWall(mWallView.getWall(), startWall, endWall, markerEnum);
                List<Wall> listOfJoinWall = new ArrayList<>();
                if(wallJoin != null) {
                    listOfJoinWall.add(wallJoin);
                }
                highlightWalls(mWallView.getWall(), listOfJoinWall, markerEnum);
                return;
            }

            PointPredictive point = new PointPredictive(xCord, yCord);
            Wall wall = mWallView.getWall();
            // A wall already below the minimum length is restored rather than moved further.
            if (FloatMathHelper.isMinLenWall(wall.getLenWall(), getScaleZonePx())) {
                rollbackWallView(mWallView);
                return;
            }

            if (!isEnd) {
                if (!setAnchorPoint(point, markerEnum)) {
                    return;
                }

                if(markerEnum == MarkerEnum.MIDDLE) {
                    PointPredictive joinPoint = mWallView.getPointOfJoin();
                    if (joinPoint != null) {
                        // A middle drag that stays within half the join radius of the join point
                        // is ignored.
                        float joinRadiusPx = (WallMarkerView.getJoinRadius(mContext, mZoom) / 2.0F);
                        double distance = FloatMathHelper.getLengthLine(point, joinPoint);
                        if (distance < joinRadiusPx) {
                            return;
                        }
                    }
                }

                mWallView.setMarkerMoved(!isEnd, point, markerEnum);

                addAnchorsList(wall, markerEnum);

                boolean isMoveAttachedWalls = mWallView.getIsMoveAttachedWalls(markerEnum);

                // Join state at both ends is recorded before the move, so the code below can tell
                // a newly made join from a broken one.
                boolean isConnectedFirst = false;

                boolean isConnectedSecond = false;

                if(markerEnum == MarkerEnum.MIDDLE) {
                    isConnectedFirst = wall.getJoinWalls().containsKey(wall.getStartPoint());
                }

                if(markerEnum == MarkerEnum.MIDDLE) {
                    isConnectedSecond = wall.getJoinWalls().containsKey(wall.getEndPoint());
                }

                if (isSkipMoveMarker(wall, markerEnum, point)) return;

                PointPredictive pointPredictive;


                // The old end position is kept so it can be restored if the move makes the wall
                // too short.
                if(markerEnum == MarkerEnum.FIRST) {
                    pointPredictive = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                } else {
                    pointPredictive = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                }

                showWall(wall, point,
                        isMoveAttachedWalls, markerEnum, true);

                if (markerEnum != MarkerEnum.MIDDLE) {
                    if (FloatMathHelper.isMinLenWall(wall.getLenWall(), getScaleZonePx())) {
                        showWall(wall, pointPredictive,
                                isMoveAttachedWalls, markerEnum, true);
                    }
                }

                PointPredictive findJoin = null;
                if (markerEnum == MarkerEnum.FIRST) {
                    findJoin = wall.getStartPoint();
                } else if(markerEnum == MarkerEnum.SECOND){
                    findJoin = wall.getEndPoint();
                }
                // When the dragged end has joins, the position where the join was first seen is
                // cached once. The cache is cleared when the end has no joins. isSkipMoveMarker
                // measures the join radius from this cached point.
                if (wall.getJoinWalls() == null || findJoin == null || wall.getJoinWalls().get(findJoin) == null
                        || wall.getJoinWalls().get(findJoin).size() <= 0) {
                    if(cacheJoinPoints.containsKey(markerEnum)) {
                        cacheJoinPoints.remove(markerEnum);
                    }
                }else{
                    if(!cacheJoinPoints.containsKey(markerEnum)) {
                        cacheJoinPoints.put(markerEnum, new PointPredictive(point.getX(), point.getY()));
                    }
                }



                if(markerEnum == MarkerEnum.MIDDLE) {
                    if(!mWallView.isNewAttachedFirst()) {
                        if (!isConnectedFirst && wall.getJoinWalls().containsKey(wall.getStartPoint())) {
                            mWallView.setNewAttachedFirst(true);
                        }
                    }else{
                        if (isConnectedFirst && !wall.getJoinWalls().containsKey(wall.getStartPoint())) {
                            mWallView.setNewAttachedFirst(false);
                        }
                    }
                    if(!mWallView.isNewAttachedSecond()) {
                        if (!isConnectedSecond && wall.getJoinWalls().containsKey(wall.getEndPoint())) {
                            mWallView.setNewAttachedSecond(true);
                        }
                    }else{
                        if (isConnectedSecond && !wall.getJoinWalls().containsKey(wall.getEndPoint())) {
                            mWallView.setNewAttachedSecond(false);
                        }
                    }
                }

                moveMarkers(mWallView, false);
            }

            if (isEnd) {
                cacheJoinPoints.remove(markerEnum);

                // When another marker of the same wall is still pressed, finishing is deferred.
                // The later end event then finishes as a middle move.
                if(isActiveOtherMarks(mWallView, markerEnum)) {
                    activeTwoMarks = true;
                    return;
                }

                undoRedoManager.undoPeek(wall.getIdWall());

                // Resets the stored anchor so the first event of the next drag is not dropped as
                // unchanged.
                setAnchorPoint(new PointPredictive(), markerEnum);
                clearAnchorsList();

                mWallView.setNewAttachedFirst(false);
                mWallView.setNewAttachedSecond(false);
                mWallView.setMarkerMoved(!isEnd, point, markerEnum);
                // If the view never reached MOVE, the gesture is treated as a tap and everything
                // is rolled back.
                if (mWallView.getStatusView() != WallView.StatusView.MOVE) {
                    rollbackWallView(mWallView);
                    offHighlightWalls(mWallView.getWall(), markerEnum);
                    mWallView.setDrawEndRhombus(false);
                    mWallView.setDrawStartRhombus(false);
                    return;
                }

                if(activeTwoMarks){
                    activeTwoMarks = false;
                    markerEnum = MarkerEnum.MIDDLE;
                }

                ArrayList<Wall> listPredictive = new ArrayList<>();
                // Rack walls never search for intersections or split other walls, and they are
                // saved with no redrawn walls.
                if(wall.getType() != WallType.RACK) {
                    if (wall.getBend() != 0) {
                        listPredictive = findIntersectingArcWalls(wall);
                    } else {
                        listPredictive = findIntersectingWalls(wall);
                    }
                }

                ArrayList<Wall> listIntersectionWall;
                if(wall.getType() == WallType.RACK) {
                    listIntersectionWall = new ArrayList<>();
                } else {
                    listIntersectionWall = separationWall(wall, markerEnum);
                }

                if (!listIntersectionWall.isEmpty()) {
                    // A negative id marks a wall whose end point (not start point) lies on the axis
                    ArrayList<Integer> listAddPredictive = new ArrayList<>();
                    if (wall.getBend() == 0) {
                        for (int index = 0; index < getChildCount(); index++) {
                            View view = getChildAt(index);
                            if (view.getVisibility() != GONE) {
                                if (view instanceof WallView) {
                                    Wall wallIntersection = ((WallView) view).getWall();
                                    // Only walls that are not already joined at either end of this
                                    // wall, are not this wall, and were not split above are
                                    // considered. Of those, only walls with exactly one end on
                                    // this wall's axis are added, to be split at that end.
                                    if (wall.getJoinWalls() == null || (wall.getJoinWalls().get(wall.getStartPoint()) == null
                                            || !wall.getJoinWalls().get(wall.getStartPoint()).contains(wallIntersection))
                                            && (wall.getJoinWalls().get(wall.getEndPoint()) == null
                                            || !wall.getJoinWalls().get(wall.getEndPoint()).contains(wallIntersection))) {
                                        if (wallIntersection != null && wallIntersection.getIdWall() != wall.getIdWall()) {
                                            Wall wallElem = listIntersectionWall.stream()
                                                    .filter(wallValue -> wallValue.getIdWall() == wallIntersection.getIdWall())
                                                    .findAny().orElse(null);
                                            if(wallElem == null) {
                                                boolean stAnchorIsWall = wall.pointOnAxis(wallIntersection.getStartPoint().getX(),
                                                        wallIntersection.getStartPoint().getY());
                                                boolean endAnchorIsWall = wall.pointOnAxis(wallIntersection.getEndPoint().getX(),
                                                                wallIntersection.getEndPoint().getY());
                                                if(stAnchorIsWall && !endAnchorIsWall || !stAnchorIsWall && endAnchorIsWall) {
                                                    listAddPredictive.add(!stAnchorIsWall && endAnchorIsWall ?
                                                            (wallIntersection.getIdWall() * (-1)) : wallIntersection.getIdWall());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    for (Integer idWall : listAddPredictive) {
                        MarkerEnum markerValue = idWall < 0 ? MarkerEnum.SECOND : MarkerEnum.FIRST;
                        Wall wallValue = getWallById(Math.abs(idWall));
                        listIntersectionWall.addAll(separationWall(wallValue, markerValue));
                    }
                } else {
                    // When nothing was split, the moved end is shown again, flagged as joined only
                    // if other walls meet at that point. A middle drag re-shows whichever end
                    // rhombus is currently drawn.
                    if(markerEnum == MarkerEnum.FIRST || markerEnum == MarkerEnum.SECOND) {
                        PointPredictive predictive;
                        if(markerEnum == MarkerEnum.FIRST) {
                            predictive = wall.getStartPoint();
                        } else {
                            predictive = wall.getEndPoint();
                        }
                        ArrayList<Wall> listWallJoin = getJoinWall(predictive);
                        showWall(wall, predictive, false, markerEnum, !listWallJoin.isEmpty());
                    } else {
                        if (mWallView.getIsDrawStartRhombus()) {
                            showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, true);
                        }

                        if (mWallView.getIsDrawEndRhombus()) {
                            showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, true);
                        }
                    }
                }

                if(wall.getType() != WallType.RACK) {
                    for (int index = 0; index < getChildCount(); index++) {
                        View view = getChildAt(index);
                        if (view != null && view instanceof WallView && mWallView != view) {
                            ((WallView) view).setActiveColorBackground(false);
                        }
                    }
                }

                if(markerEnum == MarkerEnum.MIDDLE) {
                    mWallView.setPointOfJoin(null);
                }

                // The set removes walls returned more than once when several walls were split.
                Set<Wall> redrawWalls = new HashSet<>(listIntersectionWall);
                addUndoAndSave(wall, wall.getType() == WallType.RACK ? new ArrayList<Wall>() : new ArrayList<Wall>(redrawWalls));

                // Markers are restored only when the wall crosses no other wall. Otherwise they
                // are removed.
                if(listPredictive.isEmpty()) {
                    moveMarkers(mWallView, true);
                } else {
                    removeMarkers(mWallView);
                }

                mWallView.setDrawStartRhombus(false);
                mWallView.setDrawEndRhombus(false);
                mWallView.setStatusView(WallView.StatusView.WAIT_LONG_TAP);
                requestLayout();
                isMarkerMoved = false;
            }
        }
    }

    /**
     * Detaches every wall in the list from pointDelete. Each detached end is nudged by a growing
     * offset so no two of them land on the same spot and they no longer match pointDelete. With
     * three walls the ends move by 0.0001, 0.0002 and 0.0003 in both x and y.
     */
    private void disconnectWalls(ArrayList<Wall> listJoinWalls, PointPredictive pointDelete){
        Map<Integer, MarkerEnum> mapSection = new HashMap<>();
        PointPredictive pointAdd = null;
        for(Wall wallJoinObj : listJoinWalls) {
            if(pointAdd == null) {
                pointAdd = new PointPredictive(0.0001f, 0.0001f);
            }else {
                // The result is not assigned, so the accumulated offset depends on add changing
                // pointAdd itself.
                pointAdd.add(0.0001f, 0.0001f);
            }
            WallView wallJoinView = getWallView(wallJoinObj.getIdWall());

            if(wallJoinView != null) {
                // The end equal to pointDelete is the one detached. Any other wall is treated as
                // joined by its end point.
                MarkerEnum markerEndJoin = wallJoinObj.getStartPoint().equals(pointDelete) ? MarkerEnum.FIRST : MarkerEnum.SECOND;

                wallJoinView.setIsMoveAttachedWalls(false, markerEndJoin);

                if(markerEndJoin == MarkerEnum.FIRST) {
                    wallJoinObj.setPointPredictive(wallJoinObj.getStartPoint().add(pointAdd), wallJoinObj.getEndPoint());
                    wallJoinObj.delJoinWall(wallJoinObj.getStartPoint(), null);
                    // Clears the point id along with the join, so the end is no longer tied to the
                    // shared point.
                    wallJoinObj.setStartPointId(0);
                } else {
                    wallJoinObj.setPointPredictive(wallJoinObj.getStartPoint(), wallJoinObj.getEndPoint().add(pointAdd));
                    wallJoinObj.delJoinWall(wallJoinObj.getEndPoint(), null);
                    wallJoinObj.setEndPointId(0);
                }
                mapSection.put(wallJoinObj.getIdWall(), markerEndJoin);
            }
        }

        // All walls are moved before any is rebuilt or redrawn. This way initDataFromDraw and
        // showWall see every detached end already in its new place.
        for(Wall wallJoinObj : listJoinWalls) {
            wallJoinObj.initDataFromDraw(mContext);
        }


        // mapSection only holds walls that had a view, keyed by id, and it decides which end is
        // re-shown.
        for(Wall wallJoinObj : listJoinWalls) {
            MarkerEnum section = mapSection.get(wallJoinObj.getIdWall());
            showWall(wallJoinObj, MarkerEnum.FIRST == section ? wallJoinObj.getStartPoint() : wallJoinObj.getEndPoint(), false, section, false);
        }
    }

    private void vibrate() {
        // FLAG_IGNORE_GLOBAL_SETTING makes it vibrate even when haptic feedback is turned off in
        // system settings.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }
    public void onCustomSingleTapUp(float x, float y) { }
    public void onWallMarkerClick(MarkerEnum markerEnum, int customAction, float x, float y) {
        if (customAction == MotionEvent.ACTION_UP) {
            vibrate();
            getModel().getMainInterface().openOptionsMenu(markerEnum, x, y);
        }
        else if (customAction == MotionEvent.ACTION_DOWN) {
            WallView wallView = getWallViewActive();
            if (wallView != null) {
                WallMarkerView markerViewMiddle = wallView.getMarkerView(MarkerEnum.MIDDLE);
                WallMarkerView markerViewLast = wallView.getMarkerView(MarkerEnum.SECOND);
                WallMarkerView markerViewFirst = wallView.getMarkerView(MarkerEnum.FIRST);
                // The wall dialog opens only when no end or middle marker is being tapped, so a
                // marker tap does not also open it.
                if (!markerViewMiddle.getIsActiveTap() && !markerViewLast.getIsActiveTap() && !markerViewFirst.getIsActiveTap())
                    getModel().getMainInterface().showWallDialogFragment(wallView.getWall());
            }
        }
    }
    public void onCustomLongPress(float x, float y) { }
    public void onDoubleTap(float x, float y) { }

    /**
     * It returns an empty list rather than null when there is no model.
     */
    public ArrayList<WallMaterials.Material> getMaterialWall() {
        if (mModel != null)
            return getWallMaterials().getMaterials();
        return new ArrayList<>();
    }

    public void buildWall(WallParam param) {
        if (param != null)
            addWall(param);
    }

    // собирает параметры стены, длина и ширина переводятся из пикселей в сантиметры
    public WallParam getInfoWall(int idWall) {
        if (mModel != null) {
            Wall wall = getWallById(idWall, false);
            if (!wall.isEmpty()) {
                WallParam param = new WallParam();
                param.idWall = wall.getIdWall();
                // The bend is held in radians and handed out in degrees.
                param.bend = Math.toDegrees(wall.getBend());
                param.type = wall.getType();
                param.angle = wall.getRotate();
                // Length uses a px-per-cm factor rounded to 6 places; width divides by the
                // unrounded scale. Example: scale 250 gives 2.5 px/cm, so a 500 px wall is 200 cm
                // and a 25 px width is 10 cm.
                float pxInCm = FloatMathHelper.round(getScaleZonePx() / 100.0f, 6);
                param.lengthInCm = FloatMathHelper.round(wall.getLenWall() / pxInCm, 4);
                param.widthInCm = FloatMathHelper.round(wall.getWidth() / getScaleZonePx() * 100.0f, 4);
                param.doorOpenDirection = wall.getOpenDirection();
                if (!getMaterialWall().isEmpty())
                    param.material = getMaterialWall().stream().filter(material -> material.Id == wall.getIdMaterial()).findAny().orElse(null);
                param.orientation = WallParam.Orientation.getOrientation(wall.getRotate());
                return param;
            }
        }
        // With no model or an empty wall, callers get a default WallParam, never null.
        return new WallParam();
    }

    public int getFingersCount() {
        // This requires the model to be set; unlike the getters above, there is no null check.
        return mModel.getMainInterface().getFingersCount();
    }

    public void clearFingersCount() {
        mModel.getMainInterface().clearFingersCount();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int pCount = ev.getPointerCount();

        if(ev.getPointerCount() > 1) {
            // Когда несколько касаний
            MotionEvent.PointerCoords outPointerCoords = new MotionEvent.PointerCoords();
            for (int i = 0; i < pCount; i++) {
                ev.getPointerCoords(i, outPointerCoords);
                // ev.getX()/getY() belong to the first pointer, so only other pointers are
                // recorded, and the last one wins.
                if (outPointerCoords.x != ev.getX() || outPointerCoords.y != ev.getY()) {
                    // Converted by the parent's scroll; the parent must be a View.
                    lastTouchedPosition.x = (int) outPointerCoords.x - ((View) getParent()).getScrollX();
                    lastTouchedPosition.y = (int) outPointerCoords.y - ((View) getParent()).getScrollY();
                }
            }
        }
        if(mModel != null && mModel.getWallMarkersModel() != null) {
            ev.getPointerCount();
        }
        // Never intercepts, so children always receive the gesture.
        return false;
    }

    public void deselectAllObjects() {
        for (WallView wallView : getArrayWallViewActive())
            removeMarkers(wallView);
    }

    public void unjoin(Wall wall, MarkerEnum markerEnum) {
        try {
            WallView wall_view = getWallViewActive();
            ArrayList<Wall> siblingWalls = new ArrayList<>();
            if(wall == null || wall_view == null || markerEnum == null)
                return;
            // Используется для сдвига стен под углом точки
            PointPredictive pointCorrectWall = new PointPredictive(0.0001f, 0.0001f);
            PointPredictive wallNoSiblingPointTemp = null, wallSiblingPointTemp = null;
            if(markerEnum == MarkerEnum.FIRST) {
                PointPredictive startPoint = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                if(wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                    // The map is read with a copy of the point, so this lookup relies on
                    // PointPredictive comparing by coordinates.
                    ArrayList<Wall> arrWall = new ArrayList<>(wall.getJoinWalls().get(startPoint));
                    siblingWalls.addAll(arrWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    // The list passed here still holds the wall itself; only siblingWalls excludes
                    // it by id.
                    disconnectWalls(arrWall, startPoint);
                }
            } else if(markerEnum == MarkerEnum.SECOND) {
                PointPredictive endPoint = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                if(wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                    ArrayList<Wall> arrWall = new ArrayList<>(wall.getJoinWalls().get(endPoint));
                    siblingWalls.addAll(arrWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    disconnectWalls(arrWall, endPoint);
                }
            } else {
                ArrayList<Wall> siblingWallGroup1 = new ArrayList<>(), siblingWallGroup2 = new ArrayList<>();

                //1) отключить слушатели со стены и ее концевых точек
                wall_view.setIsMoveAttachedWalls(false, MarkerEnum.FIRST);
                //2) Пройтись по всем углам wall и посмотреть есть заход в какие то стены у них нужно обновить каждую их угловую точку
                if(wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                    wall.setStartPointId(0);
                    ArrayList<Wall> arrayWall = (ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint());
                    siblingWalls.addAll(arrayWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    // Оставляет только присоединенные стены без самой стены
                    siblingWallGroup1.addAll(arrayWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    // The joint position is captured before the nudge below, so the neighbour's
                    // corner is recalculated at the old joint.
                    wallNoSiblingPointTemp = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                }
                // Для FIRST или SECOND происходит disconnectWalls(siblingWallTemp, wallSiblingPoint);
                wall.delJoinWall(wall.getStartPoint());
                for(Wall wall1 : siblingWalls) {
                    if(wall1.getIdWall() == wall.getIdWall())
                        continue;
                    (wall1).delJoinWall(wall.getStartPoint(), wall);
                }
                wall.setPointPredictive(wall.getStartPoint().add(pointCorrectWall), wall.getEndPoint());
                showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, false);
                wall_view.setIsMoveAttachedWalls(false, MarkerEnum.SECOND);

                if(wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                    wall.setEndPointId(0);
                    ArrayList<Wall> arrayWall = (ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint());
                    siblingWalls.addAll(arrayWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    // Оставляет только присоединенные стены без самой стены
                    siblingWallGroup2.addAll(arrayWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    wallSiblingPointTemp = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                }
                // Для FIRST или SECOND происходит disconnectWalls(siblingWallTemp, wallSiblingPoint);
                wall.delJoinWall(wall.getEndPoint());
                // siblingWalls now also holds the start-point neighbours, so they get this
                // end-point removal too.
                for(Wall wall1 : siblingWalls) {
                    if(wall1.getIdWall() == wall.getIdWall())
                        continue;
                    (wall1).delJoinWall(wall.getEndPoint(), wall);
                }
                wall.setPointPredictive(wall.getStartPoint(), wall.getEndPoint().add(pointCorrectWall));
                showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, false);

                // Удаляем дубликаты
                HashSet<Wall> hs = new HashSet<>(siblingWalls);
                ArrayList<Wall> siblingWallList = new ArrayList<>(hs);
                if(!siblingWallList.isEmpty()) {
                    // Only the first neighbour of each group recalculates its corner.
                    if(!siblingWallGroup1.isEmpty() && wallNoSiblingPointTemp != null)
                        siblingWallGroup1.get(0).calcNewCorner1(null, wallNoSiblingPointTemp);
                    if(!siblingWallGroup2.isEmpty() && wallSiblingPointTemp != null)
                        siblingWallGroup2.get(0).calcNewCorner1(null, wallSiblingPointTemp);
                    for(Wall wall1 : siblingWallList)
                        wall1.initDataFromDraw(getContext());
                }
            }
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v != null && v instanceof WallView)
                    ((WallView) v).setActiveColorBackground(false);
            }
            // In the middle case the undo entry gets siblingWalls as collected, which may list a
            // wall twice.
            addUndoAndSave(wall, siblingWalls, markerEnum);
        }
        catch (Exception e) {
            Log.e("Error unjoin ", e.getMessage(), e);
        }
    }

    public Model getModel() {
        return mModel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The layout itself never consumes touches.
        return false;
    }

    /*------LayoutParamsFloat----------*/
    public static class LayoutParamsFloat extends ViewGroup.LayoutParams {
        public float x = 0;
        public float y = 0;
        public float xF = 0;
        public float yF = 0;
        public Float anchorX = null;
        public Float anchorY = null;

        public LayoutParamsFloat(LayoutParams source) {
            super(source);
        }
        public LayoutParamsFloat(int width, int height, float x, float y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }
        public LayoutParamsFloat(int width, int height) {
            super(width, height);
        }
        public LayoutParamsFloat(int width, int height, float x, float y, Float anchorX, Float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }



        private float mLeft, mTop, mRight, mBottom;
        private RectF mHitRect;
        /**
         * The same RectF is reused and overwritten on every call, so callers must not keep it.
         */
        private RectF getHitRect() {
            if(mHitRect == null) {
                mHitRect = new RectF();
            }
            mHitRect.left = mLeft;
            mHitRect.top = mTop;
            mHitRect.right = mRight;
            mHitRect.bottom = mBottom;

            return mHitRect;
        }
    }
}
