/*
 * Adds swipe-to-reveal buttons to a RecyclerView's rows by acting as the ItemTouchHelper callback
 * that the constructor attaches. While a row is swiped left, onChildDraw asks the subclass once
 * for that position's buttons and caches them. It then scales the row's offset to the buttons'
 * combined width and paints them in the uncovered strip. When a swipe completes, onSwipedInt
 * counts rows whose translation is non-zero, records the open row, and makes its buttons the set
 * that taps are tested against. Extra open rows are closed by feeding synthetic touch events
 * through the RecyclerView, and a touch listener routes taps to the buttons only while a row is
 * open. The swipe, clear and recover paths synchronize on the helper, and onSwipedInt re-enters
 * clearSwipedItem on the same monitor.
 */
package com.lansatec.netspot.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class SwipeHelper extends ItemTouchHelper.SimpleCallback {
    /**
     * Width of one underlay button: 100 passed through MiscUtils.dpToPx, computed once at class
     * initialisation. It is used as a pixel width in onChildDraw and as the post-swipe threshold.
     */
    public static final int BUTTON_WIDTH = (int) MiscUtils.dpToPx(100);
    private RecyclerView recyclerView;
    private List<UnderlayButton> buttons;
    private GestureDetector gestureDetector;
    /**
     * Position of the open row, or negative when none; onTouch forwards events to the gesture
     * detector only while this is zero or more.
     */
    private int swipedPos = -1;
    private int clickedPos = -1;
    private int currentPosition = -1;
    /**
     * ItemTouchHelper reads this as a fraction of row width; it starts at half the width.
     */
    private float swipeThreshold = 0.5f;
    /**
     * Buttons built by instantiateUnderlayButton, keyed by adapter position so each row's list is
     * created once per swipe cycle; emptied in onSwipedInt.
     */
    private Map<Integer, List<UnderlayButton>> buttonsBuffer;
    private Queue<Integer> recoverQueue;
    private ItemTouchHelper itemTouchHelper;
    /**
     * When true, touches pass straight through and rows are closed with cancelSwipe rather than
     * with synthetic events.
     */
    private boolean swipeStyleNew = false;

    /**
     * Does nothing unless some row is translated; otherwise every translated row except clearedPos
     * is closed and swipedPos reset to -1.
     */
    public synchronized void clearSwipedItem(final String from, int clearedPos) {
        if (isSwipedItem("clearSwipedItem")){
            recoverSwipedItem("clearSwipedItem", clearedPos);
        }
    }

    /**
     * True when at least one bound row currently has a non-zero translation.
     */
    public boolean isSwipedItem(String from) {
        return additionalCheckSwipedStatus1("ПОСЧИТАЕМ isSwipedItem", false, new ArrayList<>(), true) > 0;
    }

    /**
     * True when more than two rows are translated at once; getMovementFlags then disables swiping
     * for every row until some close.
     */
    public boolean isSwipedItemForSwipe(String from) {
        List<Integer> positionsWithButton = new ArrayList<>();
        int nSwipedPositions = additionalCheckSwipedStatus1("ПОСЧИТАЕМ " + from, false, positionsWithButton, true);
        boolean result = nSwipedPositions > 2;
        return result;
    }

    private int getCurrentPosition(MotionEvent event) {
        View currentItemView = recyclerView.findChildViewUnder(event.getX(), event.getY());
        return recyclerView.getChildLayoutPosition(currentItemView);
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Buttons are tested in list order, and the first whose last drawn region contains the
            // tap handles it; the tap is consumed even when no button is hit.
            for (UnderlayButton button : buttons) {
                if (button.onClick(e.getX(), e.getY()))
                    break;
            }
            return true;
        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (swipeStyleNew) {
                return false;
            }
            // With no open row the event is left to the RecyclerView's normal handling.
            if (swipedPos < 0) {
                return false;
            }
            // events synthesized in clearSwipedStatus carry meta state -777 and are not handled here
            if (event.getMetaState() != -777) {
                boolean result = gestureDetector.onTouchEvent(event);
                return result;
            }
            return false;
        }
    };

    public SwipeHelper(Context context, RecyclerView recyclerView) {
        // Default drag (UP|DOWN) and swipe (LEFT) directions for SimpleCallback's getDragDirs and
        // getSwipeDirs; ItemTouchHelper reads the actual flags from the overridden
        // getMovementFlags.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.buttons = new ArrayList<>();
        // gestureListener is a field initializer, so it already exists when the constructor body
        // runs.
        this.gestureDetector = new GestureDetector(context, gestureListener);
        this.recyclerView.setOnTouchListener(onTouchListener);
        buttonsBuffer = new HashMap<>();
        // Rejecting duplicates in add means a position is closed at most once per drain of the
        // queue in recoverSwipedItemInt.
        recoverQueue = new LinkedList<Integer>() {
            @Override
            public boolean add(Integer item) {
                if (contains(item)) {
                    return false;
                } else {
                    return super.add(item);
                }
            }
        };
        // Comes after recyclerView is assigned, because the new ItemTouchHelper attaches to it.
        attachSwipe();
    }

    @Override
    public boolean onMove(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder, @NonNull final RecyclerView.ViewHolder target) {
        // Assumes the adapter is a SpeedTestAdapter; any other adapter type throws
        // ClassCastException here.
        final SpeedTestAdapter adapter = (SpeedTestAdapter) recyclerView.getAdapter();
        adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
        final int curRouteIndex = ((SpeedTestAdapter) recyclerView.getAdapter()).getSelectedRouteIndex();
        final int curPosition = viewHolder.getAdapterPosition();
        int move = 0;
        int drag = 0;
        // makeMovementFlags takes drag flags first, so move (0) is the drag flag and drag carries
        // the swipe flags. The result is no dragging, and swiping toward START unless more than
        // two rows are already open.
        if (isSwipedItemForSwipe("getMovementFlags")) {
            return makeMovementFlags(move, drag);
        }
        drag = ItemTouchHelper.START;
        return makeMovementFlags(move, drag);
    }

    @Override
    public int getSwipeDirs(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
        // Returns the LEFT default from the constructor via createSwipeFlags.
        return createSwipeFlags(viewHolder.getAdapterPosition(), viewHolder);
    }

    private int createSwipeFlags(int adapterPosition, @NonNull final RecyclerView.ViewHolder viewHolder) {
        int result = 0;
        result = super.getSwipeDirs(recyclerView, viewHolder);
        return result;
    }

    public void cancelSwipe(RecyclerView.ViewHolder viewHolder) {
        // Starts a programmatic swipe on the holder through the ItemTouchHelper created in
        // attachSwipe.
        itemTouchHelper.startSwipe(viewHolder);

    }

    /**
     * Empty hook, called with false after a swipe and with true when a row is closed; subclasses
     * can override it to toggle row UI.
     */
    public void setTrashBtnVisible(boolean show, int pos) {}

    private long lastSwipeTimestamp = 0;
    public synchronized void onSwipedInt(RecyclerView.ViewHolder viewHolder, int direction) {
        int curPosition = viewHolder.getAdapterPosition();
        lastSwipeTimestamp = SystemClock.uptimeMillis();
        final List<Integer> positionsWithButton = new ArrayList<>();
        // Counts rows still translated after the swipe: none means nothing stays open, and one
        // fixes that row as swipedPos. More than one closes all but the current row; for example,
        // rows 2 and 5 open with row 5 just swiped closes row 2 and sets swipedPos to 5.
        int nSwipedPositions = additionalCheckSwipedStatus1("-------чекнем перед SWIPE", false, positionsWithButton, true);
        switch (nSwipedPositions) {
            case 0: {
                swipedPos = -1;
                // Returning here leaves buttons and buttonsBuffer as they were.
                return;
            }
            case 1: {
                swipedPos = positionsWithButton.get(0);
                break;
            }
            default: {
                clearSwipedItem("onSwipe", curPosition);
                swipedPos = curPosition;
                break;
            }
        }
        // The swiped row's cached buttons become the set onSingleTapConfirmed tests; without a
        // cache entry the list is emptied, so taps hit nothing.
        if (buttonsBuffer.containsKey(curPosition))
            buttons = buttonsBuffer.get(curPosition);
        else
            buttons.clear();
        // Clearing the cache makes onChildDraw ask instantiateUnderlayButton again on the next
        // swipe of any row.
        buttonsBuffer.clear();
        // ItemTouchHelper multiplies this by the row width, so BUTTON_WIDTH pixels (say 300) means
        // 300 row widths, far beyond any drag. From then on a swipe completes by fling velocity
        // rather than by distance.
        swipeThreshold = 1f * BUTTON_WIDTH;

        setTrashBtnVisible(false, curPosition);
        positionsWithButton.clear();
        nSwipedPositions = additionalCheckSwipedStatus1("-------чекнем после swipe", false, positionsWithButton, true);
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        onSwipedInt(viewHolder, direction);
    }

    @Override
    public float getSwipeThreshold(@NonNull final RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public void onChildDraw(@NonNull final Canvas c,
                            @NonNull final RecyclerView recyclerView,
                            @NonNull final RecyclerView.ViewHolder viewHolder,
                            float dX,
                            final float dY,
                            final int actionState,
                            final boolean isCurrentlyActive) {
        // A negative position (NO_POSITION) makes swipedPos negative, so onTouch stops forwarding
        // events.
        int curPosition = viewHolder.getAdapterPosition();
        View view = viewHolder.itemView;
        if (view == null) {
            return;
        } else if (curPosition < 0) {
            swipedPos = curPosition;
            return;
        }
        ViewCompat.setElevation(view, 0);

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buffer = new ArrayList<>();
            // Buttons are built once per position and reused across frames until onSwipedInt
            // empties the cache.
            if (!buttonsBuffer.containsKey(curPosition)) {
                instantiateUnderlayButton(viewHolder, buffer);
                buttonsBuffer.put(curPosition, buffer);
            } else
                buffer = buttonsBuffer.get(curPosition);
            // Maps the finger offset onto the buttons' total width: with 2 buttons, BUTTON_WIDTH
            // 300 and a 1080 px row, dX -540 becomes 2*-540*300/1080 = -300, and a full -1080
            // reveals exactly 600 px. An empty list gives 0, and the scaled value is also what
            // super receives.
            dX = buffer.size() * dX *BUTTON_WIDTH / view.getWidth();
            viewHolder.itemView.setTranslationX(dX);
            drawButtons(c, view, buffer, curPosition, dX, viewHolder.itemView);
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private synchronized void recoverSwipedItem(String from, int clearedPos) {
        recoverSwipedItemInt(from, clearedPos);
    }

    private static class SwipedStatus{
        float widthReal;
        int widthSwiped;

        public SwipedStatus(float widthReal, int widthSwiped) {
            this.widthReal = widthReal;
            this.widthSwiped = widthSwiped;
        }
    }

    /**
     * Closes one row, skipping rows with no bound holder. In the default style it sends a cancel,
     * a down and an up 20 px inside the row's top-left corner through recyclerView, where the
     * attached ItemTouchHelper receives them. The trash hook is called for any non-negative pos,
     * bound or not.
     */
    private void clearSwipedStatus(int pos, final String from, boolean clear) {
        if (pos > -1) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
            if (holder != null) {
                View view = holder.itemView;
                if (view != null) {
                    if (swipeStyleNew) {
                        cancelSwipe(holder);
                    } else if (isHaveButton(pos, false)) {
                        long eventTime = SystemClock.uptimeMillis();
                        MotionEvent event;
                        event = MotionEvent.obtain(eventTime, eventTime + 10, MotionEvent.ACTION_CANCEL, view.getLeft() + 20, view.getTop() + 20, -777);
                        // The cancel goes out only when pos differs from currentPosition;
                        // stopScroll before each dispatch halts any fling first.
                        if (pos != currentPosition) {
                            recyclerView.stopScroll();
                            recyclerView.dispatchTouchEvent(event);
                        }
                        event.recycle();
                        eventTime = SystemClock.uptimeMillis();
                        // Down and up share eventTime as their down time, so they form one gesture
                        // ending 20 ms later.
                        event = MotionEvent.obtain(eventTime, eventTime + 10, MotionEvent.ACTION_DOWN, view.getLeft() + 20, view.getTop() + 20, -777);
                        recyclerView.stopScroll();
                        recyclerView.dispatchTouchEvent(event);
                        event.recycle();

                        event = MotionEvent.obtain(eventTime, eventTime + 20, MotionEvent.ACTION_UP, view.getLeft() + 20, view.getTop() + 20, -777);
                        recyclerView.stopScroll();
                        recyclerView.dispatchTouchEvent(event);
                        event.recycle();
                    }
                }
            }
            setTrashBtnVisible(true, pos);
        }
    }

    public boolean isHaveButton(int position, boolean log) {
        RecyclerView.ViewHolder cur = recyclerView.findViewHolderForAdapterPosition(position);

        if (cur != null) {
            View view = cur.itemView;
            if (view != null) {
                // The int cast truncates, so an offset strictly between -1 and 1 px counts as no
                // button; rows without a bound holder report false.
                float translationX = (int) view.getTranslationX();
                boolean haveButton = translationX != 0;
                return haveButton;
            }
        }
        return false;
    }

    /**
     * Scans every adapter position, but only bound holders can match. Matches are appended in
     * ascending order to positionsWithButton without clearing it first, and the returned count
     * equals the entries added.
     */
    private int additionalCheckSwipedStatus1(final String from, boolean clear, @NonNull List<Integer> positionsWithButton, boolean log) {
        int result = 0;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int nItems = adapter.getItemCount();
        for (int i = 0; i < nItems; i++) {
            boolean haveButton = isHaveButton(i, log);
            if (haveButton){
                result++;
                positionsWithButton.add(i);
            }
        }
        return result;
    }

    /**
     * Queues every translated row except clearedPos, then drains the queue in order, closing each
     * row with clearSwipedStatus.
     */
    private synchronized void recoverSwipedItemInt(String from, int clearedPos) {
        List<Integer> positionsWithButton = new ArrayList<>();
        additionalCheckSwipedStatus1("-------чекнем перед очисткоой", false, positionsWithButton, true);
        for (int pos : positionsWithButton) {
            if (pos != clearedPos) {
                recoverQueue.add(pos);
            }
        }

        while (!recoverQueue.isEmpty()) {
            int pos = recoverQueue.poll();
            clearSwipedStatus(pos, from, true);
        }
        // Reset whether or not any row was queued, so onTouch stops forwarding.
        swipedPos = -1;
        positionsWithButton.clear();
        additionalCheckSwipedStatus1("-------чекнем после очистки" , false, positionsWithButton, true);
    }

    private boolean findInQueue(int k) {
        Iterator iterator = recoverQueue.iterator();
        return iterator.hasNext() && iterator.next().toString().equals(String.valueOf(k));
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX, View itemView2) {
        float right = itemView.getRight();
        // Each button gets an equal share of the revealed width, placed from the row's right edge
        // leftward, so the first list entry is rightmost. For example, dX -600 with 2 buttons on a
        // row ending at 1080 gives [780,1080] then [480,780].
        float dButtonWidth = (-1) * dX / buffer.size();

        for (UnderlayButton button : buffer) {
            float left = right - dButtonWidth;
            button.onDraw(
                    c,
                    new RectF(
                            left,
                            itemView.getTop(),
                            right,
                            itemView.getBottom()
                    ),
                    pos, itemView2, buffer.size()
            );

            right = left;
        }
    }

    public void attachSwipe() {
        itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * A lower escape velocity lets a slower fling complete a swipe, which matters once
     * swipeThreshold puts distance-based swipes out of reach.
     */
    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // a tenth of the default escape velocity
        return defaultValue * .1f;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // five times the default velocity threshold
        return defaultValue * 5;
    }

    /**
     * Subclasses append this row's buttons to underlayButtons, which arrives as a fresh empty list
     * from onChildDraw once per position per cache cycle. List order sets right-to-left placement.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    public interface UnderlayButtonClickListener {
        void onClick(int pos);
    }

    public static class UnderlayButton {
        private String text;

        private int color;
        private int imageResId;
        private UnderlayButtonClickListener clickListener;
        /**
         * Set by onDraw to the latest drawn rectangle; null until the first draw, so hitButton is
         * false before that.
         */
        private RectF clickRegion;
        /**
         * Adapter position from the last draw, handed to the listener on click.
         */
        private int pos;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
        }

        public boolean hitButton(float x, float y) {
            return clickRegion != null && clickRegion.contains(x, y);
        }

        /**
         * clickListener must be non-null whenever a hit occurs.
         */
        public boolean onClick(float x, float y) {
            if (hitButton(x, y)) {
                clickListener.onClick(pos);
                return true;
            }

            return false;
        }

        public void onDraw(Canvas canvas, RectF rectF, int pos, View itemView, int nButtons) {
            Paint paint = new Paint();
            // The whole rectangle is filled with the theme colour first, then with the button
            // colour minus its bottom 1 dp, leaving a theme-coloured strip under each button.
            paint.setColor(MiscUtils.getThemeColor(R.attr.colorProgressBackground));
            canvas.drawRect(rectF, paint);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            rectF.bottom -= MiscUtils.dpToPx(1);
            paint.setColor(color);
            canvas.drawRect(rectF, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(MiscUtils.dpToPx(15));

            Rect r = new Rect();
            float cHeight = rectF.height();
            float cWidth = rectF.width();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.getTextBounds(text, 0, text.length(), r);
            // Centres the text bounds: for a 300x150 rect and bounds 120 wide and 30 high with
            // left 2 and bottom 6, x = 150-60-2 = 88 and baseline y = 75+15-6 = 84. text must be
            // non-null.
            float x = cWidth / 2f - r.width() / 2f - r.left;
            float y = cHeight / 2f + r.height() / 2f - r.bottom;

            canvas.drawText(text, rectF.left + x, rectF.top + y, paint);

            // The stored region is the shrunk rectangle, so the 1 dp strip is not clickable.
            clickRegion = rectF;
            this.pos = pos;
        }
    }
}
