/*
 * A RecyclerView adapter that shows one editable card per band of the router copy held by the map
 * view fragment, followed by one final card for the antenna diagram type. At construction it takes
 * that copy router and, if the fragment's model has a different Id, rebuilds the router's bands
 * from the model. It then wraps each band in an OptionDataTaskResult row. A click goes through
 * UniversalButtonClickListener to the holder's invokeMenu, which opens a popup or editor and
 * writes the chosen value into the card's text views. saveToCopyRouter then reads those views back
 * into a new Band placed at the same index in the copy router. Row order must therefore match the
 * order of the router's bands list.
 */
package com.lansatec.netspot.predictive_gui;

import android.content.Context;
import android.content.res.Configuration;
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.util.WiFiSecurityChecker;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.predictive.Router;
import com.lansatec.predictive.RouterData;
import com.lansatec.predictive.WiFiChannelCalculator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Row positions 0 to size-1 are band cards and the extra last position is the diagram card; the
 * selection fields below track which card is highlighted.
 */
public class OptionAdapter extends BaseAdapter<OptionAdapter.TrackViewHolder>  {

    private static final int VIEW_TYPE_OPTION   = 0;
    private static final int VIEW_TYPE_DIAGRAM  = 1;
    private List<RouterFast.OptionDataTaskResult> mResultList;
    private RecyclerView mRecyclerView;
    /**
     * Both selection indices hold RecyclerView.NO_POSITION when nothing is selected; the previous
     * one is remembered so its card can be redrawn once the selection moves.
     */
    private int mSelectedRouteIndex = RecyclerView.NO_POSITION;
    private int mPreviousSelectedRouteIndex = RecyclerView.NO_POSITION;
    private int mColorAccent, mColorWhite, mColorBlack;
    /**
     * These exact strings are written into the sideband view and later compared back in
     * saveToCopyRouter, so the shown text is the sideband state itself.
     */
    private static final String LOWER = "Lower";
    private static final String UPPER = "Upper";

    /**
     * Static so that the static nested holders and the click listener can reach the fragment; each
     * new adapter replaces the value for all of them.
     */
    private static RouterFragment mParentFragment;

    /**
     * The shared copy router from the map view fragment; every edit made through the cards lands
     * in this object.
     */
    private Router mRouter;
    private RouterData.JsonRouter mJsonRouter;

    OptionAdapter(RouterFragment fragment, int colorAccent, int colorWhite, int colorBlack) {
        mParentFragment = fragment;

        mResultList = new ArrayList<>();

        // mRouter must be set before readRouterParam, which reads and may rebuild it.
        mRouter = AppState.INSTANCE.getActivity().getMapViewFragment().getCopyRouter();
        readRouterParam();
        this.mColorAccent = colorAccent;
        this.mColorWhite = colorWhite;
        this.mColorBlack = colorBlack;

    }

    /**
     * Throws IndexOutOfBoundsException for the diagram position, which is one past the last band
     * row.
     */
    public RouterFast.OptionDataTaskResult getItem(int pos) {
        return mResultList.get(pos);
    }

    /**
     * Keeps the RecyclerView so updateSelectionColor can ask it for the item count and scroll it;
     * the selection methods need this to have run first.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /* ---------- Form workflow ------------- */

    public interface FormControlHandler {

        /**
         * Implemented by every holder through BaseHolder, so the click listener can drive any card
         * through these three calls without knowing its concrete type.
         */
        void invokeMenu(View view, Element formElement);

        void setFormElementsEnabled(boolean enabled);

        void setFormElementsVisible(Element formElement, boolean visible);
    }

    public void setClickListener(RecyclerView.ViewHolder viewHolder, boolean isTabletMode) {}

    /**
     * Rebuilds the copy router's bands from the fragment's model, adding at most one band each for
     * 2.4, 5 and 6 GHz, in that order. Every band starts enabled, at the first default channel for
     * its band, at 20 MHz with its center equal to that channel, at the router's power, and with
     * the strongest security the model lists.
     */
    private void initRouter() {
        RouterData.Model model = mParentFragment.getModel();

        MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
        ArrayList<Router.Band> lastSetOfBands = new ArrayList<>();

        // The band list is cleared first, so the bands added below replace the old ones instead of
        // adding to them.
        mRouter.getBandsList().clear();

        mRouter.routerName = model.Name;
        mRouter.setPower(model.Power);
        mRouter.setModel(model);
        mRouter.setModelId(model.Id);

        mRouter.getModel().setVendor(mParentFragment.getVendor() != null ? mParentFragment.getVendor().Name : "");
        String vendorBSSID = mParentFragment.getVendor() != null ? mParentFragment.getVendor().BSSID : "";
        mRouter.getModel().setVendorBSSID(vendorBSSID);
        // Direction type 0 is the value onBindViewHolder shows as the circular diagram.
        mRouter.setDirectionType(0);
        mRouter.setAllRouterNames("");
        mRouter.setAllSSID("");
        // The alias is only reset for a router whose id is 0; a router with another id keeps its
        // alias.
        if (mRouter.getId() == 0) {
            mRouter.setAlias("");
        }
        mRouter.clearOverlappedRouters();

        // find max security
        String strongSecurity = WiFiSecurityChecker.getStrongestSecurityLevel(Arrays.asList(model.Security), WiFiSecurityChecker.WiFiSecurityLevel.WPA2_PERSONAL);
        // When no strongest level is found, the first security entry of the model is used, so
        // Security must hold at least one entry.
        strongSecurity = strongSecurity == null ? model.Security[0] : strongSecurity;

        if (model.Band.wiFiBand2 != null) {
            int channel2 = mParentFragment.defaultListChannel2[0];
            String mode2 = WiFiSecurityChecker.getMaxWiFiMode(Arrays.asList(model.Band.wiFiBand2.Mode));
            mode2 = mode2 == null ? model.Band.wiFiBand2.Mode[0] : mode2;
            // Each virtual BSSID is made from the vendor BSSID plus the bands created so far, so a
            // later band's BSSID depends on the earlier ones and the 2.4, 5, 6 order matters.
            String BSSID2 = mapViewFragment.getNewRouterVirtualBSSID(vendorBSSID, lastSetOfBands);

            mRouter.setBand(0L, channel2, mode2, true, 0, BSSID2, model.Name + ", 2.4 GHz", strongSecurity, mRouter.Power, WiFiWidth.MHZ_20.name(), channel2);
            // The band just added is found again by its BSSID and recorded in lastSetOfBands, so
            // the next BSSID request can take it into account.
            Router.Band band   = mRouter.getBandsList().stream().filter(b -> b.getBssid().equals(BSSID2)).findFirst().orElse(null);

            if (band != null) lastSetOfBands.add(band);
        }

        if (model.Band.wiFiBand5 != null) {
            int channel5 = mParentFragment.defaultListChannel5[0];
            String mode5 = WiFiSecurityChecker.getMaxWiFiMode(Arrays.asList(model.Band.wiFiBand5.Mode));
            mode5 = mode5 == null ? model.Band.wiFiBand5.Mode[0] : mode5;
            // Same steps as for 2.4 GHz, with band type 1 and the 5 GHz defaults.
            String BSSID5 = mapViewFragment.getNewRouterVirtualBSSID(vendorBSSID, lastSetOfBands);

            mRouter.setBand(0L, channel5, mode5, true, 1, BSSID5, model.Name + ", 5 GHz", strongSecurity, mRouter.Power, WiFiWidth.MHZ_20.name(), channel5);
            Router.Band band   = mRouter.getBandsList().stream().filter(b -> b.getBssid().equals(BSSID5)).findFirst().orElse(null);

            if (band != null) lastSetOfBands.add(band);
        }

        if (model.Band.wiFiBand6 != null) {
            int channel6 = mParentFragment.defaultListChannel6[0];
            String mode6 = WiFiSecurityChecker.getMaxWiFiMode(Arrays.asList(model.Band.wiFiBand6.Mode));
            mode6 = mode6 == null ? model.Band.wiFiBand6.Mode[0] : mode6;
            // Same steps with band type 2 and the 6 GHz defaults.
            String BSSID6 = mapViewFragment.getNewRouterVirtualBSSID(vendorBSSID, lastSetOfBands);

            mRouter.setBand(0L, channel6, mode6, true, 2, BSSID6, model.Name + ", 6 GHz", strongSecurity, mRouter.Power, WiFiWidth.MHZ_20.name(), channel6);
            Router.Band band   = mRouter.getBandsList().stream().filter(b -> b.getBssid().equals(BSSID6)).findFirst().orElse(null);

            if (band != null) lastSetOfBands.add(band);
        }

    }

    /**
     * With no model on the fragment the row list is left as it is, so only the diagram card
     * appears.
     */
    private void readRouterParam() {
        if (mParentFragment.getModel() != null) {

            //copy start router from model json to router
            if (mRouter.getModel() == null || (mParentFragment.getModel().Id != mRouter.getModel().Id)) {

                // The router already held a different model, so its stored record is deleted from
                // the database for the current map's snapshots before the bands are rebuilt.
                // Without a current map, that deletion is skipped.
                if (mRouter.getModel() != null && (mParentFragment.getModel().Id != mRouter.getModel().Id)) {
                    Map map = AppState.INSTANCE.getActivity().getMapViewFragment().getCurrentMap();
                    if (map != null) {
                        AppState.INSTANCE.getActivity().getModel().getPredictiveLayout().deleteRouterFromDatabase(mRouter, map.getSnapshotsID());
                    }
                }

                initRouter();
                // Rebuilding counts as an unsaved change to the fragment.
                mParentFragment.setChanged(true);
            }

            //drawing data on elements
            mResultList.clear();
            // One row per band in bands-list order; saveToCopyRouter relies on row index i being
            // band index i.
            for(Router.Band band : mRouter.getBandsList()){
                RouterFast.OptionDataTaskResult result = new RouterFast.OptionDataTaskResult(band);
                mResultList.add(result);
            }
        }
    }

    /*
     * Restore selection index <=> to open same item if in tablet-mode
     * */
    public void restoreSelectionIndex(int index, boolean isTabletMode) {
        // In landscape on a device that is neither a Chromebook nor in tablet mode, the restored
        // index is dropped so no card opens.
        if (MiscUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            MainActivity activity = AppState.INSTANCE.getActivity();
            if (!(activity.isChromebook() || activity.isTabletMode()))
                index = RecyclerView.NO_POSITION;
        }
        mSelectedRouteIndex = index;
        // With isTabletMode false this clears the selection: mSelectedRouteIndex was just set to
        // index, so updateSelectionColor sees the same index and turns it into NO_POSITION.
        updateSelectionColor(index, isTabletMode);
    }

    public int getSelectedRouteIndex() {
        return mSelectedRouteIndex;
    }

    /**
     * Moves the highlight to position by redrawing the old and new cards. Passing the already
     * selected position outside tablet mode deselects it. For example, with selection 2 and
     * isTabletMode false, position 2 becomes NO_POSITION, card 2 is redrawn, and both indices end
     * as NO_POSITION. With isTabletMode true, card 2 is redrawn and scrolled to instead.
     */
    private void updateSelectionColor(int position, boolean isTabletMode) {
        if (mSelectedRouteIndex == position && !isTabletMode)
            position = RecyclerView.NO_POSITION;

        boolean mSelection = true;
        // A phone in landscape never shows a selection: an existing one is cleared, and with none
        // there is nothing to redraw, so the block below is skipped.
        if (MiscUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            MainActivity activity = AppState.INSTANCE.getActivity();
            if (!(activity.isChromebook() || activity.isTabletMode())) {
                if (mSelectedRouteIndex != RecyclerView.NO_POSITION)
                    position = RecyclerView.NO_POSITION;
                else
                    mSelection = false;
            }
        }
        if (mSelection) {
            // The bound check avoids redrawing a stale index after the list has shrunk, for
            // example after onDataFilter.
            if (mPreviousSelectedRouteIndex != RecyclerView.NO_POSITION
                    && mPreviousSelectedRouteIndex < mRecyclerView.getAdapter().getItemCount())
                notifyItemChanged(mPreviousSelectedRouteIndex);
            mPreviousSelectedRouteIndex = position;
            mSelectedRouteIndex = position;
            if (position != RecyclerView.NO_POSITION) {
                notifyItemChanged(position);
                mRecyclerView.smoothScrollToPosition(position);
            }
        }
    }

    /**
     * Only the position equal to the band count, which is the last row, is the diagram; every
     * other position is a band card.
     */
    @Override
    public int getItemViewType(int position) {
        if (mResultList.size() == position) {
            return VIEW_TYPE_DIAGRAM;
        }
        return VIEW_TYPE_OPTION;
    }

    /**
     * The view type picks the layout and holder: option rows get TrackViewHolder and the diagram
     * row gets DiagramViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType == VIEW_TYPE_OPTION) {
            View trackView = LayoutInflater.from(context).inflate(R.layout.predictive_router_option_item, parent, false);
            return new TrackViewHolder(trackView, context);
        } else {
            View diagramView = LayoutInflater.from(context).inflate(R.layout.predictive_router_option_diagram_item, parent, false);
            return new DiagramViewHolder(diagramView, context);
        }
    }

    /**
     * Fills the card from the row's data, then sets fresh click listeners that point at this
     * holder. Because a recycled holder is bound again with new listeners, no listener keeps an
     * old position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder2, int position) {
        if (viewHolder2 instanceof TrackViewHolder) {
            RouterFast.OptionDataTaskResult item = mResultList.get(position);

            MiscUtils.getOrientation();

            TrackViewHolder viewHolder = (TrackViewHolder) viewHolder2;
            viewHolder.partBand.setText(item.getPartBand());
            // The switch shows the row's switchBand flag, which the click listener flips; other
            // fields only open when it is on.
            viewHolder.switchBand.setChecked(item.switchBand);
            viewHolder.typeBand = item.getTypeBand();
            viewHolder.SSID.setText(item.getMarkersSSID());
            viewHolder.mode.setText(item.getMode());
            viewHolder.num_channel.setText(item.getNum_channel());
            viewHolder.channel_width.setText(item.getChannelWidth());
            // The sideband row is shown only for 2.4 GHz (band type 0) at a width of 40.
            viewHolder.setFormElementsVisible(Element.SIDEBAND, item.getTypeBand() == 0 && "40".equals(item.getChannelWidth()));

            if (item.getTypeBand() == 0) {
                // only for 2.4 Ghz
                if ("40".equals(item.getChannelWidth())) {
                    // Chooses the sideband label for 2.4 GHz at 40: channels below 5 are always
                    // Lower, channels above 7 are always Upper, and channels 5 to 7 compare the
                    // center with the channel. For example, channel 6 with center 4 shows Lower,
                    // and with center 8 shows Upper. A channel text that is not a number throws
                    // NumberFormatException here.
                    int numChannel = Integer.parseInt(item.getNum_channel());
                    if (numChannel == 5 || numChannel == 6 || numChannel == 7) {
                        if (item.getChannelCenter() < numChannel)
                            viewHolder.sideband.setText(LOWER);
                        else
                            viewHolder.sideband.setText(UPPER);
                    } else if (numChannel < 5) {
                        viewHolder.sideband.setText(LOWER);
                    } else // > 7
                        viewHolder.sideband.setText(UPPER);
                } else {
                    // For other widths the label is Upper; the row itself is hidden in that case.
                    viewHolder.sideband.setText(UPPER);
                }
            }

            // Security is shown without brackets; saveToCopyRouter adds them back before storing.
            viewHolder.security.setText(mParentFragment.removeBrackets(item.getSecurity()));

            viewHolder.switchBand.setOnClickListener(new UniversalButtonClickListener(viewHolder2, this, Element.SWITCH_BAND));
            viewHolder.layoutSsid.setOnClickListener(new UniversalButtonClickListener(viewHolder2, this, Element.SSID));
            viewHolder.layoutMode.setOnClickListener(new UniversalButtonClickListener(viewHolder2, this, Element.MODE));
            viewHolder.layoutChannel.setOnClickListener(new UniversalButtonClickListener(viewHolder2, this, Element.NUM_CHANNEL));
            viewHolder.layoutSecurity.setOnClickListener(new UniversalButtonClickListener(viewHolder2, this, Element.SECURITY));
            viewHolder.layoutSideband.setOnClickListener(new UniversalButtonClickListener(viewHolder2, this, Element.SIDEBAND));
            viewHolder.layoutChannelWidth.setOnClickListener(new UniversalButtonClickListener(viewHolder2, this, Element.CHANNEL_WIDTH));
        } else if (viewHolder2 instanceof DiagramViewHolder) {
            // Direction type 0 shows the circular label and any other value shows the directional
            // label.
            String diagram = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.router_directional_diagram_circular);
            String directional = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.router_directional_diagram_directional);
            String nameDiagram = mRouter.getDirectionType() == 0 ? diagram : directional;

            DiagramViewHolder viewHolder = (DiagramViewHolder) viewHolder2;
            viewHolder.nameDiagram.setText(nameDiagram);
            viewHolder.switchDiagram.setOnClickListener(new UniversalButtonClickListener(viewHolder2, this, Element.DIAGRAM));
        }
    }

    /**
     * One extra row for the diagram card, so an empty band list still yields one row.
     */
    @Override
    public int getItemCount() {
        return mResultList == null ? 0 : mResultList.size() + 1;
    }

    @Override
    public void onDataFilter(String query) {
        mResultList.clear();
        notifyDataSetChanged();
    }

    /**
     * A band card. Its text views and switch double as the form state: popups write into them, and
     * saveToCopyRouter reads them back into the router.
     */
    static class TrackViewHolder extends BaseHolder {
        CardView cardView;
        TextView partBand, mode, num_channel, security, sideband, channel_width;
        Switch switchBand;
        TextView SSID;
        /**
         * 0, 1 and 2 stand for the 2.4, 5 and 6 GHz bands, as the labels in initRouter and
         * invokeMenu show.
         */
        byte typeBand;
        LinearLayout   layoutSsid, layoutMode, layoutChannel, layoutSecurity, linearLayoutSideband, linearLayoutSeparatorSideband, layoutChannelWidth, layoutSideband;
        TextView       titleSSID, titleMode, titleChannel, titleSecurity, titleSideband, titleChannelWidth;
        ImageView      ssid_button, markersMode_button, markersChannel_button, markersSecurity_button, markersSideband_button, markersChannelWidth_button;

        Context mContext;

        TrackViewHolder(View itemView, Context context) {
            super(itemView);

            this.mContext = context;
            this.cardView = itemView.findViewById(R.id.cv_track);
            this.partBand = itemView.findViewById(R.id.partBand);
            this.switchBand = itemView.findViewById(R.id.switchBand);
            this.num_channel = itemView.findViewById(R.id.num_channel);
            this.SSID = itemView.findViewById(R.id.SSID);
            this.mode = itemView.findViewById(R.id.mode);
            this.security = itemView.findViewById(R.id.security);
            this.channel_width = itemView.findViewById(R.id.channel_width);
            this.sideband = itemView.findViewById(R.id.sideband);

            this.layoutSsid = itemView.findViewById(R.id.layout_ssid);
            this.layoutMode = itemView.findViewById(R.id.layout_mode);
            this.layoutChannel = itemView.findViewById(R.id.layout_channel);
            this.layoutSecurity = itemView.findViewById(R.id.layout_security);
            this.layoutChannelWidth = itemView.findViewById(R.id.layout_channel_width);
            this.layoutSideband = itemView.findViewById(R.id.linearLayoutSideband);

            this.titleSSID = itemView.findViewById(R.id.titleSSID);
            this.titleMode = itemView.findViewById(R.id.titleMode);
            this.titleChannel = itemView.findViewById(R.id.titleChannel);
            this.titleSecurity = itemView.findViewById(R.id.titleSecurity);
            this.titleChannelWidth = itemView.findViewById(R.id.titleChannelWidth);
            this.titleSideband = itemView.findViewById(R.id.titleSideband);

            this.ssid_button = itemView.findViewById(R.id.ssid_button);
            this.markersMode_button = itemView.findViewById(R.id.markersMode_button);
            this.markersChannel_button = itemView.findViewById(R.id.markersChannel_button);
            this.markersSecurity_button = itemView.findViewById(R.id.markersSecurity_button);
            this.markersChannelWidth_button = itemView.findViewById(R.id.markersChannelWidth_button);
            this.markersSideband_button = itemView.findViewById(R.id.markersSideband_button);

            this.linearLayoutSideband = itemView.findViewById(R.id.linearLayoutSideband);
            this.linearLayoutSeparatorSideband = itemView.findViewById(R.id.linearLayoutSeparatorSideband);

        }

        /**
         * Builds a new Band from the card's current text and switch values and puts it at this
         * card's adapter position in the copy router, keeping the old band's id, transmit power
         * and BSSID. If the map view fragment or copy router is missing, or no band index matches
         * the position, nothing changes.
         */
        private void saveToCopyRouter(){

            if (AppState.INSTANCE.getActivity().getMapViewFragment() != null) {
                Router newrouter = AppState.INSTANCE.getActivity().getMapViewFragment().getCopyRouter();
                if (newrouter == null) return;

                for (int i = 0; i < newrouter.getBandsList().size(); i++) {
                    if (i == this.getAdapterPosition()){
                        Router.Band oldBand = newrouter.getBandsList().get(i);
                        Router.Band newBand;

                        int    newNumChannel;
                        int    newChannelWidth;
                        String newChannelWidthName;
                        int    newChannelCenter;

                        try {
                            // When channel or width text is not a number, the old channel is kept
                            // and the width falls back to 20.
                            newNumChannel = Integer.parseInt(this.num_channel.getText().toString());
                            newChannelWidth = Integer.parseInt(this.channel_width.getText().toString());
                        } catch (NumberFormatException e){
                            newNumChannel = oldBand.getChannel();
                            newChannelWidth = 20;
                        }
                        // The width number is mapped to the WiFiWidth constant whose frequency
                        // width matches it; an unmatched number, such as 30, keeps the 20 MHz
                        // name.
                        newChannelWidthName = WiFiWidth.MHZ_20.name();

                        for (WiFiWidth w : WiFiWidth.values()){
                            if (newChannelWidth == w.getFrequencyWidth()){
                                newChannelWidthName = w.name();
                                break;
                            }
                        }

                        // Only a 2.4 GHz band at width 40 can have a sideband; the flag passed to
                        // the center calculation is true when Lower is shown.
                        boolean SidebandHasChanged = false;
                        if (this.typeBand == 0 && newChannelWidth == 40) {
                            SidebandHasChanged = LOWER.equals(this.sideband.getText().toString());
                        }

                        newChannelCenter = WiFiChannelCalculator.calculateCentralChannel(this.typeBand, newNumChannel, newChannelWidth, SidebandHasChanged);
                        // The switch is read here. A Switch toggles itself before its click
                        // listener runs, so a click on it stores the new on or off state.
                        newBand = new Router.Band(oldBand.getId(), newNumChannel, this.mode.getText().toString(), this.switchBand.isChecked(), oldBand.getTransmitPower(), newChannelWidthName, newChannelCenter);
                        newBand.setWiFiBand(this.typeBand);
                        newBand.setSSID(this.SSID.getText().toString());
                        newBand.setBSSID(oldBand.getBssid());
                        // Brackets are added back to the bracket-free text the card shows.
                        String security = mParentFragment.addBrackets(this.security.getText().toString());
                        newBand.setSecurityMode(security);
                        newrouter.getBandsList().set(i, newBand);
                    }
                }
            }
        }

        /* ---------- Form workflow ------------- */


        @Override
        public void setFormElementsEnabled(boolean enabled) {

            // Disabled cards get silver titles and gray drop-down arrows; enabled ones use the
            // theme's primary text color and the normal arrow.
            int textColor = enabled ? MiscUtils.getThemeColor(android.R.attr.textColorPrimary) :
                    AppState.INSTANCE.getActivity().getColor(R.color.custom_silver);
            int resId = enabled ? R.drawable.ic_baseline_arrow_drop_down_24 :
                    R.drawable.ic_baseline_arrow_drop_down_gray_24;

            if (titleSSID != null) titleSSID.setTextColor(textColor);
            if (titleMode != null) titleMode.setTextColor(textColor);
            if (titleChannel != null) titleChannel.setTextColor(textColor);
            if (titleSecurity != null) titleSecurity.setTextColor(textColor);
            if (titleChannelWidth != null) titleChannelWidth.setTextColor(textColor);
            if (titleSideband != null) titleSideband.setTextColor(textColor);

            if (ssid_button != null) ssid_button.setImageResource(resId);
            if (markersMode_button != null) markersMode_button.setImageResource(resId);
            if (markersChannel_button != null) markersChannel_button.setImageResource(resId);
            if (markersSecurity_button != null) markersSecurity_button.setImageResource(resId);
            if (markersChannelWidth_button != null) markersChannelWidth_button.setImageResource(resId);
            if (markersSideband_button != null) markersSideband_button.setImageResource(resId);
        }

        @Override
        public void setFormElementsVisible(Element formElement, boolean visible) {
            // Only the sideband row and its separator can be shown or hidden; any other element is
            // ignored.
            if (formElement == Element.SIDEBAND)  {
                linearLayoutSideband.setVisibility(visible ? View.VISIBLE : View.GONE);
                linearLayoutSeparatorSideband.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        private boolean isVisibleSideband()  {
            boolean visible = false;
            try {
                visible = this.typeBand == 0 &&
                        Integer.parseInt(num_channel.getText().toString().trim()) == 40;
            } catch (NumberFormatException e) {
            }

            return visible;
        }

        /**
         * Dispatches a tapped element: SSID opens a text editor, the switch saves straight away,
         * and each other element opens its popup next to its arrow icon.
         */
        @Override
        public void invokeMenu(View view, Element formElement) {
            if (formElement == Element.SSID) {
                // SSID edit
                String freqBand = (this.typeBand == 0) ? "2.4" : (this.typeBand == 1) ? "5" : "6";
                String title = mContext.getResources().getString(R.string.predictiveChangeSSID, freqBand);

                AppState.INSTANCE.getActivity().showEditTextFragment("9", title, SSID.getText().toString(), null, "predictiveRoutersAliasFragment");
                // Records the row being edited in a static on RouterFragment, so the edited SSID
                // can later be matched to this row.
                RouterFragment.rowEditSSIDPosition = this.getAdapterPosition();

            } else if (formElement == Element.MODE) {
                showPopupMenuMode(markersMode_button);
            } else if (formElement == Element.NUM_CHANNEL) {
                showPopupMenuChannel(markersChannel_button);
            } else if (formElement == Element.SECURITY) {
                showPopupMenuSecurityType(markersSecurity_button);
            } else if (formElement == Element.SWITCH_BAND) {
                saveToCopyRouter();
            } else if (formElement == Element.CHANNEL_WIDTH) {
                showPopupMenuChannelWidth(markersChannelWidth_button);
            } else if (formElement == Element.SIDEBAND) {
                showPopupMenuSideband(markersSideband_button);
            }
        }

        /**
         * A multi-select popup of the modes the model lists for this band. A numeric shortcut of
         * '1' marks a checked item. The marks are turned into a 0/1 array when the popup closes.
         */
        private void showPopupMenuMode(View view) {

            PopupMenu popupMenu = new PopupMenu(this.mContext, view);
            RouterData.Model model = mParentFragment.getModel();
            String[] mode = null;
            if(this.typeBand == 0){
                mode = model.Band.wiFiBand2.Mode;
            } else if (this.typeBand == 1){
                mode = model.Band.wiFiBand5.Mode;
            } else {
                mode = model.Band.wiFiBand6.Mode;
            }

            // The indexes of the modes already in the card's text get the check icon and the '1'
            // mark below; an index beyond the list is skipped.
            int[] indexes = mParentFragment.findIndexes(mode, this.mode.getText().toString());

            if (mode == null) return;
            MenuItem[] menuItem = new MenuItem[mode.length];
            for (int index = 0; index < mode.length; index++) {
                menuItem[index] = popupMenu.getMenu().add(0, index, index, mode[index]);
                menuItem[index].setIcon(R.drawable.ic_check_menu_null_24dp);
            }
            for (int index : indexes) {
                if (mode.length > index) {
                    menuItem[index].setIcon(R.drawable.ic_check_black_24dp);
                    menuItem[index].setNumericShortcut('1'); // is checked
                }
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Clicking a checked item unchecks it only when more than one is checked, so
                    // at least one mode always stays selected. Clicking an unchecked item checks
                    // it. For example, with A and B checked, clicking A leaves only B, and
                    // clicking B then does nothing.
                    int counterChecked = 0;
                    for (int j = 0; j < menuItem.length; j++) {
                        if (menuItem[j].getNumericShortcut() == '1')
                            counterChecked++;
                    }

                    if (item.getNumericShortcut() == '1') {
                        if (counterChecked > 1)
                            item.setNumericShortcut('0');
                    } else
                        item.setNumericShortcut('1');

                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // On close, resultSet has a 1 at each checked index, such as [1,0,1] for items
                    // 0 and 2. The fragment turns it into the mode text, which is saved.
                    if (menu.getMenu().size() > 0) {
                        int[] resultSet = new int[menuItem.length];
                        for (int j = 0; j < menuItem.length; j++) {
                            if (menuItem[j].getNumericShortcut() == '1') {
                                resultSet[j] = 1;
                            }
                        }
                        TrackViewHolder.this.mode.setText(mParentFragment.getResultMode(menu, resultSet));
                        saveToCopyRouter();
                    }
                }
            });
            try {
                setForceShowIcon(popupMenu);
            } catch (Exception e) {
                // cannot set force show icons
            }
            popupMenu.show();

        }

        /**
         * A single-choice popup of Upper and Lower. For 2.4 GHz at 40 it offers only Lower for
         * channels below 5 and only Upper for channels above 7, matching the rule used in
         * onBindViewHolder.
         */
        private void showPopupMenuSideband(View view) {

            PopupMenu popupMenu = new PopupMenu(this.mContext, view);

            String []strings = {UPPER, LOWER};
            if (this.typeBand == 0) {
                int numChannel = Integer.parseInt(this.num_channel.getText().toString());
                if ("40".equals(this.channel_width.getText().toString())) {
                    if (numChannel < 5)
                        strings = new String[] {LOWER};
                    else if (numChannel > 7)
                        strings = new String[] {UPPER};
                }
            }

            String currentSideband = this.sideband.getText().toString();

            int currentIndex = Arrays.asList(strings).indexOf(currentSideband);
            if (strings.length == 0) return;
            MenuItem[] menuItem = new MenuItem[strings.length];
            for (int index = 0; index < strings.length; index++) {
                menuItem[index] = popupMenu.getMenu().add(0, index, index, strings[index]);
                menuItem[index].setIcon(R.drawable.ic_check_menu_null_24dp);
            }

            // A sideband text missing from the offered list falls back to checking the first
            // entry.
            int selectedMenuItem = currentIndex > strings.length - 1 || currentIndex == -1 ? 0 : currentIndex;
            menuItem[selectedMenuItem].setIcon(R.drawable.ic_check_black_24dp);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Menu popup = popupMenu.getMenu();
                    // Item ids equal their list indices because each item was added with id index,
                    // so getItem(id) returns the clicked item.
                    MenuItem menuItem = popup.getItem(item.getItemId());
                    sideband.setText(menuItem.toString());

                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // The router is saved on every close, even when nothing was picked.
                    saveToCopyRouter();
                }
            });

            try {
                setForceShowIcon(popupMenu);
            } catch (Exception e) {
                // cannot set force show icons
            }

            popupMenu.show();

        }

        /**
         * A single-choice popup of the model's security types. The current value is looked up
         * without brackets, and a value not in the list checks the first entry.
         */
        private void showPopupMenuSecurityType(View view) {

            PopupMenu popupMenu = new PopupMenu(this.mContext, view);
            RouterData.Model model = mParentFragment.getModel();
            String[] security = model.Security;
            String curSecurity = mParentFragment.removeBrackets(this.security.getText().toString());
            int currentIndex = Arrays.asList(model.Security).indexOf(curSecurity);

            if (security == null || security.length == 0) return;
            MenuItem[] menuItem = new MenuItem[security.length];
            for (int index = 0; index < security.length; index++) {
                menuItem[index] = popupMenu.getMenu().add(0, index, index, security[index]);
                menuItem[index].setIcon(R.drawable.ic_check_menu_null_24dp);
            }

            int maxMenuItem = menuItem.length - 1;

            // reset to zero
            if (currentIndex > maxMenuItem || currentIndex == -1)
                currentIndex = 0;

            menuItem[currentIndex].setIcon(R.drawable.ic_check_black_24dp);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Menu popup = popupMenu.getMenu();
                    MenuItem menuItem = popup.getItem(item.getItemId());
                    // Brackets are stripped from the chosen type for display; saveToCopyRouter
                    // adds them back.
                    TrackViewHolder.this.security.setText(mParentFragment.removeBrackets(menuItem.toString()));
                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    saveToCopyRouter();
                }
            });

            try {
                setForceShowIcon(popupMenu);
            } catch (Exception e) {
                // cannot set force show icons
            }
            popupMenu.show();
        }

        /**
         * A single-choice popup of the model's channels for this band, falling back to the
         * fragment's defaults when the model lists none.
         */
        private void showPopupMenuChannel(View view) {
            PopupMenu popupMenu = new PopupMenu(this.mContext, view);

            RouterData.Model model = mParentFragment.getModel();
            int[] channels = null;
            if (this.typeBand == 0) {
                channels = model.Band.wiFiBand2.Channel;
                channels = (channels == null || channels.length == 0) ? mParentFragment.defaultListChannel2 : channels;
            } else if (this.typeBand == 1) {
                channels = model.Band.wiFiBand5.Channel;
                channels = (channels == null || channels.length == 0) ? mParentFragment.defaultListChannel5 : channels;
            } else if (this.typeBand == 2) {
                channels = model.Band.wiFiBand6.Channel;
                channels = (channels == null || channels.length == 0) ? mParentFragment.defaultListChannel6 : channels;
            }

            if (channels == null) return;

            // Arrays.sort reorders that array in place, model or default, so that binarySearch can
            // find the current channel. If the current channel is not found, no menu is shown.
            if (channels != null) Arrays.sort(channels);
            int currentIndex = Arrays.binarySearch(channels, Integer.parseInt(this.num_channel.getText().toString()));

            // current channel not in the list
            if (currentIndex < 0) return;

            MenuItem[] menuItem = new MenuItem[channels.length];
            for (int index = 0; index < channels.length; index++) {
                menuItem[index] = popupMenu.getMenu().add(0, index, index, String.valueOf(channels[index]));
                menuItem[index].setIcon(R.drawable.ic_check_menu_null_24dp);
            }
            menuItem[currentIndex].setIcon(R.drawable.ic_check_black_24dp);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Menu popup = popupMenu.getMenu();
                    MenuItem menuItem = popup.getItem(item.getItemId());
                    num_channel.setText(menuItem.toString());
                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // Order matters on close. The width is corrected for the new channel first,
                    // because sideband visibility depends on the width. Then the sideband text is
                    // set for the new channel, and the router is saved last so it reads every
                    // updated view.
                    updateChannelWidth();
                    setFormElementsVisible(Element.SIDEBAND, typeBand == 0 && "40".equals(channel_width.getText().toString()));
                    setTextSideband();
                    saveToCopyRouter();
                }
            });
            try {
                setForceShowIcon(popupMenu);
            } catch (Exception e) {
                // cannot set force show icons
            }
            popupMenu.show();
        }

        /**
         * Forces the sideband for 2.4 GHz at 40: Lower below channel 5 and Upper above 7. Channels
         * 5 to 7 keep whatever the card shows, since either side is valid there.
         */
        private void setTextSideband() {
            if (this.typeBand == 0) {
                int numChannel = Integer.parseInt(this.num_channel.getText().toString());
                if ("40".equals(this.channel_width.getText().toString())) {
                    if (numChannel < 5)
                        sideband.setText(LOWER);
                    else if (numChannel > 7) // exclude channels 5, 6, 7
                        sideband.setText(UPPER);
                }
            }
        }

        /**
         * Replaces a width the newly chosen channel cannot use with the last entry of the valid
         * width list. This covers 2.4 GHz channel 14 at 40, 5 GHz channels 132 to 144 at 160, and
         * 6 GHz channels 225, 229 and 233 at 40, 80 or 160. Other widths are left unchanged.
         */
        private boolean updateChannelWidth() {
            int numChannel = Integer.parseInt(this.num_channel.getText().toString());
            int currentChannelWidth = Integer.parseInt(this.channel_width.getText().toString());
            int[] channelWidth = getValidChannelWidth();

            if (channelWidth == null) return false;

            int maxChannelWidth = channelWidth.length - 1;
            if (maxChannelWidth < 0) return false;

            // for 2.4 GHz
            if (this.typeBand == 0 && numChannel == 14 && currentChannelWidth == 40) {
                this.channel_width.setText(String.valueOf(channelWidth[maxChannelWidth]));
                return true;
            }

            // for 5 GHz
            if (this.typeBand == 1 && currentChannelWidth == 160) {
                // Only these four channels are changed, but every 5 GHz channel at 160 returns
                // true.
                switch (numChannel) {
                    case 132:
                    case 136:
                    case 140:
                    case 144: this.channel_width.setText(String.valueOf(channelWidth[maxChannelWidth]));
                }
                return true;
            }

            // for 6 GHz
            if (this.typeBand == 2 && (currentChannelWidth == 40 || currentChannelWidth == 80 || currentChannelWidth == 160)
                    && (numChannel == 225 || numChannel == 229 || numChannel == 233)) {
                this.channel_width.setText(String.valueOf(channelWidth[maxChannelWidth]));
                return true;
            }

            return false;
        }

        /**
         * Starts from the fragment's default widths for the band and narrows them for edge
         * channels. On 2.4 GHz, channel 14 gets only the first default width. On 5 GHz, channels
         * 132 to 144 leave out 160. On 6 GHz, channels 225 and 229 leave out 80 and 160, and
         * channel 233 also leaves out 40. When no rule applies, the fragment's own array is
         * returned.
         */
        private int[] getValidChannelWidth() {

            int[] channelW = mParentFragment.defaultListChannelWidth2;
            if (this.typeBand == 1)
                channelW = mParentFragment.defaultListChannelWidth5;
            else if (this.typeBand == 2)
                channelW = mParentFragment.defaultListChannelWidth6;

            int numChannel = Integer.parseInt(this.num_channel.getText().toString());
            int currentChannelWidth = Integer.parseInt(this.channel_width.getText().toString());

            // for 2.4 GHz
            if (this.typeBand == 0 && numChannel == 14)
                channelW = new int[] { mParentFragment.defaultListChannelWidth2[0] };

            // for 5 GHz
            if (this.typeBand == 1) {
                if (numChannel == 132 || numChannel == 136 || numChannel == 140 || numChannel == 144) {
                    int[] len = mParentFragment.defaultListChannelWidth5;
                    // The new list is sized by counting the default 5 GHz widths other than 160.
                    int sz = 0;
                    for (int item : len)
                        if (item != 160)
                            sz++;
                    channelW = new int[sz];
                    for (int i = 0; i < mParentFragment.defaultListChannelWidth5.length; i++) {
                        if (mParentFragment.defaultListChannelWidth5[i] != 160)
                            channelW[i] = mParentFragment.defaultListChannelWidth5[i];
                    }
                }
            }

            // for 6 GHz
            if (this.typeBand == 2) {
                switch (numChannel) {
                    case 225:
                    case 229: {
                        int[] len = mParentFragment.defaultListChannelWidth6;
                        // Sized by counting the default 6 GHz widths other than 80 and 160.
                        int sz = 0;
                        for (int item : len)
                            if (item != 80  && item != 160)
                                sz++;
                        channelW = new int[sz];
                        for (int i = 0; i < mParentFragment.defaultListChannelWidth6.length; i++) {
                            if (mParentFragment.defaultListChannelWidth6[i] != 80 && mParentFragment.defaultListChannelWidth6[i] != 160)
                                channelW[i] = mParentFragment.defaultListChannelWidth6[i];
                        }
                        break;
                    }
                    case 233: {
                        int[] len = mParentFragment.defaultListChannelWidth6;
                        // Sized by counting the default 6 GHz widths other than 40, 80 and 160.
                        int sz = 0;
                        for (int item : len)
                            if (item != 40 && item != 80  && item != 160)
                                sz++;
                        channelW = new int[sz];
                        for (int i = 0; i < mParentFragment.defaultListChannelWidth6.length; i++) {
                            if (mParentFragment.defaultListChannelWidth6[i] != 40 && mParentFragment.defaultListChannelWidth6[i] != 80 && mParentFragment.defaultListChannelWidth6[i] != 160)
                                channelW[i] = mParentFragment.defaultListChannelWidth6[i];
                        }
                    }
                }
            }

            return channelW;
        }

        private void showPopupMenuChannelWidth(View view) {

            PopupMenu popupMenu = new PopupMenu(this.mContext, view);
            int[] channelWidth = getValidChannelWidth();

            if (channelWidth == null) return;
            // The list is sorted in place so binarySearch works. When getValidChannelWidth
            // returned the fragment's own default array, that array is reordered too. A current
            // width missing from the list shows no menu.
            if (channelWidth != null) Arrays.sort(channelWidth);
            int currentIndex = Arrays.binarySearch(channelWidth, Integer.parseInt(this.channel_width.getText().toString()));

            if (currentIndex < 0) return;

            MenuItem[] menuItem = new MenuItem[channelWidth.length];
            for (int index = 0; index < channelWidth.length; index++) {
                menuItem[index] = popupMenu.getMenu().add(0, index, index, String.valueOf(channelWidth[index]));
                menuItem[index].setIcon(R.drawable.ic_check_menu_null_24dp);
            }
            menuItem[currentIndex].setIcon(R.drawable.ic_check_black_24dp);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Menu popup = popupMenu.getMenu();
                    MenuItem menuItem = popup.getItem(item.getItemId());
                    channel_width.setText(menuItem.toString());
                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // Choosing 40 on 2.4 GHz shows the sideband row and any other width hides it;
                    // the sideband text is then set for the channel before the save.
                    setFormElementsVisible(Element.SIDEBAND, typeBand == 0 && "40".equals(channel_width.getText().toString()));
                    setTextSideband();
                    saveToCopyRouter();
                }
            });

            try {
                setForceShowIcon(popupMenu);
            } catch (Exception e) {
                // cannot set force show icons
            }
            popupMenu.show();

        }
    }

    /**
     * The diagram card. It offers the circular and directional labels and stores the choice as the
     * router's direction type, 0 for circular and 1 for directional.
     */
    static class DiagramViewHolder extends BaseHolder implements FormControlHandler {

        TextView nameDiagram;
        LinearLayout switchDiagram;
        CardView cardView;
        Context mContext;
        /**
         * Index of the menu item to apply when the popup closes; -1 when the shown label matches
         * neither entry.
         */
        int checkMenu = 0;

        String[] directionalDiagram;

        DiagramViewHolder(View itemView, Context context) {
            super(itemView);
            this.mContext = context;
            this.cardView = itemView.findViewById(R.id.cv_track);
            this.nameDiagram = itemView.findViewById(R.id.nameDiagram);
            this.switchDiagram = itemView.findViewById(R.id.switchDiagram);

            // The array starts null for each new holder, so both labels are always loaded here
            // from resources.
            if (this.directionalDiagram == null) {
                directionalDiagram = new String[2];

                directionalDiagram[0] = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.router_directional_diagram_circular);
                directionalDiagram[1] = (String) AppState.INSTANCE.getActivity().getResources().getText(R.string.router_directional_diagram_directional);
            }
        }

        private void saveToCopyRouter(){
            if (AppState.INSTANCE.getActivity().getMapViewFragment() != null) {
                Router router = AppState.INSTANCE.getActivity().getMapViewFragment().getCopyRouter();
                // The type is chosen by comparing the shown text with the circular label; any
                // other text stores 1.
                router.setDirectionType((this.directionalDiagram[0].equals( nameDiagram.getText().toString())) ? 0 : 1);
            }
        }
        @Override
        public void invokeMenu(View view, Element formElement) {
            PopupMenu popupMenu = new PopupMenu(this.mContext, view);

            MenuItem[] menuItem = new MenuItem[directionalDiagram.length];
            for (int index = 0; index < directionalDiagram.length; index++) {
                menuItem[index] = popupMenu.getMenu().add(0, index, index, directionalDiagram[index]);
                menuItem[index].setIcon(R.drawable.ic_check_menu_null_24dp);
                menuItem[index].setNumericShortcut('0'); // is unchecked
            }

            // The shown label's index is checked in the menu and becomes the starting pick.
            int index = Arrays.asList(directionalDiagram).indexOf(nameDiagram.getText().toString());
            checkMenu = index;
            if (index != -1){
                menuItem[index].setIcon(R.drawable.ic_check_black_24dp);
                menuItem[index].setNumericShortcut('1'); // is checked

            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // checkMenu keeps the last clicked index and starts at the shown diagram's
                    // index. If the menu is dismissed without a pick, the shown diagram stays.
                    checkMenu = item.getItemId();
                    return true;
                }
            });
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // Sets the label of the picked index. If checkMenu is -1, no index matches and
                    // the label stays unchanged, but the router is still saved.
                    if (menu.getMenu().size() > 0) {
                        for (int i = 0; i < directionalDiagram.length; i++) {
                            if (checkMenu == i) {
                                nameDiagram.setText(menu.getMenu().getItem(i).toString());
                            }
                        }
                        saveToCopyRouter();
                    }
                }
            });

            try {
                setForceShowIcon(popupMenu);
            } catch (Exception e) {
                // cannot set force show icons
            }
            popupMenu.show();
        }
    }

    /**
     * Uses reflection to find PopupMenu's private mPopup helper and calls its
     * setForceShowIcon(true), so the check icons appear next to menu items. Any failure is
     * swallowed, and the menu is then shown without icons.
     */
    private static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Names each tappable part of a card; the click listener passes it through to invokeMenu to
     * pick the action.
     */
    enum Element {

        SWITCH_BAND(0),
        NUM_CHANNEL(1),
        SSID(2),
        MODE(3),
        SECURITY(4),
        DIAGRAM(5),
        CHANNEL_WIDTH(6),
        SIDEBAND(7);

        private final int value;

        Element(int value) {
            this.value = value;
        }
    }

    /**
     * Gives both holders no-op defaults for the handler methods, so the click listener can keep a
     * BaseHolder reference and only the methods a card needs are overridden.
     */
    private abstract static class BaseHolder extends RecyclerView.ViewHolder implements FormControlHandler {

        BaseHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setFormElementsEnabled(boolean enabled) {
            // stub
        }

        @Override
        public void setFormElementsVisible(Element formElement, boolean visible) {
            // stub
        }

        @Override
        public void invokeMenu(View view, Element e) {
            // stub
        }
    }

    /**
     * One click listener type for every tappable part of both cards; the Element given at
     * construction picks the action.
     */
    private static class UniversalButtonClickListener implements View.OnClickListener{

        /**
         * Held weakly so a listener left on a view does not keep a discarded holder or adapter
         * alive; a cleared reference makes the click do nothing.
         */
        WeakReference<BaseHolder> mViewHolderWeakReference;
        WeakReference<OptionAdapter> mAdapterWeakReference;
        Element modeForRun;

        UniversalButtonClickListener(RecyclerView.ViewHolder viewHolder2, OptionAdapter adapter, Element mode) {
            mViewHolderWeakReference = new WeakReference<>((BaseHolder)viewHolder2);
            mAdapterWeakReference = new WeakReference<>(adapter);
            modeForRun = mode;
        }

        @Override
        public void onClick(View v) {
            BaseHolder viewHolder = mViewHolderWeakReference.get();
            OptionAdapter adapter = mAdapterWeakReference.get();

            if (viewHolder == null || adapter == null)
                return;

            int position = viewHolder.getAdapterPosition();
            // A holder that is not bound to a position, for example during removal, ignores
            // clicks.
            if (position == RecyclerView.NO_POSITION)
                return;

            if (viewHolder instanceof TrackViewHolder) {
                TrackViewHolder trackViewHolder = (TrackViewHolder) viewHolder;

                if (adapter.getItem(position) == null)
                    return;

                if (modeForRun == Element.SWITCH_BAND) {
                    // The switch flips the row's enabled flag first, then greys or restores the
                    // form, and then saves through invokeMenu. A change is marked even for this
                    // plain toggle.
                    boolean bSwitch = !adapter.getItem(position).switchBand;
                    adapter.getItem(position).switchBand = bSwitch;
                    trackViewHolder.setFormElementsEnabled(bSwitch);
                    trackViewHolder.invokeMenu(v, modeForRun);
                    mParentFragment.setChanged(true);
                } else if (adapter.getItem(position).switchBand) {
                    trackViewHolder.invokeMenu(v, modeForRun);
                    mParentFragment.setChanged(true);
                }

            } else if (viewHolder instanceof DiagramViewHolder) {
                DiagramViewHolder diagramViewHolder = (DiagramViewHolder) viewHolder;
                // The diagram card only reacts to the DIAGRAM element. The fragment is marked
                // changed as soon as the menu opens, even if it is later closed without a pick.
                if (modeForRun == Element.DIAGRAM) {
                    diagramViewHolder.invokeMenu(v, modeForRun);
                    mParentFragment.setChanged(true);
                }
            }
        }
    }
}
