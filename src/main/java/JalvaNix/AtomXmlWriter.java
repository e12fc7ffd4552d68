/*
 * Builds an Atom XML feed in the inherited body buffer. write emits the XML declaration and the
 * opening root element once, before the first row, then appends one element per row. Each time
 * more than 150 rows have piled up, it flushes the body to the request. close writes the header if
 * no row ever came, then the closing root tag, then a last flush. The started flag and rowCount
 * are the state that write and close share.
 */
package JalvaNix;

import java.util.Vector;

/**
 * Writes rows as an Atom XML feed.
 */
public class AtomXmlWriter extends ODataResponseWriter  {

	protected boolean started = false;
	protected int rowCount = 0;		

	public AtomXmlWriter() {
		super();
	}

	@Override
	public void write(ODataRequest request, AttributeItem row) throws PrefixedException {
		if(!started) {
			writeHeader();
			started = true;
		}
		writeRow(row);
		rowCount++;
		// rowCount reaches 151 before the flush, so each flushed chunk holds 151 rows and the
		// counter then restarts at zero.
		if(rowCount > 150) {
			flushBody(request);
			rowCount = 0;
		}
	}

	protected void writeHeader() {
		body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		body.append("<"+title+" xmlns=\""+"http://www.w3.org/2005/Atom"+"\" ");
		body.append("xmlns:m=\""+metadataNamespace()+"\" >\r\n");
	}

	protected void writeRow(AttributeItem row) throws PrefixedException {
		// With containerName C and title T, the m:type attribute value is "C.TOutput", quotes
		// included.
		String type = "\""+containerName+"."+title+"Output\"";

		body.append(indent+"<element m:type="+type+">\r\n");
		// With a wildcard property, the row's own attribute names decide which elements appear;
		// otherwise the resource's declared properties do, in their declared order.
		if(hasWildcardProperty(resource)) {
			Vector<String> names = row.searchMatches("*", false);
			for(int i=0; i<names.size(); i++) {
				String name = names.get(i);
				// Attributes whose name ends in @type never become elements.
				if(name.endsWith("@type"))
					continue;

				String value = row.getValue(name);
				if(value != null) {
					body.append(indent2+"<"+name+">");
					body.append(XmlEscaper.escape(value));
					body.append("</"+name+">\r\n");
				}
				else {
					// A missing value still produces an element, empty and marked m:null="true",
					// rather than being left out.
					body.append(indent2+"<"+name+" m:null=\"true\"/>\r\n");
				}
			}
		}
		else {
			for(int i=0; i<resource.properties.size(); i++) {
				PropertyDefinition prop = (PropertyDefinition)resource.properties.get(i);
				String value = row.getValue(prop.name);
				if(value != null) {
					body.append(indent2+"<"+prop.name+">");
					body.append(XmlEscaper.escape(value));
					body.append("</"+prop.name+">\r\n");
				}
				else {
					// Same null rule as the wildcard branch, so both branches give each named
					// column an element.
					body.append(indent2+"<"+prop.name+" m:null=\"true\"/>\r\n");
				}
			}
		}
		body.append(indent+"</element>\r\n");
	}

	/**
	 * Ends the feed: the header if no row came, the rows not yet flushed and the closing tag.
	 */
	@Override
	public void close(ODataRequest request) throws PrefixedException {
		if(!started) {
			writeHeader();
			started = true;
		}
		body.append("</"+title+">\r\n");
		flushBody(request);
	}
}
