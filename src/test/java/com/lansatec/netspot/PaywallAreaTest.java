/*
 * Exercises MainActivity's paid and prompt-driven parts against a started activity. The paywall
 * part covers the intro, the plan pages, the purchase outcome and restore from saved state. Other
 * tests cover closing and skipping the onboarding tip, the remote settings fetch that yields a
 * sale coupon and banner, and the feedback dialog's counting and answers. Purchases come from
 * BillingClient's static test hook, reset to none before and after each test. Most clicks are
 * followed by idle so posted main-looper work runs before the checks.
 */
package com.lansatec.netspot;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lansatec.netspot.onboarding.OnboardingHint;
import com.lansatec.netspot.onboarding.OnboardingLayout;
import com.lansatec.netspot.settings.DataFeedback;
import com.lansatec.netspot.settings.Settings;
import com.lansatec.netspot.util.DesktopAD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.paywall.PayWallFragment;
import app.resources.ViewIds;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paywall and purchase checks, onboarding tips, remote settings with the sale, feedback prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallAreaTest {
    /**
     * Each test gets a fresh activity and its settings from setUp.
     */
    private MainActivity activity;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        BillingClient.setPurchasesForTest();
        activity = TestStart.start();
        // This is the Settings instance the app itself holds. Tests that read through new
        // Settings() instead show that a change reached a separately made instance too.
        settings = AppState.INSTANCE.getSettings();
    }

    @After
    public void tearDown() {
        BillingClient.setPurchasesForTest();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 1. paywall and purchase checks

    @Test
    public void paywallIntroThenPlanChoiceAndBuyEndsUnpaid() {
        // With no test purchases, the subscription check starts false.
        assertFalse(activity.checkSubscription());
        activity.showSubscriptionPrompt(false);
        idle();
        PayWallFragment intro = (PayWallFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.PAYWALL_TAG);
        assertTrue(intro.isVisible());
        intro.getView().findViewById(2131299455).performClick();
        idle();
        // After the intro's button, the intro mode is stored as 0.
        assertEquals(0, settings.getPayWallIntroMode());

        // The fragment is looked up again after the click, so the checks below use whatever
        // fragment now holds PAYWALL_TAG.
        PayWallFragment payWall = (PayWallFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.PAYWALL_TAG);
        View root = payWall.getView();
        // The plan pager holds three pages, and clicking the plan view sets the selected plan to
        // index 1.
        assertEquals(3, ((androidx.viewpager2.widget.ViewPager2) root.findViewById(2131298766)).getAdapter().getItemCount());
        root.findViewById(2131300075).performClick();
        assertEquals(1, payWall.getSelectedPlan());
        root.findViewById(2131300049).performClick();
        idle();
        // The test billing client ends the purchase flow with USER_CANCELED, and the subscription
        // check stays false.
        assertEquals(BillingClient.USER_CANCELED, activity.lastBillingResult.getResponseCode());
        assertFalse(activity.checkSubscription());
    }

    @Test
    public void closeButtonLeavesThePlansForTheStartScreen() {
        // Clicking the start screen's card ViewIds.y7 opens the paywall under PAYWALL_TAG, the
        // same fragment the other tests reach.
        activity.getStartFragment().getView().findViewById(ViewIds.y7).performClick();
        idle();
        PayWallFragment payWall = (PayWallFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.PAYWALL_TAG);
        payWall.getView().findViewById(2131299455).performClick(); // the intro's Continue
        idle();
        payWall = (PayWallFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.PAYWALL_TAG);
        payWall.getView().findViewById(2131300245).performClick();
        idle();
        // This check runs on the earlier reference: after close, that fragment is no longer
        // visible, the start screen is back and the user is still unpaid.
        assertFalse(payWall.isVisible());
        assertTrue(activity.getStartFragment().isVisible());
        assertFalse(activity.checkSubscription());
    }

    @Test
    public void plusCardOpensThePaywallUntilPlusIsBought() {
        View card = activity.getStartFragment().getView().findViewById(ViewIds.y7);
        assertEquals(View.VISIBLE, card.getVisibility());
        // A height above 0 shows the card was laid out, not only flagged VISIBLE.
        assertTrue(card.getHeight() > 0);
        card.performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.PAYWALL_TAG).isVisible());

        // Backing out of the paywall without buying leaves the card in place.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, card.getVisibility());
        // a purchase flow that ends with Plus bought hides the card
        BillingClient.setPurchasesForTest(new Purchase(MainActivity.PLUS_LIFETIME_ID, false));
        // With a lifetime Plus purchase in the test hook, the result of this purchase flow hides
        // the card.
        activity.startPurchase(false, true);
        idle();
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void paywallIsRestoredAfterTheProcessEnds() {
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        shown.get().showSubscriptionPrompt(true);
        idle();
        android.os.Bundle state = new android.os.Bundle();
        // The first activity's state is written into the bundle as it is taken down. The second
        // activity, built with setup(state), must recreate the paywall under the same tag from
        // that bundle alone.
        shown.pause().saveInstanceState(state).stop();
        // a new process restores the screens from the saved state
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();
        PayWallFragment payWall = (PayWallFragment) restored.getSupportFragmentManager().findFragmentByTag(MainActivity.PAYWALL_TAG);
        assertTrue(payWall.isVisible());
    }

    // 2. onboarding tips

    @Test
    public void onboardingTipIsClosedOnceAndRemembered() {
        OnboardingLayout layout = activity.getOnboardingLayout();
        OnboardingHint hint = activity.getOnboardingHint();
        assertNotNull(hint);
        assertTrue(activity.isOnboardingEnabled());
        // The tip's state is stored per key; it reads 1 before close and 0 after.
        int key = OnboardingLayout.OnboardingArray.PREDICTIVE_OPTIONS.getSetting();
        assertEquals(1, settings.getOnboardingControlState(key));

        // OnboardingControl is an inner class, so it is created on this layout instance. The hint
        // needs a control before close, and close then clears that control's key.
        hint.setControl(layout.new OnboardingControl(OnboardingLayout.OnboardingArray.PREDICTIVE_OPTIONS));
        hint.close();
        // Reading through a new Settings shows the 0 was stored, not only held in memory.
        assertEquals(0, new Settings().getOnboardingControlState(key));
        assertEquals(View.GONE, hint.getVisibility());

        assertEquals(1, settings.getOnboarding());
        // Skip all tips turns the overall onboarding value from 1 to 0.
        hint.findViewById(R.id.skip_all_tips).performClick();
        assertEquals(0, new Settings().getOnboarding());
    }

    // 3. remote settings and sale

    /** The start screen's top card's sale text. */
    private View saleBanner() {
        // F1 is looked up only inside u9.
        return activity.getStartFragment().getView().findViewById(ViewIds.u9).findViewById(ViewIds.F1);
    }

    @Test
    public void remoteSettingsComeFromTheSettingsServer() throws Exception {
        StubServer server = new StubServer().start(0);
        try {
            // Only the sale and planningProjectVersion values are checked below.
            server.setRemoteSettings("{\"sale\":30,\"autoShowBaner\":0,\"planningProjectVersion\":4,\"promoCode\":\"\"}");
            // The URL is saved before updateDesktopAD, which fetches from it.
            settings.saveSettingsServerUrl(server.getBaseUrl());
            activity.updateDesktopAD();
            // Polls up to 100 times, each round a 50 ms real sleep plus a main-looper idle, so the
            // wait is at most about 5 s. The loop stops as soon as a coupon appears.
            for (int i = 0; i < 100 && activity.getDesktopADCoupon() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            DesktopAD.DesktopADCoupon coupon = activity.getDesktopADCoupon();
            assertEquals(30, coupon.sale);
            assertEquals(4, coupon.planningProjectVersion);
            // Exactly one request reached the path, so the fetch was not repeated while the loop
            // waited.
            assertEquals(1, server.getRequestCount(StubServer.REMOTE_SETTINGS_PATH));
            assertEquals(View.VISIBLE, saleBanner().getVisibility());
            // the banner's text carries the sale in place of the string's 50
            String text = ((android.widget.TextView) saleBanner()).getText().toString();
            assertTrue(text, text.contains("30") && !text.contains("50"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void noSettingsServerGivesNoCoupon() throws Exception {
        // With an empty URL the CDN check is false, so updateDesktopAD has no server to reach.
        settings.saveSettingsServerUrl("");
        assertFalse(activity.isNetspotCDNOnline());
        activity.updateDesktopAD();
        // There is no coupon to wait for, so a fixed 200 ms plus one idle gives any posted work
        // its chance before the null check.
        Thread.sleep(200);
        idle();
        assertNull(activity.getDesktopADCoupon());
        assertEquals(View.GONE, saleBanner().getVisibility());
    }

    // 4. feedback prompt

    @Test
    public void secondCountedEventInASessionAsksOnce() {
        // The first counted event only raises the session run count to 1, and no dialog appears
        // yet.
        activity.rateForDiscover();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, settings.getFeedbackCount().getInspector().countRun);

        // The second event shows the dialog, resets the run count to 0 and raises the shown count
        // to 1. After that, no further dialog is due.
        activity.rateForDiscover();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        DataFeedback counters = settings.getFeedbackCount();
        assertEquals(0, counters.getInspector().countRun);
        assertEquals(1, counters.getCountShowDialog());
        assertFalse(activity.isFeedbackDialogDue("test"));

        // Declining stores rate_sleep and keeps rating queries enabled, unlike the positive answer
        // in the next test.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("rate_sleep", settings.getRateState());
        assertTrue(activity.isRateQueryEnabled());
    }

    @Test
    public void answeredPromptIsNotAskedAgain() {
        // A new-project run count of 2 is stored before showFeedbackIfNeeded(1), which then shows
        // the dialog.
        activity.setStatusNewProjectFeedback(1);
        DataFeedback counters = settings.getFeedbackCount();
        counters.getNewProject().countRun = 2;
        settings.saveFeedbackCount(counters);
        activity.showFeedbackIfNeeded(1);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting stores rate_done and turns rating queries off.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("rate_done", settings.getRateState());
        assertFalse(activity.isRateQueryEnabled());
    }
}
