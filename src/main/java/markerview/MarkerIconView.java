/*
 * Image view for one map marker, optionally tied to a router: it shows a default icon chosen from
 * the router's state, size- and band-dependent icons from updateIcon, or an animated icon, and
 * draws the router's neighbour count over it when there are two or more. iconDirty is set by each
 * icon change and cleared after each draw, so startActiveAnimation acts only once the latest
 * change is on screen. setVisualizationMode picks the count colour and a text size from the
 * current drawable's width, so it depends on the icon set before it. The relative coordinates are
 * only stored for callers.
 */
package markerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.predictive.RouterInfo;

import app.map.markers.MarkerSizeType;
import com.lansatec.netspot.wifi.band.WiFiBand;

import np.NPFog;

public class MarkerIconView extends AppCompatImageView {


    AnimatedMarkerView markerGrab;
    RouterInfo router;
    private boolean visualizationMode = false;
    private AnimatedVectorDrawable idleIcon;

    private AnimatedVectorDrawable selectedIcon;
    private AnimatedVectorDrawable activeIcon;
    private Paint countPaint = new Paint();

    private MarkerGson.Marker marker;

    private double relativeX;

    private double relativeY;

    // whether the icon needs redrawing
    private boolean iconDirty;

    private Drawable defaultIcon;
    Context context;

    public MarkerIconView(Context context, MarkerGson.Marker m, AnimatedMarkerView markerGrab, RouterInfo router) {
        super(context);

        this.context = context;
        this.markerGrab = markerGrab;

        // Three drawables are loaded from the same ID; of them only activeIcon is shown and
        // started in this class.
        int animatableId = NPFog.d(2131234530);
        this.idleIcon = (AnimatedVectorDrawable) context.getDrawable(animatableId);

        // Without a router one fixed icon is used; with a router the choice follows isActive at
        // construction time, and refreshRouterIcon recomputes it later.
        if (router == null) this.defaultIcon = context.getDrawable(NPFog.d(2131234528));
        else {
            if (router.isActive()) {
                this.defaultIcon = context.getDrawable(R.drawable.ic_router_active);
            } else {
                this.defaultIcon = context.getDrawable(NPFog.d(2131234509));
            }
        }

        this.selectedIcon = (AnimatedVectorDrawable) context.getDrawable(animatableId);
        this.activeIcon = (AnimatedVectorDrawable) context.getDrawable(animatableId);
        this.marker = m;

        this.router = router;

        // Setting the default icon marks the view dirty, so startActiveAnimation does nothing
        // until the first draw.
        showDefaultIcon();

        this.countPaint.setStyle(Paint.Style.FILL);

        this.countPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        this.countPaint.setLinearText(true);
        this.countPaint.setSubpixelText(true);
        this.countPaint.setAntiAlias(true);
        // Centre alignment makes the x passed to drawText the middle of the text.
        this.countPaint.setTextAlign(Paint.Align.CENTER);


    }

    /**
     * Only an animated drawable is stopped; static icons and an empty image are left as they are.
     */
    private void stopAnimation() {
        Drawable drawable = this.getDrawable();

        if (drawable instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable anim = (AnimatedVectorDrawable) drawable;
            anim.stop();
        }
    }

    public void updateIcon(MarkerGson.Marker m) {

        this.iconDirty = true;

        // A marker flagged as hidden leaves the view empty; no size or band icon is chosen.
        if (m.isDoNotShow()) {
            setImageDrawable(null);
            return;
        }

        boolean isStack = m.isStackIcon();

        MarkerSizeType sizeType =
                AppState.INSTANCE.getSettings().getMarkersSizeType();

        // SMALL and MEDIUM pick the single or multi icon regardless of band; any other size type
        // chooses by band, with WiFiBand.GHZ2 using that same pair, WiFiBand.GHZ5 the level pair,
        // and any other band, null included, the group pair.
        if (sizeType == MarkerSizeType.SMALL) {

            setImageResource(
                    isStack
                            ? sizeType.getMultiIconRes()
                            : sizeType.getSingleIconRes()
            );
            return;
        }

        if (sizeType == MarkerSizeType.MEDIUM) {

            setImageResource(
                    isStack
                            ? sizeType.getMultiIconRes()
                            : sizeType.getSingleIconRes()
            );
            return;
        }

        WiFiBand band = m.wifiBand;

        if (band == WiFiBand.GHZ2) {

            setImageResource(
                    isStack
                            ? sizeType.getMultiIconRes()
                            : sizeType.getSingleIconRes()
            );

        } else if (band == WiFiBand.GHZ5) {

            setImageResource(
                    isStack
                            ? sizeType.getMultiLevelRes()
                            : sizeType.getSingleLevelRes()
            );

        } else {

            setImageResource(
                    isStack
                            ? sizeType.getGroupMultiRes()
                            : sizeType.getGroupIconRes()
            );
        }
    }

    public void hideIcon() {

        this.iconDirty = true;
        setImageDrawable(null);
    }

    public void showDefaultIcon() {

        this.iconDirty = true;
        setImageDrawable(defaultIcon);
    }

    public void startActiveAnimation() {
        // After starting, the view is marked dirty again, so a second call before the next draw
        // does not restart the animation.
        if (!iconDirty) {
            stopAnimation();
            setImageDrawable(this.activeIcon);
            activeIcon.start();
            this.iconDirty = true;
        }
    }

    public MarkerGson.Marker getMarker() {
        return marker;
    }

    public AnimatedMarkerView getMarkerGrab() {
        return markerGrab;
    }

    public double getRelativeX() {
        return relativeX;
    }

    public double getRelativeY() {
        return relativeY;
    }

    public RouterInfo getRouter() {
        return router;
    }

    /**
     * Only the stored default icon changes; the image on screen updates at the next
     * showDefaultIcon or setMovableRouter(false).
     */
    public void refreshRouterIcon() {
        if (router != null) {
            this.defaultIcon = context.getDrawable(router.isActive() ? R.drawable.ic_router_active : NPFog.d(2131234509));
        }
    }

    /**
     * Draws the neighbour count over the icon when the router has more than one.
     *
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Cleared after the parent draws, which marks the current icon as shown and lets
        // startActiveAnimation run.
        this.iconDirty = false;



        if (router != null) {

            int neighbors = router.getNeighbors().size();

            // Counts of zero or one draw nothing; three neighbours draw "3" over the icon.
            if (neighbors > 1) {
                String counter = String.valueOf(neighbors);

                Rect bounds = new Rect();

                countPaint.getTextBounds(counter, 0, counter.length(), bounds);
                int text_height = bounds.height();
                // The baseline is the view's vertical centre plus half the text height, so the
                // digits sit centred in the icon.
                canvas.drawText(
                        counter,
                        getWidth() / 2f,
                        getHeight() / 2f + (text_height / 2f),
                        countPaint);
            }
        }

    }


    public void setMarkerGrab(AnimatedMarkerView markerGrab) {
        this.markerGrab = markerGrab;
    }

    /**
     * A movable router hides both the icon and the marker's router view; otherwise both come back
     * with the default icon. A marker without a router view only has its icon changed.
     */
    public void setMovableRouter(boolean isMovable) {

        this.iconDirty = true;
        setImageDrawable(isMovable ? null : this.defaultIcon);

        View neighborsView = getMarker().getRouterView();

        if (neighborsView != null)
            neighborsView.setVisibility(isMovable ? View.GONE : View.VISIBLE);
    }

    public void setRelativeX(double relativeX) {
        this.relativeX = relativeX;
    }

    public void setRelativeY(double relativeY) {
        this.relativeY = relativeY;
    }


    public void setVisualizationMode(boolean isVisualizationMode) {
        this.visualizationMode = isVisualizationMode;

        if (isVisualizationMode) {
            // Visualization mode uses a teal count, otherwise white.
            this.countPaint.setColor(Color.parseColor("#00BFA5"));
        } else {
            this.countPaint.setColor(Color.WHITE);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();

        int spSize;

        // Counter text size follows the icon width in dp
        if (getDrawable() != null) {
            // The drawable's intrinsic width is converted to dp and truncated; exact widths 28,
            // 34, and 36 or 40 map to 11, 13 and 16, any other width such as 30 gets 14, as does
            // an empty image.
            int width = (int) MiscUtils.pxToDp(getDrawable().getIntrinsicWidth());

            if (width == 28)
                spSize = 11;
            else if (width == 34)
                spSize = 13;
            else if (width == 36 || width == 40)
                spSize = 16;
            else
                spSize = 14;

        } else {
            spSize = 14;
        }
        // The size is applied in dp, not sp, so the count does not follow the system font scale.
        float pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spSize, dm);

        this.countPaint.setTextSize(pxSize);
    }
}
