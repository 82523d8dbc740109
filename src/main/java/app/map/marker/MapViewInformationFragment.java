/*
 * Shows the details of one map (called a zone here): its name, dates, counts of snapshots, signals
 * and locations, its file size, and a list of zone and snapshot rows. The rows come from a list of
 * ListItem values. An adapter turns them into views, which are added one by one to a plain
 * LinearLayout. Each user action goes through AppState.INSTANCE to the host activity and its
 * MapListFragment. Text-edit dialogs report back through test(), where a request id picks the
 * operation. A zone rename finishes later, in onMapUpdateFinished. bindMap and setProjectData
 * supply the data, and they must run before the view is bound.
 */
package app.map.marker;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.Labeled;
import app.map.ui.ListItem;
import app.map.ui.MapListFragment;
import app.map.ui.StatusInfo;
import app.database.DatabaseManager;
import app.database.FileUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import app.model.MapData;
import app.maps.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import np.NPFog;

/**
 * Once its view is created, the fragment registers itself with MiscUtils as filter and predicate,
 * and with AppPaths as a map listener. The host's dialogs and map updates then call back into
 * test(), accept() and onMapUpdateFinished().
 */
public class MapViewInformationFragment extends Fragment
    implements MiscUtils.EditTextFragmentHost,
               AppPaths.MapListener2,
               MiscUtils.Filter,
               Labeled {


    /**
     * The map on display, looked up by name in bindMap. refreshView checks it for null, but most
     * click handlers dereference it directly, so it has to be set before the view is shown.
     */
    private MapData zone;
    /**
     * Created in onCreateView. While it is null, populateList does nothing and setProjectData only
     * stores its data.
     */
    private InformationAdapter adapter;
    /**
     * The parameter row passed in with the project data. Its snapshotId marks the selected
     * snapshot row, and it is the argument to getSupportedFeatures when the labels are bound.
     */
    private ListItem projectParams;
    private LinearLayout listContainer;
    /**
     * The adapter is built around whatever list this field holds at that moment. setProjectData
     * swaps in a new copy, so it also builds a new adapter; otherwise the adapter would keep
     * showing the old list.
     */
    private List items = new ArrayList();
    private View rootView;
    /**
     * When true, bindDetails returns at once and the toolbar is drawn collapsed whenever the
     * fragment is shown.
     */
    private boolean collapsed = false;
    private Snackbar snackbar = null;
    private String mapName;
    /**
     * Filled from StatusInfo by refreshStats. promptEdit uses it as the text already in the edit
     * dialog.
     */
    private String subtitle;
    /**
     * Set only if the map list accepted a rename of type "1". onMapUpdateFinished looks up this
     * name first and falls back to oldName.
     */
    private String newName = null;
    private String oldName = null;

    private MenuItem visualizeItem;
    private MenuItem surveyItem;
    private MenuItem deleteItem;
    /**
     * True from a rename request until onMapUpdateFinished finds the renamed map. While it is set,
     * onHiddenChanged skips its own refresh.
     */
    private boolean renaming = false;


    /**
     * Builds a new row view on every call and ignores any recycled convertView. The layout and
     * click behaviour depend on ListItem.type. populateList calls it with a null parent.
     */
    private class InformationAdapter extends ArrayAdapter {

        public InformationAdapter(Context context) {
            super(context, R.layout.list_item_information, items);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ListItem item = (ListItem) getItem(position);
            // Each of the four handled types inflates its own layout. Any other type keeps the
            // convertView that was passed in.
            switch (item.type) {
                case NEW_ZONE:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_information_button,
                            null);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addZone();
                        }
                    });
                    break;
                case NEW_SNAPSHOT:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_information_add,
                            null);
                    // The add-snapshot row is hidden unless the zone is in survey mode, so new
                    // snapshots can only be added during a survey.
                    convertView.setVisibility(zone.isSurvey() ? View.VISIBLE : View.GONE);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every value comes from the row's own ListItem, so the snapshot is
                            // created in that row's project and zone, with that row's vertical and
                            // horizontal values.
                            addSnapshot(item.projectName, item.index, item.zoneId, item.zoneName, item.vertical, item.horizontal);
                        }
                    });
                    break;
                case ZONE:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_information_selected,
                            null);
                    break;
                case SNAPSHOT:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_information,
                            null);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dismissSnackbar();
                            // Any open snackbar is dismissed first. Nothing else happens until the
                            // map list fragment exists and reports that it is ready.
                            if (!isSurveyAvailable()) return;

                            MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
                            if (mapListFragment != null) {
                                // The null first argument and the row's ids and names are used to
                                // find the zone data for this snapshot. The snapshot opens only
                                // when a match is found.
                                MapData millTimeZone = mapListFragment.findZone(
                                        null,
                                        item.zoneId,
                                        item.zoneName,
                                        item.snapshotName,
                                        item.snapshotId,
                                        item.vertical,
                                        item.horizontal);
                                if (millTimeZone != null)
                                    mapListFragment.openSnapshot(
                                            millTimeZone,
                                            item.zoneId,
                                            item.snapshotId,
                                            item.zoneName,
                                            item.snapshotName,
                                            item.index,
                                            item.description,
                                            "",
                                            item.vertical,
                                            item.horizontal);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }

            // Only some row layouts contain these views. The null checks let each layout skip the
            // fields it lacks.
            TextView textViewTitle = (TextView) convertView.findViewById(NPFog.d(2131298810));
            if (textViewTitle != null) {
                ImageView imageViewSelected = (ImageView) convertView.findViewById(NPFog.d(2131300025));
                int total = getCount();
                if (imageViewSelected != null)
                    imageViewSelected.setVisibility(item.snapshotId == projectParams.snapshotId && total > 2 ? View.VISIBLE : View.GONE);
                // The description is appended only when it is not blank, so title "Hall" with
                // description "north" reads "Hall | north". A null description would throw here.
                textViewTitle.setText(item.title + (item.description.trim().length() > 0 ? " | " + item.description : "") + "");
            }

            ImageView imageViewMap = (ImageView) convertView.findViewById(NPFog.d(2131298548));
            // A merged snapshot gets the filled panorama icon and any other the outline icon. Both
            // are resolved with the activity's theme.
            if (imageViewMap != null)
                imageViewMap.setImageDrawable(ResourcesCompat.getDrawable(appResources(),
                        (item.merged ? R.drawable.ic_panorama_black_24px : R.drawable.ic_panorama_outline_black_24px),
                        AppState.INSTANCE.getActivity().getTheme()));
            TextView textViewDescription = (TextView) convertView.findViewById(NPFog.d(2131299479));
            if (textViewDescription != null)
                textViewDescription.setText(R.string.label_new_snapshot);
            TextView textViewAction = (TextView) convertView.findViewById(NPFog.d(2131299478));
            // Layouts that have an inner clickable area get the same open-snapshot handler as
            // SNAPSHOT rows, so a tap on that area opens the snapshot too.
            View clickItem = (RelativeLayout) convertView.findViewById(NPFog.d(2131298811));
            if (clickItem != null) {

                clickItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissSnackbar();
                        if (!isSurveyAvailable()) return;
                        MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
                        if (mapListFragment != null) {
                            MapData millTimeZone = mapListFragment.findZone(
                                    null,
                                    item.zoneId,
                                    item.zoneName,
                                    item.snapshotName,
                                    item.snapshotId,
                                    item.vertical,
                                    item.horizontal);
                            if (millTimeZone != null)
                                mapListFragment.openSnapshot(
                                        millTimeZone,
                                        item.zoneId,
                                        item.snapshotId,
                                        item.zoneName,
                                        item.snapshotName,
                                        item.index,
                                        item.description,
                                        "",
                                        item.vertical,
                                        item.horizontal);
                        }
                    }
                });
            }

            return convertView;
        }
    }


    /**
     * The framework needs a public no-argument constructor to re-create the fragment. Here zone
     * stays null, so refreshView skips binding until bindMap is called.
     */
    public  MapViewInformationFragment() {
    }


    /**
     * The tag string is handed to bindMap, which does not read it.
     */
    public MapViewInformationFragment(MapData mapData) {
        bindMap(mapData, "createMapViewInformationFragment");
    }


    /**
     * Most actions are gated on this. It is true only when the map list fragment exists and
     * reports isReady().
     */
    private boolean isSurveyAvailable() {
        AppState app = AppState.INSTANCE;
        MapListFragment mapListFragment = app.getActivity().getMapListFragment();
        if (mapListFragment != null) {
            return mapListFragment.isReady();
        }
        return false;
    }

    /**
     * A zone in survey mode always passes the guard. Otherwise checkEditable must pass, and it
     * shows a toast when it fails. Passing true to openMap is the only thing that separates this
     * from toggleSurveyMode.
     */
    private void openVisualization() {
        if (!(zone.isSurvey() || checkEditable()))
            return;

        AppState app = AppState.INSTANCE;
        MapListFragment mapListFragment = app.getActivity().getMapListFragment();
        if (mapListFragment != null) {
            // The analytics event is logged only for an unlocked zone when the user has no
            // subscription and is not on the free version.
            if (zone != null && !zone.isLocked() && !app.getActivity().checkSubscription() && ! app.getActivity().isFreeVersion()) {
                app.getActivity().logEvent("visualization_from_free");
            }
            mapListFragment.openMap(
                    zone,
                    "mapInformationFragment",
                    true);
        }
    }

    /**
     * Runs whenever the fragment is shown, so a zone viewed here is no longer locked.
     */
    private void unlockZone() {
        if (zone != null && zone.isLocked()) {
            AppState app = AppState.INSTANCE;
            app.getActivity().setMapLocked(zone, false);
        }
    }

    /**
     * It returns false, and shows a toast, when the map view's calculation is not complete or the
     * view is busy. With no map view fragment it returns true.
     */
    private boolean checkEditable() {
        AppState app = AppState.INSTANCE;
        MapViewFragment mapViewFragment = app.getActivity().getMapViewFragment();
        if ((mapViewFragment != null) &&
                (!mapViewFragment.isCalculationComplete(
                        "checkPredictiveCalculationCompleteState") ||
                        mapViewFragment.isBusy())) {
            Toast.makeText(app.getActivity(), R.string.label_location_must_not_be_busy, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Request id "2" sends the dialog result to test(), which stores the entered text as the zone
     * subtitle.
     */
    private void promptEdit() {
        dismissSnackbar();
        if (!isSurveyAvailable()) return;
        String title = (String) appResources().getText(R.string.hint_enter_new_project_parameters);
        AppState.INSTANCE.getActivity().showEditTextDialog(
                "2",
                title,
                subtitle,
                zone,
                "editTextFragmentFake");

    }



    /**
     * The survey/edit guard runs before the snackbar is touched. mapListFragment is not
     * null-checked again because isSurveyAvailable just returned true, which requires it to be
     * non-null.
     */
    private void promptDelete() {
        if (!(zone.isSurvey() || checkEditable()))
            return;

        dismissSnackbar();
        if (!isSurveyAvailable()) return;
        MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
        mapListFragment.deleteMap(zone);
    }

    private Resources appResources() {
        AppState app = AppState.INSTANCE;
        return app.getActivity().getResources();
    }

    /**
     * Rows are added to a plain LinearLayout rather than a ListView. Old rows are removed first,
     * so calling this again rebuilds the list instead of adding rows twice.
     */
    private void populateList() {
        if (adapter == null || listContainer == null) return;
        int count = adapter.getCount();

        listContainer.removeAllViews();

        for (int i = 0; i < count; i++) {
            View view = adapter.getView(i, null, null);
            listContainer.addView(view);
        }
    }

    /**
     * The local variable hides the unused field. The snackbar shown is the one the activity owns,
     * and the activity's reference is cleared after dismissing it.
     */
    private void dismissSnackbar() {
        AppState app = AppState.INSTANCE;
        Snackbar snackbar = app.getActivity().getSnackbar();
        if (snackbar != null) {
            snackbar.dismiss();
            app.getActivity().clearSnackbar();
        }
    }

    /**
     * Read-only maps are rejected before any other step. Request id "1" starts the asynchronous
     * rename path in test(), and the dialog opens with the current zone name filled in.
     */
    private void promptZoneRename() {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isMapReadOnly(zone)) return;
        dismissSnackbar();
        if (!isSurveyAvailable()) return;

        if (zone != null) {
            String title = (String) appResources().getText(R.string.title_enter_new_location_name);
            app.getActivity().showEditTextDialog(
                    "1",
                    title,
                    zone.getName(),
                    zone,
                    "editTextFragmentFake");
        }
    }

    /**
     * The guard is the same as in openVisualization, but openMap gets false here. In split view,
     * view mode 2 is changed to 3 after the map opens.
     */
    private void toggleSurveyMode() {
        if (!(zone.isSurvey() || checkEditable()))
            return;

        AppState app = AppState.INSTANCE;
        MapListFragment mapListFragment = app.getActivity().getMapListFragment();
        if (mapListFragment != null) {
            mapListFragment.openMap(
                    zone,
                    "mapInformationFragment",
                    false);
            // The extra parentheses do not change the condition: split view and view mode 2 must
            // both hold.
            if ((app.getActivity().isSplitView() && app.getActivity().getViewMode() == 2)) {
                app.getActivity().setViewMode(3);
            }
        }
    }

    /**
     * The stats are read one second later, on the looper of the thread that built the Handler. The
     * results are written back through runOnUiThread, and the subtitle is stored in the field for
     * promptEdit.
     */
    private void refreshStats() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                StatusInfo status = null;
                AppState app = AppState.INSTANCE;
                status = app.getActivity().getStatusInfo(zone.isSurvey());
                if (status != null) {
                    final int signalsCount = status.signals;
                    final int locationsCount = status.locations;
                    final int snapshotsCount = status.snapshots;
                    subtitle = status.subtitle;
                    app.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) rootView.findViewById(NPFog.d(2131300187))).setText(
                                    String.valueOf(snapshotsCount));
                            ((TextView) rootView.findViewById(NPFog.d(2131300194))).setText(
                                    String.valueOf(signalsCount));
                            ((TextView) rootView.findViewById(NPFog.d(2131300192))).setText(
                                    String.valueOf(locationsCount));
                            TextView textViewSubtitle = (TextView) rootView.findViewById(NPFog.d(2131300183));
                            textViewSubtitle.setText(subtitle);
                            // A non-blank subtitle shows the subtitle line and the zone image, and
                            // switches the heading to the predictive-survey title. A blank
                            // subtitle hides both and shows the plain survey title. The subtitle
                            // must not be null.
                            textViewSubtitle.setVisibility(subtitle.trim().length() > 0 ? View.VISIBLE : View.GONE);
                            ImageView imageViewZone = (ImageView) rootView.findViewById(NPFog.d(2131300177));
                            if (imageViewZone != null)
                                imageViewZone.setVisibility(textViewSubtitle.getVisibility());
                            ((TextView) rootView.findViewById(NPFog.d(2131300178))).setText(
                                    subtitle.trim().length() > 0 ? (String) appResources().getText(R.string.title_predictive_survey) :
                                            (String) appResources().getText(R.string.title_survey)
                            );
                        }
                    });

                }
            }
        }, 1000);
    }

    /**
     * Runs once for each orientation container, so the hidden container is already wired if the
     * orientation changes. The code treats orientation 2 as portrait and hides three icons then.
     */
    private void bindRowActions(LinearLayout orientationContainer) {
        int orientation = MiscUtils.getOrientation();
        boolean isPortrait = orientation == 2;
        ImageView imageView = (ImageView) orientationContainer.findViewById(NPFog.d(2131300168));
        if (imageView != null) imageView.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        imageView = (ImageView) orientationContainer.findViewById(NPFog.d(2131300173));
        if (imageView != null) imageView.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
        imageView = (ImageView) orientationContainer.findViewById(NPFog.d(2131300160));
        if (imageView != null) imageView.setVisibility(isPortrait ? View.GONE : View.VISIBLE);

        LinearLayout linearLayout = (LinearLayout) orientationContainer.findViewById(NPFog.d(2131300174));
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVisualization();
            }
        });

        linearLayout = (LinearLayout) orientationContainer.findViewById(NPFog.d(2131300163));
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSurveyMode();
            }
        });

        linearLayout = (LinearLayout) orientationContainer.findViewById(NPFog.d(2131300166));
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDelete();
            }
        });

        TextView textViewHelp = (TextView) orientationContainer.findViewById(NPFog.d(2131300161));
        if (textViewHelp != null) {
            textViewHelp.setPaintFlags(textViewHelp.getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);
            // The tag records the survey mode at bind time. The click handler reads it later to
            // choose the help page, and is not affected by a later mode change unless the view is
            // rebound.
            textViewHelp.setTag((zone.isSurvey() ? "0" : "1"));
            textViewHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isAdded check prevents startActivity on a detached fragment. If no
                    // activity can handle the link, the click is ignored.
                    if (isAdded()) {
                        String link = String.valueOf(v.getTag()).equalsIgnoreCase("0") ?
                                "https://www.survey-help.example/help/wifi-site-survey-on-android/?utm_source=android&utm_medium=app&utm_campaign=start" :
                                "https://www.survey-help.example/help/predictive-survey-on-android/?utm_source=android&utm_medium=app&utm_campaign=plan";
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(link));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No browser available; ignore
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * The visualize label depends on the feature level: a value below 3, such as 2, gives the
     * tracks label, and 3 or more gives the plain label. In survey mode the create-snapshot label
     * replaces both.
     */
    private void bindLabels(LinearLayout orientationContainer) {
        int supportedFeatures = AppState.INSTANCE.getActivity().getSupportedFeatures(projectParams);
        TextView textViewLabel = (TextView) orientationContainer.findViewById(NPFog.d(2131300172));
        if (textViewLabel != null) {
            String visualizeLabel = supportedFeatures < 3 ? (String) appResources().getText(R.string.label_visualize_tracks) :
                    (String) appResources().getText(R.string.label_visualize);
            textViewLabel.setText(zone.isSurvey() ? (String) appResources().getText(R.string.label_create_snapshot) :
                    visualizeLabel);
        }
        textViewLabel = (TextView) orientationContainer.findViewById(NPFog.d(2131300175));
        if (textViewLabel != null)
            textViewLabel.setText(zone.isSurvey() ? (String) appResources().getText(R.string.label_stop_survey) :
                    (String) appResources().getText(R.string.label_start_survey));
        textViewLabel = (TextView) orientationContainer.findViewById(NPFog.d(2131300162));
        if (textViewLabel != null)
            textViewLabel.setText(zone.isSurvey() ? (String) appResources().getText(R.string.help_predictive_survey_label) :
                    (String) appResources().getText(R.string.help_start_survey_label));
        textViewLabel = (TextView) orientationContainer.findViewById(NPFog.d(2131300167));
        if (textViewLabel != null)
            textViewLabel.setText(zone.isSurvey() ? (String) appResources().getText(R.string.label_remove) :
                    (String) appResources().getText(R.string.label_delete));
    }


    /**
     * Expanding shows the toolbar image and subtitle, sets the title margin to 30dp and makes the
     * toolbar 280dp high. Collapsing hides both, uses a 20dp margin and wraps the content.
     */
    private void setToolbarExpanded(boolean expand) {
        AppState app = AppState.INSTANCE;
        View toolbarImage = app.getActivity().getToolbarImage();
        if (toolbarImage != null)
            toolbarImage.setVisibility(expand ?
                    View.VISIBLE : View.GONE);
        View toolbarBackground = app.getActivity().getToolbarSubtitle();
        if (toolbarBackground != null)
            toolbarBackground.setVisibility(expand ?
                    View.VISIBLE : View.GONE);
        CollapsingToolbarLayout collapsingToolbarLayout = app.getActivity().getCollapsingToolbar();
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setExpandedTitleMarginBottom((int) MiscUtils.dpToPx(expand ? 30 : 20));

            ViewGroup.LayoutParams layoutParams = collapsingToolbarLayout.getLayoutParams();
            layoutParams.height = expand ? (int) MiscUtils.dpToPx(280) : ViewGroup.LayoutParams.WRAP_CONTENT;
            collapsingToolbarLayout.setLayoutParams(layoutParams);

        }
    }

    /**
     * Marks this zone as the activity's current map, then shows the container that matches the
     * orientation. Both containers are still bound, so either one is ready when the orientation
     * changes.
     */
    private void bindDetails(String reason) {
        if (collapsed) return;
        AppState app = AppState.INSTANCE;
        app.getActivity().setCurrentMap(zone);
        int orientation = MiscUtils.getOrientation();
        LinearLayout orientationContainer = (LinearLayout) rootView.findViewById(NPFog.d(2131300189));
        if (orientationContainer != null)
            orientationContainer.setVisibility(orientation == 2 ? View.VISIBLE : View.GONE);
        orientationContainer = (LinearLayout) rootView.findViewById(NPFog.d(2131300188));
        if (orientationContainer != null)
            orientationContainer.setVisibility(orientation == 2 ? View.GONE : View.VISIBLE);

        orientationContainer = (LinearLayout) rootView.findViewById(NPFog.d(2131300189));
        bindRowActions(orientationContainer);
        orientationContainer = (LinearLayout) rootView.findViewById(NPFog.d(2131300188));
        bindRowActions(orientationContainer);

        ((TextView) rootView.findViewById(NPFog.d(2131300184))).setText(zone.getName());
        String notGathered = (String) appResources().getText(R.string.text_value_not_gathered);
        String calculating = (String) appResources().getText(R.string.text_value_calculating);
        String notAvailable = (String) appResources().getText(R.string.label_not_available);
        ((TextView) rootView.findViewById(NPFog.d(2131300194))).setText(notGathered);
        ((TextView) rootView.findViewById(NPFog.d(2131300192))).setText(notGathered);
        ((TextView) rootView.findViewById(NPFog.d(2131300196))).setVisibility(zone.isSurvey() ?
                View.VISIBLE : View.GONE);
        TextView textViewSnapshots = (TextView) rootView.findViewById(NPFog.d(2131300187));
        textViewSnapshots.setVisibility(zone.isSurvey() ? View.VISIBLE : View.GONE);
        textViewSnapshots.setText(notGathered);
        ((TextView) rootView.findViewById(NPFog.d(2131300183))).setText("");
        refreshStats();
        ((TextView) rootView.findViewById(NPFog.d(2131300197))).setText(notGathered);
        scheduleFileSize(zone);
        ((TextView) rootView.findViewById(NPFog.d(2131300170))).setText(app.getActivity().formatDate(
                zone.getModifiedDate(),
                true));
        ((TextView) rootView.findViewById(NPFog.d(2131300180))).setText(app.getActivity().formatDate(
                zone.getCreatedDate(),
                true));
        ((TextView) rootView.findViewById(NPFog.d(2131300190))).setText(app.getActivity().formatDate(
                zone.getSurveyDate(),
                true));
        // The activity's toolbar subtitle shows the survey date, so the collapsed toolbar still
        // shows when the zone was surveyed.
        TextView textViewLock = app.getActivity().getToolbarSubtitle();
        if (textViewLock != null) {
            textViewLock.setText(app.getActivity().formatDate(
                    zone.getSurveyDate(),
                    true));
        }
        TextView textViewZoneName = (TextView) rootView.findViewById(NPFog.d(2131300185));
        textViewZoneName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptZoneRename();
            }
        });

        ((TextView) rootView.findViewById(NPFog.d(2131300182))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSnackbar();
                if (!isSurveyAvailable()) return;
                AppState app = AppState.INSTANCE;
                // The map list fragment is not null-checked again because isSurveyAvailable just
                // confirmed it exists.
                app.getActivity().getMapListFragment().editMap(zone, true);

            }
        });
        orientationContainer = (LinearLayout) rootView.findViewById(NPFog.d(2131300189));
        bindLabels(orientationContainer);
        orientationContainer = (LinearLayout) rootView.findViewById(NPFog.d(2131300188));
        bindLabels(orientationContainer);
    }


    /**
     * Takes the map whose size is measured as a parameter, so that a later change to the zone
     * field does not affect it. The size of the file or folder under mapsDir is computed one
     * second later, on the Handler's looper.
     */
    private void scheduleFileSize(final MapData millTimeZone) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                final long size = FileUtils.getFileSize(new File(AppPaths.mapsDir + millTimeZone.getName()));
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppState app = AppState.INSTANCE;
                        if (app.getActivity().isFinishing()) return;
                        Fragment fragment = app.getActivity().getCurrentFragment();
                        // The size is dropped if the activity is finishing, the current fragment
                        // is hidden, or the view is gone.
                        if (fragment == null || !fragment.isVisible() || rootView == null) return;
                        MapData zone = AppPaths.getInstance().findMap(app.getActivity().getCurrentMap("sizeCalculating").getName());
                        // The size is written only if the activity's current map still has the
                        // measured map's name, so a result for a map the user has left is not
                        // shown or stored.
                        if (zone != null && zone.getName().equals(millTimeZone.getName())) {
                            ((TextView) rootView.findViewById(NPFog.d(2131300197))).setText(FileUtils.formatFileSize(size));
                            app.getActivity().setMapSize(millTimeZone, size);

                        }
                    }
                });
            }
        }, 1000);

    }

    /**
     * Does nothing while hidden or before bindMap has set a zone. The reason string is passed
     * through to the title update and to bindDetails.
     */
    private void refreshView(String reason) {
        if (isVisible() && zone != null) {
            bindDetails(reason);
            AppState app = AppState.INSTANCE;
            app.getActivity().updateTitle(reason, true, false, zone.getName() + "", this);
            app.getActivity().setScreenName(
                    "MapViewInformationFragment");
        }
    }

    /**
     * Opens the named project's database, inserts a Snapshots row, closes the database, and then
     * tells the map list. The insert result is the new row id, or -1 if the insert fails, and that
     * value is passed on as snapshotId.
     */
    public void addSnapshot(String projectName, int locationIndex, int zoneID, String zoneName, float vertical, float horizontal) {
        dismissSnackbar();
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isMapReadOnly(zone)) return;

        MapListFragment mapListFragment = app.getActivity().getMapListFragment();
        if (mapListFragment != null) {
            DatabaseManager.getInstance().open(projectName, true, "addSnapshot");
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                // The number shown is one higher than the location index, so index 0 gives "#1 "
                // followed by the formatted current time.
                String snapshotName = "#" + (long) (locationIndex + 1) + " " + app.getActivity().formatTime(new Date());
                values.put("ZoneId", zoneID);
                values.put("Name", snapshotName);
                values.put("Description", "");
                values.put("Merged", 0);
                int snapshotId = (int) db.insert("Snapshots",
                        null,
                        values);
                DatabaseManager.getInstance().close();

                // The snapshot-creation event is logged only for unlocked zones.
                if (!zone.isLocked()) {
                    app.getActivity().logEvent("survey_snapshot_create");
                }
                mapListFragment.onSnapshotAdded(
                        null,
                        zoneID,
                        zoneName,
                        snapshotName,
                        snapshotId,
                        vertical,
                        horizontal,
                        "mapInformationFragment");
            }
        }
    }

    /**
     * addZone checks in this order: readiness, the map list fragment, then a non-null, writable
     * zone. Only then does the map list add a zone to it.
     */
    public void addZone() {
        dismissSnackbar();
        if (!isSurveyAvailable()) return;
        AppState app = AppState.INSTANCE;
        MapListFragment mapListFragment = app.getActivity().getMapListFragment();
        if (mapListFragment != null) {
            if (zone == null || app.getActivity().isMapReadOnly(zone))
                return;
            mapListFragment.addZone(true, zone);
        }
    }

    /**
     * Reacts only to "MapUpdateTask" while a rename is pending. If neither name is found yet,
     * renaming stays true, so a later update can still finish the rename.
     */
    @Override
    public void onMapUpdateFinished(String tag, boolean isVisible, AppPaths.MapListener2 mapListener, boolean inverse, String reason) {
        if (tag.equals("MapUpdateTask") && renaming) {
            MapData currentItem = null;
            // newName is set only when the map list accepted the rename. Otherwise the map is
            // looked up again under its old name.
            if (newName != null) {
                currentItem = AppPaths.getInstance().findMap(newName);
            } else {
                currentItem = AppPaths.getInstance().findMap(oldName);
            }
            if (currentItem != null) {
                AppState app = AppState.INSTANCE;
                app.getActivity().openMap(currentItem, "onMapListUpdate");
                app.getActivity().refreshFragment(this, "onMapListUpdate");
                refreshView("onMapListUpdate");
                renaming = false;
            }
        }
    }


    public String getMapName() {
        return mapName;
    }

    public boolean isRenaming() {
        return renaming;
    }

    /**
     * Handles the results of the edit dialogs, chosen by request id. Ids "2", "6" and "7" return
     * true. So does a finishing activity or a null zone, which is checked before anything else.
     * Ids "1", "4" and "5", and any other id, return false.
     */
    @Override
    public boolean test(String requestId, String oldName, String newName) {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isFinishing() || zone == null) return true;

        if (requestId.equals("2")) {
            zone.setSubtitle(newName);
            return true;
        }

        if (requestId.equals("6")) {
            // The last segment of the parent folder of the current map's project file is passed to
            // zone.rename. For example, "/data/maps/Office" gives "Office".
            String path = app.getActivity().getCurrentMap("changeText 6").getProjectFile().getParentFile().getPath();
            String parentName = path.substring(path.lastIndexOf("/") + 1);
            path.substring(path.lastIndexOf("/") + 1);
            zone.rename(newName, parentName);
            return true;
        }

        if (requestId.equals("7")) {
            MapData current = app.getActivity().getCurrentMap("changeText 7");
            app.getActivity().renameSnapshot(current, newName, null, current.getSnapshotId());
            return true;
        }

        if (requestId.equals("1")) {
            // The rename finishes asynchronously in onMapUpdateFinished
            renaming = true;
            // Both fields are set before the map list is asked, because onMapUpdateFinished can
            // use them once the update task reports.
            this.oldName = oldName;
            // If the map list's test rejects the rename, the pending flag is reset and the view is
            // refreshed with the unchanged name.
            if (app.getActivity().getMapListFragment().test(requestId, oldName, newName)) {
                this.newName = newName;
            } else {
                renaming = false;
                refreshView(app.getActivity().getCallerInfo(this, 5) + " | wrong changeText result");
            }
        }

        // Renames the selected zone's file inside its current folder. An unchanged name skips the
        // rename but still refreshes.
        if (requestId.equals("4")) {
            MapData selected = app.getActivity().getSelectedMap();
            if (selected == null) return false;
            if (!newName.equals(oldName)) {
                String path = selected.getZoneFile().getParentFile().getPath();
                String separator = File.separator;
                File file = new File(path + separator + newName);
                // The case-insensitive check also blocks names that differ only in case, so
                // renaming "A" to "b" fails when "B" exists. The message takes the entered name.
                if (file.exists() || FileUtils.existsIgnoreCase(file)) {
                    String message = String.format(getString(NPFog.d(2131824542)), newName);
                    app.getActivity().showMessage(message);
                    return false;
                }
                app.getActivity().renameZone(selected, path + separator + oldName, path + separator + newName);
            }
            app.getActivity().refreshFragment(this,
                    "\u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435 \u0437\u043e\u043d\u044b");
        }

        if (requestId.equals("5")) {
            MapData selected = app.getActivity().getSelectedMap();
            if (selected != null) {
                if (!newName.equals(oldName)) {
                    // Uses whatever database DatabaseManager already has open. Both the conflict
                    // path and the success path close it afterwards.
                    SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
                    if (db != null) {
                        db.beginTransaction();
                        // Snapshot names must be unique within the zone
                        Cursor cursor = db.rawQuery("SELECT Name FROM Snapshots WHERE ZoneId IN (SELECT ZoneId FROM Snapshots WHERE _id="
                                + String.valueOf(selected.getSnapshotId()) + ")", null);
                        boolean nameUnique = true;
                        if (cursor.moveToFirst()) {
                            do {
                                if (cursor.getString(cursor.getColumnIndexOrThrow("Name")).trim()
                                        .equalsIgnoreCase(newName.trim())) {
                                    nameUnique = false;
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        if (!nameUnique) {
                            String message = String.format(getString(NPFog.d(2131824307)), newName);
                            app.getActivity().showMessage(message);
                            // The transaction ends without being marked successful, so nothing is
                            // written when the name is taken.
                            db.endTransaction();
                            DatabaseManager.getInstance().close();
                            return false;
                        }
                        ContentValues values = new ContentValues();
                        values.put("Name", newName);
                        // The row is matched by a bound _id argument, and only that snapshot's
                        // Name column changes.
                        db.update("Snapshots", values, "_id=?", new String[]{String.valueOf(selected.getSnapshotId())});
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        DatabaseManager.getInstance().close();
                    }
                }
                app.getActivity().refreshFragment(this,
                        "\u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435 \u0441\u043d\u0435\u043f\u0448\u043e\u0442\u0430");
            }
        }

        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Window padding is updated at once. Rebinding waits for the next global layout pass, so the
     * orientation-dependent containers are chosen against the new layout. The listener removes
     * itself, so it fires only once.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppState app = AppState.INSTANCE;
        app.getActivity().updateWindowPaddingForTablet(rootView);
        final LinearLayout layout = app.getActivity().getContentLayout();
        if (layout != null) {
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    refreshView("onConfigurationChanged");
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps zone, items and the rename state across configuration
        // changes. The options menu is enabled so this fragment supplies its own items.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first means only this fragment's information menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_information,
                menu);

        visualizeItem = menu.findItem(R.id.action_open_visualization);
        surveyItem = menu.findItem(R.id.action_start_survey);
        deleteItem = menu.findItem(R.id.action_delete);
        super.onCreateOptionsMenu(menu,
                inflater);
    }

    /**
     * Creating the adapter here is what makes later setProjectData calls rebuild the rows. Rows
     * are drawn at once from whatever items were set before the view existed.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(NPFog.d(2131496098),
                container,
                false);
        listContainer = (LinearLayout) rootView.findViewById(NPFog.d(2131299987));
        adapter = new InformationAdapter(getContext());
        populateList();
        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(NPFog.d(2131300119));
        if (relativeLayout != null) {
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addZone();

                }
            });

        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Showing the fragment unlocks the zone and refreshes it, but not during a pending rename,
     * because onMapUpdateFinished refreshes when that completes. It also registers as filter and
     * predicate again and restores the toolbar. Hiding it clears the title and collapses the
     * toolbar.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            unlockZone();
            if (!renaming)
                refreshView(AppState.INSTANCE.getActivity().getCallerInfo(this, 5) + " | onHidden " + hidden);
            MiscUtils.getInstance().setFilter(this, false);
            MiscUtils.getInstance().setPredicate(this);
            adapter.notifyDataSetChanged();
            setToolbarExpanded(!collapsed);
        } else {
            AppState.INSTANCE.getActivity().updateTitle(AppState.INSTANCE.getActivity().getCallerInfo(this, 5) + " | onHidden " + hidden,
                    false,
                    true,
                    null,
                    this);
            setToolbarExpanded(!hidden);
        }
    }

    /**
     * Each handled menu id runs the same method as the matching button and returns true. Other ids
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_open_visualization:
                openVisualization();
                return true;
            case R.id.action_delete:
                promptDelete();
                return true;
            case R.id.action_edit:
                promptEdit();
                return true;
            case R.id.action_rename:
                promptZoneRename();
                return true;
            case R.id.action_start_survey:
                toggleSurveyMode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs the same sequence as becoming visible, with two additions: the fragment registers as an
     * AppPaths listener, and the view's padding is set for tablets.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarExpanded(!collapsed);
        unlockZone();
        refreshView(AppState.INSTANCE.getActivity().getCallerInfo(this, 5) + " | onViewCreated");
        MiscUtils.getInstance().setFilter(this, false);
        MiscUtils.getInstance().setPredicate(this);
        AppPaths.getInstance().addListener(this);
        AppState app = AppState.INSTANCE;
        app.getActivity().updateWindowPaddingForTablet(rootView);
    }


    public void setMapName(String mapName) {
        this.mapName = mapName;
    }


    /**
     * The zone comes from AppPaths' own record for the name and is null if that list lacks the
     * map. The database is opened only when a file for that name exists under mapsDir.
     */
    public void bindMap(MapData mapData, String tag) {
        zone = AppPaths.getInstance().findMap(mapData.getName());
        File file = new File(AppPaths.mapsDir + mapData.getName());

        if (file.exists()) {
            DatabaseManager.getInstance().open(mapData.getName(), true, "setMap");
        }
    }

    /**
     * The list is copied, so later changes by the caller do not reach the rows. Before
     * onCreateView the data is only stored, and onCreateView renders it.
     */
    public void setProjectData(List projectData, ListItem params) {
        items = new ArrayList(projectData);
        projectParams = params;
        if (adapter != null) {
            adapter = new InformationAdapter(getContext());
            populateList();
            refreshView(AppState.INSTANCE.getActivity().getCallerInfo(this, 5) + " | setProjectParameters");
        }
    }


    /**
     * Same as setProjectData.
     */
    public void setProjectParameters(List projectData, ListItem params) {
        setProjectData(projectData, params);
    }

    /**
     * Every address is accepted. The call is used only to dismiss an open snackbar.
     */
    @Override
    public boolean accept(String macAddress) {
        dismissSnackbar();
        return true;
    }

    /**
     * Returns a fixed label equal to the class name.
     */
    @Override
    public String getLabel() {
        return "MapViewInformationFragment";
    }

}
