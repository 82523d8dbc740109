/*
 * Saves a floor plan's walls, their shared end points and router scan results to SQLite, and can
 * delete them again, using a database and view callbacks from a host object. Each public method
 * fetches the database from the host, runs all its writes in one transaction, ends that
 * transaction in a finally block, calls resetView() once the database was obtained, and reports
 * success as a boolean. The private helpers use the shared database field and expect the public
 * caller to have set it and opened the transaction. saveWalls and saveRouter record in-memory ids
 * before writing and put them back if the transaction is not committed, so objects do not keep row
 * ids that were rolled back. WallSnapshot is a separate value copy of one wall's geometry,
 * material and neighbour links.
 */
package com.lansatec.predictive;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

public class WallPlanDatabase {

    // Поле для хранения экземпляра PlanHost для взаимодействия с хостом плана
    // Инициализируется конструктором и используется для доступа к методам PlanHost,
    // таким как resetView(), getDatabase() и updateLayout().
    PredictiveLoader.PlanHost mainInterface;

    /**
     * Static, so it is shared by every instance. saveWalls sets it to the name of the wall being
     * written, or to a text naming the missing host. On failure, saveWalls prefixes the current
     * value with "SaveData" and appends the exception message, so the text names the wall that
     * failed.
     */
    static String statusMessage = "";

    /**
     * The host may be null. Each public method then returns false before touching any database.
     */
    public WallPlanDatabase(PredictiveLoader.PlanHost inMainInterface) {
        mainInterface = inMainInterface;
    }

    /**
     * True when item already has a row (dbId not 0) and has a different unique id from tWall.
     * Example: tWall id 5 and item id 7 with dbId 12 gives true. Any item with id 5 gives false
     * whatever its dbId.
     */
    public static boolean isSavedInOtherZone(WallSegment tWall, WallSegment item) {
        return (item.getDbId() != 0 && item.getUniqueId() != tWall.getUniqueId());
    }

    /**
     * Deletes one Routers row for each non-null scan result, using the result's timestamp as the
     * row _id, since writeRouters stores the inserted row id there. It needs database set and a
     * transaction already open by the caller. In-memory timestamps are left unchanged.
     */
    private void removeRouterRows(RouterInfo router, final long snapShotId) {
        if (router != null) {
            ArrayList<RouterInfo.ScanResult> results = router.getScanResults();
            for (RouterInfo.ScanResult item : results) {
                if (item == null) continue;
                database.delete("Routers", "_id = ?", new String[]{String.valueOf(item.getTimestamp())});
            }
        }
    }

    // Текущая база данных SQLiteDatabase
    // Используется во всех методах для работы в транзакции,
    // чтобы обеспечить целостность данных при операциях с роутерами и стенами.
    private SQLiteDatabase database = null;

    // Scan results given a new row id in the current transaction, reset to 0 if it is rolled
    // back.
    private final ArrayList<RouterInfo.ScanResult> insertedResults = new ArrayList<>();

    /**
     * Records the wall's row and point ids once, so that a rolled-back save can put them back.
     */
    private static void keepIds(Map<WallSegment, long[]> saved, WallSegment w) {
        // Keyed by object identity through the IdentityHashMap passed in. Only the first call for
        // a wall is stored, so a wall reached both directly and as a neighbour is recorded once.
        // saveWalls makes every call before its transaction starts, so each stored triple holds
        // pre-save values.
        if (w != null && !saved.containsKey(w)) {
            saved.put(w, new long[]{w.getDbId(), w.getStartPointId(), w.getEndPointId()});
        }
    }

    /**
     * Chooses the point row id for the start or end of a wall that has no row yet. With no joined
     * walls at that point, it inserts a new point whose coordinates are divided by the scale (x
     * 300 at scale 2 is stored as 150). With joined walls, it reuses the point id of the first
     * neighbour that already has a row and is a different wall. If no neighbour qualifies, or the
     * wall is null, it returns 0.
     */
    private long getConnectedPointId(final WallSegment in_wall, final long inSnapShotId, final float inDiagramScale,
                                     final boolean inStartPoint) {
        if (in_wall != null) {
            Point3 tPoint = (inStartPoint) ? in_wall.getStart() : in_wall.getEnd();
            // The lookup depends on Point3 equals and hashCode, so the key must equal the wall's
            // current end point.
            ArrayList<WallSegment> joinedWalls = in_wall.getJoinedWalls().get(tPoint);
            if (joinedWalls == null) {
                return insertPoint((tPoint.getX() / inDiagramScale), (tPoint.getY() / inDiagramScale), inSnapShotId);
            } else {
                Optional<WallSegment> tExcludedWall = joinedWalls.stream()
                        .filter(joinedWall -> isSavedInOtherZone(in_wall, joinedWall))
                        .findFirst();

                if (tExcludedWall.isPresent()) {
                    WallSegment tWall = tExcludedWall.get();

                    // Takes the neighbour's start id when its start is this point, and otherwise
                    // its end id.
                    if (tWall.getStart().equals(tPoint)) {
                        return tWall.getStartPointId();
                    } else {
                        return tWall.getEndPointId();
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Writes one Routers row for each non-null scan result. The router-level values (name, label,
     * position, angle) are repeated in every row. Column names do not follow the getter names; for
     * example, BSSID receives getNetworkName() and SSID receives getEncryption(). Any code that
     * reads these rows has to use the same mapping.
     */
    private void writeRouters(final RouterInfo router, final long snapShotId) {
        if (router != null) {
            ContentValues values;
            ArrayList<RouterInfo.ScanResult> results = router.getScanResults();
            for (RouterInfo.ScanResult item : results) {
                if (item == null) continue;
                values = new ContentValues();
                values.put("SnapId", snapShotId);
                values.put("Model", router.getChannel());
                values.put("Alias", router.getName());
                values.put("Description", router.getLabel());
                values.put("Channel", item.getChannelNumber());
                values.put("Mode", item.getBssid());
                values.put("X", router.getDiagramXUnscaled());
                values.put("Y", router.getDiagramYUnscaled());
                values.put("isChecked", item.isHidden() ? 1 : 0);
                values.put("DirectionType", router.getStrength());
                values.put("DirectionAngle", router.getAngle());
                values.put("WiFiBand", item.getBandIndex());
                values.put("BSSID", item.getNetworkName());
                values.put("SSID", item.getEncryption());
                values.put("SecurityMode", item.getCapabilities());
                values.put("TransmitPower", item.getSignalLevel());
                values.put("ChannelWidth", item.getVendorName());
                values.put("ChannelCenter", item.getOrder());

                // A timestamp of 0 means the result has no row yet. The new row id is stored in
                // the timestamp, and the result is added to insertedResults so that saveRouter can
                // set it back to 0 if the transaction is rolled back. Any other timestamp is
                // treated as an existing row id and updated.
                if (item.getTimestamp() == 0) {
                    long insertedId = database.insertOrThrow("Routers", null, values);
                    item.setTimestamp(insertedId);
                    insertedResults.add(item);
                    // hideMenu() is called only when the insert returns row id 1.
                    if (insertedId == 1 && mainInterface != null)
                        mainInterface.hideMenu();
                } else
                    database.update("Routers", values, "_id = ?", new String[]{String.valueOf(item.getTimestamp())});
            }
        }
    }

    /**
     * Inserts the wall's row if dbId is 0, stores the new id on the wall and returns it. Otherwise
     * it updates the row and returns the existing id. A null wall returns 0. It writes whatever
     * point ids the wall holds at that moment, so callers set those ids first.
     */
    private long saveWall(final WallSegment in_wall, final long inSnapShotId, final float inDiagramScale) {
        if (in_wall != null) {
            ContentValues values = new ContentValues();

            values.put("ZoneId", inSnapShotId);

            values.remove("X");
            values.remove("Y");

            values.put("StartPointId", in_wall.getStartPointId());
            values.put("EndPointId", in_wall.getEndPointId());
            // The same scaled width goes to both StartWidth and EndWidth, rounded to 4 places;
            // width 25 at scale 2 gives 12.5.
            values.put("StartWidth", GeometryUtils.roundTo(in_wall.getWidth() / inDiagramScale, 4));
            values.put("EndWidth", GeometryUtils.roundTo(in_wall.getWidth() / inDiagramScale, 4));
            values.put("Name", in_wall.getName());
            values.put("Description", in_wall.getDescription());
            values.put("Material", in_wall.getMaterialId());
            // A wall with no material stores 0 for both Absorption and Reflection.
            values.put("Absorption", (in_wall.getMaterial() != null) ? in_wall.getMaterial().Absorption : 0);
            values.put("Reflection", (in_wall.getMaterial() != null) ? in_wall.getMaterial().Reflection : 0);
            // getType() must not be null. The resulting exception would reach saveWalls' catch and
            // roll the whole save back.
            values.put("Type", in_wall.getType().getCode());
            values.put("OpenDirection", in_wall.getOpenDirection());
            values.put("CurveAngle", GeometryUtils.toDegrees(in_wall.getCurveAngle()));

            if (in_wall.getDbId() == 0) {
                long insertedId = database.insertOrThrow("Walls", null, values);
                in_wall.setDbId(insertedId);
                // updateLayout() is called only when the insert returns row id 1.
                if (insertedId == 1 && mainInterface != null)
                    mainInterface.updateLayout();
                return insertedId;
            } else {
                database.update("Walls", values, "_id = ?", new String[]{String.valueOf(in_wall.getDbId())});
            }

            return in_wall.getDbId();
        }

        return 0;
    }

    /*
    savePoint — вставка новой точки или обновление существующей. Возвращает ее ID.
        double (координата X), double (координата Y), long (ZoneID), long (ID точки для обновления/0 если новая)
    */
    private long insertPoint(final double x, final double y, final long inSnapShotId) {
        // An id of 0 always makes savePoint insert a new row.
        return savePoint(x, y, inSnapShotId, 0);
    }

    /**
     * With id 0 it inserts a point and returns the new row id. Otherwise it updates that row and
     * returns the same id, even if no row had that id.
     */
    private long savePoint(final double x, final double y, final long inSnapShotId, final long id) {
        ContentValues values = new ContentValues();

        values.put("ZoneId", inSnapShotId);
        values.put("X", x);
        values.put("Y", y);

        if (id == 0) return database.insertOrThrow("WallsPoints", null, values);
        else {
            database.update("WallsPoints", values, "_id = ?", new String[]{String.valueOf(id)});
            return id;
        }
    }

    // Метод для deleteRouter, wrapper
    public boolean deleteRouter(RouterInfo router, final long snapShotId) {
        if (mainInterface == null || router == null) return false;

        boolean success = false;

        try {
            // Reassigned on each call, because the private helpers read this field rather than a
            // parameter.
            database = mainInterface.getDatabase();

            if (database != null) {
                database.beginTransaction();

                removeRouterRows(router, snapShotId);

                // Marking success before endTransaction commits. If anything throws earlier, the
                // finally block ends the transaction without this mark, and Android's
                // SQLiteDatabase then rolls it back.
                database.setTransactionSuccessful();
                database.endTransaction();

                success = true;
            }
        } catch (SQLException e) {
            Log.e("deleteRouterFromDB", e.getMessage());
        } catch (Exception e) {
            Log.e("deleteRouterFromDB", e.getMessage());
        } finally {
            if (database != null) {
                if (database.inTransaction()) database.endTransaction();

                // Runs whether the delete succeeded or not, as long as a database was obtained.
                mainInterface.resetView();
            }
        }

        return success;
    }

    /**
     * The raw list is cast to WallSegment per element. An element of another type throws
     * ClassCastException, which the generic catch logs, and the delete is rolled back.
     */
    public boolean deleteWalls(ArrayList rFigures, int rZoneID) {
        if (mainInterface == null || rFigures == null || rFigures.isEmpty())
            return false;

        boolean success = false;

        try {
            database = mainInterface.getDatabase();

            if (database != null) {
                database.beginTransaction();

                // Walls with dbId 0 have no row, so nothing is deleted for them.
                for (WallSegment item : (ArrayList<WallSegment>) rFigures)
                    if (item.getDbId() != 0) {
                        // 1. Удаляем стену
                        database.delete("Walls", "_id=?", new String[]{String.valueOf(item.getDbId())});
                    }

                // 3. Удаляем только те точки, которые БОЛЬШЕ НЕ используются
                // ни одной из оставшихся стен в этой Зоне
                String cleanOrphanPoints = "DELETE FROM WallsPoints " +
                        "WHERE WallsPoints.ZoneId = " + rZoneID + " " +
                        "AND NOT EXISTS (" +
                        "SELECT StartPointId FROM Walls w " +
                        "WHERE w.ZoneId = WallsPoints.ZoneId " +
                        " AND (WallsPoints._id = w.StartPointId OR WallsPoints._id = w.EndPointId)" +
                        ")";

                // Removes points of zone rZoneID that no remaining wall of the same zone uses as
                // start or end. Example: with walls A(p1,p2) and B(p2,p3), deleting A removes p1
                // but keeps p2, because B still references it.
                database.execSQL(cleanOrphanPoints);

                database.setTransactionSuccessful();
                database.endTransaction();

                // 2. Обнуляем связи в выбранном элементе. Only after the commit, so a rolled-back
                // delete leaves the walls' ids in place.
                for (WallSegment item : (ArrayList<WallSegment>) rFigures)
                    if (item.getDbId() != 0) {
                        // Reached only after a successful commit. Cleared ids make a later
                        // saveWalls insert the wall and its points again.
                        item.setDbId(0);
                        item.setStartPointId(0);
                        item.setEndPointId(0);
                    }
                success = true;
            }
        } catch (SQLException e) {
            Log.e("SaveData", e.getMessage());
        } catch (Exception e) {
            Log.e("SaveData", e.getMessage());
        } finally {
            if (database != null) {
                if (database.inTransaction()) database.endTransaction();

                mainInterface.resetView();
            }
        }

        return success;
    }

    public boolean saveRouter(RouterInfo router, final long snapShotId) {
        if (mainInterface == null || router == null) return false;

        boolean success = false;

        try {
            database = mainInterface.getDatabase();

            if (database != null) {
                database.beginTransaction();

                // Cleared before writing so it lists only results inserted in this transaction.
                insertedResults.clear();
                writeRouters(router, snapShotId);

                database.setTransactionSuccessful();
                database.endTransaction();

                success = true;
            }
        } catch (SQLException e) {
            Log.e("SaveData", e.getMessage());
        } catch (Exception e) {
            Log.e("SaveData", e.getMessage());
        } finally {
            if (database != null) {
                if (database.inTransaction()) database.endTransaction();

                mainInterface.resetView();
            }
        }

        // On failure, the row ids stored in timestamps were rolled back, so they are reset to 0.
        // Without this, a retry would take the update branch for rows that do not exist.
        if (!success) for (RouterInfo.ScanResult item : insertedResults) item.setTimestamp(0);
        // Emptied so the list does not keep scan results between calls.
        insertedResults.clear();

        return success;
    }

    public boolean saveWalls(final ArrayList<WallSegment> inWalls, final long inSnapShotId, final float inDiagramScale) {
        // Only this early return writes statusMessage. An empty or null list returns false and
        // leaves the message as it was.
        if (mainInterface == null) {
            statusMessage = " mainInterface == null ";
            return false;
        }
        if (inWalls == null || inWalls.isEmpty()) return false;

        boolean success = false;
        // Identity keys keep separate entries for walls even if WallSegment defines equals. Each
        // value holds dbId, start point id and end point id.
        Map<WallSegment, long[]> savedIds = new IdentityHashMap<>();

        try {
            database = mainInterface.getDatabase();

            if (database != null) {
                // Neighbours are recorded too, because the loop below can change their point ids
                // and give them row ids.
                for (WallSegment tWall : inWalls) {
                    keepIds(savedIds, tWall);
                    for (ArrayList<WallSegment> joined : tWall.getJoinedWalls().values())
                        for (WallSegment item : joined) keepIds(savedIds, item);
                }
                database.beginTransaction();

                for (WallSegment tWall : inWalls) {
                    // Set before any write, so a failure message names the wall being processed.
                    statusMessage = tWall.getName();

                    if (tWall.getDbId() == 0) {
                        // Новая стена: точки берутся у уже сохранённых соседних стен или создаются заново
                        final long tStartPointId;
                        final long tEndPointId;

                        // A new wall reuses its neighbours' points only when it has joined walls
                        // and at least one of its point ids is already nonzero. Otherwise two new
                        // point rows are inserted; for example, a new wall with no joins always
                        // gets two fresh points.
                        if(!tWall.getJoinedWalls().isEmpty() && (tWall.getStartPointId() != 0L || tWall.getEndPointId() != 0L)) {
                            tStartPointId = getConnectedPointId(tWall, inSnapShotId, inDiagramScale, true);
                            tEndPointId = getConnectedPointId(tWall, inSnapShotId, inDiagramScale, false);
                        }
                        else{
                            tStartPointId = insertPoint((tWall.getStart().getX() / inDiagramScale),
                                    (tWall.getStart().getY() / inDiagramScale), inSnapShotId);
                            tEndPointId = insertPoint((tWall.getEnd().getX() / inDiagramScale),
                                    (tWall.getEnd().getY() / inDiagramScale), inSnapShotId);
                        }

                        tWall.setStartPointId(tStartPointId);
                        tWall.setEndPointId(tEndPointId);
                    } else {
                        // Стена уже в базе: обновляем координаты её точек
                        long tSatartPointId = tWall.getStartPointId();
                        // For a wall that already has a row, its point rows are updated with the
                        // current scaled coordinates. A point id of 0 here makes savePoint insert
                        // a new row instead.
                        tWall.setStartPointId(savePoint((tWall.getStart().getX() / inDiagramScale), (tWall.getStart().getY() / inDiagramScale), inSnapShotId, tSatartPointId));

                        long tEndPointId = tWall.getEndPointId();
                        tWall.setEndPointId(savePoint((tWall.getEnd().getX() / inDiagramScale), (tWall.getEnd().getY() / inDiagramScale), inSnapShotId, tEndPointId));
                    }

                    // The wall row and its neighbours are written only when both point ids are
                    // positive. If getConnectedPointId returned 0 for either end, this wall is
                    // skipped in this save.
                    if (tWall.getStartPointId() > 0 && tWall.getEndPointId() > 0) {
                        // Neighbours at the start point are skipped when their end connector view
                        // is GONE, or when they are this wall. A neighbour that shares the point
                        // takes this wall's start id, and its other end gets a new point if it had
                        // none. Example: tWall start id 10, and a neighbour whose end is that
                        // point with start id 0, ends up with end 10, a new start id, and its row
                        // written.
                        ArrayList<WallSegment> tJoinedWalls = tWall.getJoinedWalls().get(tWall.getStart());
                        if (tJoinedWalls != null) {
                            for (WallSegment item : tJoinedWalls) {
                                if(item.getEndConnector() != null) {
                                    if(item.getEndConnector().getVisibility() == View.GONE) continue;
                                }

                                if (item.getUniqueId() == tWall.getUniqueId()) continue;
                                if (item.getStart().equals(tWall.getStart())) {
                                    item.setStartPointId(tWall.getStartPointId());

                                    if (item.getEndPointId() == 0)
                                        item.setEndPointId(savePoint((item.getEnd().getX() / inDiagramScale),
                                                (item.getEnd().getY() / inDiagramScale), inSnapShotId, 0));
                                } else if (item.getEnd().equals(tWall.getStart())) {
                                    item.setEndPointId(tWall.getStartPointId());

                                    if (item.getStartPointId() == 0)
                                        item.setStartPointId(savePoint((item.getStart().getX() / inDiagramScale),
                                                (item.getStart().getY() / inDiagramScale), inSnapShotId, 0));
                                }

                                // Called even when the neighbour matches neither end check. A
                                // neighbour without a row gets inserted here.
                                saveWall(item, inSnapShotId, inDiagramScale);
                            }
                        }

                        // Same relinking for the neighbours at the end point, using this wall's
                        // end id.
                        tJoinedWalls = tWall.getJoinedWalls().get(tWall.getEnd());
                        if (tJoinedWalls != null) {
                            for (WallSegment item : tJoinedWalls) {
                                if(item.getEndConnector() != null) {
                                    if(item.getEndConnector().getVisibility() == View.GONE) continue;
                                }

                                if (item.getUniqueId() == tWall.getUniqueId()) continue;
                                if (item.getStart().equals(tWall.getEnd())) {
                                    item.setStartPointId(tWall.getEndPointId());

                                    if (item.getEndPointId() == 0)
                                        item.setEndPointId(savePoint((item.getEnd().getX() / inDiagramScale),
                                                (item.getEnd().getY() / inDiagramScale), inSnapShotId, 0));
                                } else if (item.getEnd().equals(tWall.getEnd())) {
                                    item.setEndPointId(tWall.getEndPointId());

                                    if (item.getStartPointId() == 0)
                                        item.setStartPointId(savePoint((item.getStart().getX() / inDiagramScale),
                                                (item.getStart().getY() / inDiagramScale), inSnapShotId, 0));
                                }

                                saveWall(item, inSnapShotId, inDiagramScale);
                            }
                        }

                        // Written after its neighbours, with the point ids fixed above.
                        saveWall(tWall, inSnapShotId, inDiagramScale);
                    }
                }

                // 3. Удаляем только те точки, которые БОЛЬШЕ НЕ используются
                // ни одной из оставшихся стен в этой Зоне
                String cleanOrphanPoints = "DELETE FROM WallsPoints " +
                        "WHERE WallsPoints.ZoneId = " + inSnapShotId + " " +
                        "AND NOT EXISTS (" +
                        "SELECT StartPointId FROM Walls w " +
                        "WHERE w.ZoneId = WallsPoints.ZoneId " +
                        " AND (WallsPoints._id = w.StartPointId OR WallsPoints._id = w.EndPointId)" +
                        ")";

                // Deletes points of this zone that no wall row of the zone references, using the
                // same rule as deleteWalls. This includes point rows created earlier in this call
                // that ended up referenced by no wall row.
                database.execSQL(cleanOrphanPoints);

                database.setTransactionSuccessful();
                database.endTransaction();
                success = true;
            }
        } catch (SQLException e) {
            Log.e("SaveData", e.getMessage());
            statusMessage = "SaveData " + statusMessage + " " + e.getMessage();
        } catch (Exception e) {
            Log.e("SaveData", e.getMessage());
            statusMessage = "SaveData " + statusMessage + " " + e.getMessage();
        } finally {
            if (database != null) {
                if (database.inTransaction()) database.endTransaction();

                mainInterface.resetView();
            }
        }

        // Restores dbId and both point ids for every wall and neighbour recorded before the
        // transaction, because all the row ids assigned during it were rolled back.
        if (!success) {
            for (Map.Entry<WallSegment, long[]> entry : savedIds.entrySet()) {
                entry.getKey().setDbId(entry.getValue()[0]);
                entry.getKey().setStartPointId(entry.getValue()[1]);
                entry.getKey().setEndPointId(entry.getValue()[2]);
            }
        }

        return success;
    }

    // Снимок состояния стены
    public static class WallSnapshot {
        String name;

        // Два основных поля снимка — координаты точек стены,
        // являются final (нельзя изменить после создания).
        final Point3 startPoint;
        final Point3 endPoint;
        double curveAngle;

        /**
         * Filled from the wall's getUniqueId(), which is also the id that NeighborInfo.wallIndex
         * refers to.
         */
        int zoneId;
        /**
         * The wall's row id at capture time; 0 for a wall with no row.
         */
        long wallId;

        int materialIndex;
        WallMaterials.Material material;
        /**
         * The wall's width divided by its own scale, so it does not depend on the zoom level;
         * width 30 at scale 3 stores 10.
         */
        float thickness;
        MaterialKinds type;
        int openDirection;

        /**
         * True when the joined-walls map has an entry for the start point, even if that entry
         * lists only the wall itself, which leaves the stored neighbour list empty.
         */
        boolean startNeighborsKnown;
        boolean endNeighborsKnown;

        // Говорит, выделена ли стена на плане в момент создания снимка
        boolean selected;
        boolean modified;

        MarkerType marker = MarkerType.NOMARKER;
        ArrayList pendingEdits = new ArrayList<>();

        // Снимок списка соседних стен (ArrayList<NeighborInfo>) по точкам стены
        Map<Point3, ArrayList<NeighborInfo>> neighborsByPoint = new HashMap();

        public boolean hasEndNeighbors() {
            return endNeighborsKnown;
        }

        public boolean hasStartNeighbors() {
            return startNeighborsKnown;
        }

        public WallMaterials.Material getMaterial() {
            return material;
        }

        /**
         * True only for a zero-length snapshot (start equals end) with no zone, no row, type NONE,
         * zero thickness and material index 0.
         */
        public boolean isEmpty() {
            return zoneId == 0 && wallId == 0 && startPoint.equals(endPoint) && type == MaterialKinds.NONE && thickness == 0.0f && materialIndex == 0;
        }

        public WallSnapshot(WallSegment tWall, boolean selected) {
            name = tWall.getName();

            // startPoint и endPoint, curveAngle, zoneId и wallId Копируются из полей WallSegment
            // массив со всеми Point3 — копии. Если их не сделать отдельного объекта
            // дальнейшие изменения wall мы получим и в снапшоте
            startPoint = new Point3(tWall.getStart().getX(), tWall.getStart().getY());
            endPoint = new Point3(tWall.getEnd().getX(), tWall.getEnd().getY());
            curveAngle = tWall.getCurveAngle();

            zoneId = tWall.getUniqueId();
            wallId = tWall.getDbId();

            materialIndex = tWall.getMaterialId();
            material = tWall.getMaterial();
            thickness = tWall.getWidth() / tWall.getScale();
            type = tWall.getType();
            // The open direction is kept only for DOOR walls; every other type stores 0.
            openDirection = tWall.getType() == MaterialKinds.DOOR ? tWall.getOpenDirection() : 0;

            // Флаги true, если в getJoinedWalls() есть запись о соседях
            // в начальной или конечной точке стены
            startNeighborsKnown = tWall.getJoinedWalls().get(tWall.getStart()) != null;
            endNeighborsKnown = tWall.getJoinedWalls().get(tWall.getEnd()) != null;

            if (startNeighborsKnown) {
                // Запоминаем соседей на начале текущей стены
                ArrayList<NeighborInfo> neighborsList = new ArrayList();

                if (tWall.getJoinedWalls().get(tWall.getStart()) != null) {
                    // У каждого соседа проверяется, стоит ли на начале текущей стены его начало или конец
                    for (WallSegment item : tWall.getJoinedWalls().get(tWall.getStart())) {
                        // The wall can be listed among its own joins, so it is left out of the
                        // neighbour list.
                        if (item.getUniqueId() == tWall.getUniqueId()) continue;

                        NeighborInfo nb = new NeighborInfo();
                        nb.wallIndex = item.getUniqueId();
                        // Both flags are false for a listed neighbour whose start and end both
                        // differ from this point.
                        nb.sharesStartPoint = item.getStart().equals(tWall.getStart());
                        nb.sharesEndPoint = item.getEnd().equals(tWall.getStart());

                        neighborsList.add(nb);
                    }
                }

                // The key is a copy of the point, so it stays the same even if the wall's point
                // object changes later.
                neighborsByPoint.put(new Point3(tWall.getStart().getX(), tWall.getStart().getY()), neighborsList);
            }

            if (endNeighborsKnown) {
                // Запоминаем соседей на конце текущей стены
                ArrayList<NeighborInfo> neighborsList = new ArrayList();

                if (tWall.getJoinedWalls().get(tWall.getEnd()) != null) {
                    // Тоже самое для конца текущей стены
                    for (WallSegment item : tWall.getJoinedWalls().get(tWall.getEnd())) {
                        if (item.getUniqueId() == tWall.getUniqueId()) continue;

                        NeighborInfo nb = new NeighborInfo();
                        nb.wallIndex = item.getUniqueId();
                        nb.sharesStartPoint = item.getStart().equals(tWall.getEnd());
                        nb.sharesEndPoint = item.getEnd().equals(tWall.getEnd());

                        neighborsList.add(nb);
                    }
                }

                neighborsByPoint.put(new Point3(tWall.getEnd().getX(), tWall.getEnd().getY()), neighborsList);
            }

            this.selected = selected;
            modified = false;
        }

        /**
         * Compares only zone id, row id, both points, curve angle and thickness, with exact ==.
         * Snapshots that differ only in name, material, type, door direction or selection are
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            // 1. Если это один и тот же объект
            if (this == o) return true;

            // 2. Проверка на null и принадлежность классу
            if (o == null || getClass() != o.getClass()) return false;

            // 3. Приведение типа
            WallSnapshot other = (WallSnapshot) o;

            // 4. Логика сравнения (сначала простые поля, потом объекты)
            return  (this.zoneId == other.zoneId &&
                    this.wallId == other.wallId &&
                    this.startPoint.equals(other.startPoint) &&
                    this.endPoint.equals(other.endPoint) &&
                    this.curveAngle == other.curveAngle &&
                    this.thickness == other.thickness);
        }

        /**
         * Built from the same fields as equals, so equal snapshots get equal hashes. wallId is cut
         * to int, and each floating-point step is truncated; with result 100 and curveAngle 0.7,
         * (int)(3100.7) gives 3100.
         */
        @Override
        public int hashCode() {
            // Используем простые числа (17, 31) для лучшего распределения
            int result = 17;
            result = 31 * result + zoneId;
            result = 31 * result + (int) wallId;
            result = 31 * result + startPoint.hashCode();
            result = 31 * result + endPoint.hashCode();
            result = (int) (31 * result + curveAngle);
            result = (int) (31 * result + thickness);
            return result;
        }

        /**
         * A non-static inner class, so each instance holds a reference to its snapshot. wallIndex
         * stores the neighbour's unique id.
         */
        class NeighborInfo {
            int wallIndex;

            boolean sharesStartPoint; // на каком конце id соседа
            boolean sharesEndPoint;
        }
    }
}
