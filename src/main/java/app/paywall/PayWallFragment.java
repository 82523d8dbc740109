/*
 * Shows the paywall screen in one of two layouts chosen by a stored setting: an intro page whose
 * continue button clears that setting and asks for the paywall again, or the full paywall with an
 * auto-scrolling carousel, plan choice and purchase buttons. onCreateView wires the views and
 * starts a main-thread Handler that posts AutoScrollRunnable, which advances the carousel every
 * five seconds unless the page changed more recently. After a global layout pass, updateLayout
 * sizes panels, texts and prices, then posts LayoutAdjustRunnable, whose adjustImageLayout
 * computes the banner height and hands it to layoutBanner. setFullScreen runs on create and on
 * hide or unhide to lock the orientation and hide the toolbar.
 */
package app.paywall;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.dialog.Labeled;
import app.dialog.SubscriptionStatus;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.onboarding.MainAppViewOnboarding;

import java.util.ArrayList;
import java.util.List;

import np.NPFog;

public class PayWallFragment extends Fragment implements MiscUtils.Filter, Labeled {
    private Handler handler;
    private Runnable autoScrollRunnable;
    private ViewPager2 pager;
    private LinearLayout dotsLayout;
    private TextView titleView;

    private RadioButton subscribeRadio;
    private RadioButton lifetimeRadio;

    private LinearLayout subscribeOption;
    private RelativeLayout lifetimeOption;

    /**
     * Index of the carousel page last reported by onPageSelected; advancePage steps on from it.
     */
    private int currentPage = 0;
    /**
     * Chosen plan: 0 is the subscription, 1 the lifetime purchase. It drives the radio buttons,
     * the tracking name and the startPurchase flag.
     */
    private int selectedPlan = 0;

    /**
     * Measured banner image height, written by a pre-draw listener in adjustImageLayout and read
     * on a later call. It stays 0 until one draw has happened.
     */
    private int imageHeight;

    View rootView;

    private ImageView closeButton;

    /**
     * Passed to startPurchase and showPayWallFragment. onCreate restores it from saved state
     * because recreation goes through the no-argument constructor, which sets it to false.
     */
    private boolean fromStart;
    /**
     * True when the stored intro setting is 1. It picks the layout in onCreateView and makes
     * updateLayout stop before the banner, spacer and price steps.
     */
    private boolean introMode;

    /**
     * Both the auto-scroll period and the idle time required after the last page change before the
     * carousel moves on its own.
     */
    private final int autoScrollDelayMs = 5000;

    /**
     * Milliseconds of the last page change. It starts at 0, so the first auto-scroll check finds
     * far more than the required idle time.
     */
    private long lastTouchTime = 0;

    /**
     * Set through setSubtitle and read by getSubtitle; forwarded to showPayWallFragment when the
     * intro page continues.
     */
    String source;

    /**
     * Used when the system recreates the fragment, so fromStart starts as false here.
     */
    public PayWallFragment() {

        this(false);
    }

    public PayWallFragment(boolean fromStart) {

        super();
        this.fromStart = fromStart;
        // introMode is assigned only here, so changing the setting later does not switch the
        // layout of an existing instance.
        introMode = (AppState.INSTANCE.getSettings().getPayWallIntroMode() == 1);
    }

    public String getSubtitle() {
        return source;
    }

    public int getSelectedPlan() {
        return selectedPlan;
    }

    public void setSubtitle(String source) {

        this.source = source;
    }

    /**
     * Only on phones (neither Chromebook nor tablet mode) is the orientation locked while full
     * screen, and it is released to the sensor otherwise. The toolbar is hidden while full screen.
     * Outside intro mode the main frame's fit is turned off while full screen; a non-null main
     * frame must be a MainAppViewOnboarding, or the cast throws.
     */
    public void setFullScreen(boolean fullScreen, String source) {
        
        final String methodName = "setFullScreen";

        AppState.INSTANCE.getActivity().showExpandedToolbar(
                AppState.INSTANCE.getActivity().getSourceName(this, 6) + " - " + methodName,
                false, true, null);

        AppState.INSTANCE.getActivity().setToolbarTitle("", true, "PayWallFragment");

        if (!AppState.INSTANCE.getActivity().isChromebook()
                && !AppState.INSTANCE.getActivity().isTabletMode()) {

            // Set orientation
            if (fullScreen) {

                // isLandscape is true only for a 180-degree rotation, so this picks normal or
                // upside-down portrait to match the current rotation.
                if (!isLandscape()) {

                    AppState.INSTANCE.getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {

                    AppState.INSTANCE.getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
            } else {

                AppState.INSTANCE.getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        AppState.INSTANCE.getActivity().setToolbarVisible(!fullScreen);

        if(!introMode) {

            FrameLayout fl = AppState.INSTANCE.getActivity().getMainFrame();

            if (fl != null) {

                ((MainAppViewOnboarding) fl).setFit(!fullScreen);
            }
        }
    }

    /**
     * Both timestamp accessors lock the fragment, so a read never interleaves with a write.
     */
    private synchronized void updateLastTouchTime() {

        lastTouchTime = System.currentTimeMillis();
    }

    private synchronized long getLastTouchTime() {

        return lastTouchTime;
    }

    /**
     * Runs from AutoScrollRunnable on the main looper. Once at least autoScrollDelayMs has passed
     * since the last page change, it moves to the next page, wrapping to 0, and reposts for a full
     * period. Otherwise it reposts for only the remaining time. With no items nothing is reposted,
     * and auto-scroll stops.
     */
    public static void advancePage(PayWallFragment fragment, PayWallAdapter adapter) {

        if (adapter.getItemCount() > 0) {

            // Example: with 3 items and currentPage 2, nextPage is (2 + 1) % 3 = 0.
            int nextPage = (fragment.currentPage + 1) % adapter.getItemCount();

            long currentTime = System.currentTimeMillis();

            long lastTouchTime = fragment.getLastTouchTime();

            long difference = currentTime - lastTouchTime;

            // Example: a last change 3000 ms ago gives difference 3000, below 5000, so the task is
            // reposted after 5000 - 3000 = 2000 ms without scrolling.
            if (difference >= fragment.autoScrollDelayMs) {

                // onPageSelected for the new page also updates lastTouchTime, so an automatic move
                // counts as a page change in the next check.
                fragment.pager.setCurrentItem(nextPage, true);

                fragment.handler.postDelayed(fragment.autoScrollRunnable, fragment.autoScrollDelayMs);
            } else {

                long adjustedDelay = fragment.autoScrollDelayMs - difference;

                fragment.handler.postDelayed(fragment.autoScrollRunnable, adjustedDelay);
            }
        }
    }

    /**
     * Colors the first occurrence of highlight inside fullText with a theme color and sets the
     * result as spannable text. A null view is ignored.
     */
    private void highlightSpan(TextView textView, String fullText, String highlight) {
        if (textView == null) return;

        // Example: fullText "Try Plus free" and highlight "Plus" give start 4 and end 8, so the
        // colored span covers characters 4 to 8.
        int highlightStart = fullText.indexOf(highlight);
        int highlightEnd = highlightStart + highlight.length();

        // Rebuild the text around the first occurrence of the highlight
        String part1 = fullText.substring(0, highlightStart);
        String part2 = fullText.substring(highlightEnd, fullText.length());

        // Reassembling the pieces yields the same string. part1's length marks where the span
        // begins.
        fullText = part1 + highlight + part2;

        int yellow = AppState.INSTANCE.getActivity().getColor(NPFog.d(2131102878));

        Spannable final_text = new SpannableString(fullText);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span out of the
        // color.
        final_text.setSpan(new ForegroundColorSpan(yellow),
                part1.length(), (part1 + highlight).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(final_text, TextView.BufferType.SPANNABLE);
    }

    /**
     * The imageHeight parameter, not the field, sets the height of both the banner image and its
     * overlay. adjustImageLayout passes 0 when the computed space is under 30 dp. The width is the
     * real screen width, passed through dpToPx on Chromebook. Nothing happens unless both the
     * image and the overlay exist.
     */
    private void layoutBanner(int imageHeight) {

        ImageView image = rootView.findViewById(NPFog.d(2131300232));

        ImageView overlay = rootView.findViewById(NPFog.d(2131300239));

        LinearLayout topLayout = rootView.findViewById(NPFog.d(2131300226));

        if ((image != null) && (overlay != null)) {

            ViewGroup.LayoutParams params = image.getLayoutParams();

            Point point = MiscUtils.getRealScreenSize();

            int width = AppState.INSTANCE.getActivity().isChromebook() ?
                    (int)MiscUtils.dpToPx(point.x) : point.x;

            params.width = width;
            params.height = imageHeight;

            image.setLayoutParams(params);

            image.requestLayout();

            // The overlay drawable differs between dark and light theme.
            int overlayDrawableId =

                    AppState.INSTANCE.getActivity().isDarkTheme() ?
                            2131231236 : 2131231237;

            overlay.setImageResource(overlayDrawableId);

            params = overlay.getLayoutParams();

            params.width = width;
            params.height = imageHeight;

            overlay.setLayoutParams(params);

            // A negative top margin equal to the height pulls the overlay up so it sits exactly
            // over the image.
            ViewGroup.MarginLayoutParams overlayParams =
                    (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();

            // Set the top margin
            overlayParams.topMargin = -imageHeight;

            // Apply the updated layout params
            overlay.setLayoutParams(overlayParams);

            // topLayout is used without a null check, so a layout holding the banner image must
            // also contain it.
            topLayout.setForeground(null);

            topLayout.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE);

            View progressTrack = rootView.findViewById(NPFog.d(2131300246));
            View purchaseGroup = rootView.findViewById(NPFog.d(2131300238));

            if (closeButton != null && progressTrack != null && purchaseGroup != null) {

                // When the progress track's right edge reaches the purchase group, the close
                // button is padded: top padding is 8 dp with no banner height and 35 dp with one.
                if (isOverlapping(progressTrack, purchaseGroup)) {
                    closeButton.setPadding((int) MiscUtils.dpToPx(12),
                            (int) MiscUtils.dpToPx(imageHeight == 0 ? 8 : 35),
                            (int) MiscUtils.dpToPx(16), 0);
                }
            }
        }
    }

    /**
     * This is a horizontal-only test. view1's right edge, its screen x plus its unconstrained
     * measured width, is compared with view2's screen x. Example: view1 at x 20 measuring 300 wide
     * reaches 320, which overlaps view2 at x 300. A value of 0 for either edge returns false.
     */
    private boolean isOverlapping(View view1, View view2) {
        int[] location1 = new int[2];
        int[] location2 = new int[2];

        // Get the measured dimensions
        view1.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int width1 = view1.getMeasuredWidth();

        // Get the location (top-left corner) of each view on the screen
        view1.getLocationOnScreen(location1);
        view2.getLocationOnScreen(location2);

        // Calculate the right edge of view1 and the left edge of view2
        int view1RightX = width1 + location1[0];
        int view2LeftX = location2[0];

        return (view1RightX >= view2LeftX) && (view1RightX != 0) && (view2LeftX != 0);
    }

    /**
     * Returns true only for a 180-degree display rotation; 0, 90 and 270 degrees all return false.
     */
    private boolean isLandscape() {

        WindowManager winManager = (WindowManager) AppState.INSTANCE.getActivity().getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        
        int rotation = winManager.getDefaultDisplay().getOrientation();

        return rotation == Surface.ROTATION_180;
    }


    /**
     * Gives the dot at pos the selected image and every other dot the unselected one. Every child
     * must be an ImageView, as buildIndicators creates them.
     */
    private void updateIndicators(int pos) {

        for (int i = 0; i < dotsLayout.getChildCount(); i++) {

            ImageView dot = (ImageView) dotsLayout.getChildAt(i);

            if (i == pos) dot.setImageResource(2131231155);
            else dot.setImageResource(2131231156);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);
    }

    /**
     * Re-runs updateLayout after the next layout pass, since the screen size and orientation feed
     * its sizes.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        this.scheduleLayoutUpdate();
    }

    /**
     * Restores fromStart, keeps this instance across configuration changes with setRetainInstance,
     * and enters full screen before any view exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            fromStart = savedInstanceState.getBoolean("fromStart", fromStart);
        }

        this.setRetainInstance(true);

        this.setFullScreen(true, "onViewCreated");
    }

    /**
     * Inflates the intro or the paywall layout according to introMode and wires only that layout's
     * views. Optional views are null-checked, but the paywall layout must contain the pager and
     * the dots container.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {

        if(!introMode) {

            rootView = inflater.inflate(
                    2131492977, container, false);
        } else {

            rootView = inflater.inflate(
                    2131492978, container, false);
        }

        if(!introMode) {

            pager = rootView.findViewById(NPFog.d(2131298766));
            dotsLayout = rootView.findViewById(NPFog.d(2131300053));

            titleView = rootView.findViewById(NPFog.d(2131298403));

            // Three fixed carousel pages, each an icon resource with a label taken from resources.
            List<PayWallItem> items = new ArrayList<>();

            items.add(new PayWallItem(2131231231,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(2131821398)));
            items.add(new PayWallItem(2131231232,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(2131821396)));
            items.add(new PayWallItem(2131231233,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(2131821389)));

            PayWallAdapter adapter = new PayWallAdapter(items);

            pager.setAdapter(adapter);

            // One dot is built per item before the first highlight, so updateIndicators finds a
            // child for every page.
            buildIndicators(items.size());

            updateIndicators(0);

            // Records the page for advancePage, moves the highlighted dot, and counts every page
            // change as activity that delays the next automatic move.
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                @Override
                public void onPageSelected(int position) {

                    currentPage = position;
                    updateIndicators(position);

                    updateLastTouchTime();
                }
            });

            subscribeRadio = rootView.findViewById(NPFog.d(2131300114));
            lifetimeRadio = rootView.findViewById(NPFog.d(2131300113));

            subscribeOption = rootView.findViewById(NPFog.d(2131300084));
            lifetimeOption = rootView.findViewById(NPFog.d(2131300075));

            // Restores the visual selection from selectedPlan, which the retained instance keeps.
            // Click listeners are attached only when both option views exist.
            if(subscribeOption != null && lifetimeOption != null) {

                if (selectedPlan == 1) {

                    lifetimeOption.setSelected(true);
                    selectPlan(false);
                } else {

                    subscribeOption.setSelected(true);
                    selectPlan(true);
                }

                // Each option click updates both rows' selected state, the plan index and the
                // radio buttons together, so they stay consistent.
                subscribeOption.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        subscribeOption.setSelected(true);
                        lifetimeOption.setSelected(false);

                        selectedPlan = 0;

                        selectPlan(true);
                    }
                });

                lifetimeOption.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        subscribeOption.setSelected(false);
                        lifetimeOption.setSelected(true);

                        selectedPlan = 1;

                        selectPlan(false);
                    }
                });
            }

            TextView disclaimer = rootView.findViewById(NPFog.d(2131298487));

            if (disclaimer != null) {

                disclaimer.setVisibility(View.GONE);
            }

            TextView notNowButton = rootView.findViewById(NPFog.d(2131300313));
            if (notNowButton != null) {
                notNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handle "Not now" click
                        AppState.INSTANCE.getActivity().goBackWithAction("paywall_not_now");
                    }
                });
            }

            closeButton = rootView.findViewById(NPFog.d(2131300245));
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Handle close button click
                        AppState.INSTANCE.getActivity().goBackWithAction("paywall_close");
                    }
                });
            }

            LinearLayout subscribeButton = rootView.findViewById(NPFog.d(2131300049));
            if (subscribeButton != null) {
                subscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tracks which buy button was used, starts the purchase for the chosen
                        // plan, then leaves the paywall.
                        AppState.INSTANCE.getActivity().trackPromoView(selectedPlan == 1 ? "lifetimeBuyNowButton" : "subscribeBuyNowButton", "");

                        // Handle subscribe button click
                        AppState.INSTANCE.getActivity().startPurchase(fromStart, selectedPlan == 1);

                        AppState.INSTANCE.getActivity().goBackWithAction("paywall_subscribe");
                    }
                });
            }

            // Removes every match of the second resource string from the first; replaceAll treats
            // that string as a regular expression.
            TextView text2 = rootView.findViewById(NPFog.d(2131300237));

            if (text2 != null) {
                text2.setText(
                        ((String) AppState.INSTANCE.getActivity().getResources().getText(2131821390))
                                .replaceAll((String) AppState.INSTANCE.getActivity().getResources().getText(2131821391), "")
                );
            }

            // The Handler runs on the main looper, so advancePage touches views on the UI thread.
            // The first check comes one full period after the view is created.
            handler = new Handler(Looper.getMainLooper());
            autoScrollRunnable = new AutoScrollRunnable(this, adapter);

            handler.postDelayed(autoScrollRunnable, autoScrollDelayMs);
        } else {
            // Intro mode

            LinearLayout continueButton = rootView.findViewById(NPFog.d(2131299455));
            // Continuing stores 0 for the intro setting, so paywall fragments constructed
            // afterwards use the full layout. It then logs the step and asks the activity to show
            // the paywall.
            if (continueButton != null) {
                continueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppState.INSTANCE.getSettings().savePayWallIntroMode(0);

                        AppState.INSTANCE.getActivity().trackPromoView("viewGetPlusWin", "FirstStart");

                        AppState.INSTANCE.getActivity().logSimpleEvent("vizardContinue");

                        AppState.INSTANCE.getActivity().showPayWallFragment(source, fromStart);
                    }
                });
            }

            TextView centerText = rootView.findViewById(NPFog.d(2131298483));

            // highlightSpan expects the second resource string to occur inside the first.
            if(centerText != null) {
                highlightSpan(centerText,
                        (String) AppState.INSTANCE.getActivity().getResources().getText(2131821384),
                        (String) AppState.INSTANCE.getActivity().getResources().getText(2131821385));
            }
        }

        return rootView;
    }

    /**
     * true checks the subscription radio and unchecks the lifetime one, and false does the
     * reverse. The radios are used without null checks, so both must exist.
     */
    private void selectPlan(boolean yearly) {

        subscribeRadio.setSelected(yearly);
        subscribeRadio.setChecked(yearly);

        lifetimeRadio.setSelected(!yearly);
        lifetimeRadio.setChecked(!yearly);
    }

    /**
     * Removing pending posts stops the carousel task from reaching the views of a destroyed
     * layout. In intro mode the Handler is never created.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if (handler != null) {
            handler.removeCallbacks(autoScrollRunnable);
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    /**
     * Hiding shows the toolbar again, releases the orientation lock and restores the frame fit;
     * showing again re-enters full screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        if (hidden) {
            setFullScreen(false, "hidden");
        } else {
            setFullScreen(true, "Unhidden");
        }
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
    public void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved so onCreate can restore it after recreation.
        outState.putBoolean("fromStart", fromStart);
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Registers this fragment as a filter that accepts every name, then schedules the first layout
     * update.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        MiscUtils.getInstance().setFilter(this, false);
        this.scheduleLayoutUpdate();
    }

    @Override
    public boolean accept(String name) {
        return true;
    }

    @Override
    public String getLabel() {
        return "PayWallFragment";
    }

    /**
     * Adds a one-shot global layout listener so updateLayout runs once after the next layout pass.
     * Nothing is scheduled while the fragment is not visible.
     */
    private void scheduleLayoutUpdate() {

        if (!this.isVisible()) {
            return;
        }

        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Removed first so that later layout passes do not call updateLayout
                        // again.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        updateLayout();
                    }
                });
    }

    /**
     * Sizes the paywall to the device after layout. Here landscape means Chromebook or tablet
     * mode, not the current orientation. Intro mode returns after the panel, footer and subtitle
     * steps. The full layout also sets the spacer, the middle column width, the banner through a
     * posted LayoutAdjustRunnable, and the price texts.
     */
    private void updateLayout() {

        int orientation = MiscUtils.getOrientation();

        boolean landscape =
                (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode());

        float value;

        // Left panel

        LinearLayout leftPanel = rootView.findViewById(NPFog.d(2131300234));

        if (leftPanel != null && landscape) {

            int width;

            // Panel width is the screen width minus 48, capped at 450, in the units dpToPx
            // converts from. On Chromebook the raw width is used without pxToDp. Example: a
            // converted width of 500 gives 452, which is capped to 450.
            value = (AppState.INSTANCE.getActivity().isChromebook() ?
                    (float) MiscUtils.getRealScreenSize().x :
                    (float) MiscUtils.pxToDp(MiscUtils.getRealScreenSize().x)) - 48.0f;

            width = !landscape ? ViewGroup.LayoutParams.MATCH_PARENT :
                    (int) MiscUtils.dpToPx(value > 450.0f ? 450.0f : value);

            leftPanel.setLayoutParams(
                    new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        Point size = MiscUtils.getRealScreenSize();

        // Height follows the same Chromebook rule. Below 650, both the footer and the second text
        // view are hidden.
        float height = (AppState.INSTANCE.getActivity().isChromebook()) ? (float) size.y :
                (float) MiscUtils.pxToDp(size.y);

        View footer = rootView.findViewById(NPFog.d(2131300235));

        if(footer != null) {

            footer.setVisibility(height < 650 ? View.GONE : View.VISIBLE);
        }

        // Subtitle

        TextView subtitleTextView = rootView.findViewById(NPFog.d(2131300244));

        if (subtitleTextView != null) {

            String subtitlePref = (String) AppState.INSTANCE.getActivity()
                    .getResources().getText(2131821387);

            // Line breaks in the subtitle are dropped only in Chromebook or tablet mode while the
            // reported orientation is landscape.
            if (landscape && orientation == Configuration.ORIENTATION_LANDSCAPE) {

                subtitleTextView.setText(subtitlePref.replaceAll("\n", ""));
            } else {

                subtitleTextView.setText(subtitlePref);
            }
        }

        TextView text2 = rootView.findViewById(NPFog.d(2131298480));

        if (text2 != null) {

            text2.setVisibility(height < 650 ? View.GONE : View.VISIBLE);
        }

        if (introMode) {

            return;
        }

        // Empty view height

        View emptyView = rootView.findViewById(NPFog.d(2131300225));

        if (emptyView != null) {

            // On phones, subscription statuses 2 and -1 give the spacer zero height and other
            // statuses give it 24 dp. In Chromebook or tablet mode the spacer is always used: 80
            // dp on Chromebook, otherwise 40 dp.
            int status = SubscriptionStatus.getStatus(AppState.INSTANCE.getActivity());

            boolean isList = (status != 2 && status != -1);

            int listSeparatorHeight = (int) (MiscUtils.dpToPx(24));

            if (landscape) {

                listSeparatorHeight = (int) MiscUtils.dpToPx(40);

                if (AppState.INSTANCE.getActivity().isChromebook()) {
                    listSeparatorHeight = (int) MiscUtils.dpToPx(80);
                }

                isList = true;
            }

            emptyView.setLayoutParams(
                    new LinearLayout.LayoutParams(0,
                            (isList ? listSeparatorHeight : 0)));
        }

        landscape = (AppState.INSTANCE.getActivity().isChromebook() ||
                AppState.INSTANCE.getActivity().isTabletMode());

        // Middle layout

        LinearLayout middleLayout = rootView.findViewById(NPFog.d(2131300018));

        if (middleLayout != null) {

            // The middle column fills the parent on phones and is 450 dp wide in Chromebook or
            // tablet mode.
            int width = !landscape ? ViewGroup.LayoutParams.MATCH_PARENT :
                    (int) MiscUtils.dpToPx(450);

            middleLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Image view

        LinearLayout topLayout = rootView.findViewById(NPFog.d(2131300226));
        LinearLayout anchor = rootView.findViewById(NPFog.d(2131300236));
        ImageView imageView = rootView.findViewById(NPFog.d(2131300232));
        LinearLayout bottomLayout = rootView.findViewById(NPFog.d(2131300238));

        if ((topLayout != null) && (anchor != null) && (imageView != null)
                && (bottomLayout != null)) {

            // The target banner height is the screen height divided by 4.2; for example, 2100
            // gives 500. On Chromebook the result is passed through dpToPx.
            value = (float) size.y / 4.2f;
            value = (AppState.INSTANCE.getActivity().isChromebook()) ? MiscUtils.dpToPx(value) : value;

            float finalValue = value;

            // Posted to the root view so the measurement runs after the current pass, when the
            // layouts report their heights.
            rootView.post(new LayoutAdjustRunnable(this,
                    imageView, topLayout, bottomLayout, anchor, finalValue));
        }

        TextView text2InsLeftPadding = rootView.findViewById(NPFog.d(2131300286));

        TextView text2InscriptionTextView = rootView.findViewById(NPFog.d(2131300284));

        TextView removeStrikingFromThisView = rootView.findViewById(NPFog.d(2131300285));

        if (text2InsLeftPadding != null && text2InscriptionTextView != null && removeStrikingFromThisView != null) {

            // Each price string that reads unknown, ignoring case, is shown as empty. The full
            // price is struck through, and it is hidden entirely when unknown.
            String text2InsLeftPadString = AppState.INSTANCE.getActivity().getPriceNote();

            text2InsLeftPadding.setText(text2InsLeftPadString
                    .equalsIgnoreCase("unknown") ? "" : text2InsLeftPadString);

            String text1String = AppState.INSTANCE.getActivity().getPrice();

            text2InscriptionTextView.setText(text1String
                    .equalsIgnoreCase("unknown") ? "" : text1String);

            String removeStrikingFromThisViewString = AppState.INSTANCE.getActivity().getFullPrice();

            removeStrikingFromThisView.setText(removeStrikingFromThisViewString
                    .equalsIgnoreCase("unknown") ? "" : removeStrikingFromThisViewString);
            removeStrikingFromThisView.setPaintFlags(
                    removeStrikingFromThisView.getPaintFlags() |
                            Paint.STRIKE_THRU_TEXT_FLAG);
            removeStrikingFromThisView.setVisibility(
                    removeStrikingFromThisViewString
                            .equalsIgnoreCase("unknown") ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Replaces all children with count new 40 by 10 dp dot images, each in the unselected state.
     */
    private void buildIndicators(int count) {

        dotsLayout.removeAllViews();

        for (int i = 0; i < count; i++) {

            ImageView dot = new ImageView(requireContext());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) MiscUtils.dpToPx(40),
                    (int) MiscUtils.dpToPx(10));

            dot.setLayoutParams(params);

            dot.setImageResource(2131231156);

            dotsLayout.addView(dot);
        }
    }

    /**
     * Called from the pre-draw listener registered in adjustImageLayout.
     */
    final void setImageHeight(int imageHeight) {

        this.imageHeight = imageHeight;
    }

    /**
     * Works out how tall the banner may be and passes that to layoutBanner. It first registers a
     * one-shot pre-draw listener that records the image's measured height for a later call. This
     * call uses the height stored earlier, which is 0 on the first run.
     */
    public static void adjustImageLayout(
            PayWallFragment fragment,
            ImageView imageView,
            LinearLayout topLayout,
            LinearLayout bottomLayout,
            LinearLayout anchor,
            float finalValue)
    {

        // Get the height of the image after the layout pass

        imageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {

                        imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                        fragment.setImageHeight(imageView.getMeasuredHeight());

                        return true;
                    }
                });

        // Compute top height

        float topHeight = topLayout.getHeight();

        Rect topRect = new Rect();
        topLayout.getGlobalVisibleRect(topRect);

        topRect.height();

        // Compute bottom height
        float bottomHeight = bottomLayout.getHeight();

        Rect anchorRect = new Rect();
        anchor.getGlobalVisibleRect(anchorRect);

        // Subtracting this negative offset adds the stored image height back when the image is
        // visible.
        int imageOffset = -fragment.imageHeight;

        // Space left in the anchor after the target banner, the top layout and half the bottom
        // layout. Example: anchor 1200, visible image height 300, target 500, top 200 and bottom
        // 400 give 1200 + 300 - 500 - 200 - 200 = 600.
        float value = anchorRect.height()
                - (imageView.getVisibility() == View.VISIBLE ? imageOffset : 0)
                - finalValue - topHeight - bottomHeight / 2.0f;

        // Elastic padding based on the image height
        value = finalValue + (value > 0 ? 0 : value);

        // A positive remainder keeps the full target, and a negative one shrinks it; for example,
        // -100 turns 500 into 400. Anything under 30 dp becomes 0, which gives the banner image
        // and overlay zero height.
        fragment.layoutBanner((int) (value < MiscUtils.dpToPx(30) ? 0 : value));
    }
}
