/*
 * Shows a subscription paywall, or a single intro screen when the stored intro mode is 1, and
 * keeps the activity full screen while it is shown. In paywall mode, onCreateView builds a
 * three-page auto-scrolling carousel with dash indicators and two purchase options. updateLayout
 * runs once after a layout pass through scheduleLayoutUpdate and sizes the container, spacer and
 * header image from screen size, keyboard and license state. The header height is computed in a
 * posted task that reads preDrawHeight, which PreDrawListener fills on a pre-draw pass.
 * applyLayoutHeight then applies that height. The page callback and a main-looper runnable share
 * currentPage and lastInteractionTime.
 */
package paywall;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.onboarding.MainAppViewOnboarding;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import util.ResultsCallback;
import util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class PayWallFragment extends Fragment implements MiscUtils.Filter, ResultsCallback {

    String title;
    View rootView;
    /**
     * Auto-scroll period, and the idle time in milliseconds without a page change before the pager
     * advances.
     */
    private final int autoScrollDelay = 5000;
    private Handler handler;
    private Runnable autoScrollRunnable;
    private TextView titleView;
    private ViewPager2 pager;
    private LinearLayout dotsLayout;
    private int currentPage = 0;
    /**
     * Survives view recreation because the instance is retained. The subscribe button treats 1 as
     * the lifetime purchase.
     */
    private int selectedOption = 0; // 0 = first, 1 = second
    private LinearLayout firstOption;
    private RelativeLayout secondOption;
    private RadioButton firstRadio, secondRadio;
    private ImageView closeButton;
    /**
     * Measured height of the header image as last recorded by PreDrawListener; it is 0 until the
     * first pre-draw pass.
     */
    private int preDrawHeight;
    private boolean showCloseButton;
    /**
     * Time in ms of the last page change. Both accessors lock on the fragment.
     */
    private long lastInteractionTime = 0;
    /**
     * Read once in the constructor, so a later settings change only affects a newly created
     * fragment.
     */
    private boolean payWallIntroMode;

    public PayWallFragment() {
        this(false);
    }

    public PayWallFragment(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
        payWallIntroMode = AppState.INSTANCE.getSettings().getPayWallIntroMode() == 1;
    }

    /**
     * Tests whether viewA's right edge reaches viewB's left screen x. The right edge is viewA's
     * screen x plus an unconstrained measured width. For example, A at x=20 with width 300 ends at
     * 320, which overlaps B at x=300. A 0 on either side, as for a view not yet placed, counts as
     * no overlap.
     */
    private boolean isOverlapping(View viewA, View viewB) {
        int[] locA = new int[2]; // x and y
        int[] locB = new int[2];

        // Re-measures viewA with no size constraint, so its full content width is used rather than
        // the width the layout gave it.
        viewA.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        viewA.getLocationOnScreen(locA);
        viewB.getLocationOnScreen(locB);

        int deltaA = locA[0] + viewA.getMeasuredWidth();
        int deltaB = locB[0];

        return deltaA >= deltaB && deltaA != 0 && deltaB != 0;
    }

    /**
     * True only when the default display reports ROTATION_180. setFullScreen then requests reverse
     * portrait instead of portrait.
     */
    private boolean isLandscape() {
        int rotation = ((WindowManager) (AppState.INSTANCE.getActivity().getApplicationContext()).getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getOrientation();

        return rotation == Surface.ROTATION_180;
    }

    /**
     * Marks only the dash at position as active and every other child as inactive. Every child of
     * dotsLayout is expected to be an ImageView, as buildDots creates them.
     */
    private void updateDots(int position) {
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            ImageView dot = (ImageView) dotsLayout.getChildAt(i);
            if (i == position) {
                dot.setImageResource(DrawableIds.dash_active);
            } else {
                dot.setImageResource(DrawableIds.dash_inactive);
            }
        }
    }

    final void setPreDrawHeight(int height) {
        this.preDrawHeight = height;
    }

    /**
     * Colours the first occurrence of highlightText inside text. The rebuilt string equals the
     * input, and the span covers that occurrence. For example, "Find your WiFi" with highlight
     * "WiFi" has a prefix of length 10, so the span runs from 10 to 14. If the highlight is
     * absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    private void highlightText(TextView textView, String text, String highlightText) {
        if (textView == null)
            return;

        String birstPart = text.substring(0, text.indexOf(highlightText));

        text = birstPart + highlightText +
                text.substring(text.indexOf(highlightText) + highlightText.length(), text.length());

        int color = AppState.INSTANCE.getActivity().getColor(ColorIds.paywall_highlight);

        Spannable spannableString = new SpannableString(text);
        spannableString.setSpan(
                new ForegroundColorSpan(color),
                birstPart.length(),
                (birstPart + highlightText).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }
    /**
     * Replaces all indicators with count dashes, each 40 by 10 dp and starting inactive.
     * updateDots must be called afterwards to mark the current page.
     */
    private void buildDots(int count) {
        dotsLayout.removeAllViews();

        for (int i = 0; i < count; i++) {

            ImageView dot = new ImageView(requireContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) MiscUtils.dpToPx(40),
                    (int) MiscUtils.dpToPx(10));

            dot.setLayoutParams(params);

            // Inactive dimen style
            dot.setImageResource(DrawableIds.dash_inactive);

            dotsLayout.addView(dot);
        }
    }

    private synchronized void recordInteraction() {
        lastInteractionTime = System.currentTimeMillis();
    }

    private synchronized long getLastInteractionTime() {
        return lastInteractionTime;
    }

    /**
     * Keeps the two radio buttons mutually exclusive by hand, setting both selected and checked
     * state. Callers set the selected state of the option containers themselves.
     */
    private void selectOption(boolean first) {
        if (first) {
            firstRadio.setSelected(true);
            firstRadio.setChecked(true);
            secondRadio.setSelected(false);
            secondRadio.setChecked(false);
        } else {
            firstRadio.setSelected(false);
            firstRadio.setChecked(false);
            secondRadio.setSelected(true);
            secondRadio.setChecked(true);
        }
    }

    /**
     * Defers updateLayout until the next global layout, when view sizes are known. The listener
     * removes itself first, so each call causes one update. Nothing is scheduled unless the
     * fragment is visible.
     */
    private void scheduleLayoutUpdate() {
        if (isVisible())
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    PayWallFragment.this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    PayWallFragment.this.updateLayout();
                }
            });
    }

    /**
     * Sets the header frame and header image to the computed height and moves the image up by that
     * height, then shows the content. An offset of 0 gives both image views zero height. The image
     * drawable depends on whether the desktop ad is enabled.
     */
    private void applyLayoutHeight(int offset) {
        ImageView footerImage = (ImageView) rootView.findViewById(ViewIds.paywall_image_frame);
        ImageView imageView = (ImageView) rootView.findViewById(ViewIds.paywall_image);
        LinearLayout contentView = rootView.findViewById(ViewIds.paywall_content);

        if (footerImage != null && imageView != null) {
            ViewGroup.LayoutParams layoutParams = footerImage.getLayoutParams();

            Point dimen = MiscUtils.getScreenSize();

            // With a hard keyboard, the screen width goes through dpToPx; otherwise the raw screen
            // x is used.
            int width = AppState.INSTANCE.getActivity().hardKeyboardAttached ? (int) MiscUtils.dpToPx((float) dimen.x) : dimen.x;

            layoutParams.width = width;
            layoutParams.height = offset;

            footerImage.setLayoutParams(layoutParams);
            footerImage.requestLayout();

            if (AppState.INSTANCE.getActivity().isDesktopAdEnabled())
                imageView.setImageResource(DrawableIds.img_paywall_landscape);
            else
                imageView.setImageResource(DrawableIds.img_paywall_portrait);

            ViewGroup.LayoutParams requestLayout = imageView.getLayoutParams();
            requestLayout.width = width;
            requestLayout.height = offset;
            imageView.setLayoutParams(requestLayout);

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            // Moves the image up by its own height; for example, offset 500 gives topMargin -500.
            marginParams.topMargin = (-1) * offset;
            imageView.setLayoutParams(marginParams);

            contentView.setForeground(null);
            contentView.setVisibility(View.VISIBLE);
            footerImage.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);

            View firstView = rootView.findViewById(ViewIds.paywall_header);
            View view2 = rootView.findViewById(ViewIds.paywall_footer);

            // When the header's right edge reaches the footer's left edge, the close button gets
            // extra top padding: 35 dp when an image height is set, 8 dp when offset is 0.
            if (closeButton != null && firstView != null) {
                if (view2 != null && this.isOverlapping(firstView, view2))
                    closeButton.setPadding((int) MiscUtils.dpToPx(12.0F),
                            (int) MiscUtils.dpToPx(offset == 0 ? 8.0F : 35), (int) MiscUtils.dpToPx(16.0F), 0);
            }
        }
    }

    /**
     * Recomputes widths, visibilities and the spacer height for the current screen and device
     * state, then posts the header-image calculation. In intro mode only the container width,
     * divider and promo views are changed.
     */
    private void updateLayout() {
        int orientation = MiscUtils.getRotation();
        boolean hidePromo = AppState.INSTANCE.getActivity().isHardKeyboardAttached();
        int offset = 0;
        int limitWidth;
        // limitWidth acts as a flag: 1 with a hard keyboard or an active license, otherwise 0.
        if (hidePromo) {
            limitWidth = 1;
        } else {
            limitWidth = offset;
            if (AppState.INSTANCE.getActivity().hasActiveLicense())
                limitWidth = 1;
        }

        View container = (LinearLayout) rootView.findViewById(ViewIds.paywall_container);

        if (container != null && limitWidth != 0) {
            // Width in dp minus 48, capped at 450 dp. For example, 500 dp gives 452, which is
            // capped to 450. With a hard keyboard, the raw pixel width is taken as the dp value.
            float dpWidht = AppState.INSTANCE.getActivity().isHardKeyboardAttached() ? MiscUtils.getScreenSize().x :
                    MiscUtils.pxToDp(MiscUtils.getScreenSize().x);

            dpWidht -= 48.0F;

            ViewGroup.LayoutParams contentParams = new LinearLayout.LayoutParams(limitWidth == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) MiscUtils.dpToPx(dpWidht > 450f ? 450f : dpWidht), ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(contentParams);
        }

        Point screenSize = MiscUtils.getScreenSize();
        float dpHeight = AppState.INSTANCE.getActivity().hardKeyboardAttached ? screenSize.y: MiscUtils.pxToDp(screenSize.y);

        View divider = rootView.findViewById(ViewIds.paywall_divider);
        // Divider and promo note are hidden when the screen height in dp is below 650.
        if (divider != null)
            divider.setVisibility(dpHeight < 650 ? View.GONE : View.VISIBLE);

        TextView textView = (TextView) rootView.findViewById(ViewIds.promo_text);
        if (textView != null) {
            String promoCode = (String) AppState.INSTANCE.getActivity().getResources().getText(StringIds.paywall_promo_code);
            // Line breaks in the promo text are removed only when limitWidth is set and
            // getRotation returns 2.
            if (limitWidth != 0 && orientation == 2) {
                textView.setText(promoCode.replaceAll("\n", ""));
            } else {
                textView.setText(promoCode);
            }
        }

        textView = (TextView) rootView.findViewById(ViewIds.promo_note);
        if (textView != null)
            textView.setVisibility(dpHeight < 650 ? View.GONE : View.VISIBLE);

        if (payWallIntroMode == false) {
            // Spacer height depends on the theme mode and the layout width
            View filterLayout = rootView.findViewById(ViewIds.paywall_spacer);
            if (filterLayout != null) {
                // offset is reused here, first as the theme mode and then as the spacer height in
                // pixels.
                offset = ThemeUtils.getThemeMode(AppState.INSTANCE.getActivity());
                // Theme modes 2 and -1 collapse the spacer to 0 unless limitWidth forces an
                // update.
                int hasToUpdate = ((offset == 2) || (offset == -1)) ? 0 : 1;
                float scaleFactor = 1.0F;

                // With limitWidth set, the spacer is 40 dp, or 80 dp with a hardware keyboard,
                // whatever the theme. Otherwise it is 24 dp.
                if (limitWidth != 0) {
                    scaleFactor = 40.0F;
                    if (AppState.INSTANCE.getActivity().hasHardwareKeyboard())
                        scaleFactor = 80.0F;
                    hasToUpdate = 1;
                    offset = (int) MiscUtils.dpToPx(scaleFactor);
                } else
                    offset = (int) MiscUtils.dpToPx(24.0F);

                if (hasToUpdate == 0)
                    offset = 0;

                ViewGroup.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, offset);
                filterLayout.setLayoutParams(spacerParams);
            }

            boolean useBigUi;
            // The options block is fixed at 450 dp wide with a hard keyboard or on a large screen;
            // otherwise it fills its parent.
            if (!AppState.INSTANCE.getActivity().isHardKeyboardAttached() && !AppState.INSTANCE.getActivity().isLargeScreen()) {
                useBigUi = false;
            } else {
                useBigUi = true;
            }

            View contentView = (LinearLayout) rootView.findViewById(ViewIds.options_container);

            if (contentView != null) {
                ViewGroup.LayoutParams optionsParams = new LinearLayout.LayoutParams(useBigUi ? (int) MiscUtils.dpToPx(450.0F) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentView.setLayoutParams(optionsParams);
            }

            LinearLayout mainContent = (LinearLayout) rootView.findViewById(ViewIds.paywall_content);
            LinearLayout buttonContainer = (LinearLayout) rootView.findViewById(ViewIds.button_container);
            ImageView imagePack = (ImageView) rootView.findViewById(ViewIds.paywall_image_frame);
            LinearLayout footerView = (LinearLayout) rootView.findViewById(ViewIds.paywall_footer);
            if (mainContent != null && buttonContainer != null && imagePack != null && footerView != null) {
                boolean useKeyboard = AppState.INSTANCE.getActivity().hardKeyboardAttached;
                // Screen height divided by 4.2, so a height of 2100 gives 500. With a hard
                // keyboard it also goes through dpToPx.
                float buttonHeight = (float) (screenSize.y / 4.2F);
                float offsetTop = useKeyboard ? MiscUtils.dpToPx(buttonHeight) : buttonHeight;

                PayWallFragment payWallFragment = this;

                // Posted so the heights read below come from a completed layout pass.
                rootView.post(() -> {
                    ViewTreeObserver observer = imagePack.getViewTreeObserver();
                    // The listener records the image height on a later pre-draw, so the
                    // calculation below uses preDrawHeight from an earlier pass, which is 0 the
                    // first time.
                    observer.addOnPreDrawListener(new PreDrawListener(payWallFragment, imagePack));

                    int thirdHeight = mainContent.getHeight();
                    Rect secondThirdRect = new Rect();
                    mainContent.getGlobalVisibleRect(secondThirdRect);
                    secondThirdRect.height();

                    int fourthHeight = footerView.getHeight();
                    Rect firstThirdRect = new Rect();
                    buttonContainer.getGlobalVisibleRect(firstThirdRect);
                    int firstThirdHeight = firstThirdRect.height();
                    int innerPreDrawHeight = preDrawHeight * (-1);

                    if (imagePack.getVisibility() != View.VISIBLE)
                        innerPreDrawHeight = 0;

                    // Starts from the button container's visible height and subtracts offsetTop,
                    // the content height and half the footer, then adds back the recorded image
                    // height. Example: 1800 - 0 - 500 - 1400 - 100 = -200.
                    float contentHeight = (float) (firstThirdHeight - innerPreDrawHeight - offsetTop - thirdHeight - fourthHeight / 2.0F);

                    // Clamped to at most 0, so adding offsetTop yields at most offsetTop. The
                    // example becomes -200 + 500 = 300.
                    if (contentHeight > 0)
                        contentHeight = 0;

                    contentHeight += offsetTop;

                    // Heights under 30 dp drop to 0, which collapses the header image.
                    if (contentHeight < MiscUtils.dpToPx(30.0F))
                        contentHeight = 0;

                    payWallFragment.applyLayoutHeight((int) contentHeight);
                });
            }

            // Network values equal to this text, ignoring case, are shown as empty.
            final String notAvailValue = "Unknown";
            TextView networkName = (TextView) rootView.findViewById(ViewIds.network_name);
            TextView ssid = (TextView) rootView.findViewById(ViewIds.ssid);
            TextView bssid = (TextView) rootView.findViewById(ViewIds.bssid);

            if (networkName == null || ssid == null || bssid == null)
                return;

            String network = AppState.INSTANCE.getActivity().getNetworkType2();
            String ssidValue = AppState.INSTANCE.getActivity().getCurrentSsid();
            String bssidValue = AppState.INSTANCE.getActivity().getCurrentBssid();

            networkName.setText(network.equalsIgnoreCase(notAvailValue) ? "" : network);

            ssid.setText(ssidValue.equalsIgnoreCase(notAvailValue) ? "" : ssidValue);

            bssid.setText(bssidValue.equalsIgnoreCase(notAvailValue) ? "" : bssidValue);

            // The BSSID is always drawn struck through, and it is hidden when unknown.
            bssid.setPaintFlags(bssid.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            bssid.setVisibility(bssidValue.equalsIgnoreCase(notAvailValue) ? View.GONE : View.VISIBLE);
        }
    }

    public String getTitle() {
        return title;
    }

    public int getSelectedOption() {
        return selectedOption;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Clears the toolbar title and sets app bar and orientation state for full screen or normal
     * display. Orientation is only locked when no hard keyboard is attached and the screen is not
     * large. Full screen requests portrait, or reverse portrait at ROTATION_180, and leaving full
     * screen returns to sensor rotation.
     */
    public void setFullScreen(boolean fullScreen, String reason) {

        AppState.INSTANCE.getActivity().updateToolbarState(AppState.INSTANCE.getActivity().getSourceName(this, 6) + " - setFullScreen", false, true, null, this);
        AppState.INSTANCE.getActivity().setToolbarTitle("", true, "PayWallFragment");


        if (AppState.INSTANCE.getActivity().hardKeyboardAttached == false && AppState.INSTANCE.getActivity().isLargeScreen() == false) {
            if (fullScreen) {
                if (!isLandscape())
                    AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        AppState.INSTANCE.getActivity().setAppBarExpanded(fullScreen == false);

        if (payWallIntroMode == false) {

            FrameLayout mapContainer = AppState.INSTANCE.getActivity().findMapContainer();
            if (mapContainer != null) {
                // The map container is cast, so in paywall mode it must be a
                // MainAppViewOnboarding. Fitting is turned off while full screen.
                MainAppViewOnboarding mavo = (MainAppViewOnboarding) mapContainer;
                mavo.setFit(fullScreen == false);
            }
        }
    }

    @Override
    public boolean canNavigate(String target) {
        return true;
    }

    @Override
    public String getScreenName() {
        return "PayWallFragment";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        scheduleLayoutUpdate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the close-button flag after recreation. setRetainInstance keeps this instance,
        // with its selected option and current page, across configuration changes.
        if (savedInstanceState != null) {
            showCloseButton = savedInstanceState.getBoolean("showCloseButton", showCloseButton);
        }
        setRetainInstance(true);
        // Full-screen state is applied before any view exists, since it only changes the activity.
        setFullScreen(true, "onViewCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (payWallIntroMode == false)
            rootView = inflater.inflate(LayoutIds.fragment_paywall, container, false);
        else
            rootView = inflater.inflate(LayoutIds.fragment_paywall_intro, container, false);

        if (payWallIntroMode == false) {
            pager = (ViewPager2) rootView.findViewById(ViewIds.pager);
            dotsLayout = (LinearLayout) rootView.findViewById(ViewIds.dots_layout);
            titleView = (TextView) rootView.findViewById(ViewIds.title);

            // Create pages list
            List<PageItem> pages = new ArrayList<>();
            // The order of these pages sets the carousel order and gives three dots.
            pages.add(new PageItem(DrawableIds.icon_paywall_modifiers,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(StringIds.paywall_page_modifiers)));
            pages.add(new PageItem(DrawableIds.icon_paywall_health,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(StringIds.paywall_page_health)));
            pages.add(new PageItem(DrawableIds.icon_paywall_measure,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(StringIds.paywall_page_measure)));

            PageAdapter pageAdapter = new PageAdapter(pages);
            pager.setAdapter(pageAdapter);

            buildDots(pageAdapter.getItemCount());

            updateDots(0);

            // Any page change, including one made by auto-scroll, updates the dots and resets the
            // idle timer.
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    updateDots(position);
                    recordInteraction();
                }
            });

            firstRadio = rootView.findViewById(ViewIds.first_radio);
            secondRadio = rootView.findViewById(ViewIds.second_radio);
            firstOption = rootView.findViewById(ViewIds.first_option);
            secondOption = rootView.findViewById(ViewIds.second_option);

            // Restores the previous choice when the view is recreated. Each container then selects
            // itself and deselects the other when clicked.
            if (firstOption != null && secondOption != null) {
                if (selectedOption == 1) {
                    secondOption.setSelected(true);
                    selectOption(false);
                } else {
                    firstOption.setSelected(true);
                    selectOption(true);
                }
                firstOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firstOption.setSelected(true);
                        secondOption.setSelected(false);
                        selectedOption = 0;
                        selectOption(true);
                    }
                });
                secondOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firstOption.setSelected(false);
                        secondOption.setSelected(true);
                        selectedOption = 1;
                        selectOption(false);
                    }
                });
            }

            View resetFilters = (TextView) rootView.findViewById(ViewIds.reset_filters);
            if (resetFilters != null)
                resetFilters.setVisibility(View.GONE);


            View dismissBtn = (TextView) rootView.findViewById(ViewIds.dismiss_button);
            if (dismissBtn != null) {
                dismissBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppState.INSTANCE.getActivity().goBackWithAction("paywall_not_now");
                    }
                });
            }

            closeButton = (ImageView) rootView.findViewById(ViewIds.close_button);
            if (closeButton != null)
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppState.INSTANCE.getActivity().goBackWithAction("paywall_close");
                    }
                });


            View subscribeBtn = (LinearLayout) rootView.findViewById(ViewIds.subscribe_button);
            if (subscribeBtn != null) {
                subscribeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Option 1 is the lifetime purchase and option 0 the subscription. The
                        // purchase query starts before the screen is left.
                        AppState.INSTANCE.getActivity().trackPromoView(selectedOption == 1 ? "lifetimeBuyNowButton" : "subscribeBuyNowButton", "");
                        AppState.INSTANCE.getActivity().querySubscriptionDetails(showCloseButton, selectedOption == 1);
                        AppState.INSTANCE.getActivity().goBackWithAction("paywall_subscribe");
                    }
                });
            }

            View titleText = (TextView) rootView.findViewById(ViewIds.paywall_title);
            if (titleText != null) {
                String promoTitle = (String) AppState.INSTANCE.getActivity().getResources().getText(StringIds.paywall_title);
                // The strip string is used as a regular expression, and every match is removed
                // from the title.
                promoTitle = promoTitle.replaceAll((String) AppState.INSTANCE.getActivity().getResources().getText(StringIds.paywall_title_strip), "");
                ((TextView) titleText).setText(promoTitle);
            }
            handler = new Handler(Looper.getMainLooper());
            PayWallFragment fr = this;
            // Runs on the main looper. After 5000 ms without a page change it advances the pager
            // with wraparound, so page 2 of three goes to 0. Otherwise it re-posts itself for the
            // remaining idle time; for example, a change 2000 ms ago gives a retry in 3000 ms.
            autoScrollRunnable = () -> {
                if (pageAdapter.getItemCount() > 0) {
                    int nextItem = (fr.currentPage + 1) % pageAdapter.getItemCount();
                    long idleTime = System.currentTimeMillis() - fr.getLastInteractionTime();
                    if (idleTime >= autoScrollDelay) {
                        pager.setCurrentItem(nextItem, true);
                        handler.postDelayed(autoScrollRunnable, autoScrollDelay);
                    } else {
                        long delay = autoScrollDelay - idleTime;
                        handler.postDelayed(autoScrollRunnable, delay);
                    }
                }
            };
            // The first tick comes after one full delay; onDestroyView removes any pending tick.
            handler.postDelayed(autoScrollRunnable, autoScrollDelay);
        } else {


            View startBtn = (LinearLayout) rootView.findViewById(ViewIds.start_button);
            if (startBtn != null)
                startBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the stored intro mode before opening the paywall, so a
                        // PayWallFragment constructed afterwards starts in paywall mode.
                        AppState.INSTANCE.getSettings().savePayWallIntroMode(0);

                        AppState.INSTANCE.getActivity().trackPromoView("viewGetPlusWin", "FirstStart");
                        AppState.INSTANCE.getActivity().logSimpleEvent("vizardContinue");

                        // Open the paywall screen
                        AppState.INSTANCE.getActivity().showPayWallFragment(title, showCloseButton);
                    }
                });

            View titleText = (TextView) rootView.findViewById(ViewIds.intro_title);
            if (titleText != null) {
                // Colours the highlight phrase inside the intro title. Both strings come from
                // resources, and the phrase must occur in the title.
                highlightText((TextView) titleText, (String) AppState.INSTANCE.getActivity().getResources().getText(StringIds.intro_title),
                        (String) AppState.INSTANCE.getActivity().getResources().getText(StringIds.intro_title_highlight));
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // handler is only created in paywall mode. Removing the runnable stops the auto-scroll
        // loop from driving a pager whose view is gone.
        if (handler != null)
            handler.removeCallbacks(autoScrollRunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment leaves full screen, and showing it again restores the orientation
        // lock and the collapsed app bar.
        if (hidden)
            setFullScreen(false, "hidden");
        else
            setFullScreen(true, "Unhidden");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a fragment restored through the no-argument constructor keeps the close-button
        // choice.
        outState.putBoolean("showCloseButton", showCloseButton);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers with the shared observer registry before the first layout update is scheduled.
        MiscUtils.getObserverRegistry().register(this, false);
        scheduleLayoutUpdate();
    }

}
