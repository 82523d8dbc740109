/*
 * Backs the RecyclerView of projects. Position 0 is a header row and positions 1 to n show the
 * maps, so a row shows list index position - 1. Each position is its own view type, so
 * onCreateViewHolder picks a header, footer or map layout (or the compact variants) from the
 * position alone, and holders are made non-recyclable. reloadFiltered replaces the item list by
 * re-filtering the map loader's maps with the current sort and search, both when the user filters
 * and when the loader reports a change. Selection state lives on the maps themselves:
 * updateSelection recounts it for the toolbar, and the delete methods hand the selected maps to
 * the map loader.
 */
package app.map.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringIds;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.StartFragment;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.SurveyProject;
import com.lansatec.netspot.menu.maplist.MapListFragment;

import com.lansatec.netspot.core.map.maploader.MapLoader;

import app.dialog.Labeled;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapAdapter extends RecyclerView.Adapter implements MapLoader.MapListUpdateListener, Labeled {
    /**
     * When true, unselected rows keep their current check icon visibility instead of hiding it.
     */
    private static boolean keepCheckedIcon = false;
    /**
     * Caps the row count when positive; any non-zero value also gives rows the list background
     * colour.
     */
    int limit;
    /**
     * Set when the loader reports a change while the activity is alive; no method in this class
     * resets it.
     */
    boolean updated = false;
    /**
     * Maps in display order; reloadFiltered replaces the whole list, and row i+1 shows items[i].
     */
    private List<Map> items;
    private OnMapItemActionListener listener;
    private int layoutResId;
    private int selectedLayoutResId;
    private int mapLayoutResId;
    private ViewGroup parent;
    private int pendingPosition = -1;
    private int lastPosition = -1;
    private boolean compactMode = false;
    /**
     * Marker for the last delete request: 0 for none, the map count for a partial delete, -1 for
     * delete-all and -2 after openMap.
     */
    private int selectionCount = 0;

    /**
     * Deletes only the first map whose name matches ignoring case, passes no listeners, and
     * redraws the list at once.
     */
    public void deleteMapByName(String projectName) {
        for (int i = 0; i < getListSize(); ++i) {
            if (this.items.get(i).getName().equalsIgnoreCase(projectName)) {
                MapLoader.getInstance().deleteMap(this.items.get(i), null, null, false, null);
                this.notifyDataSetChanged();
                break;
            }
        }
    }
    /**
     * Collects the selected maps, skips demo projects, and deletes them through the map loader.
     * The first listener must be a MapListFragment, because it is cast to start the delete.
     * Delete-all mode is used only when every listed map was selected and no search is active.
     * With 4 maps, all selected and an empty search, one deleteMap call is made with a null map
     * and the all flag, and selectionCount becomes -1. With 2 of 4 selected, two calls are made
     * and selectionCount becomes 2. Any demo project in the list makes the count fall short, so
     * the per-map path is used.
     */
    public void deleteSelectedMaps(MapLoader.DeleteMapListener mapListUpdateListener, MapLoader.DeleteMapProgressListener mapListUpdateStartListener) {
        this.selectionCount = 0;
        final int count = this.getListSize();
        final List<Map> selectedMaps = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            if (this.items.get(i).getSelected() && !this.items.get(i).isDemoProject()) {
                selectedMaps.add(this.items.get(i));
                // Удаляем настройки Предиктива для удаляемых проектов
                AppState.INSTANCE.getSettings().deletePredictiveWallSettings(this.items.get(i).getName());
            }
        }
        if (selectedMaps.size() == 0) {
            // With no eligible selection nothing is started, and the search string is left as it
            // was.
            return;
        }
        ((MapListFragment) mapListUpdateListener).startMapsDelete();
        boolean deleteAllMaps = selectedMaps.size() == count;
        if (AppState.INSTANCE.getActivity().getMapListFragment().getSearchString().length() > 0) {
            deleteAllMaps = false;
        }
        // The search is cleared only after the all-or-some choice, because that choice relies on
        // the size of the filtered list.
        AppState.INSTANCE.getActivity().getMapListFragment().setSearchString("");
        if (deleteAllMaps) {
            this.selectionCount = -1;
            MapLoader.getInstance().deleteMap(null, mapListUpdateListener, mapListUpdateStartListener, deleteAllMaps, null);
            // updateSelection with a null map only recounts the selected items and refreshes the
            // toolbar title.
            this.updateSelection(null, false);
            this.notifyDataSetChanged();
        } else if (selectedMaps.size() > 0) {
            this.selectionCount = selectedMaps.size();
            for (int i = 0; i < selectedMaps.size(); ++i) {
                MapLoader.getInstance().deleteMap(selectedMaps.get(i), mapListUpdateListener, mapListUpdateStartListener, deleteAllMaps, null);
                this.updateSelection(null, false);
            }
            this.notifyDataSetChanged();
        }
        // Leaves selection toolbar mode whichever path ran.
        AppState.INSTANCE.getActivity().setMapListToolbarMode(false, "deleteMaps");
    }

    /**
     * Sets selectionCount to -2 and starts the fragment's delete state. It then calls the loader's
     * deleteMap with no map, delete-all off and the given database path. The first listener must
     * be a MapListFragment.
     */
    public void openMap(MapLoader.DeleteMapListener mapListUpdateListener, MapLoader.DeleteMapProgressListener mapListUpdateStartListener, String mapDB) {

        this.selectionCount = -2;
        ((MapListFragment) mapListUpdateListener).startMapsDelete();
        MapLoader.getInstance().deleteMap(null, mapListUpdateListener, mapListUpdateStartListener, false, mapDB);

    }


    public MapAdapter(final List<Map> items, final OnMapItemActionListener listener, final int itemLayoutResId, final int selectedLayoutResId, final int mapLayoutResId) {
        super();
        this.items = items;
        this.listener = listener;
        this.layoutResId = itemLayoutResId;
        this.selectedLayoutResId = selectedLayoutResId;
        this.mapLayoutResId = mapLayoutResId;
    }


    /**
     * Same as reloadFiltered with demo projects kept; source is a label passed on to
     * filterAndSort.
     */
    private void reload(final String source) {
        this.reloadFiltered(source, false);
    }

    /**
     * Synchronized so that loader updates and filter calls replace items one at a time. It does
     * nothing until the activity has a start fragment. When removeSelected is true, demo projects
     * are dropped from the result, and filterAndSort must then return a mutable list.
     */
    private synchronized void reloadFiltered(final String source, final boolean removeSelected) {
        final StartFragment fragment = AppState.INSTANCE.getActivity().getStartFragment();
        if (fragment == null) {
            return;
        }
        this.items = fragment.filterAndSort(MapLoader.getInstance().getMaps(), AppState.INSTANCE.getSettings().getProjectSortBy(), AppState.INSTANCE.getActivity().getMapListFragment().getSearchString(), source);
        if (removeSelected) {
            this.items.removeIf(map -> map.isDemoProject());
        }
        this.notifyDataSetChanged();
        // The options menu is invalidated so that it is rebuilt against the new list.
        AppState.INSTANCE.getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onMapListUpdate(final String mapName, final boolean updateDataList, final MapLoader.MapListUpdateListener mapListUpdateListener, final boolean deleteAll, final String mapDB) {
        // Updates are ignored while the activity is finishing; otherwise the flag is set even when
        // no reload is requested.
        if (!AppState.INSTANCE.getActivity().isFinishing()) {
            this.updated = true;
            if (updateDataList) {
                this.reload("onMapListUpdate");
            }
        }
    }

    public int getItemCount() {
        // Adds one slot for the header row, so 5 maps give 6 rows, and a limit of 3 cuts that to
        // 3. A null list gives 0, and a limit of 0 or less means no cap.
        int size = (this.items == null) ? 0 : (this.items.size() + 1);
        if (this.limit > 0) {
            return Math.min(this.limit, size);
        }
        return size;
    }

    /**
     * Returning the position itself makes every row its own view type, so onCreateViewHolder can
     * tell header, map and footer apart from viewType alone.
     */
    @Override
    public int getItemViewType(final int position) {
        if (position == 0) {
            return 0;
        }
        return position;
    }

    public int getListSize() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    public int getSelectionCount() {
        return this.selectionCount;
    }

    public int getLimit() {
        return this.limit;
    }

    public boolean isUpdated() {
        return this.updated;
    }


    /**
     * Binds by position: 0 is the header, positions past the last map are footers, and all others
     * show items[position-1]. findViewById returns null for views that a layout lacks, which is
     * why most views are checked before use.
     */
    public void bindMapItem(final MapViewHolder holder, final int position) {
        if (this.limit != 0) {
            if (holder.container != null) {
                holder.container.setBackgroundColor(AppState.INSTANCE.getActivity().getColor(ColorIds.listBackground));
            }
        }


        // Keeping holders out of recycling means each bind works on a view that carries no
        // listeners or visibility from another row.
        holder.setIsRecyclable(false);
        final boolean header = position == 0;
        final boolean footer = position >= this.getListSize() + 1;
        final Map clicked = (Map)(header ? null : (footer ? null : ((Map)this.items.get(position - 1))));
        // Details are hidden for header and footer rows and shown for map rows.
        holder.detailsView.setVisibility((header || footer) ? View.GONE : 0);
        if (header) {
            holder.titleView.setText(StringIds.headerTitle);
            holder.detailsView.setText((CharSequence)"");
        }
        else if (footer) {
            holder.titleView.setText((CharSequence)"");
            holder.detailsView.setText((CharSequence)"");
        }
        else {
            holder.titleView.setText((CharSequence)clicked.getName());
            if (clicked.getSurveyProject() != null) {
                int mapThumbnails = clicked.getSurveyProject().getZoneCount();
                String countText = "";
                // Zone count text: above four zones, full mode shows the zones past three, so 7
                // zones read "+4", and compact mode shows "..."; four or fewer zones show nothing.
                if (!this.compactMode) {
                    if (mapThumbnails > 4) {
                        countText = "+" + (mapThumbnails - 3);
                    }
                }
                else if (mapThumbnails > 4) {
                    countText = "...";
                }
                
                if (holder.subtitleView != null) {
                    holder.subtitleView.setText((CharSequence)countText);
                }
            }
            holder.detailsView.setText((CharSequence)AppState.INSTANCE.getActivity().getLastEditTime(clicked.getTimeModified(), true));
            // The check icon is updated only on rows that have a thumbnail view; rows without one
            // only print a line.
            if (holder.thumbnailView != null) {
                final Bitmap mapImage = (footer ? null : clicked.getImage());
                holder.thumbnailView.setImageBitmap(mapImage);

                    if (clicked.getSelected()) {
                        holder.checkedIcon.setVisibility(View.VISIBLE);
                    } else {
                        if(!keepCheckedIcon) {
                            holder.checkedIcon.setVisibility(View.GONE);
                        }
                    }

            }
            else {
                System.out.println("-------mapImage == null for " + holder.titleView);
            }
            if (holder.selectCheckBox != null) {
                holder.selectCheckBox.setChecked(clicked.getSelected());
                // The checkbox appears only in selection mode and is always hidden for demo
                // projects, matching deleteSelectedMaps, which skips them; its container copies
                // its visibility.
                if (!AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
                    holder.selectCheckBox.setVisibility(View.GONE);
                }
                else {
                    holder.selectCheckBox.setVisibility(clicked.isDemoProject() ? View.GONE : 0);
                }
                if (holder.selectContainer != null) {
                    holder.selectContainer.setVisibility(holder.selectCheckBox.getVisibility());
                }
                holder.selectCheckBox.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                    public void onClick(final View view) {
                        // Toggles the map's own selected flag, recounts the selection for the
                        // toolbar and redraws every row.
                        MapAdapter.this.updateSelection(clicked, !clicked.getSelected());
                        MapAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            if (holder.actionIcon != null && !footer) {

                // Icon, background and label take the survey or planning variant from isSurvey;
                // the container is hidden when predictive mode is off.
                holder.actionIcon.setImageDrawable(AppState.INSTANCE.getActivity().getDrawable(clicked.isSurvey() ? ResourceIds.surveyIcon : ResourceIds.planningIcon));
                if (holder.actionContainer != null) {
                    holder.actionContainer.setBackground(AppState.INSTANCE.getActivity().getDrawable(clicked.isSurvey() ? ResourceIds.surveyBackground : ResourceIds.planningBackground));
                    if (holder.actionLabel != null) {
                        holder.actionLabel.setText((CharSequence)(clicked.isSurvey() ? "Survey" : "Planning"));
                    }
                    if (!AppState.INSTANCE.getActivity().isPredictiveEnabled()) {
                        holder.actionContainer.setVisibility(8);
                    }
                }
            }
            holder.itemView.setOnLongClickListener((View.OnLongClickListener)new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    // A long press calls the map list fragment's onItemAction with true as the
                    // last argument, while a normal click passes false.
                    AppState.INSTANCE.getActivity().getMapListFragment().onItemAction(clicked, false, true);

                    return true;
                }
            });
        }
        if (!footer) {
            // Footer rows get no click handler; header rows get one, see BaseItemClickListener.
            holder.itemView.setOnClickListener((View.OnClickListener)new ItemClickListener(holder, this));
        }
    }

    /**
     * viewType is the row position, so 0 takes the header layout, values above the map count take
     * the footer layout, and the rest take the map layout. Compact mode uses a single compact
     * layout for both header and footer. The parent view group is kept in a field.
     */
    public MapViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final Context context = viewGroup.getContext();
        this.parent = viewGroup;
        View view;
        if (this.compactMode) {
            if (viewType == 0) {
                view =
                        LayoutInflater.from(context).inflate(
                                LayoutIds.compactItem, viewGroup,
                                false);
            } else if (viewType > this.getListSize()) {
                view =
                        LayoutInflater.from(context).inflate(
                                LayoutIds.compactItem, viewGroup,
                                false);
            } else {
                view = LayoutInflater.from(context).inflate(
                        LayoutIds.compactMapItem, viewGroup,
                        false);
            }
        } else if (viewType == 0) {
            view =
                    LayoutInflater.from(context).inflate(
                            LayoutIds.headerItem, viewGroup,
                            false);
        } else if (viewType > this.getListSize()) {
            view =
                    LayoutInflater.from(context).inflate(
                            LayoutIds.footerItem, viewGroup,
                            false);
        } else {
            view = LayoutInflater.from(context).inflate(
                    LayoutIds.mapItem, viewGroup,
                    false);
        }
        return new MapViewHolder(view);
    }

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.bindMapItem((MapViewHolder)holder, position);
    }

    public void applyMapFilter() {
        this.reload("setFilterToMapList");
    }

    public void applyMapFilterRemovingSelected(final boolean removeSelected) {
        this.reloadFiltered("setFilterToMapList", removeSelected);
    }

    /**
     * Layout choice reads this flag when a holder is created, and the zone count text reads it at
     * bind time; no redraw is triggered here.
     */
    public void setCompactMode(final boolean compactMode, final String tag) {
        this.compactMode = compactMode;
    }

    /**
     * A positive value caps getItemCount; any non-zero value also sets the row background in
     * bindMapItem.
     */
    public void setLimit(final int limit) {
        this.limit = limit;
    }

    public void setListener(final OnMapItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the flag on mapData if one is given, then counts the selected maps across the whole
     * list; a null mapData only recounts. The toolbar title and menu change only in selection
     * mode, so three selected maps give "3 " followed by the selected-count string.
     */
    public void updateSelection(final Map mapData, final boolean selected) {
        if (this.items == null) {
            return;
        }
        if (mapData != null) {
            mapData.setSelected(selected);
        }
        int count = 0;
        for (int i = 0; i < this.items.size(); ++i) {
            if (this.items.get(i).getSelected()) {
                ++count;
            }
        }
        if (AppState.INSTANCE.getActivity().isMapListSelectedMode()) {
            if (count > 0) {
                AppState.INSTANCE.getActivity().setToolbarTitle(count + " " + AppState.INSTANCE.getActivity().getResources().getText(StringIds.selectedCount), false, "updateMapSelectedStatus count > 0");
            }
            else {
                AppState.INSTANCE.getActivity().setToolbarTitle(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(StringIds.noneSelected)), false, "updateMapSelectedStatus count 0");
            }
            AppState.INSTANCE.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds one project's survey zones from disk, and only while the start or map list screen
     * is shown. It uses the first map whose name matches exactly and whose Maps folder can be
     * listed. That project's zones are cleared, and each PNG in the folder adds the map.json with
     * the same base name under Android, so Maps/floor1.png adds Android/floor1/map.json. A folder
     * that cannot be listed leaves the zones untouched.
     */
    public void updateMapThumbnail(final String projectName, final String tag) {
        if (AppState.INSTANCE.getActivity().isStartOrMapList()) {
            for (int i = 0; i < this.getListSize(); ++i) {
                final String mapName = this.items.get(i).getName();
                if (mapName.equals(projectName)) {
                    final File[] listFiles = new File(MapLoader.DEFAULT_APP_DIR_PATH + mapName + File.separator + "Maps").listFiles();
                    if (listFiles != null) {
                        this.items.get(i).getSurveyProject().clear();
                        final SurveyProject mapThumbnails = this.items.get(i).getSurveyProject();
                        final File[] array = listFiles;
                        for (int length = array.length, j = 0; j < length; ++j) {
                            final String name = array[j].getName();
                            // The extension match ignores case, so .PNG files count too.
                            if (FilenameUtils.getExtension(name).equalsIgnoreCase("png")) {
                                final File file = new File(MapLoader.DEFAULT_APP_DIR_PATH + mapName + File.separator + "Android" + File.separator + FilenameUtils.getBaseName(name) + File.separator + "map.json");
                                if (mapThumbnails.getZoneCount() == 0) {
                                    mapThumbnails.addMap(file);
                                }
                                else {
                                    mapThumbnails.addMap(file);
                                }
                            }
                        }
                        this.items.get(i).setSurveyProject(mapThumbnails);
                        this.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String getLabel() {
        return "MapAdapter";
    }

    /**
     * What the project list does with a chosen project: open it (or one of its zone snapshots) or
     * show its zones.
     */
    public interface MapSelectionListener {
        void onMapSelected(Map map, String backFragmentTag);

        void onMapSelected(Map mapSelected, int zoneID, String zoneName, String snapName, int snapshotID, float px2centimeterRatioFromDB, float scanDiameterCm, String backFragmentTag);

        void onViewZoneList(Map map, String backFragmentTag);
    }

    /**
     * ItemClickListener passes the header flag as the second argument and false as the third.
     */
    public interface OnMapItemActionListener
    {
        void onItemAction(final Map p0, final boolean p1, final boolean p2);
    }

    /**
     * Forwards a resolved click to the adapter's listener, with false as the third argument.
     */
    private static class ItemClickListener extends BaseItemClickListener
    {
        ItemClickListener(final MapViewHolder viewHolder, final MapAdapter adapter) {

            super(viewHolder, adapter);
        }

        @Override
        public void onItemClick(final MapAdapter mapAdapter, final Map mapData, final boolean isHeader) {

            final OnMapItemActionListener itemListener = mapAdapter.listener;
            itemListener.onItemAction(mapData, isHeader, false);
        }
    }

    /**
     * Holds the holder and the adapter weakly, so a click handler does not keep them alive; a
     * click after either has been collected does nothing.
     */
    private abstract static class BaseItemClickListener implements View.OnClickListener
    {
        WeakReference holderRef;   // T = MapViewHolder
        WeakReference adapterRef;  // T = MapAdapter

        BaseItemClickListener(final MapViewHolder holder, final MapAdapter adapter)
        {

            super();
            this.holderRef = new WeakReference((Object)holder);
            this.adapterRef = new WeakReference((Object)adapter);
        }

        public abstract void onItemClick(final MapAdapter p0, final Map p1, final boolean p2);

        /**
         * Turns the holder's current adapter position into a list index by subtracting one for the
         * header. Position 0 is not shifted, so a header click passes items[0] with the header
         * flag set to true. With an empty list the listener gets a null map. A position outside
         * the list, such as -1 for a holder that is no longer bound, is ignored.
         */
        public void onClick(final View view) {

            if (this.adapterRef == null) {
                return;
            }
            if (this.holderRef == null) {
                return;
            }
            final MapAdapter adapter = (MapAdapter)this.adapterRef.get();
            final MapViewHolder viewHolder = (MapViewHolder)this.holderRef.get();
            if (viewHolder == null) {
                return;
            }
            if (adapter == null) {
                return;
            }
            int position = viewHolder.getAdapterPosition();
            final boolean isHeader = position == 0;
            if (position > 0) {
                --position;
            }
            if (adapter.items.size() == 0) {
                if (adapter.listener != null) {
                    this.onItemClick(adapter, null, isHeader);
                }
                return;
            }
            if (position < 0 || position >= adapter.items.size()) {
                return;
            }
            final Map clicked = (Map)adapter.items.get(position);
            if (adapter.listener != null) {
                this.onItemClick(adapter, clicked, isHeader);
                return;
            }
        }
    }

    /**
     * Looks up every possible row view once; which of them are non-null depends on the inflated
     * layout.
     */
    public static class MapViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        CardView cardView;
        TextView titleView;
        TextView subtitleView;
        ImageView thumbnailView;

        ImageView checkedIcon;
        TextView detailsView;
        ImageView badgeView;
        ImageButton menuButton;
        ImageView actionIcon;
        ImageView iconView;

        LinearLayout actionContainer;
        TextView actionLabel;
        LinearLayout extraContainer;
        CheckBox selectCheckBox;
        LinearLayout selectContainer;

        public MapViewHolder(final View itemView) {
            super(itemView);
            this.container = (LinearLayout)itemView.findViewById(ViewIds.itemContainer);

            this.cardView = (CardView)itemView.findViewById(ViewIds.mapCard);
            this.titleView = (TextView)itemView.findViewById(ViewIds.mapName);
            this.subtitleView = (TextView)itemView.findViewById(ViewIds.mapCount);
            this.thumbnailView = (ImageView)itemView.findViewById(ViewIds.mapImage);
            this.checkedIcon = (ImageView)itemView.findViewById(ViewIds.mapChecked);
            this.detailsView = (TextView)itemView.findViewById(ViewIds.mapDate);
            this.badgeView = (ImageView)itemView.findViewById(ViewIds.mapBadge);
            this.menuButton = (ImageButton)itemView.findViewById(ViewIds.mapMenu);

            this.actionIcon = (ImageView)itemView.findViewById(ViewIds.modeIcon);
            this.iconView = (ImageView)itemView.findViewById(ViewIds.mapIcon);
            this.actionContainer = (LinearLayout)itemView.findViewById(ViewIds.modeContainer);
            this.actionLabel = (TextView)itemView.findViewById(ViewIds.modeLabel);
            this.extraContainer = (LinearLayout)itemView.findViewById(ViewIds.mapExtra);
            this.selectCheckBox = (CheckBox)itemView.findViewById(ViewIds.mapSelect);
            this.selectContainer = (LinearLayout)itemView.findViewById(ViewIds.mapSelectContainer);
        }
    }
}
