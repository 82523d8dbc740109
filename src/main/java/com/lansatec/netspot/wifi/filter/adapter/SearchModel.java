package com.lansatec.netspot.wifi.filter.adapter;

import java.util.HashSet;
import java.util.Set;

/**
 * The words of the SSID search: a network passes when its SSID holds one of them.
 */
public class SearchModel {
    private final Set<String> terms = new HashSet<>();

    public SearchModel(Set<String> terms) {
        setTerms(terms);
    }

    public Set<String> getTerms() {
        return terms;
    }

    /**
     * Keeps the non-blank words, trimmed.
     */
    public void setTerms(Set<String> values) {
        terms.clear();
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                terms.add(value.trim());
            }
        }
    }

    public boolean isActive() {
        return !terms.isEmpty();
    }
}
