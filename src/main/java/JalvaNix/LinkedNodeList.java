/*
 * Doubly linked list of ListNode items that keeps a head, a tail and a count. Every insert sets
 * the node's parent to this list and goes through linkAfter.
 */
package JalvaNix;

class LinkedNodeList extends ListNode {
	private ListNode heads = null;
	private ListNode endpoint = null;
	private int size = 0;

	@Override
	public int getSize() {
		return this.size;
	}

	@Override
	public ListNode getHead() {
		return this.heads;
	}

	@Override
	public ListNode getTail() {
		return this.endpoint;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public void appendTail(ListNode appendedNode) {
		appendedNode.setParent(this);
		linkAfter(this.endpoint, appendedNode);
	}

	@Override
	public void insertAt(ListNode insertedNode, int insertPosition) {
		insertedNode.setParent(this);
		if (insertPosition == 1) {
			linkAfter(null, insertedNode);
		} else {
			this.appendTail(insertedNode);
		}
	}

	/**
	 * Counts the node first, then prepends when the list is empty or no predecessor is given.
	 * Otherwise it splices next in after current and moves the tail when current was the last
	 * node.
	 */
	private void linkAfter(ListNode current, ListNode next) {
		this.size++;
		if (heads == null || this.endpoint == null || current == null) {
			prepend(next);
		} else {
			ListNode currentTail = current.getNext();
			current.setNext(next);
			next.setNext(currentTail);
			next.setPrevious(current);
			if (currentTail != null)
				currentTail.setPrevious(next);
			if (currentTail == null) 
				this.endpoint = next;
			return;
		}
	}

	private void prepend(ListNode newNode) {
		ListNode formerHead = this.heads;
		if (formerHead == null) {
			this.endpoint = newNode;
			this.heads = newNode;
			newNode.setPrevious(null);
			newNode.setNext(null);
		} else {
			newNode.setNext(formerHead);
			newNode.setPrevious(null);
			formerHead.setPrevious(newNode);
			this.heads = newNode;
		}
	}
}
