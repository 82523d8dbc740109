/*
 * A floating onboarding hint that inflates its content from a layout and is placed at custom
 * coordinates after every layout pass. Tapping the instruction area closes it. Tapping the skip
 * link first saves 0 as the onboarding setting, then closes. Closing deactivates the linked
 * control and stores 0 as its state, hides the view and restores the normal status bar colour.
 */
package com.lansatec.netspot.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;

public class OnboardingHint extends FrameLayout {

    /**
     * May be null; close then only hides the hint without saving any control state.
     */
    OnboardingLayout.OnboardingControl control;

    float top;
    float left;

    public OnboardingHint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public OnboardingHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OnboardingHint(Context context) {
        super(context);
        initView();
    }

    /**
     * Stored only; the values take effect on the next onLayout and are truncated to whole pixels
     * there.
     */
    public void setCustomTopAndLeft(float top, float left){
        this.top = top;
        this.left = left;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Applied after the parent's layout so the stored position overrides the placement the
        // parent just gave this view.
        setTop((int)this.top);
        setLeft((int) this.left);
    }

    private void initView(){
        inflate(getContext(), R.layout.onboarding_hint, this);

        LinearLayout layout = findViewById(R.id.instruction);
        if(layout != null)
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

        TextView tv = findViewById(R.id.skip_all_tips);
        if(tv != null) {
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.INSTANCE.getSettings().saveOnboarding(0);
                    close();
                }
            });
        }
    }

    /**
     * The control state is saved as 0 before hiding, so the hint's setting is recorded even though
     * the view stays attached.
     */
    public void close(){
        if(control != null) {
            control.setActive(false);
            AppState.INSTANCE.getSettings().saveOnboardingControlState(control.getSetting(), 0);
        }
        setVisibility(GONE);
        AppState.INSTANCE.getActivity().setStatusBarColorForOnboarding(false);
        // Asks for a new layout pass so the parent can reflow now that the view is GONE.
        requestLayout();
    }

    public void setControl(OnboardingLayout.OnboardingControl control) {
        this.control = control;
    }

    /**
     * Draws nothing itself; the inflated child views are still drawn by the framework.
     */
    @Override
    public void onDraw(Canvas canvas) {
    }
}
