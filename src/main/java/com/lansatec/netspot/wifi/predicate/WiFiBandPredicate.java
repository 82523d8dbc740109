/*
 * Passes an access point only when the band derived from its primary frequency is the given band,
 * compared by reference with ==.
 */
package com.lansatec.netspot.wifi.predicate;

import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.model.WiFiDetail;

import org.apache.commons.collections4.Predicate;

/**
 * Lets through the access points of one band.
 */
public class WiFiBandPredicate implements Predicate<WiFiDetail> {
    private final WiFiBand wiFiBand;

    public WiFiBandPredicate(WiFiBand wiFiBand) {
        this.wiFiBand = wiFiBand;
    }

    @Override
    public boolean evaluate(WiFiDetail wiFiDetail) {
        return wiFiDetail.getWiFiSignal().getWiFiBand() == wiFiBand;
    }
}
