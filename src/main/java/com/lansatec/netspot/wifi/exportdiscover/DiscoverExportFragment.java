/*
 * Shows the access points collected by AccessPointsAdapterExport and exports the ticked ones. The
 * adapter and its selection are created once per fragment instance and registered with the Wi-Fi
 * controller. It is refreshed on resume and on swipe, and unregistered in onDestroy. The export
 * button walks the selection and builds one CSV body per BSSID from the adapter's history. Each
 * body goes to its own file in the app's external files directory, and all files are shared in one
 * chooser through FileProvider content URIs.
 */
package com.lansatec.netspot.wifi.exportdiscover;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;

//смотрим и экспортируем данные в csv
public class DiscoverExportFragment extends Fragment {
    /**
     * Must match the authority of a FileProvider declared for the app, or getUriForFile throws
     * instead of returning a URI.
     */
    static final String FILE_PROVIDER_AUTHORITY = "com.lansatec.netspotapp.fileprovider";


    private ExportSelectedAccessPoints channelSelectedAccessPointsForExport;
    private AccessPointsAdapterExport accessPointsAdapterExport;
    /**
     * Set after the first onCreateView. A recreated view then reuses the same adapter and
     * selection, keeping ticks and history, and the adapter is not registered twice.
     */
    private boolean alwaysConfiguredAdapter = false;

    private SwipeRefreshLayout swipeRefreshLayoutBottom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.discover_export, container, false);

        Button button = (Button) view.findViewById(R.id.button5);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                // isAdded guards getActivity and the resource lookups below, which need an
                // attached fragment.
                if (isAdded()) {

                    final MainActivity activity = (MainActivity) getActivity();
                    final String dialogTitle = getTitle(activity);
                    List<WiFiDetail> wiFiDetailList = accessPointsAdapterExport.getWiFiHistory();

                    ExportSelectedAccessPoints obj = getChannelSelectedAccessPointsForExport();

                    // Export stops with a no_data toast when there is no history at all or nothing
                    // is ticked.
                    if (!dataAvailable(wiFiDetailList) || (obj == null) || (obj.getCheckedBSSID().size() == 0)) {

                        Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_LONG).show();

                    } else {

                        ArrayList<Uri> uris = new ArrayList<Uri>();

                        File file = null;

                        for (ExportSelectedAccessPoints.SelectedAccessPoints SelectedAccessPointsItem : obj.getCheckedBSSID()) {

                            // Sightings are matched by BSSID, so only the checked point's own
                            // sightings go into its file.
                            String data = getData(wiFiDetailList, SelectedAccessPointsItem.getBSSID());

                            if (data.length() > 0) {

                                try {
                                    // Colons are replaced for the file name: SSID Home with BSSID
                                    // aa:bb:cc:dd:ee:ff gives Home (aa-bb-cc-dd-ee-ff).csv.
                                    String name = SelectedAccessPointsItem.getBSSID().replace(':', '-');
                                    file = writeToFile(data, SelectedAccessPointsItem.getSSID() + " (" + name + ")");
                                    uris.add(FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }

                            }

                        }
                        // Ticked points may have no sightings, or every write may have failed;
                        // either way there is nothing to share.
                        if (uris.isEmpty()) {
                            Toast.makeText(activity, R.string.no_data, Toast.LENGTH_LONG).show();
                            return;
                        }
                        final Intent shareIntent = createIntent(dialogTitle, uris);
                        final Intent intent = createChooserIntent(shareIntent, dialogTitle);


                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });


        final FragmentActivity parentActivity = getActivity();


        swipeRefreshLayoutBottom = (SwipeRefreshLayout) view.findViewById(R.id.graphRefreshBottom);
        swipeRefreshLayoutBottom.setOnRefreshListener(new ListViewOnRefreshListener());
        if (!alwaysConfiguredAdapter) {

            channelSelectedAccessPointsForExport = new ExportSelectedAccessPoints();

            accessPointsAdapterExport = new AccessPointsAdapterExport(parentActivity, channelSelectedAccessPointsForExport, this);

        }
        ListView listView = (ListView) view.findViewById(R.id.accessPointsViewForGraph);
        listView.setAdapter(accessPointsAdapterExport);
        if (!alwaysConfiguredAdapter) {

            AppState.INSTANCE.getWifiController().register(accessPointsAdapterExport);

            alwaysConfiguredAdapter = true;

        }
        return view;
    }


    private ExportSelectedAccessPoints getChannelSelectedAccessPointsForExport() {

        return (accessPointsAdapterExport != null) ? accessPointsAdapterExport.getChannelSelectedAccessPoints() : null;
    }


    /**
     * Builds one CSV body for the BSSID. It returns an empty string, without the caption, when no
     * sighting matches, and the caller then skips the file.
     */
    String getData(List<WiFiDetail> list, String BSSID) {

        final StringBuilder caption = new StringBuilder(getString(R.string.string_2131820791));
        final StringBuilder contents = new StringBuilder();
        Closure<WiFiDetail> wiFiDetailClosure = new WiFiDetailClosure(contents, BSSID);
        // Rows follow the order of the list passed in, which getWiFiHistory sorts by timestamp.
        IterableUtils.forEach(list, wiFiDetailClosure);

        if (contents.length() == 0)
            return "";


        return caption.append(contents).toString();
    }

    private boolean dataAvailable(List<WiFiDetail> list) {

        return !list.isEmpty();
    }

    private String getTitle(MainActivity activity) {


        return getResources().getString(R.string.export_title);

    }


    private class ListViewOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            refresh(true);
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayoutBottom;
    }

    /**
     * userRefresh is true for a swipe and false from onResume; the class name tells the controller
     * who asked.
     */
    private void refresh(final boolean userRefresh) {

        swipeRefreshLayoutBottom.setRefreshing(true);
        AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(userRefresh, false, getClass().getName());
        swipeRefreshLayoutBottom.setRefreshing(false);


    }

    @Override
    public void onResume() {
        super.onResume();
        refresh(false);
    }

    @Override
    public void onDestroy() {
        // Unregistering in onDestroy rather than onDestroyView pairs with registration happening
        // once per fragment instance.
        AppState.INSTANCE.getWifiController().unregister(accessPointsAdapterExport);
        super.onDestroy();
    }

    private File writeToFile(String result, String ssid) throws IOException {
        // getExternalFilesDir can return null when shared storage is unavailable; the file then
        // gets a bare relative name, and base falls back to the current directory for the check.
        final File path = getContext().getExternalFilesDir(null);

        File file = new File(path, ssid + ".csv");

        final File base = (path == null) ? new File("").getAbsoluteFile() : path;
        // The SSID is part of the name, so one containing path parts such as ../ could resolve
        // elsewhere. The canonical check throws IOException for any name outside base, and the
        // caller reports and skips that file.
        if (!isInsideDirectory(base, file)) {
            throw new IOException("Invalid file name: " + ssid);
        }

        FileOutputStream fOut = new FileOutputStream(file);
        try {
            // getBytes uses the platform default charset. A failed write is logged and rethrown.
            fOut.write(result.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", "File write failed: " + e.toString());
            throw e;
        } finally {
            fOut.close();
        }


        return file;
    }

    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling directory such as files2 from matching a base of
        // files by prefix.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    private Intent createIntent(String dialogTitle, ArrayList<Uri> data) {
        Intent shareIntent =
                createSendIntent();

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_TITLE, dialogTitle);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, dialogTitle);
        shareIntent.setType("text/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, data);
        return shareIntent;
    }

    Intent createSendIntent() {
        return new Intent(Intent.ACTION_SEND_MULTIPLE);
    }

    Intent createChooserIntent(Intent share, String dialogTitle) {
        return Intent.createChooser(share, dialogTitle);
    }

    private class WiFiDetailClosure implements Closure<WiFiDetail> {

        private final StringBuilder result;
        private final String BSSID;

        private WiFiDetailClosure(StringBuilder result, String BSSID) {
            this.result = result;
            this.BSSID = BSSID;
        }

        @Override
        public void execute(WiFiDetail input) {
            // The signal is read for every sighting, but a row is written only for the matching
            // BSSID.
            WiFiSignal wiFiSignal = input.getWiFiSignal();

            if (input.getBSSID().equals(BSSID)) {

                // Each row holds timestamp, level, channel, frequency and capabilities, for
                // example "…, -67dBm, 6, 2437MHz, [WPA2-PSK]"; Locale.ENGLISH keeps the digits
                // Western.
                result.append(String.format(Locale.ENGLISH, "%s, %ddBm, %d, %d%s, %s\n",
                        input.getTimestamp(), (int) wiFiSignal.getLevel(), wiFiSignal.getPrimaryWiFiChannel().getChannel(),
                        wiFiSignal.getPrimaryFrequency(), "MHz", input.getCapabilities()));
            }
        }
    }

    static class Adapter extends FragmentPagerAdapter {

        /**
         * Both lists are filled together by addFragment, so one position indexes a fragment and
         * its title alike.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
