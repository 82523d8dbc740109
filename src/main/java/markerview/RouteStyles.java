package markerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.core.map.gson.RouteGson;

import java.util.ArrayList;
import java.util.List;

import app.tiles.TileProjection;
import ovh.plrapps.mapview.MapView;

/**
 * The routes layer of the survey map: draws each visible route of the map (routes.json) and the
 * current path as polylines. Each route keeps its drawing data (RouteData: segment end points in
 * map pixels at scale 1, its paint and stroke width) attached to it, which the JPEG export reuses.
 * The stroke keeps its on-screen width whatever the map scale.
 */
public class RouteStyles extends View {

    /** Drawing data of one route: segments as x0,y0,x1,y1,... in map pixels at scale 1. */
    public static class RouteData {
        public float[] points;
        public Paint paint;
        public float strokeWidth;
    }

    private static final float DEFAULT_STROKE_DP = 3f;

    private Map map;
    private float scale = 1f;
    private boolean shouldDraw = true;
    private List pathPoints;
    private final Paint defaultPaint = new Paint();
    private final float defaultStrokeWidth;

    public RouteStyles(Context context) {
        super(context);
        setWillNotDraw(false);
        defaultStrokeWidth = DEFAULT_STROKE_DP * context.getResources().getDisplayMetrics().density;
        defaultPaint.setStyle(Paint.Style.STROKE);
        defaultPaint.setColor(Color.argb(160, 2, 122, 255));
        defaultPaint.setStrokeWidth(defaultStrokeWidth);
        defaultPaint.setAntiAlias(true);
        defaultPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMap(Map map) {
        this.map = map;
        invalidate();
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setShouldDraw(boolean shouldDraw) {
        this.shouldDraw = shouldDraw;
    }

    /** The path being walked now: stored markers (lon/lat in the map's relative coordinates). */
    public void setPathPoints(List pathPoints) {
        this.pathPoints = pathPoints;
        invalidate();
    }

    /** The map's routes, each with its RouteData attached (built here when missing). */
    public List<RouteGson.Route> getRouteList() {
        RouteGson routeGson = map != null ? map.getRouteGson() : null;
        if (routeGson == null || routeGson.routes == null) {
            return null;
        }
        TileProjection translater = getTranslater();
        for (RouteGson.Route route : routeGson.routes) {
            if (!(route.getData() instanceof RouteData) && translater != null) {
                RouteData data = new RouteData();
                data.points = toSegments(route.route_markers, translater);
                route.setData(data);
            }
        }
        return routeGson.routes;
    }

    private TileProjection getTranslater() {
        return getParent() instanceof MapView ? ((MapView) getParent()).getCoordinateTranslater() : null;
    }

    private static float[] toSegments(List markers, TileProjection translater) {
        List<MarkerGson.Marker> list = new ArrayList<>();
        if (markers != null) {
            for (Object o : markers) {
                if (o instanceof MarkerGson.Marker) {
                    list.add((MarkerGson.Marker) o);
                }
            }
        }
        if (list.size() < 2) {
            return new float[0];
        }
        float[] points = new float[(list.size() - 1) * 4];
        for (int i = 0; i < list.size() - 1; i++) {
            MarkerGson.Marker a = list.get(i), b = list.get(i + 1);
            points[i * 4] = translater.xToTileIndex(a.lon);
            points[i * 4 + 1] = translater.yToTileIndex(a.lat);
            points[i * 4 + 2] = translater.xToTileIndex(b.lon);
            points[i * 4 + 3] = translater.yToTileIndex(b.lat);
        }
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shouldDraw) {
            return;
        }
        canvas.save();
        canvas.scale(scale, scale);
        List<RouteGson.Route> routes = getRouteList();
        if (routes != null) {
            for (RouteGson.Route route : routes) {
                if (route.visible && route.getData() instanceof RouteData) {
                    RouteData data = (RouteData) route.getData();
                    if (data.paint == null) {
                        data.paint = new Paint(defaultPaint);
                        data.strokeWidth = defaultStrokeWidth;
                    }
                    data.paint.setStrokeWidth(data.strokeWidth / scale);
                    canvas.drawLines(data.points, data.paint);
                }
            }
        }
        TileProjection translater = getTranslater();
        if (pathPoints != null && translater != null) {
            defaultPaint.setStrokeWidth(defaultStrokeWidth / scale);
            canvas.drawLines(toSegments(pathPoints, translater), defaultPaint);
        }
        canvas.restore();
    }
}
