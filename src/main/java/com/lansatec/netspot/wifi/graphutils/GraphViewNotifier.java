package com.lansatec.netspot.wifi.graphutils;

import com.jjoe64.graphview.GraphView;
import com.lansatec.netspot.wifi.scanner.UpdateNotifier;

/**
 * A graph fed by the scanner.
 */
public interface GraphViewNotifier extends UpdateNotifier {
    GraphView getGraphView();
}
