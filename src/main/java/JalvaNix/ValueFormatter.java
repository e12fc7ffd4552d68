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
	    String value = "";
	    
	    for (int i=0; i<parts.size(); i++)
	    {
	        ValueFilter fpart = (ValueFilter)parts.elementAt(i);
	        
	        if (i == 0)
	        {
	            String val = (firstPart == null) ? null : firstPart.resolve(request);
	            if (mode == 0)
	            {
	                AttributeItem item = null;
	                int filterCaller = 2;
	                boolean privcheck = false;
	                
	                if (formatSource == null)
	                {
	                    privcheck = true;
	                    item = request.getCurrentItem();
	                    
	                    if (val != null && val.length() > 0 && val.charAt(0) == '@')
	                    {
	                        filterCaller = 4;
	                        item = request.getSystemItem("_feeds");
	                    }
	                }
	                else
	                {
	                    if (formatSource.resolve(request).startsWith("_"))
	                        privcheck = true;
	                    
	                    item = request.findItem(formatSource.resolve(request));
	                    if (item == null)	
	                        throw new TagException("rsb:format", "Item " + formatSource.resolve(request) + " specified in the formatter, does not exist.", node);
	                }

	                if (filterCaller == 4)
	                    value = fpart.filterItem(request, item, privcheck, val.substring(1), filterCaller);
	                else
	                    value = fpart.filterItem(request, item, privcheck, val, filterCaller);
	            }
	            else if (mode == 1)
	            {
	                String item = null;
	                if (formatSource != null)
	                    item = formatSource.resolve(request);
	                
	                value = fpart.filterValues(request, item, val);
	            }
	        }
	        else 
	            value = fpart.filterValue(request, value);
	    }

	    return value;
	}
}
