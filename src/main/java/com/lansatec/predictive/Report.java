/*
 * Gathers what a PDF report needs as public fields: the export mode, project and people names,
 * dates, icon and image paths, zones, routers, router models, per-visualization export data and
 * caption strings. The constructor fills the captions with English defaults and creates the
 * options object. Every other reference field stays null until assigned, and all fields are read
 * and written directly rather than through accessors.
 */
package com.lansatec.predictive;

import java.util.ArrayList;
import java.util.Date;

public class Report {
    /**
     * Values for typeExport; that byte field starts at 0, which is SIMPLE_EXPORT.
     */
    public static final byte SIMPLE_EXPORT = 0,
            ADVANCED_EXPORT = 1;

    /**
     * An inner, not static, class, so an instance needs an enclosing Report; the constructor
     * creates one, and all four flags start false.
     */
    public class ReportOptions {
        public boolean isTitlePageIncluded,
                isTocPageIncluded,
                isGeneralInfoIncluded,
                isNetworkTableVisible;
    }

    /**
     * Name, integer type and value, stored as given and exposed only through getters.
     */
    public static class Property {
        private String Value, Name;
        private int Type;
        public Property(String pName, int pType, String pValue)
        {
            Value = pValue;
            Type = pType;
            Name = pName;
        }

        public String getName() {
            return Name;
        }

        public String getValue() {
            return Value;
        }

        public int getType() {
            return Type;
        }
    }

    public byte typeExport;
    public String name, companyName, customerName, heatmapProjectName, surveyorsName, fileName, strDate;
    public String pathZonePredictiveIcon, pathLegend, pathGoodIcon, pathRoutersIcon, pathAdditionalInfoIcon, pathInfoPredictiveIcon,
            pathSnapshotViz, pathSnapshotPredictiveIcon, pathBadIcon, pathQRCode, pathHeatmapImage, pathZoneSize, pathCalendarIcon;
    public PredictiveSimplePDFExport dataPredictive;
    public ArrayList<PredictiveSimplePDFExport> arrayDataPredictive;
    public ReportOptions reportOptions;
    public Date changingDateTime, creationDateTime;
    public ArrayList<Zone> arrZone;
    public ArrayList<Router> routers;

    public ArrayList<RouterData.Model> modelRouters;
    public ArrayList<Property> properties;

    /**
     * Caption texts, all public so callers can replace the English defaults the constructor
     * assigns.
     */
    public String TP_PREDICTIVE_HEADER, TP_APP_PREDICTIVE_DESCRIPTION, TP_FOOTER, TP_SITE, CP_HEADER, CP_ZONE, CP_GENERAL, CP_SNAPSHOT,
            SP_VISUALIZATIONS, SP_ROUTERS, VP_EXTERNAL_IMAGES, GP_HEADER, GLOB_DATES, GLOB_TIME_FORMAT, GLOB_CREATION_TIME, GLOB_CHANGING_TIME,
            GP_ZONES, GP_SNAPSHOTS, GP_ROUTERS, GP_COL_ID, GP_COL_NAME, GP_COL_CREATION_TIME, GP_COL_CHANGING_TIME, GP_COL_SNAPSHOTS, GP_COL_ROUTERS,
            ZP_MAP_SIZE, ZP_COL_ID, ZP_COL_NAME, ZP_COL_CREATION_TIME, ZP_COL_CHANGING_TIME, ZP_COL_ROUTERS, applicationName;

    public Report() {
        TP_PREDICTIVE_HEADER = "Wireless planning & prediction report";
        TP_APP_PREDICTIVE_DESCRIPTION = "Predictive survey was created with";
        applicationName = "NetSpot 3.0.196.0";
        TP_FOOTER = "For more information about NetSpot, please visit:";
        TP_SITE = "https://www.wifiplanner.example";
        CP_HEADER = "Contents";
        CP_ZONE = "Zone #";
        CP_GENERAL = "General Info";
        CP_SNAPSHOT = "Snapshot #";
        GP_HEADER = "General Info:";
        GLOB_DATES = "Predictive survey dates";
        GLOB_TIME_FORMAT = " at ";
        GLOB_CREATION_TIME = "Created";
        GLOB_CHANGING_TIME = "Modified";
        GP_ZONES = "Zone(s)";
        GP_SNAPSHOTS = "Snapshot(s)";
        GP_ROUTERS = "Router(s)";
        GP_COL_ID = "#";
        GP_COL_NAME = "Zone";
        // Copies the reference GLOB_CREATION_TIME holds at this moment, so this line must stay
        // after that field is set; reassigning GLOB_CREATION_TIME later does not change this
        // caption.
        GP_COL_CREATION_TIME = GLOB_CREATION_TIME;
        GP_COL_CHANGING_TIME = GLOB_CHANGING_TIME;
        GP_COL_SNAPSHOTS = "Snapshots";
        GP_COL_ROUTERS = "Routers";
        ZP_MAP_SIZE = "Map size:";
        // Same rule: the ZP and SP captions copy GP and GLOB ones, so they must follow those
        // assignments.
        ZP_COL_ID = GP_COL_ID;
        ZP_COL_NAME = "Snapshot";
        ZP_COL_CREATION_TIME = GLOB_CREATION_TIME;
        ZP_COL_CHANGING_TIME = GLOB_CHANGING_TIME;
        ZP_COL_ROUTERS = GP_COL_ROUTERS;
        SP_VISUALIZATIONS = "Visualization(s):";
        SP_ROUTERS = GP_ROUTERS;
        VP_EXTERNAL_IMAGES = "This visualization was also exported individually per access point. You can find all individual reports in the following folder:";

        // Created here so callers can set flags without first checking for null.
        reportOptions = new ReportOptions();
    }
}
