/*
 * Bottom sheet base that picks its theme from orientation, API level, edge-to-edge mode and
 * subscription status, then configures the sheet's behaviour in onStart. A callback installed
 * there dismisses the sheet when it is hidden or dragged far enough, and any configuration change
 * dismisses it too. setFullWidth only takes effect if called before onStart.
 */
package app.dialog;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base bottom sheet dialog.
 */

public class BottomSheetFragment extends BottomSheetDialogFragment {
    private boolean fullWidth = false;

    public BottomSheetFragment(){
    }

    public void setFullWidth(boolean fw) {
        fullWidth = fw;
    }

    @Override
    public int getTheme() {
        int orientation = MiscUtils.getOrientation();
        // Square or undefined orientations count as portrait; only a landscape lock, forced
        // landscape or a reported landscape orientation rule it out.
        boolean portrait = !AppState.INSTANCE.getActivity().landscapeLocked
                && !AppState.INSTANCE.getActivity().isLandscapeForced()
                && orientation != Configuration.ORIENTATION_LANDSCAPE;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return portrait ? 2131886364 : 2131886365;
        }

        int state3 = SubscriptionStatus.getStatus(AppState.INSTANCE.getActivity());
        if (AppState.INSTANCE.getActivity().isEdgeToEdgeEnabled()) {
            // Subscription status 2 changes only the portrait theme; landscape gets the same theme
            // either way.
            if (state3 == 2) {
                return portrait ? 2131886361 : 2131886363;

            } else {
                return portrait ? 2131886360 : 2131886363;

            }

        } else {
            return portrait ? 2131886353 : 2131886362;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismissing means a sheet shown again gets a theme from getTheme for the new orientation.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() { //add the behaviour here
        super.onStart();
        View view = requireView();
        View parent = (View) view.getParent();

        // BottomSheetBehavior.from throws unless the layout params are CoordinatorLayout params,
        // hence the check before configuring.
        if (parent != null && parent.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);

            if (!fullWidth)
                behavior.setMaxWidth((int) MiscUtils.dpToPx(450));
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setGestureInsetBottomIgnored(true);
            behavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                // True only while the user is dragging, so onSlide can tell a drag from a settle
                // animation.
                boolean dragging = false;

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();

                    } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        dragging = true;
                    } else {
                        dragging = false;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // slideOffset runs from -1 hidden through 0 collapsed to 1 expanded. In
                    // landscape a slide without dragging snaps back to expanded and a drag
                    // dismisses at 0.5 or below; in portrait a drag a quarter below collapsed,
                    // -0.25, dismisses.
                    if (MiscUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        if (!dragging) {
                            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else if (slideOffset <= 0.5f) {
                            dismiss();
                        }
                    } else {
                        if (slideOffset <= -0.25f) {
                            dismiss();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // State loss is allowed so the sheet can be added after the host has saved its state; an
        // IllegalStateException leaves the sheet unshown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {}
    }
}
