package speedtest;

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

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The SwipeActionCallback class provides functionality for handling swipe actions 
 * in a RecyclerView, displaying buttons when items are swiped, and defining what 
 * actions should be performed when those buttons are clicked.
 *
 * <p>Subclasses need to implement the createButtons method
 * to define the buttons that appear when an item is swiped.</p>
 *
 * <p>The class handles touch events, gesture detection, and drawing for swipe actions.</p>
 *
 * @see RecyclerView
 */
public abstract class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {
  /** The width in pixels of each button that appears when an item is swiped */
  public static final int BUTTON_WIDTH = (int) MiscUtils.dpToPx(100);

  /** The recyclerView this callback is attached to */
  private RecyclerView recyclerView;

  /** Current position of the swiped item */
  private int swipedPos = -1;

  /** Pending item position */
  private int pendingPos = -1;

  /** Last touched item position */
  private int lastTouchedPos = -1;

  /** Swipe threshold returned to the ItemTouchHelper */
  private float swipeThreshold = 0.5f;

  /** List of buttons to display for the current swiped item */
  private List<SwipeButton> buttons;

  /** Helper for gesture detection */
  private GestureDetector gestureDetector;

  /** Cache for buttons, mapped by item position */
  private Map<Integer, List<SwipeButton>> buttonsBuffer;

  /** Queue of positions that need to be cleared */
  private Queue<Integer> recoverQueue;

  /** When set, touches are not handled and swiped items are reset directly */
  private boolean isSwipeLocked = false;

  /** Timestamp of the last swipe action */
  private long lastSwipeStamp = 0L;

  /** Listener for gesture events (like taps) */
  private GestureDetector.SimpleOnGestureListener gestureListener =
          new GestureDetector.SimpleOnGestureListener()
  {
    /**
     * Handles single tap events on the RecyclerView
     * by passing the tap to the buttons until one handles it.
     *
     * @param e The MotionEvent containing the tap information
     * @return always true
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // Only the buttons of the current swiped item are tried, in list order, and the first one
      // whose drawn bounds contain the tap consumes it.
      for(SwipeButton button : buttons) {
        if (button.handleTap(e.getX(), e.getY())) {
          break;
        }
      }
      // The tap counts as consumed even when no button was hit.
      return true;
    }
  };

  /** Touch listener for the RecyclerView */
  private View.OnTouchListener touchListener = new View.OnTouchListener() {
    /**
     * Passes touch events on the RecyclerView to the gesture detector,
     * unless swiping is locked, no item is swiped or the event was
     * synthesized by this class (meta state -777).
     *
     * @param view  The view that received the touch event
     * @param e     The MotionEvent containing touch coordinates and action type
     * @return the result of the gesture detector, false if the event was not passed to it
     */
    @Override
    public boolean onTouch(View view, MotionEvent e) {
      if (isSwipeLocked) {
        return false;
      }
      // Taps reach the buttons only while an item is marked as swiped; swipedPos is -1 or negative
      // otherwise.
      if (swipedPos < 0) return false;
      // Events dispatched by simulateTouch carry meta state -777, so they never reach the gesture
      // detector and cannot fire a button.
      if (e.getMetaState() == -777) return false;

      boolean res = gestureDetector.onTouchEvent(e);
      return res;
    }
  };

  /**
   * Abstract method to be implemented by subclasses to create buttons
   * that will appear when an item is swiped.
   *
   * @param viewHolder The ViewHolder for which to create the buttons
   * @param buttons The list to which the created buttons should be added
   */
  public abstract void createButtons(
          RecyclerView.ViewHolder viewHolder,
          List<SwipeButton> buttons);

  /**
   * Class representing a button that appears when an item is swiped.
   */
  public static class SwipeButton {
    /** Background color of the button */
    private int color;

    /** Text displayed on the button */
    private String title;

    /** ID of the RecyclerView item this button belongs to */
    private int id;

    /** Click listener for the button */
    private ButtonClickListener listener;

    /** Drawing bounds of the button */
    private RectF bounds;

    /** Position of the item in the RecyclerView */
    private int pos;

    /**
     * Constructs a new SwipeButton.
     *
     * @param title The text to display on the button
     * @param id    The ID of the RecyclerView item this button belongs to
     * @param color The background color of the button
     * @param listener The click listener for the button
     */
    public SwipeButton(String title, int id, int color, ButtonClickListener listener) {
      this.title = title;
      this.id = id;
      this.color = color;
      this.listener = listener;
    }

    /**
     * Checks if the given coordinates are within the button's bounds.
     *
     * @param x The x coordinate
     * @param y The y coordinate
     * @return True if the coordinates are within the button's bounds, false otherwise
     */
    public boolean containsPoint(float x, float y) {
      // Bounds stay null until the first draw, so a button that was never drawn never reports a
      // hit.
      return bounds != null && bounds.contains(x, y);
    }

    /**
     * Handles a tap event and invokes the click listener if the tap was
     * within the button's bounds.
     *
     * @param x The x coordinate of the tap
     * @param y The y coordinate of the tap
     * @return True if the tap was handled, false otherwise
     */
    public boolean handleTap(float x, float y) {
      if (containsPoint(x, y)) {
        // The listener gets the position from the latest draw, not from construction; listener
        // must be non-null.
        listener.onButtonClick(pos);
        return true;
      } else {
        return false;
      }
    }

    /**
     * Draws the button on the canvas.
     *
     * @param canvas   The canvas to draw on
     * @param rect     The bounds of the button
     * @param pos      The position of the item in the RecyclerView
     * @param itemView The view containing the item
     * @param size     The total number of buttons
     */
    public void draw(Canvas canvas, RectF rect, int pos, View itemView, int size) {
      Paint p = new Paint();
      // theme color attribute
      p.setColor(MiscUtils.getThemeColor(2130968858));
      canvas.drawRect(rect, p);
      Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
      // The background is filled first and then the bottom is pulled in by 1dp, so a 1dp strip of
      // theme color stays visible below the colored button.
      rect.bottom -= MiscUtils.dpToPx(1);
      p2.setColor(color);
      canvas.drawRect(rect, p2);

      p2.setColor(Color.WHITE);
      p2.setTextSize(MiscUtils.dpToPx(15));

      float cellHeight = rect.height();
      float cellWidth = rect.width();

      Rect textBounds = new Rect();
      p2.setTextAlign(Paint.Align.LEFT);
      p2.getTextBounds(title, 0, title.length(), textBounds);

      // Рассчитываем смещение для центрирования текста
      float dx = (cellWidth / 2f) - (textBounds.width() / 2f) - textBounds.left;
      // Worked example: cell 100x60, text bounds left 2, width 40, height 20, bottom 4 give dx =
      // 50 - 20 - 2 = 28 and a baseline dy = 30 + 10 - 4 = 36.
      float dy = (cellHeight / 2f) + (textBounds.height() / 2f) - textBounds.bottom;

      canvas.drawText(
              title,
              rect.left + dx,
              rect.top + dy,
              p2);

      // Bounds holds the same rect whose bottom was reduced, so the 1dp strip is outside the tap
      // area.
      bounds = rect;
      this.pos = pos;
    }
  }

  /**
   * Interface to be implemented by classes that handle button click events.
   */
  public interface ButtonClickListener {
    /**
     * Called when a button is clicked.
     *
     * @param pos The position of the item in the RecyclerView
     */
    public void onButtonClick(int pos);
  }

  /**
   * Constructs a new SwipeActionCallback.
   *
   * @param context      The context to use for gesture detection
   * @param recyclerView The RecyclerView to attach the callback to
   */
  public SwipeActionCallback(
          Context context,
          RecyclerView recyclerView) {
    // drag up and down, swipe left
    super(3, 4);

    this.recyclerView = recyclerView;
    this.buttons = new ArrayList<>();

    this.gestureDetector = new GestureDetector(context, gestureListener);
    // This replaces any touch listener already set on the RecyclerView.
    this.recyclerView.setOnTouchListener(touchListener);

    this.buttonsBuffer = new HashMap<>();
    // Add is overridden to reject positions already queued, so each position is reset at most once
    // per drain.
    this.recoverQueue = new LinkedList<Integer>() {
      @Override
      public boolean add(Integer e) {
        return addUnique(e);
      }

      public boolean addUnique(Integer e) {
        if (contains(e)) {
          return false;
        }
        return super.add(e);
      }
    };

    // The helper is attached while the base constructor runs, before any subclass constructor
    // body.
    attachHelper();
  }

  /**
   * Attaches an ItemTouchHelper to the RecyclerView to handle swipe gestures.
   */
  public void attachHelper() {
    // Each call creates a new helper, and resetItem always goes through the latest one.
    itemTouchHelper = new ItemTouchHelper(this);
    itemTouchHelper.attachToRecyclerView(recyclerView);
  }

  /**
   * Collects the positions of swiped items in the RecyclerView.
   *
   * @param stageCode The stage code for debugging
   * @param isAll     Unused
   * @param list      The list to fill with positions of swiped items
   * @param isSwipe   Passed on to {@link #isItemSwiped(int, boolean)}
   * @return The number of swiped items
   */
  private int collectSwipedItems(
          String stageCode,
          boolean isAll,
          List<Integer> list,
          boolean isSwipe) {
    int count = 0;
    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
    // An adapter must be set. Only positions with a bound view holder can count, because
    // isItemSwiped finds nothing for the others.
    int length = adapter.getItemCount();

    for (int i = 0; i < length; i++) {
      if (isItemSwiped(i, isSwipe)) {
        count++;
        list.add(i);
      }
    }

    return count;
  }

  /**
   * Simulates a touch event on a RecyclerView item.
   * It creates synthetic touch events with the following types:
   * 1. ACTION_CANCEL - cancels any existing touch
   * 2. ACTION_DOWN - simulates pressing down
   * 3. ACTION_UP - simulates releasing
   *
   * This is used to reset swiped items to their original position.
   *
   * @param pos Position of the item to touch
   * @param type Type context of the pushed operation
   * @param isSwipe Whether this is part of a swipe operation
   */
  private void simulateTouch(
          int pos,
          String type,
          boolean isSwipe) {
    if (pos > -1) {
      RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(pos);
      if (vh != null) {
        View itemView = vh.itemView;
        if (itemView != null) {
          if (!isSwipeLocked) {
            if (isItemSwiped(pos, false)) {
              long time = SystemClock.uptimeMillis();
              // The synthetic events land 20 px inside the item's top-left corner, so they hit the
              // row itself.
              int xStart = itemView.getLeft() + 20;
              int yStart = itemView.getTop() + 20;
              // synthetic events are marked with meta state -777
              MotionEvent cancelEvent = MotionEvent.obtain(time, time + 10,
                      MotionEvent.ACTION_CANCEL, xStart, yStart, -777);
              // A cancel is sent first only when pos differs from lastTouchedPos.
              if (pos != lastTouchedPos) {
                recyclerView.stopScroll();
                recyclerView.dispatchTouchEvent(cancelEvent);
              }
              cancelEvent.recycle();
              // go with touching swiped row
              long time2 = SystemClock.uptimeMillis();
              // The down and up events share downTime time2 and form a tap on the swiped row,
              // dispatched through the RecyclerView so the helper sees them.
              MotionEvent downEvent = MotionEvent.obtain(time2, time2 + 10,
                      MotionEvent.ACTION_DOWN, xStart, yStart, -777);

              recyclerView.stopScroll();
              recyclerView.dispatchTouchEvent(downEvent);
              downEvent.recycle();
              MotionEvent upEvent = MotionEvent.obtain(time2, time2 + 20,
                      MotionEvent.ACTION_UP, xStart, yStart, -777);
              recyclerView.stopScroll();
              recyclerView.dispatchTouchEvent(upEvent);
              upEvent.recycle();
            }
          } else {
            // While swiping is locked, no synthetic touch is sent and the helper resets the row
            // directly.
            resetItem(vh);
          }
        }
      }
      // This runs for every non-negative pos, even when no view holder was found or the row was
      // not swiped.
      onSwipeChanged(true, pos);
    }
  }

  /**
   * Draws the buttons for a swiped item.
   *
   * @param c        Canvas to draw on
   * @param itemView View containing the item
   * @param buttons  List of buttons to draw
   * @param pos      Position of the item
   * @param dX       Horizontal displacement
   * @param view     RecyclerView item view
   */
  private void drawButtons(
          Canvas c,
          View itemView,
          List<SwipeButton> buttons,
          int pos,
          float dX,
          View view) {
    float right = itemView.getRight();
    // dX is negative for a left swipe, so each button gets -dX / count. For example, dX -200 with
    // two buttons gives 100 px each.
    float buttonWidthWithoutPadding = dX * -1 / buttons.size();

    // Buttons are laid out from the right edge leftward, so the first button in the list is the
    // rightmost.
    for (SwipeButton b : buttons) {
      float left;
      left = right - buttonWidthWithoutPadding;
      b.draw(
              c,
              new RectF(left, itemView.getTop(), right, itemView.getBottom()),
              pos,
              view,
              buttons.size());
      right = left;

    }
  }

  /**
   * Clears swiped items except the given position.
   *
   * @param type Type of the operation
   * @param p    Position that remains swiped
   */
  private synchronized void clearSwipes(String type, int p) {
    clearOtherSwipes(type, p);
  }

  /**
   * Clears any swiped items by resetting their positions.
   * The only item remains swiped is selected.
   *
   * @param type Type of the operation
   * @param p    Position that remains swiped
   */
  private synchronized void clearOtherSwipes(String type, int p) {
    List<Integer> toClear = new ArrayList<>();
    String work = "-------check before clearing";
    collectSwipedItems(work, false, toClear, true);

    for (int i = 0; i < toClear.size(); i++) {
      Integer touchPos = toClear.get(i);
      // Position p is never queued, so it keeps its swipe.
      if (touchPos != p) {
        recoverQueue.add(touchPos);
      }
    }
    while (!recoverQueue.isEmpty()) {
      simulateTouch(recoverQueue.poll(), type, true);
    }

    // swipedPos becomes -1 even though p may still be swiped; handleSwipe sets it again right
    // after.
    swipedPos = -1;

    work = "-------check after clearing";
    collectSwipedItems(work, false, new ArrayList<>(), true);

  }

  /**
   * Resets an item to its original position.
   *
   * @param vh ViewHolder of the item
   */
  public void resetItem(RecyclerView.ViewHolder vh) {
    itemTouchHelper.startSwipe(vh);
  }

  /**
   * Checks if there are any swiped items and clears them.
   *
   * @param p Position that should remain unchanged
   */
  public synchronized void clearSwipedItem(String type, int p) {
    if (hasSwipedItems("clearSwipedItem")) {
      clearSwipes("clearSwipedItem", p);
    }
  }

  /**
   * Checks if an item at the given position is swiped,
   * that is whether its view is translated horizontally.
   *
   * @param pos Position to check
   * @param isHardCheck Unused
   * @return True if the item is swiped false otherwise
   */
  public boolean isItemSwiped(int pos, boolean isHardCheck) {
    boolean res = false;
    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(pos);
    if (vh != null) {
      View itemView = vh.itemView;
      if (itemView != null) {
        // The truncation to int means offsets under one pixel, such as -0.6, count as not swiped.
        int tr = (int) itemView.getTranslationX();
        res = tr != 0;
      }
      return res;
    }
    return res;
  }

  /**
   * Returns whether there are any swiped items.
   *
   * @param type Type of check for logging
   * @return True if there are swiped items false otherwise
   */
  public boolean hasSwipedItems(String type) {
    boolean hasSwipe = collectSwipedItems("ПОСЧИТАЕМ isSwipedItem",
            false, new ArrayList<>(), true) > 0;

    return hasSwipe;
  }

  /**
   * Checks if there are more than two swiped items.
   *
   * @param type Type of check for logging
   * @return True if there are more than two swiped items, false otherwise
   */
  public boolean hasManySwipedItems(String type) {
    ArrayList<Integer> toRemove = new ArrayList<>();
    int swCnt = collectSwipedItems("ПОСЧИТАЕМ " + type, false, toRemove,
            true);

    // Exactly two swiped items still allow swiping; only three or more block it.
    return swCnt > 2;
  }

  /**
   * Action when swipe state changes.
   *
   * @param isView true after an item was reset, false after a swipe
   * @param pos    Position of the item
   */
  public void onSwipeChanged(boolean isView, int pos) {

  }

  /**
   * Handles a swipe action on a view holder.
   *
   * @param viewHolder The view holder
   * @param direction The direction of the swipe
   */
  public synchronized void handleSwipe(RecyclerView.ViewHolder viewHolder, int direction) {
    int pos = viewHolder.getAdapterPosition();
    lastSwipeStamp = SystemClock.uptimeMillis();

    String type = "onSwipe";

    List<Integer> swiped = new ArrayList<>();
    int res = collectSwipedItems("-------check before swipe", false,
            swiped, true);

    // The swipe finished, but no visible row is translated, so there is nothing to track.
    if (res == 0) {
      swipedPos = -1;
      return;
    } else if (res == 1) {
      swipedPos = swiped.get(0);
    } else {
      // calls before swipedPos is updated
      clearSwipedItem(type, pos);
      swipedPos = pos;
    }

    // Buttons for the same position are reused. Otherwise the current list is emptied, and that
    // list may be one taken from the cache earlier.
    if (buttonsBuffer.containsKey(pos)) { // one item has the same buttons
      buttons = buttonsBuffer.get(pos);
    } else {
      buttons.clear();
    }
    // The cache is emptied, so the next drag of any row calls createButtons again.
    buttonsBuffer.clear();
    // From the first completed swipe on, the threshold is BUTTON_WIDTH as a float instead of 0.5f,
    // and it is never set back.
    swipeThreshold = BUTTON_WIDTH * 1.0f;
    onSwipeChanged(false, pos);

    String work = "-------check after swipe";
    collectSwipedItems(work, false, new ArrayList<>(), true);
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    ((ResultsAdapter) recyclerView.getAdapter()).getSelectedPosition();
    viewHolder.getAdapterPosition();

    // swiping to the start (16) is allowed unless more than two items are swiped
    int selFlag = !hasManySwipedItems("getMovementFlags") ? 16 : 0;
    return ItemTouchHelper.Callback.makeMovementFlags(0, selFlag);
  }

  @Override
  public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
    return swipeThreshold;
  }

  // scales the default velocity value by 0.1
  @Override
  public float getSwipeEscapeVelocity(float defaultValue) {
    return 0.1f * defaultValue;
  }

  // scales the default velocity value by 5
  @Override
  public float getSwipeVelocityThreshold(float defaultValue) {
    return 5.0f * defaultValue;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    handleSwipe(viewHolder, i);
  }

  @Override
  public boolean onMove(RecyclerView recyclerView,
                   RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    // The adapter must be a ResultsAdapter, or the cast throws.
    int originalPosition = source.getAdapterPosition();

    ((ResultsAdapter) recyclerView.getAdapter())
            .moveItem(originalPosition, target.getAdapterPosition());

    return true;
  }

  /** The ItemTouchHelper used to handle swipe gestures */
  private ItemTouchHelper itemTouchHelper;

  @Override
  public void onChildDraw(
          Canvas c,
          RecyclerView recyclerView,
          RecyclerView.ViewHolder viewHolder,
          float dX,
          float dY,
          int actionState,
          boolean isCurrentlyActive)
  {
    int pos = viewHolder.getAdapterPosition();
    View itemView = viewHolder.itemView;

    if (itemView == null) {
      return;
    }

    // A holder without an adapter position stores that negative value as swipedPos, which stops
    // tap routing, and nothing is drawn.
    if (pos < 0) {
      swipedPos = pos;
      return;
    }

    ViewCompat.setElevation(itemView, 0);

    // 1 is the swipe action state
    if (actionState == 1) {

      // Only leftward drags get buttons; other offsets go to super unchanged.
      if (dX < 0) {

        List<SwipeButton> buffer = new ArrayList<>();

        // Buttons are created once per position and then taken from the cache until handleSwipe
        // clears it.
        if (!buttonsBuffer.containsKey(pos)) {
          createButtons(viewHolder, buffer);
          buttonsBuffer.put(pos, buffer);
        } else {
          buffer = buttonsBuffer.get(pos);
        }

        // scale the offset by the width of all buttons
        dX = buffer.size() * dX * BUTTON_WIDTH / itemView.getWidth();
        // Worked example: item width 1000, two buttons, BUTTON_WIDTH 250, dX -500 give 2 * -500 *
        // 250 / 1000 = -250. A full swipe of -1000 reaches -500, the total button width.
        viewHolder.itemView.setTranslationX(dX);

        drawButtons(c, itemView, buffer, pos, dX,
                viewHolder
                        .itemView);

      }
    }
    // Super gets the scaled dX, so its own translation matches the drawn buttons.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }


}
