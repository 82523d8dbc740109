/*
 * Exercises the planner on a project database reset for each test and driven through MainActivity.
 * setUp wipes the app folder, selects the "Plan" database, inserts one zone whose id every test
 * uses, and copies both catalogues to the host's model paths. openPlan builds a PredictiveLoader
 * whose listener hands the loaded walls to the editor, then polls the main looper until that
 * listener has fired. The tests change walls through the editor or WallPlanDatabase and compare
 * the editor's counts with rows(). They also sample a computed heat map, move a map through its
 * stages, and read back PDF reports with iText.
 */
package com.lansatec.predictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.annot.PdfAnnotation;
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The planner's jobs on a planning project opened from MainActivity (the plan's host): walls
 * added through the editor, joined, saved to the project database and read back; undo; the
 * predicted heat map of an access point (native stand-in); the catalogues; the PDF report; a
 * wall of zero length refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannerJobsTest {
    /**
     * Pixels per metre, used both to place wall ends and as the scale passed to WallSegment and
     * saveWalls; wall(1, 1, 5, 1) runs from (100, 100) to (500, 100) px.
     */
    private static final float PX_PER_M = 100f;
    private MainActivity activity;
    /**
     * Row id of the zone inserted in setUp; db.insert returns a long, cast here, and every loader
     * and saveWalls call targets it.
     */
    private int zoneId;

    @Before
    public void setUp() throws Exception {
        activity = com.lansatec.netspot.TestStart.start();
        DatabaseManager.initializeInstance();
        // Deleting the app folder first keeps walls and maps from an earlier test out of counts
        // such as rows("Walls").
        FileUtils.deleteRecursive(new File(MapLoader.DEFAULT_APP_DIR_PATH), null);
        new File(MapLoader.DEFAULT_APP_DIR_PATH + "Plan").mkdirs();
        DatabaseManager.getInstance().setDatabase("Plan", true, false, "test");
        // The zone row must exist before any loader opens the plan, since openPlan passes its id.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues zone = new ContentValues();
        zone.put("Name", "Zone 1");
        zone.put("Scale", 1.0);
        zoneId = (int) db.insert("Zones", null, zone);
        // Each openDatabase is paired with closeDatabase, here and in rows().
        DatabaseManager.getInstance().closeDatabase();
        // the catalogues where the host says the plan reads them ([0] models, [1] materials)
        String[] paths = activity.getModelPaths();
        new File(paths[0]).getParentFile().mkdirs();
        // REPLACE_EXISTING stops Files.copy from throwing FileAlreadyExistsException when a
        // catalogue is already at the target path.
        Files.copy(new File("src/main/res/raw/raw_2131758302.json").toPath(), new File(paths[0]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("src/main/res/raw/raw_2131758298.json").toPath(), new File(paths[1]).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work finishes before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WallMaterials.Material concrete() {
        // Reads the material catalogue from the resource file itself, not from the copied path.
        WallMaterials.JsonWallMaterial materials = WallMaterials.loadJsonMaterials("src/main/res/raw/raw_2131758298.json", "test");
        // Returns the first material whose Id equals CONCRETE's value, or null if there is none.
        return Arrays.stream(materials.getMaterial()).filter(m -> m.Id == WallMaterials.EMaterials.CONCRETE.value()).findAny().orElse(null);
    }

    /**
     * Takes end points in metres and builds a concrete wall with offsetStart 30, scaled by
     * PX_PER_M.
     */
    private WallSegment wall(double x1, double y1, double x2, double y2) {
        WallProperties properties = new WallProperties();
        properties.type = MaterialKinds.WALL;
        properties.material = concrete();
        properties.offsetStart = 30;
        return new WallSegment(new Point3(x1 * PX_PER_M, y1 * PX_PER_M), new Point3(x2 * PX_PER_M, y2 * PX_PER_M), properties, PX_PER_M);
    }

    /** The plan of the zone as the map screen opens it, its editor laid out in the window. */
    private PredictiveLoader openPlan(List<ArrayList> loadedWalls) throws InterruptedException {
        PredictiveLoader loader = new PredictiveLoader(activity, activity, activity, zoneId, 0, 20f, 10f, -1f);
        // as the map screen does with the loaded walls (WallRouterLoadTask): they start the editor's history
        loader.addListener((walls, materials, info, w, h, t, path) -> {
            // The editor's wall list is replaced by each load, and the load is recorded so the
            // polling loop below can stop.
            loader.getPlanView().setWallItems(walls);
            loadedWalls.add(walls);
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(loader.getPlanView(), new ViewGroup.LayoutParams(2000, 1000));
        // the map screen puts the editor's cursor at the centre of the view when a pan ends
        loader.getPlanView().setCenter(1000, 500);
        // Up to 500 rounds of a 20 ms sleep plus a looper idle (about 10 s). The loop returns
        // early once a load arrives; if none arrives, it returns with the list empty.
        for (int i = 0; i < 500 && loadedWalls.isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        return loader;
    }

    /**
     * Counts rows with COUNT(*). The table name is joined into the SQL text, so only a table name
     * may be passed.
     */
    private int rows(String table) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        // COUNT(*) yields exactly one row, so moveToFirst always lands on it; an empty table reads
        // as 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Fills the properties the way the wall dialog does: the length in centimetres goes into
     * height, alongside the orientation.
     */
    private WallProperties newWall(float lengthCm, WallProperties.Orientation orientation) {
        WallProperties properties = new WallProperties();
        properties.type = MaterialKinds.WALL;
        properties.material = concrete();
        properties.offsetStart = 20;
        properties.height = lengthCm;
        properties.orientation = orientation;
        return properties;
    }

    @Test
    public void wallsAddedInTheEditorAreSavedAndUndone() throws Exception {
        List<ArrayList> loaded = new ArrayList<>();
        WallEditorView plan = openPlan(loaded).getPlanView();
        assertEquals(0, plan.getCountWalls());

        // the wall dialog's OK (WallEditDialog → updateWallFromInfo); walls fit the visible width (320 px at 100 px/m)
        plan.updateWallFromInfo(newWall(200, WallProperties.Orientation.HORIZONTAL));
        // Lets the work posted by updateWallFromInfo run before the counts are read.
        idle();
        assertEquals(1, plan.getCountWalls());
        plan.updateWallFromInfo(newWall(150, WallProperties.Orientation.VERTICAL));
        idle();
        assertEquals(2, plan.getCountWalls());
        // The walls reached the Walls table too, not only the editor.
        assertEquals(2, rows("Walls"));

        // canStep(false) is checked before undo and canStep(true) before redo2, so the flag picks
        // the direction asked about.
        assertTrue(plan.canStep(false));
        plan.undo();
        idle();
        assertEquals(1, plan.getCountWalls());
        assertTrue(plan.canStep(true));
        plan.redo2();
        idle();
        assertEquals(2, plan.getCountWalls());
    }

    /** Two parallel walls whose cosine comes out a rounding step above 1 meet at 0 degrees. */
    @Test
    public void parallelWallsMeetAtZeroDegrees() {
        // Both walls have direction (300, 500) px; their length of about 583.1 px makes the
        // normalised dot product land near 1, and angleBetween must still give 0.
        assertEquals(0, wall(0, 0, 3, 5).angleBetween(wall(1, 0, 4, 5)), 1e-6);
    }

    @Test
    public void joinedWallsAreSavedAndReadBackJoined() throws Exception {
        WallSegment first = wall(1, 1, 5, 1);
        WallSegment second = wall(5, 1, 5, 4);
        // Both walls meet at (5, 1) m. Each side records the other, so both carry exactly one
        // joined wall before saving.
        first.joinWall(first.getEnd(), second);
        second.joinWall(second.getStart(), first);
        // Saves straight to the database, bypassing the editor; true means the save succeeded.
        assertTrue(new WallPlanDatabase(activity).saveWalls(new ArrayList<>(Arrays.asList(first, second)), zoneId, PX_PER_M));
        assertEquals(2, rows("Walls"));

        List<ArrayList> loaded = new ArrayList<>();
        // Reopening the plan reads the walls back, and the listener puts them into loaded.
        openPlan(loaded);
        assertFalse(loaded.isEmpty());
        ArrayList walls = loaded.get(0);
        assertEquals(2, walls.size());
        for (Object item : walls) {
            WallSegment wall = (WallSegment) item;
            // Each wall read back holds exactly one joined wall, so the join survived the round
            // trip.
            assertEquals(1, wall.getJoinedWalls().size());
        }
    }

    @Test
    public void heatMapIsStrongNearTheAccessPointAndWeakerBehindAWall() throws Exception {
        PredictiveLoader loader = openPlan(new ArrayList<>());
        RouterInfo ap = new RouterInfo();
        ap.setChannel(1);
        ap.setActive(true);
        ap.setRadius(20f);
        // The access point sits at (5, 5) in the same units as the sample points and the 20 x 10
        // grid built in predict.
        ap.setDiagramX(5f);
        ap.setDiagramY(5f);
        ap.addScanResult(0L, 1, "n", true, 0, "02:00:00:00:00:01", "AP 1, 2.4 GHz", "[WPA2]", 20f, "MHZ_20", 1);
        ArrayList aps = new ArrayList<>(Arrays.asList(ap));

        // A vertical wall along x = 10 m, 5 m from the access point; the samples at 9.5 and 10.5 m
        // lie on either side of it.
        float[] withWall = predict(loader, new ArrayList<>(Arrays.asList(wall(10, 0, 10, 10))), aps);
        float[] open = predict(loader, new ArrayList<>(), aps);
        // near the access point stronger than far from it
        assertTrue(withWall[0] > withWall[2] + 10);
        // behind the concrete wall weaker than at the same place without it
        assertTrue(withWall[2] < open[2] - 5);
        // in front of the wall the wall changes little
        assertEquals(open[1], withWall[1], 3f);
    }

    /** Signals at (5.5, 5), (9.5, 5) and (10.5, 5) m. */
    private float[] predict(PredictiveLoader loader, ArrayList walls, ArrayList aps) {
        Heatmap heatmap = new Heatmap(loader, walls, aps, false);
        // A 20 x 10 grid with a 0.25 step, sized by the reading count the heat map reports.
        heatmap.initMap(20f, 10f, 0.25f, heatmap.countScanReadings(false));
        ArrayList points = heatmap.predict(false, "");
        // An empty result would make signalAt return NaN and every comparison false, so emptiness
        // is checked first.
        assertFalse(points.isEmpty());
        return new float[]{signalAt(points, 5.5, 5), signalAt(points, 9.5, 5), signalAt(points, 10.5, 5)};
    }

    /**
     * Returns the signal of the first reading at the point nearest (x, y). Ties keep the earlier
     * point, and an empty list returns NaN.
     */
    private static float signalAt(ArrayList points, double x, double y) {
        double best = Double.MAX_VALUE;
        float signal = Float.NaN;
        for (Object item : points) {
            Heatmap.DataPointCalculatedCompact point = (Heatmap.DataPointCalculatedCompact) item;
            double distance = Math.hypot(point.getX() - x, point.getY() - y);
            if (distance < best) {
                best = distance;
                signal = point.getDataPointArrayList().get(0).getSignal();
            }
        }
        return signal;
    }

    @Test
    public void catalogueEntriesAreFoundById() {
        // as the plan's loader looks up the model of each stored access point
        RouterData.JsonRouter catalogue = RouterData.loadRouter(activity.getModelPaths()[0], "test", activity);
        RouterData.Model wanted = catalogue.vendors[1].models[0];
        // A separate RouterData instance built from the same path looks the model up by its Id; a
        // match reports its vendor as that vendor's Name.
        RouterData models = new RouterData(activity.getModelPaths()[0], null);
        RouterData.Model found = models.getModel(wanted.Id, "test", activity);
        assertNotNull(found);
        assertEquals(wanted.Name, found.Name);
        assertEquals(catalogue.vendors[1].Name, found.vendor);
        // The custom model id also resolves to a model.
        assertNotNull(models.getModel(Router.CUSTOM_MODEL_ID, "test", activity));
        assertNotNull(concrete());
        // A positive absorption is what lets the concrete wall weaken the signal in the heat-map
        // test.
        assertTrue(concrete().Absorption > 0);
    }

    @Test
    public void zeroLengthWallIsStretchedAcrossTheView() throws Exception {
        // a length under the 5 cm minimum makes no zero-length wall: it is stretched over the visible width
        WallEditorView plan = openPlan(new ArrayList<>()).getPlanView();
        plan.updateWallFromInfo(newWall(0, WallProperties.Orientation.HORIZONTAL));
        idle();
        assertEquals(1, plan.getCountWalls());
        assertEquals(1, rows("Walls"));
        WallSegment wall = plan.getVisibleWalls().get(0);
        // The wall is centred on the editor's cursor, set to x = 1000 in openPlan; a predictive
        // width of 320 px, for example, gives a start of 840.
        assertEquals(1000 - plan.getPredictiveWidth() / 2f, wall.getStart().getX(), 0.01);
        // Longer than 5 px, which is 5 cm at 100 px/m.
        assertTrue(wall.getLength() > 0.05f * PX_PER_M);
    }

    @Test
    public void planningMapMovesToTheNextStage() {
        File config = new File(MapLoader.DEFAULT_APP_DIR_PATH + "Plan/Android/Zone 1/map.json");
        config.getParentFile().mkdirs();
        // A map built only around its config file, so onCalibrated writes that file.
        com.lansatec.netspot.core.map.Map map = new com.lansatec.netspot.core.map.Map(null, null, config, null, false, "test");
        map.setProjectStage(1);
        // the create screen's calibration of a blank layout (mode 2, its own create mode) keeps the stage
        activity.onCalibrated(map, 2, 2f, 400, "Zone 1", "Snapshot 1", "", 2);
        // Calibration in create mode stores the 2 px/cm ratio but leaves the stage at 1.
        assertEquals(1, map.getProjectStage());
        assertEquals(2f, map.getPx2centimeterRatio(), 0f);
        // the map screen's Next (goToNextStep): onCalibrated(map, stage + 1, ..., -1)
        activity.onCalibrated(map, map.getProjectStage() + 1, 2f, 500, "Zone 1", "Snapshot 1", "", -1);
        // The stage goes from 1 to 2.
        assertEquals(2, map.getProjectStage());
        activity.onCalibrated(map, map.getProjectStage() + 1, 2f, 500, "Zone 1", "Snapshot 1", "", -1);
        // Then from 2 to 3.
        assertEquals(3, map.getProjectStage());
        // The stage changes were written to map.json.
        assertTrue(config.length() > 0);
    }

    @Test
    public void pdfReportHoldsTheAccessPointRows() throws Exception {
        RouterData.JsonRouter catalogue = RouterData.loadRouter(activity.getModelPaths()[0], "test", activity);
        RouterData.Model model = catalogue.vendors[1].models[0];
        Router router = new Router();
        router.setAlias("Hall AP");
        router.setModelId(model.Id);
        router.setModel(model);
        // A single band of the catalogue model, transmitting at the model's own power.
        router.setBand(1L, 6, "802.11n", true, 0, "02:00:00:00:00:01", "Office", "[WPA2]", model.Power, "MHZ_20", 2437);

        Report report = new Report();
        report.fileName = "plan.pdf";
        report.heatmapProjectName = "Plan";
        // The signal legend labels, with -90 and -30 as its lower and upper values.
        report.dataPredictive = new PredictiveSimplePDFExport(PredictiveSimplePDFExport.SIGNAL_LEVEL, "Signal", "Signal level", "min", "max",
                "Access point", "Channel", "PHY", "Power", "Vendor", -90, -30);
        report.properties = new ArrayList<>(Arrays.asList(new Report.Property("Zone", 0, "Zone 1")));
        report.routers = new ArrayList<>(Arrays.asList(router));
        report.modelRouters = new ArrayList<>(Arrays.asList(model));
        report.arrZone = new ArrayList<>();
        // createPdf reads the relative image paths from this folder and writes fileName into it;
        // the test later opens plan.pdf there.
        File exportDir = new File(activity.getFilesDir(), "Export");
        exportDir.mkdirs();
        // A blank 40 x 20 image is written under both the heat-map and the legend name.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (String name : new String[]{"heatmap.png", "legend.png"}) {
            ImageIO.write(image, "png", new File(exportDir, name));
        }
        report.pathHeatmapImage = "heatmap.png";
        report.pathLegend = "legend.png";
        report.pathBadIcon = "pdf_bad.png";
        report.pathGoodIcon = "pdf_good.png";
        report.pathAdditionalInfoIcon = "pdf_additionalinfo.png";

        // createPdf reports success with true.
        assertTrue(new ExportPdf(report, activity).createPdf());
        File pdf = new File(exportDir, "plan.pdf");
        assertTrue(pdf.length() > 0);
        PdfDocument document = new PdfDocument(new PdfReader(pdf));
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs through getNumberOfPages inclusive.
        for (int page = 1; page <= document.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(document.getPage(page)));
        }
        document.close();
        // The model's name and the PHY mode given to setBand must appear in the extracted text.
        assertTrue(text.toString().contains(model.Name));
        assertTrue(text.toString().contains("802.11n"));
    }

    @Test
    public void advancedReportContentsLeadFromTheZonesPageNumberToItsPage() throws Exception {
        Report report = new Report();
        report.fileName = "advanced.pdf";
        report.name = "Plan";
        report.heatmapProjectName = "Plan";
        // With the contents page included, page 1 is the contents page inspected below.
        report.reportOptions.isTocPageIncluded = true;
        report.properties = new ArrayList<>();
        report.routers = new ArrayList<>();
        report.modelRouters = new ArrayList<>();
        report.arrayDataPredictive = new ArrayList<>();
        // A single zone named "Hall" with no snapshots, so the report has just one zone page to
        // link to.
        Zone zone = new Zone();
        zone.nameZone = "Hall";
        zone.arrSnapshot = new ArrayList<>();
        report.arrZone = new ArrayList<>(Arrays.asList(zone));
        File exportDir = new File(activity.getFilesDir(), "Export");
        exportDir.mkdirs();
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Seven blank 16 x 16 icons, each assigned to one of the report's icon paths below.
        String[] icons = {"info.png", "snapshot.png", "zone.png", "calendar.png", "routers.png", "size.png", "viz.png"};
        for (String name : icons) {
            ImageIO.write(image, "png", new File(exportDir, name));
        }
        report.pathInfoPredictiveIcon = icons[0];
        report.pathSnapshotPredictiveIcon = icons[1];
        report.pathZonePredictiveIcon = icons[2];
        report.pathCalendarIcon = icons[3];
        report.pathRoutersIcon = icons[4];
        report.pathZoneSize = icons[5];
        report.pathSnapshotViz = icons[6];

        assertTrue(new ExportAdvancedPdf(report, activity).createPdf());
        PdfDocument document = new PdfDocument(new PdfReader(new File(exportDir, "advanced.pdf")));
        // on the contents page the zone's page number leads to the zone's page, as its name does
        Set<String> destinations = document.getCatalog().getNameTree(PdfName.Dests).getNames().keySet();
        List<String> targets = new ArrayList<>();
        // Collects the named destination of every link annotation on the contents page whose
        // action /A holds a string /D.
        for (PdfAnnotation annotation : document.getPage(1).getAnnotations()) {
            PdfDictionary action = annotation.getPdfObject().getAsDictionary(PdfName.A);
            if (action != null && action.get(PdfName.D) instanceof PdfString) {
                targets.add(action.getAsString(PdfName.D).toUnicodeString());
            }
        }
        assertTrue(destinations.contains("Hall"));
        // the zone's name and its page number
        assertEquals(targets.toString(), 2, Collections.frequency(targets, "Hall"));
        document.close();
    }
}
