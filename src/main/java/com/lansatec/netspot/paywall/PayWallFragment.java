/*
 * Shows a paywall screen in one of two layouts, picked when the fragment is constructed from the
 * stored intro mode setting. The intro layout has a continue button that clears that setting and
 * asks the activity to show the paywall again. The main layout has an auto-scrolling three-slide
 * pager, a monthly/lifetime choice, prices, and close, not-now and buy actions that all leave
 * through the activity's onBackPressed. Sizing runs after layout: onViewCreated and
 * onConfigurationChanged call setTopImage, which waits for the next global layout and runs
 * setTopImageInt, and in the main layout that posts a measurement whose result goes to
 * setMapOnTop. mPurchaseMode is shared by the plan rows, the buy button and getPurchaseMode, while
 * the pager callback and the auto-scroll runnable share currentPage and lastClickTime.
 */
package com.lansatec.netspot.paywall;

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
import android.text.Spanned;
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

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.baseClasses.NavigationUtils;
import com.lansatec.netspot.onboarding.MainAppViewOnboarding;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with the MiscUtils singleton as its filter in onViewCreated; doBack answers true for
 * every tag.
 */
public class PayWallFragment extends Fragment implements MiscUtils.Filter {

    public static final String TAG = "PayWallFragment";
    /**
     * Passed on to getSubscription and showPayWallFragment; saved in onSaveInstanceState and read
     * back in onCreate, because the no-argument constructor resets it to false.
     */
    private boolean atAppStart;
    private ViewPager2 viewPager;
    private TextView textMessage;
    private LinearLayout indicatorLayout;
    private Handler handler;
    private Runnable autoScrollRunnable;
    /**
     * Index of the last selected page, written by the page-change callback and read by the
     * auto-scroll runnable to pick the next page.
     */
    private int currentPage = 0;
    private RadioButton radioMonthly;
    private RadioButton radioLifetime;
    private LinearLayout mRadioMonthly;
    private RelativeLayout mRadioLifetime;
    private ImageView paywallclose;

    /**
     * 0 means monthly and 1 means lifetime; the default 0 makes the monthly row selected when the
     * view is first built.
     */
    private int mPurchaseMode = 0;
    /**
     * Fixed at construction: true only when the stored intro mode is 1. It picks the layout and
     * skips all main-layout sizing.
     */
    private boolean mIntro;
    /**
     * Serves both as the gap between automatic page turns and as the quiet time needed after the
     * last page selection before the next turn.
     */
    private final int AUTO_SCROLL_DELAY = 5000; // 5 seconds in milliseconds

    /**
     * Used when the system recreates the fragment, so atAppStart starts false here and is restored
     * from the saved bundle in onCreate.
     */
    public PayWallFragment() {
        this(false);
    }

    public PayWallFragment(boolean atAppStart) {
        this.atAppStart = atAppStart;
        // The setting is read once here, so saving a new intro mode later only affects fragments
        // constructed afterwards.
        mIntro = (AppState.INSTANCE.getSettings().getPayWallIntroMode() == 1);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);


    }

    /**
     * True when the default display is rotated 180 degrees, so a full-screen lock can keep an
     * upside-down phone in reverse portrait instead of flipping it.
     */
    private boolean reversePortraitRotate() {
        WindowManager wm = (WindowManager) AppState.INSTANCE.getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getOrientation() == Surface.ROTATION_180;
    }
    /**
     * Always expands the toolbar and clears its title. Orientation is only locked on phones
     * (neither Chromebook nor tablet mode): full screen locks portrait or reverse portrait,
     * leaving full screen hands orientation back to the sensor. The toolbar is shown only when not
     * full screen.
     */
    public void setFullScreen(boolean fullScreen, String from) {
        AppState.INSTANCE.getActivity().showExpandedToolbar(this.getClass().getSimpleName() + " - setFullScreen",
                false, true, null);
        AppState.INSTANCE.getActivity().setToolbarTitle("", true, "PayWallFragment");
        if (!AppState.INSTANCE.getActivity().isChromebook &&
                !AppState.INSTANCE.getActivity().isTabletMode()) {
            if (fullScreen) {
                if (!reversePortraitRotate()) AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else  AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else
                AppState.INSTANCE.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        AppState.INSTANCE.getActivity().showToolbar(!fullScreen);
        // In the main layout the activity's main app view is cast to MainAppViewOnboarding and its
        // fit is switched off while full screen; the intro layout leaves it alone.
        if (!mIntro) {
            FrameLayout mainAppView = AppState.INSTANCE.getActivity().getMainAppView();
            if (mainAppView != null) ((MainAppViewOnboarding) mainAppView).setFit(!fullScreen);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            atAppStart = savedInstanceState.getBoolean("atAppStart", atAppStart);
        }
        // The instance is kept across configuration changes, so fields such as mPurchaseMode,
        // backFragmentTag and the handler survive while the view is rebuilt.
        setRetainInstance(true);
        // Runs before the view exists; setFullScreen only works on the activity, so it needs no
        // views.
        setFullScreen(true, "onViewCreated");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs sizing because screen width, height and orientation feed every size in
        // setTopImageInt.
        setTopImage();
    }

    private void setTopImage() {
        // Only when visible. The listener removes itself on its first call, so each call to
        // setTopImage sizes once, after the next layout pass, when positions and sizes reflect the
        // new configuration.
        if (isVisible()) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            setTopImageInt();
                        }
                    });
        }
    }

    /**
     * Sizes the top image and its gradient to the window width and the given height. The
     * gradient's negative top margin pulls it up over the image, so with offset 300 the gradient
     * covers the 300 px image exactly. An offset of 0 collapses both.
     */
    private void setMapOnTop(int offset) {
        ImageView imageView = rootView.findViewById(R.id.payWallTopImage);
        ImageView gradientView = rootView.findViewById(R.id.payWallTopGradient);
        LinearLayout sliderLayout = rootView.findViewById(R.id.payWallSlider);
        if ((imageView == null) || (gradientView == null)) return;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        Point  display = MiscUtils.getRealScreenSize();
        int windowWidth = 0;
        // The width from getRealScreenSize goes through dpToPx on a Chromebook and is used as
        // pixels elsewhere.
        if (AppState.INSTANCE.getActivity().isChromebook) {
            windowWidth = (int) MiscUtils.dpToPx(display.x);
        } else {
            windowWidth = display.x;
        }
        params.width = windowWidth;
        params.height = offset;
        imageView.setLayoutParams(params);
        imageView.requestLayout();

        boolean dark = AppState.INSTANCE.getActivity().getGlobalDarkTheme();
        // The gradient drawable follows the activity's global dark theme.
        gradientView.setImageResource(dark ? R.drawable.paywalltop_gradient : R.drawable.paywalltop_gradient_white);
        ViewGroup.LayoutParams params1 = gradientView.getLayoutParams();
        params1.width = windowWidth;
        params1.height = offset;
        gradientView.setLayoutParams(params1);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) gradientView.getLayoutParams();
        marginParams.topMargin = offset * -1;
        gradientView.setLayoutParams(marginParams);
        // The slider's foreground is cleared and the slider, image and gradient are made visible
        // only after their sizes are set.
        sliderLayout.setForeground(null);

        sliderLayout.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        gradientView.setVisibility(View.VISIBLE);

        // Control paywall close image

        View paywallclose = rootView.findViewById(R.id.paywallcloseContainer);
        View sliderView = rootView.findViewById(R.id.payWallSliderTextContainer);
        // Leaves the close icon's padding alone when either close view or the slider text
        // container is missing.
        if ((paywallclose == null) || (this.paywallclose == null) || (sliderView == null)) return;

        // When the close container reaches into the slider text, the close icon gets more top
        // padding: 35 dp while the top image has height, 8 dp when the offset is 0.
        if (isViewOverlapping(paywallclose, sliderView))
            this.paywallclose.setPadding((int) MiscUtils.dpToPx(12), (int) MiscUtils.dpToPx(offset == 0 ? 8 : 35), (int) MiscUtils.dpToPx(16), 0);
    }

    /**
     * Checks only the horizontal axis. The first view is measured unconstrained and its right edge
     * is its screen x plus that width; the second view's left edge is its screen x. For example, x
     * 900 and width 100 give r 1000, which against l 40 returns true. The result is false whenever
     * either edge is exactly 0.
     */
    private boolean isViewOverlapping(View view, View toCheckView) {
        int[] firstPosition = new int[2];
        int[] secondPosition = new int[2];
        view.measure(0, 0);
        view.getLocationOnScreen(firstPosition);
        toCheckView.getLocationOnScreen(secondPosition);
         int r = firstPosition[0]+view.getMeasuredWidth();
        int l = secondPosition[0];
        return r >= l && !(r==0 || l==0);
    }

    /**
     * Measured height of the top image, stored by the pre-draw listener in setTopImageInt; it
     * stays 0 until that listener has run once.
     */
    private int finalHeight;
    private void setFinalHeight(int height){
        finalHeight = height;
    }


    /**
     * Works from the real screen size. It caps the free-features width on tablets, hides the
     * spacer and bottom warning on short screens, and adjusts the title line breaks. In the main
     * layout it also sets the bottom button padding and container width, sizes the top image, and
     * fills in the prices.
     */
    private void setTopImageInt() {
        int orientation = MiscUtils.getOrientation();
        boolean isTabletMode = AppState.INSTANCE.getActivity().isChromebook() ||
                AppState.INSTANCE.getActivity().isRealTabletMode();
// Control Display Width for PayWall Free Features
        LinearLayout freeFeaturesLayout = rootView.findViewById(R.id.paywall_free_features_container);
        // On a tablet or Chromebook the width is the screen width in dp minus 48, capped at 450
        // dp. A 1200 px screen at density 2 gives 600 - 48 = 552, so 450 dp is used.
        if ((freeFeaturesLayout != null) && isTabletMode) {
            float width = (AppState.INSTANCE.getActivity().isChromebook() ?
                    (float) MiscUtils.getRealScreenSize().x :
                    (float) MiscUtils.pxToDp(MiscUtils.getRealScreenSize().x)) -
                    48;
            int paddingWidth = (int) (!isTabletMode ? ViewGroup.LayoutParams.MATCH_PARENT : MiscUtils.dpToPx(width > 450 ? 450 : width));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(paddingWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            freeFeaturesLayout.setLayoutParams(lp);
        }
        Point  display = MiscUtils.getRealScreenSize();
        // Screen height in dp (the raw value on a Chromebook); below 650 the spacer and the bottom
        // warning are removed with GONE.
        float displayHeight = AppState.INSTANCE.getActivity().isChromebook ? display.y : MiscUtils.pxToDp(display.y);
// Control display of padding to allow image full display in slide show item
        View padding = rootView.findViewById(R.id.paywall_free_features_container_padding);
        if (padding != null) {
            padding.setVisibility(displayHeight < 650 ? View.GONE : View.VISIBLE);
        }
        TextView freeFeaturesTitle = rootView.findViewById(R.id.paywall_free_features_title);
        if (freeFeaturesTitle != null) {
            CharSequence welcome =
                    AppState.INSTANCE.getActivity().getResources().getText(R.string.wsWelcom);
            // The title keeps its line breaks except on a tablet in landscape, where all newlines
            // are removed so it reads as one line.
            if ((!isTabletMode) || (orientation != Configuration.ORIENTATION_LANDSCAPE))
                freeFeaturesTitle.setText((String) welcome);
            else
                freeFeaturesTitle.setText(((String) welcome).replaceAll("\n", ""));

        }

        TextView bottomWarning = rootView.findViewById(R.id.subscriptionBottomWarining);
        if (bottomWarning != null) {
            bottomWarning.setVisibility(displayHeight < 650 ? View.GONE : View.VISIBLE);
        }

        // Everything from here applies only to the main layout.
        if (!mIntro) {
            View buttonPadding = rootView.findViewById(R.id.payWallBottomButtonPadding);
            if (buttonPadding != null) {
                // Navigation mode 2 or -1 gets no padding and any other mode gets 24 dp. Tablet
                // mode always pads: 40 dp, or 80 dp in Chromebook desktop mode.
                int navigationMode = NavigationUtils.getNavigationMode(AppState.INSTANCE.getActivity());
                boolean isPadding = true;
                // no padding for gesture navigation (2) or an unknown mode
                if (navigationMode == 2 || navigationMode == -1) isPadding = false;
                int paddingHeight = (int) MiscUtils.dpToPx(24);
                if (isTabletMode) {
                    isPadding = true;
                    paddingHeight = (int) MiscUtils.dpToPx(40);
                    if (AppState.INSTANCE.getActivity().isChromebookDesktopMode()) {
                        paddingHeight = (int) MiscUtils.dpToPx(80);
                    }

                }
                if (isPadding == false) paddingHeight = 0;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, paddingHeight);
                buttonPadding.setLayoutParams(lp);

            }
            // Unlike isTabletMode above, this uses the activity's isTabletMode; when true the
            // bottom container is fixed at 450 dp, otherwise it fills the width.
            boolean isRealTabletMode = AppState.INSTANCE.getActivity().isChromebook() ||
                    AppState.INSTANCE.getActivity().isTabletMode();
            LinearLayout bottomContainer = rootView.findViewById(R.id.map_create_bottom_container);
            if (bottomContainer != null) {
                int bottomContainerWidth = isRealTabletMode ?
                        (int)MiscUtils.dpToPx(450) :
                        ViewGroup.LayoutParams.MATCH_PARENT;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bottomContainerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                bottomContainer.setLayoutParams(lp);
            }


            LinearLayout slider = rootView.findViewById(R.id.payWallSlider);
            LinearLayout holderSlider = rootView.findViewById(R.id.payWallSliderContainer);
            ImageView topImage = rootView.findViewById(R.id.payWallTopImage);
            LinearLayout sliderTextContainer = rootView.findViewById(R.id.payWallSliderTextContainer);
            if ((slider != null) && (holderSlider != null) && (topImage != null) && (sliderTextContainer != null)) {
                boolean isChromebook = AppState.INSTANCE.getActivity().isChromebook;
                // The target image height is a fixed share of the screen height, e.g. 2100 px /
                // 4.2 = 500, converted with dpToPx on a Chromebook.
                float mapHeight = (float)display.y / 4.2f;

                float height = isChromebook ? (float)MiscUtils.dpToPx(mapHeight) : mapHeight;

                // Posted so the heights below are read after the current layout pass. The pre-draw
                // listener only fires at the next draw, so the finalHeight read in this same
                // runnable is the one an earlier pass stored, 0 the first time.
                rootView.post(() -> {
                    topImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            topImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            setFinalHeight(topImage.getMeasuredHeight());
                            return true;
                        }
                    });

                    float sliderHeight = slider.getHeight();
                    Rect visibleRect = new Rect();
                    slider.getGlobalVisibleRect(visibleRect);
                    visibleRect.height();

                    float sliderTextViewHeight = sliderTextContainer.getHeight();
                    Rect visibleRectSliderContainer = new Rect();
                    holderSlider.getGlobalVisibleRect(visibleRectSliderContainer);
                    // Negated so that subtracting it in freeSpace adds the current image height
                    // back when the image is visible.
                    int topImageOffset = finalHeight * -1;
                    boolean topImageVisible = topImage.getVisibility() == View.VISIBLE;
                    // space left for the top image inside the slider container
                    float freeSpace = visibleRectSliderContainer.height() - (topImageVisible ? topImageOffset : 0)
                            - height - sliderHeight - sliderTextViewHeight / 2.0f;
                    // A shortfall shrinks the image. For example, container 1600, finalHeight 0,
                    // height 500, slider 800 and text 200 give 1600 - 500 - 800 - 100 = 200 free,
                    // so the full 500 is kept. With a slider of 1100 the free space is -100 and
                    // the image becomes 400. Anything under 30 dp collapses to 0.
                    float actualImageHeight = height + (freeSpace > 0 ? 0 : freeSpace);
                    if (actualImageHeight < MiscUtils.dpToPx(30)) actualImageHeight = 0;
                    setMapOnTop((int) actualImageHeight);
                });
            }


            TextView priceMonth = rootView.findViewById(R.id.priceMonthly);
            TextView priceLifeTime= rootView.findViewById(R.id.priceLifetime);
            TextView priceLifeTimeFake = rootView.findViewById(R.id.priceLifetimeFake);
            // Leaves the method without prices if any price view is missing.
            if ((priceMonth == null) || (priceLifeTime == null) || (priceLifeTimeFake == null)) return;
            String sPriceMonth = AppState.INSTANCE.getActivity().getSubscriptionPrice();
            // The string "unknown" in any case is shown as empty text. The fake lifetime price is
            // struck through and hidden entirely when unknown.
            priceMonth.setText(sPriceMonth.equalsIgnoreCase("unknown") ? "" : sPriceMonth);
            String sPriceLifeTime = AppState.INSTANCE.getActivity().getInAppPrice();
            priceLifeTime.setText(sPriceLifeTime.equalsIgnoreCase("unknown") ? "" : sPriceLifeTime);
            String sPriceLifeTimeFake = AppState.INSTANCE.getActivity().getInAppPriceFake();
            priceLifeTimeFake.setText(sPriceLifeTimeFake.equalsIgnoreCase("unknown") ? "" : sPriceLifeTimeFake);
            priceLifeTimeFake.setPaintFlags(priceLifeTimeFake.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            priceLifeTimeFake.setVisibility(sPriceLifeTimeFake.equalsIgnoreCase("unknown") ? View.GONE : View.VISIBLE);



        }
    }

    /**
     * textMessage is only looked up in the main layout, so this needs onCreateView to have built
     * that layout.
     */
    public void setTextMessage(String message) {
        textMessage.setText(message);
    }

    public int getPurchaseMode() {
        return mPurchaseMode;
    }
    /**
     * Time of the last page selection. Auto-scroll waits until AUTO_SCROLL_DELAY has passed since
     * it. The initial 0 makes the first check pass at once; access goes through synchronized
     * accessors.
     */
    private long lastClickTime = 0;
    private synchronized void setLastClickTime() {
        lastClickTime = System.currentTimeMillis();
    }
    private synchronized long getLastClickTime() {
        return lastClickTime;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // mIntro alone decides which layout is inflated and which controls are wired.
        if (!mIntro)
            rootView = inflater.inflate(R.layout.fragment_pay_wall, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_pay_wall_free_intro, container, false);
        if (!mIntro) {
            viewPager = rootView.findViewById(R.id.viewPager);
            indicatorLayout = rootView.findViewById(R.id.indicatorLayout);
            textMessage = rootView.findViewById(R.id.textMessage);
            // Tạo danh sách slide items
            List<SlideItem> slideItems = new ArrayList<>();
            slideItems.add(new SlideItem(R.drawable.paywall_item1,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(
                            R.string.wspVisualize)));
            slideItems.add(new SlideItem(R.drawable.paywall_item2,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(
                            R.string.wspPlanning)));
            slideItems.add(new SlideItem(R.drawable.paywall_item3,
                    (String) AppState.INSTANCE.getActivity().getResources().getText(
                            R.string.wspBestChannels)));
            SliderAdapter adapter = new SliderAdapter(slideItems);
            viewPager.setAdapter(adapter);

            // One indicator per slide, with the first marked active to match the pager's starting
            // page.
            setupIndicators(slideItems.size());
            setCurrentIndicator(0);


            // Every selection updates the indicator and restarts the quiet time, including
            // selections made by auto-scroll itself.
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    setCurrentIndicator(position);
                    setLastClickTime();
                }
            });

            // Khởi tạo tự động trượt
            handler = new Handler(Looper.getMainLooper());
            // Reschedules itself. If the last selection was 2000 ms ago, it waits another 3000 ms.
            // Once 5000 ms or more have passed, it moves to (currentPage + 1) % count, so with
            // three slides page 2 wraps to 0, and it runs again in 5000 ms. An empty adapter ends
            // the loop.
            autoScrollRunnable = () -> {
                int pageCount = adapter.getItemCount();
                if (pageCount > 0) {
                    int nextItem = (currentPage + 1) % pageCount;
                    long delta = System.currentTimeMillis() - getLastClickTime();
                    if (delta >= AUTO_SCROLL_DELAY) {
                        viewPager.setCurrentItem(nextItem, true);
                        handler.postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY);
                    } else
                        handler.postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY - delta);
                }
            };
            // First run after one full delay; onDestroyView removes it.
            handler.postDelayed(autoScrollRunnable, AUTO_SCROLL_DELAY);

            radioMonthly = rootView.findViewById(R.id.radioMonthly);
            radioLifetime = rootView.findViewById(R.id.radioLifetime);

            mRadioMonthly = rootView.findViewById(R.id.layoutMonthly);
            mRadioLifetime = rootView.findViewById(R.id.layoutLifetime);
            // The initial selection follows mPurchaseMode, which keeps its value when the retained
            // fragment's view is rebuilt.
            if ((mRadioMonthly != null) && (mRadioLifetime != null)) {
                if (mPurchaseMode == 1) {
                    mRadioLifetime.setSelected(true);
                    setMonthlyRadioMode(false);
                } else {
                    mRadioMonthly.setSelected(true);
                    setMonthlyRadioMode(true);
                }
                // Each row click sets both rows' selected state, records the mode and syncs the
                // radio buttons, keeping exactly one plan chosen.
                mRadioMonthly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mRadioMonthly.setSelected(true);
                        mRadioLifetime.setSelected(false);
                        mPurchaseMode = 0;
                        setMonthlyRadioMode(true);
                    }
                });
                mRadioLifetime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mRadioMonthly.setSelected(false);
                        mRadioLifetime.setSelected(true);
                        mPurchaseMode = 1;
                        setMonthlyRadioMode(false);
                    }
                });
            }

            TextView details = rootView.findViewById(R.id.subscribeDetails);
            if (details != null) details.setVisibility(View.GONE);

            TextView mNotNow = rootView.findViewById(R.id.notNow);
            // Not now and close both leave through the activity's onBackPressed, each passing its
            // own tag.
            if (mNotNow != null) mNotNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppState.INSTANCE.getActivity().onBackPressed("paywall_not_now");
                }
            });
            paywallclose = rootView.findViewById(R.id.paywallclose);

            if (paywallclose != null) paywallclose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppState.INSTANCE.getActivity().onBackPressed("paywall_close");
                }
            });

            LinearLayout buyNow = rootView.findViewById(R.id.instruction);
            // Logs an event named after the chosen plan, then starts the purchase (lifetime when
            // mode is 1, otherwise subscription), then closes the paywall.
            if (buyNow != null)
                buyNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppState.INSTANCE.getActivity().setFirebaseEventFromPaywall((mPurchaseMode == 1) ? "lifetimeBuyNowButton" : "subscribeBuyNowButton", "");
                        AppState.INSTANCE.getActivity().
                                getSubscription(atAppStart, mPurchaseMode == 1);
                        AppState.INSTANCE.getActivity().onBackPressed("paywall_subscribe");
                    }
                });

            TextView sliderText = rootView.findViewById(R.id.payWallSliderText);
            if (sliderText != null) {
                CharSequence caption =
                        AppState.INSTANCE.getActivity().getResources().getText(R.string.wspCaption);
                CharSequence captionPlus =
                        AppState.INSTANCE.getActivity().getResources().getText(R.string.wspCaptionPlus);
                // captionPlus is used as a regular-expression pattern, and every match of it is
                // removed from caption.
                String result = ((String) caption).replaceAll((String) captionPlus,"");
                sliderText.setText(result);
            }
        } else {
            // Saves intro mode 0 so later instances inflate the main layout, logs two events, then
            // asks the activity to show the paywall with backFragmentTag and atAppStart.
            LinearLayout buttonNext = rootView.findViewById(R.id.buttonNextFromPayWallIntro);
            if (buttonNext != null)
                buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppState.INSTANCE.getSettings().savePayWallIntroMode(0);
                        AppState.INSTANCE.getActivity().setFirebaseEventFromPaywall("viewGetPlusWin", "FirstStart");
                        AppState.INSTANCE.getActivity().setFirebaseEvent("vizardContinue");
                        AppState.INSTANCE.getActivity().
                                showPayWallFragment(backFragmentTag, atAppStart);
                    }
                });
            final TextView textFreeFeatures = rootView.findViewById(R.id.subscriptionFreeFeatures);
            if (textFreeFeatures != null) {
                setHintWithPartialColor(textFreeFeatures, (String) AppState.INSTANCE.getActivity().
                                getResources().getText(R.string.wsFreefeatures),
                        (String)AppState.INSTANCE.getActivity().
                                getResources().getText(R.string.wsFreefeaturesSel));

            }
        }
        return rootView;
    }

    /**
     * Colors only the first occurrence of coloredPart: with "abcXYZdef" and "XYZ", pre is "abc"
     * and the span covers 3 to 6. coloredPart must occur in fullText, otherwise indexOf returns -1
     * and substring throws.
     */
    private void setHintWithPartialColor(TextView textView, String fullText, String coloredPart) {
        if (textView == null) return;
        String preText = fullText.substring(0, fullText.indexOf(coloredPart));
        String postText = fullText.substring(fullText.indexOf(coloredPart) + coloredPart.length(), fullText.length());
        fullText = preText + coloredPart + postText;
        int color = AppState.INSTANCE.getActivity().getColor(R.color.colorFreeFeatures);
        Spannable spanString = new SpannableString(fullText);
        spanString.setSpan(new ForegroundColorSpan(color), preText.length(), (preText + coloredPart).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spanString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Keeps both selected and checked state of the two radio buttons opposite to each other; it
     * uses the buttons found in onCreateView.
     */
    private void setMonthlyRadioMode(boolean monthly) {
        radioMonthly.setSelected(monthly);
        radioMonthly.setChecked(monthly);
        radioLifetime.setSelected(!monthly);
        radioLifetime.setChecked(!monthly);
    }

    /**
     * Rebuilds the row of 40 x 10 dp indicator images from scratch, all inactive.
     */
    private void setupIndicators(int count) {
        indicatorLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView indicator = new ImageView(requireContext());
            indicator.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) MiscUtils.dpToPx(40),
                    (int) MiscUtils.dpToPx(10)));
            indicator.setImageResource(R.drawable.indicator_pager_non_active);
            indicatorLayout.addView(indicator);
        }
    }

    /**
     * Only the child at position gets the active drawable; a position outside the range leaves all
     * inactive.
     */
    private void setCurrentIndicator(int position) {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) indicatorLayout.getChildAt(i);
            if (i == position) {
                imageView.setImageResource(R.drawable.indicator_pager_active);
            } else {
                imageView.setImageResource(R.drawable.indicator_pager_non_active);
            }
        }
    }
    /**
     * The inflated layout, read by every sizing method after onCreateView.
     */
    View rootView;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this fragment with the MiscUtils singleton before scheduling the first sizing
        // pass.
        MiscUtils.getInstance().setFilter(this, false);
        setTopImage();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden)
            setFullScreen(false, "hidden");
        else
            setFullScreen(true, "Unhidden");
    }

    /**
     * Passed to showPayWallFragment by the intro layout's continue button.
     */
    String backFragmentTag;
    public String getBackFragmentTag() {
        return backFragmentTag;
    }

    public void setBackFragmentTag(String backFragmentTag) {
        this.backFragmentTag = backFragmentTag;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops auto-scroll so the runnable no longer drives a destroyed pager; the next
        // onCreateView creates a new handler and runnable.
        if (handler != null) handler.removeCallbacks(autoScrollRunnable);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, since a recreated fragment starts from the no-argument
        // constructor.
        outState.putBoolean("atAppStart", atAppStart);
    }

    @Override
    public boolean doBack(String tag) {
        return true;
    }
};
