package com.lansatec.netspot.menu.mapview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.ConnectionManager;
import com.lansatec.netspot.MainActivity;
import com.lansatec.predictive.AccessPoint;
import com.lansatec.predictive.PredictiveLayoutItem;
import com.lansatec.predictive.PredictiveMarker;
import com.lansatec.predictive.PredictiveModel;
import com.lansatec.predictive.PredictiveObject;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.tabs.TabLayout;
import compare.CompareChain;
import core.HeatMapData;
import core.HeatMapOverlayView;
import core.StringIds;
import app.resources.ViewIds;
import dialogs.ActionDialog;
import dialogs.ActionDialogListener;
import geometry.SignalPoint;
import geometry.TriangulationResult;
import gestures.MapMotionListener;
import layers.ApLayer;
import marker.MarkerView;
import markers.MarkerManager;
import repository.MapRepository;
import routers.RouterMapHelper;
import scan.ScanController;
import sensors.OrientationTracker;
import services.ServiceConnector;
import session.ScanSession;
import app.ui.AddObjectDialog;
import app.ui.FlagStore;
import util.ObjectCloner;
import app.map.labels.AccessPointInfo;
import app.map.labels.ApListDialogFragment;
import app.map.labels.SignalKind;
import wifi.Band;
import wifi.ChannelWidth;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Map screen fragment. It wires the map, scan controls, predictive object editing and access point
 * selection, and receives callbacks from the marker manager, connection manager, scan controller,
 * predictive model and map layers.
 */
public class MapViewFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MarkerManager.LoadCallback, FrameLayoutMapView.MapScaleListener,
        FrameLayoutMapView.MapTouchListener, MarkerManager.StateCallback, ConnectionManager.FragmentObserver,
        MarkerManager.ChangeCallback, ScanController.ScanListener, MapMotionListener,
        PredictiveModel.PredictiveListener, MapLayerView.LayerListener, ConnectionManager.ConnectionListener,
        MapLayerView.ObjectListener, ActionDialogListener {
    private TabLayout tabLayout;
    private MapPagerAdapter pagerAdapter;
    private View loadingView;
    private PredictiveMarker activeWall;
    private ArrayList routers;
    private AccessPoint selectedAccessPoint;
    private AccessPoint selectedAccessPointCopy;
    HeatMapData heatMapData;
    private int mapHeight;
    FrameLayoutMapView mapView;
    private FlagStore flagStore;
    MapLayerView mapLayerView;
    private ServiceConnector serviceConnector;
    ScanSession mapSettings;
    private MenuItem menuItemLayers;
    private MenuItem menuItemCalibrate;
    private View positionMarker;
    private MarkerView centerMarker;
    private MenuItem menuItemSettings;
    private MenuItem menuItemHelp;
    private Button visualizationButton;
    private MapRepository mapRepository;
    private List overlayItems;
    Context appContext;
    private List pathPoints;
    private OrientationTracker orientationTracker;
    private MarkerRenderer markerRenderer;
    private Date lastPredictiveChange;
    private RouteDataLoader routeDataLoader;
    private ApLayer apLayer;
    private DetailPanel detailPanel;
    private DetailPanel.DistanceIndicator distanceIndicator;
    private boolean menuPrepared = false;
    boolean scanRunning = false;
    private boolean firstStart = true;
    private boolean scanStoppedByUser = false;
    private int retryCount = 0;
    private boolean controlsEnabled = true;
    private boolean canNavigate = true;
    private SignalKind visualizationType = SignalKind.SIGNAL;
    private List visibleItems = null;
    private MarkerView selectedMarker = null;
    /**
     * Built when the fragment is constructed, so AppState must already have a main activity that
     * supplies the default SSID.
     */
    private AccessPointInfo currentSettings = new AccessPointInfo(AppState.INSTANCE.getMainActivity().getDefaultSsid(), "", 0, 0, ChannelWidth.MHZ_20, "", "", false, 0);
    private int scanPointIndex = 0;
    private boolean pendingAction = false;
    private boolean legendReady = true;
    boolean showHint = true;
    // Lets inner listeners hand this fragment on.
    private MapViewFragment self = this;
    private long lastClickTime = 0L;
    private boolean mapReady = false;
    private boolean initialized = false;
    private boolean dataLoaded = false;
    private boolean autoCenter = true;
    private boolean firstLayout = true;
    int selectedTab = 0;

    /**
     * Orders access point rows by signal from strongest to weakest, then by name. Signal compares
     * second against first, so -40 sorts ahead of -70; two rows at -55 then fall back to ascending
     * name order.
     */
    private class ApMarkerComparator implements Comparator {
        public int compareEntries(AccessPointInfo first, AccessPointInfo second) {
            return new CompareChain().compare(second.getSignal(), first.getSignal()).thenCompare(first.getName(), second.getName()).result();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((AccessPointInfo) o1, (AccessPointInfo) o2);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no current map, the method returns before any listener, helper or registration is
        // set up. The view is then left without handlers.
        if (this.mapRepository.getCurrentMap("onViewCreated MapView") == null) {
            return;
        }

        ConnectionManager.getInstance().setActiveFragment(this);
        this.distanceIndicator = this.mapView.getDistanceIndicator();
        this.positionMarker = this.mapView.getPositionMarker();
        this.centerMarker = this.mapView.getCenterMarker();

        this.positionMarker.setVisibility(View.GONE);
        this.centerMarker.setVisibility(View.GONE);

        // Orientation tracker.
        if (this.orientationTracker == null) {
            this.orientationTracker = new OrientationTracker(this.getActivity());
            this.orientationTracker.setListener((OrientationTracker.OrientationListener) this.positionMarker);

            // Orientation tracking restarts only when restored state says it was on. The tracker
            // is created only once, so a later view rebuild does not restart it.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("wasDisplayingOrientation")) {
                    this.orientationTracker.start();
                }
            }
        }

        // Each helper is created only when null. When the view is rebuilt on the same fragment
        // instance, the existing helpers are kept rather than replaced.
        if (this.markerRenderer == null) {
            this.markerRenderer = new MarkerRenderer(view, this.appContext, this);
        }

        if (this.routeDataLoader == null) {
            this.routeDataLoader = new RouteDataLoader();
        }

        if (this.detailPanel == null) {
            this.detailPanel = new DetailPanel(this.appContext, this.distanceIndicator, this.mapView);
        }

        if (this.apLayer == null) {
            this.apLayer = new ApLayer();
        }

        // Map type button.
        RelativeLayout visualizationButtonLayout = view.findViewById(ViewIds.visualizationLayout);
        if (visualizationButtonLayout != null) {
            visualizationButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapViewFragment.this.openVisualizationOptions();
                }
            });
        }

        // Map type text.
        LinearLayout visualizationLayout = view.findViewById(ViewIds.visualizationTextLayout);
        if (visualizationLayout != null) {
            visualizationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapViewFragment.this.openVisualizationOptions();
                }
            });
        }

        AppState appState = AppState.INSTANCE;
        this.visualizationType = appState.getPreferences().getLastVisualizationType();

        Button button = view.findViewById(ViewIds.visualizationButton);
        this.visualizationButton = button;
        if (button != null) {
            button.setText(this.visualizationType.getLabel());

            this.visualizationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Auto scan off and stopped state each show the same toast. Disabled controls
                    // return without any message.
                    if (!MapViewFragment.this.isAutoScanEnabled()) {
                        Toast.makeText(AppState.INSTANCE.getMainActivity(), StringIds.visualizationUnavailable, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (MapViewFragment.this.isStopped()) {
                        Toast.makeText(AppState.INSTANCE.getMainActivity(), StringIds.visualizationUnavailable, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!MapViewFragment.this.controlsEnabled) {
                        return;
                    }

                    String tab = (String) MapViewFragment.this.getResources().getText(StringIds.visualization);
                    AppState.INSTANCE.getMainActivity().showVisualizationOptions("1", tab, "visualizationOptionsFragment",
                            String.valueOf(MapViewFragment.this.visualizationButton.getText()),
                            String.valueOf(MapViewFragment.this.mapSettings.getMode()));
                }
            });
        }

        // Done button.
        final Button doneButton = view.findViewById(ViewIds.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapViewFragment.this.onDoneClick();
            }
        });

        // Undo marker button.
        final Button undoMarkerButton = view.findViewById(ViewIds.undoMarkerButton);
        undoMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapViewFragment.this.undoLastMarker(true);
            }
        });

        // Active scan check.
        final CheckBox activeScanCheckBox = view.findViewById(ViewIds.activeScanCheckBox);
        if (activeScanCheckBox != null) {
            activeScanCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Persist the active scan choice
                    AppState.INSTANCE.getPreferences().saveActiveScan(activeScanCheckBox.isChecked() ? 1 : 0);
                    MapViewFragment.this.mapSettings.setActiveScan(activeScanCheckBox.isChecked());
                }
            });
        }

        // Active scan label.
        TextView activeScanLabel = view.findViewById(ViewIds.activeScanLabel);
        if (activeScanLabel != null) {
            activeScanLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setChecked does not fire the click listener, so callOnClick is needed to run
                    // the same save-and-apply path the checkbox uses.
                    activeScanCheckBox.setChecked(!activeScanCheckBox.isChecked());
                    activeScanCheckBox.callOnClick();
                }
            });
        }

        Button startButton = view.findViewById(ViewIds.startButton);
        // A null mapSettings keeps the start button visible. Only scan type 3 hides it.
        if (this.mapSettings != null && this.mapSettings.getScanType() == 3) {
            startButton.setVisibility(View.GONE);
        } else {
            startButton.setVisibility(View.VISIBLE);
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A "stop" tag moves the button to state 2 and marks the stop as user-initiated. A
                // "start" tag clears that mark and checks Wi-Fi first. Any other tag, "wait"
                // included, is ignored.
                if (view.getTag() == "stop") {
                    MapViewFragment.this.updateStartButton(2);
                    MapViewFragment.this.scanStoppedByUser = true;
                } else if (view.getTag() != "wait" && view.getTag() == "start") {
                    MapViewFragment.this.scanStoppedByUser = false;
                    MapViewFragment.this.checkWifiBeforeScan();
                }
            }
        });

        // Wall button.
        Button wallButton = view.findViewById(ViewIds.addWallButton);
        wallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One lastClickTime is shared by the wall, window, door, rack and edit buttons, so
                // a tap on any of them blocks all of them. With a wall tap at 0 ms, a door tap at
                // 800 ms is ignored and one at 1200 ms is accepted. Exactly 1000 ms is still
                // rejected, and the time moves only when a tap is accepted.
                long now = System.currentTimeMillis();
                if (now - MapViewFragment.this.lastClickTime > 1000L) {
                    MapViewFragment.this.addNewObject(PredictiveObject.WALL, "predictive_add_wall_fragment");
                    MapViewFragment.this.lastClickTime = now;
                }
            }
        });

        // A long click skips the one-second guard, neither reads nor updates lastClickTime, and
        // passes its own tag.
        wallButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapViewFragment.this.addNewObject(PredictiveObject.WALL, "predictive_add_wall_fragment_longClick");
                return true;
            }
        });

        // Undo button.
        LinearLayout undoButton = view.findViewById(ViewIds.undoButton);
        // Starts dimmed. Alpha does not block clicks, so undo still reaches the editor and the
        // state is refreshed afterwards.
        undoButton.setAlpha(0.5f);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapViewFragment.this.mapLayerView.getPredictiveModel().getEditor().undo();
                MapViewFragment.this.refreshPredictiveState();
            }
        });

        // Window button.
        Button windowButton = view.findViewById(ViewIds.addWindowButton);
        windowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - MapViewFragment.this.lastClickTime > 1000L) {
                    MapViewFragment.this.addNewObject(PredictiveObject.WINDOW, "predictive_add_window_fragment");
                    MapViewFragment.this.lastClickTime = now;
                }
            }
        });

        windowButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapViewFragment.this.addNewObject(PredictiveObject.WINDOW, "predictive_add_window_fragment_longClick");
                return true;
            }
        });

        // Door button.
        Button doorButton = view.findViewById(ViewIds.addDoorButton);
        doorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - MapViewFragment.this.lastClickTime > 1000L) {
                    MapViewFragment.this.addNewObject(PredictiveObject.DOOR, "predictive_add_door_fragment");
                    MapViewFragment.this.lastClickTime = now;
                }
            }
        });

        doorButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapViewFragment.this.addNewObject(PredictiveObject.DOOR, "predictive_add_door_fragment_longClick");
                return true;
            }
        });

        // Rack button.
        Button rackButton = view.findViewById(ViewIds.addRackButton);
        rackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - MapViewFragment.this.lastClickTime > 1000L) {
                    MapViewFragment.this.addNewObject(PredictiveObject.RACK, "predictive_add_rack_fragment");
                    MapViewFragment.this.lastClickTime = now;
                }
            }
        });

        rackButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MapViewFragment.this.addNewObject(PredictiveObject.RACK, "predictive_add_rack_fragment_longClick");
                return true;
            }
        });

        // Redo button.
        LinearLayout redoButton = view.findViewById(ViewIds.redoButton);
        // Starts dimmed. Alpha does not block clicks, so redo still reaches the editor and the
        // state is refreshed afterwards.
        redoButton.setAlpha(0.5f);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapViewFragment.this.mapLayerView.getPredictiveModel().getEditor().redo();
                MapViewFragment.this.refreshPredictiveState();
            }
        });

        // Active wall layout.
        LinearLayout wallLayout = this.getView().findViewById(ViewIds.objectEditLayout);
        if (wallLayout != null) {
            LinearLayout deleteWallObjectButton = wallLayout.findViewById(ViewIds.objectDeleteButton);
            if (deleteWallObjectButton != null) {
                deleteWallObjectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppState appState = AppState.INSTANCE;
                        // Removal needs a writable project and a selected object. Both project
                        // time fields receive the same timestamp.
                        if (!appState.getMainActivity().isReadOnly() && MapViewFragment.this.activeWall != null) {
                            MapViewFragment.this.mapLayerView.getPredictiveModel().getEditor().removeSelected();
                            Date time = Calendar.getInstance().getTime();
                            appState.getMainActivity().saveProjectTimes(MapViewFragment.this.mapSettings, null, time, time, "predictive_object_remove");
                            MapViewFragment.this.refreshPredictiveState();
                        }
                    }
                });
            }

            LinearLayout editWallObjectButton = wallLayout.findViewById(ViewIds.objectEditButton);
            if (editWallObjectButton != null) {
                editWallObjectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Editing needs a selected object and is held to the shared one-second tap
                        // guard.
                        if (MapViewFragment.this.activeWall != null) {
                            long now = System.currentTimeMillis();
                            if (now - MapViewFragment.this.lastClickTime > 1000L) {
                                PredictiveLayoutItem selectedObject = MapViewFragment.this.mapLayerView.getPredictiveLayout().findItem(MapViewFragment.this.activeWall.getId());
                                AddObjectDialog.newInstance(MapViewFragment.this.mapLayerView.getPredictiveModel().getEditor(), MapViewFragment.this.self, selectedObject.kind, MapViewFragment.this.activeWall).show(MapViewFragment.this.getParentFragmentManager(), "predictive_edit_door_window_wall_fragment");
                                MapViewFragment.this.lastClickTime = now;
                            }
                        }
                    }
                });
            }

            LinearLayout changeSideLeftButton = wallLayout.findViewById(ViewIds.sideLeftButton);
            if (changeSideLeftButton != null) {
                changeSideLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MapViewFragment.this.activeWall != null) {
                            // The left button flips the low bit of side for values 0 to 3: 0 and 1
                            // swap, 2 and 3 swap. Any other value resets to 0.
                            int side = MapViewFragment.this.activeWall.getSide();
                            if (side == 2 || side == 3) {
                                side = side == 2 ? 3 : 2;
                            } else if (side == 0) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                            MapViewFragment.this.mapLayerView.getPredictiveModel().getEditor().setSide(MapViewFragment.this.activeWall, side);
                            AddObjectDialog.notifySideChanged(side, MapViewFragment.this.self);
                        }
                    }
                });
            }

            LinearLayout changeSideRightButton = wallLayout.findViewById(ViewIds.sideRightButton);
            if (changeSideRightButton != null) {
                changeSideRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MapViewFragment.this.activeWall != null) {
                            // The right button flips the high bit of side for values 0 to 3: 0 and
                            // 2 swap, 1 and 3 swap. Any other value resets to 0.
                            int side = MapViewFragment.this.activeWall.getSide();
                            if (side == 1 || side == 3) {
                                side = side == 1 ? 3 : 1;
                            } else if (side == 0) {
                                side = 2;
                            } else {
                                side = 0;
                            }
                            MapViewFragment.this.mapLayerView.getPredictiveModel().getEditor().setSide(MapViewFragment.this.activeWall, side);
                            AddObjectDialog.notifySideChanged(side, MapViewFragment.this.self);
                        }
                    }
                });
            }
        }

        // Floor panel.
        LinearLayout floorButton = view.findViewById(ViewIds.floorLayout);
        if (floorButton != null) {
            MainActivity activity = appState.getMainActivity();
            // Only tablets and large screens get the wider floor panel. 550 dp is converted to
            // pixels for the current screen density.
            if (activity.isTablet() || activity.isLargeScreen()) {
                ViewGroup.LayoutParams params = floorButton.getLayoutParams();
                params.width = (int) ConnectionManager.dpToPx(550.0F);
                floorButton.setLayoutParams(params);
            }
        }

        // Swallows clicks on the floor panel.
        floorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Aim button.
        this.mapView.getAimImageViewMan().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In predictive mode the aim button does nothing until at least one path point
                // exists. Null and empty are both rejected before the busy checks.
                if (MapViewFragment.this.mapSettings.isPredictive()) {
                    if (MapViewFragment.this.pathPoints == null) {
                        return;
                    }

                    if (MapViewFragment.this.pathPoints.size() == 0) {
                        return;
                    }
                }

                AppState appState = AppState.INSTANCE;
                // Finishing activity, a busy map fragment, disabled navigation or disabled
                // controls all stop the action before marker clicks are turned off. This way the
                // early return never leaves them switched off.
                if (appState.getMainActivity().isFinishing() || appState.getMainActivity().getMapViewFragment().isBusy() || !MapViewFragment.this.canNavigate || !MapViewFragment.this.controlsEnabled) {
                    return;
                }

                // Marker clicks stay off until the dialog is shown or the attempt ends.
                MapViewFragment.this.setMarkerClicksEnabled(false);

                boolean openMarkerSelectionView = false;
                try {
                    SignalPoint point = MapViewFragment.this.getAimPoint();
                    List apMarkers = new ArrayList();

                    if (MapViewFragment.this.mapSettings.isPredictive()) {
                        // Predictive mode: estimate each path point's signal at the aimed position.
                        if (MapViewFragment.this.isPointInsidePath((float) point.getX(), (float) point.getY())) {
                            TriangulationResult triangulation = MapViewFragment.this.mapSettings.getTriangulation();
                            if (triangulation != null) {
                                // A single try covers the whole loop, so one failing path point
                                // silently stops the rest from being evaluated. Any points already
                                // added are kept.
                                try {
                                    // The one-element list is cleared and refilled on each pass,
                                    // so computeSignal sees one path point at a time.
                                    List path = new ArrayList();
                                    for (AccessPointInfo pathPoint : (List<AccessPointInfo>) MapViewFragment.this.pathPoints) {
                                        path.clear();
                                        path.add(pathPoint);
                                        double pathPower = triangulation.computeSignal(point, false, MapViewFragment.this.currentSettings, null, path, MapViewFragment.this.visualizationType, false);
                                        // Only points above the visualization threshold are
                                        // listed. The estimate overwrites the signal stored on the
                                        // shared pathPoints entry itself.
                                        if (pathPower > MapViewFragment.this.visualizationType.getThreshold()) {
                                            pathPoint.setSignal((int) pathPower);
                                            apMarkers.add(pathPoint);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        // Otherwise: list the measured access points at the aimed position.
                        for (Object routerItem : MapViewFragment.this.routers) {
                            AccessPoint accessPoint = (AccessPoint) routerItem;
                            // Disabled access points and those without samples never appear in the
                            // list, and null or invalid samples are skipped.
                            if (accessPoint.getSampleCount() > 0 && accessPoint.isEnabled()) {
                                List measurementsPerBand = accessPoint.getSamples();
                                for (Object item : measurementsPerBand) {
                                    AccessPoint.Sample measurement = (AccessPoint.Sample) item;
                                    if (measurement != null && measurement.isValid()) {
                                        double pathPower = MapViewFragment.this.computeSignalAt(point, measurement.getBssid());
                                        int primaryFreq = measurement.getChannel();
                                        int secondaryFreq = measurement.getCenterChannel();
                                        ChannelWidth width;
                                        // An unrecognised or null width string falls back to 20
                                        // MHz instead of dropping the sample.
                                        try {
                                            width = ChannelWidth.valueOf(measurement.getChannelWidth());
                                        } catch (Exception e) {
                                            width = ChannelWidth.MHZ_20;
                                        }

                                        // Channel numbers become frequencies through the 6 GHz map
                                        // for 6 GHz samples and the 2 GHz map for every other
                                        // band. Assigning a null lookup to the int throws on
                                        // unboxing, so the sample is dropped and none of its
                                        // partial values are added.
                                        try {
                                            if (measurement.getBand() == Band.GHZ6.ordinal()) {
                                                primaryFreq = (Integer) AppState.INSTANCE.getMainActivity().channelMap6Ghz.get(primaryFreq);
                                            } else {
                                                primaryFreq = (Integer) AppState.INSTANCE.getMainActivity().channelMap2Ghz.get(primaryFreq);
                                            }
                                            if (measurement.getBand() == Band.GHZ6.ordinal()) {
                                                secondaryFreq = (Integer) AppState.INSTANCE.getMainActivity().channelMap6Ghz.get(secondaryFreq);
                                            } else {
                                                secondaryFreq = (Integer) AppState.INSTANCE.getMainActivity().channelMap2Ghz.get(secondaryFreq);
                                            }
                                            AccessPointInfo entryToAdd = new AccessPointInfo(measurement.getBssid(), measurement.getSsid(), primaryFreq, secondaryFreq, width, "", measurement.getSecurity(), false, (int) pathPower);
                                            apMarkers.add(entryToAdd);
                                        } catch (Exception e) {
                                            // Channel missing from the frequency map.
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // With no entries, no dialog opens and the finally block turns marker clicks
                    // back on.
                    if (apMarkers.size() > 0) {
                        // Strongest signal first, then by name.
                        Collections.sort(apMarkers, new MapViewFragment.ApMarkerComparator());
                        ActionDialog selectionDialog = ApListDialogFragment.newInstance(null, 2, MapViewFragment.this, apMarkers, MapViewFragment.this.mapSettings.isPredictive());
                        // newInstance may return null. In that case openMarkerSelectionView stays
                        // false and marker clicks are restored.
                        if (selectionDialog != null) {
                            openMarkerSelectionView = true;
                            selectionDialog.show(MapViewFragment.this.getParentFragmentManager(), "map_marker_ap_action_fragment");
                        }
                    }
                } finally {
                    // Re-enable marker clicks unless the dialog took over.
                    if (!openMarkerSelectionView) {
                        MapViewFragment.this.setMarkerClicksEnabled(true);
                    }
                }
            }
        });

        // Registration happens after every handler is attached, and before the loading state is
        // cleared and the map is refreshed.
        ConnectionManager.getInstance().register(this, false);

        this.loadingView = null;

        appState.getMainActivity().setLoading(false, "mapview create");

        // Any previously selected object is cleared before layout and map refresh, so the edit
        // panel starts from no selection.
        clearActiveWall("onViewCreated");
        this.updateLayoutParams();

        this.refreshMap("onViewCreated");

        this.flagStore = new FlagStore();
    }

    @Override
    public void onLayoutChanged() {
    }

    /**
     * With delayed set, the refresh is posted to the main thread 10 ms later and runs after the
     * current message finishes. detailPanel is read when the task runs, not when it is posted.
     */
    public void refreshDetailPanel(boolean delayed) {
        if (delayed) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapViewFragment.this.detailPanel.refresh();
                }
            }, 10L);
            return;
        }
        this.detailPanel.refresh();
    }

    /**
     * Keeps both the live reference and a deep copy taken at selection time. Passing null clears
     * both.
     */
    public void setSelectedAccessPoint(AccessPoint accessPoint) {
        this.selectedAccessPoint = accessPoint;
        if (accessPoint != null) {
            this.selectedAccessPointCopy = (AccessPoint) ObjectCloner.deepCopy(accessPoint);
            return;
        }
        this.selectedAccessPointCopy = null;
    }

    /**
     * Order matters here: the overlay is invalidated, then widgets and the heat map are refreshed.
     * Session recalculation runs only once heat map data exists.
     */
    @Override
    public void onTriangulationChanged() {
        HeatMapOverlayView heatMapOverlayView = this.mapLayerView.getHeatMapOverlayView();
        if (heatMapOverlayView != null) {
            heatMapOverlayView.invalidate(true, "onTriangultaionChanged");
        }
        AppState.INSTANCE.getMainActivity().refreshWidgets("onTriangulationChanges() step #1");
        refreshHeatMap("onTriangulationChanges");
        if (this.heatMapData != null) {
            this.mapSettings.recalculate();
        }
    }

    /**
     * A null marker is ignored. The router overlay is removed before the marker itself, then the
     * router list is rebuilt using the current mode.
     */
    public void deleteRouterMap(MarkerView marker) {
        if (marker == null) {
            return;
        }
        RouterMapHelper.removeRouterMap(this.mapLayerView, marker);
        MarkerManager.getInstance().removeMarker(this.mapSettings, marker.getMarker());
        this.mapSettings.refreshRouters(checkRouters("deleteRouterMapFromBottomSheet"), this.mapSettings.getMode());
    }
}
