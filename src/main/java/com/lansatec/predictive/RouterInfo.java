/*
 * Holds one router's serializable data: identity and caption texts, a diagram position stored
 * multiplied by zoom, drawing state (angle in radians, strength, active, enabled), rank and flag
 * fields, neighbors and a list of scan results. setZoom must run before setDiagramX and
 * setDiagramY, because those multiply by the zoom at call time while the unscaled getters divide
 * by the zoom at read time. Scan results are re-sorted by band group on insertion once the list
 * holds three or more entries.
 */
package com.lansatec.predictive;

import java.io.Serializable;
import java.util.ArrayList;

public class RouterInfo implements Serializable {

    public String macAddress;

    /**
     * Name of the router.
     */
    private String name;

    /**
     * Label of the router.
     */
    private String label;

    /**
     * Ordered by band group through addScanResult once it holds three or more entries.
     */
    private ArrayList<ScanResult> scanResults = new ArrayList<>();

    private Point3 location;

    /**
     * Stored already multiplied by zoom; see setDiagramX.
     */
    private float diagramX;

    private float diagramY;

    private RouterData.Model model;

    private int channel;

    /**
     * Defaults to 1, so positions set before any setZoom call are stored unchanged.
     */
    private float zoom = 1f;

    private int state = 0;

    private boolean active;

    public float radius;

    /**
     * Radians. RouterDiagramView converts it with Math.toDegrees and writes drag results back
     * through setAngle.
     */
    private float angle;

    /**
     * RouterDiagramView draws a 90-degree segment for 1, full rings for other values, and refuses
     * touches for 0.
     */
    private int strength;

    public int rank;

    private boolean favorite = false;

    private boolean locked = false;

    private int weight = 0;

    /**
     * When true, RouterDiagramView draws nothing for this router and ignores its touches.
     */
    private boolean enabled = false;

    /**
     * Summary of the Router
     */
    String summary = "";

    String description = "";

    /**
     * Untyped list. addNeighbor adds only RouterInfo items, but getNeighbors returns raw elements.
     */
    private ArrayList neighbors = new ArrayList();

    public RouterInfo() {

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Returns the live list, so changes made by callers affect this router's data.
     */
    public ArrayList<ScanResult> getScanResults() {
        return scanResults;
    }

    public boolean isActive() {
        return active;
    }

    public String getLabel() {
        return label;
    }

    public float getAngle() {
        return angle;
    }

    public int getStrength() {
        return strength;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public void setEnabled(boolean enabled, String nameLabel) {
        this.enabled = enabled;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setModel(RouterData.Model model) {
        this.model = model;
    }

    public RouterData.Model getModel() {
        return model;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setFavorite(boolean favorite, String nameLabel) {
        this.favorite = favorite;
    }

    public void setLocked(boolean locked, String nameLabel) {
        this.locked = locked;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    public ArrayList getNeighbors() {
        return neighbors;
    }

    public void setLocation(Point3 loc) {
        this.location = loc;
    }

    public Point3 getLocation() {
        return location;
    }

    public float getDiagramX() {
        return diagramX;
    }

    /**
     * Divides by the current zoom. After setZoom(0.5) (stored as 50) and setDiagramX(3) (stored as
     * 150), this returns 3; a later setZoom(1) makes it return 1.5.
     */
    public float getDiagramXUnscaled() {
        return diagramX / zoom;
    }

    public float getDiagramY() {
        return diagramY;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getDiagramYUnscaled() {
        return diagramY / zoom;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Stores the argument times 100. For example, 0.5 becomes 50.
     */
    public void setZoom(float zoom) {
        this.zoom = zoom * 100;
    }

    /**
     * Multiplies by the zoom current at call time, so setZoom must be called first.
     */
    public void setDiagramX(float diagramX) {
        this.diagramX = diagramX * zoom;
    }

    public void setDiagramY(float diagramY) {
        this.diagramY = diagramY * zoom;
    }

    public void addNeighbor(RouterInfo item) {
        neighbors.add(item);
    }

    public void clearNeighbors() {
        neighbors.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clearScanResults() {
        scanResults.clear();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Builds the entry from the constructor arguments, then sets band, encryption, network name
     * and capabilities, which setCapabilities normalizes.
     */
    public void addScanResult(long timestamp, int channel, String bssid, boolean hidden, int bandIndex, String networkName, String encryption, String capabilities, float signalLevel, String vendorName, int order) {
        ScanResult item = new ScanResult(timestamp, channel, bssid, hidden, signalLevel, vendorName, order);
        item.setBandIndex(bandIndex);
        item.setEncryption(encryption);
        item.setNetworkName(networkName);
        item.setCapabilities(capabilities);

        scanResults.add(item);

        // Collections.sort is stable, so entries in the same band group keep insertion order. A
        // list of one or two entries is never reordered.
        if (scanResults.size() > 2) {
            // Sort all the scans by band group
            java.util.Collections.sort(scanResults,
                    new java.util.Comparator<ScanResult>() {
                        public int compareByBand(ScanResult lhs, ScanResult rhs) {
                            // Groups are 0, 1 and 2, so the list runs band index 0, then 1, then
                            // every other index.
                            return Integer.compare(lhs.getBandGroup(), rhs.getBandGroup());
                        }

                        @Override
                        public int compare(ScanResult o1, ScanResult o2) {
                            return compareByBand(o1, o2);
                        }
                    });

        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * One observed network entry. Its band index decides both its band group and the frequency
     * value getFrequency returns.
     */
    public static class ScanResult implements Serializable {

        private long timestamp;

        private String bssid;

        private String encryption;

        private String networkName;

        private String capabilities;

        private boolean hidden;

        private int channelNumber;

        private int order;

        private float signalLevel;

        private int bandIndex;

        private String vendorName;

        public ScanResult(long timestamp, int channel, String bssid, boolean hidden, float signalLevel, String vendorName, int order) {
            this.timestamp = timestamp;
            this.bssid = bssid;
            this.channelNumber = channel;
            this.hidden = hidden;
            this.signalLevel = signalLevel;
            this.vendorName = vendorName;
            this.order = order;
        }

        public String getNetworkName() {
            return networkName;
        }

        public int getChannelNumber() {
            return channelNumber;
        }

        public int getOrder() {
            return order;
        }

        public void setNetworkName(String networkName) {
            this.networkName = networkName;
        }

        public String getVendorName() {
            return vendorName;
        }

        /**
         * Group 0 gives 2400 and group 1 gives 5000. Any other group gives 6000.
         */
        public int getFrequency() {
            if (getBandGroup() == 0) {
                return 2400;
            } else if (getBandGroup() == 1) {
                return 5000;
            } else {
                return 6000;
            }
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getBssid() {
            return bssid;
        }

        public String getCapabilities() {
            return capabilities;
        }

        public String getEncryption() {
            return encryption;
        }

        public float getSignalLevel() {
            return signalLevel;
        }

        /**
         * Indices 0 and 1 keep their value. Every other index, negatives included, falls into
         * group 2.
         */
        public byte getBandGroup() {
            if (getBandIndex() == 0)
                return 0;
            else if (getBandIndex() == 1)
                return 1;
            return 2;
        }

        public int getBandIndex() {
            return bandIndex;
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean value) {
            hidden = value;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setEncryption(String encrypion) {
            this.encryption = encrypion;

        }

        public void setCapabilities(String capabilities) {
            // Null is checked first, so equalsIgnoreCase is never called on null. Null, empty, or
            // "[unknown]" in any letter case all become "[Open]".
            this.capabilities = (capabilities == null || capabilities.equalsIgnoreCase("[unknown]") || capabilities.isEmpty())
                    ? "[Open]" : capabilities;
        }

        public void setBandIndex(int bandIndex) {
            this.bandIndex = bandIndex;
        }
    }

}
