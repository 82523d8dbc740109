/*
 * Holds one access point's map position and network details for the marker screens. The
 * constructor fills every field once, and afterwards only channel, highlighted and pinned change,
 * through their setters. The constructor derives three values from its inputs: a vendor looked up
 * from the BSSID through the app-wide service when none is given, a flag for the literal security
 * text "[Unknown]", and a display form of the security string built by normalizeSecurity.
 * getBandLabel resolves the band's text resource through the current activity, so an activity must
 * exist when it is called.
 */
package app.map.markers;

import java.util.Calendar;

import com.lansatec.netspot.AppState;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.band.WiFiWidth;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.WiFiAdditional;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;

// Represents an access point seen during scanning
public class AccessPoint {

    // position on map
    double posX;
    double posY;

    // network info
    int channel;
    int centerFreq;

    /**
     * Both flags start false and change only through their setters.
     */
    boolean highlighted = false;
    boolean pinned = false;

    String extraInfo;
    WiFiBand band;
    String bssid;
    String ssid;
    Security securityInfo;
    String security;
    float signal;
    int width;
    String region;
    String vendor;
    boolean securityUnknown;

    /**
     * security must not be null, since equals is called on it directly; vendor may be null, and
     * then it is looked up from the bssid argument.
     */
    public AccessPoint(double x, double y, String bssid, String ssid, float signal, int centerFreq,
                       int width, int channel, String security, String extraInfo, WiFiBand band,
                       String region, String vendor) {
        posX = x;
        posY = y;
        this.bssid = bssid;
        this.ssid = ssid;
        this.signal = signal;
        this.centerFreq = centerFreq;
        this.width = width;
        this.channel = channel;
        this.extraInfo = extraInfo;
        this.band = band;

        if (vendor == null) {
            this.vendor = AppState.INSTANCE.getService().lookupVendor(bssid);
        } else {
            this.vendor = vendor;
        }

        if (security.equals("[Unknown]")) {
            securityUnknown = true;
        } else {
            securityUnknown = false;
        }

        // securityInfo is read from a WiFiDetail built with the raw security string and fixed
        // values for every other argument, so only the security text shapes it.
        WiFiDetail info = new WiFiDetail(
                "EMPTY",
                "EMPTY",
                security,
                new WiFiSignal(1000,1000, WiFiWidth.MHZ_20,333),
                WiFiAdditional.EMPTY,
                Calendar.getInstance().getTime(),
                false);
        this.security = normalizeSecurity(security);
        this.securityInfo = info.getSecurity();

        this.region = region;
    }

    /**
     * Merges each pair of bracketed tags into one combined label, strips the brackets, trims, and
     * turns spaces into dashes. Example: "[WPA2 Personal][WPA3 Personal]" loses both tags and
     * gains "WPA2/WPA3 Personal ", ending as "WPA2/WPA3-Personal"; a lone "[WPA2 Personal]"
     * becomes "WPA2-Personal".
     */
    private String normalizeSecurity(String security) {
        if (security.contains("[WPA Personal]") && security.contains("[WPA2 Personal]")) {
            security = security.replace("[WPA Personal]", "");
            security = security.replace("[WPA2 Personal]", "");
            security += "WPA/WPA2 Personal ";
        }
        if (security.contains("[WPA Enterprise]") && security.contains("[WPA2 Enterprise]")) {
            security = security.replace("[WPA Enterprise]", "");
            security = security.replace("[WPA2 Enterprise]", "");
            security += "WPA/WPA2 Enterprise ";
        }
        // Order matters: the first block has already removed "[WPA2 Personal]", so a string
        // carrying WPA, WPA2 and WPA3 Personal gets only the WPA/WPA2 label. Its WPA3 tag stays
        // and ends as "WPA3-PersonalWPA/WPA2-Personal".
        if (security.contains("[WPA3 Personal]") && security.contains("[WPA2 Personal]")) {
            security = security.replace("[WPA3 Personal]", "");
            security = security.replace("[WPA2 Personal]", "");
            security += "WPA2/WPA3 Personal ";
        }
        if (security.contains("[WPA3 Enterprise]") && security.contains("[WPA2 Enterprise]")) {
            security = security.replace("[WPA3 Enterprise]", "");
            security = security.replace("[WPA2 Enterprise]", "");
            security += "WPA2/WPA3 Enterprise ";
        }
        security = security.replace("[", "");
        security = security.replace("]", "");
        security = security.trim();
        security = security.replace(" ", "-");
        return security.trim();
    }

    public String getBssid() {
        return bssid;
    }

    public String getWidth() {
        return String.valueOf(width);
    }

    public int getChannel() {
        return channel;
    }

    public String getRegion() {
        return region;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSecurity() {
        return security;
    }

    public boolean isSecurityUnknown() {
        return securityUnknown;
    }

    public String getVendor() {
        return vendor;
    }

    public WiFiBand getBand() {
        return band;
    }

    public String getBandLabel() {
        return (String) AppState.INSTANCE.getActivity().getResources().getText(band.getTextResource());
    }

    public double getPosX() {
        return posX;
    }

    public double getPosY() {
        return posY;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setChannel(int chan) {
        channel = chan;
    }

    public void setHighlighted(boolean hl) {
        highlighted = hl;
    }

    public void setPinned(boolean p) {
        pinned = p;
    }

}
