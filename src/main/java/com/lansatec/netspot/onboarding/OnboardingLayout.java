/*
 * Draws an onboarding overlay above the activity and positions a hint popup beside the control
 * being introduced. Each draw picks the first control that is shown on screen, marked active and
 * set to 1 in settings. It darkens the whole view except a rounded cutout around that control,
 * then moves the hint next to the cutout. While the hint is visible, touches outside the cutout
 * are consumed, and a press inside it closes the hint and passes through. The hint and the last
 * positioned rectangle are kept in fields that both drawing and touch handling read.
 */
package com.lansatec.netspot.onboarding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import java.util.ArrayList;

public class OnboardingLayout extends FrameLayout implements View.OnTouchListener {
    /**
     * Last highlight rectangle, in this view's coordinates, for which the hint was positioned.
     * onTouch hit-tests against it, and updateHint compares against it to skip repositioning when
     * the target has not moved.
     */
    Rect oldRect = new Rect();
    /**
     * Resolved lazily from the activity on first draw, because the activity may not have the hint
     * yet when this view is built.
     */
    OnboardingHint tempOnboardingHint = null;
    long counter = 0;
    boolean debug = false;
    private ArrayList<OnboardingControl> controls = new ArrayList<>();
    /**
     * Green 1dp outline, used only to draw the debug frame and horizontal midline.
     */
    Paint paintBackground = new Paint();

    public OnboardingLayout(@NonNull Context context) {
        super(context);
        init();
        // Registers this view as its own touch listener so onTouch can filter touches while a hint
        // is up.
        super.setOnTouchListener(this);
    }

    private void init() {
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
        initControls();
        paintBackground.setColor(Color.GREEN);
        paintBackground.setStyle(Paint.Style.STROKE);
        paintBackground.setStrokeWidth(MiscUtils.dpToPx(1));
    }

    /**
     * One control is built per enum constant, in declaration order. That order decides priority,
     * because drawOnboarding highlights the first eligible control.
     */
    public void initControls() {
        controls.clear();
        for (OnboardingArray name : OnboardingArray.values()) {
            OnboardingControl control = new OnboardingControl(name);
            controls.add(control);
        }
    }

    /**
     * Only invalidates; the control lookup and repositioning all happen in the next onDraw.
     */
    public void refresh(String functionName) {
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        drawOnboarding(canvas);
        if (debug) {
            Rect r = new Rect(0, 0, this.getWidth(), this.getHeight());
            canvas.drawRect(r, paintBackground);
            canvas.drawLine(0, this.getHeight() / 2, this.getWidth(), this.getHeight() / 2, paintBackground);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (debug) return false;
        if ((tempOnboardingHint != null) && (tempOnboardingHint.getVisibility() == View.VISIBLE)) {
            // Only ACTION_DOWN inside the cutout closes the hint, and it still returns false so
            // the highlighted control receives the press.
            if (oldRect.contains((int) event.getX(), (int) event.getY())
                    && (event.getAction() == MotionEvent.ACTION_DOWN)) {
                tempOnboardingHint.close();
                return false;
            } else return true;
        }
        return false;
    }

    private void drawOnboarding(Canvas canvas) {
        MapViewFragment mapVF = AppState.INSTANCE.getActivity().getMapViewFragment();
        if (mapVF == null) return;
        Map map = mapVF.getScanSession();
        // Survey and demo projects, or no open map, never show onboarding; the hint is hidden and
        // the status bar colour restored.
        if (map == null || map.isSurvey() || map.isDemoProject()) {
            if ((tempOnboardingHint != null) && (tempOnboardingHint.getVisibility() != View.GONE)) {
                AppState.INSTANCE.getActivity().setStatusBarColorForOnboarding(false);
                tempOnboardingHint.setVisibility(View.GONE);
            }
            return;
        }

        if (tempOnboardingHint == null) {
            tempOnboardingHint = AppState.INSTANCE.getActivity().getOnboardingHint();
        }
        // If the activity still has no hint, nothing is drawn and the next frame retries.
        if (tempOnboardingHint == null) return;

        if ((!AppState.INSTANCE.getActivity().isOnboardingEnabled())
                || (AppState.INSTANCE.getSettings().getOnboarding() == 0)) {
            if (tempOnboardingHint.getVisibility() != View.GONE) {
                AppState.INSTANCE.getActivity().setStatusBarColorForOnboarding(false);
                tempOnboardingHint.setVisibility(View.GONE);
            }
            return;
        } else {
            // This local rect shadows the field. The field takes its value only in updateHint,
            // after the hint has been measured.
            Rect oldRect = new Rect();
            OnboardingControl onboardingControl = null;
            for (OnboardingControl control : controls) {
                View activeView = AppState.INSTANCE.getActivity().getOnbordedControl(control.getControlId());
                // A control qualifies only if its view exists and is shown, it is active, and its
                // settings state is exactly 1. The loop stops at the first match and stores that
                // view's screen-global bounds.
                if ((activeView != null) && (activeView.isShown()) && (control.isActive()) && (AppState.INSTANCE.getSettings().getOnboardingControlState(control.getSetting()) == 1)) {
                    onboardingControl = control;
                    activeView.getGlobalVisibleRect(oldRect);
                    break;
                }
            }
            tempOnboardingHint.setControl(onboardingControl);
            if (onboardingControl == null) {
                if (tempOnboardingHint.getVisibility() != View.GONE) {
                    AppState.INSTANCE.getActivity().setStatusBarColorForOnboarding(false);
                    tempOnboardingHint.setVisibility(View.GONE);
                }
                return;
            }
            tempOnboardingHint.setVisibility(View.VISIBLE);
            Paint paint = new Paint();
            paint.setColor(MiscUtils.getThemeColor(R.attr.colorMapDarkOverlay));
            int[] loc = new int[2];
            this.getLocationOnScreen(loc);
            // Подгоняем параметры координат элемента, который выделяем онбордингом
            if (AppState.INSTANCE.getActivity().navigationBarPosition != MainActivity.NavigationBarPosition.LEFT) {
                loc[0] = 0;
            }
            int padding = (int) MiscUtils.dpToPx(6);
            int oldWidth = oldRect.width();
            int oldHeight = oldRect.height();

            int activityOffsetX = this.getLeft();
            int activityOffsetY = this.getTop();

            // Converts global bounds to this view's coordinates and grows them by the padding on
            // each side. Example: global left 100, top 300, size 80x40, loc (0,200), padding 18px,
            // getLeft 0 gives left 82, right 198, top 82, bottom 158.
            oldRect.left = oldRect.left - loc[0] - padding - activityOffsetX;
            oldRect.right = oldRect.left + oldWidth + padding * 2;
            oldRect.top = oldRect.top - loc[1] - padding;
            oldRect.bottom = oldRect.top + oldHeight + padding * 2;

            // The outer rectangle is traced clockwise on screen and the rounded rect is added CCW.
            // With the default winding fill, the opposite directions leave the rounded rect
            // unfilled, producing the cutout.
            Path backgroundPath = new Path();
            backgroundPath.moveTo(0, 0);
            backgroundPath.lineTo(this.getWidth(), 0);
            backgroundPath.lineTo(this.getWidth(), this.getHeight());
            backgroundPath.lineTo(0, this.getHeight());
            backgroundPath.lineTo(0, 0);

            Path clipPath = new Path();
            float radius = MiscUtils.dpToPx(35);
            clipPath.addRoundRect(new RectF(oldRect), radius, radius, Path.Direction.CCW);
            backgroundPath.addPath(clipPath);

            canvas.drawPath(backgroundPath, paint);
            AppState.INSTANCE.getActivity().setStatusBarColorForOnboarding(true);
            updateHint(oldRect, onboardingControl, activityOffsetX, activityOffsetY);
        }
    }

    private void updateHint(Rect oldRect, OnboardingControl onboardingControl, int activityOffsetX, int activityOffsetY) {
        // While the collapsing toolbar changes state, the hint keeps its current position.
        if (AppState.INSTANCE.getActivity().isCollapsedToolbarNowChangeState()) {
            return;
        }
        // An equal rectangle means the hint is already placed for this target, so layout work is
        // skipped.
        if ((tempOnboardingHint == null) || (oldRect.equals(this.oldRect))) return;
        LinearLayout onboarding_window = tempOnboardingHint.findViewById(R.id.onboarding_window);
        TextView onboarding_title = tempOnboardingHint.findViewById(R.id.onboarding_title);
        LinearLayout onboarding_bottom_divider = tempOnboardingHint.findViewById(R.id.onboarding_bottom_divider);
        LinearLayout onboarding_top_divider = tempOnboardingHint.findViewById(R.id.onboarding_top_divider);
        LinearLayout onboarding_left_divider = tempOnboardingHint.findViewById(R.id.onboarding_left_divider);
        LinearLayout onboarding_center = tempOnboardingHint.findViewById(R.id.onboarding_center);
        if ((onboarding_window == null) || (onboarding_title == null) || (onboarding_bottom_divider == null) || (onboarding_center == null) || (onboarding_top_divider == null)) {
            return;
        }
        float onboarding_window_width = onboarding_window.getWidth();
        float onboarding_window_height = onboarding_window.getHeight();
        // A zero size means the hint window has not been measured yet. Returning before
        // this.oldRect is set makes the next draw try again.
        if (((int) onboarding_window_width == 0) || ((int) onboarding_window_height == 0)) {
            return;
        }
        this.oldRect = oldRect;
        // If the target's top is closer to the edge than the window is tall, the hint goes below
        // it. Example: window height 120, target top 82 puts it at bottom plus 3dp; otherwise it
        // sits 3dp above the target.
        boolean isTopOrientation = oldRect.top < onboarding_window_height;
        float onboarding_window_top = (isTopOrientation) ? oldRect.bottom + MiscUtils.dpToPx(3) : oldRect.top - onboarding_window_height - MiscUtils.dpToPx(3);
        float onboarding_window_left_on_top = (onboardingControl.name == OnboardingArray.PREDICTIVE_OPTIONS) ? MiscUtils.dpToPx(30) : 0f;
        boolean isLeftOrientation = false;
        // Centres the window horizontally on the target. Example: left 82, width 116, window 300
        // gives 82 + 58 - 150 = -10. PREDICTIVE_OPTIONS is then shifted 30dp right.
        float onboarding_window_lef = oldRect.left + (oldRect.width() / 2f) - (onboarding_window_width / 2f) + onboarding_window_left_on_top;
        // The add-router hint ignores the target position. On a landscape phone (not Chromebook,
        // not tablet mode) it sits right of centre with a left arrow; otherwise it sits just below
        // the vertical centre with a top arrow.
        if (onboardingControl.name == OnboardingArray.PREDICTIVE_ADD_ROUTER) {
            int orientation = MiscUtils.getOrientation();
            float widthWithTopArrow = MiscUtils.dpToPx(3);
            boolean isLandOrientationOnPhone = (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    && (!AppState.INSTANCE.getActivity().isChromebook())
                    && (!AppState.INSTANCE.getActivity().isTabletMode());
            isLeftOrientation = isLandOrientationOnPhone;
            if (isLandOrientationOnPhone) {
                isTopOrientation = false;
                onboarding_window_top = this.getHeight() / 2f - MiscUtils.dpToPx(82);
                onboarding_window_lef = this.getWidth() / 2 + MiscUtils.dpToPx(20);
            } else {
                isTopOrientation = true;
                onboarding_window_top = this.getHeight() / 2f + widthWithTopArrow;
            }
        }
        // Adds back the view's top and left offsets, which were removed earlier, so the hint is
        // placed in the parent's coordinates.
        tempOnboardingHint.setCustomTopAndLeft(onboarding_window_top + activityOffsetY, onboarding_window_lef + activityOffsetX);
        // Top orientation takes a top-arrow background, with the left-aligned arrow variant for
        // PREDICTIVE_OPTIONS. Otherwise a left arrow is used if isLeftOrientation is set, and a
        // down arrow if not.
        onboarding_window.setBackground(
                (isTopOrientation) ? (
                        onboardingControl.name == OnboardingArray.PREDICTIVE_OPTIONS) ?
                        AppState.INSTANCE.getActivity().getDrawable(R.drawable.continue_onboarding_background_top_arrow_left) :
                        AppState.INSTANCE.getActivity().getDrawable(R.drawable.continue_onboarding_background_top_arrow) :
                        (isLeftOrientation) ?
                                AppState.INSTANCE.getActivity().getDrawable(R.drawable.continue_onboarding_background_left_arrow) :
                                AppState.INSTANCE.getActivity().getDrawable(R.drawable.continue_onboarding_background_down_arrow)
        );
        if (isTopOrientation) {
            onboarding_top_divider.setVisibility(View.GONE);
            onboarding_bottom_divider.setVisibility(View.VISIBLE);
        } else {
            onboarding_bottom_divider.setVisibility(View.GONE);
            onboarding_top_divider.setVisibility(View.VISIBLE);
        }
        // Left orientation overrides the previous choice and shows all three dividers.
        if (isLeftOrientation) {
            onboarding_top_divider.setVisibility(View.VISIBLE);
            onboarding_bottom_divider.setVisibility(View.VISIBLE);
            onboarding_left_divider.setVisibility(View.VISIBLE);
        } else {
            onboarding_left_divider.setVisibility(View.GONE);
        }
        onboarding_title.setText(String.valueOf(getResources().getText(onboardingControl.getTextResource())));
    }

    /**
     * Each constant holds a hint text resource, the view id of the control to highlight (kept in
     * the field called name), and a string resource used as its settings key.
     */
    public enum OnboardingArray {
        PREDICTIVE_OPTIONS(R.string.onbording_predictive_options, R.id.predictive_object_onboarding, R.string.onboarding_predictive_options_key),
        PREDICTIVE_ADD_ROUTER(R.string.onbording_survey_scan, R.id.footer_scan, R.string.onboarding_predictive_add_router_key),
        PREDICTIVE_OBJECTS(R.string.onbording_predictive_objects, R.id.large_bottom_predictive, R.string.onboarding_predictive_objects_key);

        int textResource;
        int name;
        int setting;

        OnboardingArray(int textResource, int controlId, int setting) {
            this.textResource = textResource;
            this.name = controlId;
            this.setting = setting;
        }

        public int getTextResource() {
            return textResource;
        }

        public int getControlId() {
            return name;
        }

        public int getSetting() {
            return setting;
        }
    }

    /**
     * Pairs an enum constant with a runtime active flag. The flag starts true, and only active
     * controls can be highlighted.
     */
    public class OnboardingControl {
        private OnboardingArray name;
        private boolean active;

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }

        public int getControlId() {
            return name.getControlId();
        }

        public int getSetting() {
            return name.getSetting();
        }

        public int getTextResource() {
            return name.getTextResource();
        }

        public OnboardingControl(OnboardingArray name) {
            this.name = name;
            this.active = true;
        }
    }

}
