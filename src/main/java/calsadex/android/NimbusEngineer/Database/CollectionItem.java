package calsadex.android.NimbusEngineer.Database;

/**
 * Base for Collection entries: getID gives the key, and update merges data.
 */
public abstract class CollectionItem {
	public Collection Collection;
	public Boolean Mark;
	
	public abstract Integer getID();
	
	public abstract boolean onRemoved();
	
	public abstract void update(CollectionItem item);
}
