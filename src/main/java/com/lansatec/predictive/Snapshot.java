/*
 * Holds a snapshot's metadata and its list of routers. Routers are found by alias, and the number
 * of checked bands is computed on first request and then cached.
 */
package com.lansatec.predictive;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class Snapshot {
	private String name;
	private String description;
	private int merged;
	private Date creationTime;
	private Date changingTime;
	private int numSnapshot;
	private String refPage;
	/**
	 * -1 means the count has not been computed yet.
	 */
	private int countPointerRouter = -1;

	private long zoneId;
	private long id;

	public String getName() {
		return name;
	}

	private ArrayList<Router> routers = new ArrayList<>();
	private Integer numberPage = 0;

	public Snapshot (long zoneId, long id) {
		this.zoneId = zoneId;
		this.id = id;
	}

	public ArrayList<Router> getRouters() {
		return routers;
	}

	/**
	 * Objects.equals lets a null name match a null alias. The first match is returned, or null
	 * when nothing matches.
	 */
	public Router getRouter(String name)
	{
		for (Router r : routers)
		{
			if (Objects.equals(r.getAlias(), name))
				return r;
		}
		return null;
	}
	public void addRouter(Router router)
	{
		routers.add(router);
	}
	/**
	 * Replaces the list with the given instance rather than appending to it.
	 */
	public void addRangeRouter(ArrayList<Router> routers1) {
		routers = routers1;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMerged(int merged) {
		this.merged = merged;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public void setChangingTime(Date changingTime) {
		this.changingTime = changingTime;
	}

	public long getId() {
		return id;
	}

	public String getRefPage() {
		return refPage;
	}

	public void setRefPage(String refPage) {
		this.refPage = refPage;
	}

	public Integer getNumberPage() {
		return numberPage;
	}

	public void setNumberPage(Integer numberPage) {
		this.numberPage = numberPage;
	}

	public int getNumSnapshot() {
		return numSnapshot;
	}

	public void setNumSnapshot(int numSnapshot) {
		this.numSnapshot = numSnapshot;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public Date getChangingTime() {
		return changingTime;
	}

	/**
	 * Counts checked, non-null bands over all routers, for example 2 + 1 = 3 for two routers.
	 * After the first call the cached value is returned even if routers or bands change.
	 */
	public int getCountPointerRouter() {
		if (countPointerRouter == -1) {
			countPointerRouter = 0;
			for (Router r: routers) {
				for (Router.Band band: r.getBandsList()) {
					if (null != band && band.isChecked())
						countPointerRouter++;
				}
			}
		}
		return countPointerRouter;
	}
}
