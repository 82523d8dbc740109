package app.map.markers;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.wifi.band.WiFiWidth;

public class WifiItem{

    String ssid;
    String mac;
    int channel;
    int signalLevel;
    WiFiWidth bandwidth;
    String vendor;
    String security;
    private boolean selected;
    int noiseLevel;

    public WifiItem(String mac, String ssid,int channel,int signalLevel,WiFiWidth bandwidth, final String vendor, String security, boolean selected,int noiseLevel) {
        this.mac=mac;
        // The SSID is passed through MiscUtils.maskSsid once here; getSsid returns the stored
        // result, not the original argument.
        this.ssid = MiscUtils.maskSsid(ssid);
        this.channel=channel;
        this.signalLevel=signalLevel;
        this.bandwidth=bandwidth;
        this.vendor=vendor;
        this.security=security;
        this.selected=selected;
        this.noiseLevel=noiseLevel;
    }

    public String getMac() {
        return mac;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public int getChannel() {
        return channel;
    }

    public WiFiWidth getBandwidth() {
        return bandwidth;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getVendor() {
        return vendor;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSecurity() {
        return security;
    }

    public int getNoiseLevel() {
        return noiseLevel;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setNoiseLevel(int noiseLevel) {
        this.noiseLevel = noiseLevel;
    }
}
