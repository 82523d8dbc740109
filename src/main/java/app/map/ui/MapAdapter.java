/*
 * RecyclerView adapter for the map list, with a header row at position 0 and one row per MapData
 * after it, in regular or compact layouts. The list is rebuilt from AppPaths through
 * StartFragment.filterSites when AppPaths reports an update with updateAll set, or when a filter
 * is applied. Selection lives on the MapData objects: check boxes toggle it, and
 * updateMapSelection recounts it to set the action bar title in map-manager mode. Deletions go to
 * AppPaths.deleteMaps, and their kind is recorded in markedCount. Row clicks reach the
 * MapItemListener through weakly held listeners that resolve the row at click time.
 */
package app.map.ui;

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

import app.common.AppPaths;
import app.dialog.Labeled;
import app.map.model.MapData;
import app.map.model.MapProject;
import app.util.FileNameUtils;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.StartFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapAdapter extends RecyclerView.Adapter implements AppPaths.MapListener2, Labeled {
    /**
     * Raw list of MapData, indexed by adapter position minus one; loadMaps replaces it with a new
     * list rather than editing it.
     */
    private List maps;
    private MapItemListener listener;
    private int mapLayoutRes;
    private int headerLayoutRes;
    private int footerLayoutRes;
    private int anchorPosition = -1;
    private int focusPosition = -1;
    /**
     * Static, so every adapter instance shares it; when true, binding leaves the selected icon of
     * an unselected map as it was instead of hiding it.
     */
    private static boolean overlayHidden = false;
    private boolean compactMode = false;
    /**
     * Records the last delete request: 0 when deleteSelectedMaps starts, -1 for delete-all, -2 for
     * a delete by name through deleteMap, and otherwise the number of maps queued; read through
     * getMarkedCount.
     */
    private int markedCount = 0;
    boolean updated = false;
    /**
     * 0 means no limit; a positive value caps getItemCount and makes binding paint rows with the
     * dialog card background.
     */
    int maxItems;
    private ViewGroup parentView;

    /**
     * Looks up every card view by id once; an id missing from the inflated layout leaves its field
     * null, which is why binding checks extraText, mapImage, selectCheckBox and the type views
     * before use.
     */
    public static class MapViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameText;
        TextView extraText;
        TextView infoText;
        ImageView mapImage, selectedIcon, overlayIcon, typeIcon, extraIcon;
        ImageButton menuButton;
        LinearLayout  container, typeBackground, checkContainer, checkContainerExtra;
        TextView typeText;
        CheckBox selectCheckBox;

        public MapViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.mapCard_linearLayout);
            cardView = itemView.findViewById(R.id.mapCard_cardView);
            nameText = itemView.findViewById(R.id.mapCard_mapNameTV);
            extraText = itemView.findViewById(R.id.mapCard_mapExtraTextTV);
            mapImage = itemView.findViewById(R.id.mapCard_mapIconIV);
            selectedIcon = itemView.findViewById(R.id.mapCard_mapSelection);
            infoText = itemView.findViewById(R.id.mapCard_Info);
            overlayIcon = itemView.findViewById(R.id.mapCard_overlaySymbol);
            menuButton = itemView.findViewById(R.id.mapCard_OptionsMenuButton);
            typeIcon = itemView.findViewById(R.id.mapCard_surveyTypeIcon);
            extraIcon = itemView.findViewById(R.id.mapCard_extraIcon);
            typeBackground = itemView.findViewById(R.id.mapCard_TypeIconBackground);
            typeText = itemView.findViewById(R.id.mapCard_surveyTypeText);
            checkContainer = itemView.findViewById(R.id.mapCard_CheckboxContainer);
            selectCheckBox = itemView.findViewById(R.id.mapCard_mapSelectCheckBox);
            checkContainerExtra = itemView.findViewById(R.id.mapCard_CheckboxContainerExtra);
        }
    }

    public MapAdapter(List maps, MapItemListener listener, int mapLayoutRes, int headerLayoutRes, int footerLayoutRes) {
        this.maps = maps;
        this.listener = listener;
        this.mapLayoutRes = mapLayoutRes;
        this.headerLayoutRes = headerLayoutRes;
        this.footerLayoutRes = footerLayoutRes;
    }

    /**
     * Reloads without dropping hidden maps.
     */
    private void reloadMapList(String from) {
        loadMaps(from, false);
    }

    /**
     * Synchronized so concurrent reloads don't interleave their replacement of maps. With no
     * StartFragment it returns without changing or redrawing anything. Otherwise it rebuilds the
     * list from all AppPaths maps using the sort setting, the filter text and the caller tag, and
     * optionally strips hidden maps. removeIf needs filterSites to return a modifiable list.
     */
    private synchronized void loadMaps(String from, boolean isFilterSet) {
        AppState s = AppState.INSTANCE;
        StartFragment sf = s.getActivity().getStartFragment();
        if (sf != null) {
            maps = sf.filterSites(AppPaths.getInstance().getMaps(), s.getSettings().getProjectSortBy(), s.getActivity().getFilterText(), from);
            if (isFilterSet) {
                maps.removeIf(new MapFilterPredicate());

            }
            notifyDataSetChanged();
            s.getActivity().refreshActionBar();
        }
    }
    /**
     * Static so MapFilterPredicate can test a map without an adapter instance.
     */
    public static boolean isMapHidden(MapData map) {
        return map.isHidden();
    }

    public interface MapItemListener {
        void onMapAction(MapData item, boolean isSelect, boolean firstOpen);
    }

    /**
     * Case-insensitive match; only the first map with that name is passed to deleteMaps, with no
     * callbacks and deleteAll false.
     */
    public void deleteMapByName(String mapName) {
        for (int i = 0; i < getMapCount(); i++) {
            MapData map = (MapData) maps.get(i);
            if (map.getName().equalsIgnoreCase(mapName)) {
                AppPaths.getInstance().deleteMaps(map, null, null, false, null);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Collects maps that are selected and not hidden; with none it returns before showing progress
     * or leaving map-manager mode. mc must be a MapListFragment because it is cast to one. With 5
     * maps, all selected and an empty filter, deleteMaps runs once with deleteAll true and
     * markedCount is -1; with filter text set, the same 5 are deleted one call each and
     * markedCount is 5.
     */
    public void deleteSelectedMaps(AppPaths.MapManagerCallback mc, AppPaths.MapManagerDeleteCallback mdc) {
        markedCount = 0;
        int mc_count = getMapCount();
        List<MapData> selectedMaps = new ArrayList<>();
        for(int i=0; i< mc_count;i++)
        {
            if(((MapData) maps.get(i)).isSelected() &&
                    (((MapData) maps.get(i)).isHidden() == false))
                selectedMaps.add((MapData) maps.get(i));
        }
        if (selectedMaps.size() == 0)
            return;
        ((MapListFragment) mc).showProgressStart();
        boolean deleteAll = false;
        if (selectedMaps.size() == mc_count)
            deleteAll = true;

        AppState s = AppState.INSTANCE;
        // The activity's filter text is read here, before the list fragment's filter is cleared
        // below.
        if (s.getActivity().getFilterText().length() > 0)
            deleteAll = false;

        s.getActivity().getMapListFragment().setFilterText("");
        if (deleteAll) {
            markedCount = -1;
            AppPaths.getInstance().deleteMaps(null, mc, mdc, deleteAll, null);
            updateMapSelection(null, false);
            notifyDataSetChanged();
        } else {
            if (selectedMaps.size() > 0) {
                markedCount = selectedMaps.size();
                for (int i = 0; i < selectedMaps.size(); i++) {
                    AppPaths.getInstance().deleteMaps((MapData) selectedMaps.get(i), mc, mdc, deleteAll, null);
                    // With a null map this changes no flag; it only recounts selected maps and
                    // refreshes the title.
                    updateMapSelection(null, false);
                }
                notifyDataSetChanged();
            }
        }
        // Each path that found selected maps ends here, leaving map-manager mode.
        AppState.INSTANCE.getActivity().setMapManagerActive(false, "deleteMaps");
    }

    /**
     * -2 marks a delete identified by name; deleteMaps gets no MapData and deleteAll false, and mc
     * must be a MapListFragment for the progress call.
     */
    public void deleteMap(AppPaths.MapManagerCallback mc, AppPaths.MapManagerDeleteCallback mdc, String selectedMapName) {
        markedCount = -2;
        ((MapListFragment) mc).showProgressStart();
        AppPaths.getInstance().deleteMaps(null, mc, mdc, false, selectedMapName);
    }

    // one extra row for the header at position 0
    @Override
    public int getItemCount() {
        
        // Header plus one row per map, then capped: 3 maps give 4, or 2 with maxItems 2. A null
        // list gives 0, so no header shows.
        int count = 0;
        if (maps == null)
            count = 0;
        else
            count = maps.size() + 1;

        return maxItems > 0 ? Math.min(maxItems, count) : count;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the position itself, so each row has its own view type and onCreateViewHolder
        // picks a layout from it: 0 is the header, 1 to getMapCount() are maps, larger values are
        // footers.
        return position == 0 ? 0 : position;
    }

    @Override
    public void onMapListUpdate(String action, boolean updateAll, AppPaths.MapListener2 mapListener, boolean isFilterSet, String from) {
        AppState s = AppState.INSTANCE;
        if (s.getActivity().isFinishing() == false) {
            updated = true;
            if (updateAll)
                reloadMapList("onMapListUpdate");
        }
    }

    public int getMapCount() {
        if (maps == null) {
            return 0;
        } else {
            return maps.size();
        }
    }
    public int getMarkedCount()
    {
        return markedCount;
    }
    public int getMaxItems()
    {
        return  maxItems;
    }
public boolean isUpdated()
{
    return updated;
}
    public void bindMapViewHolder(MapViewHolder holder, final int position) {
        if(maxItems != 0)
        {
            if(holder.container != null)
                holder.container.setBackgroundColor(MiscUtils.getThemeColor(R.attr.dialogCardBackgroundColor));
        }
        // Keeps RecyclerView from putting this holder in its pool for reuse at another position.
        holder.setIsRecyclable(false);
        boolean isHeader = position == 0;
        // Positions after the last map are footers; with 3 maps, position 4 and above.
        boolean isFooter = position >= getMapCount() + 1;

        // Subtracting one skips the header: position 1 binds maps.get(0).
        final MapData clickedMap = (isHeader || isFooter) ? null : (MapData) maps.get(position - 1);
        holder.infoText.setVisibility((isHeader || isFooter) ? View.GONE : View.VISIBLE);
        if (isHeader) {
            holder.nameText.setText(R.string.mapTitle);
            holder.infoText.setText("");
        } else {
            if (isFooter) {
                holder.nameText.setText("");
                holder.infoText.setText("");
            }
            else {
                holder.nameText.setText(clickedMap.getName());
                if(clickedMap.getProject()!= null)
                {
                    // More than four levels are summarized: in normal mode 6 levels show "+3"
                    // (levels minus 3), in compact mode "..."; four or fewer set empty text.
                    int levels = clickedMap.getProject().getLevelCount();
                    String sLevels = "";
                    if(! compactMode) {
                        if (levels > 4) {
                            levels = levels - 3;
                            sLevels = "+" + levels;
                        }
                    }
                    else
                    {
                        if(levels > 4)
                            sLevels="...";
                    }
                    if(holder.extraText!=null)
                        holder.extraText.setText(sLevels);
                }
                holder.infoText.setText(AppState.INSTANCE.getActivity().formatDateTime(clickedMap.getLastModified(), true));
                if (holder.mapImage != null) {
                    Bitmap bm = isFooter?null:clickedMap.getThumbnail();
                    holder.mapImage.setImageBitmap(bm);
                    // Selected maps show the selection mark; unselected ones hide it only while
                    // overlayHidden is false.
                    if (clickedMap.isSelected()) {
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if(overlayHidden == false) {
                            holder.selectedIcon.setVisibility(View.GONE);
                        }
                    }
                }
                else
                    System.out.println("-------mapImage == null for " + holder.nameText);
                if (holder.selectCheckBox != null) {
                    holder.selectCheckBox.setChecked(clickedMap.isSelected());
                    // Check boxes appear only in map-manager mode and only for maps that aren't
                    // hidden; the extra container takes the same visibility.
                    if(AppState.INSTANCE.getActivity().isMapManagerActive() ==false) // show check boxes when map manager is active
                        holder.selectCheckBox.setVisibility(View.GONE);
                    else
                        holder.selectCheckBox.setVisibility(clickedMap.isHidden()?View.GONE:View.VISIBLE);
                    if(holder.checkContainerExtra!= null)
                        holder.checkContainerExtra.setVisibility( holder.selectCheckBox.getVisibility() );
                    holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Toggles the map's flag and recounts the title, then redraws every
                            // row so all check boxes and marks match.
                            updateMapSelection(clickedMap,!clickedMap.isSelected());
                            notifyDataSetChanged();
                        }
                    });
                }
                if(holder.typeIcon != null && (isFooter == false))
                {
                    // Survey maps get the survey icon, background and label, all others the
                    // planning ones; the background is hidden when the activity reports map types
                    // as not visible.
                    holder.typeIcon.setImageDrawable(AppState.INSTANCE.getActivity().getDrawable(clickedMap.isSurvey()? R.drawable.ic_map_survey_item_icon: R.drawable.ic_map_planning_item_icon));
                    if( holder.typeBackground!=null) {
                        holder.typeBackground.setBackground(AppState.INSTANCE.getActivity().getDrawable(clickedMap.isSurvey()?  R.drawable.map_list_type_survey_backgound : R.drawable.map_list_type_planning_backgound));
                        if(holder.typeText != null)
                            holder.typeText.setText(clickedMap.isSurvey()? "Survey" : "Planning");
                        if(! AppState.INSTANCE.getActivity().isMapTypeVisible())
                            holder.typeBackground.setVisibility(View.GONE);
                    }
                }
                final MapData mapRef = clickedMap;
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Goes to the activity's map list fragment rather than this adapter's
                        // listener, with firstOpen true; returning true consumes the long press.
                        AppState.INSTANCE.getActivity().getMapListFragment().onMapAction(mapRef,false, true);
                        return true;
                    }
                });
            }
        }
        // Header and map rows get the select listener; a header click is reported with isSelect
        // true.
        if(! isFooter)
            holder.itemView.setOnClickListener(new SelectClickListener(holder, this));
    }

    @Override
    public MapViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        parentView = parent;
        View view;
        // Compact mode uses map_item_footer_start for both header and footers; normal mode uses
        // map_item_footer_empty for the header and map_item_footer for footers.
        if (compactMode)
        {
            if (viewType == 0)
                view = LayoutInflater.from(context).inflate(R.layout.map_item_footer_start, parent, false);
            else if (viewType > getMapCount())
                view = LayoutInflater.from(context).inflate(R.layout.map_item_footer_start, parent, false);
            else
                view = LayoutInflater.from(context).inflate(R.layout.map_item_map_list_compact, parent, false);
        }
        else {
            if (viewType == 0)
                view = LayoutInflater.from(context).inflate(R.layout.map_item_footer_empty, parent, false);
            else if (viewType > getMapCount())
                view = LayoutInflater.from(context).inflate(R.layout.map_item_footer, parent, false);
            else view = LayoutInflater.from(context).inflate(R.layout.map_item_map_list, parent, false);
        }
        return new MapViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMapViewHolder((MapViewHolder) holder, position);
    }

    public void applyFilter() {
        reloadMapList("setFilterToMapList");

    }

    /**
     * true strips hidden maps from the reloaded list; the maps' selection flags play no part.
     */
    public void reloadMapsFiltered( boolean onlySelected) {
        loadMaps("setFilterToMapList", onlySelected);
    }

    /**
     * Only stores the flag, which affects holders created afterwards.
     */
    public void setCompactMode(boolean isCompactMode, String from) {
        this.compactMode = isCompactMode;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public void setListener(MapItemListener listener) {
        this.listener = listener;
    }

    /**
     * A null map only recounts. The count covers the whole list, hidden maps included. In
     * map-manager mode, 2 selected maps set the title "2 " plus the maps_selected text, and 0 sets
     * the maps_select_maps text. With a null list nothing happens, not even the flag change.
     */
    public void updateMapSelection(MapData map, boolean isSelected) {
        if (this.maps != null) {
            if(map != null)
                map.setSelected(isSelected);
            int selectedMaps = 0;
            for (int i = 0; i < maps.size(); i++) {
                if (((MapData) maps.get(i)).isSelected() == true)
                    selectedMaps++;
            }
                AppState s = AppState.INSTANCE;
                if (s.getActivity().isMapManagerActive() == true) {
                    if (selectedMaps > 0) {
                        s.getActivity().setActionBarTitle(selectedMaps + " " + s.getActivity().getResources().getText(R.string.maps_selected), false,"updateMapSelectedStatus count > 0");
                    } else {
                        s.getActivity().setActionBarTitle(String.valueOf(s.getActivity().getResources().getText(R.string.maps_select_maps)), false, "updateMapSelectedStatus count 0");
                    }
                    s.getActivity().refreshActionBar();
                }
            }
        }

    /**
     * Skipped while the map list is not visible. Finds an exact, case-sensitive name match and
     * rebuilds that map's levels from the .png files in its Maps folder; if the folder can't be
     * listed, the scan moves on.
     */
    public void refreshMapThumbnail(String mapNameFull, String from) {
        if (AppState.INSTANCE.getActivity().isMapListVisible() == false)
            return;

        String match = null;
        for (int i = 0; i < getMapCount(); i++) {
            match = ((MapData) maps.get(i)).getName();
            if (match.equals(mapNameFull)) {
                File[] curMapFolder = null;
                File folder = new File(AppPaths.rootPath + match + File.separator + "Maps");

                    curMapFolder = folder.listFiles();

                if (curMapFolder != null) {
                    ((MapData) maps.get(i)).getProject().clear();
                    MapProject project = ((MapData) maps.get(i)).getProject();
                    for (File mapFiles : curMapFolder) {
                        String fileName = mapFiles.getName();
                        int dotIndex = fileName.lastIndexOf(".");
                        // Extension from the last dot, compared ignoring case: "a.b.PNG" yields
                        // ".PNG" and counts, while a name with no dot yields "" and is skipped.
                        String sExtension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                        if (sExtension.equalsIgnoreCase(".png")) {
                            String seqNumber = FileNameUtils.getSequenceNumber(fileName);
                            // Each image's sequence number selects the map.json under the same
                            // map's Android folder.
                            String MapFullName = AppPaths.rootPath + match + File.separator + "Android" + File.separator + seqNumber + File.separator + "map.json";
                            File gen = new File(MapFullName);
                            // The first image initializes the cleared project's levels; each later
                            // one adds a level.
                            if (project.getLevelCount() == 0)
                                project.initLevels(gen);
                            else
                                project.addLevel(gen);
                        }

                    }

                    ((MapData) maps.get(i)).setProject(project, (MapData) maps.get(i),"updateMapThumbnail");
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public String getLabel() {
        return "MapAdapter";
    }

    private static class SelectClickListener extends BaseClickListener {

        SelectClickListener(MapViewHolder holder, MapAdapter adapter) {
            super(holder, adapter);
        }

        @Override
        public void onItemClick(MapAdapter adapter, MapData item, boolean isSelect) {
            adapter.listener.onMapAction(item, isSelect, false);
        }
    }

    /**
     * Holds the holder and adapter weakly so a view's click listener doesn't keep them alive; if
     * either has been collected, the click is ignored.
     */
    private abstract static class BaseClickListener implements View.OnClickListener {
        WeakReference holderRef;
        WeakReference adapterRef;

        BaseClickListener(MapViewHolder holder, MapAdapter adapter) {
            this.holderRef = new WeakReference(holder);
            this.adapterRef = new WeakReference(adapter);
        }

        public abstract void onItemClick(MapAdapter adapter, MapData item, boolean isSelect);

        @Override
        public void onClick(View view) {
            if(adapterRef!= null && holderRef != null)
            {
                MapAdapter mapAdapter = (MapAdapter)adapterRef.get();
                MapViewHolder holder = (MapViewHolder)holderRef.get();
                if (holder != null && mapAdapter != null) {
                    // Read at click time, not bind time. Header position 0 gives isSelect true and
                    // index 0, so a non-empty list reports its first map; position 3 reports
                    // maps.get(2) with isSelect false. RecyclerView's no-position value -1 fails
                    // the range check.
                    int position = holder.getAdapterPosition();
                    // position 0 is the header row
                    boolean isSelect = position == 0;
                    if (position > 0) {
                        --position;
                    }

                    // An empty list reports a null item, still only when a listener is set.
                    if (mapAdapter.maps.size() == 0) {
                        if (mapAdapter.listener != null) {
                            this.onItemClick(mapAdapter, null, isSelect);
                        }
                    } else if (position >= 0 && position < mapAdapter.maps.size()) {
                        MapData item = (MapData)mapAdapter.maps.get(position);
                        if (mapAdapter.listener != null) {
                            this.onItemClick(mapAdapter, item, isSelect);
                        }
                    }

                }
            }

        }
    }
}
