package com.lansatec.netspot.menu;

import com.lansatec.netspot.core.map.Map;

/**
 * The host's current map: the project (zone, snapshot) the screens act on.
 */
public interface MapProvider {
    Map getCurrentMap(String whoseCall);

    void setCurrentMap(Map map, String whoseCall);
}
