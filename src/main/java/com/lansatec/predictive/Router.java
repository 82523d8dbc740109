/*
 * Models one router: its name, model, power, checked and visibility flags, drag state, direction,
 * drawing order, and a position stored in scaled units, plus its radio bands and a list of other
 * Router objects with joined SSID and name strings. Position setters multiply by a scale and the
 * metre getters divide by it, so setScale must be called before setX and setY. Bands are added
 * through setBand, which builds a nested Band, fills its band index, identifiers and security
 * mode, and sorts the list by band type once it holds three or more. getBands then spreads the
 * bands into a fixed array of three slots.
 */
package com.lansatec.predictive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Router implements Serializable {
    private String description; //set Model Description
    private String alias;
    private boolean isChecked; //checked state
    private int modelId;
    private RouterData.Model model;

    public float Power;
    public int id;
    public String routerName;
    private float x;
    private float y;
    /**
     * Multiplier between the values passed to setX and setY and the stored x and y.
     */
    private float scale;
    private PointPredictive pointCenter;
    private ArrayList<Band> bandsList;
    private int idBand;
    private int directionType;
    private float directionAngle;
    private boolean movableByFingerRightNow;
    private boolean movableNotByFingerRightNow;
    private int orderID;
    private boolean doNotShow;
    /**
     * addOverlappedRouters appends without checking for duplicates, so clearOverlappedRouters is
     * needed before rebuilding the list to avoid repeats.
     */
    private ArrayList<Router> overlappedRouters; // the list of Routers which are overlapped by this router

    /**
     * Plain strings that setAllSSID and setAllRouterNames replace wholesale; nothing here rebuilds
     * them from overlappedRouters.
     */
    String allSSID; // the list of SSIDs of all routers which are overlapped by this router
    String allRouterNames; // the list of names of all routers which are overlapped by this router


    // value for CUSTOM ROUTER {
    public static final int CUSTOM_MODEL_ID = 1;

    // CUSTOM ROUTER }

    public static final byte BAND24 = 0,
            BAND5 = 1,
            BAND6 = 2;

    public void setAllSSID(String allSSID) {
        this.allSSID = allSSID;
    }

    public ArrayList<Router> getOverlappedRouters() {
        return overlappedRouters;
    }

    public void clearOverlappedRouters() {
        overlappedRouters.clear();
    }

    public void addOverlappedRouters(Router overlappedRouter) {
        overlappedRouters.add(overlappedRouter);
    }

    public String getAllSSID() {
        return allSSID;
    }

    public void setAllRouterNames(String allRouterNames) {
        this.allRouterNames = allRouterNames;
    }

    public String getAllRouterNames() {
        return allRouterNames;
    }

    public void setDoNotShow(boolean doNotShow, String description) {
        this.doNotShow = doNotShow;
    }

    public boolean isDoNotShow() {
        return doNotShow;
    }

    public void setOrderID(int orderID) {
        this.orderID = orderID;
    }

    public int getOrderID() {
        return orderID;
    }

    public void setMovableByFingerRightNow(boolean IsMovable, String description) {
        movableByFingerRightNow = IsMovable;
    }

    public boolean isMovableByFingerRightNow() {
        return movableByFingerRightNow;
    }

    public void setMovableNotByFingerRightNow(boolean IsMovable, String description) {
        movableNotByFingerRightNow = IsMovable;
    }

    public boolean isMovableNotByFingerRightNow() {
        return movableNotByFingerRightNow;
    }

    public void setPower(float mPower) {
        Power = mPower;
    }

    public void setRouterName(String mRouterName) {
        routerName = mRouterName;
    }

    public void setId(int mRouterId) {
        id = mRouterId;
    }

    public int getId() {
        return id;
    }

    // set Center Point multiplied by the scale
    public void setX(float mX) {
        // Example: after setScale(0.5) the scale is 50, so setX(2) stores 100 and getXInMeters
        // returns 2 again.
        x = mX * scale;
    }

    public void setY(float mY) {
        y = mY * scale;
    }

    // set scale value (stored multiplied by 100)
    public void setScale(float mScale) {
        // Changing the scale later does not rescale stored x and y: with x at 100, setScale(1)
        // makes getXInMeters return 1. A scale of 0 stores 0 and makes the metre getters divide by
        // zero, giving NaN.
        scale = mScale * 100f;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    // Center Point divided back by the scale
    public float getXInMeters() {
        return x / scale;
    }

    public float getYInMeters() {
        return y / scale;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public void setModel(RouterData.Model model) {
        this.model = model;
    }

    public void setPointCenter(PointPredictive pointCPath) {
        pointCenter = pointCPath;
    }

    public int getDirectionType() {
        return directionType;
    }

    public void setDirectionType(int mDirectionType) {
        directionType = mDirectionType;
    }

    public float getDirectionAngle() {
        return directionAngle;
    }

    public void setDirectionAngle(float mDirectionAngle) {
        directionAngle = mDirectionAngle;
    }

    public int getModelId() {
        return modelId;
    }

    /**
     * Tests only the stored id; the model object set by setModel is not consulted.
     */
    public boolean isCustom() {
        return modelId == CUSTOM_MODEL_ID;
    }

    public RouterData.Model getModel() {
        return model;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Sets scale to 1 directly, bypassing the times-100 rule of setScale, and creates both lists
     * and empty joined strings so none start null.
     */
    public Router() {
        bandsList = new ArrayList<>();
        scale = 1;
        idBand = 0;
        movableByFingerRightNow = false;
        movableNotByFingerRightNow = false;
        orderID = 0;
        doNotShow = false;
        allSSID = "";
        allRouterNames = "";
        overlappedRouters = new ArrayList<>();

    }

    /**
     * reset service array List Band
     */
    public void resetArrayBands() {
        // Clears in place, so lists already obtained from getBandsList are emptied too.
        bandsList.clear();
    }

    /**
     * define router Band parameter
     *
     * @param id               long
     * @param channel          int
     * @param mode             String
     * @param check            boolean
     * @param wiFiBand         int 0 - "2.4Ghz" , 1 - "5Ghz", 2 -"6Ghz"
     * @param bssid            String
     * @param ssid             String
     * @param securityMode     String
     * @param transmitPower    float
     * @param channelWidth     String
     * @param channelFrequency int
     */
    public void setBand(long id, int channel, String mode, boolean check, int wiFiBand, String bssid, String ssid, String securityMode, float transmitPower, String channelWidth, int channelFrequency) {
        // The Band constructor leaves the band index, SSID, BSSID and security mode unset, so the
        // setters below fill them before the band is stored.
        Band mBand = new Band(id, channel, mode, check, transmitPower, channelWidth, channelFrequency);
        mBand.setWiFiBand(wiFiBand);
        mBand.setSSID(ssid);
        mBand.setBSSID(bssid);
        mBand.setSecurityMode(securityMode);

        bandsList.add(mBand);
        // Sorting runs only once three or more bands are held, so one or two bands keep insertion
        // order: adding 5 GHz then 2.4 GHz leaves them as added, and adding 6 GHz next sorts all
        // to 2.4, 5, 6. Collections.sort is stable, so bands of the same type keep their relative
        // order.
        if (bandsList.size() > 2) {
            Collections.sort(bandsList, new Comparator<Band>() {
                @Override
                public int compare(Band b1, Band b2) {
                    return Integer.compare(b1.getTypeBand(), b2.getTypeBand());
                }
            });
        }
    }

    /**
     * Returns the live list, not a copy, so callers that add to it bypass the sorting in setBand.
     */
    public ArrayList<Band> getBandsList() {
        return bandsList;
    }

    /**
     * The bands by band index (0 = 2.4 GHz, 1 = 5 GHz, 2 = 6 GHz); null where the router has none.
     */
    public Band[] getBands() {
        // One slot per band index 0 to 2; an index outside that range is skipped, and when two
        // bands share an index the one later in the list wins.
        Band[] bands = new Band[3];
        if (bandsList != null) {
            for (Band band : bandsList) {
                if (band.wiFiBand >= 0 && band.wiFiBand < bands.length) bands[band.wiFiBand] = band;
            }
        }
        return bands;
    }

    public String getAlias() {
        return alias;
    }

    public void setDescription(String mDescription) {
        description = mDescription;
    }

    public void setAlias(String mAlias) {
        alias = mAlias;
    }

    public boolean getChecked() {
        return isChecked;
    }

    public void setChecked(boolean isCheck) {
        isChecked = isCheck;
    }

    /**
     * the class for define of router's bands parameters
     */
    public static class Band implements Serializable {
        private long id;
        private String mode;
        private int channel;
        private boolean isChecked;
        private int wiFiBand; //0="2.4Ghz" , 1="5Ghz", 2="6Ghz"
        private String bssid;
        private String ssid;
        private String securityMode;
        private float transmitPower;
        private String channelWidth;
        private int channelCenter;

        /**
         * wiFiBand is not a parameter and stays 0, the 2.4 GHz index, until setWiFiBand;
         * securityMode stays null until setSecurityMode.
         */
        public Band(long id, int channel, String mode, boolean check, float transmitPower, String channelWidth, int channelCenter) {
            this.id = id;
            this.mode = mode;
            this.channel = channel;
            isChecked = check;
            this.transmitPower = transmitPower;
            this.channelWidth = channelWidth;
            this.channelCenter = channelCenter;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isCheck) {
            isChecked = isCheck;
        }

        public int getChannel() {
            return channel;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getMode() {
            return mode;
        }

        public void setWiFiBand(int wiFiBand) {
            this.wiFiBand = wiFiBand;
        }

        public void setBSSID(String bssid) {
            this.bssid = bssid;
        }

        public void setSSID(String ssid) {
            this.ssid = ssid;
        }

        public void setSecurityMode(String securityMode) {
            // Null, empty or any case of [unknown] becomes [Open]; the null test comes first so
            // equalsIgnoreCase is never called on null.
            if (securityMode == null || securityMode.equalsIgnoreCase("[unknown]") || securityMode.isEmpty()) {
                this.securityMode = "[Open]";
            } else {
                this.securityMode = securityMode;
            }

        }

        public int getWiFiBand() {
            return wiFiBand;
        }

        public String getBssid() {
            return bssid;
        }

        public String getSsid() {
            return ssid;
        }

        public String getSecurityMode() {
            return securityMode;
        }

        /**
         * Any index other than 0 or 1, including negative ones, maps to BAND6, so such bands sort
         * with 6 GHz ones even though getBands drops them.
         */
        public byte getTypeBand() {
            if (this.getWiFiBand() == 0) {
                return BAND24;
            } else if (this.getWiFiBand() == 1) {
                return BAND5;
            } else {
                return BAND6;
            }
        }

        /**
         * Derived from the band type rather than the channel, so every 5 GHz band returns 5000
         * whatever its channel; an index of 7 returns 6000.
         */
        public int getFrequency() {
            if (this.getTypeBand() == BAND24) {
                return 2400;
            } else if (this.getTypeBand() == BAND5) {
                return 5000;
            } else {
                return 6000;
            }
        }

        public float getTransmitPower() {
            return transmitPower;
        }

        public void setTransmitPower(float transmitPower) {
            this.transmitPower = transmitPower;
        }

        public String getChannelWidth() {
            return channelWidth;
        }

        public void setChannelWidth(String channelWidth) {
            this.channelWidth = channelWidth;
        }

        public int getChannelCenter() {
            return channelCenter;
        }
    }
}
