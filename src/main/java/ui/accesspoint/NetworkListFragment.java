/*
 * Hosts an expandable list of access points backed by an adapter that is built once and registered
 * with the Wi-Fi controller. When the view is recreated, the same adapter is reattached, and it is
 * unregistered when the fragment is destroyed. Group clicks pass the access point's BSSID to the
 * adapter instead of expanding the group. scrollToGroup scrolls to the adapter's selected SSID
 * group, then highlights and animates it after a delay, holding scrollAllowed false until the
 * animation ends. The fragment reports itself as visible on resume and asks the controller to
 * refresh notifiers after its first layout.
 */
package ui.accesspoint;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.NetSpotHelper;

import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.model.WiFiDetail;

import np.NPFog;

public class NetworkListFragment extends Fragment {
    
    /**
     * Ensures the adapter is built and registered only once, even when onCreateView runs again.
     */
    private boolean adapterInitialized = false;
    private View rootView;
    private ExpandableListView listView;
    private AccessPointListAdapter adapter;
    /**
     * Cleared by scrollToGroup and set again only when the highlight animation ends; if no
     * animation starts, it stays false.
     */
    private boolean scrollAllowed = true;
    /**
     * Passed to the adapter only when the adapter is built, so it must be set before the first
     * onCreateView.
     */
    private ChannelSelectedAccessPoints callback = null;
    
    /**
     * Reports the flag to the Wi-Fi controller together with this class's name.
     */
    private void reportVisibility(boolean flag) {
        AppState.INSTANCE.getWifiController().update(flag, NetworkListFragment.this.getClass().getName());
    }

    public AccessPointListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Null until the view has been created once.
     */
    public WiFiDetail getSelectedItem() {
        if (adapter != null) {
            return adapter.getSelectedAp();
        }
        return null;
    }

    public void setCallback(ChannelSelectedAccessPoints callback) {
        this.callback = callback;
    }

    public void scrollToGroup(final String s) {
        if (this.adapter == null) {
            return;
        }
        scrollAllowed = false;
        // The target group comes from the adapter's currently selected SSID.
        final String selectedSsid = adapter.getSelectedSsid();
        final int position = adapter.indexOfGroup(selectedSsid);
        listView.smoothScrollToPosition(position);
        
        // The 400 ms delay gives the smooth scroll time to move before the highlight is drawn.
        Handler drawFix = new Handler();
        final int position2 = position;
        // Highlight the group once scrolling has settled, then animate it
        drawFix.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.setSelectedIndex(position2);
                    // The rebind triggered here draws the highlight at position2.
                    adapter.notifyDataSetChanged();
                    listView.post(new Runnable() { 
                        @Override
                        public void run() {
                            // Posted so it runs after that rebind; clearing the index takes effect
                            // at the next rebind, so the highlight shows only until then.
                            adapter.setSelectedIndex(-1);
                            Animation animation = AnimationUtils.loadAnimation(NetSpotHelper.getAppContext(), 2130772015);
                            // Plays the animation once, so onAnimationEnd fires once and restores
                            // scrolling.
                            animation.setRepeatCount(0);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    scrollAllowed = true;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                    
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    
                                }
                            });

                            // With no expanded container, nothing animates and scrollAllowed stays
                            // false.
                            View container = adapter.getExpandedContainer();
                            if (container != null) {
                                container.startAnimation(animation);
                            }
                        }
                    });

                } catch (Exception e) {}
            }
        }, 400);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        FragmentActivity activity = getActivity();
        rootView = inflater.inflate(NPFog.d(2131496164), container, false);
        // On later calls the existing adapter is attached to the new list view.
        if (!adapterInitialized) {
            adapter = new AccessPointListAdapter(activity, this, callback);
        }
        listView = (ExpandableListView) rootView.findViewById(NPFog.d(2131299536));
        listView.setAdapter(adapter);
        adapter.setListView(listView);
        // Returning true consumes the click, so the list does not expand or collapse the group
        // itself.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                WiFiDetail ap = (WiFiDetail) adapter.getGroup(groupPosition);
                String key = ap.getBSSID();
                adapter.notifyMessage(key);
                return true;
            }
        });
        if (!adapterInitialized) {
            // Registered once, paired with the unregister in onDestroy.
            AppState.INSTANCE.getWifiController().register(adapter);
            adapterInitialized = true;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppState.INSTANCE.getWifiController().unregister(adapter);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the fragment as visible on every resume.
        reportVisibility(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (rootView != null) {
            // One-shot listener: after the first layout pass it asks the controller to update
            // notifiers, then removes itself so later layouts don't trigger it.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (adapter != null) {
                        AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(false, false, NetworkListFragment.this.getClass().getName());
                    }
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }
}
