/*
 * Shows zone and snapshot rows in a ListView backed by itemsLocal, which the inner adapter wraps
 * directly, so adapter adds land in that list. Each time the view is created or the fragment is
 * shown again, the host activity's toolbar is reset through AppState. On creation the fragment
 * also passes itself to MiscUtils.setFilter. The first re-show after each view build appends one
 * NEW_SNAPSHOT row.
 */
package com.lansatec.netspot.menu.maplist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapZonesFragment extends Fragment implements MiscUtils.Filter {
  /**
   * Empty for the no-argument constructor; the adapter is later built over this same list object.
   */
  private List<ZoneSnapshotItem> itemsLocal = new ArrayList<ZoneSnapshotItem>();

  private ListView mListView;
  private ZoneSnapshotsAdapter mZoneSnapshotsAdapter;
  /**
   * The appended NEW_SNAPSHOT row; null until the first re-show after each view build.
   */
  private ZoneSnapshotItem mNewSnapshotItem;

  public MapZonesFragment() {
  }

  public MapZonesFragment(List<ZoneSnapshotItem> items) {
    // Copies the caller's list, so rows the adapter adds do not appear in the caller's list.
    itemsLocal = new ArrayList<>(items);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The retained instance keeps itemsLocal across configuration changes, while onCreateView
    // builds a new adapter over it.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_map_zones, container, false);
    mListView = rootView.findViewById(R.id.listViewZones);
    mListView.setNestedScrollingEnabled(false);
    mZoneSnapshotsAdapter = new ZoneSnapshotsAdapter(getContext());
    // Because itemsLocal is retained, clearing this lets the next re-show add a further
    // NEW_SNAPSHOT row beside the one already stored.
    mNewSnapshotItem = null;
    mListView.setAdapter(mZoneSnapshotsAdapter);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstance) {
    super.onViewCreated(view, savedInstance);
    updateToolbarState(false);
    MiscUtils.getInstance().setFilter(this, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Consumes the add-marker action without doing anything, so it never reaches super.
      case R.id.add_marker_id:
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // onViewCreated does not run again on re-show, so the toolbar is restored here; the first
    // re-show also appends a single NEW_SNAPSHOT row.
    if (!hidden) {
      updateToolbarState(false);
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
              Locale.getDefault()).format(new Date());
      if (mNewSnapshotItem == null) {
        mNewSnapshotItem = new ZoneSnapshotItem("Рыжик", 1, 1,
                ZoneSnapshotItemType.NEW_SNAPSHOT);
        mZoneSnapshotsAdapter.add(mNewSnapshotItem);
      }
      mZoneSnapshotsAdapter.notifyDataSetChanged();
    }
  }

  /**
   * force only reaches hideNewProjectButton; the title comes from the speedtest_title string
   * resource.
   */
  private void updateToolbarState(final boolean force) {
    AppState.INSTANCE.getActivity().hideNewProjectButton(force);
    AppState.INSTANCE.getActivity().setToolbarTitle(
            String.valueOf(AppState.INSTANCE.getActivity().getResources()
                    .getText(R.string.speedtest_title)), false, "updateToolbarState"
    );
    AppState.INSTANCE.getActivity().showExpandedToolbar(
            MapZonesFragment.this.getClass().getSimpleName() + " - updateToolbarState",
                    false, true, null
    );
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public boolean doBack() {
    return true;
  }

  private class ZoneSnapshotsAdapter extends ArrayAdapter<ZoneSnapshotItem> {

    public ZoneSnapshotsAdapter(Context context) {
      // ArrayAdapter uses itemsLocal as its backing store, so add() and notifyDataSetChanged act
      // on the fragment's list.
      super(context, R.layout.fragment_map_zones_row_snapshot, itemsLocal);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled convertView is replaced in each listed case, so a row of one type is never
      // shown with another type's layout.
      final ZoneSnapshotItem item = getItem(position);
        // each row type gets its own layout
        switch (item.type) {
          case NEW_SNAPSHOT:
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.fragment_map_zones_row_add_snapshot,
                    null
            );
            break;
          case NEW_ZONE:
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.fragment_map_zones_row_add_zone,
                    null
            );
            break;
          case SNAPSHOT:
            convertView = LayoutInflater.from(getContext()).inflate(
                      R.layout.fragment_map_zones_row_snapshot,
                      null
            );
            break;
          case ZONE:
            convertView = LayoutInflater.from(getContext()).inflate(
                      R.layout.fragment_map_zones_row_zone,
                      null
            );
            break;
        }
        ((TextView) convertView.findViewById(R.id.zoneSnaphotActionName))
                .setText(item.name);
      return convertView;
    }

  }

}
