/*
 * Renders the current survey map to a bitmap and shares it. The zone image from the app directory
 * gets heatmap.png drawn over it, and the heat map is then redrawn inside the map's visualization
 * outline. Optional route lines, marker icons, access point markers with SSID labels and a
 * watermark follow, each governed by the visualization settings in AppState. export returns false
 * when the map view is not visible, the base image cannot be loaded, drawing the overlay throws,
 * or memory runs out, and once inside its try block it clears the fragment's loading state on
 * exit.
 */
package app.pelnemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.gson.RouteGson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.lansatec.netspot.util.FileUtils;
import app.map.markers.AccessPoint;
import app.map.markers.MarkerSizeType;
import app.map.markers.MarkerVisibilityType;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapview.MapViewExtended;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import markerview.RouteStyles;

import np.NPFog;

public class HeatMapExporter extends MarkerRenderer {

    HeatMapExporter(Context context) {
        super(ModuleType.MODULE_SURVEY.getLabel(), context);
    }

    // Names starting with "[" are sorted after all others
    public static int compareBracketFirst(String a, String b) {
        // When both or neither name starts with "[", plain String.compareTo decides, so ("b", "a")
        // is positive and ("[a]", "z") returns +1.
        boolean ab = a.startsWith("[");
        boolean bb = b.startsWith("[");
        if (ab && !bb) return +1;
        if (!ab && bb) return -1;
        return a.compareTo(b);
    }

    @Override
    public boolean export(Map mapData, MapViewExtended mapView) {

        // This check sits before the try, so returning here leaves the loading state untouched.
        MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
        if (mapViewFragment == null || !mapViewFragment.isVisible()) {
            return false;
        }

        try {

            // Read heat map file
            File heatmapFile = new File(MapLoader.DEFAULT_APP_DIR_PATH + "heatmap.png");
            // For a map named Office with zone Floor1 the base image is the app directory followed
            // by Office/Maps/Floor1.png.
            File mapFile = new File(MapLoader.DEFAULT_APP_DIR_PATH + mapData.getName() + File.separator + "Maps" + File.separator + mapData.getZoneName() + ".png");

            // When either file is missing nothing is drawn or shared, yet export still returns
            // true.
            if (heatmapFile.exists() && mapFile.exists()) {
                Bitmap bitmapBase = null;
                Canvas canvas;
                MarkerSize markerSize = MarkerSize.SMALL;

                bitmapBase = FileUtils.loadBitmap(mapFile.getPath());
                if (bitmapBase == null) return false;
                if (bitmapBase != null) {

                    try {
                        // The canvas writes straight into bitmapBase, so the loaded bitmap must be
                        // mutable; an immutable one makes the Canvas constructor throw, which the
                        // catch turns into false.
                        canvas = new Canvas(bitmapBase);
                        markerSize = classifySize(bitmapBase);

                        // draw heatmap on top
                        Drawable drawable = Drawable.createFromPath(heatmapFile.getPath());
                        drawable.setBounds(0, 0, bitmapBase.getWidth(), bitmapBase.getHeight());
                        // Alpha 160 of 255 leaves the base image showing through the overlay at
                        // roughly 37 percent.
                        drawable.setAlpha(160);
                        drawable.draw(canvas);

                    } catch (Exception ex) {
                        System.out.println("Exception exportHeatMapPng: " + ex.getMessage());
                        return false;
                    }

                    // draw heatmap
                    Path mapMaskPath = mapData.getVisualizationOuterPath();
                    if (mapMaskPath != null) {
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                        Bitmap heatmap = FileUtils.loadBitmap(heatmapFile.getPath());

                        // Only the width is compared; a mismatch rescales to the map's pixel size,
                        // e.g. a 400 px wide heat map on an 800 x 600 map becomes 800 x 600.
                        if (heatmap.getWidth() != mapData.getWidthPx()) {
                            heatmap = Bitmap.createScaledBitmap(heatmap, mapData.getWidthPx(), mapData.getHeightPx(), true);
                        }

                        BitmapShader shader = new BitmapShader(heatmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
                        paint.setFilterBitmap(true);
                        paint.setShader(shader);

                        float w = (float) mapData.getWidthPx();
                        float h = (float) mapData.getHeightPx();

                        Path boundaryPath = new Path();
                        boundaryPath.moveTo(0, 0);
                        boundaryPath.lineTo(w, 0);
                        boundaryPath.lineTo(w, h);
                        boundaryPath.lineTo(0, h);
                        boundaryPath.lineTo(0, 0);
                        boundaryPath.close();

                        // Everything drawn after this is limited to the map's pixel rectangle.
                        canvas.clipPath(boundaryPath);

                        // With no underlying map the rectangle is filled white, covering both the
                        // base image and the overlay drawn above.
                        if (AppState.INSTANCE.getSettings().getVisUnderlyingMap() == 0) {
                            canvas.drawColor(Color.WHITE);
                        }

                        // clip out
                        canvas.save();
                        canvas.clipOutPath(mapMaskPath);

                        if (AppState.INSTANCE.getSettings().getVisGreyOut() == 1) {
                            canvas.drawColor(MiscUtils.getThemeColor(R.attr.attrGreyOut));
                        }
                        canvas.restore();

                        // The shader paints the heat map's own pixels inside the outline without
                        // the 160 alpha of the first overlay, after which that heat bitmap is
                        // freed.
                        canvas.drawPath(mapMaskPath, paint); // map
                        heatmap.recycle();
                    }

                    final List<MarkerGson.Marker> markers = mapData.getMarkers();
                    // draw path
                    if (AppState.INSTANCE.getSettings().getVisPath() == 1) {
                        // Create a Paint object to style the lines
                        Paint paint = new Paint();
                        paint.setStyle(Paint.Style.STROKE); // Draw only the outline

                        paint.setColor(Color.argb(160, 2, 122, 255));
                        paint.setStrokeWidth(2); // Set the stroke width

                        List<RouteGson.Route> routeList = mapView.getPathView().getRouteList();

                        if (routeList != null) {
                            for (RouteGson.Route route : routeList) {
                                if (route.visible) {
                                    if (route.getData() instanceof RouteStyles.RouteData) {
                                        RouteStyles.RouteData data = (RouteStyles.RouteData) route.getData();

                                        // Routes without a paint get this shared paint, and every
                                        // drawn route's stroke is set to 2; both changes stay in
                                        // the route data held by the path view.
                                        if (data.paint == null) {
                                            data.paint = paint;
                                            data.paint.setAntiAlias(true);

                                            data.strokeWidth = paint.getStrokeWidth();
                                        }

                                        data.paint.setStrokeWidth(paint.getStrokeWidth());
                                        // Draw the route segments
                                        canvas.drawLines(data.points, data.paint);
                                    }
                                }
                            }
                        }
                    }

                    // draw markers
                    if (markers != null && !markers.isEmpty()) {
                        // Plain marker icons follow the visibility setting, but the access point
                        // markers and optional labels below are drawn whenever the marker list is
                        // non-empty.
                        if (AppState.INSTANCE.getSettings().getMarkersVisibleType() != MarkerVisibilityType.NONE) {
                            Drawable markerDrawable = context.getDrawable(NPFog.d(R.drawable.marker));

                            for (MarkerGson.Marker marker : markers) {
                                int x, y;
                                // lon and lat are fractions of the map size: lon 0.25 on an 800 px
                                // wide map gives x 200, and the icon fills a 16 px square centred
                                // there.
                                x = (int) (mapData.getWidthPx() * marker.lon);
                                y = (int) (mapData.getHeightPx() * marker.lat);

                                int size = 8;
                                markerDrawable.setBounds(x - size, y - size, x + size, y + size);
                                markerDrawable.draw(canvas);
                            }
                        }

                        drawMarkers(canvas, mapData, mapData.getMarkersAP(), markerSize);
                        if (AppState.INSTANCE.getSettings().getVisAPTitles() == 1) {
                            drawLabels(canvas, mapData, mapData.getMarkersAP(), markerSize);
                        }
                    }

                    drawWatermark(canvas);

                }

                // bitmapBase is recycled right after shareBitmap returns and cannot be drawn or
                // read afterwards.
                shareBitmap(mapData, bitmapBase);
                bitmapBase.recycle();
            }
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            return false;
        } finally {
            mapViewFragment.setLoading(false, "exportHeatMapPng end");
        }

        return true;
    }

    /**
     * Label lines are the sorted SSIDs of every sample sharing the position of the first sample
     * whose BSSID contains the marker's BSSID; hidden markers or an empty sample list give no
     * lines. For example, if that sample sits at (3, 5) and two other samples share (3, 5), three
     * SSIDs are returned.
     */
    @Override
    protected String[] getLabelLines(MarkerGson.Marker marker, MarkerSize markerSize) {

        final int iconRes = getMarkerIconRes(marker, markerSize);
        final List<String> ssids = new ArrayList<>();
        final List<String> result;

        // Both start at -1 and keep that value when no sample's BSSID contains the marker's.
        double posX = -1.0f;
        double poxY = -1.0f;

        if (iconRes <= 0) {
            result = new ArrayList<>();
        } else {
            List<AccessPoint> list = AppState.INSTANCE.getActivity().getMapViewFragment().getSampleList();

            if (list == null || list.isEmpty()) {
                result = new ArrayList<>();
            } else {
                // position of the first sample that contains the marker's BSSID
                for (AccessPoint item : list) {
                    if (item.getBssid().contains(marker.BSSID)) {
                        posX = item.getPosX();
                        poxY = item.getPosY();
                        break;
                    }
                }

                for (AccessPoint item : list) {
                    if (posX == item.getPosX() && poxY == item.getPosY()) {
                        ssids.add(item.getSsid());
                    }
                }

                result = (List<String>) ssids.stream().sorted(new StringComparator()).collect(Collectors.toList());
            }
        }

        return result.toArray(new String[0]);
    }

    /**
     * Returns 0 for markers flagged do-not-show; otherwise SMALL maps to the small icon set and
     * every other size to the medium one, with stacked markers using the multi icon.
     */
    @Override
    protected int getMarkerIconRes(MarkerGson.Marker marker, MarkerSize markerSize) {
        if (marker.isDoNotShow()) {
            return 0;
        }

        final boolean isComposite = marker.isStackIcon();

        MarkerSizeType markerSizeType;
        if (markerSize == MarkerSize.SMALL) {
            markerSizeType = MarkerSizeType.SMALL;
        } else {
            markerSizeType = MarkerSizeType.MEDIUM;
        }

        return !isComposite ? markerSizeType.getSingleIconRes() : markerSizeType.getMultiIconRes();
    }
}
