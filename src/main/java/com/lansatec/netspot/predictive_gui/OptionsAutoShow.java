/*
 * Remembers, for each pair of wall type and project name, whether an alert is still due, so it is
 * reported only once per pair. The outer instance keeps a list of records, themselves instances of
 * this class, each created on first lookup with the alert due.
 */
package com.lansatec.netspot.predictive_gui;

import com.lansatec.predictive.WallType;

import java.util.ArrayList;

public class OptionsAutoShow {
    private WallType wallType;
    private String projectName;
    private boolean needAlert;
    private ArrayList<OptionsAutoShow> optionsAutoShows = new ArrayList<>();

    public OptionsAutoShow() {
    }

    public OptionsAutoShow(WallType wallType, String projectName) {
        this.wallType = wallType;
        this.needAlert = true;
        this.projectName = projectName;
    }

    /**
     * Reports and consumes the flag: the first query for a pair returns true and turns it off, so
     * a second query returns false.
     */
    public boolean isNeedAlert(WallType wallType, String projectName) {
        OptionsAutoShow record = findRecord(wallType, projectName);

        boolean needAlert = record.needAlert;
        if (needAlert)
            disableAlert(wallType, projectName);

        return needAlert;
    }

    public void disableAlert(WallType wallType, String projectName) {
        OptionsAutoShow optionsAutoShow = findRecord(wallType, projectName);
        optionsAutoShow.needAlert = false;
    }

    /**
     * Wall types are compared by identity and names ignoring case, so "Home" and "HOME" share a
     * record; disableAlert on an unseen pair creates it and then turns it off.
     */
    private OptionsAutoShow findRecord(WallType wallType, String projectName) {
        OptionsAutoShow targetOptionsAutoShow = null;

        for (OptionsAutoShow optionsAutoShow : optionsAutoShows) {
            if (optionsAutoShow.wallType == wallType && optionsAutoShow.projectName.equalsIgnoreCase(projectName)) {
                targetOptionsAutoShow = optionsAutoShow;
                break;
            }
        }

        if (targetOptionsAutoShow == null) {
            targetOptionsAutoShow = new OptionsAutoShow(wallType, projectName);
            optionsAutoShows.add(targetOptionsAutoShow);

        }

        return targetOptionsAutoShow;
    }

}
