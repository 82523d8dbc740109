/*
 * Adapts access-point scan results to an ExpandableListView. update records the connected network,
 * schedules the asynchronous group rebuild in AccessPointGroups, adjusts a few fragment views and
 * redraws. Unless told to skip, it also feeds the scan to the channels fragment and redraws the
 * comparison blur. Group and child lookups delegate to AccessPointGroups, and row views come from
 * AccessPointRowBinder with the current selection, expanded index and filter. Bound rows open the
 * AccessPointActions dialog, and expand and collapse events go back to the groups' expansion
 * tracker.
 */
package ui.accesspoint;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.wifi.channels.BestChannelsFragment;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.menu.discover.DiscoverMainFragment;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.scanner.UpdateNotifier;
import np.NPFog;

public class AccessPointListAdapter extends BaseExpandableListAdapter implements UpdateNotifier {

    
    private final Context context;
     private ChannelSelectedAccessPoints filter;
  private AccessPointRowBinder rowBinder;
  private AccessPointActions actions;
  private AccessPointGroups groups;
  private ExpandableListView listView;
  private WiFiDetail selectedAp;
  private WiFiData lastScan;
  /**
   * Filled from the connection's BSSID in update; bindRow compares it with each row's BSSID to
   * decide which row shows its details.
   */
  private String selectedSsid = "";
  /**
   * Passed to the row binder as the selected position; -1 keeps the binder from recording an
   * expanded layout.
   */
  private int expandedIndex = -1;
  private Fragment fragment;



    public AccessPointListAdapter(final Context context, final Fragment fragment, final ChannelSelectedAccessPoints filter) {
        this.context = context;
        this.setGroups( new AccessPointGroups(this));
        this.setRowBinder( new AccessPointRowBinder());
        this.setActions( new AccessPointActions());
        this.filter = filter;
    this.listView = null;
        this.fragment = fragment;
    }


  private void bindActions(final View rowView, final WiFiDetail accessPoint) {
    
    // Only rows that have this view get click listeners, and then a second view in the row opens
    // the same dialog.
    final View button = rowView.findViewById(NPFog.d(2131299420));
    if (button != null) {
      this.actions.bindClick(button, accessPoint);
      final View wifiStrength = rowView.findViewById(NPFog.d(2131298455));
     
      this.actions.bindClick(wifiStrength, accessPoint);
    }
  }

@Override
  public void update(final WiFiData networkScan, final boolean fromManualScan, final boolean forcedFullUpdate, String requestedUpdateGroup, boolean skipComparisonUpdate) {
    this.selectedAp = networkScan.getConnection();
    this.selectedSsid = this.selectedAp.getWiFiAdditional().getWiFiConnection().getBSSID();
    // The rebuild runs later through a Handler, so the refresh below still draws the previous
    // groups; the update task calls refresh again after swapping them.
    this.groups.scheduleUpdate(networkScan, this.listView, requestedUpdateGroup,  forcedFullUpdate); 
    
    if(this.fragment != null && this.fragment.getView() != null) {
        LinearLayout ad = (LinearLayout) this.fragment.getView().findViewById(NPFog.d(2131300317));
        if(ad != null) {
            LinearLayout ad_space = (LinearLayout) this.fragment.getView().findViewById(NPFog.d(2131298808));
            if(ad_space != null) {
                // ad_space takes the opposite visibility of ad, bts copies it, and then ad_space
                // is hidden if any groups exist. For example, ad GONE with 3 groups leaves
                // ad_space GONE but bts VISIBLE. The group count here is still the previous
                // scan's, because the rebuild is pending.
                if(ad.getVisibility() == View.VISIBLE){
                    ad_space.setVisibility(View.GONE);
                } else {
                     ad_space.setVisibility(View.VISIBLE);
                    }
                LinearLayout bts = (LinearLayout) this.fragment.getView().findViewById(NPFog.d(2131299805));
                if(bts != null) {
                    bts.setVisibility(ad_space.getVisibility());
                }
                if(ad_space.getVisibility() == View.VISIBLE && this.groups.getGroupCount() > 0) {
                    ad_space.setVisibility(View.GONE);
                } 
            } 
        } 
       
    } 
    
    this.refresh();
    this.lastScan = networkScan;
    
  // When skipComparisonUpdate is set, the scan reaches neither the channels fragment nor the
  // comparison view.
  if(!skipComparisonUpdate){

     AppState app = AppState.INSTANCE;
    // The discover fragment is cast to DiscoverMainFragment; a null result skips both the channels
    // update and the blur.
    DiscoverMainFragment host = (DiscoverMainFragment) app.getActivity().getDiscoverFragment();
   
    if(host != null){
      BestChannelsFragment bestChannels = host.getChannelsFragment();
      if(bestChannels != null ) {
        bestChannels.setNetwork(networkScan, "Accesspoints");
      }
      // The blur is redrawn only while the comparison is visible or in tablet mode, and only if
      // the host has a main view.
      if(app.getActivity().isComparisonVisible() || app.getActivity().isTabletMode()){
          View comparison = host.getDiscoverMainView();
          if(comparison != null){
            View view = comparison.findViewById(NPFog.d(2131298388));
          
            app.getActivity().updateBlur(null, "Accesspoints", view, 0, false);
          }
      }
    }
    }
  }

  
  public String getSelectedSsid(){
      return this.selectedSsid;
  }
  public WiFiDetail getSelectedAp(){
      return this.selectedAp;
  }
    public WiFiData getLastScan(){
        return this.lastScan;
    }

    public LinearLayout getExpandedContainer(){
        return this.rowBinder.getExpandedLayout();
    }

  /**
   * Matches by BSSID; when no group matches it returns 0, the same as a match on the first group.
   */
  public int indexOfGroup(String group) {
    List items =  this.groups.getGroups();
      for (int i=0; i<items.size(); i++) {
          WiFiDetail tmpGroup  = (WiFiDetail)items.get(i);
          if(tmpGroup.getBSSID().equals(group) ) {
              return i;
          }  
      }
      return 0;
  }

  @Override
  public Object getChild(final int groupPosition, final int childPosition) {
    return this.groups.getChild(groupPosition, childPosition);
  }

  @Override
  public long getChildId(final int groupPosition, final int childPosition) {
    return childPosition;
  }

  @Override
  public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
      final View convertView, final ViewGroup parent) {
    final WiFiDetail accessPoint = (WiFiDetail) this.getChild(groupPosition, childPosition);
    
  // Child rows pass true as the binder's divider flag and pass the group position and group count
  // as row index and count. The last-row divider check therefore follows the parent group, not the
  // child.
  final View rowView = this.rowBinder.getView(convertView, parent, accessPoint, true, groupPosition,  this.selectedSsid, this.expandedIndex, this.filter, this.groups.getGroupCount());
    this.bindActions(rowView, accessPoint);
    // Child rows never show the expand indicator.
    rowView.findViewById(NPFog.d(2131299626))
        .setVisibility(View.GONE);
    return rowView;
  }

  @Override
  public int getChildrenCount(final int groupPosition) {
    return this.groups.getChildCount(groupPosition);
  }
  
  @Override
  public Object getGroup(final int groupPosition) {
    return this.groups.getGroup(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return this.groups.getGroupCount();
  }

  @Override
  public long getGroupId(final int groupPosition) {
    return groupPosition;
  }
  
  @Override
  public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView,
      final ViewGroup parent) {
    final WiFiDetail accessPoint = (WiFiDetail) this.getGroup(groupPosition);
    // Group rows pass false as the divider flag, which hides the section separator.
    final View rowView = this.rowBinder.getView(convertView, parent, accessPoint, false, groupPosition, this.selectedSsid,  this.expandedIndex, this.filter, this.groups.getGroupCount());
    this.bindActions(rowView, accessPoint);
    final ImageView imageView = (ImageView) rowView.findViewById(NPFog.d(2131299626));
    
    // The indicator appears only for groups with children and reflects isExpanded; childless
    // groups hide it.
    if (this.getChildrenCount(groupPosition) > 0) {
      imageView.setVisibility(View.VISIBLE);
      imageView.setImageResource(isExpanded ? 2131231061 : 2131231062);
      imageView.setColorFilter(ContextCompat.getColor(this.context, 2131099885));
    } else {
      imageView.setVisibility(View.GONE);
    }
    return rowView;
  }
  
  /**
   * AccessPointGroups also calls this once the rebuilt groups are in place on the UI thread.
   */
  public void refresh() {
    super.notifyDataSetChanged();
  }
  
  @Override
  public boolean hasStableIds() {
    return true;
  }

  void setRowBinder(final AccessPointRowBinder rowBinder) {
    this.rowBinder = rowBinder;
  }

  @Override
  public boolean isChildSelectable(final int groupPosition, final int childPosition) {
    return true;
  }

  void setActions(final AccessPointActions accessPointDialog) {
    this.actions = accessPointDialog;
  }

  void setGroups(final AccessPointGroups accessPointGroups) {
    this.groups = accessPointGroups;
  }
  
  public void setListView(final ExpandableListView listView) {
    this.listView = listView;
  }

  /**
   * Stored as expandedIndex and handed to the binder each time a row is bound.
   */
  public void setSelectedIndex (int index) {
     this.expandedIndex = index;
  }


  void notifyMessage(final String message) {
    this.rowBinder.showMessage(message);
  }
  
  /**
   * ExpandableListView calls these on collapse and expand; each change goes to the tracker that
   * restoreExpansion is later run on.
   */
  @Override
  public void onGroupCollapsed(final int groupPosition) {
    this.groups.collapseGroup(groupPosition);
  }


  
  @Override
  public void onGroupExpanded(final int groupPosition) {
    this.groups.expandGroup(groupPosition);
  }
}
