/*
 * Runs a network speed test screen that switches between a list of saved results and a live test
 * panel by animating the layout weights of the two panels. A tap on the go button resets the
 * gauge, starts a TestSpeedFast run through inThreadGO and starts a 100 ms elapsed-time ticker.
 * The run reports back through the listener callbacks, which post to the UI thread to move the
 * gauge, show server and ping, or turn the button into Retry on error. A finished result is
 * inserted into the "Results" table on a worker thread, then added to the top of the adapter, and
 * may open a feedback prompt. The mode flag, the button tag and the error flag together decide
 * what the go button and the back key do.
 */
package com.lansatec.netspot.speedtest;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.NetSpotHelper;
import com.lansatec.netspot.R;
import com.lansatec.netspot.StartFragment;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.settings.DataFeedback;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * One instance serves as the results-list listener, the test-progress listener and the filter
 * registered with MiscUtils.
 */
public class SpeedTestFragment extends Fragment
        implements MiscUtils.Filter, SpeedTestAdapter.SpeedTestSelectionListener, TestSpeedFast.SpeedTestParsedListener {


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so every instance shares it. newInstance sets it, and inThreadGO sets it if it is
     * still null. It supplies runOnUiThread, strings and drawables throughout.
     */
    private static MainActivity mActivity;
    private Context mContextForDialog;
    private Context ctx;
    private String mParam1;
    private String mParam2;
    /**
     * Set when the user asks a running test to stop, and cleared when a new run starts. Other code
     * reads it through getInterruptionStatus.
     */
    private boolean mStopRunning = false;
    private OnFragmentInteractionListener mListener;
    private RecyclerView mRecyclerView;
    private SpeedTestAdapter mSpeedTestAdapter;
    private TextView session;
    private TextView pingName;
    private TextView remoteCountryTownName;
    private FrameLayout resultsList;
    private long endTime;
    private long startTime;

    private TextView currSpeedText;
    ProgressBar pieChart;
    ProgressBar pieChartBootom;
    Button goButton;
    Button doneButton;
    private TextView speedtestStatusText;
    private ImageView speedtestStatusIcon;
    /**
     * Holds the last bottom-bar style applied by switchProgressBottom. The value -1 matches none
     * of the styles 0–2, so the first call always applies one.
     */
    private int globalProgressStatus =-1;
    /**
     * onError sets this flag and addBurned clears it. While it is set, progress updates and final
     * results from the test are ignored.
     */
    private boolean errorWhileExecuting = false;
    /**
     * Mode 0 shows the results list and mode 1 shows the test panel. switchMode and a stop request
     * write it; the button, the back key and the caption panel logic read it.
     */
    private int globalSwichMode = 0;

    /**
     * True between onPause and onResume.
     */
    private boolean weAreInBackground = false;

    private int mInitHeightLandscape = -1;
    /**
     * Height of parentLayout in portrait, measured on the first portrait layout check and kept for
     * later checks.
     */
    private int mInitHeightPortrait = -1;
    private TextView label0;
    private TextView label1;
    private TextView label5;
    private TextView label10;
    private TextView label20;
    private TextView label50;
    private TextView label100;
    /**
     * Speed at which the gauge text last settled. The value -1 means no reading yet; the first
     * progress update turns it into 0, so the first animation counts up from zero.
     */
    private double speedTempGlobal =-1;

    /**
     * Allows only one gauge animation at a time. All access goes through the synchronized getter
     * and setter.
     */
    private boolean pieCharAnimating = false;
    private View rootView;

    /**
     * Returns false whenever visiblePieChar is off, whatever the stored flag holds.
     */
    public synchronized boolean getPieCharAnimatingStatus(){
        if(!visiblePieChar){
            return false;
        }
        return pieCharAnimating;
    }
    private synchronized void setPieCharAnimatingStatus(boolean pieCharAnimating){
        this.pieCharAnimating = pieCharAnimating;
    }

    public SpeedTestFragment() {
        // Required empty public constructor
    }


    /**
     * Stores the two strings under ARG_PARAM1 and ARG_PARAM2, which onCreate reads back. Also
     * captures the static mActivity from AppState.
     */
    public static SpeedTestFragment newInstance(String param1, String param2) {
        SpeedTestFragment fragment = new SpeedTestFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        mActivity = AppState.INSTANCE.getActivity();
        return fragment;
    }
    /**
     * Sets the toolbar title to the speed test string and shows the expanded toolbar. Runs when
     * the view is created and each time the fragment is shown again.
     */
    private void updateToolbarState(){

        AppState.INSTANCE.getActivity().setToolbarTitle(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.speedtest_title)),false,"updateToolbarState");

        AppState.INSTANCE.getActivity().showExpandedToolbar(getClass().getSimpleName()+" - updateToolbarState",false,
                true,null);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to shown does any work; hiding leaves all state as it is.
        if (hidden){
            return;
        }

        updateToolbarState();
        MiscUtils.getInstance().setFilter(this,false);

        // Points DatabaseManager back at the speed test database if another screen switched it
        // away, before the list is redrawn from it.
        if (DatabaseManager.getInstance().isNotSpeedtest()) {
            DatabaseManager.getInstance().setDatabase("",false,"onHiddenChanged speedtest");
        }
        mSpeedTestAdapter.notifyDataSetChanged();


    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Card widths start at 200 dp. checkItemsVisible replaces the width for the current
     * orientation with screen width minus 130 dp.
     */
    int cardViewWidthP = (int) MiscUtils.dpToPx(200);
    int cardViewWidthL = (int) MiscUtils.dpToPx(200);
    public int getCardViewWidthL(){
        return cardViewWidthL;
    }
    public int getCardViewWidthP() {
        return cardViewWidthP;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The filter and toolbar are set here as well as in onHiddenChanged, because a freshly
        // added fragment gets no hidden-changed call.
        MiscUtils.getInstance().setFilter(this,false);
        updateToolbarState();
    }


    /**
     * Draws the given result view into a PNG in the app cache and offers it through the system
     * share chooser. Does nothing when the fragment is not attached.
     */
    @Override
    public void onShareButton(View v) {
        if (!isAdded()){
            return;
        }

        // The share button row is hidden while the bitmap is drawn, so it does not appear in the
        // image. It is then restored to whatever visibility it had before.
        LinearLayout shareLayer = v.findViewById(R.id.share_btn);
        int visibility = 0;

        if (shareLayer!=null){
            visibility = shareLayer.getVisibility();
            shareLayer.setVisibility(View.GONE);
        }

        Bitmap bitmap= FileUtils.loadBitmapFromView(v);

        if (shareLayer!=null){
            shareLayer.setVisibility(visibility);
        }

        // The file name is fixed, so each share overwrites the previous snapshot.
        String path = getActivity().getCacheDir().getAbsolutePath()+"/NetspotSpeedtest.png";
        try{
            FileOutputStream fout = new FileOutputStream(path);
            try {
                // PNG is lossless, so the encoder ignores the quality value 90. The bitmap is
                // recycled only after a successful write; on IOException a toast shows the message
                // and sharing stops.
                bitmap.compress(Bitmap.CompressFormat.PNG,90,fout);
                fout.flush();
            } finally {
                fout.close();
            }
            bitmap.recycle();

        }catch (IOException ei){
            Toast.makeText(mActivity, ei.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Sharing goes ahead only if the file now exists.
        File fileDAT = new File(path);
        if (fileDAT.exists()) {
            Intent sendIntent = createIntent();
            // Wraps the cache file in a content URI from the FileProvider authority, so receiving
            // apps can read it without file-system access.
            Uri fileURI = FileProvider.getUriForFile(mActivity, "com.lansatec.netspotapp.fileprovider", fileDAT);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
            Intent chooserIntent = createChooserIntent(sendIntent, "");

            // Grants read and write access on the URI to each package that resolves the chooser
            // intent.
            List<ResolveInfo> resInfoList = AppState.INSTANCE.getActivity().getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                AppState.INSTANCE.getActivity().grantUriPermission(packageName, fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // A missing target shows a toast. A SecurityException is only printed.
            try {
                mActivity.startActivity(chooserIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(mActivity, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
            catch (SecurityException e){
                e.printStackTrace();
            }
        }


    }
    private Intent createIntent() {
        Intent sendIntent = createSendIntent();
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("image/*");
        return sendIntent;
    }

    Intent createSendIntent() {
        return new Intent(Intent.ACTION_SEND);
    }

    Intent createChooserIntent(Intent sendIntent, String title) {
        return Intent.createChooser(sendIntent, title);
    }




    /**
     * Deletes the result at adapter position idx; the swipe delete button calls this. Callers must
     * pass idx >= 0.
     */
    @Override
    public void onTrashButton(int idx) {
        // An empty list or an index past the end returns without touching the database or the
        // list.
        if (mSpeedTestAdapter == null || mSpeedTestAdapter.getItemCount() == 0 || idx >= mSpeedTestAdapter.getItemCount()) {
            return;
        }

        TestSpeedFast.SpeedTestTaskResult item = mSpeedTestAdapter.getResultList().get(idx);
        long val = -1;


        SQLiteDatabase res = DatabaseManager.getInstance().openDatabase();
        if (res != null) {
            // Deletes by the row id the result received when it was inserted. val becomes the
            // number of rows removed.
            val = res.delete("Results", "_id=?", new String[]{String.valueOf(item.getId())});
            DatabaseManager.getInstance().closeDatabase();
        }




        // The row leaves the list if the database delete removed something, or if the adapter's
        // list is not backed by the database. The empty caption, the trash state and the start
        // screen banner are then refreshed; the banner gets null rather than a result.
        if (val > 0 || !mSpeedTestAdapter.isFromDatabase()) {
            mSpeedTestAdapter.removeItem(idx);
            noSpeedTestDataUpdate();
            mSpeedTestAdapter.setTrashInProgress(false);
            updateStartWindowSpeedtestResults(null);
        }
    }


    /**
     * Records the mode and resets the button to Start when going back to the list. Then refreshes
     * the empty-list caption and animates the panels. Always returns true.
     */
    public boolean switchMode(int to) {
        globalSwichMode = to;

        if (to==0) setScanButtonStart(0,"");

        noSpeedTestDataUpdate();
        animatedSwitch(to);


        return true;
    }




    @Override
    public void onPause() {
        super.onPause();
        weAreInBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        weAreInBackground = false;
        // Runs on every resume, so onCreateOptionsMenu clears the menu afterwards.
        speedtestNowRunning = true;

    }

    //prevent Fragment recreation on rotation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as mode, timer and flags across a configuration
        // change, while the views are still rebuilt.
        setRetainInstance(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        setHasOptionsMenu(true);


    }


    /**
     * Gates onCreateOptionsMenu: while false, the menu is left untouched. doBack sets it to
     * whether mode 0 is active, and onResume sets it to true.
     */
    private boolean speedtestNowRunning = false;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (!speedtestNowRunning) {
            return;
        }

        // Clears every item before calling the superclass, so this fragment contributes an empty
        // menu.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Animates the weights of the start panel and the results panel over 400 ms. Mode 0 targets 0
     * and 100, mode 1 targets 100 and 0, and any other mode targets 0 for both.
     */
    public void animatedSwitch(int modeLocal){

        FrameLayout start = rootView.findViewById(R.id.startSpeedTest);
        FrameLayout result = rootView.findViewById(R.id.resultsList);

        if (start==null || result ==null){
            return;
        }
        float newFirst = 0;
        float newSecond = 0;

        switch (modeLocal){
            case 0:
                newFirst = 0;
                newSecond = 100;
                break;
            case 1:
                newFirst = 100;
                break;
        }


        // Starts from the current weights, so a switch issued mid-animation continues from where
        // the previous one stopped.
        final float initialFirst = ((LinearLayout.LayoutParams)start.getLayoutParams()).weight;
        final float initialSecond = ((LinearLayout.LayoutParams)result.getLayoutParams()).weight;
        final float finalNewFirst = newFirst;
        final float finalNewSecond = newSecond;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame truncates the weights to whole numbers; halfway from 0 to 100 gives
                // 50. New LayoutParams with height 0 are set, so weight alone decides each panel's
                // height.
                int first = (int) (initialFirst + (finalNewFirst - initialFirst) * interpolatedTime);
                int second = (int) (initialSecond + (finalNewSecond - initialSecond) * interpolatedTime);

                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        first
                );

                LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        second
                );

                start.setLayoutParams(p);
                result.setLayoutParams(p1);

            }
        };
        a.setDuration(400); // in ms
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The gauge is reset only after the switch back to the list has finished
                // animating.
                if (modeLocal==0){
                    clearPie();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Start your animation
        rootView.startAnimation(a);

    }



    /**
     * Recomputes card widths and restores the list scroll. On phones it then hides or shows the
     * gauge panels according to orientation and measured height.
     */
    public void checkItemsVisible(LinearLayout parentLay) {

        mSpeedTestAdapter.notifyDataSetChanged();
        final int orientation = MiscUtils.getOrientation();
        //Restore caption, middle panels, buttons
        int cardSpace = (int) MiscUtils.dpToPx(130);

        MainActivity ma = AppState.INSTANCE.getActivity();
        // For example, a 1080 px wide screen at density 3 gives 1080 - 390 = 690 px, since 130 dp
        // is 390 px. Only the width for the current orientation is updated.
        int resizeScreenWidth =MiscUtils.getRealScreenSize().x;
        if (ma.isChromebook()) {
            resizeScreenWidth = (int) MiscUtils.dpToPx(MiscUtils.getRealScreenSize().x);
        }
        int newWidthCardView = resizeScreenWidth - cardSpace;
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            cardViewWidthP = newWidthCardView;
        } else {
            cardViewWidthL = newWidthCardView;
        }
        // Scrolls to the selected result so it stays on screen after the layout change.
        if (mSpeedTestAdapter != null) {
            int selIndex = mSpeedTestAdapter.getSelectedRouteIndex();
            if (selIndex != -1) {
                mRecyclerView.scrollToPosition(selIndex);

            }
        }

        // Devices where ma.isChromebook() or isTabletMode() holds keep the full layout; the panel
        // toggling below applies only to other devices.
        if (ma.isChromebook() || mActivity.isTabletMode()){
            return;
        }

        int minSize = (int) MiscUtils.dpToPx(300);
        int maxSize = (int) MiscUtils.dpToPx(360);
        boolean disableCaption = false;
        boolean disableButtons = false;

        // Landscape hides the caption and all gauge controls, and clears the list selection.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            //Hide disabled panels
            disableCaption = true;
            disableButtons = true;

            mSpeedTestAdapter.restoreSelectionIndex(-1,false);

        } else {

            // Measured only once. A portrait height under 360 dp hides the caption panel, but only
            // in test mode.
            if (mInitHeightPortrait <= 0) {
                mInitHeightPortrait = parentLay.getHeight();
            }
            if (mInitHeightPortrait < maxSize) {
                disableCaption = true;
            }
        }
        //Caption panel visibility
        LinearLayout captionPanel = (LinearLayout) rootView.findViewById(R.id.caption_panel);
        if (captionPanel != null) {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE ){
                captionPanel.setVisibility(View.GONE);
            }else{
                // In list mode the caption always shows in portrait. In test mode it follows
                // disableCaption and disableButtons.
                if (globalSwichMode == 0) {
                    captionPanel.setVisibility(View.VISIBLE);
                }else {
                    captionPanel.setVisibility(!disableCaption && !disableButtons ? View.VISIBLE : View.GONE);
                }
            }
        }

        //Colors markers panel visibility
        LinearLayout colorMarkersPanel = (LinearLayout) rootView.findViewById(R.id.markers_panel);
        if (colorMarkersPanel != null)
            colorMarkersPanel.setVisibility(!disableCaption && !disableButtons ? View.VISIBLE : View.GONE);


        //Middle panel visibility
        LinearLayout middlePanel = (LinearLayout) rootView.findViewById(R.id.middle_panel);
        if (middlePanel != null)
            middlePanel.setVisibility(disableButtons ? View.GONE : View.VISIBLE);

        LinearLayout bottomPanel = (LinearLayout) rootView.findViewById(R.id.button_panel);

        LinearLayout top_ping_panel = (LinearLayout) rootView.findViewById(R.id.top_ping_panel);
        if (top_ping_panel != null)
            top_ping_panel.setVisibility(disableButtons ? View.GONE : View.VISIBLE);

        LinearLayout bottomPanelBottom = (LinearLayout) rootView.findViewById(R.id.bottom_panel);
        if (bottomPanelBottom != null)
            bottomPanelBottom.setVisibility(disableButtons ? View.GONE : View.VISIBLE);


        ImageView imv = rootView.findViewById(R.id.speedtest_status_icon);
        if (imv != null)
            imv.setVisibility(disableButtons ? View.GONE : View.VISIBLE);

        TextView v;
        v = rootView.findViewById(R.id.label0);
        if (v != null) v.setVisibility(disableButtons ? View.GONE : View.VISIBLE);
        v = rootView.findViewById(R.id.label1);
        if (v != null) v.setVisibility(disableButtons ? View.GONE : View.VISIBLE);
        v = rootView.findViewById(R.id.label5);
        if (v != null) v.setVisibility(disableButtons ? View.GONE : View.VISIBLE);
        v = rootView.findViewById(R.id.label10);
        if (v != null) v.setVisibility(disableButtons ? View.GONE : View.VISIBLE);
        v = rootView.findViewById(R.id.label20);
        if (v != null) v.setVisibility(disableButtons ? View.GONE : View.VISIBLE);
        v = rootView.findViewById(R.id.label50);
        if (v != null) v.setVisibility(disableButtons ? View.GONE : View.VISIBLE);
        v = rootView.findViewById(R.id.label100);
        if (v != null) v.setVisibility(disableButtons ? View.GONE : View.VISIBLE);

        // onUpdateTestData checks this 100 dp versus 42 dp text size to tell whether the gauge is
        // shown, so both values must match that check.
        v = rootView.findViewById(R.id.curr_speed);
        if (v != null){
            if (disableButtons) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_DIP,100);
            }else {
                v.setTextSize(TypedValue.COMPLEX_UNIT_DIP,42);
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Deferred to the next layout pass, so the sizes of the new orientation are already
        // measured.
        checkOrientation(true);

        if (isVisible()) {
            AppState.INSTANCE.getActivity().updateAllAlerts("SpeedTestFragment");
        }

    }

    /**
     * With recursive set to true, the check waits for the next global layout of parentLayout, so
     * getHeight returns a measured value. The listener removes itself after one run. In both
     * cases, any half-swiped list row is reset.
     */
    private void checkOrientation(boolean recursive) {

        if (rootView != null) {
            final LinearLayout parentLay = (LinearLayout) rootView.findViewById(R.id.parentLayout);


            if (parentLay != null) {
                if (recursive) {
                    parentLay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            checkItemsVisible(parentLay);
                            parentLay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                } else {
                    checkItemsVisible(parentLay);
                }
            }
        }


        if (swipeHelper!=null){
            swipeHelper.clearSwipedItem("checkOrientation",-1);
        }
    }

    /**
     * Shows the empty-list caption only when the adapter has no items. If the adapter does not
     * exist yet, the text is set but visibility is left as is.
     */
    public void noSpeedTestDataUpdate(){

        TextView noData = rootView.findViewById(R.id.noSpeedTestData);

        if (noData!=null){

            noData.setText(mActivity.getString(R.string.speedtest_empty_list_caption  ));
            if(mSpeedTestAdapter !=null) {
                noData.setVisibility(mSpeedTestAdapter.getItemCount()>0  ? View.GONE : View.VISIBLE);
            }
        }


    }


    /**
     * The test calls this when it fails. The button change is posted with runOnUiThread, so this
     * may be called from any thread. Nothing happens while the activity is finishing.
     */
    @Override
    public void onError(String s){

        if (AppState.INSTANCE.getActivity().isFinishing()){
            return;
        }

        // Marks the run as failed and zeroes startTime, which stops the elapsed-time ticker at its
        // next tick.
        errorWhileExecuting = true;
        startTime = 0;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Mode 1 turns the button into Retry with a warning icon. The next tap starts a
                // fresh run, because addBurned special-cases only the wait and stop tags.
                setScanButtonStart(1,mActivity.getString(R.string.speedtest_status_retry));
            }
        });

    }


    /**
     * Logs a finish event when result is true and an open event when false. addBurned logs the
     * open event as each run starts.
     */
    private void setSpeedTestFirebaseEvent(boolean result){

        AppState.INSTANCE.getActivity().setFirebaseEvent(result ? "speedtest_finish" : "speedtest_open");

    }
    /**
     * Swaps the bottom bar drawable: style 0 for zero progress, 1 for progress up to 86, and 2
     * above 86. A repeat call with the same style returns at once, which matters because the gauge
     * animation calls this on every frame. Values outside 0–2 throw IllegalStateException.
     */
    private void switchProgressBottom(int to){
        if (to==globalProgressStatus) return;

            globalProgressStatus = to;

            pieChartBootom.setProgress(0);

        Drawable d = null;

            switch (to) {
                case 0:
                    d = mActivity.getDrawable(R.drawable.speed_test_progress_bottom_dark);
                    break;
                case 1:
                    d = mActivity.getDrawable(R.drawable.speed_test_progress_bottom);
                    break;
                case 2:
                    d = mActivity.getDrawable(R.drawable.speed_test_progress_bottom_green);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + to);
            }
            // The new drawable takes the old one's bounds, so it draws in the same area. Progress
            // is then set to a fixed 23 for every style.
            d.setBounds(pieChartBootom.getProgressDrawable().getBounds());
            pieChartBootom.setProgressDrawable(d);

            pieChartBootom.setProgress(23);
    }
    /**
     * Whether the gauge is being drawn; recomputed from the speed text size on each progress
     * update.
     */
    boolean visiblePieChar = true;




    /**
     * Receives the current download speed in Mbps and, on the UI thread, animates the gauge and
     * the speed text toward it over one second.
     */
    @Override
    public void onUpdateTestData(double mbps){


        if (AppState.INSTANCE.getActivity().isFinishing()){
            return;
        }

        final double maxSpeedLocal = mbps;


        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After an error, late updates from the test are dropped, so the Retry state is
                // not overwritten.
                if(errorWhileExecuting) return;
                if (currSpeedText==null || pieChart==null){
                    return;
                }

                final int superInternet = maxSpeedLocal > 101.0 ? 10 : 1;

                speedtestStatusText.setText(mActivity.getString(R.string.speedtest_status_download));

                if (speedtestStatusIcon.getBackground()==null) {
                    speedtestStatusIcon.setBackground(mActivity.getDrawable(R.drawable.ic_arrow_downward_yellow_24dp));
                }

                final double finalMaxSpeedTemp = maxSpeedLocal + 0.0;

                // Converts Mbps to gauge percent; transformResult defines the scale.
                final int pieChartProgressNew = transformResult(finalMaxSpeedTemp,10);

                final int pieChartProgress = pieChart.getProgress();

                // The first update of a run turns the -1 marker into 0, so the count-up starts at
                // zero.
                if (speedTempGlobal <0) speedTempGlobal = 0;



                int wt =42;
                if (rootView!=null) {
                    TextView v = rootView.findViewById(R.id.curr_speed);
                    if (v != null) {
                        wt = (int) MiscUtils.pxToDp(v.getTextSize());
                    }
                }
                // checkItemsVisible sets the speed text to 42 dp when the gauge panels are shown
                // and 100 dp when they are hidden. Any whole-dp size other than 42 counts as gauge
                // hidden.
                visiblePieChar = wt==42;

                // With the gauge hidden, the speed is printed with two decimals, e.g. 12.345 gives
                // "12.35". A locale decimal comma is replaced with a dot.
                if (!visiblePieChar){
                    String f = String.format("%.2f", finalMaxSpeedTemp);currSpeedText.setText(f.replace(",","."));

                    return;
                }

                // While an animation runs, new readings are dropped rather than queued. The next
                // accepted reading animates from speedTempGlobal once the current animation has
                // ended.
                if (getPieCharAnimatingStatus()){
                    return;
                }

                setPieCharAnimatingStatus(true);

                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {

                        double  upSpeedTemp;
                        int                 pieChartProgressTemp;
                        // The number and the gauge are both interpolated linearly. For example,
                        // from 20 to 80 Mbps at interpolatedTime 0.5, the text shows 50.00.
                        upSpeedTemp = speedTempGlobal + (finalMaxSpeedTemp - speedTempGlobal) * interpolatedTime;

                        pieChartProgressTemp = (int) (pieChartProgress + (pieChartProgressNew - pieChartProgress) * interpolatedTime);

                        // The bottom bar style follows the interpolated gauge value, so it can
                        // change partway through the animation.
                        switchProgressBottom(pieChartProgressTemp == 0 ? 0 : pieChartProgressTemp <= 86 ? 1 : 2);

                        pieChart.setProgress(pieChartProgressTemp);

                        String f = String.format("%.2f", upSpeedTemp);
                        currSpeedText.setText(f.replace(",", "."));
                    }
                };

                a.setDuration(1000); // in ms

                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Scale labels in Mbps. They match the band edges of transformResult: 10,
                        // 50, 100, 200, 500 and 1000 Mbps map to 25, 37.5, 50, 62.5, 75 and 100
                        // percent.
                        label0.setText(String.valueOf("0"));
                        label1.setText(String.valueOf("10"));
                        label5.setText(String.valueOf("50"));
                        label10.setText(String.valueOf("100"));
                        label20.setText(String.valueOf("200"));
                        label50.setText(String.valueOf("500"));
                        label100.setText(String.valueOf("1000"));
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setPieCharAnimatingStatus(false);
                        // The settled value becomes the start point of the next animation.
                        speedTempGlobal = finalMaxSpeedTemp;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Start your animation
                pieChart.startAnimation(a);


            }

        });
    }



    /**
     * Shows the test server name and the ping on the UI thread, skipping any view that is not
     * bound yet.
     */
    @Override
    public void onUpdateServerAndPing(String name,String ping){

        if (AppState.INSTANCE.getActivity().isFinishing()){
            return;
        }

        final String pingLocal = ping;
        final String serverLocal = name;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (pingName!=null) {
                    pingName.setText(pingLocal);
                }
                if (remoteCountryTownName!=null) {
                    remoteCountryTownName.setText(serverLocal);
                }
            }

        });

    }

    /**
     * Lets the test show a long toast from a thread other than the UI thread.
     */
    @Override
    public void onToastFromBackground(String text) {

        if (AppState.INSTANCE.getActivity().isFinishing()){
            return;
        }

        final String textLocal = text;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(AppState.INSTANCE.getActivity(), textLocal, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
    /**
     * Refreshes the speed test banner on the start screen: the new result after a save, or null
     * after a delete. Does nothing if the start fragment does not exist.
     */
    private void  updateStartWindowSpeedtestResults(TestSpeedFast.SpeedTestTaskResult item){

        StartFragment lf = AppState.INSTANCE.getActivity().getStartFragment();

        if (lf!=null){
            lf.updateSpeedtestBannerThread(item,100,false,"добавляем/удаляем замеры в окне спидтеста");
        }

    }
    /**
     * Final callback of a run. Zeroing startTime stops the elapsed-time ticker whether or not a
     * result arrived.
     */
    @Override
    public void onNewSpeedTestData(TestSpeedFast.SpeedTestTaskResult r, boolean isRepeated) {

        startTime = 0;

        // A failed run keeps its Retry state and saves nothing. A null result without an error
        // goes straight back to the list.
        if(errorWhileExecuting || r == null) {
            if (r==null) {
                noInsertData();
            }

            return;
        }

        // The database write runs on its own thread, and the runnable posts the list updates back
        // to the UI thread.
        SaveSpeedTestDataToDatabaseInThread savedataInThread = new SaveSpeedTestDataToDatabaseInThread(r);
        Thread t1 = new Thread(savedataInThread);
        t1.start();

    }

    /**
     * Returns to list mode without a new row: clears the selection, scrolls to the top and
     * redraws.
     */
    private void noInsertData(){
        mSpeedTestAdapter.restoreSelectionIndex(-1,false);
        mRecyclerView.scrollToPosition(0);
        switchMode(0);
        mSpeedTestAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflates the layout and starts in list mode. Binds the views and click listeners, then
     * builds the results list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_speed_test, container, false);
        int firstWeightDefault = 1;
        int secondWeightDefault =0;
        resultsList = rootView.findViewById(R.id.resultsList);

        // p, with weight 1, goes to resultsList, and p1, with weight 0, goes to startSpeedTest,
        // which matches mode 0 of animatedSwitch.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                (float) firstWeightDefault
        );

        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                (float) secondWeightDefault
        );

        resultsList.setLayoutParams(p);
        rootView.findViewById(R.id.startSpeedTest).setLayoutParams(p1);

        session = rootView.findViewById(R.id.speedtest_time);
        pingName = rootView.findViewById(R.id.speedtest_ping);
        remoteCountryTownName = rootView.findViewById(R.id.speedtest_remote_country_town);


        mContextForDialog = getActivity();

        goButton = (Button)rootView.findViewById(R.id.goButton);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addBurned routes each go button tap by the button's tag.
                addBurned(v);
            }
        });
        doneButton = (Button)rootView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done returns to the list without touching the test.
                switchMode(0);
            }
        });

        currSpeedText = (TextView)rootView.findViewById(R.id.curr_speed);
        pieChart = (ProgressBar)rootView.findViewById(R.id.stats_progressbar);
        pieChartBootom = (ProgressBar)rootView.findViewById(R.id.stats_progressbar_bottom);


        speedtestStatusText = (TextView)rootView.findViewById(R.id.speedtest_status_text);

        speedtestStatusIcon = (ImageView) rootView.findViewById(R.id.speedtest_status_icon);
        label0 = rootView.findViewById(R.id.label0);
        label1 = rootView.findViewById(R.id.label1);
        label5 = rootView.findViewById(R.id.label5);
        label10 = rootView.findViewById(R.id.label10);
        label20 = rootView.findViewById(R.id.label20);
        label50 = rootView.findViewById(R.id.label50);
        label100 = rootView.findViewById(R.id.label100);


        generateList();

        return rootView;
    }

    /**
     * Sets the go button and status row for one state: 0 start, 1 retry after an error, 2 stop
     * while running, 3 wait after a stop request. addBurned and doBack branch on the tag set here.
     * Done shows for modes 0 and 1 only in test mode, and is always hidden for modes 2 and 3.
     */
    private void setScanButtonStart(int mode,String caption) {

        // ctx falls back to the application context when it is unset. If both are null, no view
        // changes.
        if (ctx != null || (ctx = NetSpotHelper.getAppContext()) != null) {
            doneButton.setVisibility(globalSwichMode!=0 ?  View.VISIBLE: View.GONE);

            speedtestStatusText.setText(caption);

            if (mode == 0) {
                speedtestStatusIcon.setBackground(null);
                goButton.setText(mActivity.getString(R.string.speedtest_start));
                goButton.setTextColor(ctx.getColor(R.color.colorWhite));
                goButton.setTag("start");
                goButton.setBackground(mActivity.getDrawable(R.drawable.speedtest_oval_button));
            }
            else
                if (mode == 1) {

                speedtestStatusIcon.setBackground(mActivity.getDrawable(R.drawable.ic_warning_red_24dp));
                goButton.setText(mActivity.getString(R.string.speedtest_retry));
                goButton.setTextColor(ctx.getColor(R.color.bottom_oval_button_red));
                goButton.setTag("retry");
                goButton.setBackground(mActivity.getDrawable(R.drawable.speedtest_oval_button_retry));
            }
            else
                if (mode == 2) {

                speedtestStatusIcon.setBackground(null);
                goButton.setText("");
                goButton.setTextColor(ctx.getColor(R.color.colorWhite));
                goButton.setTag("stop");
                goButton.setBackground(mActivity.getDrawable(R.drawable.speedtest_oval_button_wait));
                doneButton.setVisibility(View.GONE);
            }
                else
                    if (mode == 3) {

                        speedtestStatusIcon.setBackground(null);
                        goButton.setText("");
                        goButton.setTextColor(ctx.getColor(R.color.colorWhite));
                        goButton.setTag("wait");
                        goButton.setBackground(mActivity.getDrawable(R.drawable.speedtest_oval_button_wait_gray));
                        doneButton.setVisibility(View.GONE);

                }
        }
    }

    /**
     * Sets up the results RecyclerView, its adapter and the swipe-to-delete helper, then enters
     * list mode and schedules a layout check. onCreateView calls it after rootView is set.
     */
    private void generateList() {
        ctx =  getContext();
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);

        // Makes sure the speed test data directory exists before the database is selected.
        databaseOperation();
        DatabaseManager.getInstance().setDatabase("",false,"generateList speedtest");


        mRecyclerView.setLayoutManager(layoutManager);
        mSpeedTestAdapter = new SpeedTestAdapter(this,
                "",
                this,
                ctx.getColor(R.color.colorAccent),
                ctx.getColor(R.color.colorPrimaryTextWhite),
                ctx.getColor(R.color.colorPrimaryTextBlack));
        mRecyclerView.setAdapter(mSpeedTestAdapter);
        mSpeedTestAdapter.setRecycleView(mRecyclerView);

        /*Adding the shape of delete button*/
        swipeHelper =    new SwipeHelper(NetSpotHelper.getAppContext(), mRecyclerView) {
    // Each swiped row gets one delete button, whose click passes the row position to
    // onTrashButton.
    @Override
    public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> buffer) {
        buffer.add(new UnderlayButton(
                mActivity.getString(R.string.speedtest_delete_item),
                0,
                Color.parseColor("#ff3b30"),
                new SwipeHelper.  UnderlayButtonClickListener() {
                    @Override
                    public void onClick(int pos) {
                        onTrashButton(pos);
                    }
                }
        ));

    }
};
        // The adapter also receives the helper. checkOrientation later uses it to reset a
        // half-swiped row.
        mSpeedTestAdapter.setSwipeHelper(swipeHelper);

        switchMode(0);

        checkOrientation(true);



    }
    SwipeHelper swipeHelper = null;




    /**
     * Resets the gauge, speed text, ping and server fields, cancelling any running gauge animation
     * first. speedTempGlobal is not reset here; addBurned resets it.
     */
    private void clearPie() {
        pieChart.clearAnimation();

        currSpeedText.setText("0.00");
        pieChart.setProgress(0);

        pingName.setText("?");
        remoteCountryTownName.setText("");

    }



    /**
     * Go button handler; the tag must be a non-null String. The wait tag is ignored. The stop tag
     * switches the button to wait, raises mStopRunning and keeps test mode. Any other tag starts a
     * run.
     */
    public void addBurned(View v) {

        if(((String)v.getTag()).equals("wait")) return;

        if (v.getTag() == "stop") {
            setScanButtonStart(3,"");
            mStopRunning  = true;
            globalSwichMode = 1;
            return;
        }


        // Start order: clear the stop and error flags, switch to test mode, reset the gauge, show
        // Stop with the connecting status, set the dark bottom bar, recheck the layout, then
        // launch the test and start the timer.
        mStopRunning  = false;
        speedTempGlobal = -1;

        setSpeedTestFirebaseEvent(false);

        errorWhileExecuting = false;

        switchMode(1);
        clearPie();

        setScanButtonStart(2,mActivity.getString(R.string.speedtest_status_connecting));

        switchProgressBottom(0);
        checkOrientation(true);

        // The test object is created 10 ms later on the main looper, so startTime below is set
        // before any callback of the run can zero it.
        inThreadGO(this,null);

        startTime = System.currentTimeMillis();
        inThreadSessionUpdate();

    }

    /**
     * Formats a duration as a clock time in UTC, so no zone offset is added; 75,250 ms with
     * "mm:ss.SSS" gives "01:15.250". The pattern has no hours, so 61 minutes shows as "01:"
     * followed by seconds.
     */
    public static String getSessionTime(long millis, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return sdf.format(calendar.getTime());
    }

    /**
     * Ticks every 100 ms on the calling thread's Looper while startTime is positive. onError and
     * onNewSpeedTestData set it to 0, which ends the loop at the next tick. Must be called on a
     * thread with a Looper.
     */
    public void inThreadSessionUpdate() {
        if (AppState.INSTANCE.getActivity().isFinishing()){
            return;
        }
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (startTime>0) {
                        endTime = System.currentTimeMillis();
                        String format = getSessionTime(endTime - startTime,"mm:ss.SSS");
                        session.setText(format);

                        handler.postDelayed(this, 100);
                    }
                }
            }, 10);

    }

    /**
     * Static; takes any progress listener plus an optional map. It only constructs TestSpeedFast
     * and keeps no reference to it. The flag passed is true only when the listener's simple class
     * name is MapViewFragment. Needs a Looper thread because of new Handler().
     */
    public static void inThreadGO(final TestSpeedFast.SpeedTestParsedListener l, final Map map) {

        if (AppState.INSTANCE.getActivity().isFinishing()){
            return;
        }
        final Handler handler = new Handler();
        if (mActivity==null) mActivity = AppState.INSTANCE.getActivity();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TestSpeedFast testSpeedFast = new TestSpeedFast(l,mActivity,l.getClass().getSimpleName().equals("MapViewFragment"),map);
            }
        }, 10);
    }



    @Override
    public void onSpeedTestListItemSelected(int idx) {


    }

    @Override
    public void onVisibilityToggle() {

    }


    /**
     * Forwards the URI to the host activity while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; otherwise attaching throws
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener
                 ) {
            mListener = (OnFragmentInteractionListener) context;

        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener && SpeedTestListChangeListenerProvider");
        }
    }

    /**
     * Returns the stop flag raised by a stop tap; it is cleared when a run starts.
     */
    public boolean getInterruptionStatus(){
        return mStopRunning;
    }

    public OnFragmentInteractionListener getCheckListener (){
        return mListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, so onButtonPressed does nothing until the next attach.
        mListener = null;
    }

    /**
     * Back key handling. In test mode it acts like a go button tap (a stop request, or nothing
     * while waiting) and returns false. In the Retry state it returns true at once. In list mode
     * it clears the toolbar title if visible and returns true.
     */
    @Override
    public boolean doBack(String place) {


        if (globalSwichMode != 0 && rootView !=null){
            if (((String)goButton.getTag()).equals("retry")){
                return true;
            }
            addBurned(goButton);
        }

        // Also decides whether onCreateOptionsMenu clears the menu next time.
        speedtestNowRunning = globalSwichMode==0;

        boolean doDefaultProcession = globalSwichMode ==0;

        if(isVisible() && doDefaultProcession) {
            AppState.INSTANCE.getActivity().setToolbarTitle("",false,"showSpeedTestFragmentDoBack");
        }

        return doDefaultProcession;
    }

    /**
     * Inserts one result row into "Results" and returns its row id. Returns -1 if the database
     * could not be opened or the insert failed or threw. The finally block closes the database in
     * every case.
     */
    private long writeDatabase(TestSpeedFast.SpeedTestTaskResult r) {


        long val = -1;
        SQLiteDatabase res = DatabaseManager.getInstance().openDatabase();
        if (res != null) {
            ContentValues cv = new ContentValues();
            try {

                // Column names must match the Results table schema exactly; each value comes
                // straight from the result getters.
                cv.put("server", r.getServer());
                cv.put("ping", r.getPing());

                cv.put("localIP", r.getLocalIP());
                cv.put("localTown", r.getLocalTown());
                cv.put("remoteCoutry", r.getRemoteCoutry());
                cv.put("remoteTown", r.getRemoteTown());
                cv.put("downSpeed", r.getDownSpeed());
                cv.put("upSpeed", r.getUpSpeed());
                cv.put("isp", r.getISP());
                cv.put("ispRating", r.getISPRating());
                cv.put("AP", r.getAP());

                val = res.insert("Results", null, cv);

            } catch (Exception error) {

            }finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return val;
    }

    /**
     * Creates the speed test directory and its parents when missing; the result of mkdirs is not
     * checked.
     */
    private void databaseOperation() {
        File dataDir = MapLoader.DEFAULT_SPEEDTEST_DIR;
        if (!dataDir.exists() || !dataDir.isDirectory()) {
            dataDir.mkdirs();
        }
    }

    /**
     * Saves one result off the UI thread, then updates the list and the feedback counter on the UI
     * thread.
     */
    private class SaveSpeedTestDataToDatabaseInThread implements Runnable {
        private TestSpeedFast.SpeedTestTaskResult mRes;

        public SaveSpeedTestDataToDatabaseInThread(TestSpeedFast.SpeedTestTaskResult res) { mRes = res; }
        @Override
        public void run() {
            if (AppState.INSTANCE.getActivity().isFinishing()){
                return;
            }


            // Lowers the thread priority so the write does not compete with UI work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            try {
                long writedID = writeDatabase(mRes);

                // A valid row id is copied into the result, so a later delete can find the row by
                // _id.
                if (writedID!=-1) {
                    mRes.setId(writedID);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            updateStartWindowSpeedtestResults(mRes);

                            // The new result goes to the top; the view then switches to the list
                            // and selects row 0.
                            mSpeedTestAdapter.getResultList().add(0, mRes);
                            mRecyclerView.scrollToPosition(0);
                            switchMode(0);

                            mSpeedTestAdapter.notifyItemRangeInserted(0, 1);
                            mSpeedTestAdapter.notifyDataSetChanged();



                            mSpeedTestAdapter.restoreSelectionIndex(0,true);

                            boolean isEnabledDoFeedback = weAreInBackground;
                            setSpeedTestFirebaseEvent(true);

                            // Feedback counter, checked only when rating queries are enabled and a
                            // prompt is due. The first saved result sets countRun to 1 and records
                            // the app start count. A second result in the same app start, or any
                            // result once countRun is 2, opens the prompt without changing the
                            // counter. A result in a later app start with countRun 1 raises it to
                            // 2. For example, results in start 5, then start 6, then start 6 again
                            // give 1, then 2, then the prompt.
                            if(AppState.INSTANCE.getActivity().isRateQueryEnabled() && AppState.INSTANCE.getActivity().isFeedbackDialogDue("SaveSpeedTestDataToDatabaseInThread")) {

                                DataFeedback f = AppState.INSTANCE.getSettings().getFeedbackCount();
                                int countstart = AppState.INSTANCE.getSettings().getAppStartCountTotal();


                                DataFeedback.DataPart c = f.getSpeedTest();

                                // Each early return leaves the rest of this UI runnable, not the
                                // worker thread.
                                if(c.countRun == 0){
                                    c.countRun++;
                                    c.currentSession = countstart;
                                    AppState.INSTANCE.getSettings().saveFeedbackCount(f);
                                    return;
                                }

                                if ((c.countRun == 1 && countstart == c.currentSession) || (c.countRun == 2)) {

                                    final DataFeedback ff = f;
                                    final  DataFeedback.DataPart ccc = c;

                                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppState.INSTANCE.getActivity().showAskFeedback(ff, ccc);
                                        }
                                    });


                                    return;
                                }

                                c.countRun++;


                                AppState.INSTANCE.getSettings().saveFeedbackCount(f);

                            }

                        }
                    });


                } else {
                    // A failed insert drops back to the list without the new row.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noInsertData();
                        }
                    });
                }
            } catch (Exception ex) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

        }
    }

    /**
     * Maps a speed to a gauge percent on a piecewise linear scale of 12.5-percent bands. With
     * rezult 10, nSrc/10 in 0–1, 1–5, 5–10, 10–20, 20–50 and 50–100 fills 12.5–25, 25–37.5 and so
     * on up to 75–87.5. Exactly 0 gives 0 and 100 or more gives 100. For example, 250 Mbps gives
     * 25, then 62.5 + 12.5*5/30 = 64.58, truncated to 64. Negative input reaches the last branch
     * and gives 100.
     */
    private int transformResult( double nSrc, int rezult){

        double nResult1 = (double)nSrc / (double)(rezult ) ;

        if(nResult1==0) return 0;

        // Any value above zero starts at 12.5, so 0.1 Mbps already shows 12.
        if (nResult1>=0 && nResult1<=1.0){
            nResult1 = 12.5 + (12.5/*diap*/*(nResult1-0.)/*x*//(1.-0)/*isch diap*/);
        }
        else

        if (nResult1>1.0 && nResult1<=5){
            nResult1 =  25 + (12.5/*diap*/*(nResult1-1)/*x*//(5.-1)/*isch diap*/);
        }
        else

            if (nResult1>5.0 && nResult1<=10){
                nResult1 = 37.5 + (12.5/*diap*/*(nResult1-5)/*x*//(10.-5)/*isch diap*/);
            }
        else
            if (nResult1>10 && nResult1<=20) {
                nResult1 = 50 + (12.5/*diap*/*(nResult1-10)/*x*//(20-10)/*isch diap*/);
            }
        else
            if (nResult1>20 && nResult1<=50) {
                nResult1 = 62.5 + (12.5 /*diap*/*(nResult1-20)/*x*//(50.-20)/*isch diap*/);
            }
        else
            if (nResult1>50 && nResult1<100){
                nResult1 = 75 + (12.5/*diap*/*(nResult1-50)/*x*//(100.-50)/*isch diap*/);
            }
        else
                nResult1 = 100;

        return (int) nResult1;
    }

    /**
     * Pads each list item by space pixels on the left, right and bottom.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;


        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;


            // Add top margin only for the first item to avoid double space between items
            if(parent.getChildAdapterPosition(view) == 0)
                outRect.top = space;
        }
    }

    /**
     * Draws the line_divider drawable across the list's padded width, just below each visible
     * child and over the item content, using the drawable's intrinsic height.
     */
    public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable mDivider;
        public SimpleDividerItemDecoration(Context context) {
            mDivider = ContextCompat.getDrawable(context, R.drawable.line_divider);
        }
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }




    /**
     * Never lets RecyclerView reuse a holder for a change update, so a changed row always gets a
     * new holder.
     */
    public class CustomItemAnimator extends DefaultItemAnimator {

        @Override
        public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
            return false;
        }
        @Override
        public  boolean  canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder, List<Object> payloads){
            return false;
        }
        /**
         * With change animations off, both holders are reported finished at once, the old one as
         * the old item. Returning false tells RecyclerView that no pending animation needs to run.
         */
        @Override
        public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
            if(getSupportsChangeAnimations())
                return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
            if(oldHolder == newHolder) {
                if (oldHolder != null) {
                    dispatchChangeFinished(oldHolder, true);
                }
            } else {
                if(oldHolder != null) {
                    dispatchChangeFinished(oldHolder, true);
                }

                if(newHolder != null) {
                    dispatchChangeFinished(newHolder, false);
                }
            }
            return false;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public interface SpeedTestListChangeListener {

    }

}
