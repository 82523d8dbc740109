/*
 * Creates the SQLite schema for one database file: either a speedtest results store, or a project
 * store whose tables differ between survey and predictive projects. The constructor picks the file
 * path and records the survey flag. SQLiteOpenHelper runs onCreate only when a new file is first
 * opened through getWritableDatabase or getReadableDatabase, so the flag is set by then. onCreate
 * picks its branch from the file name, and some column sets also depend on the activity's no-GUID
 * setting as it reads at that moment.
 */
package com.lansatec.netspot.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.NetSpotHelper;
import com.lansatec.netspot.core.map.maploader.MapLoader;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Files created here are stamped with this version. SQLiteOpenHelper compares the stored
     * version against it on every open.
     */
    private static final int DATABASE_VERSION = 1;

    final String LOG_TAG = "netspotLogs";
    /**
     * Chooses the schema variant: true builds SurveyData with scan tables, false builds
     * PredictiveData with walls and routers. It only takes effect when onCreate runs for a new
     * file.
     */
    private boolean mCreateSurveyDB;

    /**
     * A project database lives at DEFAULT_APP_DIR_PATH + netspotProjectDir + separator +
     * "database.db3". When isNetspotProject is false, netspotProjectDir is ignored and the single
     * speedtest file is used.
     */
    public DBHelper(String netspotProjectDir, boolean isNetspotProject, boolean createSurveyDB) {
        // DB Create
        super(
                NetSpotHelper.getAppContext(),
                isNetspotProject ? MapLoader.DEFAULT_APP_DIR_PATH + netspotProjectDir + File.separator + "database.db3" :
                        MapLoader.DEFAULT_SPEEDTEST_DIR_PATH + File.separator + "speedtest.db3",
                null,
                DATABASE_VERSION);

        // Assigned after super() because nothing may run before it. This is safe because
        // SQLiteOpenHelper does not open the file, or call onCreate, inside its constructor.
        mCreateSurveyDB = createSurveyDB;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The branch is picked from the file name, not a field. For example, ".../speedtest.db3"
        // gives "speedtest.db3" and the Results table. Every other name, such as database.db3,
        // gets the project schema.
        String path = db.getPath();
        String result = path.substring(path.lastIndexOf("/") + 1);

        if (result.equals("speedtest.db3")) {

            // One row per speed test. start defaults to the insert time, and speeds are stored as
            // REAL while most other fields are text.
            String speedtestTable = "CREATE TABLE IF NOT EXISTS Results"
                    + " ( "
                    + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + " start DATETIME DEFAULT CURRENT_TIMESTAMP, "
                    + " server TEXT, "
                    + " ping TEXT, "
                    + " localIP TEXT, "
                    + " localTown TEXT, "
                    + " remoteCoutry TEXT, "
                    + " remoteTown TEXT, "
                    + " downSpeed REAL, "
                    + " upSpeed REAL, "
                    + " isp TEXT, "
                    + " ispRating TEXT, "
                    + " AP TEXT"
                    + ")";
            db.execSQL(speedtestTable);

        } else {
            // Builds the project header table, named after the variant. TimeModified has no
            // trailing comma, so the last fragment must supply either the bare ")" or ",
            // ProjectGuid TEXT)". With the no-GUID setting on, the result ends "TimeModified
            // DATETIME DEFAULT CURRENT_TIMESTAMP )".
            String createProjTable = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS ")
                    .append(mCreateSurveyDB ? "SurveyData" : "PredictiveData")
                    .append(" ( ")
                    .append(" _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                    .append(" Name TEXT, ")
                    .append(" Description TEXT, ")
                    .append(" Version INTEGER, ")
                    .append(" Author TEXT, ")
                    .append(" OS TEXT, ")
                    .append(" AppVersion TEXT, ")
                    .append(" TimeCreated DATETIME DEFAULT CURRENT_TIMESTAMP, ")
                    .append(" TimeModified DATETIME DEFAULT CURRENT_TIMESTAMP ")
                    .append(AppState.INSTANCE.getActivity().isNoGUIDVersion() ? ")" : ", ProjectGuid TEXT)")
                    .toString();
            // Files created under different no-GUID settings end up with different column sets.
            // Code that reads the GUID columns needs the same setting that was in force when the
            // file was made.
            db.execSQL(createProjTable);

            // Maps keep the uploaded map image in the Data BLOB, along with its original and PNG
            // names.
            String createMapsTable = "CREATE TABLE IF NOT EXISTS Maps"
                    + " ( "
                    + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + " OriginalName TEXT, "
                    + " PngName TEXT, "
                    + " Data BLOB "
                    + ")";
            db.execSQL(createMapsTable);

            // Each zone points at one map and at its owning project row, using SurveyId or
            // PredictiveId to match the variant. ScanDiameterCm exists only in survey files. Every
            // optional fragment ends in a comma or is empty, so the CONSTRAINT clauses that follow
            // always stay well formed.
            String createZonesTable = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS Zones")
                    .append(" ( ")
                    .append(" _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                    .append(" Name TEXT, ")
                    .append(" MapId INTEGER, ")
                    .append(" Scale REAL, ")
                    .append(" Description TEXT, ")
                    .append(mCreateSurveyDB ? " ScanDiameterCm REAL, " : "")
                    .append(" ")
                    .append(mCreateSurveyDB ? "SurveyId" : "PredictiveId")
                    .append(" INTEGER, ")
                    .append(AppState.INSTANCE.getActivity().isNoGUIDVersion() ? "" : " ZoneGuid TEXT, ")
                    .append(AppState.INSTANCE.getActivity().isNoGUIDVersion() ? "" : " MapGuid TEXT, ")
                    .append(" CONSTRAINT fk_Maps FOREIGN KEY (MapId) REFERENCES Maps(_id) ON DELETE CASCADE, ")
                    .append(" CONSTRAINT fk_SurveyData FOREIGN KEY (")
                    .append(mCreateSurveyDB ? "SurveyId" : "PredictiveId")
                    .append(") REFERENCES ")
                    .append(mCreateSurveyDB ? "SurveyData" : "PredictiveData")
                    .append("(_id) ON DELETE CASCADE ")
                    .append(")")
                    .toString();
            db.execSQL(createZonesTable);

            // Snapshots belong to a zone. Only predictive files get a TimeModified column, and the
            // survey branch contributes only a space. Deleting a zone cascades to its snapshots
            // and from there to every table keyed by SnapId.
            String createSnapshotsTable = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS Snapshots")
                    .append(" ( ")
                    .append(" _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
                    .append(" ZoneId INTEGER, ")
                    .append(" Name TEXT, ")
                    .append(" Description TEXT, ")
                    .append(" Merged INTEGER, ")
                    .append(" Time DATETIME DEFAULT CURRENT_TIMESTAMP, ")
                    .append(mCreateSurveyDB ? " " : " TimeModified DATETIME DEFAULT CURRENT_TIMESTAMP, ")
                    .append(AppState.INSTANCE.getActivity().isNoGUIDVersion() ? "" : " SnapshotGuid TEXT, ")
                    .append(" CONSTRAINT fk_Zones FOREIGN KEY (ZoneId) REFERENCES Zones(_id) ON DELETE CASCADE ")
                    .append(")")
                    .toString();
            db.execSQL(createSnapshotsTable);

            // GroupId is a plain column with no foreign key, so cascaded deletes of groups or
            // snapshots leave these rows untouched.
            String createGroupItemsTable = "CREATE TABLE IF NOT EXISTS GroupsItems"
                    + " ( "
                    + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + " BSSID TEXT, "
                    + " GroupId INTEGER "
                    + ")";
            db.execSQL(createGroupItemsTable);

            // Each snapshot can own any number of named groups, and the group members are stored
            // in GroupsItems.
            String createGroupsTable = "CREATE TABLE IF NOT EXISTS Groups"
                    + " ( "
                    + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + " GroupName TEXT, "
                    + " SnapId INTEGER, "
                    + " CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE "
                    + ")";
            db.execSQL(createGroupsTable);

            // Aliases map a BSSID to a display name within one snapshot.
            String createAliasesTable = "CREATE TABLE IF NOT EXISTS Aliases"
                    + " ( "
                    + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + " BSSID TEXT, "
                    + " Alias TEXT, "
                    + " SnapId INTEGER, "
                    + " CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE "
                    + ")";
            db.execSQL(createAliasesTable);


            // Only survey files get measurement tables. Predictive files get the wall and router
            // tables in the else branch instead.
            if (mCreateSurveyDB) {
                // Each scan point is a map position (x, y) inside a snapshot. SnapPathNum is
                // stored with the point, and Time defaults to the insert time.
                String scanPointsTable = "CREATE TABLE IF NOT EXISTS ScanPoints"
                        + " ( "
                        + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                        + " x REAL, "
                        + " y REAL, "
                        + " SnapId INTEGER, "
                        + " SnapPathNum INTEGER, "
                        + "  Time DATETIME DEFAULT CURRENT_TIMESTAMP, "
                        + " CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE "
                        + ")";
                db.execSQL(scanPointsTable);

                // Holds one row per network seen at a scan point, with signal, channel, band and
                // security data plus the raw ieData BLOB. Rows are removed along with their scan
                // point.
                String wlanNetworksTable = "CREATE TABLE IF NOT EXISTS WlanNetworks"
                        + " ( "
                        + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                        + " ScanPointId INTEGER, "
                        + " BSSID TEXT, "
                        + " SSID TEXT, "
                        + " RSSI REAL, "
                        + " Noise REAL, "
                        + " ChannelPrimary INTEGER, "
                        + " ChannelCenter INTEGER, "
                        + " ChannelWidth TEXT, "
                        + " ieData BLOB, "
                        + " IBSS BOOLEAN, "
                        + " PHYModes TEXT, "
                        + " SecurityMode TEXT, "
                        + "  WiFiBand INTEGER,  "
                        + " CONSTRAINT fk_ScanPoints FOREIGN KEY (ScanPointId) REFERENCES ScanPoints(_id) ON DELETE CASCADE "
                        + ")";
                db.execSQL(wlanNetworksTable);

                // Lists the SSIDs selected for active scanning in a snapshot.
                String activeScansTable = "CREATE TABLE IF NOT EXISTS ActiveScans"
                        + " ( "
                        + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                        + " SSID TEXT, "
                        + " SnapId INTEGER, "
                        + " CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE "
                        + ")";
                db.execSQL(activeScansTable);

                // Holds active-test results per scan point and BSSID, with throughput, transmit
                // rate and iperf TCP/UDP figures.
                String activeScanDataTable = "CREATE TABLE IF NOT EXISTS ActiveScansData"
                        + " ( "
                        + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                        + " ScanPointId INTEGER, "
                        + " SSID TEXT, "
                        + " BSSID TEXT, "
                        + " DownloadSpeed REAL, "
                        + " UploadSpeed REAL, "
                        + " WirelessTransmitRate REAL, "
                        + " IperfTCPDownloadSpeed REAL, "
                        + " IperfTCPUploadSpeed REAL, "
                        + " IperfUDPDownloadSpeed REAL, "
                        + " IperfUDPUploadSpeed REAL, "
                        + " IperfUDPJitter REAL, "
                        + " IperfUDPDownloadRate " + " REAL, "
                        + " IperfUDPUploadRate REAL, "
                        + " CONSTRAINT fk_ScanPoints FOREIGN KEY (ScanPointId) REFERENCES ScanPoints(_id) ON DELETE CASCADE "
                        + ")";
                db.execSQL(activeScanDataTable);

                // This composite index serves lookups by ScanPointId alone as well as by
                // ScanPointId and BSSID together, because SQLite can use its leftmost column on
                // its own.
                String activeScanDataIndex
                        = "CREATE INDEX IF NOT EXISTS ActiveScansDataPointBSSID "
                        + "ON ActiveScansData(ScanPointId, BSSID)";
                db.execSQL(activeScanDataIndex);

                // Stores a user-placed access point position and maxRSSI per BSSID in a snapshot.
                // Its foreign key is unnamed but still cascades.
                String manualAccessPointPositionTable = "CREATE TABLE IF NOT EXISTS "
                        + "ManualAccessPointPosition ( _id INTEGER PRIMARY KEY "
                        + "AUTOINCREMENT NOT NULL, "
                        + " BSSID TEXT, "
                        + " x REAL, "
                        + " y REAL, "
                        + " maxRSSI REAL, "
                        + " SnapId INTEGER, "

                        + "FOREIGN KEY (SnapId) REFERENCES Snapshots (_id) ON DELETE CASCADE"
                        + ")";
                db.execSQL(manualAccessPointPositionTable);

                // Records which BSSIDs are selected in a snapshot.
                String selectedNetworksTable = "CREATE TABLE IF NOT EXISTS SelectedNetworks"
                        + " ( "
                        + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                        + " BSSID TEXT, "
                        + " SnapId INTEGER, "
                        + " CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE "
                        + ")";
                db.execSQL(selectedNetworksTable);

                // Records SSIDs per snapshot in HiddenNetworks.
                String hiddenNetworksTable = "CREATE TABLE IF NOT EXISTS HiddenNetworks"
                        + " ( "
                        + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                        + " SnapId INTEGER, "
                        + " SSID TEXT, "
                        + " CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE "
                        + ")";
                db.execSQL(hiddenNetworksTable);
            } else {
                // Wall endpoints are stored as separate rows per zone, so walls can share points
                // by id.
                String wallsPointsTable = "CREATE TABLE IF NOT EXISTS WallsPoints"
                        + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        " ZoneId INTEGER, " +
                        " X REAL, " +
                        "Y REAL," +

                        " FOREIGN KEY (ZoneId) REFERENCES Zones (_id) " +
                        "ON DELETE CASCADE" +
                        ")";
                db.execSQL(wallsPointsTable);

                // Each wall joins a start point and an end point in WallsPoints, and also stores
                // material, absorption, reflection, width and curve data. Deleting either endpoint
                // deletes the wall through cascade.
                String WallsTable = "CREATE TABLE IF NOT EXISTS Walls " +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        " ZoneId INTEGER, " +
                        "Name TEXT,  " +
                        "Description TEXT," +
                        "Material INTEGER," +
                        " Type INTEGER, " +
                        "OpenDirection INTEGER," +
                        "StartPointId INTEGER," +
                        " EndPointId INTEGER," +
                        ""
                        + " StartWidth REAL, "
                        + "EndWidth REAL," +
                        " CurveAngle REAL, "
                        + "Absorption REAL, " +
                        "Reflection REAL, " +
                        "Color TEXT" +
                        ", FOREIGN KEY (ZoneId) REFERENCES Zones (_id) " +
                        "ON DELETE CASCADE" +
                        ", FOREIGN KEY (StartPointId) REFERENCES WallsPoints (_id) " +
                        "ON DELETE CASCADE" +
                        ", FOREIGN KEY (EndPointId) REFERENCES WallsPoints (_id) " +
                        "ON DELETE CASCADE" +
                        " )";
                db.execSQL(WallsTable);

                // Routers are placed per snapshot with position, direction, band, channel and
                // security settings. TransmitPower, ChannelWidth and ChannelCenter are added only
                // when the no-GUID setting is off, and each of those fragments ends in a comma
                // before the FOREIGN KEY clause.
                String RoutersTable = new StringBuilder()
                        .append("CREATE TABLE IF NOT EXISTS Routers")
                        .append(" (")
                        .append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,")
                        .append(" SnapId INTEGER, ")
                        .append("Model INTEGER,  ")
                        .append("Alias TEXT,")
                        .append(" Description TEXT, ")
                        .append("Channel INTEGER,")
                        .append(" Mode TEXT,")
                        .append(" x REAL, ")
                        .append("y REAL,")
                        .append(" IsChecked INTEGER, ")
                        .append("DirectionType INTEGER,")
                        .append(" DirectionAngle REAL, ")
                        .append("WiFiBand INTEGER,")
                        .append(" BSSID TEXT, ")
                        .append("SSID TEXT,")
                        .append(" SecurityMode TEXT,")

                        .append(AppState.INSTANCE.getActivity().isNoGUIDVersion() ? "" : " TransmitPower REAL, ")
                        .append(AppState.INSTANCE.getActivity().isNoGUIDVersion() ? "" : " ChannelWidth TEXT, ")
                        .append(AppState.INSTANCE.getActivity().isNoGUIDVersion() ? "" : " ChannelCenter INTEGER, ")

                        .append("FOREIGN KEY (SnapId) REFERENCES Snapshots (_id) ON DELETE CASCADE")
                        .append(")").toString();
                db.execSQL(RoutersTable);
            }
        }
    }

    /**
     * Files created by this helper already carry DATABASE_VERSION 1, so this is not called for
     * them. Edits to the CREATE statements above therefore reach only newly created files.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
