/*
 * Defines the statistics event identifiers, each carrying a mutable active flag that starts false.
 * Because enum constants are single shared instances, setActive changes the flag for every user of
 * that constant for the rest of the process.
 */
package com.lansatec.netspot.statistics;

public enum StatisticsEvents {
    readySurveyForStat(false),
    planning_continueWithoutElement(false),
    planning_continueWithElement(false),
    planning_AddRouterDone(false),
    planning_AddRouterBack(false),
    planning_press_export(false),
    survey_show_InappAlert(false),
    planning_show_InappAlert(false),
    survey_close_InappAlert (false),
    planning_close_InappAlert(false),
    survey_get_InappAlert(false),
    planning_get_InappAlert(false),
    planning_v_signal(false),
    planning_v_sir(false);

    private boolean active;

    StatisticsEvents(boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean b) {
        this.active = b;
    }
}
