/*
 * Loads a zone's walls and a snapshot's routers from the host's SQLite database on an AsyncTask
 * background thread, then passes them to every listener on the main thread. The background step
 * waits briefly for the host's loader and starts a separate ForwardingRunnable thread. It then
 * builds walls: it fills in walls still marked with absorption -100 from their material, reads
 * points, constructs segments and joins those sharing endpoints. After that it updates junctions,
 * builds shapes and finally reads routers. The walls, routers and errorMessage fields are written
 * in the background and read in onPostExecute, so getWalls always runs before getRouters and
 * delivery comes last.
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

public class WallsImportTask extends AsyncTask<Void, Void, Void> {
    private String logTag = "*WallsImportTask*";
    /**
     * Supplies the database, the file paths (index 0 for router models, index 1 for wall
     * materials), the loader and resetView.
     */
    PredictiveLoader.PlanHost mainInterface;
    private int zoneId;
    private int snapshotId;
    private float originX;
    private float originY;
    private float rotation;
    /**
     * Replaced by the result of getWalls, so it is null when loading the walls fails.
     */
    private ArrayList<WallSegment> walls = new ArrayList<>();
    private ArrayList routers = new ArrayList<>();
    /**
     * Collects error text from every step and is passed to the listeners as is, empty when nothing
     * failed.
     */
    String errorMessage = "";
    private final List<PredictiveLoader.ModelListener> listeners;
    private Context context;

    public WallsImportTask(
            List<PredictiveLoader.ModelListener> listeners, PredictiveLoader.PlanHost mainInterface,
            int zoneId, int snapshotId, float originX, float originY, float rotation,Context context) {
        this.listeners = listeners;
        this.mainInterface = mainInterface;
        this.zoneId = zoneId;
        this.snapshotId = snapshotId;
        this.originX = originX;
        this.originY = originY;
        this.rotation = rotation;
        this.context = context;
    }

    /**
     * A TransmitPower value waiting to be written back to one Routers row; the writes run in the
     * finally block after the cursor is closed.
     */
    private class PowerUpdate {
        int id;
        float power;

        public PowerUpdate(int id, float power) {
            this.id = id;
            this.power = power;
        }
    }

    /**
     * Reads every router row of the snapshot together with its zone's Scale. Rows whose Model is 0
     * or less, or whose Alias is null, are skipped. Each remaining row is looked up in the list
     * being built with a StringMatchPredicate made from its alias. If nothing is found and the
     * model is known, a new RouterInfo is created; either way the row is then added to it as a
     * scan result. Returns null on any exception.
     */
    private ArrayList getRouters(long SnapshotId) {
        ArrayList<RouterInfo> result = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<PowerUpdate> pendingPowerUpdates = new ArrayList<>();

        try {
            db = mainInterface.getDatabase();
            if (db != null) {
                String modelPath = mainInterface.getStringPaths()[0];
                RouterData models = new RouterData(modelPath, mainInterface.getLoader());
                String selectQuery = "SELECT r._id, r.x, r.y, r.Model, r.Alias, r.TransmitPower, r.WiFiBand, r.IsChecked " +
                        ", r.DirectionAngle, r.DirectionType, r.SecurityMode, r.Channel, r.Mode, r.ChannelWidth, r.ChannelCenter " +
                        ", r.BSSID, SUBSTR(r.SSID, 1, 32) AS SSID, SUBSTR(r.Description, 1, 256) AS Description " +
                        ", z.Scale FROM Routers r, Snapshots s, Zones z WHERE r.SnapId = " + SnapshotId + " " +
                        "and s._id = r.SnapId and z._id = s.ZoneId ";

                cursor = db.rawQuery(selectQuery, null);

                if (cursor.moveToFirst()) {
                    do {
                        int modelID = cursor.getInt(cursor.getColumnIndexOrThrow("Model"));
                        if (modelID > 0) {
                            String routerName = cursor.getString(cursor.getColumnIndexOrThrow("Alias"));
                            if (routerName != null) {
                                RouterData.Model model = models.getModel(modelID, "ImportTask.getRouters", mainInterface);
                                boolean usePredefinedPower = false;
                                // Stays -100 when the model is unknown; usePredefinedPower then
                                // stays false, and no new RouterInfo is created because that needs
                                // a model.
                                float predefinedPower = -100.0f;

                                if (model != null) {
                                    predefinedPower = cursor.getFloat(cursor.getColumnIndexOrThrow("TransmitPower"));
                                    // A stored power of exactly -100 makes the model's Power be
                                    // used and queued for saving. Example: stored -100 and
                                    // model.Power 20 give radius 20 and later run UPDATE ... SET
                                    // TransmitPower = 20 for that _id.
                                    usePredefinedPower = predefinedPower == -100.0f;

                                    if (usePredefinedPower) {
                                        pendingPowerUpdates.add(new PowerUpdate(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), model.Power));
                                    }
                                }

                                final String finalRouterName = routerName;
                                RouterInfo routerInfo = (RouterInfo) result.stream()
                                                 .filter(new StringMatchPredicate(finalRouterName))
                                                 .findAny()
                                                 .orElse(null);

                                if (routerInfo == null && model != null) {
                                    // The rank is the hashCode of a random UUID string, so it is
                                    // an arbitrary int that differs between runs.
                                    UUID uuid = UUID.randomUUID();

                                    routerInfo = new RouterInfo();
                                    routerInfo.setRank(uuid.toString().hashCode());
                                    routerInfo.setZoom(cursor.getFloat(cursor.getColumnIndexOrThrow("Scale")));
                                    // Any stored power other than -100 is used as it is for the
                                    // radius.
                                    routerInfo.setRadius(usePredefinedPower ? model.Power : predefinedPower);
                                    routerInfo.setChannel(modelID);
                                    routerInfo.setMacAddress(model.Name);
                                    routerInfo.setModel(model);
                                    routerInfo.setName(routerName);
                                    routerInfo.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("Description")));

                                    double xRouter = cursor.getDouble(cursor.getColumnIndexOrThrow("x"));
                                    double yRouter = cursor.getDouble(cursor.getColumnIndexOrThrow("y"));
                                    routerInfo.setLocation(new Point3(xRouter, yRouter));
                                    routerInfo.setDiagramX(cursor.getFloat(cursor.getColumnIndexOrThrow("x")));
                                    routerInfo.setDiagramY(cursor.getFloat(cursor.getColumnIndexOrThrow("y")));
                                    routerInfo.setStrength(cursor.getInt(cursor.getColumnIndexOrThrow("DirectionType")));
                                    routerInfo.setAngle(cursor.getFloat(cursor.getColumnIndexOrThrow("DirectionAngle")));

                                    result.add(routerInfo);
                                }

                                // Null here only when no existing entry matched and the model id
                                // could not be resolved; that case only adds an error message.
                                if (routerInfo != null) {
                                    int rid = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                    int isCheckedTmp = cursor.getInt(cursor.getColumnIndexOrThrow("IsChecked"));
                                    boolean isChecked = isCheckedTmp == 1;

                                    // Once any row of a router has IsChecked = 1, the router stays
                                    // active; a later unchecked row does not clear it.
                                    if (routerInfo.isActive() == false && isChecked) {
                                        routerInfo.setActive(true);
                                    }

                                    int band = cursor.getInt(cursor.getColumnIndexOrThrow("WiFiBand"));
                                    // When a column is missing from the cursor, getColumnIndex
                                    // returns -1 and an empty string is used in place of its
                                    // value.
                                    String BSSID = cursor.getColumnIndex("BSSID") >= 0 ? cursor.getString(cursor.getColumnIndexOrThrow("BSSID")) : "";
                                    String SSID = cursor.getColumnIndex("SSID") >= 0 ? cursor.getString(cursor.getColumnIndexOrThrow("SSID")) : "";
                                    String security = cursor.getColumnIndex("SecurityMode") >= 0 ? cursor.getString(cursor.getColumnIndexOrThrow("SecurityMode")) : "";

                                    // Every accepted row adds one scan result, so rows that
                                    // resolve to the same RouterInfo build up several results on
                                    // it.
                                    routerInfo.addScanResult(
                                            rid, cursor.getInt(cursor.getColumnIndexOrThrow("Channel")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("Mode")), isChecked,
                                            band, BSSID, SSID, security,
                                            cursor.getFloat(cursor.getColumnIndexOrThrow("TransmitPower")),
                                            cursor.getString(cursor.getColumnIndexOrThrow("ChannelWidth")),
                                            cursor.getInt(cursor.getColumnIndexOrThrow("ChannelCenter"))
                                    );
                                } else {
                                    appendError("Error while getting list of routers");
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException e) {
            // The finally block still runs after this return, so power updates queued before the
            // failure are written and resetView is called.
            Log.e(logTag, e.getMessage());
            appendError(e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            appendError(e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // Each write is a separate execSQL call with no transaction around it.
                for (int i = 0; i < pendingPowerUpdates.size(); i++) {
                    PowerUpdate updateTransmitPower = pendingPowerUpdates.get(i);
                    String updateQuery = "UPDATE Routers SET TransmitPower = " + updateTransmitPower.power + " WHERE _id = " + updateTransmitPower.id;
                    db.execSQL(updateQuery);
                }
                // Called whenever a database was obtained, whether the read succeeded or not.
                mainInterface.resetView();
            }
        }
        return result;
    }

    /**
     * Adds message to errorMessage after " | " when an earlier message is already recorded.
     */
    private void appendError(String message) {
        // A null or blank current value is simply replaced. Otherwise a message already contained
        // in the text is skipped. Example: "A", then "B", then "B" gives "A | B".
        if (errorMessage == null || errorMessage.trim().length() == 0) {
            errorMessage = message;
        } else if (message != null && !errorMessage.contains(message)) {
            errorMessage = errorMessage + " | " + message;
        }
    }

    /**
     * Case-insensitive comparison of the router's name with alias; the router's name must not be
     * null.
     */
    public static boolean hasAlias(String alias, RouterInfo router) {
        return router.getName().equalsIgnoreCase(alias);
    }

    /**
     * Refreshes the JSON files at the host's paths using the task's context; an IOException is
     * only logged.
     */
    public static void syncJsonFiles(WallsImportTask task) {
        try {
            SynchronizeFile.refreshJsonFiles(task.context, task.mainInterface.getStringPaths());
        } catch (IOException e) {
            Log.e(task.logTag, "SynchronizeFile.refreshJsonFiles failed", e);
        }
    }

    /**
     * Builds the zone's wall segments. It loads materials from path index 1 and first fills in
     * absorption for walls still marked -100. It then maps point ids to coordinates and creates a
     * WallSegment for each wall row, keeping only the valid ones. Walls that share endpoints are
     * joined at the end. Returns null on failure and overwrites errorMessage rather than appending
     * to it.
     */
    private ArrayList getWalls() {
        ArrayList<WallSegment> result = new ArrayList<>();
        Map<Long, Point3> points = new HashMap<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            String mateialPath = mainInterface.getStringPaths()[1];
            WallMaterials wallsMaterials = new WallMaterials(mateialPath, mainInterface.getLoader());
            ArrayList<WallMaterials.Material> materials = wallsMaterials.getMaterials();
            db = mainInterface.getDatabase();
            if (db != null) {
                // count(*) returns one row, so the loop sets isZero when at least one wall in any
                // zone still has Absorption -100.
                cursor = db.rawQuery("SELECT count(*) AS result FROM Walls WHERE Absorption = -100", null);
                boolean isZero = false;
                if (cursor.moveToFirst()) {
                    do {
                        long countResult = cursor.getLong(cursor.getColumnIndexOrThrow("result"));
                        if (countResult > 0) {
                            isZero = true;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                if (isZero) {
                    // Running every material update in one transaction means either all of them
                    // are saved or none are.
                    db.beginTransaction();
                    // Walls still marked with -100 take absorption, reflection and color from their material
                    try {
                        for (WallMaterials.Material material : materials) {
                            // Only rows still at -100 change, so walls that already have values
                            // keep them; every updated wall gets the same fixed color.
                            String updateQuery = "UPDATE Walls SET Absorption = " + material.Absorption + ", Reflection = " + material.Reflection + ", Color = '#FF5C5C5C' WHERE Material = " + material.Id + " AND Absorption = -100";
                            db.execSQL(updateQuery);
                        }
                        db.setTransactionSuccessful();
                    } catch (SQLException excUpdate2) {
                        // the transaction is rolled back when not marked successful
                        Log.e(logTag, "Error while updating walls of unknown material", excUpdate2);
                    }

                    try {
                        // endTransaction commits when setTransactionSuccessful was called and
                        // rolls back otherwise; if this call fails, no walls are returned.
                        db.endTransaction();
                    } catch (SQLException sqlException) {
                        Log.e(logTag, sqlException.getMessage());
                        errorMessage = sqlException.getMessage();
                        return null;
                    } catch (Exception e) {
                        Log.e(logTag, e.getMessage());
                        errorMessage = e.getMessage();
                        return null;
                    }
                }


                // Points are keyed by _id so that WallSegment can look up its endpoints from this
                // map.
                cursor = db.rawQuery("SELECT * FROM WallsPoints WHERE ZoneId= " + zoneId, null);
                if (cursor.moveToFirst()) {
                    do {
                        long index = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        double x = cursor.getDouble(cursor.getColumnIndexOrThrow("X"));
                        double y = cursor.getDouble(cursor.getColumnIndexOrThrow("Y"));
                        Point3 point = new Point3(x, y);
                        points.put(index, point);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // Each wall row of the zone comes with that zone's Scale column attached.
                cursor = db.rawQuery("SELECT Walls.*, Zones.Scale FROM Walls, Zones WHERE Zones._id = " + zoneId + " AND ZoneId=" + zoneId, null);
                if (cursor.moveToFirst()) {
                    do {
                        WallSegment wall = new WallSegment(cursor, points, materials);
                        if (wall.isValid()) {
                            result.add(wall);
                        }
                    } while (cursor.moveToNext());
                    // Each pair is visited in both orders, so both walls record the shared
                    // endpoint. Racks are never joined, a wall is never joined to itself, and
                    // endpoints must be equal by Point3.equals.
                    for (WallSegment walls : result) {
                        if (walls.getType() == MaterialKinds.RACK) continue;
                        for (WallSegment second : result) {
                            if (second.getType() == MaterialKinds.RACK) continue;
                            if (second.getUniqueId() == walls.getUniqueId()) continue;
                            // A wall whose two ends both touch the same neighbour is joined to it
                            // twice, once for each point. Example: A (0,0)-(1,0) and B (1,0)-(1,1)
                            // gives A.joinWall((1,0), B) and later B.joinWall((1,0), A).
                            if (walls.getStart().equals(second.getStart()) || walls.getStart().equals(second.getEnd()))
                                walls.joinWall(walls.getStart(), second);
                            if (walls.getEnd().equals(second.getStart()) || walls.getEnd().equals(second.getEnd()))
                                walls.joinWall(walls.getEnd(), second);
                        }
                    }
                }
            }

        } catch (SQLException sqlException) {
            Log.e(logTag, sqlException.getMessage());
            errorMessage = sqlException.getMessage();
            return null;
        } catch (Exception e) {
            Log.e(logTag, "getWalls failed", e);
            errorMessage = e.getMessage();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // Called whenever a database was obtained, even after a failure.
                mainInterface.resetView();
            }
        }
        return result;
    }

    /**
     * Waits for the host's loader for up to 500 polls of 10 ms, about 5 seconds. Once the loader
     * is available, a ForwardingRunnable thread is started to run alongside the import. Walls are
     * loaded whether or not the loader turned up, and routers are loaded even when the walls
     * failed to load.
     */
    protected Void importInBackground(Void... voids) {
        try {
            PredictiveLoader defaultLoader = null;
            if (mainInterface != null) {
                defaultLoader = mainInterface.getLoader();
                int nCount = 0;
                while (defaultLoader == null && nCount < 500) {
                    nCount++;
                    Thread.sleep(10);
                    defaultLoader = mainInterface.getLoader();
                }
                if (defaultLoader != null) {
                    Thread runnerThread = new Thread(new ForwardingRunnable(this));
                    runnerThread.start();
                } else {
                    Log.e(logTag, "mainInterface.getModel() is null");
                }
            }
            walls = getWalls();
            if (walls != null) {
                // Each distinct endpoint of a non-rack wall, compared with equals, has its
                // junctions updated once, by the first wall found holding it. Example: two walls
                // meeting at (1,0) lead to one updateJunctions call for that point.
                ArrayList<Point3> processedPoints = new ArrayList<>();
                for (WallSegment w : walls) {
                    if (w.getType() == MaterialKinds.RACK) continue;
                    for (int index = 0; index < 2; index++) {
                        Point3 point = null;
                        if (index == 0) point = w.getStart();
                        else if (index == 1) point = w.getEnd();
                        if (!processedPoints.contains(point)) {
                            w.updateJunctions(null, point);
                            processedPoints.add(point);
                        }
                    }
                }
                // Shapes are built in a separate pass, after every shared endpoint has had its
                // junctions updated.
                for (WallSegment walls : walls) {
                    walls.buildShape(context);
                }
            }
            routers = getRouters(snapshotId);
        } catch (Exception exception) {
            Log.e(logTag, exception.getMessage(), exception);
            // An exception that escapes is appended after " | " to the text already collected, or
            // becomes the whole message if none was.
            errorMessage = (errorMessage.trim().length() > 0 ? errorMessage + " | " : "") + exception.getMessage();
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return importInBackground(voids);
    }

    /**
     * Every listener receives the same lists, with null as the third argument; walls or routers
     * may be null after a failed load.
     */
    protected void deliverResult(Void result) {
        if (this.listeners != null) {
            for(PredictiveLoader.ModelListener modelListener : listeners) {
                modelListener.onModelLoaded(walls, routers, null, originX, originY, rotation, errorMessage);
            }
        }
    }

    /**
     * AsyncTask calls this on the main thread once doInBackground has returned.
     */
    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }
}
