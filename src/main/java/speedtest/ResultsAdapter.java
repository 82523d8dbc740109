/*
 * Shows stored speed-test results as cards in a RecyclerView. The constructor starts a worker
 * thread (ResultsLoader) that reads the Results table and, on the UI thread, appends the rows to
 * this adapter's own items list and has the host fragment refresh its empty view. Taps reach the
 * adapter through ItemClickListener: a card tap goes to updateSelection, while header, menu and
 * detail taps go to the ResultsListener callback. The selected row gets view type 1 and its own
 * layout. setRecyclerView must be called before any selection change, and the static
 * sharedCallback is shared by every instance.
 */
package speedtest;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.util.DatabaseManager;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.StartFragment;
import com.lansatec.predictive.AppUtils;
import speedtest.SpeedTester.SpeedResult;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import np.NPFog;

public class ResultsAdapter extends RecyclerView.Adapter {
	/**
	 * Passed to ResultsLoader as its settings, so the loader's UI-thread step calls
	 * updateEmptyView on it once rows are added.
	 */
	private SpeedTestFragment host;
	private int				flags = 0;

	/**
	 * Static, so setSharedCallback on any adapter replaces it for all of them; while it is null,
	 * card taps (action 2) do nothing.
	 */
	private static SwipeActionCallback sharedCallback;

	/*Виртуальные заголовок и подвал с уникальными id*/
	List<StableIdHolder> headers = new ArrayList<>();
	/**
	 * The constructor fills these lists with one holder each, ids 1 and 2; getItemCount and the
	 * binding methods count only items.
	 */
	List<StableIdHolder> footers = new ArrayList<>();

	public static class StableIdHolder {
		private long stableId;

		public StableIdHolder(long stableId) {
			this.stableId = stableId;
		}
	}

	/**
	 * String concatenation prints a null country or city as "null".
	 */
	public static String formatConnection(SpeedResult result) {
		return result.getCountry() + " " + result.getServerCity();
	}

	/**
	 * "%.2f" follows the default locale, so 7.5 may format as "7,50"; the replace turns it into
	 * "7.50".
	 */
	public static String formatSpeed(SpeedResult result) {
		return String.format("%.2f", result.getDownloadSpeed()).replace(",", ".");
	}

	/**
	 * Compares the result date and the current date as "yyyy MMM dd" strings in the default time
	 * zone, so only the calendar day matters. A same-day result gets a string resource; otherwise
	 * the activity's short date is reformatted with its first character upper case, the rest lower
	 * case and dots removed, e.g. "jan. 5" becomes "Jan 5".
	 */
	public static String formatDate(SpeedResult result) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy MMM dd");
		String date = day.format(result.getDate());
		if (day.format(new Date()).equals(date))
			return AppState.INSTANCE.getActivity().getString(NPFog.d(2131824146));
		else {
			String day2 = AppState.INSTANCE.getActivity().formatShortDate(result.getDate(), false);
			return (day2.substring(0, 1).toUpperCase() + day2.substring(1).toLowerCase()).replace(".", "");
		}
	}

	public static String formatTime(SpeedResult result) {
		return AppState.INSTANCE.getActivity().formatTime(result.getDate());
	}

	private int rowSpacing;
	private int columnWidth;
	private int padding;

	/**
	 * This same list is handed to ResultsLoader as its target, and rows reach it only through that
	 * loader's UI-thread post.
	 */
	private List<SpeedResult> items = new ArrayList<SpeedResult>();
	private RecyclerView recyclerView;
	private ResultsListener callback;
	/**
	 * -1 means no row. lastChangedPosition is the row that the next updateSelection rebinds so it
	 * drops its selected look.
	 */
	private int selectedPosition = -1, lastChangedPosition = -1;
	/**
	 * Set true by a header tap just before deleteResult is called; while it stays true, further
	 * header taps are ignored.
	 */
	private boolean selectable = false;

	public boolean allowsSelection() {
		return true;
	}

	/**
	 * The items always come from the results table, so a row leaves the list only once it is
	 * deleted there.
	 */
	public boolean isStoredInDatabase() {
		return true;
	}

	/**
	 * Runs on a worker thread. With a target and settings it appends every row to the target; with
	 * either one null it hands only the first collected result to the StartFragment, or null if
	 * none were found.
	 */
	public static class ResultsLoader implements Runnable {
		private List<SpeedResult> results = new ArrayList<SpeedResult>(), target;
		private SpeedTestFragment settings;
		private boolean highlight;

		public ResultsLoader(List<SpeedResult> target, SpeedTestFragment settings, boolean highlight) {
			this.target = target;
			this.settings = settings;
			this.highlight = highlight;
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			try {
				// Every successful open is paired with closeDatabase in the finally below, even
				// when the query or a row read throws.
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				if (db != null) {
					Cursor cursor = null;
					try {
						// The argument is bound, not spliced into the SQL. The column indexes read
						// below depend on the table's column order.
						cursor = db.rawQuery("SELECT * FROM Results WHERE ping<>?", new String[]{"hack"});
						if (cursor.moveToFirst()) {
							do {
								long id = cursor.getLong(0);
								Date date;
								try {
									// A date that fails to parse falls back to the current time,
									// so the row is still listed.
									date = AppUtils.parseDate(cursor.getString(1));
								} catch (Exception ex) {
									date = new Date();
								}
								String countryCode = cursor.getString(2);
								String country = cursor.getString(3);
								String serverName = cursor.getString(4);
								String cityName = cursor.getString(5);
								String wifiName = cursor.getString(6);
								String ping = cursor.getString(7);
								double downloadSpeed = cursor.getDouble(8);
								double uploadSpeed = cursor.getDouble(9);
								String responseCode = cursor.getString(10);
								String ipAddress = cursor.getString(11);
								String isp = cursor.getString(12);
								SpeedResult result = new SpeedResult(id, date, countryCode, country, serverName, cityName, wifiName, ping, downloadSpeed, uploadSpeed, responseCode, ipAddress, isp);
								// Inserting at index 0 reverses the cursor order: rows read as A,
								// B, C end up as C, B, A, so results.get(0) is the last row read.
								results.add(0, result);
							} while (cursor.moveToNext());
						}
					} finally {
						if (cursor != null)
							cursor.close();
						DatabaseManager.getInstance().closeDatabase();
					}

					// Posted to the UI thread because target is the adapter's list and
					// updateEmptyView touches the fragment's views.
					AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (target!=null && settings!=null) {
								target.addAll(results);
								settings.updateEmptyView();
							} else {
								// Only the first collected result is passed on, together with the
								// highlight flag.
								StartFragment start = AppState.INSTANCE.getActivity().getStartFragment();
								if (start!=null)
									if (results.size() > 0) 
										start.scheduleSpeedResult(results.get(0), 100, highlight, "вычитали базу спидтеста");
									else
										start.showSpeedResult(null);
							}
						}
					});
				} else
					AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
			} catch (Exception ex) {
				AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			} finally {
				// Runs whether the query succeeded, failed or found no database, and is posted to
				// the UI thread after any posted results.
				AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						StartFragment start = AppState.INSTANCE.getActivity().getStartFragment();
						if (start!=null)
							start.initAdapter(highlight);
					}
				});
			}
		}
	}

	/**
	 * loadResults starts the worker first, but its rows reach items only later, through a
	 * UI-thread post.
	 */
	ResultsAdapter(SpeedTestFragment host, String name, ResultsListener callback, int width, int rowSpacing, int padding) {
		this.host = host;
		Calendar today = Calendar.getInstance();
		today.add(Calendar.DATE, -10);
		loadResults();
		this.callback = callback;
		columnWidth = width;
		this.rowSpacing = rowSpacing;
		this.padding = padding;
		headers.add(new StableIdHolder(1));
		footers.add(new StableIdHolder(2));
	};

	public List<SpeedResult> getItems() {
		return items;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public int getItemCount() {
		return items==null?0:items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Only the selected position gets type 1, so changing the selection makes RecyclerView
		// recreate that row with the other layout.
		return selectedPosition == position ? 1 : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder always returns a ResultViewHolder.
		bindItem((ResultViewHolder)holder, position);
	}

	@Override
	public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view;
		if (viewType != 1) { // Normal
			view = LayoutInflater.from(context).inflate(2131493116, parent, false);
		} else { // Selected
			view = LayoutInflater.from(context).inflate(2131493117, parent, false);
			LinearLayout content = view.findViewById(NPFog.d(2131298436));
			if (content!=null) {
				MainActivity m = AppState.INSTANCE.getActivity();
				// On a Chromebook or in tablet mode, a MATCH_PARENT content width in the selected
				// layout is capped at 450dp, converted to pixels. A fixed width set in the layout
				// is left alone.
				if (m.isChromebook() || m.isTabletMode()) {
					ViewGroup.LayoutParams params = content.getLayoutParams();
					if (params.width==ViewGroup.LayoutParams.MATCH_PARENT) {
						params.width = (int)MiscUtils.dpToPx(450);
						content.setLayoutParams(params);
					}
				}
			}
		}
		return new ResultViewHolder(view);
	}

	/**
	 * Shifts the item one adjacent swap at a time. Moving from 1 to 3 in [a,b,c,d] swaps (1,2) and
	 * then (2,3), which gives [a,c,d,b].
	 */
	public boolean moveItem(int fromPosition, int toPosition) {
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; i++)
				Collections.swap(items, i, i + 1);
		} else {
			for (int i = fromPosition; i > toPosition; i--)
				Collections.swap(items, i, i - 1);
		}
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	/**
	 * Keeps the selection on the same result. If row 4 is selected and row 2 is removed, both
	 * selectedPosition and lastChangedPosition become 3. If the selected row itself is removed,
	 * the selection is cleared and the old index is kept for rebinding.
	 */
	public void removeItem(int position) {
		if (position < selectedPosition) {
			// The new position is remembered so the next updateSelection rebinds that row.
			selectedPosition--;
			lastChangedPosition = selectedPosition;
		} else if (position == selectedPosition) {
			lastChangedPosition = selectedPosition;
			selectedPosition = -1;
		}
		items.remove(position);
		notifyItemRemoved(position);
	}

	public void selectPosition(int position, boolean force) {
		// In landscape on a phone (neither Chromebook nor tablet mode) the request becomes -1.
		// updateSelection's own landscape rule then clears an existing selection or changes
		// nothing.
		if (MiscUtils.getOrientation()==Configuration.ORIENTATION_LANDSCAPE) {
			MainActivity m = AppState.INSTANCE.getActivity();
			if (!m.isChromebook() && !m.isTabletMode())
				position = -1;
		}
		// updateSelection sets selectedPosition and rebinds the previously selected row.
		updateSelection(position, force);
	}

	/**
	 * Runs on every bind and attaches new listener objects each time, so listeners from an earlier
	 * bind of a recycled holder are replaced.
	 */
	public void bindItem(ResultViewHolder normView, int position) {
		SpeedResult result = items.get(position);

		normView.menuButton.setOnClickListener(new ItemClickListener(normView, this, 1));

		int orientation = MiscUtils.getOrientation();
		String datestr = formatDate(result);
		// The formatted time is what goes into locationText.
		String loc = formatTime(result);
		normView.dateText.setText(datestr);
		normView.locationText.setText(loc);

		String speedstr = formatSpeed(result);
		normView.speedText.setText(speedstr);
		normView.hostText.setText(result.getIp());
		normView.detailsText.setText(result.getSsid() + " | " + result.getIsp());
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The callback must be a SpeedTestFragment, or this cast throws ClassCastException.
			normView.detailsText.setMaxWidth(((SpeedTestFragment) callback).getLandscapeSize());
		} else
			normView.detailsText.setMaxWidth(((SpeedTestFragment) callback).getPortraitSize());
		normView.ispText.setText(result.getIspRating());
		normView.pingText.setText(String.valueOf(result.getPing()));
		normView.summaryText.setText(formatConnection(result));

		// The bands are 5.0 or less, above 5.0 up to 50.0, and above 50.0; above 100.0 the last
		// string overwrites the third. For example, 120 first gets the third string and then the
		// fourth, while exactly 50.0 stays in the second band.
		String quality = "";
		double speed = result.getDownloadSpeed();
		if (speed <= 5.0)
			quality = AppState.INSTANCE.getActivity().getString(NPFog.d(2131824194));
		if ((speed > 5.0) && (speed <= 50.0))
			quality = AppState.INSTANCE.getActivity().getString(NPFog.d(2131824195));
		if (speed > 50.0)
			quality = AppState.INSTANCE.getActivity().getString(NPFog.d(2131824192));
		if (speed > 100.0)
			quality = AppState.INSTANCE.getActivity().getString(NPFog.d(2131824214));


		// A "?" ping is skipped and a non-numeric ping is silently ignored. A numeric ping above
		// 36 appends one more string, so "40" appends and "36" does not.
		String ping = result.getPing();
		if (!ping.equals("?"))
			try {
				if (Integer.parseInt(ping.toString()) > 36)
					quality += " " + AppState.INSTANCE.getActivity().getString(NPFog.d(2131824193));
			} catch (NumberFormatException e) {
			}
		normView.qualityText.setText(quality);

		MainActivity m = AppState.INSTANCE.getActivity();
		// In tablet mode the content gets width 0 with weight 3 in landscape or 2 in portrait, so
		// its weight sets its share, and the actions stay visible. On a phone the actions show
		// only in landscape.
		if (m.isChromebook() || m.isTabletMode()) {
			if (normView.contentLayout != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0,
						LinearLayout.LayoutParams.MATCH_PARENT,
						orientation == Configuration.ORIENTATION_LANDSCAPE ? 3f : 2f
				);
				normView.contentLayout.setLayoutParams(params);
				normView.contentLayout.setVisibility(View.VISIBLE);
			} // normView.contentLayout != null
			if (normView.actionsLayout != null)
				normView.actionsLayout.setVisibility(View.VISIBLE);
		} else {
			if (normView.actionsLayout != null)
				normView.actionsLayout.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
		} // ! isTablet
		if (normView.headerLayout != null)
			normView.headerLayout.setOnClickListener(new ItemClickListener(normView, this, 0));
		if (normView.detailLayout != null)
			normView.detailLayout.setOnClickListener(new ItemClickListener(normView, this, 3));

		int position2 = normView.getLayoutPosition();
		// The card-body listener (action 2) is put back on every bind.
		setClickEnabled(normView, true);
	}

	/**
	 * Passing false removes the item's click listener entirely.
	 */
	public void setClickEnabled(RecyclerView.ViewHolder normView, boolean isClickable) {
		if (isClickable)
			normView.itemView.setOnClickListener(new ItemClickListener((ResultViewHolder)normView, this, 2));
		else
			normView.itemView.setOnClickListener(null);
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Holds the holder and adapter through weak references; if either has been collected, a click
	 * does nothing.
	 */
	private static class ItemClickListener implements View.OnClickListener {
		WeakReference holderRef,
				adapterRef;
		int action; //  0-клик по шапке, 1-клик по меню, 2-клик по селл, 3-клик по меню меню

		ItemClickListener(ResultViewHolder normView, ResultsAdapter adapter, int action) {
			holderRef = new WeakReference(normView);
			adapterRef = new WeakReference(adapter);
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			ResultViewHolder normView = (ResultViewHolder)holderRef.get();
			ResultsAdapter adapter = (ResultsAdapter)adapterRef.get();
			if (normView == null || adapter == null)
				return;

			// NO_POSITION appears while a holder is being removed or is waiting for layout, and
			// such clicks are dropped.
			int position = normView.getAdapterPosition();
			if (position == RecyclerView.NO_POSITION)
				return;

			switch (action) {
				case 0: // клик по шапке
					// Only the first click asks for the row's deletion, until deleteResult resets
					// selectable.
					if (!adapter.isSelectable()) {
						adapter.setSelectable(true);
						adapter.callback.deleteResult(position);
					}
					break;
				case 1: // клик по меню
					adapter.callback.onIdle();
					break;
				case 2: // клик по селл
					// While any row is swiped open, a tap closes the swipes instead of selecting.
					// A tap on a swiped row is ignored; any other tap goes to updateSelection.
					if (ResultsAdapter.sharedCallback!=null) {
						if (ResultsAdapter.sharedCallback.hasSwipedItems("updateSelectionColor")) {
							ResultsAdapter.sharedCallback.clearSwipedItem("updateSelectionColor", -1);
						} else if (!ResultsAdapter.sharedCallback.isItemSwiped(position, false))
							adapter.updateSelection(position, false);
					}
					break;
				case 3: // клик по меню меню
					adapter.callback.shareScreenshot(normView.itemView);
					break;
			}
		}
	}

	/**
	 * Toggles the selection. With row 2 selected, tapping 2 without force clears it and tapping 5
	 * selects 5; force reselects 2. In landscape on a phone an existing selection is cleared and
	 * no new one is set; with nothing selected, nothing changes.
	 */
	private void updateSelection(int position, boolean force) {
		int updatePosition = (selectedPosition == position && !force) ? -1 : position;
		boolean update = true;
		if (MiscUtils.getOrientation()==Configuration.ORIENTATION_LANDSCAPE) {
			MainActivity m = AppState.INSTANCE.getActivity();
			if (!m.isChromebook() && !m.isTabletMode()) {
				if (selectedPosition != -1)
					updatePosition = -1;
				else
					update = false;
			}
		}
		if (update) {
			// Needs setRecyclerView to have been called. The count check skips a remembered row
			// that no longer exists after removals.
			if (lastChangedPosition != -1 && lastChangedPosition < recyclerView.getAdapter().getItemCount())
				notifyItemChanged(lastChangedPosition);

			lastChangedPosition = updatePosition;
			selectedPosition = updatePosition;
			if (updatePosition != -1) {
				notifyItemChanged(updatePosition);
				// The new row is both rebound and scrolled into view.
				recyclerView.smoothScrollToPosition(updatePosition);
			}
		}
	}

	/**
	 * Looks up all child views once per holder. bindItem null-checks only the four LinearLayouts,
	 * so the other views must exist in both row layouts.
	 */
	static class ResultViewHolder extends RecyclerView.ViewHolder {
		TextView dateText, locationText, hostText, pingText, detailsText, speedText, qualityText, summaryText, ispText;
		CardView card;
		ImageButton menuButton;
		LinearLayout detailLayout, headerLayout, contentLayout, actionsLayout;

		ResultViewHolder(View itemView) {
			super(itemView);
			card = itemView.findViewById(NPFog.d(2131299829));
			dateText = itemView.findViewById(NPFog.d(2131298554));
			locationText = itemView.findViewById(NPFog.d(2131298434));
			speedText = itemView.findViewById(NPFog.d(2131298555));
			hostText = itemView.findViewById(NPFog.d(2131298437));
			pingText = itemView.findViewById(NPFog.d(2131298438));
			summaryText = itemView.findViewById(NPFog.d(2131298439));
			qualityText = itemView.findViewById(NPFog.d(2131298435));
			detailsText = itemView.findViewById(NPFog.d(2131300060));
			ispText = itemView.findViewById(NPFog.d(2131300061));
			menuButton = itemView.findViewById(NPFog.d(2131298330));
			detailLayout = itemView.findViewById(NPFog.d(2131298526));
			headerLayout = itemView.findViewById(NPFog.d(2131298339));
			contentLayout = itemView.findViewById(NPFog.d(2131298444));
			actionsLayout = itemView.findViewById(NPFog.d(2131300063));
		}
	}

	/**
	 * Must be called before any selection change, since updateSelection uses this view for the
	 * item count and for scrolling.
	 */
	public void setRecyclerView(RecyclerView rv) {
		this.recyclerView = rv;
	}

	public void setSharedCallback(SwipeActionCallback callback) {
		sharedCallback = callback;
	}

	/**
	 * Each call starts a new thread that appends to items, so calling it again adds the rows a
	 * second time.
	 */
	private void loadResults() {
		ResultsLoader loader = new ResultsLoader(items, host, false);
		Thread t = new Thread(loader);
		t.start();
	}

	/**
	 * bindItem also casts the implementation to SpeedTestFragment.
	 */
	interface ResultsListener {
		void shareScreenshot(View view);

		public void onIdle();

		/**
		 * Receives the adapter position of the card whose header was tapped.
		 */
		public void deleteResult(int position);
	}
}
