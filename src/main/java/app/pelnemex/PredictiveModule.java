/*
 * Exports the predictive view of a map as a shared image. The layers are a white canvas, the floor
 * plan if enabled, a translucent predicted-coverage image, a capture of the wall-editor layout,
 * router markers, optional labels and the legend. Routers behind visible markers that are switched
 * off are switched on for the export. The finally block switches them back off, recycles the
 * bitmaps and clears the fragment's loading state. Markers are router diagrams: the icon depends
 * on whether a router has one neighbour or several, and multi-neighbour icons show the neighbour
 * count.
 */
package app.pelnemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.core.map.gson.MarkerGson.Marker;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.WallEditorView;
import com.lansatec.predictive.RouterInfo;
import com.lansatec.predictive.RouterDiagramView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lansatec.netspot.core.map.Map;
import app.map.markers.MarkerSizeType;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.util.FileUtils;

public class PredictiveModule extends MarkerRenderer {

	PredictiveModule(Context context) {
		super(ModuleType.MODULE_PREDICTIVE.getLabel(), context);
	}

	/**
	 * Returns false when the map fragment is missing or hidden, the floor plan cannot be loaded,
	 * the base layers throw, or memory runs out.
	 */
	@Override
	public boolean export(Map mapData, com.lansatec.netspot.menu.mapview.MapViewExtended mapView) {
		AppState vm;
		MapViewFragment fragment;
		Bitmap heatMapBitmap = null;
		Bitmap mapBitmap = null;

		vm = AppState.INSTANCE;
		fragment = vm.getActivity().getMapViewFragment();
		// The finally block uses the fragment, so the method returns here, before the try, without
		// touching any router.
		if (fragment == null || !fragment.isVisible()) return false;

		// Collected before the try so that finally disables exactly the routers that were enabled
		// here.
		List<RouterInfo> routers = collectRouters(mapData);

		try {
			for (RouterInfo router : routers) {
				router.setEnabled(true, "exportImage");
			}

			Paint paintPredictive = new Paint();
			paintPredictive.setStyle(Paint.Style.FILL);
			paintPredictive.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			paintPredictive.setLinearText(true);
			paintPredictive.setSubpixelText(true);
			paintPredictive.setAntiAlias(true);
			paintPredictive.setTextAlign(Paint.Align.CENTER);
			paintPredictive.setColor(Color.parseColor("#00BFA5"));

			// Both the rendered predictive image and the zone's floor plan in the map's Maps
			// folder must exist before anything is drawn or shared.
			File predictiveHeatMap = new File(MapLoader.DEFAULT_APP_DIR_PATH + "heatmap_predictive.png");
			File mapFile = new File(MapLoader.DEFAULT_APP_DIR_PATH + mapData.getName() + File.separator + "Maps" + File.separator + mapData.getZoneName() + ".png");

			if (predictiveHeatMap.exists() && mapFile.exists()) {
				MarkerSize visualizationMarkerSize = MarkerSize.SMALL;
				// The canvas takes the map's pixel size, while the later layers are sized to the
				// loaded floor plan.
				heatMapBitmap = Bitmap.createBitmap(mapData.getWidthPx(), mapData.getHeightPx(), Bitmap.Config.ARGB_8888);
				mapBitmap = FileUtils.loadBitmap(mapFile.getPath());
				// Returning here still runs finally, so the routers are disabled and the blank
				// canvas bitmap is recycled.
				if (mapBitmap == null) return false;

				if (mapBitmap != null && heatMapBitmap != null) {
					Canvas canvas = new Canvas(heatMapBitmap);
					try {
						visualizationMarkerSize = classifySize(mapBitmap);

						// Heat map render start
						canvas.drawColor(Color.WHITE);

						// The floor plan is drawn only when the underlying-map setting is 1;
						// otherwise the background stays white.
						if (AppState.INSTANCE.getSettings().getVisUnderlyingMap() == 1) {
							canvas.drawBitmap(mapBitmap, 0, 0, null);
						}

						Drawable drawable = Drawable.createFromPath(predictiveHeatMap.getPath());

						if (drawable != null) {
							drawable.setBounds(0, 0, mapBitmap.getWidth(), mapBitmap.getHeight());
							// Alpha 160 of 255, about 63% opaque, lets the floor plan show through
							// the coverage image.
							drawable.setAlpha(160);
							drawable.draw(canvas);
						}
					} catch (Exception e) {
						System.out.println("Exception exportHeatMapPng: " + e.getMessage());
						return false;
					}

					//predictive draw start
					try {
						// The wall-editor layout is captured at floor-plan size and composited on
						// top, and the capture is recycled straight away. Errors in this step are
						// printed and skipped, so the export continues.
						WallEditorView predictiveLayout = mapView.getPredictiveLayout();
						if (predictiveLayout != null) { // predictive screenshot
							Bitmap bmPredictiveLayout = FileUtils.captureView(predictiveLayout, mapBitmap.getWidth(), mapBitmap.getHeight());

							if (bmPredictiveLayout != null) {
								canvas.drawBitmap(bmPredictiveLayout, 0, 0, null);
							}
							if (bmPredictiveLayout != null && !bmPredictiveLayout.isRecycled())
								bmPredictiveLayout.recycle();
						}
					} catch (Exception e) {
						System.out.println("+++++ error export " + e.getMessage());
					}
					Paint tPaint2 = createLabelPaint(12f);
					// Markers and labels both come from the router marker list.
					drawMarkers(canvas, mapData, mapData.getMarkersRouter(), visualizationMarkerSize);

					// Labels are drawn only when the access-point titles setting is 1.
					if (AppState.INSTANCE.getSettings().getVisAPTitles() == 1) {
						drawLabels(canvas, mapData, mapData.getMarkersRouter(), visualizationMarkerSize);
					}
					drawWatermark(canvas);
				}
				// shareBitmap writes the composed bitmap and then recycles it.
				shareBitmap(mapData, heatMapBitmap);
			}
		} catch (OutOfMemoryError error) {
			// Allocating full-size bitmaps can exhaust memory; that case is reported as failure.
			error.printStackTrace();
			return false;
		} finally {
			// Each of these routers was off before the export, so it is turned off again.
			for (RouterInfo router : routers) {
				router.setEnabled(false, "exportImage");
			}

			if (heatMapBitmap != null) {
				heatMapBitmap.recycle();
			}
			if (mapBitmap != null) {
				mapBitmap.recycle();
			}
			fragment.setLoading(false, "exportHeatMapPng end");
		}
		return true;
	}

	/**
	 * Gathers the routers behind visible router-diagram markers (marker size above zero) that are
	 * currently disabled. Routers that are already enabled are left out, so the export does not
	 * switch them off afterwards.
	 */
	private List<RouterInfo> collectRouters(Map mapData) {
		List<RouterInfo> routers = new ArrayList<>();
		AppState vm = AppState.INSTANCE;
		MapViewFragment fragment = vm.getActivity().getMapViewFragment();
		for (Marker marker : mapData.getMarkersRouter()) {
			if (fragment.getMarkerSize(marker) > 0 && marker.getRouterView() instanceof RouterDiagramView) {
				RouterDiagramView routerIcon = (RouterDiagramView) marker.getRouterView();
				RouterInfo router = routerIcon.getRouter();
				if (!router.isEnabled()) {
					routers.add(router);
				}
			}
		}
		return routers;
	}

	/**
	 * A multi-neighbour router is drawn as a white-tinted icon with its neighbour count on it; a
	 * single-neighbour icon keeps its own colours. The cast relies on drawMarkers reaching only
	 * markers whose view passed getMarkerIconRes.
	 */
	@Override
	public void drawMarker (Marker marker, Drawable markerDrawable, Canvas canvas, int markerIconWidth, int x, int y) {
		Paint paintPredictive = new Paint();
		paintPredictive.setStyle(Paint.Style.FILL);
		paintPredictive.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintPredictive.setLinearText(true);
		paintPredictive.setSubpixelText(true);
		paintPredictive.setAntiAlias(true);
		paintPredictive.setTextAlign(Paint.Align.CENTER);
		paintPredictive.setColor(Color.parseColor("#00BFA5"));

		RouterDiagramView routerIcon = (RouterDiagramView) marker.getRouterView();
		String markerText = String.valueOf(routerIcon.getRouter().getNeighbors().size());

		Rect textBounds = new Rect();
		// The text is 40% of the icon width, e.g. a 50 px icon gives 20 px digits. Adding half the
		// measured glyph height to the baseline y centres the digits vertically on the icon.
		paintPredictive.setTextSize(markerIconWidth / 2.5f);
		paintPredictive.getTextBounds(markerText, 0, markerText.length(), textBounds);
		float textHeight = textBounds.height();

		float textY = y + textHeight / 2f;
		if (routerIcon.getRouter().getNeighbors().size() > 1) {
			markerDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
			markerDrawable.draw(canvas);
			canvas.drawText(markerText, x, textY, paintPredictive);
		} else {
			markerDrawable.draw(canvas);
		}
	}

	@Override
	protected int getMarkerIconRes(Marker marker, MarkerSize visualizationMarkerSize) {
		if (marker.isDoNotShow() || !(marker.getRouterView() instanceof RouterDiagramView)) return 0;
		RouterDiagramView routerIcon = (RouterDiagramView) marker.getRouterView();
		boolean singleNeighbor = routerIcon.getRouter().getNeighbors().size() == 1;

		MarkerSizeType markerSize = visualizationMarkerSize == MarkerSize.SMALL ? MarkerSizeType.SMALL : MarkerSizeType.MEDIUM;

		if (singleNeighbor) {
			return markerSize.getSingleIconRes();
		} else {
			return markerSize.getMultiIconRes();
		}
	}

	@Override
	protected String[] getLabelLines(Marker marker, MarkerSize visualizationMarkerSize) {
		if (marker.getRouterView() instanceof RouterDiagramView && getMarkerIconRes(marker, visualizationMarkerSize) > 0) {
			RouterDiagramView routerIcon = (RouterDiagramView) marker.getRouterView();
			if (routerIcon != null) {
				String[] lines;
				lines = routerIcon.getRouter().getSummary().split("\n");
				if (lines != null && lines.length == 1 && lines[0].trim().isEmpty()) return null;
				Arrays.sort(lines);
				return lines;
			}
		}
		return null;
	}

	@Override
	protected boolean shouldDrawMarker(Marker marker) {
		RouterDiagramView routerIcon = (RouterDiagramView) marker.getRouterView();
		boolean draw = routerIcon != null;

		if (routerIcon == null || routerIcon.getRouter().getSummary() == null || routerIcon.getRouter().getSummary().isEmpty()) {
			draw = false;
		}
		return draw;
	}
}
