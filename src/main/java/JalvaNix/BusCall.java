package JalvaNix;

import java.util.Vector;

public class BusCall implements RequestContext {
	private NodeVisitor callback = null;
	private ODataRequest connection = null;
	private WrappedItem outputItem = null;
	private WrappedItem errorItem = null;
	private WrappedItem inputItem = null;

	public BusCall(ODataRequest connection) {
		this.connection = connection;

		AttributeItem item = connection.getRequestInput();
		if (item != null) {
			inputItem = new WrappedItem(item);
			inputItem.setWritable(true);
		}

		AttributeItem outItem = connection.getRequestOutput();
		if (outItem != null) {
			outputItem = new WrappedItem(outItem);
		}

		AttributeItem errItem = connection.getRequestErrors();
		if (errItem != null) {
			errorItem = new WrappedItem(errItem);
			errorItem.setWritable(true);
		}

		callback = connection.getHandler();
	}

	public BusCall(ODataRequest connection, WrappedItem outputItem, WrappedItem inputItem, WrappedItem errorItem,
			NodeVisitor callback) {
		this.connection = connection;

		this.inputItem = inputItem;
		this.inputItem.setWritable(true);

		this.outputItem = outputItem;

		this.errorItem = errorItem;
		this.errorItem.setWritable(true);

		this.callback = callback;
	}

	@Override
	public void invokeOperation(String id) throws PrefixedException {
		if (id == null) {
			throw new PrefixedException("rsb:call", "The operation must be specified.");
		}

		connection.invokeByName(id, null, null, null, null);
	}

	@Override
	public void invokeStatement(SchemaSource source) throws PrefixedException {
		if (source == null) {
			throw new PrefixedException("rsb:call", "The operation must be specified.");
		}

		connection.invokeBySource(source, null, null, null, null);
	}

	@Override
	public void invokeWithInput(SchemaSource source, ColumnDescriptor input) throws PrefixedException {

		invokeWithInputs(null, source, input);
	}

	public void invokeWithInputs(String id, SchemaSource source, ColumnDescriptor input) throws PrefixedException {
		if (id == null && source == null) {
			throw new PrefixedException("rsb:call", "The operation must be specified.");
		}

		if (input == null) {
			input = new WrappedItem(new AttributeItem());
		}

		if (input instanceof WrappedItem) {
			WrappedItem wrappedInput = (WrappedItem) input;

			if (id != null) {
				connection.invokeByName(id, wrappedInput.getItem(), null, null, null);
			} else {
				connection.invokeBySource(source, wrappedInput.getItem(), null, null, null);
			}
		} else {
			throw new PrefixedException("rsb:call", "The input item used with the call is not a valid Zephyr item.");
		}
	}

	@Override
	public void invokeWithOutput(SchemaSource source, ColumnDescriptor input, OutputDescriptor outputDefinition)
			throws PrefixedException {

		invokeWithOutputs(null, source, input, outputDefinition);
	}

	public void invokeWithOutputs(String id, SchemaSource source, ColumnDescriptor input,
			OutputDescriptor outputDefinition) throws PrefixedException {
		if (id == null && source == null) {
			throw new PrefixedException("rsb:call", "The operation must be specified.");
		}

		if (input == null) {
			input = new WrappedItem(new AttributeItem());
		}

		if (input instanceof WrappedItem) {
			WrappedItem wrappedInput = (WrappedItem) input;

			OutputAdapter outputObject = new OutputAdapter(outputDefinition);

			if (id != null) {
				connection.invokeByName(id, wrappedInput.getItem(), outputObject, null, null);
			} else {
				connection.invokeBySource(source, wrappedInput.getItem(), outputObject, null, null);
			}
		} else {
			throw new PrefixedException("rsb:call", "The input item used with the call is not a valid Zephyr item.");
		}
	}

	@Override
	public void invokeFull(String id, ColumnDescriptor input, OutputDescriptor answerDefinition,
			ColumnDescriptor output, ColumnDescriptor errors) throws PrefixedException {

		invokeFullByName(id, null, input, answerDefinition, output, errors);
	}

	public void invokeFullByName(String id, SchemaSource source, ColumnDescriptor input,
			OutputDescriptor answerDefinition, ColumnDescriptor output, ColumnDescriptor errors)
			throws PrefixedException {
		if (id == null && source == null) {
			throw new PrefixedException("rsb:call", "The operation must be specified.");
		}

		if (input == null) {
			input = new WrappedItem(new AttributeItem());
		}

		if (output == null) {
			output = new WrappedItem(new AttributeItem());
			((WrappedItem) output).setWritable(true);
		}

		if (errors == null) {
			errors = new WrappedItem(new AttributeItem());
			((WrappedItem) errors).setWritable(true);
		}

		if (input instanceof WrappedItem) {
			WrappedItem wrappedInput = (WrappedItem) input;

			if (output instanceof WrappedItem) {
				WrappedItem wrappedOutput = (WrappedItem) output;

				if (errors instanceof WrappedItem) {
					WrappedItem wrappedErrors = (WrappedItem) errors;

					if (!wrappedOutput.isWritable()) {
						throw new PrefixedException("rsb:call",
								"Input item cannot be used as an output item for another operation.");
					}

					if (!wrappedErrors.isWritable()) {
						throw new PrefixedException("rsb:call",
								"Input item cannot be used as an output item for another operation.");
					}

					OutputAdapter answerObject = new OutputAdapter(answerDefinition);

					if (id != null) {
						connection.invokeByName(id, wrappedInput.getItem(), answerObject, wrappedOutput.getItem(),
								wrappedErrors.getItem());
					} else {
						connection.invokeBySource(source, wrappedInput.getItem(), answerObject,
								wrappedOutput.getItem(), wrappedErrors.getItem());
					}
				} else {
					throw new PrefixedException("rsb:call", "The input item used with the call is not a valid Zephyr item.");
				}
			} else {
				throw new PrefixedException("rsb:call", "The input item used with the call is not a valid Zephyr item.");
			}
		} else {
			throw new PrefixedException("rsb:call", "The input item used with the call is not a valid Zephyr item.");
		}
	}

	public void clearAttribute(String name) throws PrefixedException {
		inputItem.removeAttribute(name);
	}

	@Override
	public ColumnDescriptor createProperties() {
		AttributeItem item = new AttributeItem();
		WrappedItem wrappedItem = new WrappedItem(item);
		wrappedItem.setWritable(true);
		return wrappedItem;
	}

	public ODataRequest getConnection() {
		return connection;
	}

	@Override
	public ColumnDescriptor[] invokeForItems(String syntax, ColumnDescriptor input) throws PrefixedException {
		OperationCall node = new OperationCall(connection, (String) connection.contextStack.peek(),
				syntax);

		return invokeInternal(node, input, null);
	}

	@Override
	public ColumnDescriptor[] invokeForItemsPair(String syntax, ColumnDescriptor input, ColumnDescriptor output)
			throws PrefixedException {

		OperationCall node = new OperationCall(connection, (String) connection.contextStack.peek(),
				syntax);

		return invokeInternal(node, input, output);
	}

	@Override
	public String getValue(String name) throws PrefixedException {
		return outputItem.getValue(name);
	}

	@Override
	public String getStringAt(String name, int index) throws PrefixedException {
		return outputItem.getAttributeAt(name, index);
	}

	@Override
	public int getInt(String name) throws PrefixedException {
		return outputItem.getIntAttribute(name);
	}

	@Override
	public ColumnDescriptor getDescriptor() {
		return outputItem;
	}

	@Override
	public ColumnDescriptor getErrorItem() {
		return errorItem;
	}

	@Override
	public ColumnDescriptor getCurrentRow() {
		return inputItem;
	}

	@Override
	public void commitColumn() throws PrefixedException {
		if (callback == null) {
			throw new PrefixedException("rsb:push", "Callback can't be null.");
		}

		try {
			AttributeItem itemToPush = inputItem.getItem();
			if (connection.settings.copyOnPush) {
				itemToPush = AttributeItem.copyItem(itemToPush, true);
			}
			callback.visit(connection, itemToPush);
		} finally {
			clearAttribute("*");
		}
	}

	@Override
	public void put(String name, String value) throws PrefixedException {
		inputItem.set(name, value);
	}

	@Override
	public Object getObject(String name) {
		return connection.lookupObject(name);
	}

	public Object resolveValue(String name) throws PrefixedException {
		return connection.resolveValue(name);
	}

	@Override
	public void setObject(String name, Object newValue) throws PrefixedException {
		connection.storeObject(name, newValue);
	}

	@Override
	public ColumnDescriptor[] execute(SchemaSource source, ColumnDescriptor input)
			throws PrefixedException {
		OperationCall node = new OperationCall(connection, (String) connection.contextStack.peek(),
				source);

		return invokeInternal(node, input, null);
	}

	private ColumnDescriptor[] invokeInternal(OperationCall call, ColumnDescriptor input, ColumnDescriptor outputItem)
			throws PrefixedException {

		AttributeItem inItem = null;
		if (input != null) {
			inItem = ((WrappedItem) input).getItem();
		}

		AttributeItem outItem = null;
		if (outputItem != null) {
			outItem = ((WrappedItem) outputItem).getItem();
		}

		AttributeItem errorItem = null;
		if (this.errorItem != null) {
			errorItem = this.errorItem.getItem();
		}

		Vector outputs = connection.runCall(call, inItem, outItem, errorItem);
		ColumnDescriptor[] ret = new ColumnDescriptor[outputs.size()];
		for (int outputIndex = 0; outputIndex < outputs.size(); outputIndex++) {
			ret[outputIndex] = new WrappedItem((AttributeItem) outputs.get(outputIndex));
		}
		return ret;
	}

	@Override
	public RowCursor createCursor(SchemaSource source, ColumnDescriptor input) throws PrefixedException {
		return new RowIterable(this, source, input);
	}

	/**
	 * Runs the operation and hands each of its rows, as the current row of a context, to the callback.
	 */
	@Override
	public ColumnDescriptor[] execute(SchemaSource source, ColumnDescriptor input, OptionsAware callback)
			throws PrefixedException {
		ColumnDescriptor[] rows = execute(source, input);
		for (ColumnDescriptor row : rows) {
			callback.finish(new BusCall(connection, outputItem, (WrappedItem) row, errorItem, this.callback));
		}
		return rows;
	}

	@Override
	public void flush() throws PrefixedException {
		commitColumn();
	}
}
