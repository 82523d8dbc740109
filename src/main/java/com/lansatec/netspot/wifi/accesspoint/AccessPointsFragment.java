/*
 * Fragment showing access points in an ExpandableListView backed by AccessPointsAdapter. The
 * adapter is created and registered with the Wi-Fi controller only on the first onCreateView, so
 * later view recreations reuse it, and it is unregistered in onDestroy. Resuming requests a scan
 * update, and the first layout pass of each new view refreshes the graph notifiers. setToRow
 * scrolls to the connected AP, redraws with the adapter's search flag set so that row's layout is
 * captured, then animates that layout.
 */
package com.lansatec.netspot.wifi.accesspoint;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.NetSpotHelper;
import com.lansatec.netspot.R;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.model.WiFiDetail;

public class AccessPointsFragment extends Fragment {

	private ExpandableListView mExpandableListView;
	private AccessPointsAdapter accessPointsAdapter;
	/**
	 * Becomes true after the first onCreateView; later calls skip both creating and registering
	 * the adapter.
	 */
	private boolean alwaysConfiguredAdapter = false;
	private View rootView;
    private boolean canAnimate = true;
    /**
     * Passed to the adapter only when it is created, so it must be set before the first
     * onCreateView.
     */
    private ChannelSelectedAccessPoints mChannelSelectedAccessPoints = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setChannelSelectedAccessPoints(ChannelSelectedAccessPoints channelSelectedAccessPoints) {
        mChannelSelectedAccessPoints = channelSelectedAccessPoints;
    }

    public WiFiDetail getConnection() {
        return accessPointsAdapter != null ? accessPointsAdapter.getConnection() : null;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FragmentActivity activity = getActivity();

		rootView = inflater.inflate(R.layout.access_points_content, container, false);

		if (!alwaysConfiguredAdapter)
			accessPointsAdapter = new AccessPointsAdapter(activity, this, mChannelSelectedAccessPoints);

		mExpandableListView = rootView.findViewById(R.id.accessPointsView);
		mExpandableListView.setAdapter(accessPointsAdapter);
		accessPointsAdapter.setExpandableListView(mExpandableListView);

		// Returning true consumes the click, so groups never expand; the click opens the graph for
		// that AP instead.
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				WiFiDetail wiFiDetail = (WiFiDetail) accessPointsAdapter.getGroup(groupPosition);
				String bssid = wiFiDetail.getBSSID();
				accessPointsAdapter.switchShowDataMode(bssid);
				return true;
			}
		});

        if (!alwaysConfiguredAdapter) {
            AppState.INSTANCE.getWifiController().register(accessPointsAdapter);
            alwaysConfiguredAdapter = true;
        }

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        if (rootView != null) {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            // One-shot listener that removes itself after the first global layout, so the notifier
            // update runs once per created view.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                  if (accessPointsAdapter != null) {
                      AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(false, false, this.getClass().getName());
                  }
                  rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              }
            });
        }
	}

	public AccessPointsAdapter getAccessPointsAdapter() {
		return accessPointsAdapter;
	}

	/**
	 * The target row is the connected AP's position, looked up from the adapter, not the passed
	 * BSSID.
	 */
	public void setToRow(String bssid) {
        if (accessPointsAdapter == null) {
            return;
        }
		// Cleared here and set back to true only when the highlight animation ends.
		canAnimate = false;
        String connectedToAP = accessPointsAdapter.getConnectedToAP();
        final int tempPosition = accessPointsAdapter.getPositionByBSSID(connectedToAP);
		mExpandableListView.smoothScrollToPosition(tempPosition);
		// After 400 ms, it sets the search flag and redraws so the connected row's layout is
		// captured. The posted runnable then resets the flag to -1, so later binds do not
		// recapture, and animates the captured layout if one exists.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			    try {
					accessPointsAdapter.setSearchFlag(tempPosition);
					accessPointsAdapter.notifyDataSetChanged();
                    mExpandableListView.post( new Runnable() {
                        @Override
                        public void run() {
                            accessPointsAdapter.setSearchFlag(-1);
                            Animation animation = AnimationUtils.loadAnimation(NetSpotHelper.getAppContext(), R.anim.test_anim);
                            animation.setRepeatCount(0);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    canAnimate = true;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            LinearLayout linearLayout = accessPointsAdapter.getLayoutForAnimation();
                            if (linearLayout != null) linearLayout.startAnimation(animation);
                        }
                    });

                } catch (Exception e) {

                }
			}
		}, 400);
	}


	/**
	 * Asks the shared Wi-Fi controller for an update, optionally starting a scan, naming this
	 * fragment's class as the source.
	 */
	private void refresh(boolean startScanning) {
	    AppState.INSTANCE.getWifiController().update(startScanning, this.getClass().getName());
    }

    @Override
	public void onResume() {
		super.onResume();
		refresh(true);
	}

	@Override
	public void onDestroy() {
		// Matches the single registration made in onCreateView.
		AppState.INSTANCE.getWifiController().unregister(accessPointsAdapter);
		super.onDestroy();
	}

}
