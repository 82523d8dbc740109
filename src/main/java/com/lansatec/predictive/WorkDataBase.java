/*
 * Saves the predictive floor-plan model to SQLite and deletes it again, using a database handle
 * from Model.MainInterface: walls with their end points, and routers with one row per frequency
 * band. Each public method opens the database, keeps the handle in the shared db field, runs its
 * writes in one transaction and closes the database in finally, so the private helpers only work
 * while that handle is open inside a transaction. Walls point to rows in WallsPoints through
 * StartPointId and EndPointId, so joined walls can share a point row, and points of the zone that
 * no wall uses any more are purged after each wall save or delete. Database ids are written back
 * onto Wall and Router.Band objects as rows are created, and are restored when a save fails.
 * UndoRedoParamWall is a detached snapshot of one wall for undo and redo.
 */
package com.lansatec.predictive;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

public class WorkDataBase {
    /**
     * Static, so every instance shares it. saveWallsToDB sets it to the name of the wall being
     * processed, and on failure to a "SaveData" message, so after a false result a caller can read
     * the last error here.
     */
    static String text_error = "";
    /**
     * Each public method assigns it from openDatabase and the private helpers use it. It is not
     * cleared after closeDatabase, so the helpers are only valid inside a public method's
     * transaction.
     */
    private SQLiteDatabase db = null;
    Model.MainInterface mainInterface;

    public WorkDataBase(Model.MainInterface mainInterface) {
        this.mainInterface = mainInterface;
    }

    /**
     * Deletes the Walls rows of walls that have a database id, then removes the zone's WallsPoints
     * rows that no wall references, all in one transaction. Returns false for a null interface, a
     * null or empty list, a null database, or a logged exception.
     */
    public boolean deleteWallsWithDB(ArrayList<Wall> wallsArray, int IdProjectZone) {
        if (mainInterface == null || wallsArray == null || wallsArray.isEmpty()) {
            return false;
        }
        boolean res = false;
        try {
            db = mainInterface.openDatabase();
            if (db != null) {
                db.beginTransaction();
                for (Wall wall : wallsArray) {
                    // A wall with id 0 was never saved, so it has no row to delete.
                    if (wall.getIdDB() != 0) {
                        db.delete("Walls", "_id=?", new String[]{String.valueOf(wall.getIdDB())});
                    }
                }
                // Orphan cleanup: a point row of this zone survives only if some wall of the same
                // zone uses it as its start or end, so points still shared with remaining walls
                // are kept.
                String sqlQuery6 = "DELETE FROM WallsPoints" +
                        " WHERE WallsPoints.ZoneId = " + IdProjectZone +
                        " AND NOT EXISTS " +
                        "(SELECT StartPointId FROM Walls w WHERE w.ZoneId = WallsPoints.ZoneId " +
                        " AND (WallsPoints._id = w.StartPointId OR WallsPoints._id = w.EndPointId))";
                db.execSQL(sqlQuery6);
                db.setTransactionSuccessful();
                db.endTransaction();
                // Ids are reset only after the commit, so saving the same objects again inserts
                // fresh rows; after an exception the objects keep their ids.
                for (Wall wall : wallsArray) {
                    if (wall.getIdDB() != 0) {
                        wall.setIdDB(0);
                        wall.setStartPointId(0);
                        wall.setEndPointId(0);
                    }
                }
                res = true;
            }

        } catch (SQLException e) {
            Log.e("SaveData", e.getMessage());
        } catch (Exception e) {
            Log.e("SaveData", e.getMessage());
        } finally {
            // Calling endTransaction without setTransactionSuccessful rolls the transaction back,
            // so after an exception none of the deletes persist.
            if (db != null) {
                if (db.inTransaction()) db.endTransaction();
                mainInterface.closeDatabase();
            }
        }
        return res;
    }

    /**
     * Overload that always inserts a new point row, because an id of 0 selects the insert branch.
     */
    private long insOrUpdDataWallsPoints(double x, double y, long idZone) {
        return insOrUpdDataWallsPoints(x, y, idZone, 0L);
    }

    /**
     * Records id, start point id and end point id only the first time a wall is seen, so the
     * snapshot holds the values from before any write. The map compares by identity, so two
     * distinct Wall objects that are equal are still recorded separately.
     */
    private static void keepIds(Map<Wall, long[]> saved, Wall w) {
        if (w != null && !saved.containsKey(w)) {
            saved.put(w, new long[]{w.getIdDB(), w.getStartPointId(), w.getEndPointId()});
        }
    }

    /**
     * Expects coordinates already divided by scale. With idDB 0 it inserts and returns the new row
     * id; insertOrThrow throws on failure instead of returning -1. Otherwise it updates that row
     * and returns idDB whether or not a row matched.
     */
    private long insOrUpdDataWallsPoints(double x, double y, long idZone, long idDB) {
        ContentValues cv = new ContentValues();
        long index = 0L;
        cv.put("ZoneId", idZone);
        cv.put("X", x);
        cv.put("Y", y);
        if (idDB == 0L) {
            index = db.insertOrThrow("WallsPoints", null, cv);
        } else {
            db.update("WallsPoints", cv, "_id = ?", new String[]{String.valueOf(idDB)});
            index = idDB;
        }
        return index;
    }

    /**
     * Builds one Walls row from the wall and inserts or updates it depending on getIdDB, returning
     * the row id, or 0 for a null wall. The wall's point ids must be set before this call, because
     * they are written as they stand.
     */
    private long insOrUpdDataWalls(Wall wallArr, long idZone, float scale) {
        long index = 0;
        if (wallArr != null) {
            ContentValues cv = new ContentValues();
            cv.put("ZoneId", idZone);
            cv.remove("X");
            cv.remove("Y");
            cv.put("StartPointId", wallArr.getStartPointId());
            cv.put("EndPointId", wallArr.getEndPointId());
            // Both widths get the same value: the screen width divided by the scale and rounded to
            // four places. For example, width 30 with scale 100 gives 0.3.
            cv.put("StartWidth", FloatMathHelper.round(wallArr.getWidth() / scale, 4));
            cv.put("EndWidth", FloatMathHelper.round(wallArr.getWidth() / scale, 4));
            cv.put("Name", wallArr.getName());
            cv.put("Description", wallArr.getDescription());
            cv.put("Material", wallArr.getIdMaterial());
            // A wall without a material object still gets 0 for absorption and reflection, while
            // the Material column keeps getIdMaterial.
            cv.put("Absorption", wallArr.getMaterial() != null ? wallArr.getMaterial().Absorption : 0f);
            cv.put("Reflection", wallArr.getMaterial() != null ? wallArr.getMaterial().Reflection : 0f);
            cv.put("Type", wallArr.getType().value());
            cv.put("OpenDirection", wallArr.getOpenDirection());
            cv.put("CurveAngle", (FloatMathHelper.getDegrees(wallArr.getBend())));

            if (wallArr.getIdDB() == 0L) {
                index = db.insertOrThrow("Walls", null, cv);
                // The new id is stored on the wall at once, so a later write of the same wall in
                // this transaction updates its row instead of inserting another.
                wallArr.setIdDB(index);
                if (index == 1) {   // Первый Walls вставлен из предикитив
                    if (mainInterface != null) {
                        mainInterface.predictiveFirstObjectInserted();
                    }
                }
            } else {  // Обновляем запись
                db.update("Walls", cv, "_id = ?", new String[]{String.valueOf(wallArr.getIdDB())});
                index = wallArr.getIdDB();
            }
        }
        return index;
    }

    // Возвращает Idwallpoint по _id стены (Walls._id)
    private long getIdWallPoints(long IdWall, long IdProjectZone, boolean is_start) {
        // Reads the stored start or end point id of a wall row in the given zone. Returns 0 when
        // no row matches or when the query throws, and the error is printed rather than logged.
        long res = 0L;
        Cursor cursor = null;
        try {
            String sqlQuery = "SELECT Walls.StartPointId, Walls.EndPointId FROM Walls"
                    + " WHERE _id = " + IdWall
                    + " AND ZoneId = " + IdProjectZone;

            cursor = db.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                res = is_start ? cursor.getLong(cursor.getColumnIndexOrThrow("StartPointId"))
                        : cursor.getLong(cursor.getColumnIndexOrThrow("EndPointId"));
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return 0L;
        } finally {
            if (cursor != null) cursor.close();
        }
        return res;
    }

    // Возвращает Idwallpoint по Wall and type point(is_start)
    private long getIdWallPoints(Wall wall, long IdProjectZone, float scale, boolean is_start) {
        // Finds the point id for one end of a new wall. With no join list at that point it inserts
        // a new scaled point row; with a list it reuses the id held by the first qualifying joined
        // wall at the same spot. If no joined wall qualifies it returns 0, and saveWallsToDB then
        // skips writing this wall.
        if (wall == null) return 0L;
        long res = 0L;
        PointPredictive point = is_start ? wall.getStartPoint() : wall.getEndPoint();
        // The join map is keyed by PointPredictive, so this lookup depends on the point's equals
        // and hashCode matching the stored key.
        if (wall.getJoinWalls().get(point) == null) {   //если нет join создадим сами
            res = insOrUpdDataWallsPoints(point.getX() / scale, point.getY() / scale, IdProjectZone);
        } else {    // ищем стоки join
            // Only joined walls that are already saved and are not this wall (compared by idWall)
            // qualify. Comparing points picks whether that wall's start or end id is the shared
            // one.
            Optional<Wall> item = wall.getJoinWalls().get(point)
                    .stream().filter(r -> r.getIdDB() != 0L && r.getIdWall() != wall.getIdWall()).findFirst();
            if (item.isPresent()) {
                res = item.get().getStartPoint().equals(point) ? item.get().getStartPointId()
                                    : item.get().getEndPointId();
            }
        }
        return res;
    }

    /**
     * Saves every wall in the list and rewrites the joined walls that touch its ends, in one
     * transaction, then purges the zone's orphan points. Coordinates and widths are divided by
     * scale before storage; for example, x 250 with scale 50 is stored as 5.0. Returns false
     * without opening the database for a null interface or an empty list. On any failure, the
     * in-memory ids of all affected walls are restored.
     */
    public boolean saveWallsToDB(ArrayList<Wall> wallsArray, long IdProjectZone, float scale) {
        if (mainInterface == null) {
            text_error = " mainInterface == null ";
            return false;
        }
        if (wallsArray == null || wallsArray.isEmpty()) {
            return false;
        }
        boolean res = false;
        Map<Wall, long[]> savedIds = new IdentityHashMap<>();
        try {
            db = mainInterface.openDatabase();
            if (db != null) {
                // Snapshots the ids of each wall, and of every wall joined at either end, before
                // the transaction starts. Joined walls are modified too, so they must also be
                // restored on rollback.
                for (Wall w : wallsArray) {
                    keepIds(savedIds, w);
                    if (w.getJoinWalls().get(w.getStartPoint()) != null) {
                        for (Wall item : w.getJoinWalls().get(w.getStartPoint())) keepIds(savedIds, item);
                    }
                    if (w.getJoinWalls().get(w.getEndPoint()) != null) {
                        for (Wall item : w.getJoinWalls().get(w.getEndPoint())) keepIds(savedIds, item);
                    }
                }
                db.beginTransaction();
                for (Wall wallArr : wallsArray) {
                    // Holds the name of the wall being processed so that the catch blocks can
                    // include it in the error message.
                    text_error = wallArr.getName();
                    long idWall = wallArr.getIdDB();
                    long idStartPoint = 0;
                    long idEndPoint = 0;
                    if (idWall == 0) {    //   Отсутствует запись.
                        // A new wall that has joins and already carries a point id shares points
                        // with walls saved earlier, so its ids come from those walls. Otherwise
                        // two new point rows are inserted.
                        if (!wallArr.getJoinWalls().isEmpty()
                                && (wallArr.getStartPointId() != 0 || wallArr.getEndPointId() != 0)) {
                            idStartPoint = getIdWallPoints(wallArr, IdProjectZone, scale, true);
                            idEndPoint = getIdWallPoints(wallArr, IdProjectZone, scale, false);
                        } else {    // Нет join стен или точки ещё не записаны
                            idStartPoint = insOrUpdDataWallsPoints(wallArr.getStartPoint().getX() / scale,
                                    wallArr.getStartPoint().getY() / scale, IdProjectZone);
                            idEndPoint = insOrUpdDataWallsPoints(wallArr.getEndPoint().getX() / scale,
                                    wallArr.getEndPoint().getY() / scale, IdProjectZone);
                        }
                        wallArr.setStartPointId(idStartPoint);
                        wallArr.setEndPointId(idEndPoint);
                    } else {    // Запись есть, обновляем точки
                        // Координаты перевод с масштабом
                        idStartPoint = insOrUpdDataWallsPoints(wallArr.getStartPoint().getX() / scale,
                                wallArr.getStartPoint().getY() / scale, IdProjectZone, wallArr.getStartPointId());
                        wallArr.setStartPointId(idStartPoint);
                        // An existing wall rewrites both point rows in place with its current
                        // coordinates, and a stored id of 0 inserts a new row instead. Point rows
                        // can be shared, so moving this point moves it for the joined walls as
                        // well.
                        idEndPoint = insOrUpdDataWallsPoints(wallArr.getEndPoint().getX() / scale,
                                wallArr.getEndPoint().getY() / scale, IdProjectZone, wallArr.getEndPointId());
                        wallArr.setEndPointId(idEndPoint);
                    }
                    // If either point id is 0, neither this wall nor its joined walls are written
                    // in this pass. Point rows just inserted for it are removed by the orphan
                    // purge unless another wall uses them.
                    if (idStartPoint > 0 && idEndPoint > 0) {
                        if (wallArr.getJoinWalls().get(wallArr.getStartPoint()) != null) {    // Если есть запись присоеденнёных стен
                            for (Wall item : wallArr.getJoinWalls().get(wallArr.getStartPoint())) {
                                // Joined walls whose view is GONE are left untouched, as is the
                                // wall itself.
                                if (item.getWallView() != null && item.getWallView().getVisibility() == View.GONE) continue;
                                if (item.getIdWall() == wallArr.getIdWall()) continue;
                                // The joined wall takes this wall's point id at the shared end. If
                                // its opposite end has no id yet, a point row is inserted for it,
                                // so the joined wall has both ids before it is written.
                                if (item.getStartPoint().equals(wallArr.getStartPoint())) {
                                    item.setStartPointId(wallArr.getStartPointId());
                                    if (item.getEndPointId() == 0L) {
                                        item.setEndPointId(insOrUpdDataWallsPoints(item.getEndPoint().getX() / scale,
                                                item.getEndPoint().getY() / scale, IdProjectZone));
                                    }
                                } else if (item.getEndPoint().equals(wallArr.getStartPoint())) {
                                    item.setEndPointId(wallArr.getStartPointId());
                                    if (item.getStartPointId() == 0L) {
                                        item.setStartPointId(insOrUpdDataWallsPoints(item.getStartPoint().getX() / scale,
                                                item.getStartPoint().getY() / scale, IdProjectZone));
                                    }
                                }
                                insOrUpdDataWalls(item, IdProjectZone, scale);  // меняем
                            }
                        }
                        // Same propagation for the walls joined at the end point, using the end
                        // point id.
                        if (wallArr.getJoinWalls().get(wallArr.getEndPoint()) != null) {    // Если есть запись присоеденнёных стен
                            for (Wall item : wallArr.getJoinWalls().get(wallArr.getEndPoint())) {
                                if (item.getWallView() != null && item.getWallView().getVisibility() == View.GONE) continue;
                                if (item.getIdWall() == wallArr.getIdWall()) continue;
                                if (item.getStartPoint().equals(wallArr.getEndPoint())) {
                                    item.setStartPointId(wallArr.getEndPointId());
                                    if (item.getEndPointId() == 0L) {
                                        item.setEndPointId(insOrUpdDataWallsPoints(item.getEndPoint().getX() / scale,
                                                item.getEndPoint().getY() / scale, IdProjectZone));
                                    }
                                } else if (item.getEndPoint().equals(wallArr.getEndPoint())) {
                                    item.setEndPointId(wallArr.getEndPointId());
                                    if (item.getStartPointId() == 0L) {
                                        item.setStartPointId(insOrUpdDataWallsPoints(item.getStartPoint().getX() / scale,
                                                item.getStartPoint().getY() / scale, IdProjectZone));
                                    }
                                }
                                insOrUpdDataWalls(item, IdProjectZone, scale);  // меняем
                            }
                        }
                        // The wall itself is written last, once its point ids are final.
                        insOrUpdDataWalls(wallArr, IdProjectZone, scale);
                    }
                }
                // Same orphan purge as in deleteWallsWithDB; it drops point rows that were
                // replaced or left without a wall.
                String sqlQuery = "DELETE FROM WallsPoints" +
                        " WHERE WallsPoints.ZoneId = " + IdProjectZone +
                        " AND NOT EXISTS " +
                        "(SELECT StartPointId FROM Walls w WHERE w.ZoneId = WallsPoints.ZoneId " +
                        " AND (WallsPoints._id = w.StartPointId OR WallsPoints._id = w.EndPointId))";
                db.execSQL(sqlQuery);
                db.setTransactionSuccessful();
                db.endTransaction();
                res = true;
            }

        } catch (SQLException e) {
            Log.e("SaveData", e.getMessage());
            text_error = "SaveData " + text_error + " " + e.getMessage();
        } catch (Exception e) {
            Log.e("SaveData", e.getMessage());
            text_error = "SaveData " + text_error + " " + e.getMessage();
        } finally {
            // The restore covers the walls and their joined walls, so in-memory ids never refer to
            // rows discarded by the rollback. When the database was null, the map is empty and
            // nothing changes.
            if (!res) {
                for (Map.Entry<Wall, long[]> entry : savedIds.entrySet()) {
                    entry.getKey().setIdDB(entry.getValue()[0]);
                    entry.getKey().setStartPointId(entry.getValue()[1]);
                    entry.getKey().setEndPointId(entry.getValue()[2]);
                }
            }
            if (db != null) {
                if (db.inTransaction()) db.endTransaction();
                mainInterface.closeDatabase();
            }
        }
        return res;
    }

    //#region  Routers

    private void insOrUpdDataRouter(Router router, long IdProjectSnapShot) {
        // Writes one Routers row per non-null band. Router-level fields (model, alias, position in
        // meters, direction) repeat in every band's row, and each band's own id decides between
        // insert and update. A newly inserted id is stored on the band, and the first-router
        // callback runs when that id is 1.
        if (router != null) {
            long id = 0;
            for (Router.Band band : router.getBandsList()) {
                if (band == null) continue;
                ContentValues cv = new ContentValues();
                cv.put("SnapId", IdProjectSnapShot);
                cv.put("Model", router.getModelId());
                cv.put("Alias", router.getAlias());
                cv.put("Description", router.getDescription());
                cv.put("Channel", band.getChannel());
                cv.put("Mode", band.getMode());
                cv.put("X", router.getXInMeters());
                cv.put("Y", router.getYInMeters());
                cv.put("isChecked", band.isChecked() ? 1 : 0);
                cv.put("DirectionType", router.getDirectionType());
                cv.put("DirectionAngle", router.getDirectionAngle());
                cv.put("WiFiBand", band.getWiFiBand());
                cv.put("BSSID", band.getBssid());
                cv.put("SSID", band.getSsid());
                cv.put("SecurityMode", band.getSecurityMode());
                cv.put("TransmitPower", band.getTransmitPower());
                cv.put("ChannelWidth", band.getChannelWidth());
                cv.put("ChannelCenter", band.getChannelCenter());
                // id роутера разных частотных диапазонов
                if (band.getId() == 0) {
                    id = db.insertOrThrow("Routers", null, cv);
                    band.setId(id);
                    if ((id == 1) && (mainInterface != null)) {
                        mainInterface.predictiveFirstRouterInserted();
                    }
                } else {  // Обновляем запись
                    db.update("Routers", cv, "_id = ?", new String[]{String.valueOf(band.getId())});
                }
            }
        }
    }

    /**
     * Saves all bands of a router in one transaction. Returns false for a null interface or
     * router, a null database, or a logged exception.
     */
    public boolean saveRouterToDB(Router router, long IdProjectSnapShot) {
        boolean res = false;
        if (mainInterface == null || router == null) return res;
        ArrayList<Router.Band> newBands = new ArrayList<>();
        try {
            db = mainInterface.openDatabase();
            if (db != null) {
                // Bands without an id are remembered before writing. On failure their ids go back
                // to 0, so the next save inserts them again, while bands that already had ids keep
                // them.
                for (Router.Band band : router.getBandsList()) {
                    if (band != null && band.getId() == 0) newBands.add(band);
                }
                db.beginTransaction();
                insOrUpdDataRouter(router, IdProjectSnapShot);
                db.setTransactionSuccessful();
                db.endTransaction();
                res = true;
            }
        } catch (SQLException e) {
            Log.e("SaveData", e.getMessage());
        } catch (Exception e) {
            Log.e("SaveData", e.getMessage());
        } finally {
            if (!res) {
                for (Router.Band band : newBands) band.setId(0);
            }
            if (db != null) {
                if (db.inTransaction()) db.endTransaction();
                mainInterface.closeDatabase();
            }
        }
        return res;
    }

    /**
     * Deletes the Routers row of each non-null band by its id; the band objects are not changed.
     */
    private void delDataRouter(Router router, long IdProjectSnapShot) {
        if (router != null) {
            for (Router.Band band : router.getBandsList()) {
                if (band == null) continue;
                db.delete("Routers", "_id = ?", new String[]{String.valueOf(band.getId())});
            }
        }
    }

    /**
     * Deletes all band rows of a router in one transaction. On an exception, endTransaction in
     * finally rolls every delete back and the result is false.
     */
    public boolean deleteRouterFromDB(Router router, long IdProjectSnapShot) {
        boolean res = false;
        if (mainInterface == null || router == null) return res;
        try {
            db = mainInterface.openDatabase();
            if (db != null) {
                db.beginTransaction();
                delDataRouter(router, IdProjectSnapShot);
                db.setTransactionSuccessful();
                db.endTransaction();
                res = true;
            }
        } catch (SQLException e) {
            Log.e("deleteRouterFromDB", e.getMessage());
        } catch (Exception e) {
            Log.e("deleteRouterFromDB", e.getMessage());
        } finally {
            if (db != null) {
                if (db.inTransaction()) db.endTransaction();
                mainInterface.closeDatabase();
            }
        }
        return res;
    }
    //#endregion

    //#region Cursor. Support Class Walls for Undo Redo Start
    public static class UndoRedoParamWall {
        /**
         * Snapshot of a wall for undo and redo. Points are copied into new PointPredictive
         * objects, width is stored divided by the zone scale, and joins are recorded by idWall
         * rather than by Wall reference, so later edits to the live walls leave the snapshot
         * unchanged.
         */
        final PointPredictive end;
        final PointPredictive start;
        double bend;
        int idWall;
        long idDb;
        float width;
        int openDirection;
        int idMaterial;
        WallMaterials.Material material;
        WallType type;
        String name;
        boolean isJoinStart;
        boolean isJoinEnd;
        boolean isDel;
        boolean isWallDB;

        MarkerEnum markerUnjoin = MarkerEnum.NOMARKER;
        ArrayList<UndoRedoParamWall> linkObjects = new ArrayList<>();

        /**
         * Empty snapshot: start and end are the same PointPredictive object, and this is the state
         * isEmpty recognises.
         */
        public UndoRedoParamWall() {
            end = start = new PointPredictive();
            bend = 0;
            idWall = 0;
            idDb = 0;
            idMaterial = 0;
            material = null;
            type = WallType.NONE;
            width = 0f;
            openDirection = 0;
            isDel = false;
            isWallDB = false;
            isJoinEnd = false;
            isJoinStart = false;
        }

        public UndoRedoParamWall(Wall wall, boolean isWallDB) {
            this.name = wall.getName();
            this.start = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
            this.end = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
            this.bend = wall.getBend();
            this.idWall = wall.getIdWall();
            this.idDb = wall.getIdDB();
            this.idMaterial = wall.getIdMaterial();
            this.material = wall.getMaterial();
            // Width is kept unscaled; for example, width 40 at zone scale 20 gives 2.0.
            this.width = wall.getWidth() / wall.getScaleZone();
            this.type = wall.getType();
            // Only doors keep an open direction; every other type stores 0.
            this.openDirection = wall.getType() == WallType.DOOR ? wall.getOpenDirection() : 0;
            // A flag is true whenever a join list exists at that point, even if the list holds
            // only this wall. In that case an empty list is stored below.
            this.isJoinStart = wall.getJoinWalls().get(wall.getStartPoint()) != null;//проверка есть ли присоеденение стен из начальной точки
            this.isJoinEnd = wall.getJoinWalls().get(wall.getEndPoint()) != null;

            if (isJoinStart) {
                ArrayList<DataJoinWall> duplicate = new ArrayList<>();
                if (wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                    for (Wall item : wall.getJoinWalls().get(wall.getStartPoint())) {
                        if (item.getIdWall() == wall.getIdWall()) continue;
                        DataJoinWall new_item = new DataJoinWall();
                        new_item.idWall = item.getIdWall();
                        // For each other wall at this point, records whether its start or its end
                        // touches here, so the join can be rebuilt from ids alone.
                        new_item.isJoinStart = item.getStartPoint().equals(wall.getStartPoint());
                        new_item.isJoinEnd = item.getEndPoint().equals(wall.getStartPoint());
                        duplicate.add(new_item);
                    }
                }
                joinWalls.put(new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY()), duplicate);
            }
            if (isJoinEnd) {
                ArrayList<DataJoinWall> duplicate = new ArrayList<>();
                if (wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                    for (Wall item : wall.getJoinWalls().get(wall.getEndPoint())) {
                        if (item.getIdWall() == wall.getIdWall()) continue;
                        DataJoinWall new_item = new DataJoinWall();
                        new_item.idWall = item.getIdWall();
                        new_item.isJoinStart = item.getStartPoint().equals(wall.getEndPoint());
                        new_item.isJoinEnd = item.getEndPoint().equals(wall.getEndPoint());
                        duplicate.add(new_item);
                    }
                }
                joinWalls.put(new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY()), duplicate);
            }
            this.isWallDB = isWallDB;
            this.isDel = false;
        }

        public UndoRedoParamWall(Wall wall, boolean isWallDB, ArrayList<UndoRedoParamWall> linkObjects) {
            this(wall, isWallDB, linkObjects, MarkerEnum.NOMARKER);
        }

        public UndoRedoParamWall(Wall wall, boolean isWallDB, ArrayList<UndoRedoParamWall> linkObjects, MarkerEnum markerUnjoin) {
            this(wall, isWallDB);
            // The given list is stored by reference, not copied.
            this.linkObjects = linkObjects;
            this.markerUnjoin = markerUnjoin;
        }

        /**
         * Field initialisers run before any constructor body, wherever they appear in the class,
         * so this map exists by the time the constructor fills it.
         */
        Map<PointPredictive, ArrayList<DataJoinWall>> joinWalls = new HashMap<>();

        /**
         * An inner, non-static class, so each instance is tied to the snapshot that created it.
         */
        class DataJoinWall {
            int idWall;
            boolean isJoinStart;
            boolean isJoinEnd;
        }

        public WallMaterials.Material getMaterial() {
            return this.material;
        }

        /**
         * Checks the fields the default constructor sets; bend, name, material object and join
         * data are not checked.
         */
        public boolean isEmpty() {
            return this.idWall == 0 && this.idDb == 0 && this.start.equals(this.end) && this.type == WallType.NONE && this.width == 0f && this.idMaterial == 0;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares ids, both points, bend and width; type, material, name, flags and
            // joins are ignored.
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            UndoRedoParamWall paramWall = (UndoRedoParamWall) obj;
            return this.idWall == paramWall.idWall && this.idDb == paramWall.idDb && this.start.equals(paramWall.start)
                    && this.end.equals(paramWall.end) && this.bend == paramWall.bend && this.width == paramWall.width;
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals. idDb, bend and width are added in long or double
            // arithmetic and the sum is cast to int, so fractional parts of bend and width are
            // lost. Snapshots that are equal still get equal hashes.
            int result = 17;
            result = 31 * result + this.idWall;
            result = (int) (31 * result + this.idDb);
            result = 31 * result + this.start.hashCode();
            result = 31 * result + this.end.hashCode();
            result = (int) (31 * result + this.bend);
            result = (int) (31 * result + this.width);
            return result;
        }

        public boolean getIsJoinEnd() {
            return isJoinEnd;
        }

        public boolean getIsJoinStart() {
            return isJoinStart;
        }
    }
    //#endregion Cursor. Support Class Walls for Undo Redo End
}
