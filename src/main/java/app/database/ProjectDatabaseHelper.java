/*
 * Creates the SQLite file for either a survey project or the speed test store. The constructor
 * chooses the file, and onCreate chooses the schema. keepOpen true gives database.db3 inside the
 * named folder under AppPaths.projectsPath; false ignores the name and gives speedtest.db3 under
 * AppPaths.speedTestPath. onCreate runs only when SQLiteOpenHelper creates a new file. It tells
 * the two stores apart by the file name in the database path. It then builds the single Results
 * table or the project tables, whose layout depends on surveyMode and on the activity's
 * legacy-format and optional-table flags.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.common.AppPaths;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.NetSpotHelper;

import java.io.File;

public class ProjectDatabaseHelper extends SQLiteOpenHelper {
	final String logTag = "appLogs";
	/**
	 * Chooses SurveyData or PredictiveData as the project table. It also chooses the survey tables
	 * (scan points, networks, active scans) or the planning tables (walls, routers).
	 */
	private boolean surveyMode;

	public ProjectDatabaseHelper(String dbFileName, boolean keepOpen,
			boolean surveyMode) {
		// No separator is inserted between projectsPath and the name. For name Office the path is
		// projectsPath + "Office" + File.separator + "database.db3". The schema version is fixed
		// at 1.
		super(NetSpotHelper.getAppContext(), keepOpen ? (AppPaths.projectsPath + dbFileName
				+ File.separator + "database.db3")
				: (AppPaths.speedTestPath + File.separator + "speedtest.db3"), null,
				1);
		this.surveyMode = surveyMode;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String dbFileName = db.getPath();
		// Keeps the text after the last slash. For example, ".../speed/speedtest.db3" becomes
		// "speedtest.db3", which is the only name that selects the Results-only schema.
		dbFileName = dbFileName.substring(dbFileName.lastIndexOf("/") + 1);

		// The speed test database only holds the results table
		if (dbFileName.equals("speedtest.db3")) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Results ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  start DATETIME DEFAULT CURRENT_TIMESTAMP,  server TEXT,  ping TEXT,  localIP TEXT,  localTown TEXT,  remoteCoutry TEXT,  remoteTown TEXT,  downSpeed REAL,  upSpeed REAL,  isp TEXT,  ispRating TEXT,  AP TEXT)");
		} else {
			// The closing text appends a ProjectGuid column unless the activity reports the legacy
			// format. A non-legacy survey project therefore gets SurveyData with ProjectGuid TEXT
			// as its last column.
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ (surveyMode ? "SurveyData" : "PredictiveData")
					+ " ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  Name TEXT,  Description TEXT,  Version INTEGER,  Author TEXT,  OS TEXT,  AppVersion TEXT,  TimeCreated DATETIME DEFAULT CURRENT_TIMESTAMP,  TimeModified DATETIME DEFAULT CURRENT_TIMESTAMP "
                    + (AppState.INSTANCE.getActivity().isLegacyProjectFormat() ? ")" : ", ProjectGuid TEXT)"));
			db.execSQL("CREATE TABLE IF NOT EXISTS Maps ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  OriginalName TEXT,  PngName TEXT,  Data BLOB )");
			// The table SQL comes from the activity and runs before the tables that reference
			// Snapshots. No Snapshots table is created in this method itself.
			db.execSQL(AppState.INSTANCE.getActivity().getPrimaryTableQuery(surveyMode));
			db.execSQL(AppState.INSTANCE.getActivity().getSecondaryTableQuery(surveyMode, true));
			db.execSQL("CREATE TABLE IF NOT EXISTS GroupsItems ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  BSSID TEXT,  GroupId INTEGER )");
			// ON DELETE CASCADE is enforced only on connections with foreign_keys ON, which
			// DatabaseManager sets when openDatabase is called with true on the first take.
			db.execSQL("CREATE TABLE IF NOT EXISTS Groups ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  GroupName TEXT,  SnapId INTEGER,  CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE )");
			db.execSQL("CREATE TABLE IF NOT EXISTS Aliases ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  BSSID TEXT,  Alias TEXT,  SnapId INTEGER,  CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE )");
			if (surveyMode) {
				// Cascades form a chain: deleting a snapshot removes its scan points, and through
				// them their WlanNetworks and ActiveScansData rows.
				db.execSQL("CREATE TABLE IF NOT EXISTS ScanPoints ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  x REAL,  y REAL,  SnapId INTEGER,  SnapPathNum INTEGER,   Time DATETIME DEFAULT CURRENT_TIMESTAMP,  CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE )");
				db.execSQL("CREATE TABLE IF NOT EXISTS WlanNetworks ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  ScanPointId INTEGER,  BSSID TEXT,  SSID TEXT,  RSSI REAL,  Noise REAL,  ChannelPrimary INTEGER,  ChannelCenter INTEGER,  ChannelWidth TEXT,  ieData BLOB,  IBSS BOOLEAN,  PHYModes TEXT,  SecurityMode TEXT,   WiFiBand INTEGER,   CONSTRAINT fk_ScanPoints FOREIGN KEY (ScanPointId) REFERENCES ScanPoints(_id) ON DELETE CASCADE )");
				db.execSQL("CREATE TABLE IF NOT EXISTS ActiveScans ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  SSID TEXT,  SnapId INTEGER,  CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE )");
				db.execSQL("CREATE TABLE IF NOT EXISTS ActiveScansData ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  ScanPointId INTEGER,  SSID TEXT,  BSSID TEXT,  DownloadSpeed REAL,  UploadSpeed REAL,  WirelessTransmitRate REAL,  IperfTCPDownloadSpeed REAL,  IperfTCPUploadSpeed REAL,  IperfUDPDownloadSpeed REAL,  IperfUDPUploadSpeed REAL,  IperfUDPJitter REAL,  IperfUDPDownloadRate  REAL,  IperfUDPUploadRate REAL,  CONSTRAINT fk_ScanPoints FOREIGN KEY (ScanPointId) REFERENCES ScanPoints(_id) ON DELETE CASCADE )");

				// Queries that filter on ScanPointId alone, or on ScanPointId together with BSSID,
				// can use this index. A filter on BSSID alone cannot, since BSSID is not the
				// leading column.
				db.execSQL("CREATE INDEX IF NOT EXISTS ActiveScansDataPointBSSID ON ActiveScansData(ScanPointId, BSSID)");

				db.execSQL("CREATE TABLE IF NOT EXISTS ManualAccessPointPosition ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,  BSSID TEXT,  x REAL,  y REAL,  maxRSSI REAL,  SnapId INTEGER, FOREIGN KEY (SnapId) REFERENCES Snapshots (_id) ON DELETE CASCADE)");

				db.execSQL("CREATE TABLE IF NOT EXISTS SelectedNetworks ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  BSSID TEXT,  SnapId INTEGER,  CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE )");
				db.execSQL("CREATE TABLE IF NOT EXISTS HiddenNetworks ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,  SnapId INTEGER,  SSID TEXT,  CONSTRAINT fk_Snapshots FOREIGN KEY (SnapId) REFERENCES Snapshots(_id) ON DELETE CASCADE )");

				if (AppState.INSTANCE.getActivity().hasOptionalTable() && surveyMode) {
					db.execSQL(AppState.INSTANCE.getActivity().getOptionalTableQuery());
				}
			} else {
				// WallsPoints is created before Walls, which references it twice. Deleting either
				// endpoint cascades to the wall. The Zones table is not created here.
				db.execSQL("CREATE TABLE IF NOT EXISTS WallsPoints (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ZoneId INTEGER, X REAL, Y REAL, FOREIGN KEY (ZoneId) REFERENCES Zones (_id) ON DELETE CASCADE)");

				db.execSQL("CREATE TABLE IF NOT EXISTS Walls (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ZoneId INTEGER, Name TEXT, Description TEXT, Material INTEGER, Type INTEGER, OpenDirection INTEGER, StartPointId INTEGER, EndPointId INTEGER, StartWidth REAL, EndWidth REAL, CurveAngle REAL, Absorption REAL, Reflection REAL, Color TEXT, FOREIGN KEY (ZoneId) REFERENCES Zones (_id) ON DELETE CASCADE, FOREIGN KEY (StartPointId) REFERENCES WallsPoints (_id) ON DELETE CASCADE, FOREIGN KEY (EndPointId) REFERENCES WallsPoints (_id) ON DELETE CASCADE )");
                // Each non-legacy fragment ends in ", " so the FOREIGN KEY clause follows
                // directly. In legacy format the text reads "SecurityMode TEXT, FOREIGN KEY ...",
                // without the three power and channel columns.
                db.execSQL(("CREATE TABLE IF NOT EXISTS Routers (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, SnapId INTEGER, Model INTEGER, Alias TEXT, Description TEXT, Channel INTEGER, Mode TEXT, x REAL, y REAL, IsChecked INTEGER, DirectionType INTEGER, DirectionAngle REAL, WiFiBand INTEGER, BSSID TEXT, SSID TEXT, SecurityMode TEXT, " +
                        (AppState.INSTANCE.getActivity().isLegacyProjectFormat() ? "" : " TransmitPower REAL, ") +
                        (AppState.INSTANCE.getActivity().isLegacyProjectFormat() ? "" : " ChannelWidth TEXT, ") +
                        (!AppState.INSTANCE.getActivity().isLegacyProjectFormat() ? " ChannelCenter INTEGER, " : "") +
                        "FOREIGN KEY (SnapId) REFERENCES Snapshots (_id) ON DELETE CASCADE)"));
			}
		}
	}

	/**
	 * Empty, and the declared version is always 1. An existing file therefore keeps the schema it
	 * was created with, because onCreate only runs for new files.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}



}
