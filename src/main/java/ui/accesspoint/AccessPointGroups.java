/*
 * Keeps the group list behind the expandable access-point list and rebuilds it from scans.
 * scheduleUpdate posts an UpdateTask that lowers its thread's priority and filters and sorts the
 * scan's details by the current settings. It then stops unless forced or unless merge finds a
 * change against visibleItems. On a change it passes a copy to the UI thread, which refills
 * groupItems, sets the list view's visibility, restores expansion through the
 * GroupExpansionTracker and has the adapter redraw. Lookups by position fall back to
 * WiFiDetail.EMPTY or zero when out of range.
 */
package ui.accesspoint;

import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.widget.ExpandableListView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.predicate.FilterPredicate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

class AccessPointGroups {
    private AccessPointListAdapter adapter;
    private GroupExpansionTracker groupsModel;

    /**
     * Compares two access-point lists by title (BSSID plus whole-dBm level) and returns the titles
     * found in only one of them. A null list counts as empty, and two nulls give an empty list.
     */
    public static ArrayList merge(final List list, final List list2) {
        if (list == null && list2 == null) {
            return new ArrayList();
        }
        if (list == null) {
            final Collection c = CollectionUtils.collect(list2, new TitleTransformer());
            return new ArrayList(c);
        } else if (list2 == null) {
            final Collection c2 = CollectionUtils.collect(list, new TitleTransformer());
            return new ArrayList(c2);
        } else {
            // disjunction keeps multiplicity: titles ["a-50","b-70"] against ["a-50","c-60"] give
            // ["b-70","c-60"], while equal titles in a different order give an empty result.
            final Collection f = CollectionUtils.disjunction(CollectionUtils.collect(list, new TitleTransformer()), CollectionUtils.collect(list2, new TitleTransformer()));
            return new ArrayList(f);
        }
    }

    private boolean isValidChild(final int i, final int i2) {
        return isValidGroup(i) && i2 >= 0 && i2 < getChildCount(i);
    }

    private boolean isValidGroup(final int i) {
        return i >= 0 && i < getGroupCount();
    }

    /**
     * Out-of-range positions return WiFiDetail.EMPTY instead of throwing.
     */
    WiFiDetail getChild(final int i, final int i2) {
        return isValidChild(i, i2) ? (WiFiDetail) ((WiFiDetail) this.groupItems.get(i)).getChildren().get(i2) : WiFiDetail.EMPTY;
    }

    int getChildCount(final int i) {
        return isValidGroup(i) ? ((WiFiDetail) this.groupItems.get(i)).getChildren().size() : 0;
    }

    /**
     * Returns the live list, not a copy, so the adapter sees the refills made later on the UI
     * thread.
     */
    List getGroups() {
        return this.groupItems;
    }

    void collapseGroup(final int i) {
        this.groupsModel.removeExpandedGroup(this.groupItems, i);
    }

    void expandGroup(final int i) {
        this.groupsModel.addExpandedGroup(this.groupItems, i);
    }

    WiFiDetail getGroup(final int i) {
        return isValidGroup(i) ? (WiFiDetail) this.groupItems.get(i) : WiFiDetail.EMPTY;
    }

    public int getGroupCount() {
        return this.groupItems.size();
    }

    /**
     * groupItems is already set by its field initializer, which runs before this body;
     * visibleItems starts empty, so the first non-empty scan always differs in merge.
     */
    AccessPointGroups(final AccessPointListAdapter accessPointListAdapter) {
        this.visibleItems = new ArrayList();
        setModel(new GroupExpansionTracker());
        this.adapter = accessPointListAdapter;
    }

    void setModel(final GroupExpansionTracker groupExpansionTracker) {
        this.groupsModel = groupExpansionTracker;
    }

    private List groupItems = new ArrayList();
    /**
     * Last list accepted by UpdateTask, kept for change detection; it is written on the thread
     * that runs the task, while groupItems is written on the UI thread.
     */
    List visibleItems;

    void scheduleUpdate(final WiFiData networkScan, final ExpandableListView expandableListView, final String str, final boolean z) {
        // new Handler() binds to the calling thread's Looper, so even with delay 0 the task runs
        // later on that same thread, after the current message; z becomes the force flag.
        new Handler().postDelayed(new UpdateTask(expandableListView, networkScan, z), 0);
    }

 private class UpdateTask implements Runnable {
        
        private ExpandableListView listView;
        private boolean animate;
        private WiFiData scanResult;
        
        public UpdateTask(final ExpandableListView listView, final WiFiData scanResult, final boolean animate) {
            this.listView = listView;
            this.scanResult = scanResult;
            this.animate = animate;
        }
        
        @Override
        public void run() {

            // Process.setThreadPriority changes the whole running thread, so the old value is
            // saved here and the finally block restores it.
            final int previousPriority = Process.getThreadPriority(Process.myTid());
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                final List groupList = new ArrayList();
                final Settings settings = AppState.INSTANCE.getSettings();
                final Predicate<WiFiDetail> channelInfoAttribute = FilterPredicate.makeAccessPointsPredicate(settings);
                this.scanResult.getConnection().getWiFiAdditional().getWiFiConnection();
                
                // Filtering, sorting and grouping follow the settings read when the task runs, not
                // when it was scheduled.
                final List updatedElements = this.scanResult.getWiFiDetails(channelInfoAttribute, settings.getSortBy(), settings.getGroupBy());
                // only refresh when forced or when the list content changed
                if(animate  || merge(visibleItems, updatedElements).size() > 0 ) {
                    visibleItems.clear();
                    visibleItems.addAll(updatedElements);
                } else {
                    // A scan that only reorders entries with the same BSSIDs and whole-dBm levels
                    // returns here unless animate forces a refresh; the finally block still
                    // restores priority.
                    return;
                }
               // The UI runnable gets its own copy, so later changes to visibleItems on the update
               // thread cannot reach groupItems.
               for (WiFiDetail item: (List<WiFiDetail>) updatedElements) {
                   groupList.add(item);
                }
                
                 AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                
                    @Override

                    public void run()

                    {
                        // Cleared and refilled in place because getGroups hands out this same
                        // list.
                        groupItems.clear();
                        groupItems.addAll(groupList);
                        // With no groups the list view is GONE; a null list view, before
                        // setListView is called, leaves visibility unchanged.
                        if (UpdateTask.this.listView != null) {
                                    UpdateTask.this.listView.setVisibility(((groupItems.size() == 0)?View.GONE:View.VISIBLE));
                                }
                                
                          // Expansion is restored only after the new entries are in place, and
                          // then the adapter redraws from them.
                          groupsModel.restoreExpansion(groupItems, UpdateTask.this.listView);
                         adapter.refresh();
                    }

                });

           }

        catch (final Exception unused) {
            AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
                
                    @Override

                    public void run()

                    {
                    }

                });
              
                
           } finally {
               // Runs on every exit, including the early return and a caught exception.
               Process.setThreadPriority(previousPriority);
           }
        }
          
        
    }
  private static class TitleTransformer implements Transformer {
    private TitleTransformer() {
        
    }

    public String toTitle(final WiFiDetail accessPoint) {
        // The level is cast to int, which truncates toward zero: BSSID "x" at -67.8 gives "x-67".
        return accessPoint.getBSSID() + ((int) accessPoint.getWiFiSignal().getLevel());
    }

    @Override
    public Object transform(final Object obj) {
        return toTitle((WiFiDetail) obj);
    }
  }

  
}
