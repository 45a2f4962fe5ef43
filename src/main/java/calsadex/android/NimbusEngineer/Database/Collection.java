/*
 * Keeps items keyed by their ID and refreshes them by mark and sweep: beginUpdate clears every
 * Mark, addOrUpdate merges or inserts an item and marks it, and endUpdate removes unmarked items
 * that agree to go. The version counter rises on every insert, update, clear, removal and
 * invalidate, so callers can compare versions to detect changes.
 */
package calsadex.android.NimbusEngineer.Database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class Collection extends HashMap<Integer, CollectionItem> {
	private static final long serialVersionUID = 2611326408415244350L;
	
	/**
	 * Transient, so it is null after deserialization until set again.
	 */
	private transient Comparator mComparator; // Optional Comparator
	
	private int mVersion = 0;
	
	public void addOrUpdate(CollectionItem item) {
		if (this.containsKey(item.getID())) {
			CollectionItem i = this.get(item.getID());
			i.update(item);
			i.Mark = true;
		} else {
			this.put(item.getID(), item);
			item.Mark = true;
		}
		mVersion++;
	}
	
	public void beginUpdate() {
		for(Entry<Integer, CollectionItem> item : this.entrySet()) {
			item.getValue().Mark = false;
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		mVersion++;
	}
	
	public void endUpdate() {
		ArrayList<Integer> keys = new ArrayList<Integer>();
		// Keys are gathered first because removing entries inside this loop would break the
		// iteration; an unmarked item whose onRemoved returns false stays.
		for (Entry<Integer, CollectionItem> item : this.entrySet()) {
			if (!item.getValue().Mark) {
				if (item.getValue().onRemoved())
					keys.add(item.getKey());
			}
		}
		
		for(Integer i : keys)
			this.remove(i);
	}
	
	public Comparator getComparator() {
		return mComparator;
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public void invalidate() {
		mVersion++;
	}
	
	public void remove(Integer id) {
		mVersion++;
		super.remove(id);
	}
	
	public void setComparator(Comparator comparator) {
		mComparator = comparator;
	}
}
