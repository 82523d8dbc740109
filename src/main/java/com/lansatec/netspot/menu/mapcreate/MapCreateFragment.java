/*
 * Creates a new project, or a new zone in the current project, from the source in mMode: 0 a JPEG
 * or PNG from a chooser, 1 a camera photo, 2 a white canvas of typed size. loadMap opens the
 * source, and onActivityResultInt writes the database rows and starts PrepareImageForMapTask,
 * whose callbacks move the progress bar and end in onPrepareImageForMapFinished.
 * createProjectOrZone renames the prepared folder if the name changed and hands it to MapImporter.
 * onMapImported then gives the map and its row ids to the calibration listener. canClose decides
 * whether accept lets navigation pass or asks to discard the half-built project.
 */
package com.lansatec.netspot.menu.mapcreate;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.lansatec.netspot.CalibrationRectangleView;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.mapimporter.MapImporter;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import com.lansatec.netspot.menu.mapview.components.CalibrationOverlay;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;
import com.lansatec.netspot.util.PrepareImageForMapTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Add new Survey.
 */
public class MapCreateFragment extends Fragment implements PrepareImageForMapTask.PrepareImageForMapProgressionListener, MapImporter.MapImportListener, MiscUtils.Filter {

    /**
     * Kept across recreation because the instance is retained; onCreateView returns it instead of
     * inflating again when state is being restored.
     */
    private LinearLayout rootView = null;
    private LinearLayout buttonAction, buttonNext;
    private ImageView buttonActionImage;
    private ImageView mapCreatePreview;
    private TextView mapUploadingStatus, textView6;
    private TextView map_create_m, map_create_ft;
    private Button buttonLoad, buttonSave;

    /**
     * Map folder and file stem: "MapError" until createNewSurveyDatabase opens a database and sets
     * it to the typed zone name, the default zone name or "Map" plus the new Maps id. For a
     * project, createProjectOrZone imports from projectDir/Android/ followed by this value.
     */
    private String rowMapIdTemp = "MapError";
    /**
     * Row ids written by createNewSurveyDatabase, -1 until it runs; onMapImported copies them onto
     * the imported map.
     */
    private long rowMapId = -1, rowSnapshotsID = -1, rowSurveyId = -1;
    private String rowSnapshotName;

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String mSurveyState = "mSurveyState";
    private static final String mModeState = "mCameraCompleteState";
    /**
     * MY_CAMERA_PERMISSION_CODE goes with the camera permission request, CAMERA_PERMISSION_CODE
     * with the storage request in makePhotoOld and CAMERA_REQUEST with the capture intent; the
     * file chooser uses 123 inline.
     */
    public static final int MY_CAMERA_PERMISSION_CODE = 100;
    public static final int CAMERA_PERMISSION_CODE = 101;
    public static final int CAMERA_REQUEST = 1;
    /**
     * Host activity, cast in onCreateView; receives the imported map in onMapImported.
     */
    private CalibrationOverlay.CalibrationListener mListener;

    private Context mContextForDialog;
    String currentPhotoPath = "";    //Full path of camera photo
    /**
     * mInProgress is true from the start of the image task until finishProgress; while it is true,
     * removeProject asks the task to stop instead of deleting anything.
     */
    private boolean mInProgress = false, mProgressComplete = false;
    /**
     * Trimmed name at the moment the image task started, which is the folder the task writes to;
     * createProjectOrZone renames that folder when the typed name changes, and removeProject
     * deletes it.
     */
    private String projectNameForCreating = "";
    /**
     * progressCounterTemp counts onProgress calls and is the bar position; progressCounter cycles
     * from 0 to 11 to pace the time-left text. progressMax is the expected total and is never
     * below 1, so it can divide.
     */
    private int progressCounter = 0, progressCounterTemp = 0;
    private float progressMax = 1;
    private ProgressBar progressBarHorizontal;
    private RelativeLayout create_map_progress;
    private PrepareImageForMapTask mCreateMapTask = null;
    private Fragment mThisFragment;
    /**
     * False while the screen is open; set true once the project is handed to the importer or the
     * screen is closed on purpose, so accept lets navigation pass without asking.
     */
    private boolean canClose;
    private String mapSourceFileName = "";
    /**
     * Map source: 0 file chooser, 1 camera, 2 blank canvas; taken from the arguments in onCreate.
     */
    private int mMode = 0;
    private EditText projectName, projectComment, layoutW, layoutH;
    /**
     * Blank canvas size as typed, then in metres after checkLayoutSize; the Px pair is the bitmap
     * size derived from it, with the short side at 256.
     */
    private float layoutWidth, layoutHeight;
    private int layoutWidthPx, layoutHeightPx;
    /**
     * Set by the name watcher when the typed name already exists as a folder other than the one
     * being created; blocks loadMap, Next and createProjectOrZone.
     */
    private boolean nameDublicate = false;
    /**
     * Folder under which the new project or zone folder is made, ending in a separator; for a zone
     * onCreateView replaces it with the parent of the current map's directory.
     */
    private String mDefaultMapOrZonePath = MapLoader.DEFAULT_APP_DIR_PATH;
    private boolean isSurvey = true;    //is survey file, or predictive

    public static final String DEFAULT_ANDROID_AUTHOR = "NetSpot for Android";
    public static final String DEFAULT_ANDROID_CHROMEBOOK_AUTHOR = "NetSpot for Android (Chromebook)";
    public static final String DEFAULT_IOS_AUTHOR = "NetSpot for IOS";

    private boolean mMapCreateAddNewZone; //Новая зона или новый проект

    /**
     * Read by PerformFakeProgress on its own thread; clearing it ends the fake bar animation.
     */
    private boolean fakePNGCompressProgressEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the running task, row ids, names and rootView survive a configuration
        // change instead of being rebuilt.
        setRetainInstance(true);
        if (getArguments() != null) {
            mMode = getArguments().getInt(mModeState);
            isSurvey = getArguments().getBoolean(mSurveyState);
        }
    }

    /**
     * Check enabling for Next button
     * @param showWarning - show warning messages
     * @return true if all ready
     */
    private boolean checkReadyStatus(boolean showWarning) { //1.Проверка на выполнение конвертации в onResume и onCreate 2.Название проекта заполнено?
        // Not ready while the image task runs or its bar is showing, and never with a blank name.
        boolean flagReadyToOK = !AppState.INSTANCE.getActivity().getCreateMapTaskExecuting(); // нежно для кнопки submit
        if (progressBarHorizontal.getVisibility() == View.VISIBLE) {
            flagReadyToOK = false;
        }
        if (projectName.getText().toString().trim().length() == 0) {
            return false;
        }
        return flagReadyToOK;
    }

    private void showDublicateNameWarning(String placeLog) { //Показать сообщение, что проект с таким именем есть в данной папке
        // Moves the caret to the end of the name, then shows the zone or project "already exists"
        // message with the trimmed name.
        String textS = projectName.getText().toString();
        projectName.setSelection(textS.length());
        String dublicateProjectText = String.format(
                getString(AppState.INSTANCE.getActivity().getMapCreateAddNewZone() ? R.string.zoneRenameAlreadyExistsWhileRenamingError : R.string.projectRenameAlreadyExistsWhileRenamingError), projectName.getText().toString().trim());
        AppState.INSTANCE.getActivity().toastFromMainThread(dublicateProjectText);
    }

    //Кнопка OK - проект или новая зона
    File projectDir;

    /**
     * Final step for every mode, reached from Next for modes 0 and 1 and from
     * onPrepareImageForMapFinished for mode 2. It needs checkReadyStatus to pass and a free name,
     * then imports the prepared folder; the result arrives in onMapImported or onMapImportError.
     */
    private void createProjectOrZone() {
        if (checkReadyStatus(true)) {
            String textS = projectName.getText().toString().trim();
            // Writing the trimmed name back runs the text watcher again, so nameDublicate is
            // refreshed for this exact text before it is checked below.
            projectName.setText(textS);
            projectDir = new File(mDefaultMapOrZonePath + textS);
            if (nameDublicate) { //Проверяем существование любых файлов в этой папке
                showDublicateNameWarning("createProjectOrZone #1");
                return;
            }
            MiscUtils.hideKeyboard();
            //Making actual rename
            if (!textS.equals(projectNameForCreating)) {
                // The name was edited after the image task made its folder: the new name must be
                // free, then the task's folder is renamed to it and projectNameForCreating
                // follows, so a later rename or removal acts on the renamed folder. For a zone,
                // FileUtils.checkExistCS alone decides.
                if ((projectDir.exists() || mMapCreateAddNewZone) && FileUtils.checkExistCS(projectDir)) { //если сменили название
                    showDublicateNameWarning("createProjectOrZone #2");
                    return;
                }
                //Переименование папки
                if (!AppState.INSTANCE.getActivity().renameProjectOrZone(null, mDefaultMapOrZonePath + projectNameForCreating, projectDir.getPath())) {
                    AppState.INSTANCE.getActivity().toastFromMainThread("Could not rename project");
                    return;
                }
                projectNameForCreating = projectName.getText().toString().trim();
            }

            File importFile;
            // A zone is its own folder beside the other zones; a project keeps its map in
            // Android/rowMapIdTemp inside the project folder, the name createNewSurveyDatabase
            // also used for the Maps row files.
            if (mMapCreateAddNewZone) {
                importFile = projectDir;
            } else {
                importFile = new File(projectDir + File.separator + "Android" + File.separator + getRowMapIdTemp());
            }
            // newProjectMapSize was stored by onPrepareImageForMapFinished; the listener cast
            // relies on mThisFragment, which onViewCreated sets.
            MapImporter.importFromFile(importFile, MapImporter.MapProvider.LIBVIPS, (MapImporter.MapImportListener) mThisFragment, newProjectMapSize);
            // From here on, leaving no longer asks to discard the project.
            canClose = true;

            //Feedback Request
            if (AppState.INSTANCE.getActivity().isRateQueryEnabled()) {
                AppState.INSTANCE.getActivity().setStatusNewProjectFeedback(1);
                AppState.INSTANCE.getActivity().setStatusNewProjectVisualizationAndResumScanForFeedback(1);
            }

        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hands this fragment to MiscUtils as its Filter, so its accept(String) can be consulted.
        MiscUtils.getInstance().setFilter(this, false);

        // When the view is rebuilt while the image task still runs, the source is not opened again
        // and all of the setup below is skipped.
        if (AppState.INSTANCE.getActivity().getCreateMapTaskExecuting()) {       //Если при перевороте экрана нажата вторая кнопка
            return;
        }
        // when activity is recreated in landscape mode
        loadMap(mMode, false);

        //Hide map export dialog
        MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
        if (mapListFragment != null) {
            //To prevent dialog to exit after screen orientation changed
            mapListFragment.setCanShowDialog(true);
        }
        mThisFragment = this;
        canClose = false;

        AppState.INSTANCE.getActivity().setNavigationState(true, "setMapCalibrationToolbarMode");
        setBottomContainerWidth();
    }

    /**
     * completeMode becomes mMode (0 file, 1 camera, 2 blank) and isSurvey chooses between the
     * survey and predictive tables.
     */
    public static MapCreateFragment newInstance(int completeMode, boolean isSurvey) {
        MapCreateFragment fragment = new MapCreateFragment();
        Bundle args = new Bundle();
        args.putInt(mModeState, completeMode);
        args.putBoolean(mSurveyState, isSurvey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the blank canvas through the same path as a chosen file: one second later, on the
     * looper of the calling UI thread, it greys Next and calls onActivityResultInt with the
     * chooser code 123 and RESULT_OK but no intent, and for mMode 2 that path draws the white
     * image instead of reading intent data.
     */
    public void inThreadStartBlankLayout() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                updateNextButtonState(false);   //without upadte - next button is already disabled
                onActivityResultInt(123, Activity.RESULT_OK, null);
            }
        }, 1000);
    }

    /**
     * Highlights the selected unit: MorF 0 makes the metres label primary and bold, 1 the feet
     * label, and the other label silver and normal. checkLayoutSize treats 1 as feet by dividing
     * by 3.28084.
     */
    private void setM_orFT_text() {
        map_create_m.setTextColor((AppState.INSTANCE.getSettings().getMorF() == 0 ? MiscUtils.getThemeColor(android.R.attr.textColorPrimary) : AppState.INSTANCE.getActivity().getColor(R.color.custom_silver)));
        map_create_m.setTypeface(null, AppState.INSTANCE.getSettings().getMorF() == 0 ? Typeface.BOLD : Typeface.NORMAL);
        map_create_ft.setTextColor((AppState.INSTANCE.getSettings().getMorF() == 1 ? MiscUtils.getThemeColor(android.R.attr.textColorPrimary) : AppState.INSTANCE.getActivity().getColor(R.color.custom_silver)));
        map_create_ft.setTypeface(null, AppState.INSTANCE.getSettings().getMorF() == 1 ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // Resize mode lets the keyboard shrink the layout; the Next handler relies on that layout
        // change to learn that the keyboard has closed.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Read once per view; it decides the folder location, database rows, captions and default
        // name for the whole screen.
        mMapCreateAddNewZone = AppState.INSTANCE.getActivity().getMapCreateAddNewZone();

        mContextForDialog = getActivity();

        // The host must implement CalibrationListener because onMapImported reports through it;
        // any other host fails here with a RuntimeException.
        if (mContextForDialog instanceof CalibrationOverlay.CalibrationListener) mListener = (CalibrationOverlay.CalibrationListener) mContextForDialog;
        else throw new RuntimeException(mContextForDialog.toString() + " must implement OnProjectConfigureInteractionListener");

        // With a retained instance and saved state, the view built earlier is reused with its
        // fields and listeners intact.
        if (savedInstanceState != null) {
            if (rootView != null) {
                return rootView;
            }
        }

        MainActivity activity = (MainActivity) getActivity();
        activity.setNavigationState(true, "onCreateView mapcreate");
        String newMapCaption = String.valueOf(getResources().getText(mMapCreateAddNewZone ? R.string.createZoneToolbarCaption : R.string.createMapToolbarCaption));
        AppState.INSTANCE.getActivity().setToolbarTitle(newMapCaption, true, "onCreateView mapcreate");
        activity.getSupportActionBar().show();
        // Inflate the layout for this fragment
        rootView = (LinearLayout) inflater.inflate(R.layout.test_layout, container, false);
        textView6 = rootView.findViewById(R.id.textView6);
        mapUploadingStatus = rootView.findViewById(R.id.map_create_status);
        mapCreatePreview = rootView.findViewById(R.id.map_create_preview);
        mapCreatePreview.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.image, null));

        progressBarHorizontal = (ProgressBar) rootView.findViewById(R.id.progressBarResizeImage);
        create_map_progress = (RelativeLayout) rootView.findViewById(R.id.create_map_progress);
        map_create_m = rootView.findViewById(R.id.map_create_m);
        map_create_ft = rootView.findViewById(R.id.map_create_ft);
        setM_orFT_text();
        // Tapping a unit row saves the choice in settings and restyles both labels.
        // checkLayoutSize and onMapImported read the saved value later, so switching units after
        // typing changes how the typed numbers are read.
        LinearLayout map_create_m_parent =  rootView.findViewById(R.id.map_create_m_parent), map_create_ft_parent =  rootView.findViewById(R.id.map_create_ft_parent);
        map_create_m_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppState.INSTANCE.getSettings().saveMorF(0);
                setM_orFT_text();
            }
        });
        map_create_ft_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppState.INSTANCE.getSettings().saveMorF(1);
                setM_orFT_text();
            }
        });

        buttonNext = rootView.findViewById(R.id.buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MiscUtils.isKeyboardShown(rootView)) { //Сначала дожидаемся закрытия клавиатуры
                    // One-shot listener: the first layout pass after hiding the keyboard runs
                    // clickNext and then removes itself, so each click acts once, on the final
                    // layout.
                    ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            clickNext();
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    };
                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
                    MiscUtils.hideKeyboard();
                }
                else clickNext();
            }
        });

        buttonAction = rootView.findViewById(R.id.create_map_action_button);
        buttonActionImage = rootView.findViewById(R.id.create_map_action_button_image);
        setButtonActionDrawable(true);
        buttonAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 1 is Cancel and tag 0 is Edit, both set by setButtonActionDrawable. The
                // identity comparison holds because setTag(0) boxes through Integer.valueOf, which
                // returns the cached instance for small values.
                if (buttonAction.getTag() == Integer.valueOf(0)) { //Edit
                    // Edit is ignored while the image task runs or the name is blank; otherwise
                    // loadMap discards the prepared project and opens the source again.
                    if (AppState.INSTANCE.getActivity().getCreateMapTaskExecuting() || projectName.getText().toString().trim().length() == 0) {
                        return;
                    }
                    MiscUtils.hideKeyboard();
                    loadMap(mMode, true);
                } else { //Cancel
                    // Cancel leaves through the activity's goBackWithAction.
                    AppState.INSTANCE.getActivity().goBackWithAction("create_map_action_button");
                }
            }
        });

        mDefaultMapOrZonePath = MapLoader.DEFAULT_APP_DIR_PATH;
        // For a zone, the new folder goes in the parent of the current map's directory, so for a
        // map at P/Android/Zone A the base path becomes P/Android/.
        if (mMapCreateAddNewZone) mDefaultMapOrZonePath = AppState.INSTANCE.getActivity().getCurrentMap("onCreateView").getDirectory().getParentFile().getPath() + File.separator;
        // Must come before the watcher is added: setNewProjectName is where projectName is first
        // looked up, and the default name it writes does not pass through the watcher.
        setNewProjectName(new File(mDefaultMapOrZonePath));

        //Editing text name listener
        projectName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String textS = projectName.getText().toString().trim();
                String textSChange = MiscUtils.sanitizeFileName(textS, false);
                // Sanitizing may change the text; writing it back triggers this watcher again with
                // the clean text, so this pass stops and the next pass does the checks.
                if (!textSChange.equals(textS)) {
                    projectName.setText(textSChange);
                    projectName.setSelection(textSChange.length());
                    return;
                }
                // A name is a duplicate only if it is non-empty, exists as a folder and differs
                // from projectNameForCreating, since that folder was made by this screen's own
                // image task.
                nameDublicate = textS.length() > 0 && checkExistingProject(textS) && !textS.equals(projectNameForCreating);
                // The Edit/Cancel icon hides while the name is blank, which matches the Edit
                // handler refusing a blank name.
                buttonActionImage.setVisibility(textS.trim().length() > 0 ? View.VISIBLE : View.GONE);
                // Only recolours Next; the click path checks readiness again itself.
                updateNextButtonState(checkReadyStatus(false));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        projectComment = rootView.findViewById(R.id.editText3);
        projectComment.setText("");

        // The bar starts hidden; its visibility is one of the conditions checkReadyStatus reads.
        progressBarHorizontal.setVisibility(View.GONE);
        progressBarHorizontal.setProgress(0);
        mapUploadingStatus.setText(R.string.createMapNewProjectUploadingCaption);

        // Mode 2 shows the width and height inputs instead of the file or photo section.
        boolean fromSketch = mMode == 2;

        ((LinearLayout)rootView.findViewById(R.id.from_file_or_photo_map_source)).setVisibility(fromSketch ? View.GONE : View.VISIBLE);
        ((LinearLayout)rootView.findViewById(R.id.from_blank_map_source)).setVisibility(fromSketch ? View.VISIBLE : View.GONE);
        layoutW = rootView.findViewById(R.id.layoutW);
        layoutH = rootView.findViewById(R.id.layoutH);

        return rootView;
    }

    /**
     * Size returned by the image task and passed to the importer in createProjectOrZone.
     */
    MapGson.MapSize newProjectMapSize;
    private void clickNext() {
        // File and camera projects already have a prepared image, so Next only finishes them; a
        // blank canvas has no image yet, so Next validates its size and name and then starts
        // preparation.
        if (mMode != 2) {
            createProjectOrZone();
            return;
        }
        // A blank name stops here without any message.
        if (projectName.getText().toString().trim().length() == 0) return;
        if (checkLayoutSize()) {  //валидируем размер канвы
            if (nameDublicate) {
                showDublicateNameWarning("buttonNext для пустышки");
                return;
            }

            // The overlay appears now, but inThreadStartBlankLayout starts the work only after a
            // delay.
            create_map_progress.setVisibility(View.VISIBLE);
            startTime = System.nanoTime();
            inThreadStartBlankLayout();
        } else {
            String validateText = (String) getResources().getText(R.string.project_from_layout_canvas_error);
            AppState.INSTANCE.getActivity().showSnackbar(validateText, 10000, true, false);
        }
    }

    private boolean checkLayoutSize() {
        String widthS = String.valueOf(layoutW.getText());
        String heightS = String.valueOf(layoutH.getText());
        try {
            layoutWidth = Float.parseFloat(widthS);
            layoutHeight = Float.parseFloat(heightS);
            // Bounds depend on the unit: 3 to 2000 in metres, 10 to 6500 in feet. Both sides must
            // lie inside them, and the long side must be under 183 times the short one. Text that
            // is not a number, an empty field included, throws NumberFormatException and returns
            // false.
            float minEdge = (AppState.INSTANCE.getSettings().getMorF() == 0 ? 3 : 10);
            float maxEdge = (AppState.INSTANCE.getSettings().getMorF() == 0 ? 2000 : 6500);
            float ratio = 183; //Максимальное соотношение 183:1
            if (layoutWidth >= minEdge && layoutWidth <= maxEdge && layoutHeight >= minEdge && layoutHeight <= maxEdge && ((Math.max(layoutWidth, layoutHeight) / Math.min(layoutWidth, layoutHeight) < ratio))) {
                // The short side becomes 256 px and the long side keeps the ratio. Example: 20 by
                // 10 m gives 20*256/10 = 512, so 512 by 256 px; 65.6168 by 32.8084 ft first
                // becomes 20 by 10 m, with the same result. Equal sides take the else branch and
                // give 256 by 256.
                float multiplier = 256;
                //Вводим размер в футах - переводим в метры
                if (AppState.INSTANCE.getSettings().getMorF() == 1) {
                    // From here on the stored layoutWidth and layoutHeight are in metres, which
                    // the scale in onMapImported relies on.
                    layoutWidth = layoutWidth / 3.28084f;
                    layoutHeight = layoutHeight / 3.28084f;
                }
                float maxEdgePx = Math.max(layoutWidth, layoutHeight) * multiplier / Math.min(layoutWidth, layoutHeight);
                if (layoutWidth > layoutHeight) {
                    layoutWidthPx = (int) maxEdgePx;
                    layoutHeightPx = (int) multiplier;
                } else {
                    layoutHeightPx = (int) maxEdgePx;
                    layoutWidthPx = (int) multiplier;
                }
                return true;
            }
        } catch (NumberFormatException e) {

        }
        return false;
    }

    public void updateNextButtonState(boolean positive) {    //without upadte - next button is already disabled
        // Posts to the UI thread so callers on any thread can use it; only the background drawable
        // changes, and the click handler stays active either way.
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                buttonNext.setBackgroundResource(positive ? R.drawable.continue_big_blue_button_corner : R.drawable.continue_big_gray_button_corner);
            }
        });
    }

    private boolean checkExistingProject(String projName) { //Проверка - такое имя с таким расширением уже есть в другом и нашем проекте
        // Same test as in createProjectOrZone: the folder mDefaultMapOrZonePath plus the name must
        // exist, except for a zone, and FileUtils.checkExistCS must also report it.
        projName = projName.trim();
        File fileProject = new File(mDefaultMapOrZonePath + projName);
        return ((fileProject.exists() || mMapCreateAddNewZone) && FileUtils.checkExistCS(fileProject));
    }

    private void setButtonActionDrawable(boolean canCancel) {
        // Cancel (tag 1) before an image is ready and while one is being prepared; Edit (tag 0)
        // once onPrepareImageForMapFinished has a preview to show.
        if (canCancel) {
            buttonAction.setTag(1);
            buttonActionImage.setBackgroundResource(R.drawable.cancel);
        } else {
            buttonAction.setTag(0);
            buttonActionImage.setBackgroundResource(R.drawable.edit);
        }
    }

    public void setNewProjectName(File maps) {
        // Also assigns the projectName field that the rest of the fragment reads.
        projectName = (EditText) rootView.findViewById(R.id.editText2);
        if (projectName != null) {
            projectName.setText(getNewProjectName(maps).trim());
        }
    }

    public String getRowMapIdTemp() {
        return rowMapIdTemp;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void removeProject(boolean forceClose) {  //Во время создания проекта если удаляем проект победив DUBLICATE имя (или нажав Отмену)
        // Undoes the current attempt. While the image task runs it only asks the task to stop.
        // Otherwise, if a folder was made, the map list hides it and the project leaves the start
        // list by its folder name, or the zone row is removed from the database; none of this
        // happens without the map list fragment.
        if (mInProgress && mCreateMapTask != null) {
            mCreateMapTask.setStopTask();
        } else {
            String zonePathToDelete =  mDefaultMapOrZonePath + projectNameForCreating;
            //Удаляем проект
            if (projectNameForCreating.trim().length() > 0) {
                MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
                if (mapListFragment != null) {
                    mapListFragment.fakeDeleteMap(zonePathToDelete); //Удаляем проект, который создавался

                    if (!mMapCreateAddNewZone) {
                        // The short name is the text after the last "/", for example "P" for a
                        // path ending in "/P".
                        int index = zonePathToDelete.lastIndexOf('/');
                        String zonePathToDeleteShort = zonePathToDelete.substring(index+1);
                        AppState.INSTANCE.getActivity().getStartFragment().getAdapter().deleteMapByName(zonePathToDeleteShort);
                    } else {
                        AppState.INSTANCE.getActivity().removeZoneFromDB(zonePathToDelete);
                    }
                }
            }
        }

        // With forceClose the screen also closes, but only when there is a fragment to go back to
        // and this screen is the one visible.
        if (forceClose) {
            canClose = true;

            //Запуск списка проектов
            if (AppState.INSTANCE.getActivity().getBackFragmentTag() != null) {	//Не запускается первое приложение
                MapCreateFragment currentFragment = AppState.INSTANCE.getActivity().getMapCreateFragment();
                if (currentFragment != null) {
                    if (currentFragment.isVisible()) {
                        ((MainActivity) mContextForDialog).goBackWithAction("removeProject");
                    }
                }
            }
        }
    }

    //При попытке выйти из проекта с текстовым полем - сохранить -  отменить
    @Override
    public boolean accept(String callFrom) {
        // While canClose is false, leaving is refused and a dialog asks instead: its positive
        // button deletes the attempt and closes through removeProject(true), and its negative
        // button only dismisses. The dialog is registered with the activity.
        if (!canClose) {
            AlertDialog dialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                    .setTitle(mMapCreateAddNewZone ? R.string.createZoneBackAlertCaption : R.string.createMapNewProjectBackAlertCaption)
                    .setMessage(mMapCreateAddNewZone ? R.string.createZoneBackAlertQuestion : R.string.createMapNewProjectBackAlertQuestion)
                    .setPositiveButton(R.string.createMapNewProjectBackAlertPositiveButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeProject(true);
                        }
                    })
                    .setNegativeButton(R.string.createMapNewProjectBackAlertNegativeButton, null)
                    .show();
            AppState.INSTANCE.getActivity().setAlertDialog(dialog);
        }
        return canClose;
    }

    private void setBottomContainerWidth() {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rootView != null) {
            // Waits for the first layout in the new configuration before refreshing the width and
            // open alerts, then removes itself so it runs once per change.
            ViewTreeObserver.OnGlobalLayoutListener locationStatus = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setBottomContainerWidth();
                    AppState.INSTANCE.getActivity().updateAllAlerts("MapCreateFragment");
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(locationStatus);
        }
    }

    private String getNewProjectName(File dirPath) { //Находит следующее имя в списке
        String defaultProjectName = AppState.INSTANCE.getActivity().getProjectDefaultName(), defZoneName = AppState.INSTANCE.getActivity().getZoneDefaultName();
        // Each prefix is the default name cut before its first "1" and trimmed, so a default such
        // as "Site 1" gives "Site".
        String defZonePrefix = defZoneName.substring(0, defZoneName.indexOf("1")).trim();

        String defProjectPrefix = defaultProjectName.substring(0, defaultProjectName.indexOf("1")).trim();

        Boolean dublicate = true;
        int index = 0;
        ArrayList<String> mapNames = new ArrayList<>();
        String defPNStarts = mMapCreateAddNewZone ? defZonePrefix : defProjectPrefix;
        // Collects, in lower case, the subfolder names that contain the prefix regardless of case;
        // a null listing leaves the list empty.
        if (dirPath.listFiles(FileUtils.DIR_FILTER) != null) {
            for (File element : dirPath.listFiles(FileUtils.DIR_FILTER)) {
                if (element.getName().toLowerCase().contains(defPNStarts.toLowerCase())) {
                    mapNames.add(element.getName().toLowerCase());
                }
            }
        }

        defPNStarts = defaultProjectName;
        if (mMapCreateAddNewZone) defPNStarts = defZoneName;

        // Tries the full default first, then prefix plus " " plus 1, 2, 3 and so on, skipping any
        // name in the list or reported by FileUtils.checkExistCS. Example: default "Site 1" with
        // folders "site 1" and "Site 2" tries "Site 1" (taken), "Site 1" again at index 1 (taken),
        // "Site 2" (taken), then returns "Site 3".
        while (dublicate) {
            dublicate = false;
            for (String strToCheck : mapNames) {
                if (strToCheck.equals(defPNStarts.toLowerCase())) {	//Если такое имя уже существует--другое считать нам не надо (например Map120 если есть Map12).
                    dublicate = true;
                }
            }
            if (dublicate) {
                defPNStarts = (mMapCreateAddNewZone ? defZonePrefix : defProjectPrefix) + " " + ++index;
            } else {
                File projectDirTemp = new File(dirPath + File.separator + defPNStarts);
                dublicate = (projectDirTemp.exists() || mMapCreateAddNewZone) && FileUtils.checkExistCS(projectDirTemp);
                if (dublicate) {
                    defPNStarts = (mMapCreateAddNewZone ? defZonePrefix : defProjectPrefix) + " " + ++index;
                }
            }

        }
        return defPNStarts.trim();
    }

    public void loadMap(int completeMode, boolean fromUser) {
        // A pending duplicate name blocks reopening the source until it is changed.
        if (nameDublicate) {
            showDublicateNameWarning("loadMap");
            return;
        }
        // An image prepared by an earlier pick is discarded first, or a running task is stopped,
        // so Edit starts clean.
        removeProject(false);

        // The form is hidden while the chooser or camera is in front; onActivityResultInt and the
        // failure paths make it visible again.
        rootView.setVisibility(completeMode != 2 ? View.GONE : View.VISIBLE);

        if (completeMode == 0) {        //Load map from disk
            if (isAdded()) {
                // Only JPEG and PNG are offered, and the result comes back to onActivityResult
                // with code 123.
                String[] allowedMimeTypes = {"image/jpeg", "image/png"};

                Intent galleryIntent = new Intent().setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, allowedMimeTypes).setAction(Intent.ACTION_GET_CONTENT);
                try {
                    startActivityForResult(Intent.createChooser(galleryIntent, AppState.INSTANCE.getActivity().getResources().getText(R.string.createMapNewProjectLoadMapPrompt)), 123);
                } catch (ActivityNotFoundException ignored) {
                    // API not supported
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else if (completeMode == 1) {    //Create map from photo
            createMapFromPhoto();
        } else {                        //Set focus on project Name
            setFocusOnName();
        }
    }

    public void createMapFromPhoto() {
        // Without camera permission it only asks the activity for it, and the activity's callback
        // receives MY_CAMERA_PERMISSION_CODE; the capture starts here only when permission is
        // already granted.
        if (ActivityCompat.checkSelfPermission(AppState.INSTANCE.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AppState.INSTANCE.getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    MY_CAMERA_PERMISSION_CODE);
        } else {
            makePhoto();
        }
    }
    private void makePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                AppState.INSTANCE.getActivity().toastFromMainThread("Could not create output file: " + ex.getMessage());
            }
            if (photoFile == null) {
                AppState.INSTANCE.getActivity().toastFromMainThread("Could not create output file");
                rootView.setVisibility(View.VISIBLE);
                return;
            }
            // If the fragment is no longer attached, nothing is started.
            if (!isAdded()) {
                return;
            }
            // The camera writes the full-size image to this content URI from the FileProvider
            // authority; createImageFile has already stored the matching file URI on the activity
            // for onActivityResultInt to read.
            Uri photoURI = FileProvider.getUriForFile(AppState.INSTANCE.getActivity(),
                    "com.lansatec.netspotapp.fileprovider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, CAMERA_REQUEST);
        } catch (ActivityNotFoundException ignored) { // no camera
            rootView.setVisibility(View.VISIBLE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return;
    }
    /**
     * Inserts a MediaStore image row, asks the camera to write there and stores that URI on the
     * activity. If the insert throws SecurityException without storage permission, it requests
     * WRITE_EXTERNAL_STORAGE with CAMERA_PERMISSION_CODE and returns without starting the camera.
     */
    private void makePhotoOld() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Photo taken on " + System.currentTimeMillis());
        Uri imageUri = Uri.parse("http://localhost");
        try {
            try {
                imageUri = AppState.INSTANCE.getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (SecurityException e) {
                if (ActivityCompat.checkSelfPermission(AppState.INSTANCE.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AppState.INSTANCE.getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            CAMERA_PERMISSION_CODE);
                    return;
                }
            }
        } catch (Exception e) {
            AppState.INSTANCE.getActivity().toastFromMainThread("camera exception #2: " + e.getMessage() + " for " + imageUri.getPath());
        }

        try {
            if (isAdded()) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                try {
                    AppState.INSTANCE.getActivity().setImageUri(imageUri);
                    // start the image capture Intent
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST);
                } catch (ActivityNotFoundException ignored) { // no camera
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            AppState.INSTANCE.getActivity().toastFromMainThread("camera exception #4: " + e.getMessage() + " for " + imageUri.getPath());
        }
    }

    void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before the folder itself because File.delete removes only empty
        // directories.
        if (fileOrDirectory.isDirectory()) {
            File[] listF = fileOrDirectory.listFiles();
            for (File child : listF)
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = AppState.INSTANCE.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Returns null when the app's external Pictures folder is unavailable.
        if (storageDir == null) {
            return null;
        }
        // Everything already in that folder is deleted first, so only the newest capture is kept;
        // null is returned if the folder can't be made.
        if (storageDir.exists() || storageDir.mkdirs()) {

            if (storageDir.isDirectory() && storageDir.listFiles().length > 0) { //Мы чистим кеш директорию если там есть хоть 1 файл
                //Удаляем предыдущие все фотографии
                for (File photo : storageDir.listFiles()) {
                    deleteRecursive(photo);
                }
            }
            // createTempFile inserts a unique part between "CAMERA_" and ".jpg".
            File image = File.createTempFile("CAMERA_", ".jpg", storageDir);
            currentPhotoPath = image.getAbsolutePath();
            AppState.INSTANCE.getActivity().setImageUri(Uri.fromFile(new File(currentPhotoPath)));   //Камера
            return image;
        }
        return null;
    }

    public void setFocusOnName() {
        // After 100 ms it puts the caret at the end of the name, focuses the field and asks for
        // the keyboard; it does nothing if the field or context is gone.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (projectName != null) {
                            projectName.setSelection(projectName.length());
                            projectName.requestFocus();
                            if (getContext() != null) {
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(projectName, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        }
                    }
                });
            }
        }, 100);
    }

    private String getEmptyLayoutFilePath() {
        // The canvas is rebuilt every time: an old file is removed so one of an earlier size is
        // never reused, then a white ARGB bitmap of layoutWidthPx by layoutHeightPx is saved. An
        // empty string comes back when saving left no file.
        String path = MapLoader.DEFAULT_APP_DIR_PATH + "emptylayout.png";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        if (!file.exists()) {
            Bitmap bmp = Bitmap.createBitmap(layoutWidthPx, layoutHeightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawPaint(paint);
            FileUtils.saveBitmapToFile(bmp, path);
            // The bitmap is recycled once written, since only the file is used afterwards.
            bmp.recycle();
        }
        return (file.exists() ? file.getAbsolutePath() : "");
    }

    private void onActivityResultInt(int requestCode, int resultCode, Intent data) {
        rootView.setVisibility(View.VISIBLE);

        Uri imageUri = null;
        if ((requestCode == 123 && resultCode == Activity.RESULT_OK) || (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK)) { //123 - выбор файла

            AppState.INSTANCE.getActivity().refreshOptionIcons();    //Все, что в меню вниз вылезет на панель

            // Database rows are written before the image task starts, because the task receives
            // rowMapIdTemp, which this call sets, as its map name.
            createNewSurveyDatabase(); //Создание записей нового проекта в базе

            AppState.INSTANCE.getActivity().logSimpleEvent(isSurvey ? "survey_createProject" : "planning_createProject");

            // Mode 1 reads the URI stored by createImageFile, mode 0 the chooser's data, and mode
            // 2 a file URI to the freshly drawn canvas.
            if (mMode == 1) { //При создании карты с камеры
                imageUri = AppState.INSTANCE.getActivity().getImageUri();
            } else if (mMode == 0) {
                imageUri = data != null ? data.getData() : null;
            } else {
                String fileName = getEmptyLayoutFilePath();
                if (fileName.trim().length() > 0) {
                    imageUri = Uri.fromFile(new File(fileName));
                } else {
                    AppState.INSTANCE.getActivity().toastFromMainThread("Empty image");
                    exitFromMapCreate();
                    return;
                }
            }

            // A missing URI or an unreadable file name closes the screen with a message.
            String imageUriError = "Empty image " + currentPhotoPath;
            if (imageUri == null) {
                AppState.INSTANCE.getActivity().toastFromMainThread(imageUriError);
                exitFromMapCreate();
                return;
            }

            mapSourceFileName = FileUtils.getFileName(imageUri);
            if (mapSourceFileName == null) {
                AppState.INSTANCE.getActivity().toastFromMainThread(imageUriError);
                exitFromMapCreate();
                return;
            }

            mInProgress = true;
            updateNextButtonState(false);
            mProgressComplete = false;
            setButtonActionDrawable(true);
            progressBarHorizontal.setVisibility(View.VISIBLE);
            textView6.setText("");
            textView6.setVisibility(View.VISIBLE);
            mapUploadingStatus.setText(R.string.createMapNewProjectUploadingCaption);
            mapCreatePreview.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.image, null));
            // The name at this moment fixes the folder the task creates; later edits are applied
            // by renaming in createProjectOrZone.
            projectNameForCreating = projectName.getText().toString().trim();
            mCreateMapTask = new PrepareImageForMapTask(imageUri, mContextForDialog, this, projectNameForCreating, getRowMapIdTemp(), 0, mMode); //Последний параметр - мы передаем 2 при пустышке
            // onViewCreated, checkReadyStatus and the Edit button read this flag to know the task
            // is running; finishProgress clears it.
            AppState.INSTANCE.getActivity().setCreateMapTaskExecuting(true);
            mCreateMapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // A cancelled chooser or camera, or any other request code, closes the screen.
            exitFromMapCreate();
        }
    }

    //Получен файл с картинкой или с камеры
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResultInt(requestCode, resultCode, data);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            AppState.INSTANCE.getActivity().setToolbarTitle("", false, "onHiddenChanged MapCreate");
        }
    }

    public void exitFromMapCreate() {
        // canClose is set before going back, so accept lets this exit through without asking.
        rootView.setVisibility(View.VISIBLE);
        canClose = true;
        ((MainActivity) mContextForDialog).goBackWithAction("exitFromMapCreate");
    }

    public String printAutoIncrements(SQLiteDatabase db, String tableName) {
        // Reads the seq value SQLite keeps in SQLITE_SEQUENCE for tableName (the last one if
        // several rows match), or "1" when the table has no entry, and prefixes "Map".
        String result = "";
        final String query = "SELECT * FROM SQLITE_SEQUENCE WHERE name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});
        if (cursor.moveToFirst()) {
            do {
                result = cursor.getString(cursor.getColumnIndexOrThrow("seq"));
            } while (cursor.moveToNext());
        } else result = "1";
        cursor.close();
        result = "Map" + result;
        return result;
    }

    private void createNewSurveyDatabase() {
        String newProjectName = projectName.getText().toString().trim();
        String comment = (mMode != 2 ? projectComment.getText().toString().trim() : "");

        // For a zone the database is named after the last segment of the parent of
        // mDefaultMapOrZonePath: for P/Android/ that is P, the project folder. A new project uses
        // its typed name instead.
        String parentDatabaseName = new File(mDefaultMapOrZonePath).getParentFile().getPath();
        int databaseNameIndex = parentDatabaseName.lastIndexOf('/');
        String databaseName = parentDatabaseName.substring(databaseNameIndex+1);
        if (!mMapCreateAddNewZone) databaseName = newProjectName;

        DatabaseManager.getInstance().setDatabase(databaseName, true, isSurvey, "createNewSurveyDatabase");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        //Создаем запись
        if (db == null) return;

		String defZoneName = AppState.INSTANCE.getActivity().getZoneDefaultName();

        // If no database opened, the method has already returned and the row ids keep their
        // earlier values.
        rowMapId = MiscUtils.getNextSequence(db, "Maps");

        // The map name is the typed name for a zone. For a project it is the default zone name in
        // many-zones mode, and otherwise "Map" plus the next Maps id, such as Map7.
        if (AppState.INSTANCE.getActivity().getManyZonesMode()) {
            rowMapIdTemp = (mMapCreateAddNewZone ? newProjectName : defZoneName);
        } else rowMapIdTemp = (mMapCreateAddNewZone ? newProjectName : "Map" + String.valueOf(rowMapId));

        // Only a new project gets a SurveyData or PredictiveData row; a zone uses survey id 1.
        if (!mMapCreateAddNewZone) {    //Создаем новый проект
            ContentValues values = new ContentValues();
            values.put("Name", newProjectName);
            values.put("Description", comment);
            // Version is "1" for the no-GUID format, otherwise "3" for a survey or "4" for a
            // predictive project.
            values.put("Version", AppState.INSTANCE.getActivity().isNoGUIDVersion() ? "1" : (isSurvey ? "3" : "4"));	// For Android
            values.put("Author", (AppState.INSTANCE.getActivity().isChromebook() ? DEFAULT_ANDROID_CHROMEBOOK_AUTHOR : DEFAULT_ANDROID_AUTHOR));
            values.put("OS", "Android SDK" + Build.VERSION.SDK_INT);
            values.put("AppVersion", AppState.INSTANCE.getActivity().getAppVersion());
            String table = isSurvey ? "SurveyData" : "PredictiveData";	//такая таблица  Survey или Prediction
            rowSurveyId = db.insert(table, null, values);
        } else {    //Создаем новую зону
            rowSurveyId = 1;
        }

        // Rows are chained by the ids db.insert returns: Maps first, then Zones pointing at the
        // map and the survey, then Snapshots pointing at the zone.
        ContentValues valuesMaps = new ContentValues();
        valuesMaps.put("Data", "");
        valuesMaps.put("OriginalName", rowMapIdTemp + ".jpeg");
        valuesMaps.put("PngName", rowMapIdTemp + ".png");
        long mapsRowId = db.insert("Maps", null, valuesMaps);

        ContentValues values = new ContentValues();
        // A new project's first zone takes the default zone name or "Zone #1"; a new zone takes
        // the typed name.
        if (AppState.INSTANCE.getActivity().getManyZonesMode()) values.put("Name", !mMapCreateAddNewZone ? defZoneName : newProjectName); //Всегда заданное название
        else values.put("Name", !mMapCreateAddNewZone ? "Zone #1" : newProjectName); //Всегда #1
        values.put("MapId", mapsRowId);
        values.put("Scale", 1f);
        values.put("Description", comment);
        if (isSurvey) {
            values.put("ScanDiameterCm", 300);
        }
        values.put(isSurvey ? "SurveyId" : "PredictiveId", rowSurveyId);
        // MapGuid is an upper-case random UUID, written only outside the no-GUID format.
        if (!AppState.INSTANCE.getActivity().isNoGUIDVersion()) {
            values.put("MapGuid", UUID.randomUUID().toString().toUpperCase());
        }
        long zoneRowId = db.insert("Zones", null, values);

        ContentValues valuesSnapshot1 = new ContentValues();
        // The first snapshot is named "#1 " plus a time text from the activity; its id and name
        // are kept for onMapImported.
        String defSnapshotName = "#1 " + AppState.INSTANCE.getActivity().getTimeForSnapshotName(new Date());
        valuesSnapshot1.put("ZoneId", zoneRowId);
        valuesSnapshot1.put("Name", defSnapshotName);
        valuesSnapshot1.put("Description", comment);
        valuesSnapshot1.put("Merged", 0);
        rowSnapshotsID = db.insert("Snapshots", null, valuesSnapshot1);
        rowSnapshotName = defSnapshotName;

        DatabaseManager.getInstance().closeDatabase();
    }

    //Устанавиливаем максимальное количество для progress bar
    @Override
    public void setMaximalProgressValueInSeconds(int maximalProgressValueInSeconds) {
        progressBarHorizontal.setMax(maximalProgressValueInSeconds);
    }
    @Override
    public void setMaximalProgressValueInSecondsInt(float maximalProgressValueInSeconds) {
        // A value whose integer part is not positive becomes 1, so onProgress never divides by
        // zero.
        progressMax = (int) maximalProgressValueInSeconds > 0 ? maximalProgressValueInSeconds : 1;
    }

    private class PerformFakeProgress implements Runnable {
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // Steps the bar from 0 to 99, one step per 100 ms while the flag stays on, about ten
            // seconds; once the flag is cleared, the remaining iterations pass without sleeping
            // and the thread ends.
            for (int i = 0; i < 100; i++) {
                if (fakePNGCompressProgressEnabled) {
                    progressBarHorizontal.setProgress(i);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

        }
    }

    @Override
    public void fakePNGCompressProgress (boolean enabled) {
        // Turning it off also resets the onProgress call counter, so real progress starts from
        // zero; turning it on sets the maximum to 100 and starts a new animation thread each time.
        if (!enabled) {
            progressCounterTemp = 0;
            fakePNGCompressProgressEnabled = false;
        } else {
            fakePNGCompressProgressEnabled = true;
            progressBarHorizontal.setMax(100);
            PerformFakeProgress fakeProgress = new PerformFakeProgress();
            Thread thread = new Thread(fakeProgress);
            thread.start();
        }
    }

    //Прогресс подготовки изображения
    @Override
    public void onProgress(int current, boolean canFinish, String externalResizeImage, int progressExternal) { //From PrepareImageForMapTask
        // The bar shows the call count, not current. The time text changes on every 11th call,
        // when progressCounter is 0, and on every call past 90 percent.
        progressCounterTemp++;
        int progressCounterMax = 10;

        if (progressCounter > progressCounterMax) progressCounter = 0;
        //Делаем ровный прогресс
        progressBarHorizontal.setProgress(progressCounterTemp);
        // Example: progressMax 120000 and current 30000 give 25 percent and 90000 left, read as
        // milliseconds, so 90 s, which integer division shows as "~1m left...". Nothing is written
        // when no time is left.
        int currentProgressInPercente = current * 100 / (int) progressMax;
        if (progressCounter == 0 || currentProgressInPercente > 90) {

            float timeLeftInMilisecond =  (int) progressMax - current;
            int timeLeftInSecond = (int) (timeLeftInMilisecond / 1000);

            if (timeLeftInSecond > 0) {
                if (timeLeftInSecond > 3600) {
                    textView6.setText("~" + timeLeftInSecond / 3600 + "h left...");
                } else if (timeLeftInSecond > 60) {
                    textView6.setText("~" + timeLeftInSecond / 60 + "m left...");
                } else textView6.setText("~" + timeLeftInSecond + "s left...");
            }
        }
        progressCounter++;
    }

    @Override
    public void onPrepareImageForMapFinished(File projectDir, String errorMsg, MapGson.MapSize mapSize, String previewPath, long fileSize) {
        // Progress state is reset whatever the outcome.
        finishProgress();
        if (mMode == 2) { // the blank layout's white image is in the map now: not left in the projects folder
            new File(MapLoader.DEFAULT_APP_DIR_PATH + "emptylayout.png").delete();
        }
        //This is executed even if dialog closed
        if (projectDir != null) { //project can ignored and it should not be shown
            if (projectDir.exists()) {
                newProjectMapSize = mapSize;
                // File and photo maps stop here so the user can check the preview and name and
                // press Next; a blank canvas has nothing to check and goes straight to
                // createProjectOrZone.
                if (mMode == 0 || mMode == 1) {
                    AppState.INSTANCE.getActivity().refreshOptionIcons();    //Все, что в меню вниз вылезет на панель
                    textView6.setText(FileUtils.getReadableSize(fileSize));
                    if (!mapSourceFileName.equals("")) {
                        mapUploadingStatus.setText(mapSourceFileName);
                    }
                    File previewFile = new File(previewPath);
                    if (previewFile.exists()) {
                        // The preview file written by the task is decoded into the view; without
                        // it the placeholder image stays.
                        Bitmap myBitmap = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
                        mapCreatePreview.setImageBitmap(myBitmap);
                    } else {
                        mapCreatePreview.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.image, null));
                    }
                    // The action button becomes Edit so the user can pick another source.
                    setButtonActionDrawable(false);
                    setFocusOnName();
                } else createProjectOrZone();
            } else {    //Если при создании проекта SD-card был заблокирован
                String errorText = String.format(getString(R.string.createMapNewProjectNoFolderError), projectDir);
                Toast.makeText(mContextForDialog, errorText, Toast.LENGTH_LONG).show();
            }
        } else {
            // With no project folder, a non-blank message is shown on one line with its line
            // breaks removed; either way the attempt is removed and the screen closed.
            if (errorMsg != null) {
                if (errorMsg.trim().length() > 0) {
                    String createMapCommonError = String.format(getString(R.string.createMapCommonError), errorMsg);
                    createMapCommonError = createMapCommonError.replace( "\n", "" );
                    createMapCommonError = createMapCommonError.replace( "\r", "" );
                    AppState.INSTANCE.getActivity().showSnackbar(createMapCommonError, 10000, true, false);
                }
            }
            removeProject(true); //Закрываем
        }
    }

    private void finishProgress() {
        // Clears the running state that onViewCreated, checkReadyStatus and removeProject read;
        // with the task reference gone, a later removeProject deletes the folder instead of trying
        // to stop a task.
        mInProgress = false;
        updateNextButtonState(true);
        mProgressComplete = false;
        mCreateMapTask = null;
        AppState.INSTANCE.getActivity().setCreateMapTaskExecuting(false);
        textView6.setText("");
        progressBarHorizontal.setVisibility(View.GONE);
        progressBarHorizontal.setProgress(0);
    }

    long startTime;

    //Инициализировали проект, теперь нам нужно добавить его в глобальную переменную
    @Override
    public void onMapImported(Map map, MapImporter.MapParserStatus status) {
        // A null map is ignored and leaves the screen as it is.
        if (map == null) return;

        mProgressComplete = true;   //to remove progress bar
        String projectName = this.projectName.getText().toString().trim();
        String comment = this.projectComment.getText().toString().trim();

        // These ids come from createNewSurveyDatabase, which ran in onActivityResultInt before the
        // image was prepared.
        map.setMapID(rowMapId);		//Диалог запускается только в режиме Create Map
        map.setSurvey(isSurvey);
        map.setSnapshotsID(rowSnapshotsID, true);
        map.setSurveyID(rowSurveyId);
        map.setFromBlankLayout(mMode == 2);

        String defName = ";";
        // The zone name passed on is the default zone name for a new project and the typed name
        // for a new zone.
        if (!mMapCreateAddNewZone) {
            defName = AppState.INSTANCE.getActivity().getZoneDefaultName();
        } else {
            defName = projectName;
        }

        //Сохранение проекта
        mListener.onCalibrated(map, 1, 0, 0, defName, rowSnapshotName, comment, mMode);
        // The listener call above passes 1 with zero scale and radius. A blank canvas has a known
        // size, so it gets a second call with 2 and a real scale: metres times 100 per pixel,
        // times 3.28084 in feet mode. Example: 20 m over 512 px gives 3.90625, or about 12.82 in
        // feet mode.
        if (mMode == 2) { //Для пустышки - нужно передать еще и калибровку
            float unitsPerPixel = layoutWidth * 100f / (float) layoutWidthPx * (AppState.INSTANCE.getSettings().getMorF() == 0 ? 1 : 3.28084f);
            // Planning projects use a fixed radius of 100; surveys derive it from the canvas width
            // and scale.
            int radius = 100;   //ForPlanning
            if (isSurvey) {
                radius = CalibrationRectangleView.calculateRadius(layoutWidthPx, unitsPerPixel);
            }
            AppState.INSTANCE.getActivity().onCalibrated(map, 2, unitsPerPixel, radius, defName, rowSnapshotName, "", mMode);
        }
        Date curDate = Calendar.getInstance().getTime();
        // A new project passes the current time as its first date; a zone passes null there, and
        // the next two dates get the same current time in both cases.
        AppState.INSTANCE.getActivity().updateTimeModifiedForProject(map, mMapCreateAddNewZone ? null : curDate, curDate, curDate, "onMapImported");
    }

    @Override
    public void onMapImportError(com.lansatec.netspot.core.map.mapimporter.MapImporter.MapParseException e) {
        // Nothing is done while the activity is finishing.
        if (AppState.INSTANCE.getActivity().isFinishing()) return;

        finishProgress();

        String createMapCommonError = String.format(getString(R.string.createMapCommonError), e.getIssue());
        AppState.INSTANCE.getActivity().toastFromMainThread(createMapCommonError);
        // The failed attempt is deleted and the screen closed.
        removeProject(true);

    }
}
