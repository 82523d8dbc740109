/*
 * Draws a distance measurement overlay: a line between two markers, rings around both ends, and a
 * rounded label showing the distance text with an arrow icon. Callers push geometry through
 * updateLine and text through updateCurrentDistance. Both invalidate, and onDraw renders from the
 * stored mLine array and tap flags. The canvas is scaled by mScale, so every pixel size is divided
 * by mScale to keep a constant size on screen; onScaleChanged updates the scale. The label's
 * bounds, converted back to view pixels, are exposed through getMiddleMarkerRect.
 */
package com.lansatec.netspot.menu.mapview.components;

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

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.menu.mapview.DistanceLayer;
import com.lansatec.netspot.menu.mapview.MapViewExtended;

public class DistanceView extends View implements MapViewExtended.ScaleChangeListener {

    /**
     * These colors are resolved once when the class loads; the two transparent ones read
     * AppState's activity, so it must exist before the first DistanceView is created.
     */
    private static final int DEFAULT_STROKE_COLOR = MiscUtils.getThemeColor(R.attr.colorCalibrationMarkers);
    private static final int DEFAULT_TEXT_COLOR = Color.rgb(0, 0, 0);
    private static final int DEFAULT_STROKE_COLOR_LIGTH_TRANSPARENT = ContextCompat.getColor(AppState.INSTANCE.getActivity(), R.color.colorCalibrationMarkersTransparent);
    private static final int DEFAULT_STROKE_COLOR_LIGTH_TRANSPARENT_AREA = ContextCompat.getColor(AppState.INSTANCE.getActivity(), R.color.colorCalibrationMarkersTransparentArea);
    /**
     * Base ring radius in dp; onDraw derives the large, tapped and small radii from its pixel
     * value.
     */
    private static final int DEFAULT_CIRCLE_RADIUS_DP = 15;
    private static final int DEFAULT_STROKE_WIDTH_DP = 1;

    private static final int DEFAULT_STROKE_WIDTH_DP_LIGTH = 4;
    private static final int DEFAULT_STROKE_WIDTH_DP_DARK = 1;
    private static final int DEFAULT_STROKE_WIDTH_DP_WHITE = 1;

    private Paint mPaint = new Paint();
    private Paint mPaintLigth = new Paint();
    private Paint mPaintDark = new Paint();
    private Paint mPaintWhiteLong = new Paint();

    private Paint mPaintBackground = new Paint();
    private Paint mPaintBackgroundArea = new Paint();
    private Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

    private Paint mPaintBackgroundStroke = new Paint();
    private Paint mPaintBackgroundWhite = new Paint();
    private Paint mPaintBackgroundTest = new Paint();

    private long startTime = System.nanoTime();

    /**
     * Recomputed on every draw from the initial radii and the current scale; the _small values are
     * a third of the normal ring.
     */
    float circleRadiusPx1;
    float circleRadiusPx1_small;
    float circleRadiusPx2;
    float circleRadiusPx2_small;
    /**
     * Radius of the translucent area around each end, taken from a 100 dp diameter, so 50 dp on
     * screen.
     */
    float circleRadiusBackground;
    float circleRadiusPxInitial;
    float circleRadiusBackgroundInitial;
    private float mScale;
    private float mStrokeWidth;
    private float mStrokeWidthWhite;
    private float mStrokeWidthLigth;
    private float mStrokeWidthDark;
    /**
     * Layout: [0],[1] start marker, [2],[3] end marker, [4],[5] the point the distance label is
     * centered on.
     */
    private float[] mLine = new float[6];
    private String mCurrentDistance;
    private RectF mMiddleMarkerRect;
    private DistanceLayer mDistanceLayer;
    /**
     * Values 1 and 2 pick which end's tap flag updateLine sets; value 3 makes onDraw show only the
     * line and the small dots.
     */
    private int mCurrentClickedMarker;
    private boolean mActionUP;
    private boolean markerFirstTapped = false;
    private boolean markerSecondTapped = false;

    /**
     * Stroke widths and radii are converted from dp to pixels once here; onDraw divides them by
     * the current scale.
     */
    public DistanceView(Context context, float scale, DistanceLayer distanceLayer) {
        super(context);
        this.setWillNotDraw(false);
        mScale = scale;
        mDistanceLayer = distanceLayer;

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_STROKE_WIDTH_DP, displayMetrics);
        mStrokeWidthWhite = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_STROKE_WIDTH_DP_WHITE, displayMetrics);
        mStrokeWidthLigth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_STROKE_WIDTH_DP_LIGTH, displayMetrics);
        mStrokeWidthDark = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_STROKE_WIDTH_DP_DARK, displayMetrics);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(DEFAULT_STROKE_COLOR);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setAntiAlias(true);

        mPaintBackgroundArea.setStyle(Paint.Style.FILL);
        mPaintBackgroundArea.setColor(DEFAULT_STROKE_COLOR_LIGTH_TRANSPARENT_AREA);
        mPaintBackgroundArea.setStrokeWidth(mStrokeWidth);
        mPaintBackgroundArea.setAntiAlias(true);

        //background
        mPaintBackground.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBackground.setColor(DEFAULT_STROKE_COLOR_LIGTH_TRANSPARENT);
        mPaintBackground.setStrokeWidth(mStrokeWidth);
        mPaintBackground.setAntiAlias(true);

        //background-stroke
        mPaintBackgroundStroke.setStyle(Paint.Style.STROKE);
        mPaintBackgroundStroke.setColor(DEFAULT_STROKE_COLOR);
        mPaintBackgroundStroke.setStrokeWidth(mStrokeWidth);
        mPaintBackgroundStroke.setAntiAlias(true);

        //background-white
        mPaintBackgroundWhite.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBackgroundWhite.setColor(DEFAULT_STROKE_COLOR);
        mPaintBackgroundWhite.setStrokeWidth(mStrokeWidth);
        mPaintBackgroundWhite.setAntiAlias(true);

        mPaintBackgroundTest.setStyle(Paint.Style.STROKE);

        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setColor(DEFAULT_TEXT_COLOR);
        fontPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // For example, at a display density of 2 this is 30 px, and the background radius below is
        // 100 px.
        circleRadiusPxInitial = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_CIRCLE_RADIUS_DP, displayMetrics);
        circleRadiusBackgroundInitial = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                100, displayMetrics) / 2;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public DistanceLayer getDistanceLayer() {
        return mDistanceLayer;
    }

    public RectF getMiddleMarkerRect() {
        return mMiddleMarkerRect;
    }

    /**
     * Separators are normalized before storing, and the view is invalidated so the new text is
     * drawn.
     */
    public void updateCurrentDistance(String currentDistance, boolean forceCurrent) {
        mCurrentDistance = MiscUtils.normalizeSeparators(currentDistance);

        this.invalidate();
    }

    /**
     * actionUP false marks the given end as tapped, which triples its ring in onDraw; actionUP
     * true clears it. Marker values other than 1 and 2 leave both flags unchanged.
     */
    public void updateLine(int currentClickedMarker, boolean actionUP, float markerStartX, float markerStartY, float markerEndX, float markerEndY, float screenX, float screenY) {
        mLine[0] = markerStartX;
        mLine[1] = markerStartY;

        mLine[2] = markerEndX;
        mLine[3] = markerEndY;


        mLine[4] = screenX;
        mLine[5] = screenY;

        mCurrentClickedMarker = currentClickedMarker;

        switch (mCurrentClickedMarker) {
            case 1:
                markerFirstTapped = actionUP ? false : true;
                break;
            case 2:
                markerSecondTapped = actionUP ? false : true;
                break;
        }

        mActionUP = actionUP;

        this.invalidate();
    }

    public float gerCurrentScale() {
        return mScale;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // The height of a single glyph measured here is used later to center the text vertically.
        // The text width is measured at the unscaled 18 dp size and divided by mScale afterwards.
        Rect bounds = new Rect();
        float widthText = 0;
        if (mCurrentDistance != null) {
            fontPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    18, this.getResources().getDisplayMetrics()));
            String someRandomText = "a";
            fontPaint.getTextBounds(someRandomText, 0, someRandomText.length(), bounds);
            widthText = fontPaint.measureText(mCurrentDistance);
        }
        // The arrow icon is turned into a bitmap on every draw at its own pixel size.
        Drawable drawableIcon = ContextCompat.getDrawable(AppState.INSTANCE.getActivity(), R.drawable.ic_baseline_keyboard_arrow_right_black_24);
        Bitmap rightIcon = MiscUtils.drawableToBitmap(drawableIcon, 1f);
        // From here on coordinates are in canvas units. For example, a 2 px stroke at mScale 2
        // becomes 1 unit, which is drawn as 2 px again.
        canvas.scale(mScale, mScale);

        float strokeWidth = mStrokeWidth / mScale;
        float strokeWidthWhite = mStrokeWidthWhite / mScale;
        float strokeWidthLigth = mStrokeWidthLigth / mScale;
        float strokeWidthDark = mStrokeWidthDark / mScale;

        //фонтчик
        fontPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        fontPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                18, this.getResources().getDisplayMetrics()) / mScale);

        //маркеры между точками
        circleRadiusPx1 = circleRadiusPxInitial / mScale;
        circleRadiusPx1_small = circleRadiusPxInitial / mScale / 3;

        circleRadiusPx2 = circleRadiusPxInitial / mScale;
        circleRadiusPx2_small = circleRadiusPxInitial / mScale / 3;

        circleRadiusBackground = circleRadiusBackgroundInitial / mScale;

        // A tapped end's ring grows threefold; with a 15 dp base that is 45 dp on screen.
        if (markerFirstTapped) {
            circleRadiusPx1 = circleRadiusPxInitial / mScale * 3;
        }
        if (markerSecondTapped) {
            circleRadiusPx2 = circleRadiusPxInitial / mScale * 3;
        }

        mPaint.setStrokeWidth(strokeWidth);
        mPaintLigth.setStrokeWidth(strokeWidthLigth);
        mPaintDark.setStrokeWidth(strokeWidthDark);
        mPaintWhiteLong.setStrokeWidth(strokeWidthWhite);


        mPaintBackground.setStrokeWidth(strokeWidth);
        mPaintBackgroundStroke.setStrokeWidth(strokeWidth);
        mPaintBackgroundWhite.setStrokeWidth(strokeWidth);

        canvas.drawLine(mLine[0], mLine[1], mLine[2], mLine[3], mPaint);

        getLineBetweenMarkersLength();

        // Marker value 3 hides the area fill, the rings and the label; only the line and the two
        // small dots remain.
        if (mCurrentClickedMarker != 3) {
            canvas.drawCircle(mLine[0], mLine[1], circleRadiusBackground, mPaintBackgroundArea);
        }

        if (mCurrentClickedMarker != 3) {
            canvas.drawCircle(mLine[2], mLine[3], circleRadiusBackground, mPaintBackgroundArea);
        }

        if (mCurrentClickedMarker != 3) {
            canvas.drawCircle(mLine[0], mLine[1], circleRadiusPx1, mPaintBackground);
        }
        if (mCurrentClickedMarker != 3) {
            canvas.drawCircle(mLine[0], mLine[1], circleRadiusPx1, mPaintBackgroundStroke);
        }
        // The small dot is drawn on every pass, whatever the marker value.
        canvas.drawCircle(mLine[0], mLine[1], circleRadiusPx1_small, mPaintBackgroundWhite);

        if (mCurrentClickedMarker != 3) {
            canvas.drawCircle(mLine[2], mLine[3], circleRadiusPx2, mPaintBackground);
        }
        if (mCurrentClickedMarker != 3) {
            canvas.drawCircle(mLine[2], mLine[3], circleRadiusPx2, mPaintBackgroundStroke);
        }
        canvas.drawCircle(mLine[2], mLine[3], circleRadiusPx2_small, mPaintBackgroundWhite);

        if (mCurrentClickedMarker != 3) {
            if (mCurrentDistance != null) {
                float paddingHorizontal = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        22, this.getResources().getDisplayMetrics()) / mScale;
                float paddingHorizontalForVertical = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        15, this.getResources().getDisplayMetrics()) / mScale;
                float paddingVertical = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        35, this.getResources().getDisplayMetrics()) / mScale;
                // The width is now in canvas units and includes one 15 dp padding. For example,
                // 120 px of text at mScale 2 gives 60 units plus the padding.
                widthText = widthText / mScale + paddingHorizontalForVertical;
                // The label box is centered on mLine[4], with 15 dp padding on each side. It spans
                // 35 dp in height, from half of that above mLine[5] to half below.
                float startX = mLine[4] - widthText / 2;
                float startY = mLine[5];
                RectF rectF = new RectF(startX - paddingHorizontalForVertical,
                        startY + paddingVertical / 2 - paddingVertical,
                        startX + widthText + paddingHorizontalForVertical,
                        startY + paddingVertical / 2);

                // The box is scaled back by mScale into view pixels, so callers can compare it
                // with touch coordinates on the unscaled view.
                mMiddleMarkerRect = new RectF((rectF.left - 0) * mScale,
                        (rectF.top - 0) * mScale,
                        (rectF.right + 0) * mScale,
                        (rectF.bottom + 0) * mScale);

                // The corners are rounded with a 22 dp radius, which is larger than half of the 35
                // dp height.
                canvas.drawRoundRect(rectF, paddingHorizontal, paddingHorizontal, mPaintBackgroundWhite);
                float deltaTextHeight = (float) bounds.height() / mScale;
                // The paddingVertical terms cancel out, so the baseline sits half a glyph height
                // below mLine[5], which centers the text on that line.
                canvas.drawText(mCurrentDistance, startX, startY + paddingVertical
                        / 2 - paddingVertical / 2 + deltaTextHeight / 2, fontPaint);

                float widthB = rightIcon.getWidth();
                float heightB = rightIcon.getHeight();

                //рисуем стрелку на белом прямоугольнике
                Rect src = new Rect(0, 0, (int)widthB, (int)heightB);
                // The offset centers the icon vertically in the box, using the icon's height
                // reduced by the scale.
                float deltaRect = rectF.height() / 2 - heightB / mScale / 2;


                // The icon starts where the text ends, because rectF.left plus widthText includes
                // the left padding. The full bitmap is shrunk by mScale so it keeps its pixel size
                // on screen.
                canvas.drawBitmap(rightIcon, src, new RectF(rectF.left + widthText, rectF.top + deltaRect, rectF.left + widthText + widthB / mScale, rectF.top + deltaRect + heightB / mScale), null);
            }
        }

        super.onDraw(canvas);
    }


    @Override
    public void onScaleChanged(float newScale) {
        // Only the scale is stored; onDraw rebuilds every size from it on the next draw.
        mScale = newScale;
        invalidate();
    }

    /**
     * Euclidean distance between the two markers in the units stored in mLine; for example, ends
     * at (0,0) and (3,4) give 5.
     */
    public float getLineBetweenMarkersLength() {
        float markerStartX = mLine[0];
        float markerStartY = mLine[1];

        float markerEndX = mLine[2];
        float markerEndY = mLine[3];
        double deltaX = markerStartX - markerEndX;
        double deltaY = markerStartY - markerEndY;
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        return distance;
    }
}
