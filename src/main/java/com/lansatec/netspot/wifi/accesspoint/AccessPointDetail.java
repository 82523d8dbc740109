/*
 * Fills one access-point row, or a popup, from a WiFiDetail. It shows the SSID, the BSSID with the
 * vendor, a security icon, and a bottom line of band, level and channel or of noise/SNR
 * placeholders. It also drives a tinted selection checkbox backed by ChannelSelectedAccessPoints,
 * plus a signal progress bar. The first makeView overload stores the connected BSSID, search flag
 * and selection set in fields, then delegates; setViewCompact reads those fields, so that overload
 * must run first for current values. When the connected AP's row is bound while the search flag is
 * above -1, its main layout is kept for getLayoutForAnimation.
 */
package com.lansatec.netspot.wifi.accesspoint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.Strength;
import com.lansatec.netspot.wifi.model.WiFiAdditional;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;

import java.util.Calendar;
import java.util.Locale;

public class AccessPointDetail {

	private static final int VENDOR_SHORT_MAX = 12;
	private static final int VENDOR_LONG_MAX = 30;
	private static final int LOW_SIGNAL_LEVEL = -95;
	/**
	 * BSSID of the AP the device is connected to, replaced on each call of the first makeView
	 * overload and compared against each row's BSSID to show the connected marker.
	 */
	private String connectedToAP;
	/**
	 * Selection set shared with the channel graph; when null the row's checkbox is hidden.
	 */
	private ChannelSelectedAccessPoints mChannelSelectedAccessPoints;
	/**
	 * Values above -1 make the connected row's layout be captured for animation.
	 */
	private int mSearchFlag;
	// 1 shows band / signal / channel in the bottom line, anything else shows noise / SNR placeholders
	private int mBottomDataMode = 1;
	/**
	 * Holds the last captured connected-row layout; it is only overwritten, never cleared here, so
	 * it can point to an earlier row until another capture.
	 */
	private LinearLayout AnimatedMainLayout = null;

	/**
	 * Copies the caller's connection state and selection set into fields before binding, and takes
	 * the view type from the app settings.
	 */
	View makeView(
			View convertView,
			ViewGroup parent,
			WiFiDetail wiFiDetail,
			boolean displayTab,
			int currentPosition,
			String conAP,
			int searchFlag,
			ChannelSelectedAccessPoints channelSelectedAccessPoints,
			int wiFiDetailLength) {
		connectedToAP = conAP;
		mSearchFlag = searchFlag;
		mChannelSelectedAccessPoints = channelSelectedAccessPoints;
		AccessPointViewType viewType = AppState.INSTANCE.getSettings().getAccessPointView();
		return makeView(convertView, parent,wiFiDetail, displayTab, viewType, currentPosition, wiFiDetailLength);
	}

	/**
	 * Reuses convertView when the list passes one and inflates only otherwise, without attaching
	 * to parent. The vendor and extra parts are filled only when the layout contains a
	 * capabilities view.
	 */
	View makeView(View convertView,
				  ViewGroup parent,
				  WiFiDetail wiFiDetail,
				  boolean displayTab,
				  AccessPointViewType viewType,
				  int currentPosition,
				  int wiFiDetailLength) {

		MainActivity mainActivity = AppState.INSTANCE.getActivity();
		View view = convertView;

		if (view == null) {
		    LayoutInflater inflater = mainActivity.getLayoutInflater();
			view = inflater.inflate(viewType.getLayout(), parent, false);
		}

		setViewCompact(mainActivity, view, wiFiDetail, displayTab, currentPosition, wiFiDetailLength);

		if (view.findViewById(R.id.capabilities) != null) {
			setViewExtra(mainActivity, view, wiFiDetail);
			setViewVendorShort(view, wiFiDetail.getWiFiAdditional());
		}

		return view;
	}

	/**
	 * Always inflates a fresh popup view with no parent and the tab hidden. It binds with whatever
	 * connection and selection fields the last makeView call left.
	 */
	public View makeViewPopup(WiFiDetail wiFiDetail, int currentPosition, int wiFiDetailLength) {
		MainActivity mainActivity = AppState.INSTANCE.getActivity();

	    LayoutInflater inflater = mainActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.access_point_view_popup, null);

		setViewCompact(mainActivity, view, wiFiDetail, false, currentPosition, wiFiDetailLength);
		setViewExtra(mainActivity, view, wiFiDetail);
		setViewVendorLong(view, wiFiDetail.getWiFiAdditional());
		return view;
	}

	private void setViewCompact(Context context,
			View view,
			WiFiDetail wiFiDetail,
			boolean displayTab,
			int currentPosition,
			int wiFiDetailLength) {

		TextView textView = view.findViewById(R.id.ssid_name);
		// Layouts without an SSID view are left untouched.
		if (textView == null)
		    return;
		Security security = wiFiDetail.getSecurity();

		textView.setText(wiFiDetail.getSSID());
		String vendorString = wiFiDetail.getWiFiAdditional().getVendorName();
		// A vendor of "X" gives "BSSID  | X"; a null or blank vendor leaves the BSSID followed by
		// one space.
		if (vendorString == null || vendorString.trim().length() == 0) {
			vendorString = "";
		} else {
			vendorString = " | " + vendorString;
		}
		TextView macView = view.findViewById(R.id.ssid_mac);
		macView.setText(wiFiDetail.getBSSID() + " " + vendorString);

		WiFiSignal wiFiSignal = wiFiDetail.getWiFiSignal();
		wiFiSignal.getStrength();

		ImageView imageView = view.findViewById(R.id.securityImage);
		// Resource 0 clears the icon so a recycled row does not keep the previous network's lock
		// image.
		if (security != Security.NONE) {
			imageView.setImageResource(security.getImageResource());
			imageView.setColorFilter(ContextCompat.getColor(context, R.color.icons_color));
		} else {
			imageView.setImageResource(0);
		}

		MainActivity mainActivity = AppState.INSTANCE.getActivity();
		LinearLayout mainLayout = view.findViewById(R.id.discover_main_layout);
		CheckBox checkBox = view.findViewById(R.id.chk);
        if (mChannelSelectedAccessPoints != null) {
			checkBox.setVisibility(View.VISIBLE);
			int[][] states = new int[][]{
					new int[]{android.R.attr.state_checked}, // checked
					new int[]{},  // default
			};
			// Default tint comes from MiscUtils.getIntByName; it is replaced by the stored color
			// when this BSSID is in the checked list.
			int color = MiscUtils.getIntByName(mChannelSelectedAccessPoints, wiFiDetail.getBSSID());

			// The checked state is set on every path because a recycled checkbox keeps its old
			// state.
			if (mChannelSelectedAccessPoints.getCheckedBSSID().size() != 0) {
				 boolean checked = false;
				for (ChannelSelectedAccessPoints.SelectedAccessPoints channelSelectedAccessPoints : mChannelSelectedAccessPoints.getCheckedBSSID()) {
				    if (channelSelectedAccessPoints.getBSSID().equals(wiFiDetail.getBSSID())) {
				        color = channelSelectedAccessPoints.getColor();
				        checked = true;
				        break;
					}
				}
				checkBox.setChecked(checked);
			} else
				checkBox.setChecked(false);
			// The same color for checked and default states keeps the tint from changing when the
			// box toggles.
			int[] colors = new int[]{
					color,
					color
			};
			CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states,colors));
			view.setTag(checkBox);
			// The listener reads the BSSID from the checkbox tag instead of from wiFiDetail, so it
			// stays correct after the view is rebound to another network.
			checkBox.setTag(wiFiDetail.getBSSID());
			checkBox.setClickable(true);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String bssid = String.valueOf(view.getTag());
					if (bssid.equals("invisible")) return;
					int color = MiscUtils.getIntByName(mChannelSelectedAccessPoints, bssid);
					CheckBox checkBox1 = (CheckBox) view;
					// On check, it reuses the mapped color or takes MiscUtils.nextColor() when
					// that is 0, then tints and adds the AP. On uncheck, it removes the AP with
					// its mapped color. Either way, graph notifiers are refreshed, passing the
					// listener's own class name as the source.
					if (checkBox1.isChecked()) {
						if (color == 0)
							color = MiscUtils.nextColor();
						int[][] states = new int[][]{
								new int[]{android.R.attr.state_checked}, // checked
								new int[]{},  // default
						};
						int[] colors = new int[]{
								color,
								color
						};
						CompoundButtonCompat.setButtonTintList(checkBox1, new ColorStateList(states,colors));
						mChannelSelectedAccessPoints.addAccessPoint(bssid, color, true);
					} else {
						mChannelSelectedAccessPoints.removeAccessPoint(bssid, color);
					}
					AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(false, false, this.getClass().getName());

				}
			});
		} else {
			checkBox.setVisibility(View.GONE);
		}



        // hide the divider below the last row
        View tempView = view.findViewById(R.id.discoverAPDivider);
        // With 5 rows, the row at position 4 gives 5 == 5, so its divider is hidden.
        int interested = wiFiDetailLength;
        int clicked = (currentPosition + 1);

		tempView.setVisibility(interested == clicked ? View.GONE : View.VISIBLE);

		TextView c1 = view.findViewById(R.id.caption1);
		TextView c3 = view.findViewById(R.id.caption3);
		TextView d1 = view.findViewById(R.id.data1);
		TextView d2 = view.findViewById(R.id.data2);
		TextView d3 = view.findViewById(R.id.data3);
		if (mBottomDataMode == 1) {
			c1.setText(mainActivity.getString(R.string.discover_bottom_line_text_band) + ": ");
			c3.setText(mainActivity.getString(R.string.discover_bottom_line_text_channel) + ": ");
			d1.setText(wiFiSignal.getWiFiBand().getTextResource());
			// The level is truncated to int, so -67.4 shows as "-67dBm".
			d2.setText(String.format(Locale.ENGLISH, "%ddBm", (int) wiFiSignal.getLevel()));
			d3.setText(wiFiSignal.getChannelDisplay());
			// Both color sets are applied explicitly so a recycled row switching between invisible
			// and visible gets the right colors.
			if (wiFiDetail.isInvisible()) {
				textView.setTextColor(mainActivity.getColor(R.color.custom_silver));
				d1.setTextColor(ContextCompat.getColor(context, R.color.custom_silver));
				d2.setTextColor(ContextCompat.getColor(context, R.color.custom_silver));
				d3.setTextColor(ContextCompat.getColor(context, R.color.custom_silver));
			} else {
				textView.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
				d1.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
				d2.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
				d3.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
			}
			LinearLayout ll = view.findViewById(R.id.connectedImage);
			// The marker is hidden first and shown only for the matching BSSID, which resets
			// recycled rows.
			ll.setVisibility(View.GONE);
			if (connectedToAP != null && connectedToAP.equals(wiFiDetail.getBSSID())) {
				ll.setVisibility(View.VISIBLE);
				if (mSearchFlag > -1)
					AnimatedMainLayout = mainLayout;
			}
		} else {
			c1.setText(mainActivity.getString(R.string.discover_bottom_line_text_noise) + ": ");
			c3.setText(mainActivity.getString(R.string.discover_bottom_line_text_snr) + ": ");
			d1.setText("?/?/?");
			d2.setText("?%");
			d3.setText("?%");
		}
		// Whole minutes since the detail's timestamp, clamped to at least 1: 30 s old gives 0,
		// then 1; 150 s gives 2.
		int min = (int) ((Calendar.getInstance().getTime().getTime() - wiFiDetail.getTimestamp().getTime()) / 1000 / 60);
        if (min < 1) min = 1;
		TextView lastSeen = view.findViewById(R.id.last_seen_AP);
		lastSeen.setText(String.format(mainActivity.getString(R.string.last_seen_caption_long), String.valueOf(min)));
		lastSeen.setTextColor(ContextCompat.getColor(context, R.color.colorLightBlack));
		// Only invisible rows show the last-seen text; visible rows hide it and re-show the
		// captions and data fields.
		if (wiFiDetail.isInvisible()) {
			lastSeen.setVisibility(View.VISIBLE);
		} else {
			c1.setVisibility(View.VISIBLE);
			c3.setVisibility(View.VISIBLE);
			d1.setVisibility(View.VISIBLE);
			d2.setVisibility(View.VISIBLE);
			d3.setVisibility(View.VISIBLE);
			lastSeen.setVisibility(View.GONE);
		}

		if (displayTab) {
			view.findViewById(R.id.tab).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.tab).setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the configured and level images, then maps the level onto the progress bar as level +
	 * 100, so -60 dBm gives 40. The bar drawable and the data2 background come from the signal
	 * Strength. Invisible rows get the disabled background and then have both the bar and data2
	 * hidden.
	 */
	private void setViewExtra(Context context, View view, WiFiDetail wiFiDetail) {
		ImageView img = view.findViewById(R.id.configuredImage);
		if (wiFiDetail.getWiFiAdditional().isConfiguredNetwork()) {
			img.setVisibility(View.GONE);
		} else {
			img.setVisibility(View.GONE);
		}
		WiFiSignal wiFiSignal = wiFiDetail.getWiFiSignal();
		Strength strength = wiFiSignal.getStrength();
		ImageView imageV = view.findViewById(R.id.levelImage);
		imageV.setVisibility(View.GONE);
		ProgressBar progressBar = view.findViewById(R.id.progressBar1);
		progressBar.setProgressDrawable(AppState.INSTANCE.getActivity().getDrawable(strength.xmlResourceDark()));
		progressBar.setProgress((int) wiFiSignal.getLevel() + 100);

		TextView data2 = view.findViewById(R.id.data2);
		data2.setBackground(AppState.INSTANCE.getActivity().getDrawable(strength.dbmColor()));
		if (wiFiDetail.isInvisible()) {
			data2.setBackground(AppState.INSTANCE.getActivity().getDrawable(R.drawable.round_shape_signal_disable));
		}
		if (wiFiDetail.isInvisible()) {
			progressBar.setVisibility(View.GONE);
			data2.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			data2.setVisibility(View.VISIBLE);
		}
	}

	private void setViewVendorShort(View view, WiFiAdditional additional) {
	}

	private void setViewVendorLong(View view, WiFiAdditional additional) {
	}

	/**
	 * Opens the graph for the given BSSID through the main activity.
	 */
	void switchShowDataMode(String bssid) {
			MainActivity mainActivity = AppState.INSTANCE.getActivity();
			mainActivity.goGraph(bssid);
	}

	/**
	 * May return null when no connected row has been captured yet.
	 */
	LinearLayout getLayoutForAnimation() {
        return AnimatedMainLayout;
	}
}
