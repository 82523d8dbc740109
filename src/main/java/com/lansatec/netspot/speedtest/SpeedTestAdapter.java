/*
 * Backs a RecyclerView of saved speed-test results and tracks which row is selected. A background
 * Runnable reads rows from the Results table into a private list, then posts to the UI thread,
 * where the rows are either appended to the adapter's list or used to update the start screen's
 * banner. Binding fills each card from one result and adds a text verdict built from download
 * speed and ping. Row clicks, trash, share and visibility buttons all go through one
 * click-listener class that routes by a mode code to the selection listener or to the adapter's
 * own selection logic. The selected row gets a larger layout through its view type.
 */
package com.lansatec.netspot.speedtest;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.StartFragment;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.predictive.Utils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SpeedTestAdapter extends RecyclerView.Adapter<SpeedTestAdapter.TrackViewHolder> {


    /**
     * Static, so the helper set through any adapter instance is shared by all of them; while it is
     * null, taps on a row do nothing.
     */
    private static SwipeHelper swipeHelper;
    private RecyclerView mRecyclerView;
    /**
     * Index of the selected row, or -1 for none; getItemViewType compares against it, so changing
     * it and notifying the row swaps that row's layout.
     */
    private int mSelectedRouteIndex = -1;
    /**
     * Row that must be rebound back to the small layout on the next selection change; after each
     * update it equals mSelectedRouteIndex.
     */
    private int mPreviousSelectedRouteIndex = -1;
    private SpeedTestFragment mParentFragment;
    private SpeedTestSelectionListener mTrackSelectionListener;
    private int mColorAccent;
    private int mColorWhite;
    private int mColorBlack;
    /**
     * Set when a trash click is handed on and left set until setTrashInProgress(false) is called,
     * so further trash clicks are dropped until then.
     */
    private boolean trashInProgress = false;
    private int cardViewWidth = 0;
    List<Person> persons = new ArrayList<Person>();
    List<Person> persons2 = new ArrayList<Person>();
    /**
     * Filled only from the UI-thread callback posted by ReadDatabaseInThread, so it is empty right
     * after construction.
     */
    private List<TestSpeedFast.SpeedTestTaskResult> mResultList = new ArrayList<>();

    SpeedTestAdapter(SpeedTestFragment parentFragment, String shareMode,
                     SpeedTestSelectionListener trackSelectionListener, int colorAccent, int colorWhite, int colorBlack) {

        mParentFragment = parentFragment;

        Calendar c = Calendar.getInstance(); 
        c.add(Calendar.DATE, -10);

        // The worker captures mParentFragment and mResultList when it is created, so the fragment
        // has to be assigned before this call; the rows appear later, once the worker's UI-thread
        // callback runs.
        readDatabase();

        mTrackSelectionListener = trackSelectionListener;
        mColorAccent = colorAccent;
        mColorWhite = colorWhite;
        mColorBlack = colorBlack;

        persons.add(new Person(1L));
        persons2.add(new Person(2L));
    }

    public void setRecycleView(RecyclerView rv) {
        mRecyclerView = rv;
    }

    public void setSwipeHelper(SwipeHelper swipeHelper) {
        SpeedTestAdapter.swipeHelper = swipeHelper;
    }


    /**
     * Shared by both item layouts, so any view whose id is missing from the inflated layout stays
     * null; that is why binding null-checks the panels and buttons.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {


        CardView cardView;

        TextView dateName, timeName;
        TextView downSpeedName;
        TextView localIPName;
        TextView remoteCountryTownName;
        TextView pingName;
        TextView troubleshooting;
        TextView isp;
        TextView ispRating;
        LinearLayout shareButton, trashButton;
        ImageButton visibleButton;

        LinearLayout isp_panel;
        LinearLayout speedtest_troubleshooting_panel;

        TrackViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.cv_track);
            dateName = (TextView) itemView.findViewById(R.id.speedtest_date);
            timeName = (TextView) itemView.findViewById(R.id.speedtest_time);
            downSpeedName = (TextView) itemView.findViewById(R.id.speedtest_down_speed);
            localIPName = (TextView) itemView.findViewById(R.id.speedtest_localIP);
            pingName = (TextView) itemView.findViewById(R.id.speedtest_ping);
            remoteCountryTownName = (TextView) itemView.findViewById(R.id.speedtest_remote_country_town);
            troubleshooting = (TextView) itemView.findViewById(R.id.speedtest_troubleshooting);
            isp = (TextView) itemView.findViewById(R.id.isp);
            ispRating = (TextView) itemView.findViewById(R.id.ispRating);
            visibleButton = (ImageButton) itemView.findViewById(R.id.track_visible_btn);
            shareButton = (LinearLayout) itemView.findViewById(R.id.share_btn);
            trashButton = (LinearLayout) itemView.findViewById(R.id.trash_btn);

            speedtest_troubleshooting_panel = (LinearLayout) itemView.findViewById(R.id.speedtest_troubleshooting_panel);
            isp_panel = (LinearLayout) itemView.findViewById(R.id.isp_panel);
        }
    }

    /**
     * Reads straight from the backing list, so a position outside 0..getItemCount()-1 throws.
     */
    public TestSpeedFast.SpeedTestTaskResult getItem(int position) {
        return mResultList.get(position);
    }


    public void setTrashInProgress(boolean val) {
        trashInProgress = val;
    }

    public boolean getTrashInProgress() {
        return trashInProgress;
    }

    /**
     * Holds only the id that MyDiffCallback compares.
     */
    public static class Person {

        private long id;

        public Person(long id) {
            this.id = id;
        }
    }

    public class MyDiffCallback extends DiffUtil.Callback {
        List<Person> newPersons;
        List<Person> oldPersons;

        public MyDiffCallback(List<Person> newData, List<Person> oldData) {
            newPersons = newData;
            oldPersons = oldData;
        }

        @Override
        public int getOldListSize() {
            return oldPersons.size();
        }

        @Override
        public int getNewListSize() {
            return newPersons.size();
        }

        // Определяем, одинаковые ли перед нами объекты,
        // в данном случае, сравнение идёт по id
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {

            return oldPersons.get(oldItemPosition).id == newPersons.get(newItemPosition).id;
        }

        // Если areItemsTheSame возвращает true, то areContentsTheSame проверяет,
        // изменились ли данные, которые находятся на экране, полностью правильный вариант - проверить все поля
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Person does not override equals, so this is true only when both lists hold the very
            // same instance.
            return oldPersons.get(oldItemPosition).equals(newPersons.get(newItemPosition));
        }

        // Необязательный метод, для добавления в тонкость что изменилось в итеме,
        // допустим чтобы перезаполнить не весь вью, а лишь конкретную дату(поле) отвечающую за него
        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }

    /**
     * Keeps the selection on the same logical row as indexes shift. For example, with row 5
     * selected, removing row 2 moves the selection to 4, removing row 5 clears it and marks 5 as
     * previous, and removing row 7 leaves it alone.
     */
    public void removeItem(int position) {
        if (position < mSelectedRouteIndex) {

            --mSelectedRouteIndex;
            mPreviousSelectedRouteIndex = mSelectedRouteIndex;
        } else if (position == mSelectedRouteIndex) {
            mPreviousSelectedRouteIndex = mSelectedRouteIndex;
            mSelectedRouteIndex = -1;
        }
        mResultList.remove(position);

        notifyItemRemoved(position);
    }


    /**
     * Walks the item across with adjacent swaps so that every row in between shifts by one. For
     * example, moving 1 to 4 swaps (1,2), (2,3), (3,4): the item lands at 4 and the old rows 2 to
     * 4 become 1 to 3, which is the change notifyItemMoved reports.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mResultList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mResultList, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    private void readDatabase() {

        ReadDatabaseInThread myRunnable = new ReadDatabaseInThread(
                mResultList ,mParentFragment, false);
        Thread t = new Thread(myRunnable);
        t.start();
    }

    /**
     * Returns the adapter's own list rather than a copy, so a caller that changes it must notify
     * the adapter itself.
     */
    public List<TestSpeedFast.SpeedTestTaskResult> getResultList() {
        return mResultList;
    }

    /**
     * Can run with a null list or fragment; in that case the rows are not shown in a list but feed
     * the StartFragment banner, and startApp is passed through to it.
     */
    public static class ReadDatabaseInThread implements Runnable {

        private List<TestSpeedFast.SpeedTestTaskResult> mResultList;
        private List<TestSpeedFast.SpeedTestTaskResult> mTempResultList = new ArrayList<>();
        private SpeedTestFragment mParentFragment;
        private boolean startApp;

        public ReadDatabaseInThread(List<TestSpeedFast.SpeedTestTaskResult> mResultList,
                                    SpeedTestFragment mParentFragment, boolean startApp) {
            this.mResultList = mResultList;
            this.mParentFragment = mParentFragment;
            this.startApp = startApp;

        }

        @Override
        public void run() {
            // Reduce the priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            try {

                // Each open made here is matched by closeDatabase in the finally block below, even
                // when the query or the row reading throws.
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                if (db != null) {

                    Cursor cursor = null;
                    try {
                    // Rows whose ping equals the bound string are skipped, and under SQL
                    // comparison rules a row with a NULL ping is skipped too, because NULL<>value
                    // is not true.
                    cursor = db.rawQuery("SELECT * FROM Results WHERE ping<>?", new String[]{"hack"});

                    // On an empty result the temporary list stays empty, which still reaches the
                    // UI step: the list path adds nothing, and the banner path receives null.
                    if (cursor.moveToFirst()) {
                        do {
                            // Columns are read by index, so the Results table's column order has
                            // to match indexes 0 to 12 exactly.
                            long rowId = cursor.getLong(0);
                            Date start;
                            try {
                                start = Utils.getConvertStrToDate(cursor.getString(1));
                            } catch (Exception e) {
                                // An unparsable start string falls back to the current time, so
                                // such a row is later shown as today.
                                start = new Date();
                            }
                            String remoteIP = cursor.getString(2);
                            String localIP = cursor.getString(3);
                            String AP = cursor.getString(4);
                            String ISP = cursor.getString(5);
                            String ISPRating = cursor.getString(6);
                            String ping = cursor.getString(7);
                            double upSpeed = cursor.getDouble(8);
                            double downSpeed = cursor.getDouble(9);
                            String remoteCountry = cursor.getString(10);
                            String remoteTown = cursor.getString(11);
                            String SSID = cursor.getString(12);

                            TestSpeedFast.SpeedTestTaskResult str = new TestSpeedFast.SpeedTestTaskResult(rowId,
                                    start, remoteIP, localIP, AP, ISP, ISPRating, ping, upSpeed, downSpeed, remoteCountry, remoteTown, SSID);
                            // Inserting at the front reverses the cursor order: rows returned as
                            // A, B, C end up as C, B, A, so the first element is the last row
                            // read.
                            mTempResultList.add(0, str);
                        } while (cursor.moveToNext());
                    }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        DatabaseManager.getInstance().closeDatabase();
                    }

                    // Update UI thread

                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (mResultList != null && mParentFragment != null) {
                                // The list is handed over here on the UI thread; the worker itself
                                // only ever touches its own temporary list, so the adapter's list
                                // is changed only on the main thread.
                                mResultList.addAll(mTempResultList);
                                mParentFragment.noSpeedTestDataUpdate();
                            } else {
                                StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
                                if (startFragment != null) {


                                    // update banner in StartFragment

                                    if (mTempResultList.size() > 0) {
                                        // Uses the first element, which is the last row the cursor
                                        // returned, as the banner's result.
                                        startFragment.updateSpeedtestBannerThread(
                                                mTempResultList.get(0), 100, startApp, "вычитали базу спидтеста");
                                    } else {
                                        startFragment.updateSpeedtestBannerThreadData(null);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

            } catch (Exception e) {
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } finally {
                // finished, on the UI thread after any posted results
                AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread from this worker thread posts to the main queue in order,
                        // so this runs after the result callback posted above whenever that
                        // callback was posted.
                        StartFragment startFragment = AppState.INSTANCE.getActivity().getStartFragment();
                        if (startFragment != null) {
                            startFragment.updateSpeedtestBannerThreadFinished(startApp);
                        }
                    }
                });
            }
        }
    }

    /**
     * updateSelectionColor sets mSelectedRouteIndex and rebinds the previously selected item.
     */
    public void restoreSelectionIndex(int index, boolean smooth) {
        // The second argument becomes updateSelectionColor's force flag, so passing true keeps an
        // index that is already selected instead of toggling it off.
        if (MiscUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            MainActivity MA = AppState.INSTANCE.getActivity();
            if (!MA.isChromebook() && !MA.isTabletMode()) {
                // on mobile in landscape mode item should not be selected
                index = -1;
            }
        }
        updateSelectionColor(index, smooth);
    }

    public int getSelectedRouteIndex() {
        return mSelectedRouteIndex;
    }

    /**
     * Without force, choosing the row that is already selected clears the selection. On a phone in
     * landscape the selection is only ever cleared: if a row is selected it becomes -1, and
     * otherwise nothing changes. For example, with 3 selected, tapping 3 rebinds 3 and leaves -1;
     * tapping 6 instead rebinds 3 to the small layout, selects 6, rebinds it large and scrolls to
     * it.
     */
    private void updateSelectionColor(int newIndex, boolean isForce) {
        boolean isUpdate = true;
        if (mSelectedRouteIndex == newIndex && !isForce) {
            newIndex = -1;
        }

        if (MiscUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            MainActivity MA = AppState.INSTANCE.getActivity();
            if (!MA.isChromebook() && !MA.isTabletMode()) {
                // on mobile in landscape mode item should not be selected
                if (mSelectedRouteIndex != -1) {
                    newIndex = -1;
                } else {
                    isUpdate = false;
                }
            }

        }

        if (isUpdate) {
            if (mPreviousSelectedRouteIndex != -1) {
                // note that previous view may already be recycled, so we can not depend on Holder
                // to contain proper holder view
                if (mPreviousSelectedRouteIndex < mRecyclerView.getAdapter().getItemCount()) {
                    notifyItemChanged(mPreviousSelectedRouteIndex);
                }
            }
            mPreviousSelectedRouteIndex = newIndex;
            mSelectedRouteIndex = newIndex;

            if (mSelectedRouteIndex != -1) {
                notifyItemChanged(mSelectedRouteIndex);
                mRecyclerView.smoothScrollToPosition(mSelectedRouteIndex);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // the selected item uses the large layout
        if (mSelectedRouteIndex == position) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * View type 1 inflates the large layout used for the selected row; every other type gets the
     * normal card.
     */
    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        View view;
        if (viewType != 1) {
            view = LayoutInflater.from(context).inflate(R.layout.speedtest_item, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.speedtest_item_large, parent, false);
            // for Chromebook or tablet we need a fixed width for the STAT panel
            LinearLayout stat = view.findViewById(R.id.speedtest_large_item_stat);
            if (stat != null) {
                MainActivity MA = AppState.INSTANCE.getActivity();
                if (MA.isChromebook() || MA.isTabletMode()) {
                    ViewGroup.LayoutParams params = stat.getLayoutParams();
                    // Only a width left as MATCH_PARENT is replaced, so a width set explicitly in
                    // the layout is kept.
                    if (params.width == ViewGroup.LayoutParams.MATCH_PARENT){
                        // Convert dp to pixel
                        params.width = (int) MiscUtils.dpToPx(450);
                        stat.setLayoutParams(params);
                    }
                }
            }

        }

        return new TrackViewHolder(view);
    }

    /**
     * Plays the platform slide-out-right animation on the view, stretched to 500 ms; the item list
     * itself is not changed here.
     */
    public void rightFakeSwipe(View view, final int pos) {

        Animation animation = AnimationUtils.loadAnimation(
                AppState.INSTANCE.getActivity(), android.R.anim.slide_out_right);
        animation.setDuration(500);
        view.startAnimation(animation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, animation.getDuration());
    }

    /**
     * Both dates go through the same pattern in the default locale, so same year, month and day
     * means today regardless of time. Otherwise the text from getLastEditTime is recased and its
     * dots dropped; for example "jan. 05" becomes "Jan 05". The substring calls expect that text
     * to be non-empty.
     */
    static public String getSpeedTestDate(TestSpeedFast.SpeedTestTaskResult item) {
        // Today is detected by comparing the formatted year, month and day of the start with those
        // of now.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd");
        String str1 = dateFormat.format(item.getStart());

        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy MMM dd");
        String str2 = dateFormat2.format(new Date());

        if (str2.equals(str1)) {
            return AppState.INSTANCE.getActivity().getString(R.string.today);
        } else {
            String s = AppState.INSTANCE.getActivity().getLastEditTime(item.getStart(), false);
            return (s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase()).replace(".", "");
        }
    }

    static public String getSpeedTestTime(TestSpeedFast.SpeedTestTaskResult item) {
        return AppState.INSTANCE.getActivity().getLastEditTimeOnlyTime(item.getStart());
    }

    /**
     * Formats with two decimals in the default locale and then turns a decimal comma into a dot,
     * so 7.5 always shows as "7.50", even where the locale would write "7,50".
     */
    static public String getSpeedTestDownloadSpeed(TestSpeedFast.SpeedTestTaskResult item) {
        return String.format("%.2f", item.getDownSpeed()).replace(",", ".");
    }

    static public String getRemoteCountryTownName(TestSpeedFast.SpeedTestTaskResult item) {
        return item.getRemoteCoutry() + " " + item.getRemoteTown();
    }

    /**
     * Listeners are created on every bind because holders are recycled between rows; each listener
     * looks up the row's position only when it is clicked.
     */
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        TestSpeedFast.SpeedTestTaskResult item = mResultList.get(position);

        // set a listener for the visible button
        holder.visibleButton.setOnClickListener(new UniversalButtonClickListener(holder, this, 1));

        int orientation = MiscUtils.getOrientation();

        String date = getSpeedTestDate(item);
        String time = getSpeedTestTime(item);
        holder.dateName.setText(date);
        holder.timeName.setText(time);

        String downloadSpeed = getSpeedTestDownloadSpeed(item);
        holder.downSpeedName.setText(downloadSpeed);

        holder.localIPName.setText((item.getLocalIP()));
        String ispText = item.getAP() + " | " + item.getISP();
        holder.isp.setText(ispText);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Casts the selection listener to SpeedTestFragment, so the listener passed to the
            // constructor has to be that fragment or binding throws ClassCastException.
            holder.isp.setMaxWidth(((SpeedTestFragment) mTrackSelectionListener).getCardViewWidthL());
        } else {
            holder.isp.setMaxWidth(((SpeedTestFragment) mTrackSelectionListener).getCardViewWidthP());
        }

        holder.ispRating.setText(item.getISPRating());
        holder.pingName.setText(String.valueOf(item.getPing()));
        holder.remoteCountryTownName.setText(getRemoteCountryTownName(item));

        String troubleShootingString = "";
        double downSpeed = item.getDownSpeed();
        // The checks run in order and a later one overwrites an earlier one. Up to 5 gives low,
        // above 5 up to 50 gives middle, above 50 gives high, and above 100 gives very high. For
        // example, 120 first matches high and is then replaced by very high.
        if (downSpeed <= 5)
            troubleShootingString = AppState.INSTANCE.getActivity().getString(R.string.speedtest_low_speed);
        if (downSpeed > 5 && downSpeed <= 50)
            troubleShootingString = AppState.INSTANCE.getActivity().getString(R.string.speedtest_middle_speed);
        if (downSpeed > 50)
            troubleShootingString = AppState.INSTANCE.getActivity().getString(R.string.speedtest_high_speed);
        if (downSpeed > 100)
            troubleShootingString = AppState.INSTANCE.getActivity().getString(R.string.speedtest_very_high_speed);

        String ping = item.getPing();
        // A "?" ping is skipped. A ping that cannot be parsed stays -1, so it never adds the
        // suffix; only a value above 36 appends the low-ping text after a space.
        if (!ping.equals("?")) {
            int pingValue = -1;
            try {
                pingValue = Integer.parseInt(ping.toString());
            } catch (NumberFormatException e) {
            }
            if (pingValue > 36) {
                troubleShootingString = troubleShootingString + " " +
                        AppState.INSTANCE.getActivity().getString(R.string.speedtest_low_ping);
            }
        }
        holder.troubleshooting.setText(troubleShootingString);

        MainActivity MA = AppState.INSTANCE.getActivity();
        if (MA.isChromebook() || MA.isTabletMode()) {
            if (holder.speedtest_troubleshooting_panel != null) {
                // Width 0 with a weight lets the panel share the row by weight: 3 in landscape and
                // 2 in portrait on Chromebooks and tablets.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                        (orientation == Configuration.ORIENTATION_LANDSCAPE) ? (float) 3 : 2);
                holder.speedtest_troubleshooting_panel.setLayoutParams(params);
                holder.speedtest_troubleshooting_panel.setVisibility(View.VISIBLE);
            }
            if (holder.isp_panel != null) {
                holder.isp_panel.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.isp_panel != null) {
                // On phones the ISP panel shows only in landscape and is removed from the layout
                // in portrait.
                holder.isp_panel.setVisibility((orientation == Configuration.ORIENTATION_LANDSCAPE) ? View.VISIBLE : View.GONE);
            }
        }

        if(holder.trashButton != null) {
            holder.trashButton.setOnClickListener(new UniversalButtonClickListener(holder, this, 0));
        }

        if(holder.shareButton != null) {
            holder.shareButton.setOnClickListener(new UniversalButtonClickListener(holder, this, 3));
        }

        holder.getLayoutPosition();

        setClickListener(holder, true);
    }

    @Override
    public int getItemCount() {
        // Returns zero when there is no list, so the RecyclerView shows no rows.
        if (mResultList == null) {
            return 0;
        } else {
            return mResultList.size();
        }
    }

    /**
     * Passing false removes the row's click listener; the holder passed in has to be a
     * TrackViewHolder, because of the cast.
     */
    public void setClickListener(final RecyclerView.ViewHolder viewHolder, boolean isEnable) {
        if (isEnable) {
            viewHolder.itemView.setOnClickListener(
                    new UniversalButtonClickListener((TrackViewHolder) viewHolder, this, 2));
        } else {
            viewHolder.itemView.setOnClickListener(null);
        }
    }


    /**
     * Implemented by the owning fragment. onTrashButton receives the clicked row's adapter
     * position and onShareButton receives the row's whole card view.
     */
    interface SpeedTestSelectionListener {
        void onSpeedTestListItemSelected(int position);

        void onVisibilityToggle();

        void onTrashButton(int position);

        void onShareButton(View view);
    }

    /**
     * Holds the holder and the adapter only weakly, so a listener left on a recycled view does not
     * keep either of them alive.
     */
    private static class UniversalButtonClickListener implements View.OnClickListener {
        WeakReference<TrackViewHolder> mTrackViewHolderWeakReference;
        WeakReference<SpeedTestAdapter> mTrackAdapterWeakReference;
        int modeForRun;

        UniversalButtonClickListener(TrackViewHolder trackViewHolder, SpeedTestAdapter trackAdapter, int modeButton) {
            mTrackViewHolderWeakReference = new WeakReference<>(trackViewHolder);
            mTrackAdapterWeakReference = new WeakReference<>(trackAdapter);
            modeForRun = modeButton;  //0 - trash, 1-visible button, 2-selectRoute, 3-share button
        }

        @Override
        public void onClick(View v) {
            TrackViewHolder trackViewHolder = mTrackViewHolderWeakReference.get();
            SpeedTestAdapter trackAdapter = mTrackAdapterWeakReference.get();
            // Nothing happens once either reference has been cleared.
            if (trackViewHolder == null || trackAdapter == null) {
                return;
            }
            // Reading the position at click time reflects any moves or removals since binding;
            // NO_POSITION, for example while the row is being removed, ends the click.
            int position = trackViewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION)
                return;
            switch (modeForRun) {
                case 0: //0 - trash
                    // only one click is allowed - need previous to finish
                    if (!trackAdapter.getTrashInProgress()) {
                        trackAdapter.setTrashInProgress(true);
                        // The flag is set before the callback so that a second tap arriving before
                        // the deletion completes is ignored.
                        trackAdapter.mTrackSelectionListener.onTrashButton(position);
                    }
                    break;
                case 1:////1-visible button
                    trackAdapter.mTrackSelectionListener.onVisibilityToggle();
                    break;
                case 2://2-selectRoute

                    if (swipeHelper != null) {
                        // A tap while some row shows its swipe button only closes that button. A
                        // tap is also ignored when this row has a button, and otherwise it changes
                        // the selection.
                        if (swipeHelper.isSwipedItem("updateSelectionColor")) {
                            // close button is enabled, next click should disable it
                            swipeHelper.clearSwipedItem("updateSelectionColor", -1);
                        } else {
                            // if is have swiped item, wait until it will closed
                            if (!swipeHelper.isHaveButton(position, false)) {
                                trackAdapter.updateSelectionColor(position, false);
                            }
                        }
                    }
                    break;
                case 3: //3-share button
                    trackAdapter.mTrackSelectionListener.onShareButton(trackViewHolder.itemView);
                    break;
            }
        }
    }

    /**
     * Always reports true for this adapter, whose rows are read from the Results table.
     */
    public boolean isFromDatabase() {
        return true;
    }
}
