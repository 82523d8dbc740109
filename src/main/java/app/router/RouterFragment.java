/*
 * Shows the router-picking and router-editing screens, with the screen chosen by a mode string
 * taken from the fragment arguments. It inflates a model list for "1", a vendor list for "2" and
 * the detail screen of one model for "4", and uses them to edit the map's router template
 * (getOrCreateNewRouter). When the user is done, the edits are either placed as a new router or
 * copied onto the router already selected on the map (getNetworkState). The router definitions
 * live in a static JsonRouter that every instance shares. It is loaded on first use and loaded
 * again when a newer definition version is reported. The fragment registers itself with MiscUtils
 * as filter and predicate: test applies alias and encryption edits, and accept commits unsaved
 * edits. The busy flag and the static editPosition together mark edits that still need to be
 * committed.
 */
package app.router;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.Labeled;
import com.lansatec.netspot.CustomSearchView;
import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.PredictiveLoader;
import com.lansatec.predictive.RouterData;
import com.lansatec.predictive.RouterInfo;
import com.lansatec.predictive.SynchronizeFile;

import java.util.ArrayList;

import markerview.MarkerIconView;
import np.NPFog;

public class RouterFragment extends Fragment implements MiscUtils.Predicate2, MiscUtils.Filter , Labeled {
    /**
     * Index of the template scan result being edited, or -1 when none is. It is static, so every
     * instance shares it. Any value other than -1 makes isBusy true, picks the row that test
     * changes for action "9", and triggers the scroll in onViewCreated.
     */
    static int editPosition = -1;

    /**
     * Argument keys: the first holds the mode string, the second holds a title, which may also be
     * a numeric model id.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * modeArg keeps the argument as given; mode can be promoted from "1" to "4" in onCreate.
     */
    private String modeArg;
    private String title;
    private String mode;
    private View rootView;
    private FrameLayout contentFrame;
    private RouterAdapter adapter;
    private RecyclerView recyclerView;
    private boolean busy = false;
    /**
     * Time of the last accepted Done click, used to drop repeated clicks within one second.
     */
    private long lastClickTime = 0;
    private boolean paused = false;
    private Context activity;
    private Context context;

    /**
     * Cached router definitions shared by all instances. getJsonRouter fills it lazily, and
     * resetJsonRouter or setJsonRouter replace it.
     */
    private static RouterData.JsonRouter jsonRouter;


    private RouterData.Model model;

    private RouterData.Vendor vendor;
    private static int initialPosition = -1;


    /**
     * Pixel widths that start at 200dp and are overwritten by setLayoutWidth for the current
     * orientation.
     */
    int  portraitWidth = (int) MiscUtils.dpToPx(200);
    int  landscapeWidth = (int) MiscUtils.dpToPx(200);

    /**
     * Stays false until the first onResume; the options menu is not built before that.
     */
    private boolean resumed = false;
    private RowFactory adapterFactory = new RowFactory(this);

    public interface ValueCallback {
        public  void onValue(String operationType);
    }

    public RouterFragment() {
    }

    /**
     * Channel numbers 1 to 14 for the 2.4 GHz band.
     */
    int channels2Ghz[] = {1,2,3,4,5,6,7,8,9,10,11,12,13,14};

/**
 * Channel numbers for the 5 GHz band, from 36 up to 177.
 */
int channels5Ghz[] = {36,40,44,48,52,56,60,64,100,104,108,112,116,120,124,
        128,132,136,140,144,149,153,157,161,165,169,173,177};

/**
 * Channel numbers from 1 to 233 in steps of 4.
 */
int allChannels[]  = {1,5,9,13,17,21,25,29,33,37,41,45,49,53,57,61,65,
        69,73,77,81,85,89,93,97,101,105,109,113,117,121,125,129,133,
        137,141,145,149,153,157,161,165,169,173,177,181,185,189,193,197,
        201,205,209,213,217,221,225,229,233};

    /**
     * Channel width choices in MHz, per band and in total.
     */
    int widths2Ghz[] = {20,40};
    int widths5Ghz[] = {20,40,80,160};
    int widthOptions[] = {20,40,80,160};

    /**
     * Gathers every index where arr holds value, in ascending order. For example,
     * indexesOf({1,0,1}, 1) gives {0,2}. The result is an empty array when there is no match.
     */
    public int[] indexesOf(int[] arr, int value) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) {
                result.add(i);
            }
        }
        int[] r = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            r[i] = result.get(i);
        }
        return r;
    }

    /**
     * Splits value on "/" and, for each part in turn, finds the first equal entry at or after the
     * slot that follows the previous match, so the indexes come out ascending. A part with no
     * match is skipped. Example with arr {"a","b","a"}: "b/a" gives {1,2}, and "a/a/a" gives {0,2}
     * because the third "a" finds nothing after index 2.
     */
    public int[] indexesOfSplit(String[] arr, String value) {
        String[] split = value.split("/");
        ArrayList<Integer> result = new ArrayList<Integer>();
        int k = 0;
        for( String c : split)    {
            for (int i = k; i < arr.length; i++) {
                if (arr[i].equals(c)) {
                    result.add(i);
                    k = i+1;
                    break;
                }
            }
        }
        int[] r = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            r[i] = result.get(i);
        }
        return r;
    }

    /**
     * Loads the definitions on the first call only. The result can still be null if no loader is
     * available or loading fails. caller is passed through to label the load.
     */
    public final RouterData.JsonRouter getJsonRouter(String caller)
    {
        if (RouterFragment.jsonRouter == null) {
            refreshRouterData("getJsonRouter "+ caller);
        }
        return RouterFragment.jsonRouter;
    }

    PredictiveLoader.PlanHost getPredictiveProvider(){
        return  predictiveProvider;
    }

    public RouterData.Model getModel()
    {
        return model;
    }


    /**
     * For each index whose status is 1, appends the title of the popup item at that index, joined
     * with "/". Status {1,0,1} over items A, B, C gives "A/C", the form indexesOfSplit splits
     * again. A null popup or menu gives "".
     */
    String buildMenuLabel(PopupMenu popup, int[] spinnerStatus)
    {
        final StringBuilder sb = new StringBuilder();

        if (popup != null && popup.getMenu() != null) {
            int spinArray[] = indexesOf(spinnerStatus, 1);
            for (int j = 0; j < spinArray.length; j++) {
                int index = spinArray[j];
                if (index >=0 && index < spinnerStatus.length) {
                    sb.append(popup.getMenu().getItem(index).toString());
                    if (j < spinArray.length-1) sb.append("/");
                }
            }
        }
        return sb.toString();
    }


    /**
     * Searches every vendor's models for the id. break leaves only the inner loop, so if two
     * vendors hold a model with the same id, the later vendor wins. With no match, model and
     * vendor keep their earlier values.
     */
    private void selectModel(int modelId)
    {
        RouterData.JsonRouter json = getJsonRouter("initModel");
        if (json != null) {
            for (RouterData.Vendor modVendor : json.vendors) {
                if (modVendor.models != null) {
                    for (RouterData.Model mod : modVendor.models) {
                        if (mod.Id == modelId) {
                            this.model = mod;
                            this.vendor = modVendor;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the shared cache so the next getJsonRouter call loads the definitions again.
     */
    public void resetJsonRouter(){ RouterFragment.jsonRouter = null;}

    /**
     * Loads the definitions from the first path that the loader's host reports. Without a loader,
     * the shared field is left as it was.
     */
    private void refreshRouterData(String caller)
    {
        AppState appInstance = AppState.INSTANCE;
        PredictiveLoader predLoader  = appInstance.getActivity().getLoader();
        if (predLoader != null) {
            String extn = predLoader.getHost().getStringPaths()[0];
            jsonRouter = RouterData.loadRouter(extn, caller, this.predictiveProvider);
            if (jsonRouter != null) {
                //check for update on router definition
                int currentRouterVersion = SynchronizeFile.getRouterVersion();
                // The file is synchronized and loaded again only when the reported version is
                // newer. For example, loaded version 3 and reported 4 trigger the update, while 4
                // and 4 keep what was loaded.
                if (currentRouterVersion > jsonRouter.JsonVersion) {
                    SynchronizeFile.updateJsonRouter(jsonRouter.JsonVersion, extn, null);
                    jsonRouter = RouterData.loadRouter(extn, caller, this.predictiveProvider);
                }
            }
        }
    }

    /**
     * Alias accepted through the alias dialog (action "8" in test) that has not been committed
     * yet. "" means none. It is static, so it outlives the view, and it is cleared by Done and by
     * accept calls posted from the vendor list.
     */
    private static String pendingAlias = "";
    private static String getPendingAlias(){return pendingAlias;}
    private static void setPendingAlias(String value){pendingAlias = value;}

    private String bssid = null;
    private String vendorName = null;
    private PredictiveLoader.PlanHost predictiveProvider = null;

    /**
     * Reports whether the template's name differs from the selected router's name, ignoring case:
     * "Office" and "office" count as unchanged. It returns false when either router or either name
     * is null.
     */
    private boolean isAliasChanged()
    {
        MapViewFragment mapFwk = AppState.INSTANCE.getActivity().getMapViewFragment();
        if (mapFwk.getNetworkState()==null || mapFwk.getOrCreateNewRouter() == null || mapFwk.getNetworkState() == null) return false;
        RouterInfo curentRouter = mapFwk.getNetworkState();
        RouterInfo template = mapFwk.getOrCreateNewRouter();
        if (curentRouter != null) {
            if ((curentRouter.getName() != null) && (template.getName() != null)) {
                return !template.getName().equalsIgnoreCase(curentRouter.getName());
            }
        }
        return false;
    }

    // Copies the edited router's data onto the target router
    private boolean copyRouterData(RouterInfo source, RouterInfo target)
    {
        // The target's scan results are replaced, not merged: they are cleared and every non-null
        // source result is added again field by field. Any exception is logged and gives false,
        // and the target may then be left partly updated because the clearing has already
        // happened.
        if (target == null || source == null) return false;
        try {
            target.setName(source.getName());
            target.setLocation(source.getLocation());
            target.setChannel(source.getChannel());
            target.setModel(source.getModel());
            target.setLabel(source.getLabel());
            target.clearScanResults();
            target.setActive(source.isActive());
            ArrayList<RouterInfo.ScanResult> list = source.getScanResults();
            for (RouterInfo.ScanResult scanResult : list) {
                if (scanResult != null) {
                    target.addScanResult(scanResult.getTimestamp(), scanResult.getChannelNumber(), scanResult.getBssid(),
                            scanResult.isHidden(), scanResult.getBandIndex(), scanResult.getNetworkName(),
                            scanResult.getEncryption(), scanResult.getCapabilities(), scanResult.getSignalLevel(),
                            scanResult.getVendorName(), scanResult.getOrder());
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("copyRouter", e.getMessage());
            return false;
        }
    }

    /**
     * Trims the string and removes one pair of enclosing brackets: "[WPA2]" becomes "WPA2" and " [
     * ] " becomes " ". A lone "[" and null are returned as they are. wrapBrackets does the
     * reverse.
     */
    public String stripBrackets(String string)
    {
        if (string != null) {
            string = string.trim();
        }
        if (string != null && string.length() >= 2 && string.charAt(0) == '[' && string.charAt(string.length() - 1) == ']') {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }

    /**
     * With an empty title, picks the title from the mode: "1" and "2" use fixed resource strings,
     * and "3" or "4" use the template router's name.
     */
    private void updateToolbar(String title)
    {
        if (title == "") {
            if (mode.equals("1")) {
                title = String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.predictive_manage_title));
            } else if (mode.equals("2")) {
                title = String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.predictive_manageVendor_title));
            }
            else if (mode.equals("3") || mode.equals("4")) {
                MainActivity mainActivity = AppState.INSTANCE.getActivity();
                MapViewFragment mapFragment = mainActivity.getMapViewFragment();
                RouterInfo router = mapFragment.getOrCreateNewRouter();
                String title2 = router.getName();
                if (title2 != null && !title2.equals("")) {
                    // A pending alias takes priority over the stored name and is written back onto
                    // the template, so the shown name and the saved name match.
                    if (!getPendingAlias().equals("")) {
                        title2 = getPendingAlias();
                        router.setName(title2);
                    }
                    // A name that differs from the selected router marks the fragment busy, so the
                    // next commit or accept copies the template over.
                    if (this.isAliasChanged()) {

                        this.setBusy(true);
                    }

                } else {
                    if (!getPendingAlias().equals("")) {
                        title2 = getPendingAlias();
                    } else
                        title2 = (AppState.INSTANCE.getActivity().getMapViewFragment()).generateApName(router);
                    router.setName(title2);
                }
                title = title2;
            }
        }
        MainActivity mainActivity = AppState.INSTANCE.getActivity();
        mainActivity.setToolbarTitle(title, true,"updateToolbarState");

        String transitionId = mainActivity.getSourceName(this, 7)+ " - updateToolbarState";
        AppState.INSTANCE.getActivity().showExpandedToolbar(transitionId, false, true,null);

    }


    /**
     * param1 is the mode ("1", "2", "3" or "4"); param2 is a title or a numeric model id.
     */
    public static RouterFragment newInstance(String param1, String param2) {


    RouterFragment  newInstance = new RouterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        newInstance.setArguments(args);
        return newInstance;
    }

    /**
     * True when the map has no selected router; commitRouter then places the template as a new
     * router instead of copying onto an existing one.
     */
    boolean hasNoRouter()
    {
        MapViewFragment mapFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
        return mapFragment.getNetworkState() == null;
    }

    /**
     * The width is the screen width minus 130dp. For example, a 1080 px screen at density 3 gives
     * 1080 - 390 = 690. On a Chromebook the real width is treated as dp and converted first. The
     * result goes into the field for the current orientation, and outside Chromebooks the activity
     * then refreshes its layout parameters.
     */
    public void setLayoutWidth(LinearLayout linearLayout)
    {
       int orientation = MiscUtils.getOrientation();
       MainActivity mainActivity = AppState.INSTANCE.getActivity();
       int screenWidth = mainActivity.isChromebook() ? (int) MiscUtils.dpToPx(MiscUtils.getRealScreenSize().x) : MiscUtils.getRealScreenSize().x;
       float psfValue = 130;
       int layoutWidth = screenWidth - (int) MiscUtils.dpToPx(psfValue);
       if (orientation != Configuration.ORIENTATION_LANDSCAPE ) {

           portraitWidth = layoutWidth;
        }
        else{
           landscapeWidth = layoutWidth;
        }
       if (!mainActivity.isChromebook())
          mainActivity.refreshLayoutParams();
    }

    /**
     * With delayed set, the width is applied after the next global layout pass, and the listener
     * removes itself so it runs only once.
     */
    private void applyLayoutWidth(boolean delayed)
    {
        if (rootView != null) {
            final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(NPFog.d(2131300348));

            if (linearLayout != null) {
                if (delayed) {
                    linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            setLayoutWidth(linearLayout);
                            linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                } else {
                    setLayoutWidth(linearLayout);
                }
            }
        }
    }

    /**
     * Marks the fragment busy when the template's channel differs from this model's Id, so Done or
     * accept will copy the template.
     */
    private void setupOptionButtons(final RouterData.Model model)
    {
         MainActivity mainActivity = AppState.INSTANCE.getActivity();
         MapViewFragment mapFragment = mainActivity.getMapViewFragment();
         RouterInfo mapRouter = mapFragment.getOrCreateNewRouter();

         if (mapRouter != null && mapRouter.getChannel() != model.Id) {

             setBusy(true);
         }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 MainActivity currentActivity = AppState.INSTANCE.getActivity();
                 MapViewFragment mapFragment = currentActivity.getMapViewFragment();
                 if (mapFragment != null && mapFragment.getOrCreateNewRouter() != null) {
                     RouterInfo router0 = mapFragment.getOrCreateNewRouter();
                     // Navigation is refused while the template is on channel 1 and holds more
                     // than three scan results. For example, 4 results block it and 3 let it
                     // through. Otherwise the survey is reset before the model list opens.
                     boolean preventRouting = router0.getChannel() == 1 && router0.getScanResults().size() > 3;
                     if (preventRouting) {
                         // do not route to next fragment
                         return;
                     }
                     mapFragment.resetSurvey();
                 }
                AppState.INSTANCE.getActivity().openRouterSettings("1","", "");
            }
        };

        LinearLayout routerOption = (LinearLayout) rootView.findViewById(NPFog.d(2131299612));
        if (routerOption != null) {
            routerOption.setOnClickListener(onClickListener);
        }
        View.OnClickListener onClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tvTitle = (TextView) rootView.findViewById(NPFog.d(2131298355));
                if (tvTitle != null) {
                    MainActivity currentActivity =   AppState.INSTANCE.getActivity();
                    MapViewFragment mapFragment = currentActivity.getMapViewFragment();
                    if (mapFragment != null && mapFragment.getOrCreateNewRouter() != null) {
                        RouterInfo router0 = mapFragment.getOrCreateNewRouter();
                        boolean preventRouting = router0.getChannel() == 1 && router0.getScanResults().size() > 3;
                        if (preventRouting) {

                            // do not route to next fragment
                           return;
                        }
                        mapFragment.resetSurvey();
                    }
                    // Opens the vendor list with the current title text, after the same channel
                    // and scan-count check as the model button.
                    AppState.INSTANCE.getActivity().openRouterSettings("2","", tvTitle.getText().toString());
                }
            }
        };
        LinearLayout vendorOption = (LinearLayout) rootView.findViewById(NPFog.d(2131299613));
        if (vendorOption != null) {
            vendorOption.setOnClickListener(onClickListener2);
        }

        View.OnClickListener onClickListener3 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drops clicks that come within one second of the last accepted click. With clicks
                // at 5000, 5600 and 6100 ms, the second is dropped. lastClickTime is set only
                // after the commit.
                long clickTime = System.currentTimeMillis();
                if (clickTime -  lastClickTime > 1000) {

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The alias is already on the template at this point, so the pending copy is
                    // cleared before committing.
                    setPendingAlias("");

                    // false here means commitRouter does update the recent vendors list.
                    commitRouter(false);
                    lastClickTime = clickTime;
                }
            }
        };

        LinearLayout doneOption = (LinearLayout) rootView.findViewById(NPFog.d(2131299433));
        if (doneOption != null) {
            doneOption.setOnClickListener(onClickListener3);
            // Done is offered only when no router is selected, that is, when the template would
            // become a new router.
            doneOption.setVisibility(hasNoRouter() ? View.VISIBLE : View.GONE);
        }
        initialPosition = -1;
     }

     /**
      * Puts brackets around each template scan result's capabilities, marks the template active
      * when any scan result passes SettingPredicate, and then makes the template the selected
      * access point if none exists. Otherwise it copies the template onto the selected router.
      */
     private void syncRouterEdits()
     {
        MainActivity mainActivity = AppState.INSTANCE.getActivity();
        if (mainActivity  != null) {
            MapViewFragment mapFragment = mainActivity.getMapViewFragment();
            {
                if (mapFragment != null) {
                    RouterInfo  routerTemplate = mapFragment.getOrCreateNewRouter();
                    if (routerTemplate != null) {
                        ArrayList<RouterInfo.ScanResult> scanResults =  routerTemplate.getScanResults();
                        for (RouterInfo.ScanResult scRes : scanResults) {
                                scRes.setCapabilities(wrapBrackets(scRes.getCapabilities()));
                        }
                        RouterInfo.ScanResult active =  routerTemplate.getScanResults().stream().filter(new SettingPredicate()).findAny().orElse(null);
                        routerTemplate.setActive(active != null);
                        if ( mapFragment.getNetworkState() == null){
                            mapFragment.setSelectedAccessPoint(routerTemplate);
                        }
                        else{
                            copyRouterData(mapFragment.getOrCreateNewRouter(), mapFragment.getNetworkState());
                        }

                    }
                }
            }
        }
     }

     /**
      * Order matters: edits are synced first, so the selected router holds the template's data
      * before the old marker is deleted and the router is placed again. Passing false also pushes
      * the model onto the recent vendors list.
      */
     private void commitRouter(boolean updateRecents) {

            MainActivity mainActivity = AppState.INSTANCE.getActivity();
            if (mainActivity  != null) {
                MapViewFragment mapFragment = mainActivity.getMapViewFragment();
                {
                    boolean useTemplate =  hasNoRouter();
                    // For an existing router, a changed alias alone is enough to force the sync
                    // below.
                    if (mapFragment.getNetworkState() != null && !useTemplate) {
                        if (this.isAliasChanged()) this.setBusy(true);
                    }
                    // isBusy is also true while editPosition is set, so a row edit in progress
                    // forces a sync as well.
                    if (this.isBusy() || useTemplate) {
                        syncRouterEdits();
                        this.setBusy(false);
                    }
                     if (mapFragment != null) {
                        com.lansatec.netspot.menu.mapview.components.MovableMarker currentMarker = mapFragment.getActiveLocation();
                        if (currentMarker != null) {
                            mapFragment.deleteRouterMap(currentMarker);
                        }
                        // For an existing router, every scan result's timestamp is reset to 0
                        // before the router is placed again.
                        if (!useTemplate) {
                            ArrayList<RouterInfo.ScanResult> list = mapFragment.getNetworkState().getScanResults();
                            for (RouterInfo.ScanResult scanResult : list) {
                                if ( scanResult != null){
                                    scanResult.setTimestamp(0);
                                }
                            }
                        }

                        mapFragment.placeRouter(mapFragment.getNetworkState(),null,null,false);
                        if (!updateRecents){
                             ArrayList<String> listRecentVendors = AppState.INSTANCE.getSettings().getListRecentVendors();
                             // The entry is the vendor's hash code, "_", then the model Id. For
                             // example, hash 12345 and Id 7 give "12345_7". An existing equal
                             // entry is removed first, so the entry moves to the front without
                             // appearing twice.
                             String entry =  mapFragment.getNetworkState().getModel().vendor.hashCode()+"_"+ mapFragment.getNetworkState().getModel().Id;
                             listRecentVendors.remove(entry);
                             listRecentVendors.add(0, entry);
                             // After the insert there are at most six entries; dropping index 5
                             // keeps the five most recent ones.
                             if (listRecentVendors.size() > 5){
                                 listRecentVendors.remove(5);
                             }
                             AppState.INSTANCE.getSettings().saveListRecentVendors(listRecentVendors);

                             AppState app = AppState.INSTANCE;
                             MainActivity mainAct = app.getActivity();
                             mainAct.refreshRouterList(null);

                         }
                    }

                }
            }


    }

    /**
     * Null or empty input gives "[]". Otherwise the string is trimmed and a missing bracket is
     * added on each side: "WPA2" becomes "[WPA2]" and "[WPA2" becomes "[WPA2]".
     */
    public String wrapBrackets(String string){
            if (string == null || string.isEmpty()){
                return "[]";
            }
            string = string.trim();
            if (string.charAt(0) != '['){
                string = '[' + string;
            }
            if (string.charAt(string.length()-1) != ']'){
                string = string + ']';
            }
            return string;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so mode, model and the edit flags
        // survive rotation.
        setRetainInstance(true);

        if (getArguments() != null) {
            modeArg = getArguments().getString(ARG_PARAM1);
            title = getArguments().getString(ARG_PARAM2);
            mode = modeArg;
            int modelIndex = -1;
            // The title doubles as a model id when it parses as an integer; otherwise the id stays
            // -1.
            try{
                 modelIndex = Integer.parseInt(title);
            }catch(NumberFormatException e){

            }
            PredictiveLoader predLoader  = AppState.INSTANCE.getActivity().getLoader();
            if (predLoader != null){
                this.predictiveProvider =  predLoader.getHost();
            }
            selectModel(modelIndex);
            // A model list opened with a positive model id shows that model instead. For example,
            // newInstance("1","12") runs in mode "4" with model 12, while "1" with "abc" stays
            // "1".
            if (mode.equals("1") && modelIndex > 0){
                mode = "4";
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Does nothing until the fragment has resumed once. The alias menu appears only in modes
        // "3" and "4".
        if(!resumed){
            return;
        }
        menu.clear();

        if (mode.equals("3") || mode.equals("4")) {
             menuInflater.inflate(R.menu.routeralias_menu, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();
            // Only the edit-alias item with a loaded model is handled here; anything else goes to
            // the superclass.
            if (id != R.id.action_editalias || model ==null) {
                return super.onOptionsItemSelected(item);
            }
            else
            {
                String title = "";
                MainActivity mainActivity = AppState.INSTANCE.getActivity();
                MapViewFragment mapFragment = mainActivity.getMapViewFragment();
                RouterInfo router =  mapFragment.getOrCreateNewRouter();
                if (router != null && router.getName() != null) {
                    title = router.getName();
                }
                // An unnamed template gets a generated name as the dialog's starting text. The "8"
                // code matches the alias branch in test.
                if (title == null || title.equals("")) {
                    title =  (AppState.INSTANCE.getActivity().getMapViewFragment()).generateApName(router);
                }
                String prompt = getResources().getString(NPFog.d(2131823906));
                mainActivity.showEditTextFragment("8", prompt, title, null, "predictiveRoutersAliasFragment");
                return super.onOptionsItemSelected(item);
            }
    }

    @Override
    public void onAttach(Context activity) {
            super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A layout is inflated only for modes "1", "2" and "4"; for any other mode nothing is
        // inflated and null is returned below.
        switch(mode) {
            case "1":
                rootView = inflater.inflate(R.layout.fragment_router_main, container, false);
                break;
            case "2":
                rootView = inflater.inflate(R.layout.fragment_router, container, false);
                break;
            case "4":
                rootView = inflater.inflate(R.layout.fragment_custom_router, container, false);
                break;
        }
        if (rootView == null) return null;



        // Height 0 with weight 1 makes the content frame fill the space its siblings leave in the
        // LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

        contentFrame = (FrameLayout) rootView.findViewById(NPFog.d(2131300134));

        if (contentFrame != null) {
            contentFrame.setLayoutParams(layoutParams);
        }

        activity = getActivity();
        context = getContext();


        if (mode.equals("1") || mode.equals("2") || mode.equals("4")) {
            recyclerView = (RecyclerView) rootView.findViewById(NPFog.d(2131300120));
            if (recyclerView != null) {
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setHasFixedSize(false);
                // use a linear layout manager
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(layoutManager);

                // The factory picks the row adapter for this mode and passes the title along.
                adapter = adapterFactory.createRow(mode, context, title);
                recyclerView.setAdapter(adapter);
                adapter.setRecyclerView(recyclerView);


                // In the vendor list, the list button goes back to the model list and the title is
                // shown as the heading.
                if (mode.equals("2")) {
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppState.INSTANCE.getActivity().openRouterSettings("1", "", "");
                        }
                    };
                    LinearLayout listButton = (LinearLayout) rootView.findViewById(NPFog.d(2131299603));
                    if (listButton != null) {
                        listButton.setOnClickListener(onClickListener);
                    }
                    TextView textView = (TextView) rootView.findViewById(R.id.textView1);

                    if (textView != null) {
                        textView.setText(title);
                    }
                }

                else
                if (mode.equals("4")) {

                    String vendorValue;
                    String modelValue;
                    // Fixed English labels are the fallback when there is no host to supply the
                    // resource strings.
                    if (predictiveProvider != null)
                        vendorValue = predictiveProvider.getResourceString("predictive_CustomVendor_title");
                    else
                        vendorValue = "Custom vendor";

                    if (predictiveProvider != null)
                        modelValue = predictiveProvider.getResourceString("predictive_CustomAP_title");
                    else
                        modelValue = "Custom Access Point";

                    // A model with Id 1 keeps the custom labels; any other loaded model shows its
                    // vendor and model names and records the vendor's BSSID and name.
                    if ((model != null) && (vendor != null) && (model.Id != 1))
                    {
                        vendorValue = vendor.Name;
                        modelValue = model.Name;
                        bssid = vendor.BSSID;
                        vendorName = vendorValue;
                    }

                    TextView vendorLabel = (TextView) rootView.findViewById(R.id.textView1);
                    if (vendorLabel != null) {
                        vendorLabel.setText(vendorValue);
                    }
                    TextView modelLabel = (TextView) rootView.findViewById(NPFog.d(2131300001));
                    if (modelLabel != null) {
                        modelLabel.setText(modelValue);
                    }

                    TextView modelDescription = (TextView) rootView.findViewById(NPFog.d(2131300000));

                    if (modelDescription != null) {
                        // The description is built from model, which can still be null here.
                        modelDescription.setText(ModelSummary.buildDescription(model));
                     }

                    if (model != null) {
                        setupOptionButtons(model);
                    }
               }
                // The width is set after the first layout so the orientation and screen size are
                // settled.
                this.applyLayoutWidth(true);
            }
       }

        // Submitting passes the query to the adapter as a filter, and clearing the query passes
        // "". The tag is 1 while typing and 0 after a submit or clear.
        CustomSearchView  searchView = (CustomSearchView) rootView.findViewById(NPFog.d(2131299679));
        if (searchView != null)
        {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String text) {
                    MiscUtils.hideKeyboard();
                    adapter.onValue(text);
                    searchView.clearFocus();
                    searchView.setTag(0);
                    return false;
                }
                @Override
                public boolean onQueryTextChange(String text) {
                    searchView.setTag(1);
                    if (searchView.getQuery().length() == 0)
                    {

                        MiscUtils.hideKeyboard();
                        adapter.onValue("");
                        searchView.clearFocus();
                        searchView.setTag(0);
                    }
                    return false;
                }
            });
            // The close button is looked up by its framework id name; clicking it clears the query
            // and submits, which reaches the empty-query branch above.
            int searchCloseBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeButton = (ImageView) searchView.findViewById(searchCloseBtnId);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchView.setQuery("", true);
                    searchView.clearFocus();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Registers this fragment as MiscUtils' filter and predicate, which is how accept and test
        // get called. onHiddenChanged repeats this.
        MiscUtils.getInstance().setFilter(this, false);
        MiscUtils.getInstance().setPredicate(this);

        updateToolbar("");
        MainActivity mainActivity = AppState.INSTANCE.getActivity();
        mainActivity.updateWindowPaddingForTablet(rootView);
        // For the band adapter, scrolls to the edited row once editPosition is set; the listener
        // stays attached until that happens.
        if ((adapter instanceof RouterBandAdapter)){
              recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

                     @Override
                     public void onGlobalLayout() {

                         if (editPosition != -1) {
                             recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                             int scrollPosition = editPosition;
                             recyclerView.scrollToPosition(scrollPosition);
                         }
                     }
              });
        }
    }

    /**
     * Calls coming while the alias dialog is current are ignored. An existing, busy router with a
     * scan session is committed only while the map screen is not in the foreground (a back from the
     * access point's screens), and without updating the recent vendors list. editPosition is
     * cleared whenever a scan session exists. Always returns true.
     */
    @Override
    public boolean accept(String string) {

        String postingTag = null;

        MainActivity mainActivity = AppState.INSTANCE.getActivity();
        {
            postingTag = (mainActivity == null) ? null : mainActivity.getCurrentFragmentTag();
            if (mainActivity != null) {

                if ((postingTag == null) || (!postingTag.equals("predictiveRoutersAliasFragment"))) {

                    if ((!hasNoRouter()) && this.isBusy()) {

                        MapViewFragment mapFragment = mainActivity.getMapViewFragment();
                        if (mapFragment != null) {
                            if (mapFragment.getScanSession() != null) {
                                if (!mainActivity.isInForeground()) {
                                    this.commitRouter(true);
                                }
                                editPosition = -1;
                            }
                        }
                    }
                    // Calls posted from the vendor list drop any pending alias.
                    if (postingTag != null) {
                        if (postingTag.equals("predictiveVendorsFragment")) {
                            this.setPendingAlias("");
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public String getLabel() {
        return "RouterFragment";
    }

    /**
     * The width is recomputed after the new configuration's layout pass, and the tablet padding is
     * applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.applyLayoutWidth(true);
        MainActivity mainActivity = AppState.INSTANCE.getActivity();
        mainActivity.updateWindowPaddingForTablet(rootView);
    }
    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible again, it registers as filter and predicate once
        // more.
        if (!hidden)
        {
            MiscUtils.getInstance().setFilter(this, false);
            MiscUtils.getInstance().setPredicate(this);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
                 paused = true;
    }

    @Override
    public void onStart() {
            super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
             paused = false;
             resumed = true;
    }

    public RouterData.Vendor getVendor(){ return vendor; }

    /**
     * An item counts as enabled exactly when its scan result is hidden.
     */
    public static boolean isEnabledItem(RouterInfo.ScanResult item)
    {
        return item.isHidden();
     }

    /**
     * setBusy(false) does not clear editPosition, so the fragment stays busy while a row edit is
     * in progress.
     */
    public boolean isBusy() {
        return (this.busy || editPosition != -1);
     }
    public void setBusy(boolean value) {
        this.busy = value;
     }

    /**
     * Returns false and changes nothing when the new value equals the old one. Action "8" applies
     * an alias only if no other access point already uses that name; a duplicate shows a message
     * and restores the old name. Any other action code just returns true.
     */
    @Override
    public boolean test(String actionCode, String propertyValue, String actionValue) {
        if (propertyValue.equals(actionValue)) return false;
        MainActivity mainActivity = AppState.INSTANCE.getActivity();

        MapViewFragment mapFragment = mainActivity.getMapViewFragment();
        final RouterInfo routerFrom = mapFragment.getOrCreateNewRouter();


        if (actionCode.equals("8")) {
            if (!mainActivity.getMapViewFragment().hasAccessPointNamed(actionValue)) {
                routerFrom.setName(actionValue);
                setPendingAlias(actionValue);
            }
            else{
                 String format = getString(NPFog.d(2131823913));
                 String message = String.format(format, actionValue);
                 mainActivity.toastFromMainThread(message);
                 routerFrom.setName(propertyValue);
            }
        }
        else if (actionCode.equals("9")) {
            // The index must lie within the template's scan results. With 3 results, editPosition
            // 2 is changed and 3 is skipped.
            if (editPosition != -1 && routerFrom.getScanResults().size() - 1 >= editPosition) {
                RouterInfo.ScanResult scanResult = routerFrom.getScanResults().get(editPosition);
                scanResult.setEncryption(actionValue);
            }

        }

        return true;
    }

    /**
     * Writes the shared static cache, so every instance sees the new definitions.
     */
    public void setJsonRouter(RouterData.JsonRouter jsRouter) {
        this.jsonRouter = jsRouter;
    }

}
