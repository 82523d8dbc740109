/*
 * Holds one access point's map position, identity, signal and security details, and tidies the raw
 * security string once, at construction. The constructor looks up a missing vendor by BSSID
 * through the app service. It flags the exact auth string "[Unknown]", turns the bracketed auth
 * tags into a hyphenated label with formatSecurity, and parses the same string into a SecurityType
 * through ScannedNetwork.parseSecurity. After construction, only level, highlighted and pinned can
 * change, through their setters.
 */
package app.map.labels;

import com.lansatec.netspot.AppState;

import app.wifi.Band;
import app.wifi.ChannelWidth;
import app.wifi.scan.ScannedNetwork;
import app.wifi.scan.SecurityType;
import app.wifi.scan.Signal;

import java.util.Calendar;

public class AccessPoint {

    //position in the map
    double positionX;
    double positionY;

    /**
     * Stacking index for the label. MapLabelView adds level times the label spacing to the label's
     * vertical offset, so level 0 draws nearest the marker.
     */
    int level;

    String vendor;
    String securityType;
    /**
     * True only when auth is exactly "[Unknown]"; the detail page then shows "Unknown" instead of
     * securityType.
     */
    boolean unknown;

    SecurityType metrics;
    Band band;
    String capabilities;


    String bssid;
    String ssid;
    float strength;
    int channelWidth;
    int channel;
    String vendorLabel;

    boolean highlighted = false;
    boolean pinned = false;

    /**
     * auth must be non-null, because it is dereferenced by equals and by formatSecurity.
     */
    public AccessPoint(double xPercent, double yPercent, String bssid, String ssid, float strength, int channelWidth, int channel, int level, String auth, String vendorLabel, Band band, String capabilities, String vendor) {


        this.positionX = xPercent;
        this.positionY = yPercent;
        this.bssid = bssid;
        this.ssid = ssid;
        this.strength = strength;
        this.channelWidth = channelWidth;
        this.channel = channel;
        this.level = level;
        this.vendorLabel = vendorLabel;
        this.band = band;

        // Only a null vendor triggers the BSSID lookup; an empty string is kept, and the detail
        // page then hides the vendor row.
        if (vendor == null) {
            this.vendor = AppState.INSTANCE.getService().lookupVendor(bssid);
        } else {
            this.vendor = vendor;
        }

        this.unknown = auth.equals("[Unknown]");

        // This ScannedNetwork is created only so that parseSecurity can be called on auth; none of
        // its other values are kept.
        ScannedNetwork tfc = new ScannedNetwork("EMPTY", "EMPTY", "", new Signal(1000, 1000, ChannelWidth.MHZ_20, 333), false, Calendar.getInstance().getTime(), -1, -1, -1);


        String sec = formatSecurity(auth);
        this.securityType = sec;
        this.metrics = tfc.parseSecurity(auth);

        this.capabilities = capabilities;

    }

    /**
     * Merges paired WPA tags, then strips the brackets and hyphenates the spaces. For example,
     * "[WPA Personal][WPA2 Personal]" becomes "WPA/WPA2 Personal " after the first rule, is
     * trimmed, and is returned as "WPA/WPA2-Personal". The WPA/WPA2 rules run first and consume
     * the WPA2 tag, so a later WPA2/WPA3 rule no longer matches that tag.
     */
    private String formatSecurity(String sec) {
        String correctedSecurity = sec;

        if (correctedSecurity.contains("[WPA Personal]") && correctedSecurity.contains("[WPA2 Personal]")) {
            correctedSecurity = correctedSecurity.replace("[WPA Personal]", "").replace("[WPA2 Personal]", "") + "WPA/WPA2 Personal ";
        }

        if (correctedSecurity.contains("[WPA Enterprise]") && correctedSecurity.contains("[WPA2 Enterprise]")) {
            correctedSecurity = correctedSecurity.replace("[WPA Enterprise]", "").replace("[WPA2 Enterprise]", "") + "WPA/WPA2 Enterprise ";
        }

        if (correctedSecurity.contains("[WPA3 Personal]") && correctedSecurity.contains("[WPA2 Personal]")) {
            correctedSecurity = correctedSecurity.replace("[WPA3 Personal]", "").replace("[WPA2 Personal]", "") + "WPA2/WPA3 Personal ";

        }

        if (correctedSecurity.contains("[WPA3 Enterprise]") && correctedSecurity.contains("[WPA2 Enterprise]")) {
            correctedSecurity = correctedSecurity.replace("[WPA3 Enterprise]", "").replace("[WPA2 Enterprise]", "") + "WPA2/WPA3 Enterprise ";

        }

        // Brackets of unmerged tags are removed here, and the trailing space of a merged label is
        // trimmed before spaces turn into hyphens.
        correctedSecurity = correctedSecurity.replace("[", "").replace("]", "");
        correctedSecurity = correctedSecurity.trim().replace(" ", "-").trim();

        return correctedSecurity;
    }

    public String getBssid() {
        return bssid;
    }


    /**
     * Returned as text because the detail page concatenates it with the band name.
     */
    public String getChannel() {
        return String.valueOf(channel);
    }

    public int getLevel() {
        return level;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSecurityType() {

        return this.securityType;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public String getVendor() {
        return vendor;
    }

    public Band getBand() {
        return band;
    }

    /**
     * Resolves the band's string resource through the current activity, so band must be non-null
     * and the activity must be available.
     */
    public String getBandName() {
        return (String) AppState.INSTANCE.getActivity().getResources().getText(this.band.getNameRes());
    }

    public double getPositionX() {
        return positionX;
    }

    public double getPositionY() {
        return positionY;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Changing level moves this label's stacking row the next time MapLabelView draws.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void setHighlighted(boolean b) {
        this.highlighted = b;
    }

    public void setPinned(boolean b) {
        this.pinned = b;
    }
}
