/*
 * Builds the plan editor's supporting objects and starts loading. The constructor creates a
 * MarkerManager and a WallEditorView around this loader and stores the grid and scale settings. It
 * then starts a background file sync and a walls import task, both on the shared AsyncTask thread
 * pool. The host interface carries everything the loader and the plan view ask of the surrounding
 * screen, from unit conversion to scrolling and database access. Getters expose the settings, and
 * copyJsonFiles seeds the model directory with two JSON files.
 */
package com.lansatec.predictive;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PredictiveLoader {

    /**
     * Raw list of ModelListener objects that is handed to each WallsImportTask.
     */
    private List listeners;
    private Context context;
    private MarkerManager cache;

    private final WallEditorView planView;
    private int gridColumns;
    private int gridRows;
    private float scaleZonePx;
    private float scaleZoneRatio;
    private float wallThickness;
    private PredictiveLoader.PlanHost host;

    public static interface ModelListener {
        public void onModelLoaded(ArrayList walls, ArrayList materials, EmptyBase model,
                                  float gridWidth, float gridHeight, float wallThickness,
                                  String path);
    }


    /**
     * toDp and toPixels take a value in one unit and return it in the other; scrollBy receives the
     * origin shift computed by MarkerDragHandler.
     */
    public static interface PlanHost {
        boolean isLoaded();
        boolean isModified();
        PredictiveLoader getLoader();
        String getFilesPath();
        boolean isEditing();
        int getOrientation();
        boolean isFirstRun();
        void moveMarker(MarkerType type, float x, float y);
        String getResourceString(String key);
        void addWall(WallSegment wall);
        SQLiteDatabase getDatabase();
        void selectWall(WallSegment w);
        float getDensityScale();
        Point getDisplaySize();
        void hideMenu();
        void beginLoad();
        String[] getModelPaths();
        float toPixels(float dp);
        float toDp(float px);
        void updateLayout();
        void setViewSize(int width, int height);
        void refreshView();
        void clearSelection();
        boolean isReady();
        void resetView();
        String[] getStringPaths();
        void scrollBy(int i, int i1);

        void setTouchListener(View.OnTouchListener
                                      onTouch, View panView);
    }

    public PredictiveLoader(Context contextP,
                            Activity mainActivityP,
                            PredictiveLoader.PlanHost hostP,
                            int gridColumnsP,
                            int gridRowsP,
                            float scaleZonePxP,
                            float scaleZoneRatioP,
                            float wallThicknessP
    ){
        super();
        this.context = contextP;
        if (this.listeners != null){
            this.clearListeners();
        }
        this.listeners  = new ArrayList();
        // The cache and the plan view receive this before host and the settings are assigned, so
        // during their construction getHost returns null and the getters return 0.
        this.cache = new MarkerManager(this.context, this);

        this.planView = new WallEditorView(this.context, this, mainActivityP);
        this.gridColumns = gridColumnsP;
        this.gridRows = gridRowsP;
        this.scaleZonePx = scaleZonePxP;
        this.scaleZoneRatio = scaleZoneRatioP;
        this.wallThickness = wallThicknessP;
        this.host = hostP;

        // The sync thread only posts a SynchronizeFile task to the pool and then ends, so the sync
        // and the import run concurrently with no ordering between them.
        Thread thread = this.createSyncThread();
        thread.start();
        // Loading starts before the constructor returns, so listeners added later through
        // addListener go into the list already given to the task.
        this.startLoading();
    }


    public void addListener(PredictiveLoader.ModelListener l){
        this.listeners.add(l);
    }

    public void clearListeners(){
        this.listeners.clear();
    }

    public PredictiveLoader.PlanHost getHost(){
        return this.host;
    }

    public WallEditorView getPlanView(){
        return this.planView;
    }

    public String getModelDirectory(){
        // Takes the parent folder of the first model path; an empty path array throws.
        String modelPath = this.getHost().getModelPaths()[0];
        return new File(modelPath).getParentFile().getPath();
    }


    public int getGridRows() {
        return gridRows;
    }

    public MarkerManager getCache() {
        return this.cache;
    }

    public float getScaleZoneRatio() {
        return this.scaleZoneRatio;
    }

    public int getGridColumns() {
        return this.gridColumns;
    }


    public float getScaleZonePx() {
        return this.scaleZonePx;
    }

    void startLoading() {
        // beginLoad runs on the calling thread before the task is queued.
        this.host.beginLoad();

        WallsImportTask task = new WallsImportTask(
                this.listeners, this.host,
                this.gridColumns, this.gridRows, this.scaleZonePx, this.scaleZoneRatio,
                this.wallThickness, this.context);
        // The task gets the grid, scale and thickness values by value, so later setter calls do
        // not reach a task that has already started.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setScaleZoneRatio(float scaleZoneRatioP){
        this.scaleZoneRatio = scaleZoneRatioP;
    }

    public void setScaleZonePx(float scaleZonePxP){
        this.scaleZonePx = scaleZonePxP;
    }

    public void addWall(WallSegment w) {
        this.getHost().addWall(w);
    }

    /**
     * Returns the thread unstarted, leaving the caller to start it; exceptions from creating or
     * queuing the task are printed and dropped.
     */
    public Thread createSyncThread(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SynchronizeFile task = new SynchronizeFile(context);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        return thread;
    }


    /**
     * Opens the settings of this wall (the map's wall dialog); the host's selectWall only selects.
     */
    public void applyOverlay(WallSegment wall) {
        com.lansatec.netspot.AppState.INSTANCE.getActivity().getMapViewFragment().showPredictiveSettings(wall, "applyOverlay");
    }

    /**
     * The wall whose handles are shown in the plan view, or a blank wall when none is.
     */
    public WallSegment getSelected() {
        // A new blank WallSegment is returned on each call when nothing is active, so callers
        // never receive null.
        WallView active = this.planView.getWallViewActive();
        return active != null ? active.getWall() : new WallSegment();
    }

    public void copyJsonFiles() throws IOException {
        // copies RouterModels.json and WallMaterials.json into the model directory,
        // from files/Json/App when that folder exists, otherwise from the raw resources
        final var fs = File.separator;

        final String copyRoot = this.getModelDirectory();
        // The source folder sits under the app's internal files directory; only the folder's
        // existence picks the branch, not whether the two files are inside it.
        final String sourceDir = this.context.getFilesDir() + fs + "Json" + fs + "App";

        File sourceFile =  new File(sourceDir);
        if(sourceFile.exists()){
            File destFile = new File(copyRoot +fs+ "RouterModels.json");
            sourceFile =  new File(sourceDir + fs + "RouterModels.json");
            AppUtils.copyFile(sourceFile,destFile);

            destFile = new File(copyRoot +fs+ "WallMaterials.json");
            sourceFile =  new File(sourceDir + fs + "WallMaterials.json");
            AppUtils.copyFile(sourceFile,destFile);
        }else {


            // Without that folder, the same two files are written from bundled raw resources.
            File file1 = new File(copyRoot + fs + "RouterModels.json");
            AppUtils.copyRawResource(this.context,
                    RawResourceIds.routerModelsResId, file1.getPath());


            File file2 = new File(copyRoot + fs + "WallMaterials.json");

            AppUtils.copyRawResource(this.context,
                    RawResourceIds.wallMaterialsResId, file2.getPath());
        }
    }

}
