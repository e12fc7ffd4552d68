/*
 * Wraps a ValueConverter as a ValueProcessor: null passes straight through, and any conversion
 * failure is rethrown as a PrefixedException tagged NumberValueCast.
 */
package JalvaNix;

class CastingConverter implements ValueProcessor {
	private ValueConverter converter;
	
	public CastingConverter(ValueConverter converter) {
		this.converter = converter;
	}

	@Override
	public Object process(Object value, ConversionOptions column) throws Exception {
		if (value == null)
			return null;
	
		try {
			return converter.convert(value);
		} catch(Exception e) {
			throw new PrefixedException("NumberValueCast", e.getMessage());
		}
	}		
}
