/*
 * Copies one scan result into display fields when it is constructed; there are no setters, so a
 * WifiSetting keeps the values the scan had at that moment. The title is a resource string chosen
 * by band group, and the bandwidth is the frequency width of a WiFiWidth constant.
 */
package app.router;

import com.lansatec.netspot.AppState;
import com.lansatec.predictive.RouterInfo;

import com.lansatec.netspot.wifi.band.WiFiWidth;

public class WifiSetting {

    private long id;
    private String title;
    private String bssid;
    private String signal;
    private String key; //capabilities
    private byte type;
    private String ssid;
    boolean hidden;
    private String bandwidth;
    private String mode;//NetworkName
    private int channel;
    private float rate;

    public WifiSetting(RouterInfo.ScanResult result) {
        id = result.getTimestamp();

        // Groups 0 and 1 each pick their own string, and every other value, including negative
        // ones, falls through to the third.
        int groupStringId = result.getBandGroup() == 0 ? 2131821000 :
                result.getBandGroup() == 1 ? 2131821001 :
                2131821002;

        // The cast to String requires the resource text to have no styling, because styled text
        // comes back as a different CharSequence type.
        title = (String) AppState.INSTANCE.getActivity().getResources().getText(groupStringId);
        type = result.getBandGroup();
        hidden = result.isHidden();
        ssid = result.getEncryption();
        bssid = result.getBssid();
        signal = String.valueOf(result.getChannelNumber());
        key = result.getCapabilities();
        rate = result.getSignalLevel();
        bandwidth = parseBandwidth(result.getVendorName());
        mode = result.getNetworkName();
        channel = result.getOrder();
    }

    /**
     * Looks the text up as a WiFiWidth constant name. A null, an unknown name or any other failure
     * falls back to MHZ_20, so the result is always a width's frequency width as a string.
     */
    private String parseBandwidth(String v) {
        WiFiWidth channelWidth;
        try {
            channelWidth = WiFiWidth.valueOf(v);
        } catch (Exception ex) {
            channelWidth = WiFiWidth.MHZ_20;
        }

        return String.valueOf(channelWidth.getFrequencyWidth());
    }

    public int getChannel() {
        return channel;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getSignal() {
        return signal;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public byte getType() {
        return type;
    }
}
