package core;

import android.content.Context;

import com.lansatec.netspot.NetSpotHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Looks up the maker of a network card from the first three bytes of its MAC address. The table is
 * read once from the asset VENDORS_ASSET, one "XX-XX-XX (hex)&lt;tab&gt;Vendor" line per prefix as
 * in the IEEE OUI list; without that asset every lookup gives an empty name.
 */
public class NetSpotService {
    static final String VENDORS_ASSET = "oui.txt";

    private Map<String, String> vendors;

    /**
     * The vendor of the BSSID ("00:11:22:33:44:55"), or "" when unknown.
     */
    public synchronized String lookupVendor(String bssid) {
        if (bssid == null || bssid.length() < 8) {
            return "";
        }
        if (vendors == null) {
            vendors = load(NetSpotHelper.getAppContext());
        }
        String vendor = vendors.get(bssid.substring(0, 8).replace(':', '-').toUpperCase(Locale.ENGLISH));
        return vendor == null ? "" : vendor;
    }

    private static Map<String, String> load(Context context) {
        Map<String, String> result = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(VENDORS_ASSET), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int mark = line.indexOf("(hex)");
                if (mark > 0) {
                    String prefix = line.substring(0, mark).trim().toUpperCase(Locale.ENGLISH);
                    String name = line.substring(mark + 5).trim();
                    if (prefix.length() == 8 && !name.isEmpty()) {
                        result.put(prefix, name);
                    }
                }
            }
        } catch (IOException e) {
            // No table: vendors stay unknown.
        }
        return result;
    }
}
