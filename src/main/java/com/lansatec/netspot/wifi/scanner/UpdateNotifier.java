package com.lansatec.netspot.wifi.scanner;

import com.lansatec.netspot.wifi.model.WiFiData;

/**
 * Notifies callees when an update has finished.
 */
public interface UpdateNotifier {

    /**
     * Scanner passes mFromGraphManual as true only from updateNotifiersFromGraph.
     */
    void update(WiFiData wiFiData, boolean isManualUpdate, boolean periodic, String mFrom, boolean mFromGraphManual);

}
