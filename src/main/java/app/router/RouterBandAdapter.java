/*
 * Shows and edits the per-band radio settings of the router being placed on the map. It is a
 * RecyclerView list with one row per scan result of that router, plus a final row that picks one
 * of two diagram label options. The router comes from the map view fragment's
 * getOrCreateNewRouter. When the model selected in the host RouterFragment differs from the
 * router's model, the old router is saved under the current scan session and its scan results are
 * rebuilt from the new model, one per supported band. Popup menus change a band row's text views,
 * and each menu's dismissal runs commitEdits, which builds a new scan result from those texts at
 * the row's adapter position. Row positions therefore match indexes in the router's scan result
 * list, and the host fragment is kept in a static field that the adapter, its listeners and its
 * holders all read.
 */
package app.router;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.database.WifiSecurityUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.GridSnap;
import com.lansatec.predictive.RouterData;
import com.lansatec.predictive.RouterInfo;
import com.lansatec.predictive.WallPlanDatabase;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import np.NPFog;

/**
 * Item count is the number of band rows plus one, and view type 1 marks the extra last row, so
 * every position below items.size() is a band row.
 */
public class RouterBandAdapter extends RouterAdapter {


    /**
     * Holds one WifiSetting per scan result of routerState, in the same order; commitEdits relies
     * on that order when it maps a row position to a scan result index.
     */
    private List items;
    /**
     * Static, so it is shared by every adapter instance and read directly by the static nested
     * holder and listener classes; constructing another adapter replaces it for all of them.
     */
    private static RouterFragment host;
    private int selectedPosition = -1;
    private int lastSelectedPosition = -1;
    /**
     * The router returned by getOrCreateNewRouter at construction; buildRouterEntries overwrites
     * its fields and scan results in place.
     */
    private RouterInfo routerState;
    private int bandFlagA;
    private int bandFlagB;
    private int bandFlagC;
    /**
     * True when the scan result's network name equals str exactly; throws if getNetworkName
     * returns null.
     */
    public static boolean matchesSsidAlt(String str, RouterInfo.ScanResult scanResult) {
        return scanResult.getNetworkName().equals(str);
    }
    /**
     * Same comparison as matchesSsidAlt; used by the 5 GHz lookup in buildRouterEntries.
     */
    public static boolean matchesSsid(String str, RouterInfo.ScanResult scanResult) {
        return scanResult.getNetworkName().equals(str);
    }

    /**
     * Same comparison again; used by the 6 GHz lookup in buildRouterEntries.
     */
    public static boolean matchesSsidBis(String str, RouterInfo.ScanResult scanResult) {
        return scanResult.getNetworkName().equals(str);
    }


    /**
     * host must be assigned before refreshItems, which reads host.getModel and the host channel
     * arrays; the three band flags are stored only after it runs.
     */
    RouterBandAdapter(RouterFragment parent, int bandFlagA, int bandFlagB, int bandFlagC) {

        host = parent;
        items = new ArrayList<WifiSetting>();
        routerState = AppState.INSTANCE.getActivity().getMapViewFragment().getOrCreateNewRouter();

        refreshItems();

        this.bandFlagA = bandFlagA;
        this.bandFlagB = bandFlagB;
        this.bandFlagC = bandFlagC;
    }

    /**
     * Resets routerState from the host's current model and adds one scan result for each band the
     * model defines, in the order 2.4, 5, 6 GHz, with band indexes 0, 1 and 2.
     */
    private void buildRouterEntries() {

        // Collects the entries added in this pass, so each later generateUniqueBssid call receives
        // the results built before it.
        ArrayList<RouterInfo.ScanResult> scanResults = new ArrayList<>();
        RouterData.Model model = host.getModel();
        MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();

        // Cleared first so the rebuilt list holds only the bands of the new model, starting at
        // index 0.
        routerState.getScanResults().clear();

        // The model name is stored in macAddress, and its Power and Id become the router's radius
        // and channel.
        routerState.macAddress  = model.Name;
        routerState.setRadius(model.Power);
        routerState.setModel(model);
        routerState.setChannel(model.Id);
        // A missing vendor gives an empty vendor name and an empty vendor BSSID, and that empty
        // BSSID is also the base passed to generateUniqueBssid.
        routerState.getModel().setVendor(host.getVendor() != null ? host.getVendor().Name : "");
        String vendorBssid = host.getVendor() != null ? host.getVendor().BSSID : "";
        routerState.getModel().setVendorBSSID(vendorBssid);
        // Strength 0 is what onBindViewHolder reads as the first diagram option, so a rebuilt
        // router starts on that option.
        routerState.setStrength(0);
        routerState.setDescription("");
        routerState.setSummary("");

        // The name is cleared only for a router whose rank is 0; otherwise the existing name
        // survives the rebuild.
        if (routerState.getRank() == 0)
            routerState.setName("");

        routerState.clearNeighbors();

        // pickSecurity chooses from the model's list with WPA2_PERSONAL as its second argument;
        // when it returns null the first listed type is used, so model.Security needs at least one
        // entry in that case.
        List<String> suports = Arrays.asList(model.Security);
        final String highest = WifiSecurityUtils.pickSecurity(suports, WifiSecurityUtils.SecurityType.WPA2_PERSONAL);
        String capablities = ((highest != null) ? highest : model.Security[0]);

        // Each band block runs only when the model defines that band, so a model with only a 5 GHz
        // band yields a single row with band index 1.
        if (model.Band.wiFiBand2 != null) {
            // The first entry of the host's 2.4 GHz channel list is passed both as the second and
            // as the last argument of addScanResult.
            int frequency = host.channels2Ghz[0];

            String[] modes = model.Band.wiFiBand2.Mode;
            // Prefers the highest standard among the band's modes and falls back to the first
            // listed mode when none is recognised.
            String mode =  WifiSecurityUtils.highestStandard(Arrays.asList(modes));
            if(mode==null)
              mode=model.Band.wiFiBand2.Mode[0];

            final String bssid = mapViewFragment.generateUniqueBssid(vendorBssid, scanResults);
            // Band index 0 and a 20 MHz width; the list shows this row with the model name
            // followed by ", 2.4 GHz".
            routerState.addScanResult(0L, frequency, mode, true, 0, bssid, model.Name + ", 2.4 GHz", capablities, routerState.radius, WiFiWidth.MHZ_20.name(), frequency);
            // Looks for a result whose network name equals the generated BSSID; only when one is
            // found is it added to scanResults for the next uniqueness check.
            Optional<RouterInfo.ScanResult> scanResultOldOptionalAlt = routerState.getScanResults().stream().filter(f -> matchesSsidAlt(bssid, f)).findFirst();
            RouterInfo.ScanResult scanResultOldAlt = scanResultOldOptionalAlt.orElse(null);

            if (scanResultOldAlt != null) {
                scanResults.add(scanResultOldAlt);
            }
        }

        // Same steps as the 2.4 GHz block, using the first 5 GHz channel and band index 1.
        if (model.Band.wiFiBand5 != null) {
            int frequency = host.channels5Ghz[0];
            String[] modes = model.Band.wiFiBand5.Mode;
            String mode = WifiSecurityUtils.highestStandard(Arrays.asList(modes));
            if(mode==null)
                 mode=model.Band.wiFiBand5.Mode[0];

            final String bssid2 = mapViewFragment.generateUniqueBssid(vendorBssid, scanResults);
            routerState.addScanResult(0L,
                    frequency,
                    mode,
                    true,
                    1,
                    bssid2,
                    model.Name + ", 5 GHz",
                    capablities,
                    routerState.radius,
                    WiFiWidth.MHZ_20.name(),
                    frequency);
            Optional<RouterInfo.ScanResult> scanResultOldOptional = routerState.getScanResults().stream().filter(f -> matchesSsid(bssid2,f)).findFirst();
            RouterInfo.ScanResult scanResultOld= scanResultOldOptional.orElse(null);
            if (scanResultOld!=null) {
                scanResults.add(scanResultOld);
            }
        }

        // Same steps for 6 GHz with band index 2.
        if (model.Band.wiFiBand6 != null) {
            // The 6 GHz block starts from the first entry of host.allChannels rather than a
            // band-specific list.
            int frequency = host.allChannels[0];
           String mode = WifiSecurityUtils.highestStandard(Arrays.asList(model.Band.wiFiBand6.Mode));
            if(mode==null)
                mode=model.Band.wiFiBand6.Mode[0];

            final String bssid2 = mapViewFragment.generateUniqueBssid(vendorBssid, scanResults);
            routerState.addScanResult(0L, frequency, mode, true, 2, bssid2, model.Name + ", 6 GHz", capablities, routerState.radius, WiFiWidth.MHZ_20.name(), frequency);
            Optional<RouterInfo.ScanResult> scanResultOldOptional6 = routerState.getScanResults().stream().filter(f -> matchesSsidBis(bssid2,f)).findFirst();
            RouterInfo.ScanResult scanResultOld6= scanResultOldOptional6.orElse(null);
            if (scanResultOld6!=null) {
                scanResults.add(scanResultOld6);
            }
        }

    }

    /**
     * Does nothing when the host has no model, so items keep their previous contents.
     */
    private void refreshItems() {

        if (host.getModel() != null) {
            // Rebuilds only when the router has no model yet or its model Id differs from the
            // host's, so rebinding with the same model keeps any edits already committed.
            if (routerState.getModel() == null || host.getModel().Id != routerState.getModel().Id) {
                // Only a switch from one model to another saves the previous router, and only
                // while a scan session exists; the first assignment of a model saves nothing.
                if (routerState.getModel() != null && host.getModel().Id != routerState.getModel().Id) {
                    Map m = AppState.INSTANCE.getActivity().getMapViewFragment().getScanSession();
                    if (m != null)
                        new WallPlanDatabase(AppState.INSTANCE.getActivity()).saveRouter(routerState, m.getId());
                }

                // Rebuilding happens after the save, so the stored router still has the old
                // model's settings.
                buildRouterEntries();

                // Marks the host busy after the router changes.
                host.setBusy(true);
            }

            // The list is rebuilt from the router's current scan results on every call with a
            // model, whether or not a rebuild happened.
            items.clear();
            for (RouterInfo.ScanResult s : routerState.getScanResults()) {
                WifiSetting item5 = new WifiSetting(s);
                items.add(item5);
            }
        }
    }

    /**
     * Click actions a row can raise; ItemClickListener and handleAction compare the constants
     * themselves, and the numeric code is stored but not read in this class.
     */
    enum ItemAction {
        SWITCH_BAND(0),
        NUM_CHANNEL(1),
        SSID(2),
        MODE(3),
        SECURITY(4),
        DIAGRAM(5),
        CHANNEL_WIDTH(6),
        SIDEBAND(7);

        private final int code;

        ItemAction(int code) {
            this.code = code;
        }
    }

    /**
     * Common supertype that lets ItemClickListener hold either row type.
     */
    private abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Listener attached to row views; it holds the holder and the adapter through weak references,
     * so the views do not keep either of them reachable.
     */
    private static class ItemClickListener implements View.OnClickListener {
        WeakReference holderRef;
        WeakReference adapterRef;
        ItemAction action;

        ItemClickListener(RecyclerView.ViewHolder holder, RouterBandAdapter bandAdapter, ItemAction action) {

            // The cast fails at construction if the holder is not one of this adapter's holder
            // types.
            this.holderRef = new WeakReference((RouterBandAdapter.BaseViewHolder) holder);
            this.adapterRef = new WeakReference(bandAdapter);
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            RouterBandAdapter.BaseViewHolder holder = (RouterBandAdapter.BaseViewHolder)this.holderRef.get();
            RouterBandAdapter adapter = (RouterBandAdapter)this.adapterRef.get();
            // If either the holder or the adapter has been collected, the click is ignored.
            if (holder != null && adapter != null) {
                // The position is read at click time rather than bind time, so the action applies
                // to whatever item the row currently shows.
                int position = holder.getAdapterPosition();
                if (holder instanceof RouterBandAdapter.RouterBandViewHolder) {
                    RouterBandAdapter.RouterBandViewHolder holder1 = (RouterBandAdapter.RouterBandViewHolder)holder;
                    if (adapter.getItem3(position) != null) {
                        // The band switch flips the item's hidden flag, which onBindViewHolder
                        // shows as the switch's checked state, repaints the row to match, and
                        // commits the change.
                        if (this.action == RouterBandAdapter.ItemAction.SWITCH_BAND) {
                            adapter.getItem3(position).hidden = !adapter.getItem3(position).hidden;
                            holder1.setHighlight((adapter.getItem3(position)).hidden);
                            holder1.handleAction(v, this.action);
                            RouterBandAdapter.host.setBusy(true);
                        }
                        else if ((adapter.getItem3(position)).hidden) {
                            // Every other action on a band row runs only while its hidden flag is
                            // true, so the menus open only when the row's switch is on.
                            holder1.handleAction(v, this.action);
                            RouterBandAdapter.host.setBusy(true);
                        }
                    }
                } else if (holder instanceof RouterBandAdapter.DiagramViewHolder) {
                    // The last row reacts only to the DIAGRAM action.
                    RouterBandAdapter.DiagramViewHolder holder2 = (RouterBandAdapter.DiagramViewHolder)holder;
                    if (this.action == RouterBandAdapter.ItemAction.DIAGRAM) {
                        holder2.showOptionsMenu(v, this.action);
                        RouterBandAdapter.host.setBusy(true);
                    }
                }
            }
        }
    }

    // PopupMenu hides item icons by default; enable them on its internal helper via reflection.
    public static void forceShowMenuIcons(PopupMenu popup) {
        // Any failure during the reflection, including a missing field or method, is swallowed,
        // and the popup then simply shows without icons.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            int count = fields.length;

            for(int index = 0; index < count; ++index) {
                Field field = fields[index];
                // Only the first declared field of the PopupMenu class named mPopup is used, and
                // the loop stops there.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object popupHelper = field.get(popup);
                    // getMethod finds only a public setForceShowIcon(boolean) on the helper's
                    // class or its supertypes.
                    Class helperClass = Class.forName(popupHelper.getClass().getName());
                    helperClass.getMethod("setForceShowIcon", Boolean.TYPE).invoke(popupHelper, true);
                    break;
                }
            }
        } catch (Throwable ignored) {
        }

    }


    @Override
  public void onValue(String val) {
    // After clearing, getItemCount returns 1, so only the diagram row remains.
    items.clear();
    notifyDataSetChanged();
  }


    @Override
    public int getItemCount() {

        // The extra 1 is the diagram row; 0 is returned only when items is null.
        if (items == null)
            return 0;
        else
            return items.size() + 1;

    }


    @Override
    public int getItemViewType(int position) {

        // Position items.size() is the last row and gets type 1, the diagram; onCreateViewHolder
        // inflates the diagram layout for any type other than 0.
        if (items.size() == position)
            return 1;
        else
            return 0;

    }


    /**
     * Casts the stored element; a position outside 0 to items.size() - 1 throws
     * IndexOutOfBoundsException.
     */
    public WifiSetting getItem3(int pos) {
        return (WifiSetting) items.get(pos);
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

    // Band rows take their values from items; the diagram row takes its value from routerState.
    if (holder instanceof RouterBandViewHolder) {

      WifiSetting item = (WifiSetting)this.items.get(position);

      MiscUtils.getOrientation();
      RouterBandAdapter.RouterBandViewHolder holder1 = (RouterBandAdapter.RouterBandViewHolder)holder;
      // The views are filled crosswise: modeText gets getSsid, bandwidthText gets getBssid,
      // channelText gets getSignal as the primary channel, and sidebandChannelText gets
      // getBandwidth as the width; the menus and commitEdits read them back with those meanings.
      holder1.ssidText.setText(item.getTitle());
      holder1.enabledSwitch.setChecked(item.hidden);
      holder1.setHighlight(item.hidden);
      holder1.bandType = item.getType();
      holder1.modeText.setText(item.getSsid());
        holder1.bandwidthText.setText(item.getBssid());
      holder1.channelText.setText(item.getSignal());
      holder1.sidebandChannelText.setText(item.getBandwidth());

      // The sideband rows are shown only for band 0 with width "40".
      holder1.setSidebandVisible(ItemAction.SIDEBAND, item.getType()==0 && "40".equals(item.getBandwidth()));

      // The sideband label is set only for band 0; rows of the other bands are left as they are.
      if(item.getType()==0) {
          if("40".equals(item.getBandwidth())) {
              // The channel text must be an integer, or parseInt throws while binding.
              int ch = Integer.parseInt(item.getSignal());
              // Channels 5 to 7 can take either sideband, decided by getChannel: primary 6 with
              // getChannel 4 shows Lower, and with getChannel 8 shows Upper.
              if (ch == 5 || ch == 6 || ch == 7) {
                  if (item.getChannel() < ch)
                    holder1.sidebandText.setText("Lower");
                  else
                    holder1.sidebandText.setText("Upper");
              } else {
                // Below 5 only Lower fits and above 7 only Upper, the same rule showSidebandMenu
                // and updateSidebandText apply.
                if (ch < 5)
                  holder1.sidebandText.setText("Lower");
                 else
                  holder1.sidebandText.setText("Upper");

              }
          } else {
              // A 2.4 GHz row at any width other than 40 shows Upper.
              holder1.sidebandText.setText("Upper");

          }
      }

      // The key is shown without brackets, and commitEdits wraps the text again with wrapBrackets
      // before storing it.
      holder1.securityText.setText(host.stripBrackets(item.getKey()));

        // Fresh listeners are set on each bind, each holding this holder, this adapter and one
        // action.
        holder1.enabledSwitch.setOnClickListener(new RouterBandAdapter.ItemClickListener(holder, this, RouterBandAdapter.ItemAction.SWITCH_BAND));
        holder1.ssidRow.setOnClickListener(new RouterBandAdapter.ItemClickListener(holder, this, RouterBandAdapter.ItemAction.SSID));
        holder1.modeRow.setOnClickListener(new RouterBandAdapter.ItemClickListener(holder, this, RouterBandAdapter.ItemAction.MODE));
        holder1.channelRow.setOnClickListener(new RouterBandAdapter.ItemClickListener(holder, this, RouterBandAdapter.ItemAction.NUM_CHANNEL));
        holder1.securityRow.setOnClickListener(new RouterBandAdapter.ItemClickListener(holder, this, RouterBandAdapter.ItemAction.SECURITY));
        holder1.sidebandRow.setOnClickListener(new RouterBandAdapter.ItemClickListener(holder, this, RouterBandAdapter.ItemAction.SIDEBAND));
        holder1.widthRow.setOnClickListener(new RouterBandAdapter.ItemClickListener(holder, this, RouterBandAdapter.ItemAction.CHANNEL_WIDTH));

    }
    else if (holder instanceof RouterBandAdapter.DiagramViewHolder)
    {
      // Strength 0 shows the first option and any other value shows the second, which mirrors
      // DiagramViewHolder.commitChoice writing 0 or 1.
      String[] options = {(String) AppState.INSTANCE.getActivity().getResources().getText(R.string.letters_option), (String)  AppState.INSTANCE.getActivity().getResources().getText(R.string.numbers_option)};
      String popupString;
      if (routerState.getStrength() == 0)
        popupString = options[0];
      else
        popupString = options[1];

      RouterBandAdapter.DiagramViewHolder holder2 = (RouterBandAdapter.DiagramViewHolder)holder;
      holder2.valueText.setText(popupString);
      holder2.row.setOnClickListener(new RouterBandAdapter.ItemClickListener(holder, this, RouterBandAdapter.ItemAction.DIAGRAM));
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = null;
    Context context = parent.getContext();
    // Type 0 from getItemViewType is a band row; every other type gets the diagram row.
    if (viewType == 0) {
      inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.item_router_settings, parent, false);
      return new RouterBandAdapter.RouterBandViewHolder(view, context);
    } else {
      inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.item_router_diagram, parent, false);
      return new RouterBandAdapter.DiagramViewHolder(view, context);
    }
  }


    /**
     * A band row whose text views hold the working values; popup menus edit those texts, and
     * commitEdits writes them into the router.
     */
    static class RouterBandViewHolder extends RouterBandAdapter.BaseViewHolder {


        /**
         * The label and icon fields are recoloured by setHighlight, and iconB to iconF anchor the
         * popups that handleAction opens.
         */
        LinearLayout widthRow;
        LinearLayout sidebandRowA;
        LinearLayout sidebandRowB;
        LinearLayout sidebandRow;
        TextView bandwidthText;
        TextView sidebandChannelText;
        TextView securityText;
        TextView labelA;
        TextView labelB;
        TextView labelC;
        TextView labelD;
        TextView labelE;
        TextView labelF;
        TextView ssidText;
        ImageView iconA;
        ImageView iconB;
        ImageView iconC;
        ImageView iconD;
        ImageView iconE;
        ImageView iconF;
        Switch enabledSwitch;
        TextView modeText;
        TextView channelText;
        TextView sidebandText;
        Context context;
        /**
         * The bound item's band index; the code treats 0, 1 and 2 as 2.4, 5 and 6 GHz, as in the
         * SSID prompt in handleAction.
         */
        byte bandType;
        LinearLayout securityRow;
        LinearLayout ssidRow;
        LinearLayout modeRow;
        LinearLayout channelRow;
        CardView card;

        /**
         * Despite its name, returns the channel widths allowed for the band and the current
         * primary channel; both text views must hold integers, or parseInt throws.
         */
        private int[] getChannelChoices() {
            int[] widthChoices = host.widths2Ghz;
            switch (bandType) {
                case 0:
                    widthChoices = host.widths2Ghz;
                    break;
                case 1:
                    widthChoices = host.widths5Ghz;
                    break;
                case 2:
                    widthChoices = host.widthOptions;
                    break;
            }
              // The width text is parsed here but not used by this method.
              int prim = Integer.parseInt(channelText.getText().toString());
              int sidebandChannel = Integer.parseInt(sidebandChannelText.getText().toString());
              // Channel 14 on 2.4 GHz allows only the first entry of widths2Ghz.
              if (bandType == 0 && prim == 14) {
                  widthChoices = new int[]{host.widths2Ghz[0]};
              }
              // Channels 132 to 144 on 5 GHz drop 160; for example, with widths2Ghz-style list
              // {20, 40, 80, 160} on 5 GHz, primary 136 gives {20, 40, 80}.
              if (bandType == 1 && (prim == 132 || prim == 136 || prim == 140 || prim == 144)) {
                  int[] selectableWidths = new int[host.widths5Ghz.length];
                  int itCnt = selectableWidths.length;
                  for (int z = 0; z < host.widths5Ghz.length; z++)
                      if (host.widths5Ghz[z] == 160)
                          itCnt--;

                  selectableWidths = new int[itCnt];
                  for (int z = 0; z < host.widths5Ghz.length; z++)
                      if (host.widths5Ghz[z] != 160)
                          selectableWidths[z] = host.widths5Ghz[z];

                  widthChoices = selectableWidths;
              }

              // On 6 GHz, channels 225 and 229 drop 80 and 160.
              if (bandType == 2) {
                  if (prim == 225 || prim == 229) {
                      int[] selectableWidths = new int[host.widthOptions.length];
                      int itCnt = selectableWidths.length;
                      for (int z = 0; z < host.widthOptions.length; z++)
                          if (host.widthOptions[z] == 80 || host.widthOptions[z] == 160)
                              itCnt--;

                      selectableWidths = new int[itCnt];
                      for (int z = 0; z < host.widthOptions.length; z++)
                          if (host.widthOptions[z] != 80 && host.widthOptions[z] != 160)
                              selectableWidths[z] = host.widthOptions[z];

                      widthChoices = selectableWidths;
                  } else if (prim == 233) {
                      // Channel 233 on 6 GHz drops 40, 80 and 160.
                      int[] selectableWidths = new int[host.widthOptions.length];
                      int itCnt = selectableWidths.length;
                      for (int z = 0; z < host.widthOptions.length; z++)
                          if (host.widthOptions[z] == 40 || host.widthOptions[z] == 80 || host.widthOptions[z] == 160)
                              itCnt--;

                      selectableWidths = new int[itCnt];
                      for (int z = 0; z < host.widthOptions.length; z++)
                          if (host.widthOptions[z] != 40 && host.widthOptions[z] != 80 && host.widthOptions[z] != 160)
                              selectableWidths[z] = host.widthOptions[z];

                      widthChoices = selectableWidths;
                  }
              }
              // This may be the host's own array, which showWidthMenu and applyEdgeChannel then
              // use directly.
              return widthChoices;
        }

        /**
         * Replaces the router's scan result at this row's position with one built from the row's
         * texts; it does nothing when there is no map view fragment or router, or when the
         * position has no scan result.
         */
        private void commitEdits() {

            String[] options = new String[]{"Lower", "Upper"};
            boolean lowerP = false;
            MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
            // The router is fetched again from the map view fragment instead of using the
            // adapter's routerState.
            if (mapViewFragment == null) return;
            int pos = getAdapterPosition();
            RouterInfo myRouter = mapViewFragment.getOrCreateNewRouter();

            if (myRouter == null) return;

            // The loop only finds the index equal to the adapter position; at most one result is
            // replaced.
            for (int i = 0; i < myRouter.getScanResults().size(); i++) {

                if (i == pos) {

                    RouterInfo.ScanResult res = myRouter.getScanResults().get(i);

                    // If either text is not an integer, both values fall back: the primary channel
                    // to the stored channel number and the width to 20.
                    int prim = 0, sec = 20;
                    try {
                        prim = Integer.parseInt(channelText.getText().toString());
                        sec = Integer.parseInt(sidebandChannelText.getText().toString());
                    } catch (NumberFormatException nfe) {
                        prim = res.getChannelNumber();
                        sec = 20;
                    }

                    String channelWidth = WiFiWidth.MHZ_20.name();

                    // The width string is the WiFiWidth constant whose width equals sec; a
                    // width with no matching constant stays MHZ_20.
                    for (WiFiWidth v : WiFiWidth.values()) {
                        if (sec == v.getFrequencyWidth()) {
                            channelWidth = v.name();
                            break;
                        }
                    }

                    // Only a 2.4 GHz row at 40 MHz reads the sideband; lowerP is true when the
                    // label is "Lower", and false in every other case.
                    if (bandType == 0 && sec == 40)
                        lowerP = options[0].equals(sidebandText.getText().toString()) ? true : false;

                    // The last constructor argument is computed by GridSnap from the band, primary
                    // channel, width and sideband flag.
                    int doubledUpChannel = GridSnap.snapToGrid(bandType, prim, sec, lowerP);


                    // The timestamp and signal level are kept from the old result; the channel,
                    // the bandwidthText value, the switch state and the width come from the row.
                    RouterInfo.ScanResult result = new RouterInfo.ScanResult(
                            res.getTimestamp(),
                            prim,
                            bandwidthText.getText().toString(),
                            enabledSwitch.isChecked(),
                            res.getSignalLevel(),
                            channelWidth,
                            doubledUpChannel);

                    // The network name is carried over unchanged, while the encryption is taken
                    // from modeText, which onBindViewHolder filled from getSsid.
                    result.setBandIndex(bandType);
                    result.setEncryption(modeText.getText().toString());
                    result.setNetworkName(res.getNetworkName());
                    // Re-adds the brackets that the displayed security text had removed.
                    result.setCapabilities(host.wrapBrackets(securityText.getText().toString()));

                    // Replaces the element in place, so the list's size and order are unchanged.
                    myRouter.getScanResults().set(i, result);
                }
            }
        }


        /**
         * Offers the channels of the row's band, taken from the model or, when the model lists
         * none, from the host's channel array for that band.
         */
        private void showChannelMenu(View v) {
            PopupMenu popup = new PopupMenu(context, v);
            int items[] = null;
            RouterData.Model model = host.getModel();

            // The model must define the row's band, since its Channel array is read directly.
            if (bandType == 0) {

                items = model.Band.wiFiBand2.Channel;
                if (items==null || items.length == 0)
                    items = host.channels2Ghz;
            }

            else if (bandType == 1) {

                items = model.Band.wiFiBand5.Channel;
                if (items==null || items.length == 0)
                    items = host.channels5Ghz;
            }
            else if (bandType == 2) {

                items = model.Band.wiFiBand6.Channel;
                if (items==null || items.length == 0)
                    items = host.allChannels;
            }

            // Without any channel list there is no menu.
            if (items == null)
                return;

            MenuItem[] menuItems = new MenuItem[items.length];

            // Arrays.sort sorts the model's or the host's array in place, which binarySearch
            // requires.
            Arrays.sort(items);
            int currentValue = Integer.parseInt(channelText.getText().toString());

            // The menu opens only when the current channel is in the list; a channel missing from
            // it gives a negative index and no popup.
            int index = Arrays.binarySearch(items, currentValue);

            if (index < 0) return;

            // Item ids equal their indexes, so getItem(id) in the click listener returns the
            // clicked entry.
            for (int i = 0; i < items.length; i++) {
                menuItems[i] = popup.getMenu().add(Menu.NONE, i, i, String.valueOf(items[i]));
                menuItems[i].setIcon(R.drawable.ic_circle_frame);
            }

            // Marks the current channel.
            menuItems[index].setIcon(R.drawable.ic_circle_frame_selected);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Copies the chosen channel into channelText; nothing is stored until the
                    // popup is dismissed.
                    int mItemId = item.getItemId();
                    channelText.setText(popup.getMenu().getItem(mItemId).toString());
                    return true;
                }
            });

            // Dismissal runs on every close, including closes without a choice, so commitEdits
            // always runs.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {

                    // Order matters: the width is first brought to one allowed on the new channel,
                    // then the sideband row and its label follow, and commitEdits stores the
                    // adjusted values.
                    applyEdgeChannel();
                    setSidebandVisible(ItemAction.SIDEBAND, (bandType==0 && "40".equals(sidebandChannelText.getText().toString())));
                    updateSidebandText();
                    commitEdits();
                }
            });

            // forceShowMenuIcons already swallows its own failures.
            try {
                forceShowMenuIcons(popup);
            } catch (Exception e) {
            }

            popup.show();
        }

        /**
         * Offers the widths that getChannelChoices allows for the current band and primary
         * channel.
         */
        private void showWidthMenu(View v) {

            PopupMenu popup = new PopupMenu(context, v);
            // The choices are already filtered by the current channel, so this dismissal does not
            // call applyEdgeChannel.
            int[] items = getChannelChoices();

            if (items == null)
                return;

            MenuItem[] menuItems = new MenuItem[items.length];

            Arrays.sort(items);
            // The current width must be one of the choices; otherwise binarySearch returns a
            // negative index and no menu opens.
            int currentValue = Integer.parseInt(sidebandChannelText.getText().toString());
            int index = Arrays.binarySearch(items, currentValue);
            // This sorting and searching follow the same rules as in showChannelMenu.
            if (index<0) return;

            for (int i = 0; i < items.length; i++) {

                menuItems[i] = popup.getMenu().add(Menu.NONE, i, i, String.valueOf(items[i]));
                menuItems[i].setIcon(R.drawable.ic_circle_frame);
            }
            menuItems[index].setIcon(R.drawable.ic_circle_frame_selected);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    int mItemId = item.getItemId();
                    sidebandChannelText.setText(popup.getMenu().getItem(mItemId).toString());
                    return true;
                }
            });

            // Shows or hides the sideband rows for the new width, corrects the label at edge
            // channels, then commits.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    setSidebandVisible(ItemAction.SIDEBAND, ( bandType==0 && "40".equals(sidebandChannelText.getText().toString())));
                    updateSidebandText();
                    commitEdits();
                }
            });

            try {
                forceShowMenuIcons(popup);
            } catch (Exception e) {
            }

            popup.show();
        }

        /**
         * A multi-choice menu of the band's modes; a numeric shortcut of '1' marks an item as
         * chosen.
         */
        private void showModeMenu(View v) {
            PopupMenu popup = new PopupMenu(context, v);

            String[] items;
            RouterData.Model model = host.getModel();

            // Any band index other than 0 or 1 reads the 6 GHz modes.
            if (bandType == 0)
                items = model.Band.wiFiBand2.Mode;
            else  if(bandType == 1)
                items = model.Band.wiFiBand5.Mode;
            else items = model.Band.wiFiBand6.Mode;

            // indexesOfSplit gives the indexes of the modes named in bandwidthText, and those are
            // marked first; indexes beyond the list are skipped.
            int[] indexes = host.indexesOfSplit(items, bandwidthText.getText().toString());
            if (items == null)
                return;

            MenuItem[] menuItems = new MenuItem[items.length];

            for (int i = 0; i < items.length; i++) {
                menuItems[i] = popup.getMenu().add(Menu.NONE, i, i, items[i]);
                menuItems[i].setIcon(R.drawable.ic_circle_frame);

            }

            for (int i : indexes) {
                if (items.length > i) {
                    menuItems[i].setIcon(R.drawable.ic_circle_frame_selected);
                    menuItems[i].setNumericShortcut('1');
                }
            }

            // Marks an unmarked item; unmarks a marked one only while more than one is marked, so
            // at least one mode always stays chosen, and with two marked, clicking one leaves one.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Counts the marked items before the toggle so the last one is never cleared.
                    int counter = 0;
                    for (int i = 0; i < menuItems.length; i++) {
                        if (menuItems[i].getNumericShortcut() == '1')
                            counter++;
                    }
                    if (item.getNumericShortcut() == '1') {
                        if (counter > 1)
                            item.setNumericShortcut('0');
                    } else
                        item.setNumericShortcut('1');

                    return true;
                }
            });

            // Only a non-empty menu updates the text; marked items become 1s in counter, and
            // buildMenuLabel turns them into the new bandwidthText before commitEdits.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {

                    if (popup.getMenu().size() > 0) {
                        int[] counter = new int[menuItems.length];

                        for (int i = 0; i < menuItems.length; i++) {
                            if (menuItems[i].getNumericShortcut() == '1')
                                counter[i] = 1;
                        }

                        bandwidthText.setText(host.buildMenuLabel(popup, counter));
                        commitEdits();
                    }
                }
            });

            try {
                forceShowMenuIcons(popup);
            } catch (Exception e) {
            }

            popup.show();
        }

        /**
         * Single-choice menu of the model's security types; the displayed text is compared without
         * brackets.
         */
        private void showSecurityMenu(View v) {
            PopupMenu popup = new PopupMenu(context, v);

            RouterData.Model model = host.getModel();

            String[] items = model.Security;
            String selectedItem =  host.stripBrackets(securityText.getText().toString());
            // A security text that is not in the model's list gives -1, and the first entry is
            // then marked.
            int index = Arrays.asList(model.Security).indexOf(selectedItem);
            if (items == null)
                return;
            if (items.length==0)
                return;

            MenuItem[] menuItems = new MenuItem[items.length];
            for (int i = 0; i < items.length; i++) {
                menuItems[i] = popup.getMenu().add(Menu.NONE, i, i, items[i]);
                menuItems[i].setIcon(R.drawable.ic_circle_frame);
            }
            // Falls back to the first entry, so some item is always marked.
            if (index > items.length-1 || index == -1)
                index = 0;

            menuItems[index].setIcon(R.drawable.ic_circle_frame_selected);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    int mItemId = item.getItemId();
                    // Stores the choice without brackets, like onBindViewHolder does.
                    securityText.setText(host.stripBrackets(popup.getMenu().getItem(mItemId).toString()));
                    return true;
                }
            });

            // Commits on every close, even without a new choice.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    commitEdits();
                }
            });

            try {
                forceShowMenuIcons(popup);
            } catch (Exception e) {
            }

            popup.show();
        }

        private void showSidebandMenu(View v) {
            // Default offer for every band; only 2.4 GHz at 40 MHz narrows it.
            PopupMenu popup = new PopupMenu(context, v);
            String[] items =  new String[]{"Upper", "Lower"};
            // On 2.4 GHz with a 40 MHz width, edge channels allow only one sideband
            if (bandType==0) {
                int prim = Integer.parseInt(channelText.getText().toString());
                if ("40".equals(sidebandChannelText.getText().toString())) {
                    if (prim < 5)
                        items = new String[]{"Lower"};
                    else if (prim > 7)
                        items = new String[]{"Upper"};
                }
            }

            // A label not in the offered list marks the first entry; for example, with primary 3
            // at 40 MHz only Lower is offered and is marked.
            String selectedItem = sidebandText.getText().toString();
            int index = Arrays.asList(items).indexOf(selectedItem);

            if (items.length==0)
                return;

            MenuItem[] menuItems = new MenuItem[items.length];
            for (int i = 0; i < items.length; i++) {
                menuItems[i] = popup.getMenu().add(Menu.NONE, i, i, items[i]);
                menuItems[i].setIcon(R.drawable.ic_circle_frame);
            }
            // Keeps the marked index within the list.
            if (index > items.length-1 || index == -1)
                index = 0;

            menuItems[index].setIcon(R.drawable.ic_circle_frame_selected);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    int mItemId = item.getItemId();
                    sidebandText.setText(popup.getMenu().getItem(mItemId).toString());
                    return true;
                }
            });

            // Commits on every close, so the sideband text is always stored.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    commitEdits();
                }
            });

            try {
                forceShowMenuIcons(popup);
            } catch (Exception e) {
            }

            popup.show();
        }

        /**
         * After a channel change, moves the width to the last allowed choice when the old width
         * may not fit the new channel, and returns true when one of those cases applied.
         */
        private boolean applyEdgeChannel() {
            int prim = Integer.parseInt(channelText.getText().toString());
            int sidebandChannel = Integer.parseInt(sidebandChannelText.getText().toString());
            int[] widthChoices = getChannelChoices();
            if (widthChoices==null) return false;
            int lastIndex = widthChoices.length - 1;
            if (lastIndex < 0) return false;

            // Channel 14 at 40 MHz on 2.4 GHz falls back to the single width getChannelChoices
            // allows there.
            if (bandType == 0 && prim == 14 && sidebandChannel == 40) {
                sidebandChannelText.setText(String.valueOf(widthChoices[lastIndex]));
                return true;
            }
            // A 5 GHz row at 160 returns true, but its width changes only on channels 132 to 144;
            // for example, channel 136 with choices {20, 40, 80} becomes 80.
            if (bandType==1 && sidebandChannel==160) {
                if (prim == 132 || prim == 136 || prim == 140 || prim== 144)
                    sidebandChannelText.setText(String.valueOf(widthChoices[lastIndex]));
                return true;
            }
            // On 6 GHz, channels 225, 229 and 233 with width 40, 80 or 160 take the largest
            // remaining width.
            if (bandType==2 && (sidebandChannel==40 || sidebandChannel==80 || sidebandChannel==160) && (prim==225 || prim==229 || prim==233)) {
                sidebandChannelText.setText(String.valueOf(widthChoices[lastIndex]));
                return true;
            }
            // Every other combination leaves the width unchanged.
            return false;
        }

        /**
         * Turns a row action into a popup anchored on that row's icon, or into a commit for the
         * switch.
         */
        public void handleAction(View v, ItemAction action) {
            // SSID opens the text editing fragment, prefilled with modeText, and uses a prompt
            // that names the band.
            if (action == ItemAction.SSID) {
                String msg;
                if (bandType==0) msg = context.getResources().getString(R.string.string_ssid, "2.4");
                else if (bandType==1) msg = context.getResources().getString(R.string.string_ssid, "5");
                else msg = context.getResources().getString(R.string.string_ssid, "6");
                AppState.INSTANCE.getActivity().showEditTextFragment("9", msg, modeText.getText().toString(), null, "predictiveRoutersAliasFragment");
                // Records this row's position in RouterFragment.editPosition when the edit
                // fragment opens.
                RouterFragment.editPosition = this.getAdapterPosition();
            }
            if (action == ItemAction.MODE)
                this.showModeMenu(this.iconB);

            else if (action == ItemAction.NUM_CHANNEL)
                this.showChannelMenu(this.iconC);

            else if (action == ItemAction.SECURITY)
                this.showSecurityMenu(this.iconD);

            else if (action == ItemAction.CHANNEL_WIDTH)
                this.showWidthMenu(this.iconE);


            else if (action == ItemAction.SIDEBAND)
                this.showSidebandMenu(this.iconF);

            else if (action == ItemAction.SWITCH_BAND) {
                // The switch state has already been flipped by the listener, so commitEdits stores
                // the new enabled flag.
                this.commitEdits();
            }
        }

        /**
         * True gives the theme's primary text colour and ic_diagram_edit; false gives a fixed
         * colour resource and ic_diagram_edit2.
         */
        public void setHighlight(boolean value) {

            int color;
            int icon;

            // ItemClickListener and onBindViewHolder both pass the item's hidden flag here.
            if (value) {
                color = MiscUtils.getThemeColor(android.R.attr.textColorPrimary);
                icon = R.drawable.ic_diagram_edit;
            } else {
                color = AppState.INSTANCE.getActivity().getColor(NPFog.d(2131102845));
                icon = R.drawable.ic_diagram_edit2;
            }

            // Each view is skipped when its lookup in the constructor returned null.
            if (this.labelA != null) labelA.setTextColor(color);
            if (this.labelB != null) labelB.setTextColor(color);
            if (this.labelC != null) labelC.setTextColor(color);
            if (this.labelD != null) labelD.setTextColor(color);
            if (this.labelE != null) labelE.setTextColor(color);
            if (this.labelF != null) labelF.setTextColor(color);

            if (this.iconA != null) iconA.setImageResource(icon);
            if (this.iconB != null) iconB.setImageResource(icon);
            if (this.iconC != null) iconC.setImageResource(icon);
            if (this.iconD != null) iconD.setImageResource(icon);
            if (this.iconE != null) iconE.setImageResource(icon);
            if (this.iconF != null) iconF.setImageResource(icon);
        }

        /**
         * Acts only for the SIDEBAND action and shows or hides both sideband rows together.
         */
        public void setSidebandVisible(ItemAction action, boolean value) {
            if (action == ItemAction.SIDEBAND) {
                sidebandRowA.setVisibility(value ? View.VISIBLE : View.GONE);
                sidebandRowB.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        }


       /**
        * Only a 2.4 GHz row at 40 MHz on an edge channel gets a forced label; channels 5 to 7 keep
        * whatever the user chose.
        */
       private void updateSidebandText() {
           if (bandType==0) {
               int ch = Integer.parseInt(channelText.getText().toString());
               // Width "40" with primary 3 gives Lower, and with primary 9 gives Upper.
               if ("40".equals(sidebandChannelText.getText().toString())) {
                   if (ch < 5) {
                       sidebandText.setText("Lower");
                       return;
                   } else if (ch > 7) {
                       sidebandText.setText("Upper");
                       return;
                   }
               }
           }
        }


        /**
         * Looks up every view once; the fields stay null for ids the inflated layout does not
         * contain.
         */
        public RouterBandViewHolder(View v, Context c) {
            super(v);
            this.context = c;
            card = v.findViewById(NPFog.d(2131299829));
            ssidText = v.findViewById(NPFog.d(2131300228));
            modeText = v.findViewById(NPFog.d(2131299528));
            channelText = v.findViewById(NPFog.d(2131300327));
            bandwidthText = v.findViewById(NPFog.d(2131299856));
            securityText = v.findViewById(NPFog.d(2131298508));
            sidebandChannelText = v.findViewById(NPFog.d(2131299370));
            sidebandText = v.findViewById(NPFog.d(2131298533));

            ssidRow = v.findViewById(NPFog.d(2131299973));
            modeRow = v.findViewById(NPFog.d(2131300095));
            channelRow = v.findViewById(NPFog.d(2131300083));
            securityRow = v.findViewById(NPFog.d(2131299972));
            widthRow = v.findViewById(NPFog.d(2131300092));
            sidebandRow = v.findViewById(NPFog.d(2131299988));
            enabledSwitch = v.findViewById(NPFog.d(2131298372));

            // Labels and icons recoloured by setHighlight.
            labelA = v.findViewById(NPFog.d(2131298304));
            labelB = v.findViewById(NPFog.d(2131298308));
            labelC = v.findViewById(NPFog.d(2131298430));
            labelD = v.findViewById(NPFog.d(2131298316));
            labelE = v.findViewById(NPFog.d(2131298426));
            labelF = v.findViewById(NPFog.d(2131298312));


            iconA = v.findViewById(NPFog.d(2131298462));
            iconB = v.findViewById(NPFog.d(2131299938));
            iconC = v.findViewById(NPFog.d(2131299931));
            iconD = v.findViewById(NPFog.d(2131299956));
            iconE = v.findViewById(NPFog.d(2131299930));
            iconF = v.findViewById(NPFog.d(2131299957));

            // sidebandRowA uses the same id as sidebandRow.
            sidebandRowA = this.itemView.findViewById(NPFog.d(2131299988));
            sidebandRowB = this.itemView.findViewById(NPFog.d(2131299979));


        }

    }


    /**
     * The last row, showing which of two resource strings is chosen and storing the choice as the
     * router's strength.
     */
    static class DiagramViewHolder extends RouterBandAdapter.BaseViewHolder {

        TextView valueText;

        Context context;

        CardView card;
        LinearLayout row;
        String[] options;
        /**
         * Index of the chosen option; it keeps its value between popups when the shown text
         * matches neither option.
         */
        int selectedIndex = 0;

        DiagramViewHolder(View v, Context c) {
            super(v);

            this.context = c;
            card = (CardView)v.findViewById(NPFog.d(2131299829));
            valueText = (TextView)v.findViewById(NPFog.d(2131300288));
            row = (LinearLayout)v.findViewById(NPFog.d(2131298368));
            // The field has no initializer, so options is always filled here.
            if (options == null)
                options = new String[] {(String) AppState.INSTANCE.getActivity().getResources().getText(R.string.letters_option), (String)  AppState.INSTANCE.getActivity().getResources().getText(R.string.numbers_option)};
        }

        /**
         * Stores 0 when the shown text equals the first option and 1 otherwise; nothing is stored
         * when there is no map view fragment.
         */
        private void commitChoice() {
            int value = 0;
            if (!options[0].equals(valueText.getText().toString()))
                value = 1;

            MapViewFragment m = AppState.INSTANCE.getActivity().getMapViewFragment();

            // Writes to the router from getOrCreateNewRouter, which onBindViewHolder reads back
            // through routerState.
            if (m != null) m.getOrCreateNewRouter().setStrength(value);
        }

        /**
         * selectedIndex lives on the holder and is set to the shown option when the menu opens.
         * Dismissing without a click therefore keeps the shown option.
         */
        public void showOptionsMenu(View view, RouterBandAdapter.ItemAction action) {
            PopupMenu popup = new PopupMenu(context, view);
            MenuItem[] menuItems = new MenuItem[options.length];

            for (int i = 0; i < options.length; i++) {
                menuItems[i] = popup.getMenu().add(Menu.NONE, i, i, options[i]);
                menuItems[i].setIcon(R.drawable.ic_circle_frame);
                // Every item starts with shortcut '0', and the shown option gets '1'; the click
                // listener tracks the choice by id instead.
                menuItems[i].setNumericShortcut('0');
            }

            // Text matching neither option leaves nothing marked and keeps the previous
            // selectedIndex.
            int counter0 = Arrays.asList(options).indexOf(valueText.getText().toString());
            if (counter0 != -1) {
                menuItems[counter0].setIcon(R.drawable.ic_circle_frame_selected);
                menuItems[counter0].setNumericShortcut('1');
                selectedIndex = counter0;
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Item ids equal option indexes.
                    selectedIndex = item.getItemId();
                    return true;
                }
            });

            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {

                    // Puts the option at selectedIndex into the row's text, then stores it.
                    if (popup.getMenu().size() > 0) {

                        for (int i = 0; i < options.length; ++i) {
                            if (selectedIndex == i)
                                valueText.setText(popup.getMenu().getItem(i).toString());
                        }

                        // Runs even when the choice did not change, rewriting the same strength.
                        commitChoice();
                    }
                }
            });

            try {
                forceShowMenuIcons(popup);
            } catch (Exception e) {
            }

            popup.show();
        }
    }

}
