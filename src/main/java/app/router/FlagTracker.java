/*
 * Keeps one-shot flags per owner and case-insensitive key. The no-arg instance acts as the
 * registry, and each entry in its list is itself a FlagTracker that starts flagged. consumeFlag
 * returns true only on the first call for a pair, and markRead clears a flag without reading it.
 */
package app.router;

import com.lansatec.predictive.MaterialKinds;

import java.util.ArrayList;

/**
 * Keeps a one-shot flag per owner and key; a flag is consumed once read.
 */
public class FlagTracker {
	private MaterialKinds owner;
	private boolean flag;
	private String key;
	private ArrayList entries;

	public FlagTracker() {
		entries = new ArrayList();
	}

	public FlagTracker(MaterialKinds owner, String key) {
		entries = new ArrayList();
		this.owner = owner;
		this.flag = true;
		this.key = key;
	}

	private FlagTracker findOrCreate(MaterialKinds owner, String key) {
		FlagTracker entry = null;
		for (Object obj : this.entries) {
			FlagTracker e = (FlagTracker) obj;
			// Owner is compared by identity and key ignoring case, so "Wall" and "wall" share one
			// entry; a miss creates a flagged entry.
			if (e.owner == owner && e.key.equalsIgnoreCase(key)) {
				entry = e;
				break;
			}
		}
		if (entry == null) {
			entry = new FlagTracker(owner, key);
			this.entries.add(entry);
		}
		return entry;
	}

	public void markRead(MaterialKinds owner, String key) {
		findOrCreate(owner, key).flag = false;
	}

	public boolean consumeFlag(MaterialKinds owner, String key) {
		FlagTracker entry = findOrCreate(owner, key);
		boolean wasFlagged = entry.flag;
		if (wasFlagged) {
			markRead(owner, key);
		}
		return wasFlagged;
	}
}
