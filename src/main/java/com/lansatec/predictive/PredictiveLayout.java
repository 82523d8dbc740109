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
    private Model mModel;
    private float mAnchorX;
    private float mAnchorY;
    private WallView mViewActive;
    private WallTapListener mWallTapListener;
    private WallType currentAddedObjectType = WallType.NONE;
    private float centerXNextNewWall = -10000000f, centerYNextNewWall = -10000000f;
    private UndoRedoManager undoRedoManager;
    private ArrayList<RouterViewCaptions> captionRectArray = new ArrayList<>();
    private ArrayList<PointPredictive> anchorsList = new ArrayList<>();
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
                        if (cursor.moveToFirst()) {
                            // Scale is rounded to 6 decimals, then multiplied by 100. For example,
                            // 0.0123456789 becomes 0.012346, which gives 1.2346.
                            mScaleZonePx = FloatMathHelper.round(cursor.getFloat(cursor.getColumnIndexOrThrow("Scale")), 6) * 100;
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

}
