package JalvaNix;

public class PairedValue extends KeyValuePair {
	public PairedValue(Object key, Object value) {
		super(key, value);

		setMode(0);
	}
}
