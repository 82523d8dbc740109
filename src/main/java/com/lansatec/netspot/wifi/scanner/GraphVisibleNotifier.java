/*
 * Callback that receives the set of graph keys found visible after a scan.
 */
package com.lansatec.netspot.wifi.scanner;

import java.util.HashSet;

public interface GraphVisibleNotifier {

    void update(HashSet<String> setResultsGraphVisible);

}
