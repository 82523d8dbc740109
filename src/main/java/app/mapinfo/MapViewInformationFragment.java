/*
 * Shows the details screen for one project map: its name, counts, dates, folder size, description,
 * a list of zone and snapshot rows, and actions to visualize, hide the visualization, survey,
 * rename, delete, and add zones or snapshots. The map is set through loadMap, and updateMapInfo
 * binds the screen only when the fragment is added, not hidden, and has a map. That happens from
 * onViewCreated, onHiddenChanged, onConfigurationChanged, setProjectParameters and after a rename.
 * Most actions go through the activity reached via AppState.INSTANCE and its MapListFragment,
 * gated by isSurveyActive and canEditMap. Text edits come back through test(), registered with
 * MiscUtils as the predicate; a map rename waits for MapLoader's "MapUpdateTask" callback in
 * onMapListUpdate before rebinding.
 */
package app.mapinfo;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import com.lansatec.netspot.menu.maplist.ProjectStat;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import com.lansatec.netspot.menu.maplist.ZoneSnapshotItem;

import app.resources.ResourceIds;
import app.resources.ResourceIdsA;
import app.resources.ResourceIdsB;
import app.resources.ResourceIdsD;
import app.resources.ViewIds;

import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import app.dialog.Labeled;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as its own callback target for four roles: test() is the MiscUtils.Predicate2 for edit
 * dialogs, accept() the MiscUtils.Filter, onMapListUpdate the MapLoader listener, and getLabel the
 * Labeled name.
 */
public class MapViewInformationFragment extends androidx.fragment.app.Fragment implements MiscUtils.Predicate2, MapLoader.MapListUpdateListener, MiscUtils.Filter, Labeled {

    /**
     * Only set by setMapName and read by getMapName; binding uses map.getName() instead.
     */
    private String mapName;
    /**
     * Backing list of the row adapter. ArrayAdapter keeps the list it was constructed with, so
     * when this field is replaced, setProjectParameters has to build a new adapter.
     */
    private List items = new ArrayList();
    /**
     * The row whose snapshot gets the selection marker, and whose survey count picks the visualize
     * title in bindLabels.
     */
    private ZoneSnapshotItem selectedItem;
    private View rootView;
    private LinearLayout itemsContainer;
    /**
     * Also marks that the view exists: setProjectParameters rebuilds rows only when this is
     * non-null, otherwise onCreateView builds them later from items.
     */
    private MapItemAdapter adapter;
    private MenuItem visualizeItem;
    private MenuItem hideVisualizationItem;
    private MenuItem surveyItem;
    /**
     * Filled from ProjectStat.description by updateCoverageStats and offered as the starting text
     * when the description is edited.
     */
    private String description;
    /**
     * Set by test("1") only after the map list accepts the rename; onMapListUpdate looks the map
     * up by this name first.
     */
    private String newName = null;
    /**
     * Name before the rename, used by onMapListUpdate when newName is null.
     */
    private String oldName = null;
    /**
     * True from a rename request in test("1") until onMapListUpdate finds the renamed map. While
     * true, bindMapInfo returns at once and onHiddenChanged skips its refresh, so the old name is
     * not bound again.
     */
    private boolean renaming = false;
    /**
     * The project shown. loadMap always resolves it through MapLoader by name, so it is
     * MapLoader's instance rather than the one passed in.
     */
    private Map map;
    private Snackbar snackbar = null;
    /**
     * The header, footer and tall toolbar are shown when this is false, in both onViewCreated and
     * onHiddenChanged.
     */
    private boolean collapsed = false;

    /**
     * Used when the framework recreates the fragment; map stays null, so updateMapInfo binds
     * nothing until loadMap is called.
     */
    public MapViewInformationFragment() {
    }

    /**
     * Resolves the map and selects its database right away, so the fragment is ready to bind as
     * soon as its view is created.
     */
    public MapViewInformationFragment(Map map) {
        loadMap(map, "createMapViewInformationFragment");
    }

    /**
     * Survey maps may always visualize; other maps only when canEditMap says the calculation has
     * finished. A usage event is logged when visualization is not yet stored for the map and the
     * user has neither a subscription nor the free version. The map list then opens the last
     * snapshot with visualization on.
     */
    private void startVisualization() {
        if (this.map.isSurvey() || canEditMap()) {
            AppState app = AppState.INSTANCE;
            MapListFragment mapList = app.getActivity().getMapListFragment();
            if (mapList != null) {
                Map map2 = this.map;
                if (map2 != null && !map2.checkStoredShowVisualization() && !app.getActivity().checkSubscription() && !app.getActivity().isFreeVersion()) {
                    app.getActivity().logSimpleEvent("visualization_from_free");
                }
                mapList.onLastSnapshotOpen(this.map, "mapInformationFragment", true);
            }
        }
    }

    /**
     * Gate for every user action here: true only when a map list exists and its canClickButton
     * allows a click.
     */
    private boolean isSurveyActive() {
        MapListFragment mapList = AppState.INSTANCE.getActivity().getMapListFragment();
        if (mapList != null) {
            return mapList.canClickButton();
        }
        return false;
    }

    /**
     * Turns off the stored show-visualization flag for the current snapshots id, so the details
     * open with visualization off; nothing is written when it is already off or there is no map.
     */
    private void clearMapSelection() {
        Map map2 = this.map;
        if (map2 != null && map2.checkStoredShowVisualization()) {
            map2.updateStoredShowVisualization(false, map2.getSnapshotsID(), "clearMapSelection");
        }
    }

    /**
     * Allows editing when there is no map view, or when its legend is allowed for the
     * predictive-calculation check and it is not stopped. Otherwise it shows a short toast
     * (duration 0) and refuses.
     */
    private boolean canEditMap() {
        AppState app = AppState.INSTANCE;
        MapViewFragment mapView = app.getActivity().getMapViewFragment();
        if (mapView == null || (mapView.isLegendAllowed("checkPredictiveCalculationCompleteState") && !mapView.isStopped())) {
            return true;
        }
        Toast.makeText(app.getActivity(), ResourceIdsD.calculationNotComplete, 0).show();
        return false;
    }

    /**
     * Despite its name, this edits the description: it opens the text editor with the current
     * description, and the result comes back through test("2").
     */
    private void editMapName() {
        dismissSnackbar();
        if (!isSurveyActive()) {
            return;
        }
        String title = (String)getAppResources().getText(ResourceIdsD.editDescriptionTitle);
        // "2" is the test branch that stores the text as the map description.
        AppState.INSTANCE.getActivity().showEditTextFragment("2", title, this.description, this.map, "editTextFragmentFake");
    }

    /**
     * Exports the survey through the map list's bottom sheet, under the same
     * survey-or-finished-calculation gate as visualization.
     */
    private void startSurvey() {
        if (this.map.isSurvey() || canEditMap()) {
            dismissSnackbar();
            if (isSurveyActive()) {
                AppState.INSTANCE.getActivity().getMapListFragment().exportSurveyFromBottomSheet(this.map);
            }
        }
    }

    private Resources getAppResources() {
        return AppState.INSTANCE.getActivity().getResources();
    }

    /**
     * Builds the rows directly into a LinearLayout instead of a list view. It removes all
     * children, then adds one new view per adapter item; there is no recycling, because
     * convertView is passed as null. Nothing happens before onCreateView has set the adapter and
     * container.
     */
    private void refreshItemViews() {
        ArrayAdapter<ZoneSnapshotItem> arrayAdapter = this.adapter;
        if (arrayAdapter != null) {
            int count = arrayAdapter.getCount();
            LinearLayout linearLayout = this.itemsContainer;
            if (linearLayout != null) {
                linearLayout.removeAllViews();
                for (int i = 0; i < count; i++) {
                    View view = this.adapter.getView(i, null, null);
                    this.itemsContainer.addView(view);
                }
            }
        }
    }

    /**
     * Dismisses the activity's snackbar and clears the activity's reference to it, so a second
     * call finds nothing to dismiss.
     */
    private void dismissSnackbar() {
        AppState app = AppState.INSTANCE;
        Snackbar activity = app.getActivity().getSnackbar();
        if (activity != null) {
            activity.dismiss();
            app.getActivity().setNullSnackbar();
        }
    }

    /**
     * Refused while a map task is running. The dialog is prefilled with the current name, and the
     * entered text returns through test("1").
     */
    private void showRenameDialog() {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().getMapActiveTaskExecuting()) {
            return;
        }
        dismissSnackbar();
        if (isSurveyActive()) {
            Map map2 = this.map;
            if (map2 != null) {
                // "1" is the test branch that starts the rename flow.
                app.getActivity().showEditTextFragment("1", (String)this.getAppResources().getText(ResourceIdsD.renameMapTitle), map2.getName(), this.map, "editTextFragmentFake");
            }
        }
    }

    /**
     * Turns the visualization off through the map list. If a scan is running while tab 2 is
     * selected, it moves the selection to tab 3.
     */
    private void hideVisualization() {
        if (this.map.isSurvey() || canEditMap()) {
            AppState app = AppState.INSTANCE;
            MapListFragment mapList = app.getActivity().getMapListFragment();
            if (mapList != null) {
                mapList.onLastSnapshotOpen(this.map, "mapInformationFragment", false);
                if (app.getActivity().isScanning() && app.getActivity().getSelectedTab() == 2) {
                    app.getActivity().setSelectedTab(3);
                }
            }
        }
    }

    /**
     * Waits one second, then reads the project statistics for the map's survey flag and writes
     * them to the UI thread. It also stores description, which later prefills the edit dialog. If
     * getScanPointsCount returns null, the placeholders set by bindMapInfo stay on screen.
     */
    private void updateCoverageStats() {
        final Handler handler = new Handler();
        final int delayFinal = 1000;
        handler.postDelayed(new Runnable() {
            public void run() {

                AppState app = AppState.INSTANCE;
                final ProjectStat result_validated = app.getActivity().getScanPointsCount(MapViewInformationFragment.this.map.isSurvey());
                if (result_validated != null) {
                    // Zone, snapshot and point counts go to the first, second and survey stat
                    // fields respectively.
                    final int statA = result_validated.zoneCount;
                    final int statB = result_validated.snapCount;
                    final int statC = result_validated.pointsCount;
                    MapViewInformationFragment.this.description = result_validated.description;

                    app.getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            ((TextView)MapViewInformationFragment.this.rootView.findViewById(ViewIds.surveyStatValue)).setText(String.valueOf(statC));
                            ((TextView)MapViewInformationFragment.this.rootView.findViewById(ViewIds.firstStatValue)).setText(String.valueOf(statA));
                            ((TextView)MapViewInformationFragment.this.rootView.findViewById(ViewIds.secondStatValue)).setText(String.valueOf(statB));
                            TextView textView = (TextView)MapViewInformationFragment.this.rootView.findViewById(ViewIds.descriptionText);
                            textView.setText(MapViewInformationFragment.this.description);
                            // A blank description hides the text. For example, "  " trims to
                            // length 0, so the text and its icon become GONE and the label
                            // switches to the add-description text.
                            textView.setVisibility(MapViewInformationFragment.this.description.trim().length() > 0 ? View.VISIBLE : View.GONE);
                            ImageView imageView = (ImageView)MapViewInformationFragment.this.rootView.findViewById(ViewIds.descriptionIcon);
                            if (imageView != null) {
                                imageView.setVisibility(textView.getVisibility());
                            }
                            TextView descriptionLabel = (TextView)MapViewInformationFragment.this.rootView.findViewById(ViewIds.descriptionLabel);
                            String labelText = MapViewInformationFragment.this.description.trim().length() > 0 ? (String)MapViewInformationFragment.this.getAppResources().getText(ResourceIdsD.editDescriptionLabel) : (String)MapViewInformationFragment.this.getAppResources().getText(ResourceIdsD.addDescriptionLabel);
                            descriptionLabel.setText(labelText);
                        }
                    });
                }
            }
        }, delayFinal);

    }

    /**
     * Called once for each actions layout, the alternate and the normal one. When getOrientation
     * returns 2, the arrow images are hidden (8 is GONE, 0 is VISIBLE); the buttons are wired the
     * same either way.
     */
    private void bindButtons(LinearLayout actionsLayout) {
        LinearLayout layout = actionsLayout;

        int i = MiscUtils.getOrientation();
        boolean idle = i == 2;
        ImageView imageView = (ImageView)layout.findViewById(ViewIds.visualizeArrow);
        if (imageView != null) {
            int necessary_visibility = (int)(idle ? 8 : 0);
            imageView.setVisibility(necessary_visibility);
        }
        ImageView hideVisualizationArrow = (ImageView)layout.findViewById(ViewIds.hideVisualizationArrow);
        if (hideVisualizationArrow != null) {
            int necessary_visibility = (int)(idle ? 8 : 0);
            hideVisualizationArrow.setVisibility(necessary_visibility);
        }
        ImageView surveyArrow = (ImageView)layout.findViewById(ViewIds.surveyArrow);
        if (surveyArrow != null) {
            int necessary_visibility = (int)(idle ? 8 : 0);
            surveyArrow.setVisibility(necessary_visibility);
        }
        ((LinearLayout)layout.findViewById(ViewIds.visualizeButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MapViewInformationFragment.this.startVisualization();
            }
        });
        ((LinearLayout)layout.findViewById(ViewIds.hideVisualizationButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MapViewInformationFragment.this.hideVisualization();
            }
        });
        ((LinearLayout)layout.findViewById(ViewIds.surveyButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MapViewInformationFragment.this.startSurvey();
            }
        });
        TextView textView = (TextView)layout.findViewById(ViewIds.helpLink);
        if (textView == null) return;
        // underline the help link
        textView.setPaintFlags(textView.getPaintFlags() | 8);
        // The tag records the map type for the click handler: "0" for a survey map, "1" for a
        // plan.
        textView.setTag(this.map.isSurvey() ? "0" : "1");
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Fragment.startActivity needs the fragment attached, so a click after detaching
                // does nothing.
                if (!MapViewInformationFragment.this.isAdded()) {
                    return;
                }

                // Tag "0" opens the survey help page; any other tag opens the predictive (plan)
                // help page.
                String url = String.valueOf(view.getTag()).equalsIgnoreCase("0") ? "https://www.vendor.example/help/wifi-site-survey-on-android/?utm_source=android&utm_medium=app&utm_campaign=start" : "https://www.vendor.example/help/predictive-survey-on-android/?utm_source=android&utm_medium=app&utm_campaign=plan";
                Intent webIntent = new Intent("android.intent.action.VIEW", Uri.parse((String)url));
                // If no app can open the link, the click is ignored; a SecurityException is only
                // printed.
                try {
                    MapViewInformationFragment.this.startActivity(webIntent);
                }
                catch (ActivityNotFoundException e) {
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the action titles of one actions layout, choosing the texts by map type. Each view is
     * looked up, so a layout without a given title is skipped.
     */
    private void bindLabels(LinearLayout actionsLayout) {
        TextView textView;
        // Number of surveys for the selected row. Fewer than 3 (for example 2) picks the "few"
        // visualize title, 3 or more picks "many"; a survey map overrides both with its own title.
        int i = AppState.INSTANCE.getActivity().getSurveyCount(this.selectedItem);
        TextView labelView = (TextView)actionsLayout.findViewById(ViewIds.visualizeTitle);
        if (labelView != null) {
            String labelText;
            if (i < 3) {
                labelText = (String)getAppResources().getText(ResourceIdsD.visualizeTitleFew);
            } else {
                labelText = (String)getAppResources().getText(ResourceIdsD.visualizeTitleMany);
            }
            labelView.setText(this.map.isSurvey() ? (String)getAppResources().getText(ResourceIdsD.visualizeTitleSurvey) : labelText);
        }
        labelView = (TextView)actionsLayout.findViewById(ViewIds.visualizeSubtitle);
        if (labelView != null) {
            String labelText;
            if (this.map.isSurvey()) {
                labelText = (String)getAppResources().getText(ResourceIdsD.visualizeSubtitleSurvey);
            } else {
                labelText = (String)getAppResources().getText(ResourceIdsD.visualizeSubtitlePlan);
            }
            labelView.setText(labelText);
        }
        labelView = (TextView)actionsLayout.findViewById(ViewIds.hideVisualizationTitle);
        if (labelView != null) {
            String labelText;
            if (this.map.isSurvey()) {
                labelText = (String)getAppResources().getText(ResourceIdsD.hideVisualizationTitleSurvey);
            } else {
                labelText = (String)getAppResources().getText(ResourceIdsD.hideVisualizationTitlePlan);
            }
            labelView.setText(labelText);
        }
        if ((textView = (TextView)actionsLayout.findViewById(ViewIds.surveyTitle)) != null) {
            String labelText;
            if (this.map.isSurvey()) {
                labelText = (String)getAppResources().getText(ResourceIdsD.surveyTitleSurvey);
            } else {
                labelText = (String)getAppResources().getText(ResourceIdsD.surveyTitlePlan);
            }
            textView.setText(labelText);
        }
    }

    /**
     * Shows or hides the activity's header and footer together. With them shown, the collapsing
     * toolbar is 280 dp tall with a 30 dp bottom title margin; with them hidden, it wraps its
     * content (-2) with a 20 dp margin.
     */
    private void setHeaderVisible(boolean visible) {
        ViewGroup.LayoutParams layoutParams;
        AppState app = AppState.INSTANCE;
        View view = app.getActivity().getHeaderView();
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        if ((view = app.getActivity().getFooterView()) != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        CollapsingToolbarLayout collapsingToolbarLayout = app.getActivity().getCollapsingToolbar();
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setExpandedTitleMarginBottom((int)MiscUtils.dpToPx(visible ? 30.0F : 20.0F));
            layoutParams = collapsingToolbarLayout.getLayoutParams();
            layoutParams.height = visible ? (int)MiscUtils.dpToPx(280.0F) : -2;
            collapsingToolbarLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Binds the whole details view for map and makes it the activity's current map. Fields that
     * are computed later get a placeholder first, so values from a previously shown map never stay
     * on screen while the one-second tasks run.
     */
    private void bindMapInfo(String reason) {
        if (this.renaming)
            return;
        AppState app = AppState.INSTANCE;
        app.getActivity().setCurrentMap(this.map, "bindMapInfo");
        int i = MiscUtils.getOrientation();
        // When getOrientation returns 2, only the alternate actions layout is visible; otherwise
        // only the normal one is. Both are bound, so either is ready after a rotation.
        LinearLayout altActionsLayout = (LinearLayout)this.rootView.findViewById(ViewIds.actionsLayoutAlt);
        if (altActionsLayout != null)
            altActionsLayout.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
        LinearLayout actionsLayout = (LinearLayout)this.rootView.findViewById(ViewIds.actionsLayout);
        if (actionsLayout != null)
            actionsLayout.setVisibility(i != 2 ? View.VISIBLE : View.GONE);
        bindButtons(altActionsLayout);
        bindButtons(actionsLayout);
        ((TextView)this.rootView.findViewById(ViewIds.mapNameText)).setText(this.map.getName());
        String placeholder = (String)this.getAppResources().getText(ResourceIdsD.placeholderValue);
        String secondaryPlaceholder = (String)this.getAppResources().getText(ResourceIdsD.secondaryPlaceholder);
        String tertiaryPlaceholder = (String)this.getAppResources().getText(ResourceIdsD.tertiaryPlaceholder);
        ((TextView)this.rootView.findViewById(ViewIds.firstStatValue)).setText(placeholder);
        ((TextView)this.rootView.findViewById(ViewIds.secondStatValue)).setText(placeholder);
        TextView textView = (TextView)this.rootView.findViewById(ViewIds.surveyStatLabel);
        textView.setVisibility(this.map.isSurvey() ? View.VISIBLE : View.GONE);
        textView = (TextView)this.rootView.findViewById(ViewIds.surveyStatValue);
        textView.setVisibility(this.map.isSurvey() ? View.VISIBLE : View.GONE);
        textView.setText(placeholder);
        ((TextView)this.rootView.findViewById(ViewIds.descriptionText)).setText("");
        // Starts the delayed statistics load; the description text was cleared just above, so the
        // old one does not show meanwhile.
        updateCoverageStats();
        ((TextView)this.rootView.findViewById(ViewIds.mapSizeText)).setText(placeholder);
        // Starts the delayed folder-size calculation, which checks on return that this map is
        // still current.
        refreshMapSize(this.map);
        ((TextView)this.rootView.findViewById(ViewIds.storageSizeText)).setText(app.getActivity().getLastEditTime(this.map.getTimeModified(), true));
        ((TextView)this.rootView.findViewById(ViewIds.coverageAreaText)).setText(app.getActivity().getLastEditTime(this.map.getTimeCreated(), true));
        ((TextView)this.rootView.findViewById(ViewIds.sampleCountText)).setText(app.getActivity().getLastEditTime(this.map.getTimeLastOpened(), true));
        // The activity's footer is expected to be a TextView; it shows the last-opened time.
        View view = app.getActivity().getFooterView();
        if (view != null)
            ((TextView)view).setText(app.getActivity().getLastEditTime(this.map.getTimeLastOpened(), true));
        ((TextView)this.rootView.findViewById(ViewIds.renameButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MapViewInformationFragment.this.showRenameDialog();
            }
        });
        ((TextView)this.rootView.findViewById(ViewIds.deleteButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Delete uses the same gate as the other actions and hands the map to the map
                // list's bottom sheet.
                MapViewInformationFragment.this.dismissSnackbar();
                if (MapViewInformationFragment.this.isSurveyActive()) {
                    AppState.INSTANCE.getActivity().getMapListFragment().deleteMapFromBottomSheet(MapViewInformationFragment.this.map, true);
                }
            }
        });
        // Labels are bound after the buttons for both layouts, with texts from the current map
        // type.
        bindLabels((LinearLayout)this.rootView.findViewById(ViewIds.actionsLayoutAlt));
        bindLabels((LinearLayout)this.rootView.findViewById(ViewIds.actionsLayout));

    }

    /**
     * Waits one second, then computes the size of the map's folder under
     * MapLoader.DEFAULT_APP_DIR_PATH and posts the readable size to the UI thread. The result is
     * dropped if the activity is finishing, the current fragment is not visible, or the current
     * map has another name. So if the user moves from "A" to "B" within the delay, A's size is
     * never written over B's field.
     */
    private void refreshMapSize(final Map map) {
        final Handler handler = new Handler();
        final int delayFinal = 1000;
        handler.postDelayed(new Runnable() {
            public void run() {

                long f_size = FileUtils.getSize(new File(MapLoader.DEFAULT_APP_DIR_PATH + map.getName()));
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AppState app = AppState.INSTANCE;
                        if (app.getActivity().isFinishing()) {
                            return;
                        }
                        Fragment fragment = app.getActivity().getCurrentFragment();
                        if (fragment != null && fragment.isVisible() && MapViewInformationFragment.this.rootView != null) {
                            Map current = MapLoader.getInstance().getMap(app.getActivity().getCurrentMap("sizeCalculating").getName());
                            if (current != null && current.getName().equals(map.getName())) {
                                ((TextView)MapViewInformationFragment.this.rootView.findViewById(ViewIds.mapSizeText)).setText((CharSequence)FileUtils.getReadableSize(f_size));
                            }
                        }
                    }
                });
            }
        }, delayFinal);
    }

    private void updateMapInfo(String reason) {
        // Nothing is bound or reported unless the fragment is shown and a map is loaded. Shown is
        // "added and not hidden": in onHiddenChanged(false) the view is not visible yet, so
        // isVisible() would still answer false there.
        if (this.isAdded() && !this.isHidden() && this.map != null) {
            // Binding may be skipped inside bindMapInfo during a rename, but the toolbar and the
            // event below still run.
            bindMapInfo(reason);
            AppState app = AppState.INSTANCE;
            // the toolbar shows over the details with the project's name and the details' menu
            app.getActivity().showExpandedToolbar(reason, true, true, "" + this.map.getName());
            // An analytics event is logged each time the details are bound while shown.
            app.getActivity().logSimpleEvent("MapViewInformationFragment");
        }
    }

    @Override
    public void onMapListUpdate(String whoseCalling, boolean refreshThumbnails, MapLoader.MapListUpdateListener listener, boolean fromCreating, String newProjectName) {
        // Adopts the renamed project once MapLoader reports its update. The map is looked up by
        // newName, or by oldName if the map list did not accept a new name. If neither name is
        // found, renaming stays true and a later MapUpdateTask callback tries again.
        Map map1;
        // Only MapUpdateTask results are handled, and only while a rename started in test
        // is in progress.
        if (!(whoseCalling.equals("MapUpdateTask")) || !this.renaming)
            return;

        if (this.newName != null) {
            map1 = MapLoader.getInstance().getMap(this.newName);
        } else {
            map1 = MapLoader.getInstance().getMap(this.oldName);
        }
        if (map1 != null) {
            // the details take the renamed project (its new name, folder and database)
            this.map = map1;
            AppState app = AppState.INSTANCE;
            app.getActivity().setCurrentMap(map1, "onMapListUpdate");
            app.getActivity().updateMapZonesFragmentAdapter(this, "onMapListUpdate");
            updateMapInfo("onMapListUpdate");
            // Cleared only after updateMapInfo; bindMapInfo returns early while renaming is true,
            // so the details are not rebound with the new map here.
            this.renaming = false;
        }

    }

    /**
     * Creates a snapshot row in the zone and opens it. It does nothing while a map task runs or
     * when there is no map list. The database chosen is the one for mapName, with the survey flag
     * of this map.
     */
    public void addSnapshot(String mapName, int snapshotIndex, int zoneId, String zoneName, float x, float y) {
        dismissSnackbar();
        AppState app = AppState.INSTANCE;
        if (app.getActivity().getMapActiveTaskExecuting()) {
            return;
        }
        MapListFragment mapListFragment = app.getActivity().getMapListFragment();
        if (mapListFragment != null) {
            DatabaseManager.getInstance().setDatabase(mapName, true, map.isSurvey(), "addSnapshot");
            SQLiteDatabase sQLiteDatabase = DatabaseManager.getInstance().openDatabase();
            if (sQLiteDatabase != null) {
                String description;

                ContentValues contentValues = new ContentValues();
                // The name is "#" plus the one-based index plus the activity's time text, so
                // snapshotIndex 2 gives "#3 ...". The description starts empty and Merged starts
                // at 0.
                description = "#" + (long)(snapshotIndex + 1) + " " + app.getActivity().getTimeForSnapshotName(new Date());
                contentValues.put("ZoneId", Integer.valueOf(zoneId));
                contentValues.put("Name", (String)description);
                contentValues.put("Description", "");
                contentValues.put("Merged", Integer.valueOf(0));
                // insert returns the new row id, or -1 on error. The database is closed before
                // onMapSelected, which receives that id cast to int as the snapshot id.
                long result = sQLiteDatabase.insert("Snapshots", null, contentValues);
                DatabaseManager.getInstance().closeDatabase();
                if (!this.map.checkStoredShowVisualization()) {
                    app.getActivity().logSimpleEvent("survey_snapshot_create");
                }
                mapListFragment.onMapSelected(null, zoneId, zoneName, (String)description, (int)result, x, y, "mapInformationFragment");
            }
        }
    }

    /**
     * Starts a new zone for this map through the map list. It is skipped when clicks are not
     * allowed, there is no map list or map, or a map task is running.
     */
    public void addZone() {
        dismissSnackbar();
        if (!isSurveyActive()) {
            return;
        }
        AppState app = AppState.INSTANCE;
        MapListFragment mapListFragment = app.getActivity().getMapListFragment();
        if (mapListFragment != null && this.map != null) {
            if (!app.getActivity().getMapActiveTaskExecuting()) {
                mapListFragment.startNewProject(true, this.map);
            }
        }
    }

    public String getMapName() {
        return this.mapName;
    }

    public boolean isRenaming() {
        return this.renaming;
    }

    // operation selects what was edited: "2" description, "6" zone description, "7" snapshot description, "1" map rename, "4" zone, "5" snapshot name
    @Override
    public boolean test(String operation, String oldText, String reason) {
        AppState app = AppState.INSTANCE;
        if (app.getActivity().isFinishing() || this.map == null) {
            return true;
        }
        boolean flag = true;
        if (operation.equals("2")) {
            this.map.setDescription(reason);
            return true;
        }
        if (operation.equals("6")) {
            // The zone description is stored under the folder name of the current map's config
            // file. For a config file in ".../Zone1/", tmpFolder is ".../Zone1" and filename is
            // "Zone1".
            File file = app.getActivity().getCurrentMap("changeText 6").getConfigFile();
            String tmpFolder = file.getParentFile().getPath();
            String filename = tmpFolder.substring(tmpFolder.lastIndexOf("/") + 1);
            tmpFolder.substring(tmpFolder.lastIndexOf("/") + 1);
            this.map.setMapName(reason, filename);
            return true;
        }
        if (operation.equals("7")) {
            Map map = app.getActivity().getCurrentMap("changeText 7");
            // Renames the current snapshot by its snapshots id to the new text.
            app.getActivity().renameSnapshot(map, reason, null, map.getSnapshotsID());
            return true;
        }
        // A map rename is delegated to the map list's own test. If it refuses, the flag is dropped
        // and the details are rebound. If it accepts, the new name is kept and the rename
        // completes in onMapListUpdate after MapLoader reports "MapUpdateTask".
        if (operation.equals("1")) {
            this.renaming = true;
            this.oldName = oldText;
            if (!app.getActivity().getMapListFragment().test(operation, oldText, reason)) {
                this.renaming = false;
                updateMapInfo(app.getActivity().getSourceName(this, 5) + " | wrong changeText result");
            } else {
                this.newName = reason;
            }
        }
        // A zone rename renames its folder, a sibling of the map directory. The target is refused
        // with a toast when it exists or FileUtils.checkExistCS reports it. An unchanged name
        // skips the file work, but the zone list is still refreshed.
        if (operation.equals("4")) {
            Map map = app.getActivity().getCurrentMap("getSelectedMap");
            if (map == null) {
                return false;
            }
            if (!reason.equals(oldText)) {
                String path = map.getDirectory().getParentFile().getPath();
                String fileName = path + File.separator + reason;
                File file = new File(fileName);
                if (file.exists() || FileUtils.checkExistCS(file)) {
                    String message = String.format(this.getString(ResourceIdsD.folderExistsFormat), reason);
                    app.getActivity().toastFromMainThread(message);
                    return false;
                }
                app.getActivity().renameProjectOrZone(map, path + File.separator + oldText, path + File.separator + reason);
            }
            app.getActivity().updateMapZonesFragmentAdapter(this, "\u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435 \u0437\u043e\u043d\u044b");
        }
        // A snapshot rename checks the new name against all snapshot names in the zone of the
        // current snapshot, compared case-insensitively after trimming. For example, " Morning "
        // matches "morning". Both the check and the update run inside one transaction.
        if (operation.equals("5")) {
            Map map = app.getActivity().getCurrentMap("getSelectedMap");
            if (map != null) {
                if (!reason.equals(oldText)) {
                    SQLiteDatabase sQLiteDatabase = DatabaseManager.getInstance().openDatabase();
                    if (sQLiteDatabase != null) {
                        sQLiteDatabase.beginTransaction();
                        // The inner SELECT finds the zone of the current snapshot id; the outer
                        // one lists every snapshot name in that zone.
                        String query = "SELECT Name FROM Snapshots WHERE ZoneId IN (SELECT ZoneId FROM Snapshots WHERE _id=" + String.valueOf(map.getSnapshotsID()) + ")";
                        Cursor cursor = sQLiteDatabase.rawQuery(query, null);
                        if (cursor.moveToFirst()) {
                            do {
                                if (cursor.getString(cursor.getColumnIndexOrThrow("Name")).trim().equalsIgnoreCase(reason.trim())) {
                                    flag = false;
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        // On a duplicate, the transaction ends without being marked successful, so
                        // nothing is written, and the database is closed before returning.
                        if (!flag) {
                            String message = String.format(this.getString(ResourceIdsD.snapshotExistsFormat), reason);
                            AppState.INSTANCE.getActivity().toastFromMainThread(message);
                            sQLiteDatabase.endTransaction();
                            DatabaseManager.getInstance().closeDatabase();
                            return false;
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("Name", reason);
                        // Only the current snapshot's row is renamed; marking the transaction
                        // successful commits it when endTransaction runs.
                        sQLiteDatabase.update("Snapshots", contentValues, "_id=?", new String[]{String.valueOf(map.getSnapshotsID())});
                        sQLiteDatabase.setTransactionSuccessful();
                        sQLiteDatabase.endTransaction();
                        DatabaseManager.getInstance().closeDatabase();
                    }
                }
                AppState.INSTANCE.getActivity().updateMapZonesFragmentAdapter(this, "\u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435 \u0441\u043d\u0435\u043f\u0448\u043e\u0442\u0430");
            }
        }
        // Reached by "1", "4" after a rename or an unchanged name, "5", and any unknown code.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * After a rotation, the details are rebound once the map layout has laid out again, so the
     * orientation check in bindMapInfo sees the new orientation. The listener removes itself, so
     * it runs once per change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final AppState app = AppState.INSTANCE;
        app.getActivity().updateWindowPaddingForTablet(this.rootView);
        final LinearLayout mapLayout = app.getActivity().getMapLayout();
        if (mapLayout != null) {
            mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    MapViewInformationFragment.this.updateMapInfo("onConfigurationChanged");
                    mapLayout.getViewTreeObserver().removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener)this);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps map, items and the rename state across activity recreation;
        // the no-argument constructor would otherwise leave map null.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears whatever items are already in the menu, so only this fragment's menu is shown.
        menu.clear();
        menuInflater.inflate(ResourceIdsB.mapViewInformation, menu);
        this.visualizeItem = menu.findItem(ViewIds.actionVisualize);
        this.hideVisualizationItem = menu.findItem(ViewIds.actionHideVisualization);
        this.surveyItem = menu.findItem(ViewIds.actionSurvey);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is created over the current items and the rows are built at once, so data
        // given earlier through setProjectParameters appears without another call.
        this.rootView = inflater.inflate(ResourceIdsA.fragmentMapViewInformation, container, false);
        this.itemsContainer = (LinearLayout)this.rootView.findViewById(ViewIds.itemsContainer);
        this.adapter = new MapItemAdapter(this.getContext());
        refreshItemViews();
        RelativeLayout relativeLayout = (RelativeLayout)this.rootView.findViewById(ViewIds.addZoneLayout);
        if (relativeLayout != null) {
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MapViewInformationFragment.this.addZone();
                }
            });
        }

        return this.rootView;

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
     * When shown: the stored visualization flag is reset, the details and zone list are refreshed
     * unless a rename is pending, this fragment registers again with MiscUtils as filter and
     * predicate, and the header follows collapsed. When hidden: the expanded toolbar is closed
     * without a title, and the header and footer are hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            clearMapSelection();
            if (!this.renaming) {
                updateMapInfo((AppState.INSTANCE.getActivity()).getSourceName(this, 5) + " | onHidden " + hidden);
                // zones and snapshots may have been added meanwhile (a new snapshot from its row)
                AppState.INSTANCE.getActivity().updateMapZonesFragmentAdapter(this, "onHiddenChanged");
            }
            MiscUtils.getInstance().setFilter(this, false);
            MiscUtils.getInstance().setPredicate(this);
            this.adapter.notifyDataSetChanged();
            setHeaderVisible(this.collapsed ^ true);
            return;
        }
        AppState app = AppState.INSTANCE;
        app.getActivity().showExpandedToolbar(app.getActivity().getSourceName(this, 5) + " | onHidden " + hidden, false, true, null);
        // hidden is true on this path, so the header and footer are hidden together with the
        // fragment.
        setHeaderVisible(hidden ^ true);
    }

    /**
     * Handles the five detail actions and returns true for them; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == ViewIds.actionVisualize) {
            startVisualization();
        } else if (i == ViewIds.actionHideVisualization) {
            hideVisualization();
        } else if (i == ViewIds.actionSurvey) {
            startSurvey();
        } else if (i == ViewIds.actionRename) {
            showRenameDialog();
        } else if (i == ViewIds.actionEditDescription) {
            editMapName();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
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
     * Order matters: the header is set up and the stored visualization reset before binding, and
     * MapLoader listening starts here so the update that finishes a rename reaches
     * onMapListUpdate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderVisible(this.collapsed ^ true);
        clearMapSelection();
        AppState app = AppState.INSTANCE;
        updateMapInfo(app.getActivity().getSourceName(this, 5) + " | onViewCreated");
        MiscUtils.getInstance().setFilter(this, false);
        MiscUtils.getInstance().setPredicate(this);
        MapLoader.getInstance().addListener(this);
        app.getActivity().updateWindowPaddingForTablet(this.rootView);
    }

    public void setMapName(String s) {
        this.mapName = s;
    }

    /**
     * Resolves the project by name through MapLoader and selects its database for the following
     * queries, but only when the project folder exists under DEFAULT_APP_DIR_PATH.
     */
    public void loadMap(Map map, String logData) {
        this.map = MapLoader.getInstance().getMap(map.getName());
        File file = new File(MapLoader.DEFAULT_APP_DIR_PATH + map.getName());
        if (file.exists()) {
            DatabaseManager.getInstance().setDatabase(map.getName(), true, map.isSurvey(), "setMap");
        }
    }

    @Override
    public boolean accept(String reason) {
        dismissSnackbar();
        return true;
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach the rows. Before the
     * view exists only the fields change. After that, a new adapter over the new list is built,
     * the rows are redrawn and the details rebound.
     */
    public void setProjectParameters(List list, ZoneSnapshotItem item) {
        this.items = new ArrayList(list);
        this.selectedItem = item;
        if (this.adapter != null) {
            this.adapter = new MapItemAdapter(this.getContext());
            refreshItemViews();
            updateMapInfo((AppState.INSTANCE.getActivity()).getSourceName(this, 5) + " | setProjectParameters");
        }
    }

    public void setProjectData(List list, ZoneSnapshotItem item) {
        setProjectParameters(list, item);
    }

    @Override
    public String getLabel() {
        return "MapViewInformationFragment";
    }

    /**
     * Inner class, so its constructor hands the current items list to ArrayAdapter; replacing
     * items later needs a new instance.
     */
    private class MapItemAdapter extends ArrayAdapter {

        public MapItemAdapter(Context context) {
            super(context, ResourceIdsA.itemSnapshot, items);
        }

        /**
         * Each call inflates a fresh layout chosen by the row type and ignores convertView. "New
         * snapshot" rows are visible only on survey maps. Clicks on a snapshot row, and on any
         * row's actions area, go through the same gate to the map list's zone/snapshot action
         * dialog.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ZoneSnapshotItem item = (ZoneSnapshotItem)getItem(position);
            rowView = convertView;

            switch (item.type) {
                case NEW_SNAPSHOT:
                    rowView = LayoutInflater.from(getContext()).inflate(ResourceIdsA.itemNewSnapshot, null);
                    rowView.setVisibility(map.isSurvey() ? View.VISIBLE : View.GONE);
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The row's survey name, snapshot count and zone are passed as the map
                            // name, snapshot index and zone for the new snapshot row.
                            MapViewInformationFragment.this.addSnapshot(item.surveyName, item.snapCount, item.zone_id, item.zoneName, item.px2centimeterRatioFromDB, item.scanDiameterCm);

                        }
                    });
                    break;

                case NEW_ZONE:
                    rowView = LayoutInflater.from(getContext()).inflate(ResourceIdsA.itemNewZone, null);
                    rowView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            MapViewInformationFragment.this.addZone();
                        }
                    });
                    break;

                case SNAPSHOT:
                    rowView = LayoutInflater.from(this.getContext()).inflate(ResourceIdsA.itemSnapshot, null);
                    rowView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dismissSnackbar();
                            if (isSurveyActive()) {
                                MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
                                if (mapListFragment != null) {
                                    // The selection is prepared from the row's zone and snapshot
                                    // first; the dialog opens only when that returns a map.
                                    Map zone = mapListFragment.prepareSelectedZoneOrSnapshot((Map)null, item.zone_id, item.zoneName, item.snapName, item.snapshot_id, item.px2centimeterRatioFromDB, item.scanDiameterCm);
                                    if (zone != null)
                                        mapListFragment.setZoneSnapshotActionDialog(zone, 0, item.snapshot_id, item.zoneName, item.snapName, item.snapCount, "", item.description, item.px2centimeterRatioFromDB, item.scanDiameterCm);
                                }
                            }
                        }
                    });
                    break;

                case ZONE:
                    rowView = LayoutInflater.from(this.getContext()).inflate(ResourceIdsA.itemZone, null);
                break;
                default:
                    break;
            }

            TextView textView = (TextView)rowView.findViewById(ViewIds.itemTitle);
            if (textView != null) {
                ImageView imageView = (ImageView)rowView.findViewById(ViewIds.itemSelectedMarker);
                int j = this.getCount();

                if (imageView != null) {
                    // The marker shows only on the row whose snapshot id equals the selected
                    // item's, and only when the list has more than two rows; with two rows, no
                    // marker is shown.
                    boolean selected = item.snapshot_id == selectedItem.snapshot_id && j > 2;
                    imageView.setVisibility(selected ? View.VISIBLE : View.GONE);
                }

                // The title is the name, plus " | " and the description when it is not blank. For
                // example, name "#1" with description "lobby" shows "#1 | lobby", and with
                // description "" shows "#1".
                textView.setText(item.name + (item.description.trim().length() > 0 ? " | " + item.description : "") + "");
            }

            ImageView imageView = (ImageView)rowView.findViewById(ViewIds.itemIcon);
            if (imageView != null) {
                // The icon shows whether the row is ready for visualization (merged) or not.
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getAppResources(), item.readyForVisualization ? ResourceIds.itemMergedIcon : ResourceIds.itemNotMergedIcon, AppState.INSTANCE.getActivity().getTheme()));
            }

            textView = (TextView)rowView.findViewById(ViewIds.itemLabel);
            if (textView != null) {
                textView.setText(ResourceIdsD.itemLabelText);
            }

            textView = (TextView)rowView.findViewById(ViewIds.itemSubLabel);

            RelativeLayout relativeLayout = (RelativeLayout)rowView.findViewById(ViewIds.itemActionsLayout);
            if (relativeLayout != null) {
                // Unlike the row click, the actions area passes the row's zone id instead of 0,
                // and gives the description before the empty string.
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dismissSnackbar();
                        if (isSurveyActive()) {
                            MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
                            if (mapListFragment != null) {
                                Map zone = mapListFragment.prepareSelectedZoneOrSnapshot((Map)null, item.zone_id, item.zoneName, item.snapName, item.snapshot_id, item.px2centimeterRatioFromDB, item.scanDiameterCm);
                                if (zone != null)
                                    mapListFragment.setZoneSnapshotActionDialog(zone, item.zone_id, item.snapshot_id, item.zoneName, item.snapName, item.snapCount, item.description, "", item.px2centimeterRatioFromDB, item.scanDiameterCm);
                            }
                        }
                    }
                });
            }
            return rowView;
        }
    }
}
