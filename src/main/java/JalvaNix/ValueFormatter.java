/*
 * Formats a value by running it through a chain of filters. The first filter applies the value
 * resolved by firstPart either to an item or to values, as mode selects. Each later filter
 * transforms the previous output. The mode, firstPart, formatSource and parts fields are
 * package-visible and must be filled by callers before format runs.
 */
package JalvaNix;

import java.util.Vector;

class ValueFormatter 
{
	int mode = 0;
	ValueResolver firstPart;
	ValueResolver formatSource;
	
	Vector parts = new Vector();


	/** Applies the first part to the selected item, then passes the result through the remaining parts. */
	public String format(ODataRequest request, PathNode node) throws PrefixedException 
	{
	    // With no parts the result is the empty string.
	    String value = "";
	    
	    for (int i=0; i<parts.size(); i++)
	    {
	        ValueFilter partFilter = (ValueFilter)parts.elementAt(i);
	        
	        if (i == 0)
	        {
	            String val = (firstPart == null) ? null : firstPart.resolve(request);
	            // Mode 0 filters an item and mode 1 filters values by source name; any other mode
	            // leaves the first result empty.
	            if (mode == 0)
	            {
	                AttributeItem item = null;
	                int filterCaller = 2;
	                boolean privilegedAccess = false;
	                
	                if (formatSource == null)
	                {
	                    privilegedAccess = true;
	                    item = request.getCurrentItem();
	                    
	                    // With no source, a value starting with '@' switches to the "_feeds"
	                    // system item with caller 4, and the '@' is stripped below, so "@title"
	                    // passes "title".
	                    if (val != null && val.length() > 0 && val.charAt(0) == '@')
	                    {
	                        filterCaller = 4;
	                        item = request.getSystemItem("_feeds");
	                    }
	                }
	                else
	                {
	                    // Source names beginning with "_" get privileged access; a source naming
	                    // no item throws a TagException that names it.
	                    if (formatSource.resolve(request).startsWith("_"))
	                        privilegedAccess = true;
	                    
	                    item = request.findItem(formatSource.resolve(request));
	                    if (item == null)	
	                        throw new TagException("rsb:format", "Item " + formatSource.resolve(request) + " specified in the formatter, does not exist.", node);
	                }

	                if (filterCaller == 4)
	                    value = partFilter.filterItem(request, item, privilegedAccess, val.substring(1), filterCaller);
	                else
	                    value = partFilter.filterItem(request, item, privilegedAccess, val, filterCaller);
	            }
	            else if (mode == 1)
	            {
	                String item = null;
	                if (formatSource != null)
	                    item = formatSource.resolve(request);
	                
	                value = partFilter.filterValues(request, item, val);
	            }
	        }
	        else 
	            value = partFilter.filterValue(request, value);
	    }

	    return value;
	}
}
