/*
 * Holds one editable copy of each Wi-Fi filter, seeded from the settings when constructed. The
 * getters hand out these same objects, so UI edits change them in place. Nothing reaches the
 * settings until applyFilters saves all four; edits left unapplied stay only in this instance, and
 * a new presenter reloads the saved values.
 */
package presenter;

import com.lansatec.netspot.settings.Settings;
import com.lansatec.netspot.wifi.band.WiFiBand;
import com.lansatec.netspot.wifi.filter.adapter.EnumFilterAdapter;
import com.lansatec.netspot.wifi.filter.adapter.SearchModel;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.Strength;

/**
 * The Wi-Fi filters being edited (SSID search, strength, security, band), loaded from the settings;
 * applyFilters writes them back, which is what the lists filter by.
 */
public class AppPresenter {
    private final Settings settings;
    private final SearchModel searchFilter;
    /**
     * Despite its name, this filter selects signal strengths.
     */
    private final EnumFilterAdapter<Strength> modeFilter;
    private final EnumFilterAdapter<Security> securityFilter;
    private final EnumFilterAdapter<WiFiBand> bandFilter;

    public AppPresenter(Settings settings) {
        this.settings = settings;
        this.searchFilter = new SearchModel(settings.getSSIDFilter());
        this.modeFilter = new EnumFilterAdapter<>(Strength.class, settings.getStrengthFilter());
        this.securityFilter = new EnumFilterAdapter<>(Security.class, settings.getSecurityFilter());
        this.bandFilter = new EnumFilterAdapter<>(WiFiBand.class, settings.getBandFilter());
    }

    public SearchModel getSearchFilter() {
        return searchFilter;
    }

    public EnumFilterAdapter<Strength> getModeFilter() {
        return modeFilter;
    }

    public EnumFilterAdapter<Security> getSecurityFilter() {
        return securityFilter;
    }

    public EnumFilterAdapter<WiFiBand> getBandFilter() {
        return bandFilter;
    }

    /**
     * True when any filter lets fewer than all networks through.
     */
    public boolean isActive() {
        // Stops at the first active filter; for example, a non-empty search alone makes the result
        // true without the enum filters being asked.
        return searchFilter.isActive() || modeFilter.isActive() || securityFilter.isActive() || bandFilter.isActive();
    }

    /**
     * Writes all four filters together, so the settings never mix applied and unapplied edits from
     * one session.
     */
    public void applyFilters() {
        settings.saveSSIDFilter(searchFilter.getTerms());
        settings.saveStrengthFilter(modeFilter.getValues());
        settings.saveSecurityFilter(securityFilter.getValues());
        settings.saveBandFilter(bandFilter.getValues());
    }
}
