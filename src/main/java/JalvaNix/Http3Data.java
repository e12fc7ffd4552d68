/*
 * Models an HTTP/3 DATA frame, whose frame type is 0; the payload is read directly, written
 * through the base class setData, and shown as length plus hex in toString.
 */
package JalvaNix;

class Http3Data extends Http3Frame {	
	public Http3Data() {		
		type = 0L;
	}
	
	public byte[] getPayload() {
		return payload;
	}
	
	public void setPayload(byte[] newPayload) {
		setData(newPayload);
	}
	
	@Override
	public String toString() {		
		StringBuilder builder = new StringBuilder();
				
		builder.append("[Http3.Data] ");
		builder.append("Length(" + payload.length + "), ");
		builder.append("Payload(" + CmsUtil.toHex(payload) + ")");
		
		return builder.toString();
	}
}
