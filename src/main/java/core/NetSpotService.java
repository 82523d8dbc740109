package core;

import android.content.Context;

import com.lansatec.netspot.NetSpotHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Looks up the maker of a network card from the first three bytes of its MAC address. The table is
 * read once, one "XX-XX-XX (hex)&lt;tab&gt;Vendor" line per prefix as in the IEEE OUI list: from the
 * asset VENDORS_ASSET when the app ships one, else from the system's copy of the list
 * (VENDORS_FILE, Debian's ieee-data) when there is one; without either every lookup gives "".
 */
public class NetSpotService {
    static final String VENDORS_ASSET = "oui.txt";
    static final String VENDORS_FILE = "/usr/share/ieee-data/oui.txt";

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
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(context), "UTF-8"))) {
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

    private static InputStream open(Context context) throws IOException {
        try {
            return context.getAssets().open(VENDORS_ASSET);
        } catch (IOException e) {
            return new FileInputStream(VENDORS_FILE);
        }
    }
}
