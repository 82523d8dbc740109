/*
 * Extends the map view with stacked layers (heat map, image overlay, captions, route, background
 * and an optional predictive wall layout) and routes scale, scroll, tap and touch events to them.
 * The constructor builds and stacks the layers, but only when the activity reports the map as
 * enabled; otherwise every layer field stays null. Scale changes go first to registered listeners
 * and then to each layer. Scroll changes push the screen centre to the heat map view. Touches pass
 * through onTouchIntercept to the touch-target list, and onTouchEvent then decides whether the
 * predictive layout or the base map handles them.
 */
package com.lansatec.netspot.menu.mapview;

import ovh.plrapps.mapview.AnimationListener;
import ovh.plrapps.mapview.MapView;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import app.map.markers.MapLabelView;
import app.map.overlay.BaseMapView;
import app.map.overlay.MapBackgroundView;
import app.map.overlay.MapOverlayView;
import com.lansatec.netspot.HeatMapOverlayView;
import markerview.MiddleMarkerSpacerView;
import markerview.RouteStyles;
import app.tiles.TileProjection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.lansatec.netspot.CalibrationRectangleView;
import com.lansatec.netspot.HeatMapView;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.menu.mapview.components.CalibrationOverlay;
import com.lansatec.predictive.PredictiveLoader;
import com.lansatec.predictive.WallEditorView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapViewExtended extends MapView {
	
	private HeatMapOverlayView heatMapOverlayView  =null;
	private MapOverlayView darkOverlayView = null;

	private MapLabelView apCaptionsOverlayView = null;
	private RouteStyles pathView;
	private PredictiveLoader predictiveModel = null;
	private WallEditorView predictiveLayout = null;
	private MapBackgroundView darkLayerOverlayView = null;
	private HeatMapView heatMapView = null;
	private CalibrationRectangleView calibrationRectangleView = null;
	private HeatMapOverlayView triangulationView = null;
	/**
	 * Holds MainActivity.TouchTarget entries, each pairing a listener with its view. Spacer
	 * targets accumulate; any other target replaces the whole list (see addTouchListener).
	 */
	private ArrayList touchListeners = new ArrayList();
	/**
	 * The spacer that claimed the current gesture on ACTION_DOWN, or null. While it is set,
	 * canScroll returns false so the map does not pan under it.
	 */
	private MiddleMarkerSpacerView touchTargetView = null;
	/**
	 * Held weakly so that this view does not keep the listener alive; it may be cleared at any
	 * time, so callers check get() for null.
	 */
	private WeakReference singleTapListenerRef;

	private Context context;

	public interface ScaleListener {
		void onScale (float scale);
	}
	public interface SingleTapListener {
		void onSingleTap();
	}
	private List scaleListeners;
	/**
	 * Scale recorded at construction or by setPrevScale. onDoubleTap compares it with the current
	 * scale to choose which animateScale call to make.
	 */
	private float prevScale;
	/**
	 * Stays 0 until setMaxScale is called, so a predictive layout built from the constructor first
	 * receives 0 as its max zoom.
	 */
	private float maxScale;
	private boolean onDoubleTapInProgress = false;
	/** Pointer currently driving the predictive layout; -1 for none, -10 while blocked. */
	private int activePointerId = -1;

	/** Suppresses single-tap events. */
	private boolean singleTapSuppressed;

	private MapViewFragment mapFragment;

	public MapViewExtended(Context context, MapViewFragment mapFragment) {
		super(context);
		initView(context, mapFragment);
	}

	/**
	 * Returns null until the predictive model exists. Example: scrollX 100, width 800 and offsetX
	 * 0 give vx = 100 + 400 - 0 = 500, which is turned into a fraction at the current scale and
	 * multiplied by the model's zone values. The units factor is 1 when getMorF() is 0, otherwise
	 * 3.28084.
	 */
	private PointF getScreenCenterInMeters() {
		// Not initialized yet
		if (predictiveModel == null) {
			return null;
		}

		// Screen center in scrolled coordinates
		float vx = getScrollX() + getWidth() / 2f - getOffsetX();
		float vy = getScrollY() + getHeight() / 2f - getOffsetY();
		
		TileProjection tp = getCoordinateTranslater();
		
		double xFraction = tp.fractionToX(vx, getScale());
		double yFraction = tp.fractionToY(vy, getScale());
		float units = AppState.INSTANCE.getSettings().getMorF() == 0 ? 1 : 3.28084F;
		
		float xMeters  = predictiveModel.getScaleZonePx() * ((float)xFraction) * units;
		float yMeters  = predictiveModel.getScaleZoneRatio() * ((float)yFraction) * units; 
		
		return new PointF(xMeters, yMeters);
		 
	}
	
	/**
	 * Builds the model once; later calls do nothing. Size in metres is pixels times centimetres
	 * per pixel over 100: 2000 px at 50 cm/px gives 1000.
	 */
	private void initPredictiveModel(Map currentMap) {
		if (predictiveModel == null) {
			AppState nsApp = AppState.INSTANCE;
			nsApp.getActivity().prepareMapState();
			float mapWidth = currentMap.getWidthPx()*currentMap.getPx2centimeterRatio()/100.0F;
			float mapHeight = currentMap.getHeightPx()*currentMap.getPx2centimeterRatio()/100.0F;

			predictiveModel = new PredictiveLoader(getContext(), nsApp.getActivity(), 
				nsApp.getActivity(), 
				(int)currentMap.getId(), 
				(int)currentMap.getSnapshotsID(), mapWidth, mapHeight, -1);

			predictiveModel.addListener(mapFragment);
			predictiveLayout = predictiveModel.getPlanView();
			predictiveLayout.setMaxZoom(getMaxScale());
		}
	}
	
	/**
	 * Result is the parent's offset inside the grandparent plus the view's hit rect, which is in
	 * parent coordinates. Example: grandparent at (0,100) and parent at (20,150) give (20,50); a
	 * hit rect with left 10 and top 5 then starts at (30,55). Returns null when either ancestor is
	 * missing.
	 */
	public static RectF getViewRectInWindow(MiddleMarkerSpacerView view) {
		if (view == null || view.getParent() == null || 
			view.getParent().getParent() == null) {
			return null;
		}
		int[] location = new int[2];
		((View)view.getParent().getParent()).getLocationInWindow(location);
		int x = location[0];
		int y = location[1];
		((View)view.getParent()).getLocationInWindow(location);
		x = location[0] - x;
		y = location[1] - y;
		view.getLocationInWindow(location);

		Rect hit = new Rect();
		view.getHitRect(hit);
		return new RectF(x+hit.left, y+hit.top, x+hit.right, y+hit.bottom);
		
	}


	
	/**
	 * Every layer except the background is built, registered and inserted only when the map is
	 * enabled. Because each addView call uses index 0, a later insert goes below the earlier ones.
	 */
	public void initView(Context context, MapViewFragment mapFragment) {
		
		this.context = context;
		this.scaleListeners = new ArrayList();
		this.mapFragment = mapFragment;
		AppState nsApp = AppState.INSTANCE;
		// When the map is disabled, nothing below runs: all layer fields stay null and prevScale
		// stays 0.
		if (nsApp.getActivity().isMapEnabled()) {
			heatMapOverlayView  = new HeatMapOverlayView(context);
			heatMapOverlayView.setMapView(this);
	
			addOverlay(heatMapOverlayView);
	
			// The heat overlay and the fragment both receive gestures; the heat overlay is
			// registered first.
			addGestureListener(heatMapOverlayView);
	
	
			addGestureListener(mapFragment);
	
			darkOverlayView = new MapOverlayView(context);
			addOverlay(darkOverlayView);
	
			apCaptionsOverlayView = new MapLabelView(context);
			addOverlay(apCaptionsOverlayView);
			
			heatMapOverlayView.refresh(false, "init MapViewExtended");
	
			darkLayerOverlayView = new MapBackgroundView(context);
	
			if (nsApp.getActivity().isPredictiveEnabled()) {
				// A zero-width scan session skips the model entirely, so predictiveModel and
				// predictiveLayout stay null and the predictive branches elsewhere are skipped.
				if (mapFragment.getScanSession().getWidthPx() > 0) {
					initPredictiveModel(mapFragment.getScanSession());

					if (predictiveLayout != null) {
						addView(predictiveLayout, 0);
					}
				}
			}
	
			addOverlay(pathView = new RouteStyles(context));
			
			addView(pathView, 0);
			if (darkOverlayView != null) {
				addView(darkOverlayView, 0);
			}
			
			addView(heatMapOverlayView, 0);
			// Final child order from bottom to top is background, heat overlay, image overlay,
			// route, predictive layout, then any children that were already present.
			addView(darkLayerOverlayView, 0);
			prevScale = getScale();
		} 
	}
	@Override
	public void onScaleChanged(float scale, float focusX)
	{
		// Any exception from super, a listener or a layer is caught and dropped, so the layers
		// after the failing call miss this scale change.
		try {
			super.onScaleChanged(scale, focusX);
			
			for (int i=0; i<scaleListeners.size(); i++) {
				ScaleListener listener = (ScaleListener)scaleListeners.get(i);
				listener.onScale(scale);
			}
			if (pathView != null) {
				pathView.setScale(scale);
			}

			if (heatMapOverlayView != null) {
				heatMapOverlayView.setScale(scale);
			}
			if (heatMapView != null) {
				heatMapView.setScale(scale);
			}
			if (calibrationRectangleView != null) {
				calibrationRectangleView.setScale(scale);
			}
			if (triangulationView != null) {
				triangulationView.setScale(scale);
			}

			// Refreshed after the heat overlay's own setScale so that it redraws at the new scale.
			if (heatMapOverlayView != null) {
				heatMapOverlayView.refresh(false, "onScaleChanged");
			}
			
			if (darkOverlayView != null) {
				darkOverlayView.setScale(scale);
			}
			
			if (apCaptionsOverlayView != null) {
				apCaptionsOverlayView.setScale(scale);	
			}
			
			if (predictiveLayout != null) {
				predictiveLayout.setScaleZonePx(scale, true);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onStateChanged(int state) {

		AppState nsApp = AppState.INSTANCE;
		nsApp.getActivity().setState(state);

	}

	public MapLabelView getAPCaptionsOverlayView() {
		return apCaptionsOverlayView;
	}
	public HeatMapOverlayView getHeatMapOverlayView() {
		return heatMapOverlayView;
	}
	public RouteStyles getPathView() {
		return pathView;
	}
	public PredictiveLoader getPredictiveModel() {
		return predictiveModel;
	}
	public WallEditorView getPredictiveLayout() {
		return predictiveLayout;
	}

	@Override
	public boolean onTouchIntercept(MotionEvent event) {
		// Always returns true, whichever branch runs. With no fragment, or with interaction
		// disabled, the touch is consumed without reaching any listener.
		MapViewFragment map = AppState.INSTANCE.getActivity().getMapViewFragment();
		if (map == null) {
			return true;
		}
		if (!map.isInteractionEnabled()) {
			return true;
		}
		CalibrationOverlay overlay = map.getCalibrationOverlay();
		// In mode 1, a touch while the calibration overlay is visible ends calibration and is not
		// passed to the touch listeners.
		if (overlay != null && map.getCalibrationOverlayVisibility() == View.VISIBLE) {
			Map scanSession = map.getScanSession();
			if (scanSession != null && 
				scanSession.getMode() == 1) {
				overlay.finishCalibration();
				return true;
			}
		} 
		
		for (int i=0; i<touchListeners.size(); i++)// perform listener
		{
			MainActivity.TouchTarget target = (MainActivity.TouchTarget)touchListeners.get(i);
			if (target.getView() instanceof MiddleMarkerSpacerView) {
				MiddleMarkerSpacerView spacer = 
					(MiddleMarkerSpacerView)target.getView();
				// A spacer captures the gesture on ACTION_DOWN inside its rect and gets every
				// later event until ACTION_UP or ACTION_CANCEL. Source -1 marks events forwarded from here.
				RectF targetRect = getViewRectInWindow(spacer);
				if (event.getAction() == MotionEvent.ACTION_DOWN && 
					touchTargetView == null) {
					if (targetRect != null && targetRect.contains(event.getX(), event.getY())) {
						touchTargetView = spacer;
					}
				} 
				if (touchTargetView == spacer) {
					event.setSource(-1);
					target.getListener().onTouch(spacer, event);
					if (event.getAction() == MotionEvent.ACTION_UP || 
						event.getAction() == MotionEvent.ACTION_CANCEL) {
						touchTargetView = null;
					}
					
				}
			} else {
				// Once the activity blocks touches, the first non-spacer target clears the whole
				// list, including spacers, and notifies the activity with a null view.
				AppState nsApp = AppState.INSTANCE;
				if (!nsApp.getActivity().isTouchBlocked()) {
					target.getListener().onTouch(target.getView(), event);
				} else if  (touchListeners.size() > 0) {
					clearTouchListeners("onTouchCustomListener"); 
					nsApp.getActivity().notifyTouch(null, "onTouchCustomListener");                      
				}
			}
		}
		return true;
	}
	
	/**
	 * Adding a non-spacer target first discards every existing entry, spacers included. Spacer
	 * targets are appended, so several spacers can coexist.
	 */
	public void addTouchListener(View.OnTouchListener listener, View touchTarget){
		if(!(touchTarget instanceof MiddleMarkerSpacerView)) {
			touchListeners.clear();
		}
		touchListeners.add(new MainActivity.TouchTarget(listener, touchTarget));
	}

	@Override
	public boolean canScroll() {
		return touchTargetView == null;
	}
	
	public void clearTouchListeners(String msg) {
		touchListeners.clear();
	}
	public float getPrevScale() {
		return prevScale;
	}

	public void setPrevScale(float prevScale) {
		this.prevScale = prevScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
		// Keeps the predictive layout's zoom limit in step with the map's; if no layout exists
		// yet, initPredictiveModel picks up this value when it builds one.
		if (predictiveLayout != null) {
			predictiveLayout.setMaxZoom(maxScale);
		}
	}
	public boolean getOnDoubleTapInProgress() {
		return onDoubleTapInProgress;
	}

	/**
	 * A double tap is handled at most once per second: the flag stays set until postDoubleTapReset
	 * clears it. The predictive layout gets a touch-down at the tap point in scrolled content
	 * coordinates.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent ev) {
		if (onDoubleTapInProgress) { // Ignore any additional double-taps during double-tap in progress
			return true;
		}
		onDoubleTapInProgress = true;
		float x = getScrollX()+ev.getX();
		float y = getScrollY()+ev.getY();
		if (predictiveLayout != null) {
			predictiveLayout.onTouchDown(x, y);
		}
		if (heatMapOverlayView != null) {
			super.setSlideDuration(500);
			// If the scale differs from prevScale, animateScale(0) is called; otherwise
			// animateScale(2). Repeated double taps therefore alternate between the two, as long
			// as prevScale is not updated.
			if (getScale() != prevScale) {
				super.animateScale(0, new AnimationListener());
			} else {
				super.animateScale(2, new AnimationListener());
			}
		}
		postDoubleTapReset();
		return true;
	}
	private void postDoubleTapReset() {
		// A new Handler posts to the current thread's looper. After 1000 ms it clears the flag and
		// tells the fragment that routers changed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				onDoubleTapInProgress = false;
				MapViewFragment mapFragment = 
					AppState.INSTANCE.getActivity().getMapViewFragment();
				if (mapFragment != null) {
					mapFragment.notifyRoutersChanged("после двойного тапа");
				}
			}
		}, 1000);
	}
	@Override
	public void onLongPress(MotionEvent ev) {
		float x = getScrollX()+ev.getX();
		float y = getScrollY()+ev.getY();
		// A long press is forwarded only when a predictive layout exists. The base long-press
		// handling runs afterwards in both cases.
		if (predictiveLayout != null && mapFragment != null) {
			mapFragment.onMapTapped(x, y);
		}
		super.onLongPress(ev);
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent ev) {
		float x = getScrollX() + ev.getX();
		float y = getScrollY() + ev.getY();
		// The predictive layout gets every confirmed tap. Only the listener is affected by
		// enableSurveyMode.
		if (predictiveLayout != null) {
			predictiveLayout.onSingleTap(x, y);
		}
		if (singleTapListenerRef != null) {
			SingleTapListener listener = (SingleTapListener)singleTapListenerRef.get();
			if (listener != null && !singleTapSuppressed) {
				listener.onSingleTap();
			}
		}
		return super.onSingleTapConfirmed(ev);
	}
	public void setPathPoints(List mapPoints) {
		if (pathView != null) {
			pathView.setPathPoints(mapPoints);
		}
	}
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The centre is computed before super runs, and it is null until the predictive model
		// exists.
		PointF point = getScreenCenterInMeters();
		heatMapView.updateCenter(point);
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void resetHeatMap() {

		if (heatMapOverlayView != null) {
			heatMapOverlayView.drawTriangulation();
		}
	}
	
	/**
	 * Shows or clears the heat map image on the overlay layer.
	 * @param visible	: Flag for visibility
	 * @param predictive: selects heatmap_predictive.png when true, heatmap.png otherwise
	 */
	public void updateHeatMap(boolean visible, boolean predictive) {
		
		AppState nsApp = AppState.INSTANCE;
		// Runs on the UI thread because it changes views. The overlay is cleared and captions are
		// hidden first, so a missing file or a failed decode leaves the overlay empty.
		nsApp.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				if(darkOverlayView != null) {
					Drawable overlay = null;
					Bitmap bmap = null;
					darkOverlayView.setOverlay(overlay, bmap);
					darkOverlayView.refresh();
					apCaptionsOverlayView.setVisibility(View.GONE);
					if (visible) {
						String packageName = predictive ? 
							MapLoader.DEFAULT_APP_DIR_PATH + "heatmap_predictive.png":
							MapLoader.DEFAULT_APP_DIR_PATH + "heatmap.png";
						String filename = Uri.parse(packageName).getPath();
						File f = new File(filename);
						if (!f.exists()) {
							return;
						}
						
						AppState nsApp = AppState.INSTANCE;
						// The bitmap path is taken only for the predictive image with bitmap
						// decoding on. Every other case loads a Drawable at alpha 160 of 255, and
						// it may also unlock rotation.
						if (nsApp.getActivity().useBitmapDecoding() && predictive) {
							bmap = BitmapFactory.decodeFile(filename);
						} else {
							overlay = Drawable.createFromPath(filename);
							if (nsApp.getActivity().isRotationLocked()) {
								nsApp.getActivity().unlockRotation();
							}
							if (overlay != null) {
								overlay.setAlpha(160);
							}
						}
						// Captions come back only when an image actually loaded.
						if (overlay != null || bmap != null) {
							darkOverlayView.setOverlay(overlay, bmap);
							darkOverlayView.refresh();
							apCaptionsOverlayView.setVisibility(View.VISIBLE);
						}
					} else {
						darkOverlayView.refresh();
					}
				}
			}
		});
	}
	
	public void removeScaleListener(ScaleListener listener) {
		if (this.scaleListeners != null) {
			this.scaleListeners.remove(listener);
		}
	}
	public void addScaleListener(ScaleListener listener) {
		if (scaleListeners != null) {
			scaleListeners.add(listener);
		}
	}
	/**
	 * Only has an effect when the map was enabled at construction, since the background layer is
	 * created only then.
	 */
	public void setDarkLayerOverlayView(Map map) {
		if (darkLayerOverlayView != null) {
			darkLayerOverlayView.setMap(map);
			darkLayerOverlayView.redraw();
		}
	}

	public void setMap(Map map) {
		// The background layer is updated only together with the heat overlay, since initView
		// creates both or neither.
		if (heatMapOverlayView != null) {
			heatMapOverlayView.setMap(map);
			setDarkLayerOverlayView(map);
		}
		if (darkOverlayView != null) {
			darkOverlayView.setMap(map);
		}
		if (apCaptionsOverlayView != null) {
			apCaptionsOverlayView.bind(map, this);
		}
		if (pathView != null) {
			pathView.setMap(map);
		}
	}
	public void setTriangulationView(HeatMapOverlayView triangulationView) {
		this.triangulationView = triangulationView;
	}
	public void setCalibrationRectangleView(CalibrationRectangleView calibrationRectangleView) {
		this.calibrationRectangleView = calibrationRectangleView;
	}
	public void setVisualizationView(BaseMapView visualizationView) {
	}
	/**
	 * Survey maps: single taps no longer reach the tap listener (its distance panel and indicator
	 * belong to planning maps).
	 */
	public void enableSurveyMode() {
		// Nothing shown resets this flag, so suppression lasts for the life of the view.
		singleTapSuppressed = true;
	}
	public void setSingleTapListener(SingleTapListener singleTapListener) {
		singleTapListenerRef = new WeakReference(singleTapListener);
	}
	public void setHeatMapView(HeatMapView heatMapView) {
		this.heatMapView = heatMapView;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		AppState nsApp = AppState.INSTANCE;
		MapViewFragment map = nsApp.getActivity().getMapViewFragment();
		Map scanSession = map != null ? map.getScanSession() : null;
		// Custom handling applies only in mode 2 with a predictive layout whose wall view is
		// active; every other touch goes to the base map.
		if (scanSession == null || 
				scanSession.getMode() != 2 || 
				predictiveLayout == null || predictiveLayout.getWallViewActive() == null) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		int pointerCount = ev.getPointerCount();
		// The last pointer lifting clears the claim, which ends a block as well.
		if ((action == MotionEvent.ACTION_UP || 
				action == MotionEvent.ACTION_POINTER_UP) && pointerCount == 1) {
			this.activePointerId = -1;
		}
		// While blocked with -10, every event is refused until that reset happens.
		if (activePointerId == -10) {
			return false;
		}
		action = ev.getAction();
		int metaState = ev.getMetaState();
		boolean forward;
		// With one pointer, the event is forwarded if no pointer has claimed the layout or if the
		// acting pointer is the one that did.
		if (pointerCount == 1) {
			int actionIndex = ev.getActionIndex();
			forward = activePointerId == -1 || activePointerId == ev.getPointerId(actionIndex);
		} else {
			forward = false;
			// With several pointers, an event is forwarded only if the claiming pointer is still
			// down. It is sent as ACTION_CANCEL with metaState -555, so the layout abandons its
			// drag.
			if (activePointerId != -1) {
				for (int i=0; i<pointerCount; i++) {
					if (ev.getPointerId(i) == activePointerId) {
						forward = true;
						action = MotionEvent.ACTION_CANCEL;
						metaState = -555;
						break;
					}
				}
			}
		}
		// The copy sent to the layout carries the first pointer's position shifted by the scroll
		// offset, with only one pointer.
		float x = getScrollX()+ev.getX();
		float y = getScrollY()+ev.getY();
		if (forward) {
			MotionEvent motionEvent = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), action,  x, y, metaState);
			
			if (predictiveLayout.dispatchTouchEvent(motionEvent)) {
				motionEvent.recycle();

				// A moved marker lets the acting pointer claim the layout. A consumed multi-touch
				// without a move sets the -10 block and refuses the event.
				if (predictiveLayout.getIsMarkerMoved()) {
					activePointerId = ev.getPointerId(ev.getActionIndex());
				} else {
					if (ev.getPointerCount() > 1) {
						activePointerId = -10;
						return false;
					}
				}
				return true;
			} else {
				motionEvent.recycle();
			}
		}
		// Events the layout declines, or that are not forwarded, fall through to normal map
		// panning and zooming.
		return super.onTouchEvent(ev);
	}

}
