/*
 * A FrameLayout that, when the activity asks to fit system windows, pads itself by the window
 * insets and lets setFit turn that padding off at runtime; after drawing its children it notifies
 * the activity.
 */
package com.lansatec.netspot.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lansatec.netspot.AppState;

public class MainAppViewOnboarding extends FrameLayout {
    private boolean fitEnabled = true;
    /**
     * Read once at construction from the activity held by AppState, so that activity must exist
     * before this view is inflated.
     */
    private final boolean fitsSystemInsets = AppState.INSTANCE.getActivity().shouldFitSystemWindows();

    public MainAppViewOnboarding(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFitSystemWindows();
    }

    private void applyFitSystemWindows() {
        if (this.fitsSystemInsets) {
            setFitsSystemWindows(true);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        AppState.INSTANCE.getActivity().onViewDrawn("dispatchDraw");
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (!this.fitsSystemInsets) {
            return super.fitSystemWindows(insets);
        }
        if (this.fitEnabled) {
            setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return true;
        }
        // With fitting disabled, padding is cleared and false is returned, leaving the insets
        // unconsumed.
        setPadding(0, 0, 0, 0);
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests insets on attach so the padding matches the current window.
        requestApplyInsets();
    }

    public void setFit(boolean fitSystemWindow) {
        // Only an actual change triggers a new inset pass, which reruns fitSystemWindows with the
        // new flag.
        if (this.fitEnabled != fitSystemWindow) {
            this.fitEnabled = fitSystemWindow;
            requestApplyInsets();
        }
    }
}
