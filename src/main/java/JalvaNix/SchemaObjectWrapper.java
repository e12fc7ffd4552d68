package JalvaNix;

/**
 * Adapter that allows a segment to act as a schema object.
 */
class SchemaObjectWrapper extends SchemaObject {

	private Segment target;
	public SchemaObjectWrapper(Segment target) {
		this.target = target;
	}

	/**
	 * The name comes from the segment's value and the label from its name. Target and source are
	 * the same segment.
	 */
	@Override
	public String getName() {
		return target.getValue();
	}

	@Override
	public String getLabel() {
		return target.getName();
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public Segment getTarget() {
		return target;
	}

	@Override
	public Segment getSource() {
		return target;
	}
}
