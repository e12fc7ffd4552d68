package JalvaNix;

import java.util.Enumeration;

/** 
 * This class represents a &lt;else&gt; element in the plugin.
 * This class must be declared inside an &lt;if&gt;, &lt;choose&gt;, &lt;foreach&gt; or template element to be valid.
 */
public class ElseClause implements StatementVisitor {
	/** This is the name of this element */
	final static TagNames ELSE_KEYWORD = 
		new TagNames("else", "rsb:else", "api:else", "arc:else"); 

	/** This is the handle of the tree node representing this element. */
	private PathNode element;
	
	/** The resolved name of this element. */	
	private String name = null;

	/**
	 * Creates an instance of this class.
	 * @param element This is the handle of the tree node representing this element.
	 * @throws SyntaxException if the element is misplaced or contains some attributes.
	 */
	public ElseClause(PathNode element) throws TagException {
		this.element = element;

		name = ELSE_KEYWORD.resolve(this.element);

		// The parent is checked before its userData type is tested below.
		TagChecks.check(this.element.getParent());

		// An else is accepted only under an if, choose, foreach or template clause; anywhere else
		// it raises TagException.
		if (!(this.element.getParent().userData instanceof IfClause) &&
			!(this.element.getParent().userData instanceof ChooseClause) &&
			!(this.element.getParent().userData instanceof ForEachClause) &&
			!(this.element.getParent().userData instanceof TemplateClause))
			throw new TagException(getName(), getName()+" can not be used here.", this.element);

		// A null or empty attribute list is accepted.
		if (element.tagAttributes != null && element.tagAttributes.size() != 0)
			throw new TagException(getName(), getName()+" should not have any attributes.", this.element);
	}

	/** 
	 * Interpret the child elements of this element.
	 * 
	 * @param odata This is the interpreter that will handle specifics of each action.
	 * 
	 * @throws PrefixedException This method throws PrefixedException if interpreting 
	 * the action associated with this element causes an error.
	 */
	@Override
	public void visit(ODataRequest odata) throws PrefixedException {		
		odata.setPosition(element.ordinal);
		odata.enter(this);

		try {
			Enumeration children = element.getChildren().elements();
			while (children.hasMoreElements()) {
				StatementVisitor child = (StatementVisitor)((PathNode)children.nextElement()).userData;
				// Child nodes without userData are skipped.
				if (child != null)
					child.visit(odata);
			}
		} catch(PrefixedException ex) {
			// The failure is reported before being rethrown. leave runs on every path, so each
			// enter has a matching leave.
			odata.fail(this, ex);
			throw ex;
		} finally {
			odata.leave(this);
		}
	}
	
	/** 
	 * Get the name of this XML element.
	 * 
	 * @return Returns the name of this XML element.
	 */
	public String getName() {
		return name;
	}
}
