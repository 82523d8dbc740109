/*
 * Drives the screen that creates or imports a map project from a picked image, a camera photo or a
 * blank layout of entered size. startMapSource, called from onViewCreated, opens the picker or
 * camera, or for a blank layout waits for the size form. The result reaches handleImageResult,
 * which writes the project, map, zone and snapshot rows through createMapRecords and then runs a
 * MapBuilderTask. The task reports back through onMapReady, onProgress and onTimeEstimate.
 * saveProject then hands the map to MapSaver, whose fillMapData callback puts the stored ids and
 * calibration onto the MapData, while the saved flag lets accept block leaving the form until a
 * save, cancel or exit has set it.
 */
package app.mapcreate;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.lansatec.netspot.CalibrationRectangleView;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.menu.mapview.components.CalibrationOverlay;

import app.database.DatabaseManager;
import app.database.FileUtils;
import app.database.MapBuilderTask;
import app.map.ui.MapListFragment;

import mapdata.MapData;
import mapsaver.MapSaver;
import paths.AppPaths;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import np.NPFog;

public class MapCreateFragment extends Fragment implements MapBuilderTask.MapListener, MapSaver.MapSaveListener, MiscUtils.Filter {
    /**
     * Set from System.nanoTime when a blank layout build starts.
     */
    long startTime;
    /**
     * Call counter for onProgress, reset to zero once it passes 10, so the time-left text
     * refreshes on roughly one call in eleven.
     */
    private int progressTicks = 0;
    private int progressCount = 0;
    /**
     * Estimated total supplied by onTimeEstimate; kept at 1 or more so the integer division in
     * onProgress never divides by zero.
     */
    private float duration = 1f;
    /**
     * Read by ProgressTicker on its own thread; setSaving(false) clears it so the ticker stops
     * sleeping and runs out.
     */
    private boolean progressRunning = false;
    /**
     * Pixel size of the blank layout bitmap, computed by validateSizeInput; both stay 0 until a
     * valid size has been entered.
     */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;
    /**
     * Entered blank layout size, converted by validateSizeInput (divided by 3.28084 when the unit
     * setting is 1) and read again by fillMapData.
     */
    private float height;
    private float width;
    /**
     * Gate for accept: while false, any attempt to navigate away raises a confirmation dialog
     * instead.
     */
    private boolean saved;
    /**
     * Listener passed to MapSaver.save; set to this in onViewCreated, so it is null before then.
     */
    private Fragment callbackFragment;
    private CalibrationOverlay.CalibrationListener overlayListener;
    /**
     * Name the project folder currently has on disk; saveProject renames from baseDir plus this
     * name, and closeProject uses it to drop the entry from the lists.
     */
    private String lastName = "";
    private LinearLayout nextButton;
    private TextView statusText;
    private TextView subtitleText;
    private ImageView previewImage;
    private boolean hasImage = false;
    /**
     * Absolute path of the temporary camera photo, also shown in the error toast when no image URI
     * is obtained.
     */
    String cameraImagePath = "";
    private boolean exported = false;
    private ProgressBar progressBar;
    private RelativeLayout loadingLayout;
    private Context hostActivity;
    private EditText nameInput;
    private EditText descriptionInput;
    private EditText widthInput;
    private EditText heightInput;
    private LinearLayout actionButtonLayout;
    private ImageView actionButtonIcon;
    private TextView firstModeLabel;
    private TextView secondModeLabel;
    /**
     * Running image build; closeProject cancels it while hasImage is set, and resetState drops the
     * reference.
     */
    private MapBuilderTask imageTask = null;
    File mapFile;
    private String imagePath = "";
    MapGson.MapSize mapSize;
    private boolean importMode;
    private boolean surveyMode = true;
    /**
     * Kept current by the name TextWatcher; when true, saveProject, onCreateClicked and
     * startMapSource stop with the duplicate-name toast.
     */
    private boolean nameTaken = false;
    /**
     * Folder prefix that names are appended to without a separator, so it must end with one; in
     * import mode it becomes the folder holding the current map.
     */
    private String baseDir = AppPaths.projectsDir;
    /**
     * Base name of the map files, set in createMapRecords and passed to MapBuilderTask and
     * MapSaver.
     */
    private String mapName = "MapError";
    /**
     * Set from the next "Maps" sequence value in createMapRecords and handed to MapData in
     * fillMapData; -1 until records exist.
     */
    private long mapId = -1;
    private long snapshotId = -1;
    private String zoneName;
    /**
     * Row id of the new SurveyData or PredictiveData row, or 1 when importing into an existing
     * project.
     */
    private long surveyId = -1;
    // 0 - map image 1 - webcam 2 - empty layout
    private int sourceMode = 0;
    private LinearLayout rootView = null;

    public MapCreateFragment() {
    }

    /**
     * Bolds and colours whichever of the two unit labels matches the stored setting (0 for the
     * first, 1 for the second) and greys the other; the label click handlers save the setting and
     * call this again.
     */
    private void updateModeLabels() {
        firstModeLabel.setTextColor(AppState.INSTANCE.getSettings().getMorF() == 0 ? MiscUtils.getThemeColor(android.R.attr.textColorPrimary) : AppState.INSTANCE.getActivity().getColor(R.color.hintColor));
        firstModeLabel.setTypeface(null, AppState.INSTANCE.getSettings().getMorF() == 0 ? Typeface.BOLD : Typeface.NORMAL);
        secondModeLabel.setTextColor(AppState.INSTANCE.getSettings().getMorF() == 1 ? MiscUtils.getThemeColor(android.R.attr.textColorPrimary) : AppState.INSTANCE.getActivity().getColor(R.color.hintColor));
        secondModeLabel.setTypeface(null, AppState.INSTANCE.getSettings().getMorF() == 1 ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Builds the duplicate-name message from the trimmed field text, using the import wording in
     * import mode, and moves the cursor to the end of the field before showing the toast.
     */
    private void showNameError(String details) {
        String name = nameInput.getText().toString();
        nameInput.setSelection(name.length());
        String msg = String.format(getString(AppState.INSTANCE.getActivity().isImportMode() ? R.string.error_map_import_exist : NPFog.d(2131824279)), nameInput.getText().toString().trim());
        AppState.INSTANCE.getActivity().showToast(msg);
    }

    /**
     * Duplicate check used by the TextWatcher: a folder whose exact path exists, or any candidate
     * in import mode, is then confirmed with FileUtils.existsIgnoreCase.
     */
    private boolean isNameTaken(String name) {
        String finalName = name.trim();
        String createName = baseDir + finalName;
        File folder = new File(createName);
        return (folder.exists() || importMode) && FileUtils.existsIgnoreCase(folder);
    }

    /**
     * Parses and checks the blank layout size, then derives the bitmap size. Both sides must lie
     * within 3..2000 when the unit setting is 0 or 10..6500 when it is 1, and the longer side must
     * be under 183 times the shorter. Unparsable input returns false through the
     * NumberFormatException handler.
     */
    private boolean validateSizeInput() {
        String width = String.valueOf(this.widthInput.getText());
        String height = String.valueOf(this.heightInput.getText());
        try {
            this.width = Float.parseFloat(width);
            this.height = Float.parseFloat(height);
            // Maximum dimensions and allowed aspect ratio
            float maxValue = AppState.INSTANCE.getSettings().getMorF() == 0 ? 2000f : 6500f;
            // Minimum dimension
            float minValue = AppState.INSTANCE.getSettings().getMorF() == 0 ? 3f : 10f;
            float allowedRatio = 183f;
            if (this.width < minValue || this.width > maxValue || this.height < minValue || this.height > maxValue)
                return false;
            float ratio = Math.max(this.width, this.height) / Math.min(this.width, this.height);
            if (ratio >= allowedRatio) return false;
            // With setting 1 the values are divided by 3.28084, the feet-per-metre factor, so
            // later code works in metres; the ratio is unchanged, e.g. 30 by 15 becomes 9.144 by
            // 4.572.
            if (AppState.INSTANCE.getSettings().getMorF() == 1) {
                this.width = this.width / 3.28084f;
                this.height = this.height / 3.28084f;
            }
            // convert to pixels
            final float longSideSize = 256.0f;
            float shortSideSize = Math.max(this.width, this.height);
            float k = (longSideSize * shortSideSize) / Math.min(this.width, this.height);
            if (this.width > this.height) {
                bitmapWidth = (int) k;
                bitmapHeight = (int) longSideSize;
            } else {
                bitmapHeight = (int) k;
                bitmapWidth = (int) longSideSize;
            }
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Returns true if all fields are filled
     *
     * @return true if can create map
     */
    private boolean canCreateMap(boolean showMessage) {
        // isBusy runs first with showMessage passed through, so a busy message can appear even
        // when the name is empty; a visible progress bar means a build is still running and also
        // blocks creation.
        boolean result = !AppState.INSTANCE.getActivity().isBusy(showMessage);
        if (this.progressBar.getVisibility() == View.VISIBLE) result = false;
        if (this.nameInput.getText().toString().trim().length() == 0) return false;
        return result;
    }

    /**
     * Handles the Next button. Image and camera sources already have a built map, so they go
     * straight to saveProject. A blank layout first validates the size and name, shows the loading
     * layer and, one second later, replays the picker path through scheduleImageHandling.
     */
    private void onCreateClicked() {
        if (sourceMode != 2) {
            saveProject();
        } else {
            if (this.nameInput.getText().toString().trim().length() == 0) return;
            // validate size inputs
            if (validateSizeInput()) {
                // check duplicate name
                if (nameTaken) {
                    showNameError("buttonNext для пустышки");
                    return;
                }
                loadingLayout.setVisibility(View.VISIBLE);
                startTime = System.nanoTime();
                scheduleImageHandling();
            } else {
                String errorMessage = (String) getResources().getText(R.string.error_bad_map_size);
                AppState.INSTANCE.getActivity().showMessage(errorMessage, 10000, true, false);
            }
        }
    }

    /**
     * Deletes every entry in the app's external pictures directory, then creates a fresh
     * CAMERA_*.jpg there. Its path is kept in cameraImagePath and its file URI stored on the
     * activity, where handleImageResult reads it back for the camera source. Returns null when the
     * directory is unavailable or cannot be created.
     */
    private File createCameraFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir;
        // Get the directory for the app's private pictures directory.
        storageDir = AppState.INSTANCE.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) return null;
        if (!storageDir.exists() && !storageDir.mkdirs()) return null;
        // remove old copies
        if (storageDir.isDirectory() && storageDir.listFiles().length > 0) {
            for (File child : storageDir.listFiles()) {
                deleteRecursively(child);
            }
        }
        File image = File.createTempFile("CAMERA_", ".jpg", storageDir);
        cameraImagePath = image.getAbsolutePath();
        Uri imageUri = Uri.fromFile(new File(cameraImagePath));
        AppState.INSTANCE.getActivity().setCameraImageUri(imageUri);
        return image;
    }

    /**
     * Creates the map project and nested zone
     * in the session
     */
    private void createMapRecords() {
        String mapName;
        String projectName;
        String mapDescription;
        mapName = nameInput.getText().toString().trim();
        if (sourceMode != 2) {
            mapDescription = descriptionInput.getText().toString().trim();
        } else mapDescription = "";
        // Import mode names the project after a folder: File normalises baseDir, its parent is
        // taken and the last segment kept, e.g. baseDir "/x/P/Z/" gives parent "/x/P" and project
        // name "P".
        File parentDir = new File(baseDir).getParentFile();
        String absPath = parentDir.getPath();
        String cutPath = absPath.substring(absPath.lastIndexOf('/') + 1);
        // если импорт, проект называется как его папка
        if (importMode) {
            projectName = cutPath;
        } else {
            projectName = mapName; // otherwise create new map project with specified name
        }

        // Opens, creating if needed, the project database; when no handle comes back the method
        // stops without writing, leaving the id fields as they were.
        DatabaseManager.getInstance().reopen(projectName, true, surveyMode, "createNewSurveyDatabase");
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        if (db == null) {
            return;
        }

        String s_Zone = AppState.INSTANCE.getActivity().getDefaultZoneName();
        // The field keeps this sequence value, which also numbers the default map name, e.g.
        // "Map5"; the zone row references the row id returned by the later insert into Maps.
        mapId = MiscUtils.getNextSequence(db, "Maps");
        if (AppState.INSTANCE.getActivity().useZoneNameForMap()) {
            this.mapName = importMode ? mapName : s_Zone;
        } else {
            this.mapName = importMode ? mapName : "Map" + String.valueOf(mapId);
        }
        ContentValues cvSurvey = new ContentValues();
        // A new project gets one SurveyData or PredictiveData header row, with version 3 or 4 by
        // mode and "1" in legacy format; an import reuses the existing header with id 1.
        if (!importMode) {
            cvSurvey.put("Name", mapName);

            cvSurvey.put("Description", mapDescription);
            String projectVersion = String.valueOf(surveyMode ? 3 : 4);
            cvSurvey.put("Version", AppState.INSTANCE.getActivity().isLegacyFormat() ? "1" : projectVersion);
            String author = "NetSpot for Android";
            if (AppState.INSTANCE.getActivity().isChromebook()) author += " (Chromebook)";
            cvSurvey.put("Author", author);
            cvSurvey.put("OS", "Android SDK" + Build.VERSION.SDK_INT);
            cvSurvey.put("AppVersion", AppState.INSTANCE.getActivity().getAppVersion());

            this.surveyId = db.insert(surveyMode ? "SurveyData" : "PredictiveData", null, cvSurvey);

        } else this.surveyId = 1L;

        // The map row starts with empty data and records the .jpeg and .png file names derived
        // from the map name.
        ContentValues cvMap = new ContentValues();
        cvMap.put("Data", "");
        cvMap.put("OriginalName", this.mapName + ".jpeg");
        cvMap.put("PngName", this.mapName + ".png");
        long mapId = db.insert("Maps", null, cvMap);

        ContentValues cv = new ContentValues();
        if (AppState.INSTANCE.getActivity().useZoneNameForMap()) {
            cv.put("Name", importMode ? mapName : s_Zone);
        } else
            cv.put("Name", importMode ? mapName : "Zone #1");
        cv.put("MapId", mapId);
        cv.put("Scale", (float) 1.0f);
        cv.put("Description", mapDescription);
        if (surveyMode) cv.put("ScanDiameterCm", 300);
        cv.put(surveyMode ? "SurveyId" : "PredictiveId", surveyId);
        // Only the non-legacy format carries a MapGuid, an upper-case random UUID.
        if (!AppState.INSTANCE.getActivity().isLegacyFormat()) {
            // (optional) MapGuid
            UUID uuid = UUID.randomUUID();
            cv.put("MapGuid", uuid.toString().toUpperCase());
        }
        long zoneId = db.insert("Zones", null, cv);
        ContentValues cvSnapshot = new ContentValues();

        // The zone gets one initial snapshot named "#1" plus the formatted date; that name is kept
        // in zoneName and later passed to the calibration callbacks.
        String snapshotName = "#1 " + AppState.INSTANCE.getActivity().formatDate(new Date());

        cvSnapshot.put("ZoneId", zoneId);
        cvSnapshot.put("Name", snapshotName);
        cvSnapshot.put("Description", mapDescription);
        cvSnapshot.put("Merged", 0);

        this.snapshotId = db.insert("Snapshots", null, cvSnapshot);
        this.zoneName = snapshotName;
        // Releases the database handle once the inserts are done.
        DatabaseManager.getInstance().release();
    }

    /**
     * Finishes creation after the map has been built. It stops while busy, during a build, for an
     * empty name or for a taken name. A name edited since the build makes the project folder move
     * from its lastName path to the new one before MapSaver writes the map.
     */
    private void saveProject() {
        if (canCreateMap(true)) {
            String finalName = nameInput.getText().toString().trim();
            this.nameInput.setText(finalName);
            String createName = baseDir + finalName;
            this.mapFile = new File(createName);

            if (nameTaken) {
                showNameError("createProjectOrZone #1");
                return;
            }
            MiscUtils.hideKeyboard();
            if (!finalName.equals(lastName)) {
                // Repeats the duplicate check for the edited name, since the field may have
                // changed after the watcher last ran.
                boolean nameTaken = mapFile.exists() || importMode;
                if (nameTaken) nameTaken = FileUtils.existsIgnoreCase(mapFile);
                if (nameTaken) {
                    showNameError("createProjectOrZone #2");
                    return;
                }
                boolean success = AppState.INSTANCE.getActivity().renameProject(null, baseDir + lastName, mapFile.getPath());
                if (!success) {
                    AppState.INSTANCE.getActivity().showToast("Could not rename project");
                    return;
                }
                this.lastName = this.nameInput.getText().toString().trim();
            }
            // Outside import mode the map is stored under project/Android/mapName; an import saves
            // into the chosen folder itself. Setting saved afterwards lets accept allow
            // navigation.
            MapSaver.save(importMode ? mapFile : new File(mapFile + File.separator + "Android" + File.separator + getMapName()), (MapSaver.MapSaveListener) this.callbackFragment, mapSize);
            this.saved = true;
            // In tutorial mode the tutorial moves to step 1, page 1.
            if (AppState.INSTANCE.getActivity().isTutorialMode()) {
                AppState.INSTANCE.getActivity().setTutorialStep(1);
                AppState.INSTANCE.getActivity().setTutorialPage(1);
            }
        }
    }

    /**
     * Returns the form to the no-image state and hides and zeros the progress bar; onMapReady and
     * onMapSaveError both start here.
     */
    private void resetState() {
        this.hasImage = false;
        setPanelBackground(true);
        this.exported = false;
        this.imageTask = null;
        AppState.INSTANCE.getActivity().setImageProcessing(false);
        this.statusText.setText("");
        this.progressBar.setVisibility(View.GONE);
        this.progressBar.setProgress(0);
    }

    /**
     * Draws the white base image for a blank layout, sized by validateSizeInput, which must have
     * succeeded first because Bitmap.createBitmap rejects a zero width or height. Any previous
     * emptylayout.png is deleted first. The result is its absolute path, or "" if no file was
     * written.
     */
    private String createEmptyLayoutImage() {
        // If the file exists, delete it, then create a new one
        String createName = AppPaths.projectsDir + "emptylayout.png";
        File createFile = new File(createName);
        if (createFile.exists()) {
            createFile.delete();
        }
        if (!createFile.exists()) {
            // ARGB_8888 — each pixel is stored on 4 bytes.
            Bitmap bitmap;

            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            // A canvas takes a bitmap, and draws on it
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // white background
            paint.setColor(Color.WHITE);
            canvas.drawPaint(paint);
            FileUtils.saveBitmapAsPng(bitmap, createName);
            // Recycling frees the pixel memory as soon as the PNG has been written.
            bitmap.recycle();
        }
        if (createFile.exists()) return createFile.getAbsolutePath();

        return "";
    }

    /**
     * Check other zones to avoid saving with the same name
     * returns String name
     */
    private String generateUniqueName(File path) {
        // Suggests a default name not used by any subfolder of path. The default names are cut
        // before their first "1", so they must contain one; e.g. "Project 1" gives the prefix
        // "Project". Import mode uses the zone default, otherwise the project default.
        String s_Zone = AppState.INSTANCE.getActivity().getDefaultProjectName();
        String s_Survey = AppState.INSTANCE.getActivity().getDefaultZoneName();
        // variables to get 'First zone' replaced with ex. 'Second zone'
        String sSurvey = s_Survey.substring(0, s_Survey.indexOf("1")).trim();
        String sZone = s_Zone.substring(0, s_Zone.indexOf("1")).trim();
        List<String> stringList = new ArrayList<>();

        String elem = importMode ? sSurvey : sZone;

        // Only folder names containing the prefix are gathered, lower-cased, so the comparison
        // below ignores case.
        if ((path.listFiles(FileUtils.directoryFilter) != null) && (path.listFiles(FileUtils.directoryFilter).length > 0)) {
            for (final File fileEntry : path.listFiles(FileUtils.directoryFilter)) {
                if (fileEntry.getName().toLowerCase().contains(elem.toLowerCase())) {
                    stringList.add(fileEntry.getName().toLowerCase());
                }
            }
        }

        String nameAsAppeared = this.importMode ? s_Survey : s_Zone;

        boolean repeat = true;
        int progressive = 0;
        // check for variations
        while (repeat) {
            repeat = false;
            for (String list : stringList) {
                if (list.equals(nameAsAppeared.toLowerCase())) {
                    //filenames are same, name of zone/map is repeated
                    repeat = true;
                }
            }
            if (repeat) {
                nameAsAppeared = ((this.importMode ? sSurvey : sZone) + " ") + (++progressive);
            } else {
                String fileName = path + File.separator + nameAsAppeared;
                File file = new File(fileName);
                boolean exists = file.exists() || importMode;
                if (exists) exists = FileUtils.existsIgnoreCase(file);
                repeat = exists;
                if (repeat) {
                    nameAsAppeared = ((this.importMode ? sSurvey : sZone) + " ") + (++progressive);
                }
            }
        }

        return nameAsAppeared.trim();
    }

    /**
     * Opens the system camera, writing to a FileProvider URI for the new temp file, with request
     * code 1 so handleImageResult recognises it. When no file can be made or no camera app exists,
     * the hidden form is shown again.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createCameraFile();
            } catch (IOException ex) {
                AppState.INSTANCE.getActivity().showToast("Could not create output file: " + ex.getMessage());
            }
            String errPostfix = "Could not create output file";
            if (photoFile == null) {
                AppState.INSTANCE.getActivity().showToast(errPostfix);
                rootView.setVisibility(View.VISIBLE);
                return;
            }
            // return, so as not to open camera application
            if (!isAdded()) return;
            Uri photoURI = FileProvider.getUriForFile(AppState.INSTANCE.getActivity(),
                    "com.lansatec.netspotapp.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, 1);
        } catch (ActivityNotFoundException ignored) {
            rootView.setVisibility(View.VISIBLE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the fragment with its start arguments
     *
     * @param param1 map source: 0 - map image, 1 - camera, 2 - empty layout
     * @return MapCreateFragment object
     */
    public static MapCreateFragment newInstance(int param1, boolean surveyMode) {
        // The two argument keys must match those read in onCreate; mode 2 selects the blank layout
        // and hides nothing on start.
        MapCreateFragment fragment = new MapCreateFragment();
        Bundle args = new Bundle();
        args.putInt("mCameraCompleteState", param1);
        args.putBoolean("mSurveyState", surveyMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared end point for the picker (code 123), the camera (code 1) and the blank layout, which
     * schedules an OK 123 result with null data. Any other code or a non-OK result leaves the
     * screen. On success the database rows are written before the image source is resolved, then a
     * MapBuilderTask builds the map on the thread pool and reports to onMapReady.
     */
    private void handleImageResult(int requestCode, int resultCode, Intent data) {
        rootView.setVisibility(View.VISIBLE);

        boolean imageDone =
                (requestCode == 123 && resultCode == Activity.RESULT_OK) ||
                (requestCode == 1 && resultCode == Activity.RESULT_OK);
        if (!imageDone) {
            exitMapCreate();
            return;
        }
        AppState.INSTANCE.getActivity().hideMessages();
        createMapRecords();
        AppState.INSTANCE.getActivity().logEvent(this.surveyMode ? "survey_createProject" : "planning_createProject");
        Uri selectedImage = null;
        // Camera images come from the URI stored by createCameraFile, picked images from the
        // result intent, and a blank layout from a freshly drawn PNG.
        if (sourceMode == 1) {
            selectedImage = AppState.INSTANCE.getActivity().getCameraImageUri();
        } else if (sourceMode == 0) {
            if (data != null) selectedImage = data.getData() ;
        } else {
            String emptyMapPath = createEmptyLayoutImage();
            if (emptyMapPath.trim().length() > 0)
                selectedImage = Uri.fromFile(new File(emptyMapPath));
            else {
                AppState.INSTANCE.getActivity().showToast("Empty image");
                exitMapCreate();
                return;
            }
        }
        String errPostfix = "Empty image " + cameraImagePath;
        if (selectedImage == null) {
            AppState.INSTANCE.getActivity().showToast(errPostfix);
            exitMapCreate();
            return;
        }

        // A target size of 0 is passed to MapBuilderTask as is.
        int targetSize = 0;
        imagePath = FileUtils.getFileName(selectedImage);
        if (imagePath != null) {
            hasImage = true;
            setPanelBackground(false);
            exported = false;
            setActionButtonState(true);
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText("");
            statusText.setVisibility(View.VISIBLE);  // file size
            subtitleText.setText(R.string.base_image);
            previewImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.transparent_pix, null));

            // lastName takes the current name here; if the user edits the field later, saveProject
            // renames the folder to match.
            this.lastName = this.nameInput.getText().toString().trim();
            imageTask = new MapBuilderTask(selectedImage, hostActivity, this, this.lastName, getMapName(), targetSize, sourceMode);
            AppState.INSTANCE.getActivity().setImageProcessing(true);

            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppState.INSTANCE.getActivity().showToast(errPostfix);
            exitMapCreate();
        }
    }

    /**
     * While a build is running this only cancels the task; otherwise it removes the entry named by
     * lastName from the map list and from the project list, or from the imported maps in import
     * mode. With cancel true it also sets saved and navigates back when a project is open and the
     * top fragment is visible.
     */
    private void closeProject(boolean cancel) {
        if (hasImage && this.imageTask != null) this.imageTask.markCancelled();
        else {
            String createName = baseDir + lastName;
            // remove the map from the list
            if (lastName.trim().length() > 0) {
                MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
                if (mapListFragment != null) {
                    mapListFragment.filterAdapter(createName);
                    if (!importMode) {
                        String cutPath = createName.substring(createName.lastIndexOf('/') + 1);
                        AppState.INSTANCE.getActivity().getProjectList().remove(cutPath);
                    } else {
                        AppState.INSTANCE.getActivity().removeImportedMap(createName);
                    }
                }
            }
        }
        if (cancel) {
            this.saved = true;
            if (AppState.INSTANCE.getActivity().getCurrentProject() != null) {
                Fragment saveFragment = AppState.INSTANCE.getActivity().getTopFragment();
                if (saveFragment != null) {
                    if (saveFragment.isVisible()) {
                        ((MainActivity) hostActivity).navigateBack("removeProject");
                    }
                }
            }
        }
    }

    private void adjustLayout() {
    }

    /**
     * Tag 1 shows the cross icon and makes the action button navigate back; tag 0 shows the check
     * icon and makes it restart the image source.
     */
    private void setActionButtonState(boolean isEmpty) {
        if (isEmpty) {
            actionButtonLayout.setTag(1);
            actionButtonIcon.setBackgroundResource(R.drawable.ic_round_x);
        } else {
            actionButtonLayout.setTag(0);
            actionButtonIcon.setBackgroundResource(R.drawable.ic_round_check);
        }
    }

    /**
     * Waits 100 ms, then on the UI thread moves the cursor to the end of the name field, focuses
     * it and asks for the soft keyboard, skipping each step whose view, context or input service
     * is missing.
     */
    public void focusNameInput() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (nameInput != null) {
                            nameInput.setSelection(nameInput.length());
                            nameInput.requestFocus();
                            if (getContext() != null) {
                                InputMethodManager imm = (InputMethodManager) getContext().
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Looks the name field up in rootView, so onCreateView must have inflated the layout, then
     * fills it with a free name for the given folder.
     */
    public void loadNameFromFile(File fileName) {
        View v = rootView;
        this.nameInput = (EditText) v.findViewById(NPFog.d(2131299774));

        if (nameInput != null) {
            this.nameInput.setText(generateUniqueName(fileName).trim());
        }
    }

    /**
     * Posts to the UI thread so callers on other threads can use it; true selects the plain
     * background and false the done background.
     */
    public void setPanelBackground(final boolean useGray) {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                nextButton.setBackgroundResource(useGray ? R.drawable.generic_more_fg : R.drawable.generic_more_fg_done);
            }
        });
    }

    @Override
    public void onMapReady(File mapName, String message, MapGson.MapSize size, String previewImagePath, long size2) {
        // Result of MapBuilderTask. A non-null file that exists means success: image and camera
        // sources show size, file name and preview and wait for Next, while a blank layout is
        // saved at once. A non-null missing file only raises a toast. A null file is a failure
        // whose message, if any, is shown on one line before the project is closed.
        this.resetState();
        // map was saved
        if (mapName != null) {
            if (mapName.exists()) {
                this.mapSize = size;
                if ((this.sourceMode == 0) || (this.sourceMode == 1)) {
                    AppState.INSTANCE.getActivity().hideMessages();
                    statusText.setText(FileUtils.formatFileSize(size2));
                    if (!imagePath.equals("")) subtitleText.setText(imagePath);
                    File imgFile = new File(previewImagePath);
                    if (imgFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        previewImage.setImageBitmap(bitmap);
                    } else
                        previewImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.transparent_pix, null));
                    setActionButtonState(false);
                    focusNameInput();
                } else {
                    saveProject();
                }
                return;
            } else {
                String msg = String.format(getString(NPFog.d(2131823743)), mapName);
                Toast.makeText(hostActivity, msg, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // failure
        if (message != null && message.trim().length() > 0) {
            message = String.format(getString(NPFog.d(2131823735)), message).replace("\n", "").replace("\r", "");
            AppState.INSTANCE.getActivity().showMessage(message, 10000, true, false);
        }
        closeProject(true);
    }

    @Override
    public void onTilesTotal(int numTiles) {
        // The tile count becomes the progress bar maximum, against which onProgress sets its call
        // count.
        this.progressBar.setMax(numTiles);
    }

    @Override
    public void onMapSaveError(MapSaver.MapSaveError mapSaveError) {
        // Skipped while the activity is finishing; otherwise the save error is shown and the
        // project closed as cancelled.
        if (AppState.INSTANCE.getActivity().isFinishing()) return;
        resetState();
        String msg = String.format(getString(NPFog.d(2131823735)), mapSaveError.getDetails());
        AppState.INSTANCE.getActivity().showError(msg);
        closeProject(true);
    }

    public void requestCameraPermission() {
        // Asks for the camera permission with request code 100; when it is already granted the
        // camera opens at once.
        if (ContextCompat.checkSelfPermission(AppState.INSTANCE.getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    AppState.INSTANCE.getActivity(), new String[]{Manifest.permission.CAMERA}, 100);
        } else launchCamera();
    }

    // wipe previous images
    void deleteRecursively(File fileOrDirectory) {
        // Depth-first: a directory's children are deleted before the directory itself.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
        }
        fileOrDirectory.delete();
    }

    public void exitMapCreate() {
        // Setting saved first lets accept pass the back navigation through.
        rootView.setVisibility(View.VISIBLE);
        saved = true;
        ((MainActivity) hostActivity).navigateBack("exitFromMapCreate");
    }

    @Override
    public void setSaving(boolean saving) {
        // Turning saving on sets the bar to a 0..100 range and starts a ProgressTicker thread;
        // turning it off resets the counter and stops the ticker's sleeping.
        if (!saving) {
            progressCount = 0;
            progressRunning = false;
        } else {
            progressRunning = true;
            progressBar.setMax(100);
            new Thread(new ProgressTicker()).start();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on; handleImageResult sorts the request codes itself.
        handleImageResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Defers work to the next layout pass after a configuration change, then removes the
        // listener so it runs only once.
        View v = rootView;
        if (v != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    adjustLayout();
                    AppState.INSTANCE.getActivity().refreshFragmentLayout("MapCreateFragment");
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps rootView across configuration changes, which onCreateView
        // relies on to return the existing view.
        setRetainInstance(true);
        if (getArguments() != null) {
            this.sourceMode = getArguments().getInt("mCameraCompleteState");
            this.surveyMode = getArguments().getBoolean("mSurveyState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.importMode = AppState.INSTANCE.getActivity().isImportMode();
        this.hostActivity = getActivity();

        // Calibration results go to the host activity, so it must implement
        // CalibrationOverlay.CalibrationListener; any other host fails here at once.
        if (!(this.hostActivity instanceof CalibrationOverlay.CalibrationListener)) {
            throw new RuntimeException(this.hostActivity.toString() + " must implement OnProjectConfigureInteractionListener");
        }
        this.overlayListener = (CalibrationOverlay.CalibrationListener) this.hostActivity;
        // On restore of a retained instance the existing view and its listeners are reused rather
        // than inflated again.
        if (savedInstanceState != null && rootView != null) {
            return rootView;
        }
        ((MainActivity) getActivity()).showBackButton(true,"onCreateView mapcreate");
        AppState.INSTANCE.getActivity().setToolbarTitle(String.valueOf(getResources().getText(this.importMode ? R.string.import_map : R.string.create_map)),true,"onCreateView mapcreate");
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.getToolbarHelper().update();
        rootView = (LinearLayout) inflater.inflate(NPFog.d(2131496386), container, false);
        statusText = (TextView) rootView.findViewById(NPFog.d(2131298408));
        subtitleText = (TextView) rootView.findViewById(NPFog.d(2131300024));
        previewImage = (ImageView) rootView.findViewById(NPFog.d(2131300031));
        previewImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.transparent_pix, null));
        progressBar = (ProgressBar) rootView.findViewById(NPFog.d(2131300283));
        loadingLayout = (RelativeLayout) rootView.findViewById(NPFog.d(2131299821));
        // m/f selection
        firstModeLabel = (TextView) rootView.findViewById(NPFog.d(2131300029));
        secondModeLabel = (TextView) rootView.findViewById(NPFog.d(2131300019));
        updateModeLabels();
        LinearLayout firstSelectLayout = ((LinearLayout) rootView.findViewById(NPFog.d(2131300030)));
        firstSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppState.INSTANCE.getSettings().saveMorF(0);
                updateModeLabels();
            }
        });
        LinearLayout secondSelectLayout = ((LinearLayout) rootView.findViewById(NPFog.d(2131300028)));
        secondSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppState.INSTANCE.getSettings().saveMorF(1);
                updateModeLabels();
            }
        });
        nextButton = (LinearLayout) rootView.findViewById(NPFog.d(2131299453));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the keyboard open, Next waits for the layout pass after it hides so
                // onCreateClicked sees the resized layout, then drops its one-shot listener.
                if (MiscUtils.isKeyboardShown(rootView)) {
                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            onCreateClicked();
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                    MiscUtils.hideKeyboard();
                } else {
                    onCreateClicked();
                }
            }
        });
        actionButtonLayout = (LinearLayout) rootView.findViewById(NPFog.d(2131299811));
        actionButtonIcon = (ImageView) rootView.findViewById(NPFog.d(2131299820));
        setActionButtonState(true);
        actionButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds a boxed Integer compared by reference with a boxed 0; they match
                // because Java caches boxed values from -128 to 127.
                if (actionButtonLayout.getTag() == (Integer) 0) {
                    if (AppState.INSTANCE.getActivity().isCreationLocked()) return;
                    if (nameInput.getText().toString().trim().length() == 0) return;
                    MiscUtils.hideKeyboard();
                    startMapSource(sourceMode, true);
                } else {
                    AppState.INSTANCE.getActivity().navigateBack("create_map_action_button");
                }
            }
        });
        // Import mode creates the new map next to the current map's file instead of in the
        // projects folder.
        this.baseDir = AppPaths.projectsDir;
        if (this.importMode) {
            File path = AppState.INSTANCE.getActivity().getCurrentMap("onCreateView").getFile();
            File parent = path.getParentFile();
            this.baseDir = parent.getPath() + File.separator;
        }
        // Also assigns nameInput, which the watcher below is attached to; the suggested name is
        // set before the watcher exists, so it is not checked as a duplicate.
        loadNameFromFile(new File(baseDir));
        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When sanitising changes the text it is replaced; setText calls this method again
                // with the clean text, so the return ends this pass.
                String s1 = nameInput.getText().toString().trim();
                String sFixed = MiscUtils.sanitizeFileName(s1, false);
                if (!sFixed.equals(s1)) {
                    nameInput.setText(sFixed);
                    nameInput.setSelection(sFixed.length());
                    return;
                }

                // a name already used by another project blocks creation
                nameTaken = s1.length() > 0 && isNameTaken(s1) && !s1.equals(lastName);
                actionButtonIcon.setVisibility(s1.trim().length() > 0 ? View.VISIBLE : View.GONE);
                setPanelBackground(canCreateMap(false));
            }
        });
        // edit description
        descriptionInput = (EditText) rootView.findViewById(NPFog.d(2131299775));
        descriptionInput.setText("");
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
        subtitleText.setText(R.string.base_image);
        // A blank layout hides the image side and shows the size inputs; the other sources do the
        // reverse.
        boolean initialExpanded = this.sourceMode == 2;
        LinearLayout leftSide = (LinearLayout) rootView.findViewById(NPFog.d(2131299604));
        leftSide.setVisibility(initialExpanded ? View.GONE : View.VISIBLE);
        LinearLayout rightSide = (LinearLayout) rootView.findViewById(NPFog.d(2131299595));
        rightSide.setVisibility(initialExpanded ? View.VISIBLE : View.GONE);
        widthInput = (EditText) rootView.findViewById(NPFog.d(2131300087));
        heightInput = (EditText) rootView.findViewById(NPFog.d(2131300074));
        return rootView;
    }

    @Override
    public void onHiddenChanged(final boolean mode) {
        super.onHiddenChanged(mode);
        // Hiding the fragment clears the toolbar title.
        if (mode) AppState.INSTANCE.getActivity().setToolbarTitle("",false, "onHiddenChanged MapCreate");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this as the navigation filter whose accept decides whether the form may close.
        MiscUtils.getInstance().setFilter(this, false);
        // With creation locked, no source is started and the rest of setup is skipped.
        if (AppState.INSTANCE.getActivity().isCreationLocked()) return;
        startMapSource(this.sourceMode, false);
        MapListFragment mlf = AppState.INSTANCE.getActivity().getMapListFragment();
        if (mlf != null) mlf.setCanShowDialog(true);
        this.callbackFragment = this;
        this.saved = false;
        AppState.INSTANCE.getActivity().updateToolbar(null, true);
        adjustLayout();
    }

    private class ProgressTicker implements Runnable {
        @Override
        public void run() {
            // Runs once per setSaving(true): 100 steps of 100 ms each, moving the bar from 0 to 99
            // while progressRunning is true; once it turns false the remaining steps pass without
            // sleeping, so the thread ends.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            int val = 0;
            while (val < 100) {
                if (progressRunning) {
                    progressBar.setProgress(val);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ee) {
                        throw new RuntimeException(ee);
                    }
                }
                val++;
            }
        }
    }

    @Override
    public void onProgress(int progress, boolean bool, String text, int total) {
        // The bar position is the call count, against the tile total from onTilesTotal. Time left
        // is duration minus progress, read as milliseconds, and is printed when progressTicks is 0
        // or over 90 percent is done. Example: duration 120000 and progress 30000 give 25 percent
        // and 90000 left, so sec is 90 and "~1m left..." is shown.
        progressCount++;
        if (progressTicks > 10) progressTicks = 0;
        progressBar.setProgress(progressCount);
        int percent = progress * 100 / (int) duration;
        if (progressTicks == 0 || percent > 90) {
            // show ~time left
            int millis = (int) ((int) duration - progress);
            int sec = millis / 1000;
            if (sec > 0) {
                if (sec > 3600) {
                    statusText.setText("~" + String.valueOf(sec / 3600) + "h left...");
                } else if (sec > 60) {
                    statusText.setText("~" + String.valueOf(sec / 60) + "m left...");
                } else {
                    statusText.setText("~" + String.valueOf(sec) + "s left...");
                }
            }
        }
        progressTicks++;
    }

    public String getMapName() {
        return mapName;
    }

    @Override
    public void onTimeEstimate(float value) {
        // Values whose integer part is 0 or less become 1, e.g. 0.5 becomes 1, so the division in
        // onProgress always has a non-zero divisor.
        duration = (int) value <= 0 ? 1f : value;
    }

    public void scheduleImageHandling() {
        // After one second the panel is marked done and an OK picker result with no data is
        // replayed, which handleImageResult turns into a blank layout build.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setPanelBackground(false);
                handleImageResult(123, Activity.RESULT_OK, null);
            }
        }, 1000);
    }

    public void startMapSource(int mode, boolean useBtnDelay) {
        // Rejects a taken name, discards any project from an earlier run, and hides the form
        // unless the source is a blank layout. Mode 0 opens a JPEG or PNG chooser with code 123,
        // mode 1 goes through the camera permission, and any other mode focuses the name field.
        if (nameTaken) {
            showNameError("loadMap");
            return;
        }
        closeProject(false);
        rootView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        if (mode == 0) {
            if (!isAdded()) return;
            String[] mimetypes = {"image/jpeg", "image/png"};
            Intent intent = new Intent()
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, mimetypes)
                    .setAction(Intent.ACTION_GET_CONTENT);
            try {
                startActivityForResult(Intent.createChooser(intent,
                        AppState.INSTANCE.getActivity().getResources().getText(R.string.select_picture)), 123);
            } catch (ActivityNotFoundException ignored) {
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else if (mode == 1) {
            requestCameraPermission();
        } else focusNameInput();
    }


    @Override
    public boolean accept(String path) {
        // Navigation filter: before a save or exit the user is asked to confirm, and only the
        // positive button cancels the project. The return value blocks the current navigation
        // until saved is true.
        if (!saved) {
            final AlertDialog dialog =
                    new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                            .setTitle(importMode ? R.string.cancel_import_map_question :
                                    R.string.cancel_create_map_question)
                            .setMessage(importMode ? R.string.would_you_like_to_cancel_import_map :
                                    R.string.would_you_like_to_cancel_create_map)
                            .setPositiveButton(R.string.create_map_proceed_action, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeProject(true);
                                }
                            })
                            .setNegativeButton(R.string.create_project_negative_action, null)
                            .show();
            AppState.INSTANCE.getActivity().setActiveDialog(dialog);
        }
        // prevent from closing the map creation form
        return saved;
    }

    @Override
    public void fillMapData(MapData mapData) {
        // MapSaver callback that copies the ids from createMapRecords onto the map data; null data
        // is ignored.
        if (mapData == null) return;
        exported = true;
        // zone name
        String zname = nameInput.getText().toString().trim();
        String descr = descriptionInput.getText().toString().trim();

        mapData.setMapId(mapId);
        mapData.setSurveyMode(surveyMode);
        mapData.setSnapshotId(snapshotId, true);
        mapData.setSurveyId(surveyId);
        mapData.setEmptyLayout(sourceMode == 2);
        // In import mode the typed name is passed as the project name; otherwise the default zone
        // name is used.
        String projectName = importMode ? zname : AppState.INSTANCE.getActivity().getDefaultZoneName();
        // calibration props:
        overlayListener.onCalibrated(mapData, 1, (float) 0.0f, 0, projectName, zoneName, descr, sourceMode);
        // empty layout: calibrate from the entered size
        if (sourceMode == 2) {
            // Centimetres per bitmap pixel across the width, scaled by 3.28084 when the unit
            // setting is 1. Example: a 20 m wide layout at 512 pixels gives 2000 / 512 = 3.90625;
            // 30 by 15 entered with setting 1 gives 914.4 / 512, about 1.786, times 3.28084, about
            // 5.86.
            float calWidth = (this.width * 100) / this.bitmapWidth;
            float calUnits = AppState.INSTANCE.getSettings().getMorF() == 0 ? 1f : 3.28084f;
            calWidth = calWidth * calUnits;
            // Survey maps take a value from CalibrationRectangleView.calculateSize; planning maps
            // use 100.
            int o = this.surveyMode ? CalibrationRectangleView.calculateSize(bitmapWidth, calWidth) : 100;
            AppState.INSTANCE.getActivity().onCalibrated(mapData, 2, calWidth, o, projectName, zoneName, "", sourceMode);
        }
        // Set dates
        Calendar calendar = Calendar.getInstance();
        Date importDate = calendar.getTime();
        // An import leaves the main date null, while the import and update dates both get the
        // current time.
        Date mainDate = importMode ? null : importDate;
        AppState.INSTANCE.getActivity().setMapDates(mapData, mainDate, importDate, importDate, "onMapImported");
    }
}
