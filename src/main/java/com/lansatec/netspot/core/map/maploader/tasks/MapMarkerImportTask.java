/*
 * Reads one snapshot's scan points, and the Wi-Fi networks seen at each, from SQLite on a
 * background thread. It builds one marker per point and adds it to the map, then starts the map's
 * triangulation and polls until it ends. The query joins points with networks, so a point seen
 * with N networks yields N rows sharing its id. doInBackground groups runs of consecutive rows
 * with the same id, and addToData turns each row into a WiFiDetail. setStop and every failure path
 * set the shared volatile stop flag. onPostExecute reads that flag to decide whether listeners get
 * the start date or null.
 */
package com.lansatec.netspot.core.map.maploader.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;
import com.lansatec.predictive.Utils;
import app.enums.EnumUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class MapMarkerImportTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "MapMarkerImportTask";
    private Map mMap;
    private Gson mGson;

    private MapLoader.MapMarkerUpdateListener mListener;
    private MapLoader.LoadMarkersCompleteListener mLoadMarkersCompleteListener;
    /**
     * Handed back to the completion listener only when the import finished without being stopped.
     */
    Date mStart;
    Random r = new Random();
    /**
     * Bounds of the random amount addToData subtracts from each signal level.
     */
    double rangeMin = 0.0001;
    double rangeMax = 0.008;
    /**
     * Volatile because setStop can write it from another thread while the worker reads it on every
     * row.
     */
    private volatile boolean checkStopLocal;

    /**
     * Returns true as soon as any marker already on the map has a lat equal to this marker's lat.
     */
    private boolean alwaysFakeMarker(MarkerGson.Marker marker) {
        for (MarkerGson.Marker oldMarker : mMap.getMarkers()) {
            if (marker.lat == oldMarker.lat || marker.lat == oldMarker.lat) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Declared outside the try so the catch block can close whichever of them was opened.
        SQLiteDatabase oDB = null;
        Cursor oCursor = null;

        try {

            if (mMap != null) {

                oDB = DatabaseManager.getInstance().openDatabase();
                if (oDB != null) {


                    // Columns 0 to 3 are the point's id, x, y and time, and WlanNetworks.* starts
                    // at index 4, so addToData's fixed indexes 4 to 16 depend on that table's
                    // column order. SnapPathNum is found by name. Through the LEFT JOIN, a point
                    // with no networks still gives one row of null network columns, so it still
                    // becomes a marker, without details.
                    oCursor = oDB.rawQuery("SELECT ScanPoints._id, ScanPoints.x, ScanPoints.y, ScanPoints.time, WlanNetworks.*, ScanPoints.SnapPathNum from ScanPoints LEFT JOIN WlanNetworks on WlanNetworks.ScanPointId=ScanPoints._id where ScanPoints.SnapId=?", (new String[] {String.valueOf(mMap.getSnapshotsID())}));
                    // Read once, before the loop. It tells addToData whether a WiFiBand column can
                    // be read and whether the 6 GHz channel table may be used.
                    boolean wiFiBandExists = AppState.INSTANCE.getActivity().isWiFiBandExistsInDB();

                    // показываем прогресс
                    mMap.setProgressTotal(oCursor.getCount(), "вычитка маркеров из базы");

                    List<WiFiDetail> wiFiDetailArrayInPoint = null;
                    HashMap<String, WiFiDetail> wiFiDetailArrayInPointSet = new HashMap<>();
                    MarkerGson.Marker marker = null;
                    // Holds the id of the point whose rows are being collected, and 0 means none
                    // yet. The first row therefore opens a marker as long as its id is nonzero.
                    int current_mac = 0;
                    int progress = 0;
                    if (oCursor.moveToFirst()) {

                        do {

                            // Checked once per row, so a stop takes effect before the next row.
                            // The half-built marker is then dropped by the stop check after the
                            // loop.
                            if (checkStopLocal)
                                break;

                            progress++;

                            // Same id as the row before, so this is another network seen at the
                            // same point.
                            if (current_mac == oCursor.getInt(0)) {
                                // каждый Market детализируется списком обнаруженных точек доступа Networks
                                WiFiDetail wiFiDetail = addToData(oCursor, wiFiBandExists);
                                if (wiFiDetail != null) {
                                    // In point-map mode, details are keyed by BSSID, and a later
                                    // row with the same BSSID replaces the earlier one. Otherwise
                                    // every row is appended in cursor order.
                                    if (AppState.INSTANCE.getSettings().usesPointMaps())
                                        wiFiDetailArrayInPointSet.put(wiFiDetail.getBSSID(), wiFiDetail);
                                    else
                                        wiFiDetailArrayInPoint.add(wiFiDetail);
                                }

                            } else {
                                // если найден новый маркер
                                // обновим прогресс
                                String msg = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.loading_data);
                                // Progress moves only when a new point starts, and it shows the
                                // rows read so far.
                                mMap.setProgress(progress, msg);

                                // добавим собранные Networks для предыдущего маркера
                                if ((current_mac != 0) && (marker != null)) {
                                    if ((!AppState.INSTANCE.getSettings().usesPointMaps() && wiFiDetailArrayInPoint.size() > 0) || (AppState.INSTANCE.getSettings().usesPointMaps() && wiFiDetailArrayInPointSet != null && wiFiDetailArrayInPointSet.size() > 0)) {
                                        if (AppState.INSTANCE.getSettings().usesPointMaps()) {
                                            marker.WiFiDetailArrayInPointSet = wiFiDetailArrayInPointSet;
                                            // Every detail of one point was stamped from the same
                                            // ScanPoints.time column, so whichever entry the
                                            // HashMap yields first gives the same time. The
                                            // exception is a failed parse that fell back to the
                                            // current date.
                                            marker.timestamp = wiFiDetailArrayInPointSet.get(wiFiDetailArrayInPointSet.keySet().toArray()[0]).getTimestamp();

                                        } else {
                                            marker.WiFiDetailArrayInPoint = wiFiDetailArrayInPoint;
                                            marker.timestamp = wiFiDetailArrayInPoint.get(0).getTimestamp();

                                        }
                                    }

                                    mMap.addMarker(marker);
                                }

                                // создадим новый маркер

                                current_mac = oCursor.getInt(0);
                                marker = new MarkerGson.Marker();

                                // параметры WiFi сканов:
                                float PX_PER_CENTIMETER = mMap.getWidthPx() * mMap.getPx2centimeterRatio() / 100;
                                float PY_PER_CENTIMETER = mMap.getHeightPx() * mMap.getPx2centimeterRatio() / 100;
                                marker.markerID = current_mac;
                                float x = oCursor.getFloat(1);
                                float y = oCursor.getFloat(2);
                                marker.lon = x / PX_PER_CENTIMETER;
                                marker.lat = y / PY_PER_CENTIMETER;
                                marker.hasWiFiData = true;
                                // Looked up by name because it comes after WlanNetworks.*, so its
                                // index depends on that table's width.
                                int SnapPathNum = oCursor.getInt(oCursor.getColumnIndexOrThrow("SnapPathNum"));
                                marker.snapPathNum = SnapPathNum;

                                try {
                                    // A missing or unparseable time falls back to the moment of
                                    // import.
                                    marker.timestamp = Utils.getConvertStrToDate(oCursor.getString(3));
                                } catch (Exception e) {
                                    marker.timestamp = new Date();
                                }


                                // New containers for the new point. The old ones now belong to the
                                // marker just flushed, so reusing them would mix the two points'
                                // networks.
                                wiFiDetailArrayInPoint = new ArrayList<>();
                                wiFiDetailArrayInPointSet = new HashMap<>();
                                WiFiDetail wiFiDetail = addToData(oCursor, wiFiBandExists);
                                if (wiFiDetail != null) {
                                    if (AppState.INSTANCE.getSettings().usesPointMaps())
                                        wiFiDetailArrayInPointSet.put(wiFiDetail.getBSSID(), wiFiDetail);
                                    else
                                        wiFiDetailArrayInPoint.add(wiFiDetail);
                                }

                            }
                        } while (oCursor.moveToNext());

                    }

                    // The last point has no following row to trigger its flush, so it is added
                    // here under the same rules, unless the task was stopped.
                    if (!checkStopLocal) {
                        if (current_mac != 0 && marker != null) {
                            if ((!AppState.INSTANCE.getSettings().usesPointMaps() && wiFiDetailArrayInPoint.size() > 0) || (AppState.INSTANCE.getSettings().usesPointMaps() && wiFiDetailArrayInPointSet != null && wiFiDetailArrayInPointSet.size() > 0)) {
                                if (AppState.INSTANCE.getSettings().usesPointMaps()) {
                                    marker.WiFiDetailArrayInPointSet = wiFiDetailArrayInPointSet;
                                    marker.timestamp = wiFiDetailArrayInPointSet.get(wiFiDetailArrayInPointSet.keySet().toArray()[0]).getTimestamp();
                                } else {
                                    marker.WiFiDetailArrayInPoint = wiFiDetailArrayInPoint;
                                    marker.timestamp = wiFiDetailArrayInPoint.get(0).getTimestamp();
                                }
                            }

                            mMap.addMarker(marker);

                        }
                    }
                    // Closed here on the normal path, and in the catch block on failure.
                    oCursor.close();

                    DatabaseManager.getInstance().closeDatabase();

                }
            }

            if (!checkStopLocal) {
                // A false result marks the task as stopped, so onPostExecute skips the marker
                // update and passes null to the completion listener.
                if (!mMap.setTriangulation("вычитали маркеры из базы", false)) {
                    checkStopLocal = true;
                    return null;


                }

                // дожидаемся окончания работы триангуляции
                while (mMap.areTriangulationInProccess()) {
                    // Blocks the worker, polling every 100 ms, so onPostExecute runs only after
                    // triangulation ends. The stop flag is not checked in this loop.
                    AppState.INSTANCE.getActivity().log("onLoadMarkersComplete waiting...");
                    SystemClock.sleep(100);
                }
            }

        } catch (Exception ex) {

            // Releases the cursor and the database on any exception. Setting the stop flag makes
            // the completion listener receive null.
            if (oCursor != null)
                oCursor.close();
            if (oDB != null)
                DatabaseManager.getInstance().closeDatabase();

            AppState.INSTANCE.getActivity().toastFromMainThread("Marker import exception: " + ex.getMessage());
            checkStopLocal = true;
        }
        return null;
    }

    /**
     * Returns null for a row whose SSID is null or blank, which includes the all-null row of a
     * point with no networks. It also returns null when any step of the conversion throws, after
     * printing the stack trace.
     */
    private WiFiDetail addToData(Cursor oCursor, boolean wiFiBandExists) {
        WiFiDetail wiFiDetail = null;
        String ssid = oCursor.getString(4);
        if (ssid != null && ssid.trim().length() != 0) {

            try {

                // Column 12 holds the width as an enum constant name. A null or unknown name makes
                // valueOf throw, which leaves 20 MHz.
                String s = oCursor.getString(12);
                WiFiWidth wifiWidth = WiFiWidth.MHZ_20;
                try {
                    wifiWidth = WiFiWidth.valueOf(s);
                } catch (Exception ex) {

                }


                Date timestamp;
                try {
                    // This is the point's ScanPoints.time, so all networks of one point share it.
                    timestamp = Utils.getConvertStrToDate(oCursor.getString(3));
                } catch (Exception e) {
                    timestamp = new Date();
                }
                double dbl = oCursor.getDouble(8);

                // Subtracts a random 0.0001 to 0.008 from the level. Example: -67.0 - 0.004 =
                // -67.004, which the int cast truncates to -67 (WiFiSignal holds whole dBm).
                double db = rangeMin + (rangeMax - rangeMin) * r.nextDouble();
                dbl = dbl - db;
                int signal = (int) dbl;
                // Used when the column is empty or not numeric. A parsed value is truncated to
                // int. (WiFiDetail holds no noise reading, so it is not passed on.)
                int noise = -96;


                s = oCursor.getString(9);

                if (s != null && s.trim().length() != 0) {


                    try {
                        noise = (int) Float.parseFloat(s);
                    } catch (NumberFormatException ex) {

                    }


                }
                // Without a WiFiBand column, every network is read as 2.4 GHz. GHZ2 is also the
                // default handed to enumAt.
                int iWiFiBand = WiFiBand.GHZ2.ordinal();
                if (wiFiBandExists) {
                    iWiFiBand = oCursor.getInt(oCursor.getColumnIndexOrThrow("WiFiBand"));
                }

                WiFiBand wiFiBand = (WiFiBand) EnumUtils.enumAt(WiFiBand.class, iWiFiBand, WiFiBand.GHZ2);
                int iChannel = oCursor.getInt(10);
                // A stored channel of 0 is replaced by 1 before the frequency lookup, and the
                // second channel is treated the same way.
                if (iChannel == 0)
                    iChannel = 1;
                int iChannel2 = oCursor.getInt(11);
                if (iChannel2 == 0)
                    iChannel2 = 1;

                // The 6 GHz table is used only when the band column exists and reads GHZ6.
                // Otherwise the general table is used. A failed lookup lands in the catch block,
                // and the row is dropped.
                int iFrequency = wiFiBandExists ? (wiFiBand == WiFiBand.GHZ6 ? AppState.INSTANCE.getActivity().channelMap6Ghz.get(iChannel) : AppState.INSTANCE.getActivity().channelMap.get(iChannel)) : AppState.INSTANCE.getActivity().channelMap.get(iChannel);

                int iFrequency2 = wiFiBandExists ? (wiFiBand == WiFiBand.GHZ6 ? AppState.INSTANCE.getActivity().channelMap6Ghz.get(iChannel2) : AppState.INSTANCE.getActivity().channelMap.get(iChannel2)) : AppState.INSTANCE.getActivity().channelMap.get(iChannel2);

                String BSSID = oCursor.getString(16);
                // Column 4 only decides whether the row is used at all. The SSID given to
                // WiFiDetail comes from column 7 through maskSsid, and the BSSID comes from column
                // 16.
                wiFiDetail = new WiFiDetail(MiscUtils.maskSsid(oCursor.getString(7)), oCursor.getString(6), BSSID, new WiFiSignal(iFrequency, iFrequency2, wifiWidth, signal), com.lansatec.netspot.wifi.model.WiFiAdditional.EMPTY, timestamp, false);


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return wiFiDetail;
    }

    /**
     * Only sets the flag. The worker notices it at the next row or before triangulation starts,
     * but not during the wait loop.
     */
    public void setStop() {
        if (!checkStopLocal)
            checkStopLocal = true;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (!checkStopLocal) {
            if (mListener != null) {
                mListener.onMapMarkerUpdate();
            }
        }
        if (mLoadMarkersCompleteListener != null) {
            if (!checkStopLocal) {

                mLoadMarkersCompleteListener.onLoadMarkersComplete(mStart);
            } else
                mLoadMarkersCompleteListener.onLoadMarkersComplete(null);
        }

    }

    public MapMarkerImportTask(MapLoader.MapMarkerUpdateListener mapMarkerUpdateListener, MapLoader.LoadMarkersCompleteListener loadMarkersCompleteListener, Map map, Gson gson, Date start) {
        mListener = mapMarkerUpdateListener;
        mLoadMarkersCompleteListener = loadMarkersCompleteListener;
        mMap = map;
        mGson = gson;
        mStart = start;
        checkStopLocal = false;
    }
}
