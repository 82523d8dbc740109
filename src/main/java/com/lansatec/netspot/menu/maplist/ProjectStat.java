/*
 * Holds a project's zone, snap and point counts, which are fixed once constructed, plus a
 * description that may be reassigned later.
 */
package com.lansatec.netspot.menu.maplist;

public class ProjectStat {
    public final int zoneCount;
    public final int snapCount;
    public final int pointsCount;
    public String description;

    public ProjectStat(int zoneCount, int snapCount, int pointsCount, String description) {
        this.zoneCount = zoneCount;
        this.snapCount = snapCount;
        this.pointsCount = pointsCount;
        this.description = description;
    }
}
