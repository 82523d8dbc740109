/*
 * Loads one zone's walls and one snapshot's routers from the database on a background thread, then
 * hands them to listeners on the UI thread. doInBackground first polls for the model for up to
 * about five seconds and starts a separate, unawaited thread that refreshes the JSON files. It
 * then runs getWalls, computes wall corners and runs getRouters. Each loader opens the database
 * through mainInterface and closes it itself. A loader that fails returns null and records text in
 * the shared error field, which onPostExecute passes on together with both lists.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ImportTask extends AsyncTask<Void, Void, Void> {

    /**
     * Listeners are notified in onPostExecute. If this is null, the results are delivered to
     * nobody.
     */
    private final List<Model.DataUpdateListener> mListeners;
    /**
     * Provides the model and the JSON file paths, and opens and closes the database for both
     * loaders.
     */
    Model.MainInterface mainInterface;
    /**
     * This starts as an empty list and is replaced by the result of getWalls, which is null on
     * failure.
     */
    private ArrayList<Wall> wallsList;
    /**
     * This starts as an empty list and is replaced by the result of getRouters, which is null on
     * failure.
     */
    private ArrayList<Router> routersList;
    private Report infoProject;
    private int zoneID;
    private int snapshotID;
    private Context context;
    private float zoneHeightMeters;
    private float zoneWidthMeters;
    private float step;
    private String TAG = "*WallsImportTask*";
    /**
     * Holds the failure text passed to listeners. An empty string means nothing failed.
     * doInBackground appends later exceptions after " | ".
     */
    String error = "";


    /**
     * Loading uses only the zone, snapshot and context. The zone width, height and step are just
     * forwarded to the listeners.
     */
    public ImportTask(List<Model.DataUpdateListener> listeners, Model.MainInterface mainInterface,
                      int zoneID, int snapshotID, float zoneWidthMeters, float zoneHeightMeters, float step, Context context) {
        wallsList = new ArrayList<>();
        routersList = new ArrayList<>();

        this.mListeners = listeners;
        this.mainInterface = mainInterface;
        this.zoneID = zoneID;
        this.snapshotID = snapshotID;
        this.zoneWidthMeters = zoneWidthMeters;
        this.zoneHeightMeters = zoneHeightMeters;
        this.step = step;
        this.context = context;
    }

    /**
     * Reads the materials file, and before reading fills in walls whose Absorption is the sentinel
     * -100. It maps corner point rows by _id and builds a Wall from each row of the Walls/Zones
     * query, keeping only valid walls. It then links walls that share an endpoint. If openDatabase
     * returns null, the result is an empty list. Any exception yields null with the error field
     * set.
     */
    private ArrayList<Wall> getWalls() {
        ArrayList<Wall> result = new ArrayList<>();
        Cursor cursor = null;
        // The raw map is keyed by the Long _id of the point row. The Wall constructor uses it to
        // resolve its corner ids.
        Map geoDataMapPoint = new HashMap<>();
        SQLiteDatabase database = null;

        try {
            // Index 1 of the JSON paths is the materials file. getRouters uses index 0.
            ArrayList<WallMaterials.Material> materialsList = new WallMaterials(mainInterface.getFilesPathJson()[1], mainInterface.getModel())
                    .getMaterials();
            if ((database = mainInterface.openDatabase()) != null) {
                // Обновление данных материалов
                cursor = database.rawQuery("SELECT count(*) AS result FROM Walls WHERE Absorption = -100", null);
                boolean mayBeUnknown = false;
                if (cursor.moveToFirst()) {
                    do {
                        // The count query yields a single row, so the loop reads just one value.
                        mayBeUnknown = cursor.getLong(cursor.getColumnIndexOrThrow("result")) > 0;
                    } while (cursor.moveToNext());
                }
                cursor.close();
                if (mayBeUnknown) {
                    // Обновляем неизвестные стены.
                    database.beginTransaction();
                    try {
                        for (WallMaterials.Material material: materialsList) {
                            // The "Absorption = -100" condition limits the update to unknown
                            // walls. For example, the pass for the material with Id 3 touches only
                            // material-3 walls still at -100, and gives them its absorption, its
                            // reflection and a fixed grey colour.
                            database.execSQL("UPDATE Walls SET " +
                                    "Absorption = " + material.Absorption + ", " +
                                    "Reflection = " + material.Reflection + ", " +
                                    "Color = '#FF5C5C5C' WHERE Material = " + material.Id + " AND Absorption = -100");
                        }
                        database.setTransactionSuccessful();
                    } catch (SQLException e) {
                        Log.e(TAG, "Error while updating walls of unknown material", e);
                        error = "Error while updating walls of unknown material";
                    }
                    database.endTransaction();
                }

                //get wall corners
                cursor = database.rawQuery("SELECT * FROM WallsPoints WHERE ZoneId= " + zoneID, null);
                if (cursor.moveToFirst()) {
                    do {
                        long keyId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        PointPredictive pointPredictive = new PointPredictive(cursor.getDouble(cursor.getColumnIndexOrThrow("X")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("Y")));

                        geoDataMapPoint.put(keyId, pointPredictive);

                    } while (cursor.moveToNext());
                }
                // Closing here before the cursor variable is reused means finally only has to
                // close the last cursor.
                if (cursor != null) {
                    cursor.close();
                }

                // The join adds the Scale of this zone's row to every wall row of the zone.
                String query = "SELECT Walls.*, Zones.Scale FROM Walls, Zones WHERE Zones._id = " + zoneID + " AND ZoneId=" + zoneID;

                //get all Walls
                cursor = database.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    do {
                        Wall wall = new Wall(cursor, geoDataMapPoint, materialsList);
                        if (wall.isValid()) {
                            result.add(wall);
                        }
                    } while (cursor.moveToNext());

                    // This pairwise pass skips racks and self-pairs. A wall is joined to any other
                    // wall whose start or end equals one of its endpoints. Both orders are
                    // visited, so links are made from each side. Example: A (0,0)-(5,0) and B
                    // (5,0)-(5,3) give A a join at its end with B, and B a join at its start with
                    // A.
                    for (Wall wall1 : result) {
                        if (wall1.getType() == WallType.RACK) continue;
                        for (Wall wall2 : result) {
                            if (wall2.getType() == WallType.RACK) continue;
                            if (wall1.getIdWall() == wall2.getIdWall()) continue;
                            if (wall1.getStartPoint().equals(wall2.getStartPoint()) || wall1.getStartPoint().equals(wall2.getEndPoint())) {
                                wall1.setJoinWalls(wall1.getStartPoint(), wall2);
                            }
                            if (wall1.getEndPoint().equals(wall2.getStartPoint()) || wall1.getEndPoint().equals(wall2.getEndPoint())) {
                                wall1.setJoinWalls(wall1.getEndPoint(), wall2);
                            }
                        }
                    }
                }
            }
        } catch (SQLException se) {
            Log.e(TAG, se.getMessage());
            error = se.getMessage();
            // A null return tells doInBackground to skip the corner processing.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error while getting list of walls", e);
            error = (e.getMessage() != null) ? e.getMessage() : e.toString();
            return null;
        } finally {
            // The database is released through mainInterface on every path, including the early
            // returns above.
            if (cursor != null) cursor.close();
            if (database != null) {
                mainInterface.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Reads every router row of the snapshot, joined to its snapshot and zone to obtain Scale.
     * Rows are grouped by alias into Router objects, and each row is added as a band. Rows with
     * Model <= 0 or a null Alias are skipped. Rows whose TransmitPower is -100 take the model's
     * power, and are queued for a database write done in finally.
     */
    private ArrayList<Router> getRouters(long snapshotId) {
        ArrayList<Router> result = new ArrayList<>();
        ArrayList<TransmitPowerUpgradeItem> transmitPowerUpgradeItems = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            if ((database = mainInterface.openDatabase()) != null) {
                // Index 0 of the JSON paths is the router model file.
                RouterData data = new RouterData(mainInterface.getFilesPathJson()[0], mainInterface.getModel());

                // SUBSTR truncates SSID to 32 characters and Description to 256.
                String query = "SELECT r._id, r.x, r.y, r.Model, r.Alias, r.TransmitPower, r.WiFiBand, r.IsChecked " +
                        ", r.DirectionAngle, r.DirectionType, r.SecurityMode, r.Channel, r.Mode, r.ChannelWidth, r.ChannelCenter " +
                        ", r.BSSID, SUBSTR(r.SSID, 1, 32) AS SSID, SUBSTR(r.Description, 1, 256) AS Description " +
                        ", z.Scale FROM Routers r, Snapshots s, Zones z WHERE r.SnapId = " + snapshotId +
                        " and s._id = r.SnapId and z._id = s.ZoneId ";
                cursor = database.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    do {
                        int model = cursor.getInt(cursor.getColumnIndexOrThrow("Model"));
                        // Inside a do-while, continue jumps to the loop condition, so moveToNext
                        // still advances past skipped rows.
                        if (model <= 0) continue;
                        String alias = cursor.getString(cursor.getColumnIndexOrThrow("Alias"));
                        if (alias == null) continue;

                        // Model is always > 0 at this point. getModel may still return null for an
                        // id it doesn't know, which leaves power unread.
                        RouterData.Model modelRouter = (model > 0) ? data.getModel(model, "ImportTask.getRouters", mainInterface) : null;
                        boolean unknownPower = false;
                        float oldPower = -100;
                        if (modelRouter != null) {
                            oldPower = cursor.getFloat(cursor.getColumnIndexOrThrow("TransmitPower"));
                            // Example: a row with power -100 whose model has power 20 gives a
                            // router with power 20, and queues this row's _id to be updated to 20.
                            unknownPower = (oldPower == -100);
                            if (unknownPower) {
                                transmitPowerUpgradeItems.add(new TransmitPowerUpgradeItem(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), modelRouter.Power));
                            }

                        }
                        final String aliasCopy = alias;
                        // The alias match ignores case, so "AP1" and "ap1" rows become bands of
                        // one router. Position, scale, power and description come from the first
                        // such row.
                        Router router = result.stream().filter(w -> w.getAlias().equalsIgnoreCase(aliasCopy)).findAny().orElse(null);
                        if ((router == null) && (modelRouter != null)) {
                            router = new Router();
                            // The id is the hash of a random UUID, so it changes on every import.
                            router.setId(UUID.randomUUID().toString().hashCode());
                            router.setScale(cursor.getFloat(cursor.getColumnIndexOrThrow("Scale")));
                            router.setPower((unknownPower) ? modelRouter.Power : oldPower);
                            router.setModelId(model);
                            router.setRouterName(modelRouter.Name);
                            router.setModel(modelRouter);

                            router.setAlias(alias);
                            router.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("Description")));

                            router.setPointCenter(new PointPredictive(cursor.getDouble(cursor.getColumnIndexOrThrow("x")),
                                    cursor.getDouble(cursor.getColumnIndexOrThrow("y"))));

                            router.setX(cursor.getFloat(cursor.getColumnIndexOrThrow("x")));
                            router.setY(cursor.getFloat(cursor.getColumnIndexOrThrow("y")));

                            router.setDirectionType(cursor.getInt(cursor.getColumnIndexOrThrow("DirectionType")));
                            router.setDirectionAngle(cursor.getFloat(cursor.getColumnIndexOrThrow("DirectionAngle")));

                            result.add(router);
                        }

                        // A router is null only when no earlier row has this alias and the model
                        // is unknown. The row is then dropped, error is overwritten, and the loop
                        // goes on.
                        if (router != null) {

                            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            boolean checked = cursor.getInt(cursor.getColumnIndexOrThrow("IsChecked")) == 1;
                            // A router becomes checked if any of its band rows is checked, and is
                            // never unchecked here.
                            if ((!router.getChecked()) && (checked)) router.setChecked(true);

                            int wifiBand = cursor.getInt(cursor.getColumnIndexOrThrow("WiFiBand"));
                            String bssid = "";
                            // getColumnIndex returns -1 for an absent column. These optional
                            // fields then stay as empty strings.
                            if (cursor.getColumnIndex("BSSID") >= 0) {
                                bssid = cursor.getString(cursor.getColumnIndexOrThrow("BSSID"));
                            }
                            String ssid = "";
                            if (cursor.getColumnIndex("SSID") >= 0) {
                                ssid = cursor.getString(cursor.getColumnIndexOrThrow("SSID"));
                            }
                            String securityMode = "";
                            if (cursor.getColumnIndex("SecurityMode") >= 0) {
                                securityMode = cursor.getString(cursor.getColumnIndexOrThrow("SecurityMode"));
                            }
                            router.setBand(id
                                    , cursor.getInt(cursor.getColumnIndexOrThrow("Channel"))
                                    , cursor.getString(cursor.getColumnIndexOrThrow("Mode"))
                                    , checked
                                    , wifiBand
                                    , bssid
                                    , ssid
                                    , securityMode
                                    , cursor.getFloat(cursor.getColumnIndexOrThrow("TransmitPower"))
                                    , cursor.getString(cursor.getColumnIndexOrThrow("ChannelWidth"))
                                    , cursor.getInt(cursor.getColumnIndexOrThrow("ChannelCenter"))
                            );
                        } else {
                            error = "Error while getting list of routers";
                        }

                    } while (cursor.moveToNext());
                }

            }

        } catch (SQLException se) {
            Log.e(TAG, se.getMessage());
            error = se.getMessage();
            return null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            error = e.getMessage();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                // The queued power updates are written in finally, even after a caught exception
                // and before the database is closed. Each is a separate statement, outside any
                // transaction.
                for (int index = 0; index < transmitPowerUpgradeItems.size(); index++) {
                    TransmitPowerUpgradeItem item = transmitPowerUpgradeItems.get(index);
                    database.execSQL("UPDATE Routers SET TransmitPower = " + item.power + " WHERE _id = " + item.id);
                }
                mainInterface.closeDatabase();
            }
        }
        return result;
    }

    /**
     * Polls for the model at most 500 times, 10 ms apart, which is about 5 seconds. If the model
     * appears, the JSON refresh runs on its own thread while loading continues, and its failure is
     * only logged. Walls and routers are loaded whether or not the model appeared. Loading routers
     * does not depend on walls having loaded.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (mainInterface != null) {
                Model model = mainInterface.getModel();
                int ln = 0;
                while ((model == null) && (ln < 500)) {
                    ln ++;
                    Thread.sleep(10);
                    model = mainInterface.getModel();
                }
                if (model != null) {
                    new Thread(() -> {
                        try {
                            SynchronizeFile.refreshJsonFiles(context, mainInterface.getFilesPathJson());
                        } catch (IOException e) {
                            Log.e(TAG, "SynchronizeFile.refreshJsonFiles failed", e);
                        }
                    }).start();
                } else Log.e(TAG, "mainInterface.getModel() is null");
            }

            //get walls
            wallsList = getWalls();
            if (wallsList != null) {
                ArrayList<PointPredictive> arrayListPoint = new ArrayList<>();
                // Corners are computed once for each distinct endpoint, by the first non-rack wall
                // that has it. contains relies on PointPredictive equality, so walls sharing a
                // point do not recompute it.
                for (Wall wall : wallsList) {
                    if (wall.getType() == WallType.RACK) continue;
                    // Pass 0 takes the start point and pass 1 the end point.
                    for (int i = 0; i < 2; i++) {
                        PointPredictive pointPredictive = null;
                        if (i == 0) {
                            pointPredictive = wall.getStartPoint();
                        } else if (i == 1) {
                            pointPredictive = wall.getEndPoint();
                        }

                        if (!arrayListPoint.contains(pointPredictive)) {

                            wall.calcNewCorner1(null, pointPredictive);
                            arrayListPoint.add(pointPredictive);
                        }
                    }
                }
                // This runs after all corners exist and covers every wall, racks included.
                for (Wall wall : wallsList) {
                    wall.initDataFromDraw(context);
                }
            }


            //get routers
            routersList = getRouters(snapshotID);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // The message of an exception thrown here is appended after any error text already
            // present, separated by " | ".
            error = ((error.trim().length() > 0) ? error + " | " : "") + e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mListeners != null) {
            for (Model.DataUpdateListener listener : mListeners) {
                listener.onDataUpdate(wallsList, routersList, infoProject,
                        zoneWidthMeters, zoneHeightMeters, step, error);
            }
        }
    }

    /**
     * Pairs a router row _id with the power to write back once loading ends.
     */
    private class TransmitPowerUpgradeItem {
        int id;
        float power;
        public TransmitPowerUpgradeItem (int id, float power) {
            this.id = id;
            this.power = power;
        }
    }
}
