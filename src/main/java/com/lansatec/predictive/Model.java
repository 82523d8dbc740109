/*
 * Holds the state of one predictive zone snapshot and links the drawing layer, the wall marker
 * model and the host screen. The constructor stores the zone id, snapshot id, size in meters and
 * grid step. It also builds a WallMarkersModel and a PredictiveLayout, each given this instance.
 * It then starts a background JSON synchronization and an ImportTask that receives the listener
 * list and the zone values. Calls back to the host screen go through MainInterface, which supplies
 * database access, project file paths, localization and UI callbacks. destroy empties the listener
 * list and then tears down the wall marker model.
 */
package com.lansatec.predictive;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Model {



    /**
     * Receives the loaded walls, routers and report with the zone size and step; the same list
     * object that holds these listeners is handed to each ImportTask.
     */
    public interface DataUpdateListener {
        void onDataUpdate(ArrayList<Wall> walls,
                          ArrayList<Router>  routers,
                          Report report, float mWidthMeters,
                          float mHeightMeters, float step, String type);
    }

    public interface MainInterface {
        void scrollTo(int x, int y);
        float getScrollX(float newX);
        float getScrollY(float newY);
        Drawable getRouterStaticDrawable();

        void setMovedWall();

        void setActiveWall(Wall wall);

        boolean isMovableRouterMarker();

        int getFrequencyWidthHalf(String freq);

        int getCenterFrequency(int frequency, int width);

        float getRoutersTitleVerticalShift();

        boolean isPredictiveLayoutReadonly();

        boolean isVisualizationMode();

        void predictiveFirstRouterInserted();

        void predictiveFirstObjectInserted();

        String whichRouterIsMovingNow();

        void openOptionsMenu(MarkerEnum markerEnum, float coordinate1, float coordinate2);

        boolean isCanShowMarkerDialog();

        void showWallDialogFragment(Wall wall);

        boolean isSliding();

        int getFingersCount();

        void clearFingersCount();

        SQLiteDatabase openDatabase();

        String localize(String wallDialogTitle);

        void addRoutersProgress(int addProgress, int size);

        void startPredictiveProjectLoading();

        void onTouchListenerArrayAdd(View.OnTouchListener onTouchListener, View view);

        void onTouchListenerArrayClear();

        void closeDatabase();

        /**
         * getProjectParametersFolderPath reads element 0 of this array and uses its parent
         * directory as the project folder.
         */
        String[] getFilesPathJsonNoCheck();

        String[] getFilesPathJson();

        Point getDeviceScreenSizePredictive();

        boolean isNoEditForDemoProject();

        Model getModel();
    }

    private WallMarkersModel mWallMarkersModel;

    /**
     * Created once in the constructor with a reference to this Model and the activity, and never
     * replaced.
     */
    private final PredictiveLayout mPredictiveLayout;

    private int zoneID;
    private int snapshotID;
    private float zoneWidthMeters;
    private float zoneHeightMeters;
    /**
     * Grid step, passed unchanged to every ImportTask started by loadData.
     */
    private float step;

    /**
     * Passed by reference to ImportTask in loadData; clearDataUpdateListener empties this same
     * list object rather than replacing it.
     */
    private List<DataUpdateListener> mDataUpdateListeners;

    private MainInterface mainInterface;

    private Context mContext;

    public static final String DEFAULT_EXPORT_FOLDER = "Export";

    public static final String DEFAULT_SIMPLE_PREDICTIVE_PDF_EXPORT_FILENAME = "reportSimple.pdf";
    public static final String DEFAULT_PDF_INFO_PRED_PNG = "pdf_info_predictive_icon.png";
    public static final String DEFAULT_PDF_ADDITIONAL_INFO_PNG = "pdf_additionalinfo.png";
    public static final String DEFAULT_PDF_QRCODE_PNG = "pdf_qrcode.png";
    public static final String DEFAULT_PDF_ROUTERS_PNG = "pdf_routers.png";
    public static final String DEFAULT_PDF_ZONE_SIZE_PNG = "pdf_size.png";
    public static final String DEFAULT_PDF_ZONE_PNG = "pdf_zone_predictive_icon.png";
    public static final String DEFAULT_PDF_SNAPSHOT_PNG = "pdf_snapshot_predictive_icon.png";
    public static final String DEFAULT_PDF_SNAPSHOT_VIZ_PNG = "pdf_viz.png";
    public static final String DEFAULT_PDF_CALENDAR_PNG = "pdf_calendar.png";
    public static final String DEFAULT_PDF_GOOD_PNG = "pdf_good.png";
    public static final String DEFAULT_PDF_BAD_PNG = "pdf_bad.png";

    public static final byte INDEX_ROUTE_JSON = 0;
    public static final byte INDEX_WALL_JSON = 1;
    public static final byte INDEX_VERSION_JSON = 2;


    /**
     * Order matters: mainInterface must be assigned before loadData, because loadData calls
     * startPredictiveProjectLoading on it. WallMarkersModel and PredictiveLayout receive this
     * before the zone fields are set, so during their own construction getZoneID and the size
     * getters would still return 0.
     */
    public Model(Context mContext,
                 Activity activity,
                 MainInterface mainInterface,
                 int zoneID,
                 int snapshotID,
                 float zoneWidthMeters,
                 float zoneHeightMeters,
                 float step) {
        this.mContext = mContext;

        if (mDataUpdateListeners != null) {
            clearDataUpdateListener();
        }
        mDataUpdateListeners = new ArrayList<>();

        mWallMarkersModel = new WallMarkersModel(mContext, this);
        mPredictiveLayout = new PredictiveLayout(mContext, this, activity);

        this.zoneID = zoneID;
        this.snapshotID = snapshotID;

        this.zoneWidthMeters = zoneWidthMeters;
        this.zoneHeightMeters = zoneHeightMeters;
        this.step = step;

        this.mainInterface = mainInterface;

        // The thread only schedules a SynchronizeFile task on the shared thread pool, and the
        // import below is queued right after without waiting, so the two can run at the same time.
        Thread synch = synchroJson();
        synch.start();

        loadData();
    }

    public int getSnapshotID() {
        return snapshotID;
    }

    public MainInterface getMainInterface() {
        return mainInterface;
    }

    public int getZoneID() {
        return zoneID;
    }

    public float getZoneWidthMeters() {
        return zoneWidthMeters;
    }

    public float getZoneHeightMeters() {
        return zoneHeightMeters;
    }

    /**
     * Only the stored value changes; an ImportTask already started keeps the float it received as
     * a constructor argument.
     */
    public void setZoneWidthMeters(float zoneWidthMeters) {
        this.zoneWidthMeters = zoneWidthMeters;
    }

    public void setZoneHeightMeters(float zoneHeightMeters) {
        this.zoneHeightMeters = zoneHeightMeters;
    }

    public void addDataUpdateListener(DataUpdateListener l) {
        mDataUpdateListeners.add(l);
    }

    public void clearDataUpdateListener() {
        mDataUpdateListeners.clear();
    }

    public PredictiveLayout getPredictiveLayout() {
        return mPredictiveLayout;
    }

    private void replaceFileFromRes(int resID, String filename) {
        int count = 0;
        for (String file : mContext.getDataDir().list()) {
            if (file.contains("database")) {
                String filePath = mContext.getDataDir().listFiles()[count].getPath();
                replaceFileFromRes(mContext, resID, filePath + File.separator + filename);
            }
            ++count;
        }
    }

    private void replaceFileFromRes(Context context, int resID, String filePath) {
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
        InputStream in = null;
        FileOutputStream out = null;
        try {
            try {
                in = context.getResources().openRawResource(resID);
                byte[] buff = new byte[1024];
                int read = 0;
                out = new FileOutputStream(filePath);
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } finally {
                if (out != null) {
                    out.flush();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Tells the host that loading starts, then runs an ImportTask on the thread pool with the
     * current zone values. Each call starts another independent import that shares the same
     * listener list.
     */
    void loadData() {
        mainInterface.startPredictiveProjectLoading();
        new ImportTask(mDataUpdateListeners,
                mainInterface,
                zoneID,
                snapshotID,
                zoneWidthMeters,
                zoneHeightMeters,
                step,
                mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returns a thread that has not been started; the caller must call start. An exception while
     * creating or scheduling SynchronizeFile is printed and ignored, so synchronization failures
     * do not reach the caller.
     */
    public Thread synchroJson() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new SynchronizeFile(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public WallMarkersModel getWallMarkersModel() {
        return mWallMarkersModel;
    }

    /**
     * Listeners are removed before the wall marker model is destroyed.
     */
    public void destroy() {
        clearDataUpdateListener();
        mWallMarkersModel.destroy();
    }

    public void showWallDialog(Wall currentWall) {
        getMainInterface().showWallDialogFragment(currentWall);
    }

    public void saveWalls() {
    }

    /**
     * Returns the parent directory of the first path from getFilesPathJsonNoCheck, e.g. a path
     * ending in Project/snapshot.json gives the folder ending in Project. An empty array throws
     * ArrayIndexOutOfBoundsException, and a path with no parent throws NullPointerException on
     * getPath.
     */
    public String getProjectParametersFolderPath() {
        String snapshotJsonPath = mainInterface.getFilesPathJsonNoCheck()[0];
        String projectFolder = new File(snapshotJsonPath).getParentFile().getPath();
        return projectFolder;
    }

    /**
     * Refreshes RouterModels.json and WallMaterials.json in the project folder. If Json/App exists
     * under the app's internal files directory, both files are copied from there and the method
     * returns early. Otherwise both are written from the raw resources router_models and
     * wall_materials.
     */
    public void updateMaterialsAndRoutersJsons() throws IOException {
        String projectFolder = getProjectParametersFolderPath();
        String appLevelJsonPath = mContext.getFilesDir() + File.separator + "Json"+ File.separator + "App";
        File appLevelFile = new File(appLevelJsonPath);
        // Only the folder's existence is tested; when it exists, the raw resources are not used,
        // whatever Utils.copyFile does with a missing file.
        if (appLevelFile.exists()) {
            File routerModelsFile = new File(projectFolder + File.separator + "RouterModels.json");
            Utils.copyFile(new File(appLevelJsonPath + File.separator + "RouterModels.json"), routerModelsFile);

            File wallMaterialsFile = new File(projectFolder + File.separator + "WallMaterials.json");
            Utils.copyFile(new File(appLevelJsonPath + File.separator + "WallMaterials.json"), wallMaterialsFile);
            return;
        }

        File routerModelsFile = new File(projectFolder + File.separator + "RouterModels.json");
        Utils.copyFileFromRes(mContext, R.raw.router_models, routerModelsFile.getPath());

        File wallMaterialsFile = new File(projectFolder + File.separator + "WallMaterials.json");
        Utils.copyFileFromRes(mContext, R.raw.wall_materials, wallMaterialsFile.getPath());
    }

}
