/*
 * Carries the data for one row of a zone list, whose kind is given by type; the constructor copies
 * every argument unchanged into a public field. All fields are final except the last access time
 * and the visualization flag, which can be reassigned later.
 */
package com.lansatec.netspot.menu.maplist;

import java.util.Date;

/**
 * A class used to wrap zone and snapshot items for presenting them in the zone list 
 */
public class ZoneSnapshotItem {
	public final String name;
	public final int zone_id;
	public final int snapshot_id;
	public final ZoneSnapshotItemType type;
	public final String description;
	
	public final String zoneName;
    	public final String surveyName;
    	public final int snapCount;
    	public final String snapName;
    	public final float px2centimeterRatioFromDB;
    	public final float scanDiameterCm;
    	public Date snapshotLastAccessTime;
    	public boolean readyForVisualization;

	
	
	public ZoneSnapshotItem(String name,
				int id, 
				int snapshot_id_, 
				ZoneSnapshotItemType type,
				String description,
				String zoneName,
				String surveyName,
				int snapCount,
				String snapName,
				float px2cmRatioFromDB,
				float snapScanDiameterCm,
				Date DateOfSnap,
				boolean readyForVis) {
		this.name = name;
		// The id parameter fills zone_id, while the snapshot id comes from snapshot_id_.
		this.zone_id = id;
		this.snapshot_id = snapshot_id_;
		this.type = type;
		this.description = description ;
		this.zoneName = zoneName;
		this.surveyName = surveyName;
		this.snapCount = snapCount;
		this.snapName = snapName;
		this.px2centimeterRatioFromDB = px2cmRatioFromDB;
		this.scanDiameterCm = snapScanDiameterCm;
		// The DateOfSnap argument is kept as the last access time.
		this.snapshotLastAccessTime = DateOfSnap;
		this.readyForVisualization = readyForVis;
	}
}
