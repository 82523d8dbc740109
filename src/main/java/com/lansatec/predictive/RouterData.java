/*
 * Parses a router catalogue from a JSON file into nested Vendor, Model and Band objects, and finds
 * one model by its id. The static loadRouter reads the file through AppUtils.readJson and rewrites
 * each model's Security list so that "Open" comes first and WPS is removed. It also gives the
 * first model with Id 1, and its vendor, the custom titles. Each instance holds a file path and a
 * PredictiveLoader. getModel parses the catalogue on first use, caches it, and returns the
 * matching model after copying its vendor's name and BSSID onto it.
 */
package com.lansatec.predictive;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class RouterData implements Serializable {
    private String filePath;
    private PredictiveLoader dataHost;
    /**
     * Holds the last model found by getModel and is kept across calls, so an id that matches
     * nothing returns the earlier match, or null if none.
     */
    private Model selectedModel;
    /**
     * Parsed once by getModel and reused afterwards, so later changes to the file are not seen by
     * this instance.
     */
    private JsonRouter routerData;

    public RouterData(String PathJsonFile, PredictiveLoader host) {
        filePath = PathJsonFile;
        dataHost = host;
    }

    public static JsonRouter loadRouter(String fileName, String callerName, PredictiveLoader.PlanHost planHost) {
        // A blank name gives null without touching the file system.
        if (AppUtils.isBlank(fileName)) return null;
        JsonRouter router = null;
        try {
            // Any parse or read exception is swallowed, so a malformed or missing file also yields
            // null.
            router = (JsonRouter) AppUtils.readJson(fileName, JsonRouter.class, callerName);
        }
        catch (Exception ignored) { }
        if (router != null) {
            ArrayList<String> placeSecurity = new ArrayList<>(10);
            for (Vendor vendor : router.vendors) {
                if (vendor.models != null) {
                    for (Model model : vendor.models) {
                        // Only lists that lack an exact "Open" are rebuilt; a list that already
                        // has it keeps its order and any WPS entry. For example, {"WPA2", " wps ",
                        // "WPA2"} becomes {"Open", "WPA2"}, because duplicates are skipped and WPS
                        // is matched after trimming and ignoring case.
                        if (!Arrays.asList(model.Security).contains("Open")) {
                            // The scratch list is shared by all models, which works because
                            // toArray gives each model its own new array.
                            placeSecurity.clear();
                            placeSecurity.add("Open");
                            for (String sec : model.Security) { // "Open" first, WPS is dropped
                                if (!placeSecurity.contains(sec) && !"WPS".equalsIgnoreCase(sec.trim()))
                                    placeSecurity.add(sec);
                            }
                            model.Security = placeSecurity.toArray(new String[0]);
                        }
                    }
                }
            }
            for (Vendor vendor : router.vendors) {
                if (vendor.models != null) {
                    for (Model model : vendor.models) {
                        // Id 1 marks the custom entry. Its titles come from the plan host's string
                        // resources when one is passed, and from fixed English text otherwise. The
                        // method returns at the first such model, so any later Id-1 model keeps
                        // its JSON names.
                        if (model.Id == 1) { // custom
                            if (planHost != null) {
                                vendor.Name = planHost.getResourceString("predictive_CustomVendor_title");
                                model.Name = planHost.getResourceString("predictive_CustomAP_title");
                            }
                            else {
                                vendor.Name = "Custom vendor";
                                model.Name = "Custom Access Point";
                            }
                            // Only this model gets its vendor field here; other models get theirs
                            // when getModel selects them.
                            model.setVendor(vendor.Name);
                            return router;
                        }
                    }
                }
            }
        }
        return router;
    }

    public Model getModel(int id, String callerName, PredictiveLoader.PlanHost planHost) {
        // With no path the cache is never filled and null is returned.
        if (filePath == null) return null;

        try {
            // A missing file is first recreated by the loader; an IOException from that copy is
            // swallowed and the earlier selectedModel is returned.
            if(!new File(filePath).exists()) {
                dataHost.copyJsonFiles();
            }
            if (routerData == null) {
                routerData = loadRouter(filePath, callerName, planHost);
                // The cache stays null after a failed parse, so the next call tries to load again.
                if (routerData == null) return null;
            }
            if (routerData != null && routerData.vendors != null) {
                boolean hasModel = false;
                for (Vendor vendor : routerData.vendors) {
                    if (vendor.models != null) {
                        for (Model model : vendor.models) {
                            // The first match wins, and setting vendor name and BSSID changes the
                            // cached model object itself.
                            if (model.Id == id) {
                                selectedModel = model;
                                selectedModel.setVendor(vendor.Name);
                                selectedModel.setVendorBSSID(vendor.BSSID);
                                hasModel = true;
                                break;
                            }
                        }
                    }
                    // The inner break leaves only the model loop, so this flag stops the vendor
                    // loop as well.
                    if (hasModel) break;
                }
            }
        }
        catch (IOException ignored) { }

        return selectedModel;
    }
    /*
    ------- Public classes
       */
    @SuppressWarnings({"unused", "FieldCanBeLocal", "SameParameterValue"})
    public class JsonRouter {
        public int JsonVersion;
        // SynchronizeFile treats 0 as copying newer catalogues without confirmation; any other
        // value is a version threshold.
        public int NeedConfirmationIfVersionLess = 0;
        // The JSON array under key "Vendor" fills this field.
        @SerializedName("Vendor")
        public Vendor[] vendors;
    }
    @SuppressWarnings("FieldCanBeLocal")
    public class Vendor {
        public String Name = null;
        public String BSSID = null;
        @SerializedName("Model")
        public Model[] models = null;
        /**
         * True only when all three fields are null.
         */
        public boolean isEmpty() { return (Name == null && BSSID == null && models == null); }
    }
    @SuppressWarnings("FieldCanBeLocal")
    public class Model implements Serializable {
        public int Id;
        public String Name;
        public float Power;
        public String[] Security;
        public Band Band;
        public String vendor;
        public String vendorBSSID;

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public void setVendorBSSID(String bssid) {
            this.vendorBSSID = bssid;
        }
    }
    @SuppressWarnings("FieldCanBeLocal")
    public class Band implements Serializable {
        /**
         * The JSON keys "0", "1" and "2" fill the WiFiBand2, WiFiBand5 and WiFiBand6 fields.
         */
        @SerializedName("0")
        public WiFiBand2 wiFiBand2;
        @SerializedName("1")
        public WiFiBand5 wiFiBand5;
        @SerializedName("2")
        public WiFiBand6 wiFiBand6;
    }
    @SuppressWarnings("FieldCanBeLocal")
    public class WiFiBand2 implements Serializable {
        /**
         * Channel and Mode are kept exactly as read from JSON, with no checks on length or
         * pairing.
         */
        public int[] Channel;
        public String[] Mode;
    }
    @SuppressWarnings("FieldCanBeLocal")
    public class WiFiBand5 implements Serializable {
        public int[] Channel;
        public String[] Mode;
    }
    @SuppressWarnings("FieldCanBeLocal")
    public class WiFiBand6 implements Serializable {
        public int[] Channel;
        public String[] Mode;
    }
}
