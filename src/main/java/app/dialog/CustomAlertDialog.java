/*
 * Alert dialog that inflates a compact and a wide layout, shows the one matching the current
 * orientation, and forwards clicks on its known buttons and the first completed layout to one
 * DialogActionListener. The constructor registers the dialog with the activity and onDismiss
 * unregisters it. When visibility tracking is on, setupViews marks a dialog visible on first setup
 * and onDismiss clears it, so the two calls stay paired. setListener must be called before
 * showWithListener, since both callbacks call the listener directly.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.onboarding.OnboardingLayout;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import np.NPFog;

/**
 * Alert dialog with separate portrait and landscape layouts.
 */

public class CustomAlertDialog extends AlertDialog implements
        DialogInterface.OnDismissListener {
    /**
     * Cleared only in the FIRST_SCAN_FREE case of setupViews; decides whether setup and dismissal
     * report visibility to the activity.
     */
    boolean trackVisibility = true;
    private MainActivity activity;
    private int layoutRes;
    private int wideLayoutRes;
    private int iconRes;
    private int width;
    private int height;
    /**
     * Set when either requested size is negative; the dialog then uses the real screen size and a
     * match-parent height.
     */
    boolean fillHeight;
    boolean iconHidden;
    private View contentView;
    private View compactView;
    private View wideView;
    private DialogType type;
    private DialogActionListener listener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            listener.onViewClicked(v);
        }
    };

    public CustomAlertDialog(MainActivity activity,
                             DialogType type, int layoutRes, int wideLayoutRes,
                             int iconRes, int width, int height,
                             boolean iconHidden) {
        super(activity, activity.getDialogTheme());
        this.activity = activity;
        this.layoutRes = layoutRes;
        this.wideLayoutRes = wideLayoutRes;
        this.iconRes = iconRes;
        this.type = type;
        // Example: width -1 and height 400 set fillHeight, and both dimensions become the screen's
        // pixel size, discarding the 400.
        fillHeight = width < 0 || height < 0;
        this.width = fillHeight ? MiscUtils.getRealScreenSize().x : width;
        this.height = fillHeight ? MiscUtils.getRealScreenSize().y : height;
        this.iconHidden = iconHidden;

        activity.addDialog(this);
        setOnDismissListener(this);
    }

    private void setupViews() {
        // Both layouts are inflated only on the first call; later calls reuse them and just switch
        // between them by orientation.
        if (compactView == null && wideView == null) {
            compactView = LayoutInflater.from(activity).inflate(layoutRes, null);
            wideView = LayoutInflater.from(activity).inflate(wideLayoutRes, null);
            setCancelable(false);
            if (type == DialogType.FIRST_SCAN_FREE) {
                MapViewFragment f = AppState.INSTANCE.getActivity().getMapViewFragment();
                if (f != null) {
                    Map data = f.getScanSession();
                    // Visibility tracking is dropped only when the scan session has no
                    // visualization outer path and the predictive options onboarding state is 1.
                    if (data != null && data.getVisualizationOuterPath() == null) {
                        if (AppState.INSTANCE.getSettings().getOnboardingControlState(
                                OnboardingLayout.OnboardingArray.PREDICTIVE_OPTIONS.getSetting()) == 1) {
                            trackVisibility = false;
                        }
                    }
                }
            }

            if (trackVisibility) {
                activity.setDialogVisible(true, "CustomAlertDialog initialize");
            }
        }

        @SuppressLint("WrongConstant") int orientation = MiscUtils.getOrientation();
        contentView = (orientation == Configuration.ORIENTATION_LANDSCAPE)? wideView : compactView;
        setContentView(contentView);

        // Landscape uses the height value as the window width. For example, width 320 and height
        // 560 give a landscape window 560 dp wide. Fill sizes are already pixels, except in
        // multi-window mode, where the screen size is given in dp.
        int wInt = fillHeight && !activity.isInMultiWindowMode() ? (orientation == Configuration.ORIENTATION_LANDSCAPE? height : width)
                : (int) MiscUtils.dpToPx(orientation == Configuration.ORIENTATION_LANDSCAPE? height : width);
        // A fixed size wraps the content's height; a fill size stretches to the parent's height.
        if (!fillHeight) {
            getWindow().setLayout(wInt, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            getWindow().setLayout(wInt, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ImageView ivClose = contentView.findViewById(NPFog.d(2131299497));
        LinearLayout two_icons_init = contentView.findViewById(NPFog.d(2131300049));
        View cancel_alert_btn = contentView.findViewById(NPFog.d(2131300313));
        View alert_btn1 = contentView.findViewById(NPFog.d(2131300044));
        View alert_btn2  = contentView.findViewById(NPFog.d(2131300045));
        View alert_btn3 = contentView.findViewById(NPFog.d(2131300046));
        View alert_btn4 = contentView.findViewById(NPFog.d(2131300047));
        View alert_btn6 = contentView.findViewById(NPFog.d(2131300040));

        // With the icon hidden, the layout's icon view keeps whatever image it was inflated with.
        if (!iconHidden) {
            ImageView iconAlert = contentView.findViewById(NPFog.d(2131299489));
            if (iconAlert != null) {
                iconAlert.setImageResource(iconRes);
            }
        }

        // Bind clickListener to all components
        bindClickListeners(
                ivClose,
                two_icons_init,
                cancel_alert_btn,
                alert_btn1,
                alert_btn2,
                alert_btn3,
                alert_btn4,
                alert_btn6
        );
    }

    /**
     * Views the current layout lacks come back null from findViewById and are skipped.
     */
    private void bindClickListeners(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(clickListener);
            }
        }
    }

    public DialogType getType() {
        return type;
    }

    public void setListener(DialogActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only sets up the content and registers a one-shot layout listener; it does not call show
     * itself.
     */
    public void showWithListener() {
        setupViews();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first keeps onLaidOut to a single call, even though global
                // layout fires repeatedly.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Notify the listener once the content has been laid out
                listener.onLaidOut();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (trackVisibility) {
            activity.setDialogVisible(false, "CustomAlertDialog onDismiss");
        }

        activity.removeDialog(this);
        // Dismissing the feedback dialog while rate queries are enabled stores the rate state
        // "rate_sleep".
        if (type == DialogType.FEEDBACK && AppState.INSTANCE.getActivity().isRateQueryEnabled()) {
            AppState.INSTANCE.getSettings().saveRateState("rate_sleep");
        }

    }

    /**
     * Receives onLaidOut once after the content's first layout and onViewClicked for each bound
     * view that is tapped.
     */
    public interface DialogActionListener {
        void onLaidOut();
        void onViewClicked(View view);
    }

    public enum DialogType {
        SUBSCRIBE,
        CONGRATULATION,
        PERMISSION,
        ACTIVESCAN,
        FEEDBACK,
        THROTTLING,
        DESKTOP_AD,
        FIRST_SCAN_FREE,
        ABOUT
    }
}
