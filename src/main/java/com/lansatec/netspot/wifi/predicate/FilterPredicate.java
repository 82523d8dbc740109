/*
 * Turns the saved filter settings into one predicate that tests an access point against four sets,
 * SSID terms first. The && chain stops at the first failing test. An empty band, strength or
 * security set lets nothing through, while an empty SSID set lets everything through.
 */
package com.lansatec.netspot.wifi.predicate;

import com.lansatec.netspot.settings.Settings;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.Strength;
import com.lansatec.netspot.wifi.model.WiFiDetail;

import org.apache.commons.collections4.Predicate;

import java.util.Set;

/**
 * The saved filters as one predicate: an access point passes when its SSID holds one of the search
 * words (or there are none), and its band, strength and security are among the selected ones.
 */
public class FilterPredicate implements Predicate<WiFiDetail> {
    private final Set<String> ssids;
    private final Set<WiFiBand> wiFiBands;
    private final Set<Strength> strengths;
    private final Set<Security> securities;

    private FilterPredicate(Set<String> ssids, Set<WiFiBand> wiFiBands, Set<Strength> strengths, Set<Security> securities) {
        this.ssids = ssids;
        this.wiFiBands = wiFiBands;
        this.strengths = strengths;
        this.securities = securities;
    }

    public static Predicate<WiFiDetail> makeAccessPointsPredicate(Settings settings) {
        return new FilterPredicate(settings.getSSIDFilter(), settings.getBandFilter(), settings.getStrengthFilter(), settings.getSecurityFilter());
    }

    @Override
    public boolean evaluate(WiFiDetail wiFiDetail) {
        // Band and strength both come from the signal, and security from the strongest kind the
        // capabilities name.
        return matchesSSID(wiFiDetail.getSSID())
                && wiFiBands.contains(wiFiDetail.getWiFiSignal().getWiFiBand())
                && strengths.contains(wiFiDetail.getWiFiSignal().getStrength())
                && securities.contains(wiFiDetail.getSecurity());
    }

    private boolean matchesSSID(String ssid) {
        if (ssids.isEmpty()) {
            return true;
        }
        for (String term : ssids) {
            // This is a case-insensitive substring match: the term "home" matches the SSID
            // "MyHome-5G". Any one matching term is enough.
            if (ssid.toLowerCase().contains(term.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
