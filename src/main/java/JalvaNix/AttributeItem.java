/*
 * Holds a named item's attribute values in one of two stores: a VectorItem or an AttributeSet, and
 * the vectorBased flag decides which store every method delegates to. Items can have child items.
 * Lookups with deep set search this item's store first and then each child in order, and return
 * the first match. The resolving flag is raised during findVector, findObject and collectMatches,
 * so that a chain of children leading back to an item ends the search instead of recursing
 * forever. A separate, lazily created map holds XML-style attributes under normalized keys.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Item holding attribute values, backed either by a vector item or by a hash-based attribute set.
 */
public class AttributeItem
{
    /**
     * Picks the backing store; every constructor and setHashBased set this flag together with the
     * matching store field.
     */
    private boolean vectorBased = true;
    private VectorItem vectorItem = null;
    private AttributeSet hashItem = null;

	// Has this item already been tried to be resolved 
	// (avoid cyclic loop in evaluating expressions)
	private boolean resolving = false;
	
    /**
     * Child items consulted by deep lookups; created lazily, and after copyItem with shareSubItems
     * the same list object is used by two items.
     */
    private ArrayList children = null;

	/**
	 * Item name.
	 */
	public String name = null;
	
	/**
	 * XML attributes keyed by the form XmlEscaper.normalizeKey returns; created on the first
	 * setAttribute or getAttributes call.
	 */
	private HashMap attributes = null;

    /**
     * Constructs an anonymous, vector-based item.
     */
    public AttributeItem()
    {
        // Defaults to a case-insensitive, vector-based store.
        this("anonymous", false, true);
    }

    /**
     * Constructs a named, vector-based item.
     */
    public AttributeItem(String name)
    {
        this(name, false, true);
    }

	/**
	 * Constructor
	 */
	public AttributeItem(String name, boolean caseSensitive, boolean vectorBased)
	{
		this.name = name;
		this.vectorBased = vectorBased;
		if (vectorBased)
		{
		    vectorItem = new VectorItem(caseSensitive);
		}
		else
		{
		    hashItem = new AttributeSet(caseSensitive);
		}
	}

    public AttributeItem(String name, VectorItem vectorItem)
    {
        this.name = name;
        this.vectorBased = true;
        this.vectorItem = vectorItem;
    }

    public AttributeItem(String name, AttributeSet hashItem)
    {
        this.name = name;
        this.vectorBased = false;
        this.hashItem = hashItem;
    }
        
    
	/**
	 * Copies the item, optionally together with its children.
	 */
	public static AttributeItem copy(AttributeItem old, boolean children) throws PrefixedException 
    {
        // The vector store is shallow-copied while the hash store is deep-copied, so the two kinds
        // give different independence from the original.
        AttributeItem ai = null;
        if (old.isVectorBased())
        {
            ai = new AttributeItem(old.name, VectorItem.shallowCopy(old.vectorItem));
        }
        else
        {
            ai = new AttributeItem(old.name, AttributeSet.deepCopy(old.hashItem));
        }
		if (children && old.children != null)
		{
		    // A new list is made but it holds the same child objects, so children are shared
		    // rather than duplicated.
		    ai.children = new ArrayList();
			ai.children.addAll(old.children);
	    }
	    
	    if (old.attributes != null)
	    {
	        Enumeration attrnames = StringUtil.keys(old.attributes);
	        while (attrnames.hasMoreElements())
	        {
	            String attrname = (String)attrnames.nextElement();
	            // Goes through setAttribute, so the key is normalized again and empty values are
	            // dropped.
	            ai.setAttribute(attrname, (String)old.attributes.get(attrname));
	        }
	    }

        // The old item's value list is handed to the new store as it is.
        ai.setValues(old.getValues());
        
		return ai;
	}    
    

    /**
     * Copies the item; the children are shared with the original when requested.
     */
    public static AttributeItem copyItem(AttributeItem old, boolean shareSubItems)
    {
        String name = old.name;
        AttributeItem ai = null;

        if (old.isVectorBased())
        {
            // isEnabled reports case sensitivity, so the new store keeps the old item's case mode.
            VectorItem vi = new VectorItem(old.isEnabled());
            try
            {
            	// getAttributeMap throws only for hash-based items, which cannot reach this
            	// branch; if a call fails anyway, the copy simply has no name index.
            	vi.setIndexByName(old.getAttributeMap());
            }
            catch (PrefixedException e)
            {
				// ignored
            }
            ai = new AttributeItem(name, vi);
            ai.setValues(old.getValues());
        }
        else
        {
            AttributeSet as = AttributeSet.shallowCopy(old.hashItem);
            ai = new AttributeItem(name, as);
        }

		// Without shareSubItems the copy has no children. With it, both items use the same list
		// object, so a child added to one also appears in the other.
		if (shareSubItems)
		{
			ai.children = old.children;
        }
        return ai;
    }


    public AttributeItem select(String attribute, boolean deep) throws PrefixedException
    {
        boolean caseSensitive;
        if (vectorBased)
        {
            caseSensitive = vectorItem.isCaseSensitive();
        }
        else
        {
            caseSensitive = hashItem.isCaseSensitive();
        }
        // The result has the same store kind and case mode, and gets every attribute key that
        // searchMatches finds, including keys from children when deep is true.
        AttributeItem ai = new AttributeItem(name, caseSensitive, vectorBased);
        Vector keys = searchMatches(attribute, deep);
        for (int i = 0; i < keys.size(); i++)
        {
            String key = (String)keys.elementAt(i);
            if (vectorBased)
            {
                // The found list is wrapped in a new Vector, so later changes to the result don't
                // touch the source list.
                ai.putVector(key, new Vector(findVector(key, deep)));
            }
            else
            {
                ai.putValue(key, lookupValue(key, deep));
            }
        }
        return ai;
    }
    
    
    /**
     * The enabled state is the store's case sensitivity; setEnabled changes the same property.
     */
    public boolean isEnabled()
    {
        if (vectorBased)
        {
            return vectorItem.isCaseSensitive();
        }
        return hashItem.isCaseSensitive();
    }


    public void setEnabled(boolean newState) throws PrefixedException
    {
        if (vectorBased)
        {
            vectorItem.setCaseSensitive(newState);
        }
        else
        {
            hashItem.setCaseSensitive(newState);
        }
    }
    
	
	public void addChild(AttributeItem ai)
	{
        // The first add creates the list. Later adds skip any child that is already in the list by
        // equals, so no child appears twice.
        if (children == null)
		{
			children = new ArrayList();
        }
		else if (children.contains(ai))
		{
			return;
        }
		
		children.add(ai);
    }
    
    
    public void clearChildren()
    {
        if (children != null)
		{
			children.clear();
        }
    }
    

	public void setValue(String name, String value) throws PrefixedException
	{
        if (vectorBased)
        {
            vectorItem.setAttribute(name, value);
        }
        else
        {
            hashItem.addAttribute(name, value);
        }
	}
	

	public void clearValues(String name) throws PrefixedException
	{
	    Vector nameVector = null;
	    // null, "*" and "*:*" leave nameVector null for removeNames. Any other pattern is expanded
	    // to the matching keys of this item only, because the search is not deep.
	    if (name != null && !name.equals("*") && !name.equals("*:*"))
	    {
	        nameVector = searchMatches(name, false);
	    }
		if (vectorBased)
		{
		    vectorItem.removeNames(nameVector);
		}
		else
		{
		    hashItem.removeNames(nameVector);
		}
	}
	
    
    public HashMap getAttributeMap() throws PrefixedException
    {
        if (vectorBased)
        {
            return vectorItem.getIndexByName();
        }
        throw new PrefixedException("rsbVectorItem", "The attribute hash is not available for the Vector items.");
    }


    /**
     * Vector items return their value list; hash items return their prefix list.
     */
    public Vector getValues()
    {
        if (vectorBased)
        {
            return vectorItem.getValues();
        }
        return hashItem.getPrefixes();
    }
	

    public void addValue(String value) throws PrefixedException
    {
        getValues().add(value);
    }

    public void setValue(String value) throws PrefixedException
    {
        // Replaces all existing values with a list holding just this one value.
        Vector values = new Vector();
        values.add(value);
        setValues(values);
    }
    
    
    public void setValues(Vector values)
    {
        if (vectorBased)
        {
            vectorItem.setValues(values);
        }
        else
        {
            hashItem.setPrefixes(values);
        }
    }


	public void mergeFrom(AttributeItem other, boolean children) throws PrefixedException
	{
		if (vectorBased)
		{
		    // Reads the other item's store of the same kind as this one, so both items are
		    // expected to use the same storage kind.
		    vectorItem.mergeFrom(other.vectorItem);
		}
		else
		{
		    hashItem.mergeFrom(other.hashItem);
		}
		
		// Unlike addChild, this appends the other item's children without checking for duplicates.
		if (children && other.children != null)
		{
			if (this.children == null)
			{
				this.children = new ArrayList();
			}
			this.children.addAll(other.children);
		}
	}
	
    
	/**
   	 * Get the value of the parsed attribute name, searching the children too.
	 * Wrapper for lookupValue(), which does the job
	 */
	public String getValue(String parsedAttributeName) throws PrefixedException
	{
		return lookupValue(parsedAttributeName, true);
	}


	/**
   	 * Get the value of the parsed attribute name.
	 * For vector-based items the work is done by resolveValue()
	 */
	public String lookupValue(String parsedAttributeName, boolean deep) throws PrefixedException
	{
        String value = null;
        if (vectorBased)
        {
            // Vector items parse the name first, and an unparsable name gives null. Hash items
            // pass the raw name to findObject with array index -1.
            ParsedAttribute pa = XmlEscaper.parseAttribute(parsedAttributeName, vectorItem.isCaseSensitive());
            if (pa == null)
            {
                return null;
            }
            value = resolveValue(pa, deep);
        }
        else
        {
    		value = (String)findObject(parsedAttributeName, deep, -1);
        }
    	return value;
	}


	/**
   	 * Get the value of the parsed attribute name.
	 *
	 * exists only for Vector-based item
	 */
    public String resolveValue(ParsedAttribute pa, boolean deep) throws PrefixedException
	{
		String value = null;
		HashMap possibleValues = null;
		// Count form: collects the matches from this item and, when deep, from its children, then
		// returns how many entries the merged map holds.
		if (pa.countOnly)
		{
			possibleValues = new HashMap();
			collectMatches(pa, possibleValues, deep);
			value = "" + possibleValues.size();
		}
		else
		{
			Vector vec = findVector(pa.name, deep);
			if (vec != null)
			{
				if (pa.indexed)
				{
				    // Index -1 asks for the list size, for example "3" for [a,b,c]. Other indexes
				    // are one-based: 2 gives b, and 4 is past the end, so the value stays null.
				    if (pa.index == -1)
				    {
				        value = "" + vec.size();
				    }
				    else if (vec.size() >= pa.index)
					{
						value = (String)vec.elementAt(pa.index - 1);
					}
				}
				else
				{
					// With no index, several values are an error, one value is returned, and an
					// empty list gives null.
					if (vec.size() > 1)
					{
						throw new PrefixedException("rsb:item", "More than one value is available for the attribute '" + pa.displayName + "'. Please be explicit by using a name of the form attrname#1.");
				    }
				    else if (vec.size() == 1)
				    {
				    	value = (String)vec.elementAt(0);
			        }
				}
			}
		}
        return value;
	}


	/**
	 * Get the value at index in parsed attribute name, one-based index.
	 * Wrapper for getIndexedValue(), which does the job
	 */
	public String getValueAt(String parsedAttributeName, int index) throws PrefixedException
	{
		return getIndexedValue(parsedAttributeName, true, index);
	}


	/**
   	 * Get the value of the parsed indexed attribute, one-based index.
	 */
	public String getIndexedValue(String parsedAttributeName, boolean deep, int index) throws PrefixedException
	{
		// The one-based argument is made zero-based for findObject; for example, 1 becomes 0.
		if (index == 0)
		{
			throw new PrefixedException("rsb:item", "Attribute value index cannot be 0. Attribute value index start from 1.");
        }
		index--;
		String value = null;
        if (vectorBased)
        {
            ParsedAttribute pa = XmlEscaper.parseAttribute(parsedAttributeName, vectorItem.isCaseSensitive());
			// Names that already carry an index or count form are rejected, because the index
			// comes from the argument.
			if (pa == null || pa.indexed || pa.countOnly)
			{
				throw new PrefixedException("rsb:item", "Invalid attribute name: '" + parsedAttributeName + "'.");
        	}
        	value = (String)findObject(pa.name, deep, index);
		}
		else
		{
        	value = (String)findObject(parsedAttributeName, deep, index);
    	}
        return value;
	}


	/**
	 * Get the value at index, zero-based index.
	 * Only for hash-based items.
	 */
	public String getValueByIndex(int index) throws PrefixedException
	{
        String value = null;
        if (vectorBased)
        {
            throw new PrefixedException("rsbHashItem", "Using an index is not applicable for a hashtable based item.");
        }
        else
        {
			// An index outside the value range returns null. A Vector in that slot means several
			// values and is an error, a String is returned, null is returned as null, and any
			// other type is rejected.
			if (index >= 0 && index < hashItem.getValues().size())
			{
				if (hashItem.getValueAt(index) instanceof Vector)
				{
					throw new PrefixedException("rsb:item", "More than one value is available for the attribute at index '" + index + "'. Please be explicit by using the getAttr(index, arrayIndex) method.");
				}
				else if (hashItem.getValueAt(index) instanceof String)
				{
					value = (String)hashItem.getValueAt(index);
				}
				else if (hashItem.getValueAt(index) == null)
				{
					return null;
				}
				else
				{
					throw new PrefixedException("rsbgetAttrCount", "Object type returned by getValue is not supported:" + hashItem.getValueAt(index).getClass().getName());
				}
			}
        }
        return value;
	}


	/**
   	 * Get the number of values of the parsed attribute, searching the children too.
	 */
	public int countValues(String parsedAttributeName) throws PrefixedException
	{
		return countMatches(parsedAttributeName, true);
	}


	/**
   	 * Get the number of values of the parsed attribute.
	 */
	public int countMatches(String parsedAttributeName, boolean deep) throws PrefixedException
	{
		int count = 0;
        
        // The case mode comes from whichever store is active and controls how the vector branch
        // parses the name.
        boolean caseSensitive = true;
        if (vectorBased)
        {
            caseSensitive = vectorItem.isCaseSensitive();
        }
        else
        {
            caseSensitive = hashItem.isCaseSensitive();
        }

        if (vectorBased)
        {
            ParsedAttribute pa = XmlEscaper.parseAttribute(parsedAttributeName, caseSensitive);
			if (pa == null || pa.countOnly)
			{
				throw new PrefixedException("rsb:item", "Invalid attribute name: '" + parsedAttributeName + "'.");
        	}
			Vector values = findVector(pa.name, deep);
			if (values != null)
			{
				// An indexed name counts 1 if the list reaches that position: name#2 gives 1 on
				// [a,b] and 0 on [a]. An unindexed name counts every value.
				if (pa.indexed && values.size() >= pa.index)
				{
					count = 1;
				}
				else if (!pa.indexed)
				{
					count = values.size();
				}
			}
        }
        else
        {
            // Hash items use the raw name with no parsing, so index and count forms get no special
            // treatment here.
            Vector values = findVector(parsedAttributeName, deep);
			if (values != null)
			{
				count = values.size();
			}
        }
		return count;
	}


	/**
 	 * Get the first value of the attribute, or null if it cannot be read.
 	 */
 	public String findValue(String attributeName, boolean deep)
	{
        String value = null;
        try {
    		// Array index 0 picks the first value, and any PrefixedException becomes null, so
    		// callers cannot tell a failure from a missing attribute.
    		value = (String)findObject(attributeName, deep, 0);
        } catch (PrefixedException pe) {
			value = null;
        }
		return value;
	}

	/**
	 * Find value list in the current or all children items.
	 */
	public Vector findVector(String parsedAttributeName, boolean deep)
	{
		Vector values = null;
		// If this item is already inside a lookup because a chain of children leads back to it,
		// the method returns null instead of recursing.
		if (!resolving)
		{
			resolving = true;
			try
			{
		        if (vectorBased)
		        {
    				values = vectorItem.getValueList(parsedAttributeName);
    			}
    			else
    			{
    				values = hashItem.getValueList(parsedAttributeName);
    			}
				// The item's own store wins. Children are asked only when nothing is found here,
				// in list order, and the first non-null result stops the loop.
				if (values == null && deep && children != null)
				{
					for (int i = 0; i < children.size(); i++)
					{
						values = ((AttributeItem)children.get(i)).findVector(parsedAttributeName, deep);
						if (values != null)
						{
							break;
						}
					}
				}
			}
			finally
			{
				// Clearing the flag in finally keeps the item usable for later lookups, even after
				// a store call throws.
				resolving = false;
			}
		}
		return values;
	}


	/**
	 * Find a value in the current or all children items.
	 * Returns an object, not a string.
	 */
	public Object findObject(String parsedAttributeName, boolean deep, int arrayIndex)
		throws PrefixedException
	{
		Object value = null;
		// Uses the same cycle guard and child order as findVector, but passes arrayIndex through
		// to each store.
		if (!resolving)
		{
			resolving = true;
			try
			{
		        if (vectorBased)
		        {
    				value = vectorItem.getIndexedValue(parsedAttributeName, arrayIndex);
    			}
    			else
    			{
    				value = hashItem.getIndexedValue(parsedAttributeName, arrayIndex);
    			}
				if (value == null && deep && children != null)
				{
					for (int i = 0; i < children.size(); i++)
					{
						value = ((AttributeItem)children.get(i)).findObject(parsedAttributeName, deep, arrayIndex);
						if (value != null)
						{
							break;
						}
					}
				}
			}
			finally
			{
				resolving = false;
			}
		}
		return value;
	}


 	public ArrayList getChildren()
 	{
		// Creates the list on demand, so the caller gets the live list and can add children to it
		// directly.
		if (children == null)
		{
			children = new ArrayList();
        }
		return children;
	}


	/**
	 * Get the list of values of items matching to, and containing the attributes of parsed attribute name.
 	 */
	public Vector searchItems(String parsedAttributeName)
	{
		return searchMatches(parsedAttributeName, true);
	}
    
    
	/**
	 * Collect values of items matching to, and containing the attributes of parsed attribute name in deep.
 	 */
	private void collectMatches(ParsedAttribute pa, HashMap values, boolean deepSearch)
	{
		if (!resolving)
		{
		    resolving = true;
		    try
		    {
    	        if (vectorBased)
    	        {
        			vectorItem.collectMatching(pa, values, deepSearch);
        		}
        		else
        		{
        			hashItem.collectMatching(pa, values, deepSearch);
        		}
    			// Unlike the find methods, every child contributes, and all results go into the
    			// one shared map.
    			if (deepSearch && children != null)
				{
					for (int i = 0; i < children.size(); i++)
					{
						((AttributeItem)children.get(i)).collectMatches(pa, values, deepSearch);
					}
				}
		    }
		    finally
		    {
		        resolving = false;
		    }
	    }
	}


	/**
	 * Get the list of values of items matching to, and containing the attributes of parsed attribute name in deep.
 	 */
	public Vector searchMatches(String parsedAttributeName, boolean deepSearch)
	{
		// A null pattern means every name.
		if (parsedAttributeName == null)
		{
			parsedAttributeName = "*:*";
        }

		HashMap values = new HashMap();
		boolean caseSensitive = (vectorBased) ? 
		    vectorItem.isCaseSensitive() : hashItem.isCaseSensitive();
		ParsedAttribute mpa = XmlEscaper.parseAttribute(parsedAttributeName, caseSensitive);
		if (mpa == null)
		{
			// An unparsable pattern gives an empty list rather than null.
			return new Vector();
        }
		collectMatches(mpa, values, deepSearch);
		Vector matches = new Vector();
		// The matches are the keys of the collected map.
		Enumeration keys = StringUtil.keys(values);
		while (keys.hasMoreElements())
		{
			matches.add(keys.nextElement());
		}
        return matches;
	}


	public boolean tryPutValue(String parsedAttributeName, String value)
	{
		// tryAdd is passed as true, and any PrefixedException is reported as false instead of
		// being thrown.
		try
		{
			return storeValue(parsedAttributeName, value, -1, true);
		}
		catch (PrefixedException pe)
		{
			return false;
		}
	}


    /**
     * Store the string value with the parsed att name.
     */
    public void putValue(String parsedAttributeName, String value) throws PrefixedException
    {
		storeValue(parsedAttributeName, value, -1, false);
    }


    /**
     * Store the string value with the parsed att name at the given index.
     */
    public void putValueAt(String parsedAttributeName, String value, int index) throws PrefixedException
    {
		// The index here is zero-based; storeValue converts it for vector items.
		storeValue(parsedAttributeName, value, index, false);
    }

    
	public void setVectorValue(String attributeName, Vector value) throws PrefixedException
	{
        if (vectorBased)
        {
            ParsedAttribute pa = XmlEscaper.parseAttribute(attributeName, vectorItem.isCaseSensitive());
            // Indexed and count forms are rejected, and the value is stored under the parsed key,
            // not under the raw name.
            if (pa == null || pa.indexed || pa.countOnly)
            {
    			throw new PrefixedException("rsb:item", "Invalid attribute name: '" + attributeName + "'.");
    		}
    		putVector(pa.key, value);
        }
        else
        {
            putVector(attributeName, value);
        }
	}


    /**
     * Store a string value with the attribute name
     */
    private boolean storeValue(String parsedAttributeName, String value, int index, boolean tryAdd) throws PrefixedException
    {
        if (vectorBased)
        {
            // Vector items turn a zero-based index into a one-based name suffix, so index 0 stores
            // "attr#1"; a negative index stores the plain name. Hash items receive the index as an
            // argument instead.
            return vectorItem.addAttributeFlagged(index < 0 ? parsedAttributeName : parsedAttributeName + "#" + (index + 1), value, tryAdd);
        }
        else
        {
            return hashItem.addAttributeFlagged(parsedAttributeName, value, index, tryAdd);
        }
    } 


    /**
     * Store a string value in the item.
     */
    public void overwriteValue(String key, String value)
    {
        if (vectorBased)
        {
            vectorItem.addAttribute(key, value);
        }
        else
        {
            // Hash items store the value with index -1.
            hashItem.putIndexed(key, value, -1);
        }
    }


	public void putVector(String name, java.util.Vector value)
	{
        if (vectorBased)
        {
            vectorItem.putValue(name, value);
        }
        else
        {
            hashItem.putValue(name, value);
        }
    }
	
    
    public void putIfVector(String name, String value)
    {
        // Does nothing for hash-based items.
        if (vectorBased)
        {
            vectorItem.addAttribute(name, value);
        }
    }


    public void setHashBased(boolean hashBased)
    {
        // The store is replaced only when the kind really changes. The new store is empty and
        // case-insensitive, so every stored value is lost, while children and XML attributes are
        // kept.
        if (this.vectorBased != !hashBased)
        {
            this.vectorBased = !hashBased;
            if (this.vectorBased)
            {
                vectorItem = new VectorItem(false);
                hashItem = null;
            }
            else
            {
                vectorItem = null;
                hashItem = new AttributeSet(false);
            }
        }
    }

	
    /**
     * Get the key map of the hash item.
     */
    public HashMap getKeyIndex() throws PrefixedException
    {
        // Only hash-based items have a key index, so vector-based items throw.
        if (vectorBased)
        {
            throw new PrefixedException("rsbHashItem", "Getting key index is not applicable for a hashtable based item.");
        }
        return hashItem.getIndexByName();
    }
    
    
    /**
     * Set the key map of the hash item.
     */
    public void setKeyIndex(HashMap keyIndexMap)  throws PrefixedException
    {
        if (vectorBased)
        {
            throw new PrefixedException("rsbHashItem", "Setting key index is not applicable for a hashtable based item.");
        }
        hashItem.setIndexByName(keyIndexMap);
    }

    
    public boolean isHashBased()
    {
        return !vectorBased;
    }
    
    
    public Vector getHashValues()  throws PrefixedException
    {
        // Only hash-based items expose this value list, so vector-based items throw.
        if (vectorBased)
        {
            throw new PrefixedException("rsbHashItem", "Getting values is not applicable for a hashtable based item.");
        }
        return hashItem.getValues();
    }
    
    
    public void setHashValues(Vector values) throws PrefixedException
    {
        if (vectorBased)
        {
            throw new PrefixedException("rsbHashItem", "Setting values is not applicable for a hashtable based item.");
        }
        hashItem.setValues(values);
    }

    
    public boolean isVectorBased()
    {
        return vectorBased;
    }

	//
	// XML attributes
	//

	public String getAttribute(String key)
	{
		String normKey = null;
		// The key is normalized the same way as in setAttribute. A key that cannot be normalized
		// returns null.
		if ((normKey = XmlEscaper.normalizeKey(key)) == null)
		{
			return null;
		}
		
		if (attributes == null)
		{
			return null;
		}
		return (String)attributes.get(normKey);
	}


	/**
	 * Get a hashmap of XML attribute values.
	 */
	public HashMap getAttributes()
	{
		if (attributes == null)
		{
			attributes = new HashMap();
		}
		return attributes;
	}

	
	public void setAttribute(String key, String value)
	{
		// A null or empty key or value is silently ignored, so an attribute can never be set to an
		// empty value.
		if (StringUtil.isNullOrEmpty(key) || StringUtil.isNullOrEmpty(value))
		{
			return;
		}

		String normKey = null;
		if ((normKey = XmlEscaper.normalizeKey(key)) == null)
		{
			return;
		}
		if (attributes == null)
		{
			attributes = new HashMap();
		}
		attributes.put(normKey, value);
	}
	
	
	public void removeAttribute(String key, String value) throws PrefixedException
	{
		if (attributes == null || StringUtil.isNullOrEmpty(key) || StringUtil.isNullOrEmpty(value))
		{
			return;
		}

		String normKey = null;
		if ((normKey = XmlEscaper.normalizeKey(key)) == null)
		{
			return;
		}
		String val = (String)attributes.get(normKey);
		// The attribute is removed only when the stored value equals the given one; a different
		// value leaves it in place.
		if (val != null && val.equals(value))
		{
			attributes.remove(normKey);
		}
	}
	

    @Override
    public String toString()
    {
        if (vectorBased)
        {
            return vectorItem.toString();
        }
        return hashItem.toString();
    }
}
