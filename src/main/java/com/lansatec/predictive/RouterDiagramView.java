/*
 * Draws one router's marker as an image view. While the router is active and the host is not yet
 * loaded, it draws three rings around the view center: full circles, or for strength 1 a 90-degree
 * segment with a needle and dot aimed by the router's stored angle. Below the marker it draws a
 * sorted multi-line caption and shifts it down until its screen-space box clears the boxes other
 * routers registered in the shared wall editor view. A long press starts a drag. Moves become
 * offsetX/offsetY, which onDraw turns into a bearing and writes back as the router's angle.
 * Releasing ends the drag and triggers the editor's wall hit test.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Each instance serves a single RouterInfo and reads host state through the PlanHost passed in at
 * construction: first run, loaded, editing, ready, modified and density scale.
 */
public class RouterDiagramView extends androidx.appcompat.widget.AppCompatImageView implements View.OnTouchListener {

    private RouterInfo router;

    private PredictiveLoader.PlanHost listener;

    /**
     * Shared editor view taken from the host's loader. It stores every router's caption boxes and
     * runs the wall hit test when a drag ends.
     */
    WallEditorView diagram;

    private String routerName;

    private Paint fontPaint = new Paint();

    private Paint titlePaint = new Paint();

    private Context context;

    private PredictiveLoader host;

    private Paint warningPaint = new Paint();

    /**
     * Double.MAX_VALUE means no drag point has been recorded. onDraw derives a new angle only when
     * both offsets differ from it, and nothing in this class resets them, so after the first drag
     * every draw re-aims the segment at the last drag point.
     */
    double offsetX = Double.MAX_VALUE;

    double offsetY = Double.MAX_VALUE;

    private boolean fullMode;

    /**
     * Needle and side-edge length in dp, converted with dpToPx wherever it is used.
     */
    final float arrowLength = 19f;

    Paint ringPaint = new Paint(), dotPaint = new Paint(), tickPaint = new Paint(), needlePaint = new Paint();

    /**
     * Ring radii in dp, converted to pixels on each draw. The outer value is also what
     * getRadiusDiagram reports in pixels.
     */
    final float innerRadius = 26f, middleRadius = 37f, outerRadius = 49f;

    String captionText = "";

    /**
     * Reads the loader and its plan view from the listener right away, so listener.getLoader()
     * must return a loader. It then builds every paint and the long-press detector once, and
     * onDraw reuses them on each frame.
     */
    public RouterDiagramView(Context context, RouterInfo router, boolean fullMode,
                             PredictiveLoader.PlanHost listener) {
        super(context);
        this.context = context;
        this.router = router;
        this.listener = listener;
        this.host = listener.getLoader();
        this.routerName = router.getName();
        this.diagram = listener.getLoader().getPlanView();
        if (fullMode)
            enableLargeMode();
        else
            disableLargeMode();

        // Ring and dot share one color. Tick and needle strokes are 1.5dp wide against the ring's
        // 1dp, which onDraw uses to outline the rings.
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(AppUtils.dpToPx(this.context, 1f));
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(this.context.getColor(ResourceIds.ringColor));

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(AppUtils.dpToPx(this.context, 1.5f));
        tickPaint.setAntiAlias(true);
        tickPaint.setColor(this.context.getColor(ResourceIds.tickColor));

        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(AppUtils.dpToPx(this.context, 1.5f));
        needlePaint.setAntiAlias(true);
        needlePaint.setColor(this.context.getColor(ResourceIds.needleColor));


        dotPaint.setColor(this.context.getColor(ResourceIds.ringColor));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);


        fontPaint.setStyle(Paint.Style.FILL);
        fontPaint.setColor(Color.WHITE);
        fontPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        fontPaint.setLinearText(true);
        fontPaint.setSubpixelText(true);
        fontPaint.setAntiAlias(true);
        fontPaint.setTextAlign(Paint.Align.CENTER);
        // Sizes go through applyDimension with COMPLEX_UNIT_DIP, so captions scale with screen
        // density but not with the system font-scale setting.
        fontPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, this.getResources().getDisplayMetrics()));

        titlePaint.setStyle(Paint.Style.FILL);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setLinearText(true);
        titlePaint.setSubpixelText(true);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics()));

        warningPaint.setStyle(Paint.Style.STROKE);
        warningPaint.setColor(Color.RED);
        // Gives the white caption text a black shadow of radius 3px, offset half a pixel right and
        // down.
        fontPaint.setShadowLayer(3, 0.5f, 0.5f, Color.BLACK);

        touchRadius = AppUtils.dpToPx(context, 36);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // A drag is refused while the host is editing, is not ready, or reports
                // modifications. Otherwise dragging is set, and onTouchEvent starts turning moves
                // into offsets.
                if (listener.isEditing() || !listener.isReady() || listener.isModified())
                    return;
                dragging = true;
                // FLAG_IGNORE_GLOBAL_SETTING plays the long-press haptic even when haptic feedback
                // is switched off in system settings.
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        });
    }

    /**
     * Set by the long-press callback and cleared by finishTouch. While it is false, onTouchEvent
     * returns before the move and up handling.
     */
    boolean dragging = false;

    /**
     * Set only by onTouch and cleared by finishTouch. Events that reach onTouchEvent without it
     * stop right after the ACTION_DOWN registration step.
     */
    boolean touchActive = false;

    private float touchRadius;

    GestureDetector gestureDetector;

    Vibrator vibrator;

    private float dpToPx(float dp) {
        return AppUtils.dpToPx(context, dp);
    }

    /**
     * Finds the caption box in screen coordinates, pushes it below any overlapping caption of
     * another router, and records it in the diagram. Returns the total downward shift in pixels,
     * which callers add to the first baseline; the result is 0 when no overlap was found.
     */
    private int layoutCaption(int x, int y, int cellHeight, String[] lines, float centerX, Canvas canvas) {
        int index = 0;
        final Rect rect = new Rect();
        int lineBottom = y;
        int width = 0;
        while (index < lines.length) {
            String string = lines[index];
            // Measures into the shared textBounds field, so after the loop it holds the bounds of
            // the last line, and the box top and bottom below use that height. Callers pass split
            // results, which always contain at least one element.
            fontPaint.getTextBounds(string, 0, string.length(), textBounds);
            width = Math.max(width, textBounds.width());
            // lineBottom ends one cell per line below y. For example, y 300, three lines and a
            // 42px cell give 426.
            lineBottom += cellHeight;
            index++;
        }
        // The box starts one glyph height above the first baseline and is centered on centerX with
        // the width of the widest line.
        rect.top = y - textBounds.height();
        rect.left = (int) (centerX - (width) / 2.0f);
        rect.right = rect.left + width;
        rect.bottom = lineBottom - textBounds.height();
        int oldTop = rect.top;

        int[] _location = {0, 0};
        // Converting to screen coordinates lets boxes from separate router views, each with its
        // own origin, be compared in one space.
        this.getLocationOnScreen(_location);

        int height = rect.height();
        rect.left += _location[0];
        rect.top += _location[1];

        rect.right = rect.left + width;
        rect.bottom = rect.top + height;

        boolean overlaps = false;
        int offset = 0, bottom = 0;

        // All routers' boxes live in the shared diagram, so each view avoids only the captions
        // that were registered before it lays out.
        ArrayList<CaptionRect> existing = this.diagram.getCaptionRectArray();

        // Move the caption down until it no longer overlaps captions of other routers
        if (existing != null && existing.size() > 0) {
            while (true) {
                overlaps = false;
                for (int i = 0; i < existing.size(); i++) {
                    // Entries with this router's name, compared case-insensitively, are skipped.
                    // This also skips the boxes this view added on its own earlier draws.
                    if (router.getName().equalsIgnoreCase(existing.get(i).getRouterName()))
                        continue;
                    if (rectsOverlap(rect, existing.get(i).getBounds())) {
                        overlaps = true;

                        // bottom is the distance from this box's top to the other box's bottom.
                        // For example, top 200 against bottom 230 gives 30.
                        bottom = existing.get(i).getBounds().bottom - rect.top;

                        break;
                    }
                }
                if (!overlaps)
                    break;
                // The extra pixel is needed because rectsOverlap counts touching edges as overlap.
                // With top equal to the other bottom, the same box would match again and the loop
                // would never end. In the example the new top is 231.
                offset = bottom + 1;
                height = rect.height();
                rect.top += offset;
                rect.bottom = rect.top + height;
            }
        }

        Rect rectOrig = new Rect();

        // Converts back to view-local coordinates only to measure how far the box moved in total.
        height = rect.height();
        width = rect.width();
        rectOrig.left = rect.left - _location[0];
        rectOrig.top = rect.top - _location[1];
        rectOrig.right = rectOrig.left + width;
        rectOrig.bottom = rectOrig.top + height;

        if (offset != 0) {
            // offset holds only the last step, so the total is recomputed from the original top.
            // Steps of 31 and then 12 return 43.
            offset = rectOrig.top - oldTop;
        }

        // The screen-space box, not the local one, is stored so that later views compare against
        // it in the same space.
        diagram.addCaptionRect(new CaptionRect(router.getName(), rect));

        return offset;
    }

    /**
     * Returns TRUE if two rectangles overlap
     */
    static boolean rectsOverlap(Rect r1, Rect r2) {

        // Edges are inclusive, so boxes sharing a border row overlap. For example, r1.bottom 100
        // against r2.top 100 returns true.
        return (r1.left <= r2.right
                && r2.left <= r1.right
                && r1.bottom >= r2.top
                && r2.bottom >= r1.top);
    }

    /**
     * True when the point lies within 28.5dp (twice 14.25) of the view center, measured as a
     * straight-line distance.
     */
    private boolean isWithinCenter(int x, int y) {
        final double distance = Math.sqrt(Math.pow(x - getWidth() / 2f, 2)
                + Math.pow(y - getHeight() / 2f, 2));
        if (distance <= dpToPx(14.25f * 2f))
            return true;
        return false;
    }

    /**
     * Maps the touch into diagram units: it adds the host's toDp(0) and toPixels(0) results to the
     * event coordinates and divides by the diagram scale. It then takes the router's diagram
     * position minus that point.
     */
    private void setSegmentOffset(MotionEvent event) {
        final Point3 centerDp = new Point3((event.getX() + listener.toDp(0)) / diagram.getScale(),
                (event.getY() + listener.toPixels(0)) / diagram.getScale());

        final double userX = router.getDiagramX() - centerDp.getX();
        final double userY = router.getDiagramY() - centerDp.getY();

        final float x = getWidth() / 2f;
        final float y = getHeight() / 2f;
        // The stored point is the view center minus that difference. onDraw measures the bearing
        // from the ring center toward it, and invalidate schedules that redraw.
        offsetX = x - userX;
        offsetY = y - userY;
        invalidate();
    }

    /**
     * Places the loaded-state caption 12px plus three quarters of the host's density scale below
     * centerY, then adds the layoutCaption shift. For example, centerY 100 and density scale 2
     * give 113.5 before any shift. Returns {x, first baseline y}.
     */
    private float[] computeCaptionPosition(float centerX, float centerY, String[] captionLines, float captionLineHeight) {
        final float textBoxY = centerY + listener.getDensityScale() * 0.75f + 12f;
        return new float[]{centerX, textBoxY + layoutCaption(0, (int) textBoxY, (int) captionLineHeight, captionLines,
                centerX, null)};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn, not even the caption, unless the host reports its first run and the
        // router is not enabled.
        if (!listener.isFirstRun() || router.isEnabled())
            return;

        // Rings are drawn only while the router is active and the host has not loaded. The radii
        // are converted from dp here on every draw.
        if (router.isActive() && !listener.isLoaded()) {
            float radius[] = {
                    dpToPx(innerRadius),
                    dpToPx(middleRadius),
                    dpToPx(outerRadius),
            };
            Point3 origin = new Point3(getWidth() / 2f, getHeight() / 2);
            // Strength 1 draws a 90-degree segment with a needle. Any other strength draws all
            // three rings as full circles.
            if (router.getStrength() == 1) {

                // Draw the segment of the three rings
                RectF outerRect = new RectF(origin.getFloatX() - radius[2], origin.getFloatY() - radius[2],
                        origin.getFloatX() + radius[2], origin.getFloatY() + radius[2]);
                RectF middleRect = new RectF(origin.getFloatX() - radius[1], origin.getFloatY() - radius[1],
                        origin.getFloatX() + radius[1], origin.getFloatY() + radius[1]);
                RectF innerRect = new RectF(origin.getFloatX() - radius[0], origin.getFloatY() - radius[0],
                        origin.getFloatX() + radius[0], origin.getFloatY() + radius[0]);

                // The stored angle is in radians, and the arc is centered 90 degrees before it.
                // For example, angle π/2 gives start -45, so the arc spans -45 to 45 degrees and
                // is centered on the +x axis.
                float startAngle = (float) Math.toDegrees(router.getAngle()) - 135f, sweepAngle = 90f;

                // Once a drag point exists, the arc is re-centered on the bearing toward it and
                // the router's angle is updated to match. Bearing 90 degrees gives start 45 and
                // angle_ 180, stored as π, which the line above maps back to start 45.
                if (offsetX != Double.MAX_VALUE && offsetY != Double.MAX_VALUE) {
                    final double angle = GeometryUtils.bearing(
                            origin,
                            new Point3(offsetX, offsetY));
                    // Adding 360 before the modulo keeps moderately negative bearings positive.
                    // For example, bearing -90 gives 225.
                    startAngle = ((float) Math.toDegrees(angle) - 45f + 360f) % 360f;
                    float angle_ = startAngle + 90 + 45;
                    // Only values above 360 wrap. Start 225 gives exactly 360, which is stored as
                    // 2π.
                    if (angle_ > 360)
                        angle_ -= 360;
                    router.setAngle((float) Math.toRadians(angle_));
                }

                // Initialize the anticlockwise arrow angle
                double arrowAngle = Math.toRadians(startAngle + 45f);
                // endX/endY is the point on the outer ring at the middle of the arc, where the
                // needle ends and the dot is drawn.
                float endX = outerRect.centerX() + (float) (Math.cos(arrowAngle) * radius[2]),
                        endY = outerRect.centerY() + (float) (radius[2] * Math.sin(arrowAngle));

                // Calculate the position of the end point on the inner circle where the fixed-length anticlockwise arrow starts
                final double arrowDistance = dpToPx(arrowLength) / GeometryUtils
                        .distance(endX, endY, innerRect.centerX(), innerRect.centerY());
                // arrowDistance is the arrow length divided by the end point's distance from the
                // center. Scaling the end's offset by it puts the needle's other end on the same
                // ray, about 19/49 of the way out at the dp values.
                float arrowStartX = (float) (innerRect.centerX() + (endX - innerRect.centerX()) * arrowDistance), arrowStartY = (float) (innerRect.centerY() + arrowDistance * (endY - innerRect.centerY()));
                canvas.drawLine(endX, endY, arrowStartX, arrowStartY, needlePaint);

                // Half the side of the square outer box, which equals the outer radius. It is used
                // for the two arc end points below.
                float arcRadius = Math.min(outerRect.width(), outerRect.height()) / 2f;
                // Each arc is drawn first with the wider tickPaint and then with the narrower
                // ringPaint on top, so the tick color shows as a thin outline. The straight edges
                // below repeat this order.
                canvas.drawArc(innerRect, startAngle, sweepAngle, false, tickPaint);
                canvas.drawArc(middleRect, startAngle, sweepAngle, false, tickPaint);
                canvas.drawArc(outerRect, startAngle, sweepAngle, false, tickPaint);
                canvas.drawArc(innerRect, startAngle, sweepAngle, false, ringPaint);
                canvas.drawArc(middleRect, startAngle, sweepAngle, false, ringPaint);
                canvas.drawArc(outerRect, startAngle, sweepAngle, false, ringPaint);
                // Draw the dot at the end of the arrow
                canvas.drawCircle(endX, endY, dpToPx(5), dotPaint);

                double startRadians = (float) Math.toRadians(startAngle),
                        endRadians = (float) (Math.toRadians(startAngle + sweepAngle));
                // startX/Y and the reassigned endX/Y are the two ends of the outer arc, where the
                // segment's straight side edges meet it.
                float startX = outerRect.centerX() + (float) (arcRadius * Math.cos(startRadians)),
                        startY = outerRect.centerY() + (float) (arcRadius * Math.sin(startRadians));
                endX = outerRect.centerX() + (float) (arcRadius * Math.cos(endRadians));
                endY = outerRect.centerY() + (float) (arcRadius * Math.sin(endRadians));
                final float distance1 = (float) GeometryUtils
                        .distanceBetween(origin, new Point3(startX, startY)),
                        length = dpToPx(arrowLength);
                // When the outer radius exceeds the arrow length (49dp against 19dp at equal
                // scaling), the edges run from arrowLength off the center out to the arc ends.
                // Otherwise they start a quarter of the way out.
                if (distance1 > length) {
                    final float scale1 = length / distance1;
                    float start1X = origin.getFloatX() + (startX - origin.getFloatX()) * scale1,
                            start1Y = origin.getFloatY() + (startY - origin.getFloatY()) * scale1;
                    canvas.drawLine(start1X, start1Y, startX, startY, tickPaint);
                    canvas.drawLine(start1X, start1Y, startX, startY, ringPaint);

                    // The second edge uses the same scale
                    float start2X = (endX - origin.getFloatX()) * scale1 + origin.getFloatX(),
                            start2Y = origin.getFloatY() + scale1 * (endY - origin.getFloatY());
                    canvas.drawLine(start2X, start2Y, endX, endY, tickPaint);
                    canvas.drawLine(start2X, start2Y, endX, endY, ringPaint);

                } else {
                    // The midpoint of a midpoint lies a quarter of the way from the center to the
                    // arc end.
                    Point3 startMidPoint = GeometryUtils
                            .midpoint(origin, new Point3(startX, startY));
                    Point3 midPoint = GeometryUtils
                            .midpoint(origin, startMidPoint);
                    canvas.drawLine(midPoint.getFloatX(), midPoint
                            .getFloatY(), startX, startY, tickPaint);
                    canvas.drawLine(midPoint.getFloatX(), midPoint
                            .getFloatY(), startX, startY, ringPaint);

                    Point3 endMidPoint = GeometryUtils
                            .midpoint(origin, new Point3(endX, endY));
                    Point3 midPoint2 = GeometryUtils
                            .midpoint(origin, endMidPoint);
                    canvas.drawLine(midPoint2.getFloatX(), midPoint2
                            .getFloatY(), endX, endY, tickPaint);
                    canvas.drawLine(midPoint2.getFloatX(), midPoint2
                            .getFloatY(), endX, endY, ringPaint);

                }
            } else {
                // The full rings use the same wide-then-narrow double stroke as the segment arcs.
                float cx = getWidth() / 2f, cy = getHeight() / 2f;
                canvas.drawCircle(cx, cy, radius[0], tickPaint);
                canvas.drawCircle(cx, cy, radius[1], tickPaint);
                canvas.drawCircle(cx, cy, radius[2], tickPaint);
                canvas.drawCircle(cx, cy, radius[0], ringPaint);
                canvas.drawCircle(cx, cy, radius[1], ringPaint);
                canvas.drawCircle(cx, cy, radius[2], ringPaint);

            }
        }

        // The caption is drawn whenever a name is set and the density scale is not -1, independent
        // of whether rings were drawn above.
        if (routerName != null && fontPaint != null && listener.getDensityScale() != -1) {
            if (!listener.isLoaded()) {
                // Lines are sorted in String natural order, where uppercase sorts before
                // lowercase, so the display order can differ from the stored text.
                String[] captionLines = router.getDescription().split("\n");
                java.util.Arrays.sort(captionLines);

                // Caption position and line height in pixels
                final float centerX = canvas.getWidth() / 2f;
                // 76.5 is added in raw pixels, not dp, placing the caption below the view center.
                final float centerY = canvas.getHeight() / 2f + 76.5f;

                final float captionLineHeight = AppUtils.dpToPx(context, 14f);

                // The first baseline sits 12px below that point, plus any shift layoutCaption
                // applied to clear other routers' captions.
                float textBoxY = centerY + 12f + layoutCaption(0, (int) (centerY + 12f),
                        (int) captionLineHeight, captionLines, canvas.getWidth() / 2f, canvas);

                // Draw caption lines, starting at the calculated y position and incrementing by the line height
                for (String line : captionLines) {
                    canvas.drawText(line, centerX, textBoxY, fontPaint);
                    textBoxY += captionLineHeight;
                }
            } else {
                // In the loaded state the summary replaces the description. It is positioned
                // closer to the center by computeCaptionPosition.
                String[] captionLines = router.getSummary().split("\n");
                java.util.Arrays.sort(captionLines);

                // Caption position and line height in pixels
                final float centerX = canvas.getWidth() / 2f;
                final float centerY = canvas.getHeight() / 2f;
                final float captionLineHeight = AppUtils.dpToPx(context, 14f);

                final float[] textBoxY = computeCaptionPosition(centerX, centerY, captionLines,
                        captionLineHeight);

                // Draw caption lines, starting at the calculated y position and incrementing by the line height
                for (String line : captionLines) {
                    canvas.drawText(line, textBoxY[0], textBoxY[1], fontPaint);
                    textBoxY[1] += captionLineHeight; // Move to the next line position
                }
            }
        }
    }

    /**
     * Returns a copy, so callers can change size or color without altering the paint this view
     * draws captions with.
     */
    public Paint getFontPaint() {
        Paint fontPaintCopy = new Paint(fontPaint);
        return fontPaintCopy;
    }

    public RouterData.Model getModelRouter() {
        return router.getModel();
    }

    /**
     * Outer ring radius in pixels.
     */
    public float getRadiusDiagram() {
        return AppUtils.dpToPx(context, outerRadius);
    }

    public RouterInfo getRouter() {
        return router;
    }

    public void disableLargeMode() {
        this.fullMode = false;
    }

    public void enableLargeMode() {
        this.fullMode = true;
        this.setImageDrawable(icon);
    }

    private Drawable icon = null;

    public void refresh() {
        invalidate();
    }

    /**
     * Marks that touches are routed through this listener, then handles them in onTouchEvent.
     * Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchActive = true;
        onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An enabled router, a non-null files path on the host, or strength 0 each stop touch
        // handling before any state changes.
        if (router != null && router.isEnabled())
            return false;

        if (listener.getFilesPath() != null)
            return false;

        if (router.getStrength() == 0)
            return false;

        // Touches near the center do not move the segment
        if (event.getActionMasked() != MotionEvent.ACTION_UP
                && isWithinCenter((int) event.getX(), (int) event.getY())) {
            return false;
        }
        // ACTION_DOWN hands this view to the host through setTouchListener before the touchActive
        // check, so registration happens even when touchActive is still false.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.setTouchListener(this, this);
        }
        if (!touchActive)
            return false;

        // Events the detector reports as handled stop here. The long press itself is delivered
        // through the detector callback, which sets dragging.
        if (gestureDetector.onTouchEvent(event))
            return false;

        // Until a long press sets dragging, moves and releases are ignored.
        if (!dragging)
            return false;

        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                setSegmentOffset(event);
                break;

            // A second finger ends the drag, as do ACTION_UP and any other action such as
            // ACTION_CANCEL.
            case MotionEvent.ACTION_POINTER_DOWN:
                finishTouch();
                break;
            case MotionEvent.ACTION_UP:
                finishTouch();
                break;
            default:
                finishTouch();
                break;
        }

        // Every path returns false, so this view never claims the gesture through normal dispatch.
        return false;
    }

    /**
     * Resets both touch flags and the host's selection, then asks the diagram to hit-test this
     * router against the host's grid rows.
     */
    private void finishTouch() {
        dragging = false;
        listener.clearSelection();
        touchActive = false;
        diagram.hitTestWall(router, host.getGridRows());
    }

    /**
     * Scratch bounds reused by layoutCaption for each text measurement, also read after its loop.
     */
    Rect textBounds = new Rect();

}
