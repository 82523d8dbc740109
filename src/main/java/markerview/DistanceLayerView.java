/*
 * Draws a distance measurement over the map: a line between two points in layer coordinates,
 * circles at each end, and a rounded label box holding text and a distance icon around a given
 * centre. setLine and setLabel store geometry and text and request a redraw, and onScale, called
 * as the map's scale listener, stores the current zoom factor. onDraw scales the canvas by that
 * factor and divides each size by it, so strokes, radii, text and icon keep the same on-screen
 * size at any zoom. The label box it draws is kept in screen pixels for MiddleMarkerSpacerView to
 * size itself from.
 */
package markerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapview.DistanceLayer;
import com.lansatec.netspot.menu.mapview.MapViewExtended;

public class DistanceLayerView extends View implements MapViewExtended.ScaleListener {

    /**
     * These colours are read once when the class is first loaded, so the activity from AppState
     * must already exist then, and later theme changes are not picked up.
     */
    private static final int LINE_COLOR = MiscUtils.getThemeColor(R.attr.distanceMarkerLineColor);
    private static final int TEXT_COLOR = Color.rgb(0, 0, 0);


    private static final int CIRCLE_COLOR = ContextCompat.getColor(AppState.INSTANCE.getActivity(), R.color.distance_circle_color_true);
    private static final int ENDPOINT_COLOR = ContextCompat.getColor(AppState.INSTANCE.getActivity(), R.color.distance_circle_color_false);

    private DistanceLayer layer;

    private Paint tickPaint = new Paint();
    private Paint linePaint;
    private Paint thinLinePaint = new Paint();
    private Paint secondaryLinePaint = new Paint();
    private Paint circleFillPaint;
    private Paint endpointPaint;
    private Paint textPaint;
    private Paint ringPaint;
    private Paint highlightPaint;
    private Paint outlinePaint;
    private String label;
    private RectF middleMarkerRect;
    private int markerType; // 1 - primary; 2 - secondary; 3 - only the line and the inner dots
    private boolean selected;
    /**
     * Each flag is set only by setLine with its own type (1 or 2); calls with the other types
     * leave it as it was.
     */
    private boolean firstHighlighted = false;
    private boolean secondHighlighted = false;
    /**
     * Recomputed at each draw from baseRadius and the current scale.
     */
    float ringRadius1, innerRadius1;
    float ringRadius2, innerRadius2;
    float endpointRadius;

    /**
     * Both are in pixels from the constructor: baseRadius is 15 dp and endpointSize is half of 100
     * dp, so 50 dp.
     */
    float baseRadius;
    float endpointSize;

    // [0],[1] primary marker; [2],[3] secondary marker; [4],[5] label centre
    private float[] coords = new float[6];
    private long startTime = System.nanoTime();

    private float lineWidth;
    private float scale;
    private float tickWidth;
    private float circleWidth;
    private float thinWidth;


    public DistanceLayerView(Context context, float scale, DistanceLayer layer) {

        super(context);


        setWillNotDraw(false);

        this.scale = scale;
        this.layer = layer;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to pixels for this display; at density 2, lineWidth becomes 2 px and
        // circleWidth 8 px.
        lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        tickWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        circleWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        thinWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);


        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setAntiAlias(true);

        endpointPaint = new Paint();
        endpointPaint.setStyle(Paint.Style.FILL);
        endpointPaint.setColor(ENDPOINT_COLOR);
        endpointPaint.setStrokeWidth(lineWidth);
        endpointPaint.setAntiAlias(true);

        circleFillPaint = new Paint();
        circleFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circleFillPaint.setColor(CIRCLE_COLOR);
        circleFillPaint.setStrokeWidth(lineWidth);
        circleFillPaint.setAntiAlias(true);

        ringPaint = new Paint();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(LINE_COLOR);
        ringPaint.setStrokeWidth(lineWidth);
        ringPaint.setAntiAlias(true);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        highlightPaint.setColor(LINE_COLOR);
        highlightPaint.setStrokeWidth(lineWidth);
        highlightPaint.setAntiAlias(true);

        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // At density 2, baseRadius is 30 px and endpointSize 100 px.
        baseRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
        endpointSize = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, dm)) / 2;


    }

    public void setLabel(String label, boolean isCopyable) {
        // The text passes through MiscUtils.normalizeSeparators before it is stored; the boolean
        // argument is not read.
        this.label = MiscUtils.normalizeSeparators(label);
        invalidate();
    }

    /**
     * Sets the line between the two markers and the label position, in layer coordinates.
     *
     * @param type 1 - enlarges the primary ring when not selected; 2 - the secondary ring; 3 - draws only the line and the inner dots
     * @param isSelected selection state
     * @param x1   primary marker x
     * @param y1   primary marker y
     * @param x2   secondary marker x
     * @param y2   secondary marker y
     * @param labelX label centre x
     * @param labelY label centre y
     */
    public void setLine(int type, boolean isSelected, float x1, float y1, float x2, float y2, float labelX, float labelY) {
        coords[0] = x1;
        coords[1] = y1;
        coords[2] = x2;
        coords[3] = y2;
        coords[4] = labelX;
        coords[5] = labelY;

        markerType = type;

        // Unselected type 1 enlarges the first ring and unselected type 2 the second; selecting
        // clears only the flag of the given type, and type 3 touches neither.
        if (markerType == 1) {
            firstHighlighted = !isSelected;
        } else if (markerType == 2) {
            secondHighlighted = !isSelected;
        }

        selected = isSelected;

        invalidate();
    }

    @Override
    public void onScale(float newScale) {
        this.scale = newScale;
        invalidate();
    }

    public DistanceLayer getDistanceLayer() {
        return layer;
    }

    /**
     * Euclidean length in layer units between the two endpoints; for example (0,0) to (3,4) gives
     * 5.
     */
    public float getLineBetweenMarkersLength() {
        double x = coords[0] - coords[2];
        double y = coords[1] - coords[3];
        return (float) Math.sqrt((x * x) + (y * y));
    }

    public RectF getMiddleMarkerRect() {
        return this.middleMarkerRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Holds the height of the letter "a", used later to centre the label text vertically.
        Rect textBounds = new Rect();
        float textWidthMainPaint = 0.0f;

        if (this.label != null) {
            // Measured at the full 18 dp size, so textWidthMainPaint is in screen pixels and is
            // divided by scale when the box is laid out.
            this.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));
            this.textPaint.getTextBounds("a", 0, 1, textBounds);

            textWidthMainPaint = textPaint.measureText(this.label);
        }


        // The icon drawable and its bitmap are built again on every draw.
        Drawable distImg = ContextCompat.getDrawable(AppState.INSTANCE.getActivity(), R.drawable.ic_map_distance);
        Bitmap distBitmap = MiscUtils.drawableToBitmap(distImg, 1);



        // Sizes are divided by the scale so they stay constant on screen
        canvas.scale(scale, scale);

        // At scale 2 a 2 px line width becomes 1 canvas unit, which the scaled canvas draws as 2
        // px again.
        float adjustedLineWidth = lineWidth / scale;
        float adjustedTickWidth = tickWidth / scale;
        float adjustedCircleWidth = circleWidth / scale;
        float adjustedThinWidth = thinWidth / scale;

        this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()) / scale);
        this.ringRadius1 = (baseRadius / scale);
        // Inner radii are taken from the base ring radius before highlighting, so the inner dot
        // stays at a third of 15 dp, 5 dp, even when its ring is enlarged.
        this.innerRadius1 = ringRadius1 / 3.0f;
        this.ringRadius2 = (baseRadius / scale);
        this.innerRadius2 = ringRadius2 / 3.0f;
        this.endpointRadius = (endpointSize / scale);


        // A highlighted ring is three times the base radius, 45 dp on screen instead of 15 dp.
        if (firstHighlighted) {
            ringRadius1 = (baseRadius / scale) * 3.0f;
        }
        if (secondHighlighted) {
            ringRadius2 = (baseRadius / scale) * 3.0f;
        }

        linePaint.setStrokeWidth(adjustedLineWidth);
        secondaryLinePaint.setStrokeWidth(adjustedCircleWidth);
        thinLinePaint.setStrokeWidth(adjustedThinWidth);
        tickPaint.setStrokeWidth(adjustedTickWidth);
        circleFillPaint.setStrokeWidth(adjustedLineWidth);
        ringPaint.setStrokeWidth(adjustedLineWidth);

        highlightPaint.setStrokeWidth(adjustedLineWidth);


        // Distance line between markers
        canvas.drawLine(coords[0], coords[1], coords[2], coords[3], linePaint);
        getLineBetweenMarkersLength();


        // Endpoint circles at both ends of the line
        if (markerType != 3) {
            // Drawing order sets the layering: the 50 dp endpoint circles go first, then each
            // filled ring with its outline, then the inner dot on top; type 3 leaves only the line
            // and the two inner dots.
            canvas.drawCircle(this.coords[0], this.coords[1], endpointRadius, endpointPaint);
        }
        if (markerType != 3) {
            canvas.drawCircle(this.coords[2], this.coords[3], endpointRadius, endpointPaint);
        }
        // Endpoint #1
        if (markerType != 3) {
            canvas.drawCircle(this.coords[0], this.coords[1], ringRadius1, circleFillPaint);
        }
        if (markerType != 3) {
            canvas.drawCircle(this.coords[0], this.coords[1], ringRadius1, ringPaint);
        }
        canvas.drawCircle(this.coords[0], this.coords[1], innerRadius1, highlightPaint);
        // Endpoint #2
        if (markerType != 3) {
            canvas.drawCircle(this.coords[2], this.coords[3], ringRadius2, circleFillPaint);
        }
        if (markerType != 3) {
            canvas.drawCircle(this.coords[2], this.coords[3], ringRadius2, ringPaint);
        }
        canvas.drawCircle(this.coords[2], this.coords[3], innerRadius2, highlightPaint);


        // The label box is drawn only for types 1 and 2 and only once a label has been set.
        if (markerType != 3 && this.label != null) {



            float rectRadius = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics())) / scale;

            float imageWidth = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()))/ scale;
            float boxHeight = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics())) /scale;
            // Width of the text plus one icon width, both in canvas units.
            float totalWidth = imageWidth + (textWidthMainPaint / scale);

            // The box is centred on the label point: 35 dp tall around labelY, and one icon width
            // wider than totalWidth on each side. With scale 1, density 1 and 100 px of text,
            // imageWidth is 15 and totalWidth 115, so the box runs from labelX-72.5 to
            // labelX+72.5.
            float left = this.coords[4] - totalWidth / 2.0f;
            float innerTop = this.coords[5] + boxHeight / 2.0f;
            float outerTop = innerTop - boxHeight;

            float outerRight = left + totalWidth + imageWidth;
            RectF rectf = new RectF(left - imageWidth, outerTop, outerRight, innerTop);

            // Multiplying by scale turns the box back into screen pixels; the zero terms change
            // nothing. It stays null until the first draw that shows a label.
            middleMarkerRect = new RectF(
                    (rectf.left - 0.0f)* scale,
                    (rectf.top - 0.0f) * scale,
                    (rectf.right + 0.0f) * scale,
                    (rectf.bottom + 0.0f) * scale);

            // The box is filled with highlightPaint, the same line colour used for the inner dots.
            canvas.drawRoundRect(rectf, rectRadius, rectRadius, highlightPaint);


            float textX = left;
            float textY = innerTop - boxHeight / 2.0f;

            // The baseline sits at the box's vertical centre plus half the height of "a" in canvas
            // units, so lowercase text appears centred.
            canvas.drawText(this.label, textX
                    , textY + textBounds.height() / scale / 2.0f,
                    this.textPaint);



            // Distance icon right of the text, centred vertically in the box
            float bitmapWidth = distBitmap.getWidth();
            float bitmapHeight = distBitmap.getHeight();
            android.graphics.Rect rectSrc = new android.graphics.Rect(0, 0, (int) bitmapWidth, (int) bitmapHeight);

            float bitmapTop = rectf.top + rectf.height() / 2.0f - bitmapHeight / scale / 2.0f;

            // The icon's left edge is rectf.left plus totalWidth, which equals where the text
            // ends; dividing by scale draws the bitmap at its own pixel size on screen.
            android.graphics.RectF rectDes = new android.graphics.RectF(rectf.left + totalWidth,
                    bitmapTop,
                    rectf.left + totalWidth + bitmapWidth / scale,
                    bitmapTop + bitmapHeight / scale);
            canvas.drawBitmap(distBitmap, rectSrc, rectDes, null);
        }
        super.onDraw(canvas);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
