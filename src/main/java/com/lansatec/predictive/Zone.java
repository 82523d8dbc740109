/*
 * Holds a zone's page and zone numbers, size, names and its list of snapshots. The creation and
 * changing times are derived lazily on the first getter call. Creation is the earliest snapshot
 * creation time and changing is the latest snapshot changing time. Once set, the two times are not
 * recomputed, even if arrSnapshot changes later.
 */
package com.lansatec.predictive;

import java.util.ArrayList;
import java.util.Date;

public class Zone {
    public ArrayList<Snapshot> arrSnapshot;
    private Date changingTime;
    private Date creationTime;
    private float height;
    public String nameContentZone;
    public String nameZone;
    private int numPage;
    private int numZone;
    public String refPageZone;
    private float width;
    public long zoneId;

    /**
     * Requires arrSnapshot to be non-null. Both times are computed in one pass. For example,
     * snapshots created at 50 and 20 ms and changed at 100 and 300 ms give a creation time of 20
     * and a changing time of 300. Strict comparisons keep the first snapshot on ties.
     */
    private void InitDate() {
        for (Snapshot snapshot : this.arrSnapshot) {
            if (this.changingTime == null) {
                this.changingTime = snapshot.getChangingTime();
            } else if (this.changingTime.getTime() < snapshot.getChangingTime().getTime()) {
                this.changingTime = snapshot.getChangingTime();
            }
            if (this.creationTime == null) {
                this.creationTime = snapshot.getCreationTime();
            } else if (snapshot.getCreationTime().getTime() < this.creationTime.getTime()) {
                this.creationTime = snapshot.getCreationTime();
            }
        }
        // With no snapshots, both times fall back to epoch zero, so later calls do not rescan.
        if (this.changingTime == null) {
            this.changingTime = new Date(0);
        }
        if (this.creationTime == null) {
            this.creationTime = new Date(0);
        }
    }

    public int getNumPage() {
        return this.numPage;
    }

    public void setNumPage(int numPage) {
        this.numPage = numPage;
    }

    public int getNumZone() {
        return this.numZone;
    }

    public void setNumZone(int numZone) {
        this.numZone = numZone;
    }

    /**
     * Triggers InitDate on first access, which also fills the changing time.
     */
    public Date getCreationTime() {
        if (this.creationTime == null) {
            InitDate();
        }
        return this.creationTime;
    }

    public Date getChangingTime() {
        if (this.changingTime == null) {
            InitDate();
        }
        return this.changingTime;
    }

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
