/*
 * Keeps the access points chosen for channel graphs as two lists of BSSID, color and visibility
 * entries: those currently checked and those removed. Every method locks the instance, and readers
 * get shallow copies or Parcelable arrays for saving rather than the live lists. addAccessPoint
 * goes through removeAccessPoint, which records the BSSID as removed and drops any checked entry
 * for it before the new one is appended.
 */
package com.lansatec.netspot.wifi.channelgraph;

import android.os.Parcel;
import android.os.Parcelable;

import com.lansatec.netspot.wifi.model.WiFiData;

import java.util.ArrayList;

public class ChannelSelectedAccessPoints {
    private ArrayList<SelectedAccessPoints> checkedBSSID = new ArrayList<>();
    private ArrayList<SelectedAccessPoints> removedBSSID = new ArrayList<>();
    private boolean mInitialConnectedAccessPointAdded=false;
    private WiFiData oldWiFiData = null;

    public ChannelSelectedAccessPoints()
    {
    }

    /**
     * ArrayList.clone copies only the list: callers may reorder it freely, but the entries are
     * shared, so setVisible on a returned entry changes the stored one.
     */
    public synchronized ArrayList<SelectedAccessPoints> getCheckedBSSID() {
        ArrayList clonCheckedBSSID = (ArrayList)checkedBSSID.clone();
        return clonCheckedBSSID;
    }
    public synchronized Parcelable[] getCheckedBSSIDForSaving() {
        Parcelable[] returnParcelable = new Parcelable[0];
        // A zero-length array argument makes toArray allocate a new Parcelable array of exactly
        // the list's size.
        return checkedBSSID.toArray(returnParcelable);
    }

    public synchronized ArrayList<SelectedAccessPoints> getRemovedBSSID() {
        ArrayList clonRemovedBSSID = (ArrayList)removedBSSID.clone();
        return clonRemovedBSSID;
    }
    public synchronized Parcelable[] getRemovedBSSIDForSaving() {
        Parcelable[] returnParcelable = new Parcelable[0];
        return removedBSSID.toArray(returnParcelable);
    }

    public synchronized void addAccessPoint(String BSSID, int Color, boolean visibility) {
        // Clearing first keeps at most one checked entry per BSSID: adding the same BSSID twice
        // leaves one entry carrying the latest color and visibility.
        removeAccessPoint(BSSID, Color);
        checkedBSSID.add(new SelectedAccessPoints(BSSID,Color,visibility));
    }

    public synchronized WiFiData getOldWiFiData() {
        return oldWiFiData;
    }

    public synchronized void setOldWiFiData(WiFiData oldWiFiData) {
        this.oldWiFiData = oldWiFiData;
    }

    public synchronized void removeAccessPoint(String BSSID, int Color) {
        int i;
        boolean skipAddToRemoved = false;

        // The scan does not stop at a match; it only sets the flag, so the removed list holds at
        // most one entry per BSSID, keeping the color from its first removal.
        for (i = removedBSSID.size()-1; i>=0; i--){
            if (removedBSSID.get(i).getBSSID().equals(BSSID)) {
                skipAddToRemoved =true;
            }
        }
        if(!skipAddToRemoved) {
            removedBSSID.add(new SelectedAccessPoints(BSSID, Color, false));
        }
        // Walking from the end means a removal only shifts entries already visited.
        for (i = checkedBSSID.size()-1; i>=0; i--) {
            if (checkedBSSID.get(i).getBSSID().equals(BSSID))
                checkedBSSID.remove(checkedBSSID.get(i));
        }
    }

    public synchronized int getSize() {
        return checkedBSSID.size();
    }


    /**
     * Package-private one-way flag; nothing here resets it to false.
     */
    synchronized boolean getInitialConnectedAccessPointAdded(){
        return mInitialConnectedAccessPointAdded;
    }
    synchronized void setInitialConnectedAccessPointAdded(){
        mInitialConnectedAccessPointAdded = true;
    }

    public static class SelectedAccessPoints implements Parcelable{
        private String BSSID;
        private int color;
        private boolean visible;
        public SelectedAccessPoints(String Bs, int Col, boolean visibility){
            BSSID=Bs;
            color=Col;
            visible=visibility;
        }

        /**
         * Reads fields in the exact order writeToParcel writes them: string, int, then a byte
         * where any nonzero value means visible.
         */
        protected SelectedAccessPoints(Parcel in) {
            BSSID = in.readString();
            color = in.readInt();
            visible = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(BSSID);
            dest.writeInt(color);
            dest.writeByte((byte) (visible ? 1 : 0));
        }

        public static final Creator<SelectedAccessPoints> CREATOR = new Creator<SelectedAccessPoints>() {
            @Override
            public SelectedAccessPoints createFromParcel(Parcel in) {
                return new SelectedAccessPoints(in);
            }

            @Override
            public SelectedAccessPoints[] newArray(int size) {
                return new SelectedAccessPoints[size];
            }
        };

        public synchronized String getBSSID() {
            return BSSID;
        }

        public synchronized boolean isVisible() {
            return visible;
        }

        public synchronized void setVisible(boolean visible) {
            this.visible = visible;
        }

        public synchronized int getColor() {
            return color;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public interface OnSelectionAPInteractionListener {
        void OnSelectionAPInteraction();
    }
}
