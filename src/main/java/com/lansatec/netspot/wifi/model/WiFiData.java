package com.lansatec.netspot.wifi.model;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One scan's access points and the device's connection, with the filtered and sorted views the
 * screens ask for.
 */
public class WiFiData {
    public static final WiFiData EMPTY = new WiFiData(Collections.<WiFiDetail>emptyList(), WiFiConnection.EMPTY);

    private final List<WiFiDetail> wiFiDetails;
    private final WiFiConnection wiFiConnection;

    public WiFiData(List<WiFiDetail> wiFiDetails, WiFiConnection wiFiConnection) {
        this.wiFiDetails = wiFiDetails;
        this.wiFiConnection = wiFiConnection;
    }

    public List<WiFiDetail> getWiFiDetails() {
        return Collections.unmodifiableList(wiFiDetails);
    }

    public WiFiConnection getWiFiConnection() {
        return wiFiConnection;
    }

    /**
     * The access point the device is connected to, or WiFiDetail.EMPTY.
     */
    public WiFiDetail getConnection() {
        for (WiFiDetail wiFiDetail : wiFiDetails) {
            if (wiFiDetail.isConnected()) {
                return wiFiDetail;
            }
        }
        return WiFiDetail.EMPTY;
    }

    public List<WiFiDetail> getWiFiDetails(Predicate<WiFiDetail> predicate, SortBy sortBy) {
        return getWiFiDetailsOrdered(predicate, wiFiDetails, sortBy);
    }

    /**
     * As getWiFiDetails(predicate, sortBy), with the access points of one group folded into the
     * first of them (which gets the others as children).
     */
    public List<WiFiDetail> getWiFiDetails(Predicate<WiFiDetail> predicate, SortBy sortBy, GroupBy groupBy) {
        List<WiFiDetail> sorted = getWiFiDetails(predicate, sortBy);
        if (groupBy == null || GroupBy.NONE.equals(groupBy)) {
            return sorted;
        }
        Map<String, List<WiFiDetail>> groups = new LinkedHashMap<>();
        for (WiFiDetail wiFiDetail : sorted) {
            String key = groupBy.groupKey(wiFiDetail);
            List<WiFiDetail> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
            }
            group.add(wiFiDetail);
        }
        List<WiFiDetail> results = new ArrayList<>();
        for (List<WiFiDetail> group : groups.values()) {
            results.add(group.size() == 1 ? group.get(0) : new WiFiDetail(group.get(0), group.subList(1, group.size())));
        }
        return results;
    }

    /**
     * The entries of the given list that pass the predicate, in the sort order.
     */
    public List<WiFiDetail> getWiFiDetailsOrdered(Predicate<WiFiDetail> predicate, List<WiFiDetail> list, SortBy sortBy) {
        List<WiFiDetail> results = new ArrayList<>(list);
        if (predicate != null) {
            CollectionUtils.filter(results, predicate);
        }
        Collections.sort(results, sortBy.comparator());
        return results;
    }
}
