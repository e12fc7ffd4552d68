package JalvaNix;

/**
 * Stores the attribute values of an item.
 */
public interface ItemStore {
	
	/**
	 * The index arrives as text here, while getValueAt takes an int.
	 */
	public void setAttribute(String attrName, String indexStr, String value) throws PrefixedException;
	
	public ItemValue getValueAt(String attrName, int index) throws PrefixedException;
	
}
