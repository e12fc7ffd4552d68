/*
 * Lists the three actions of a merge: update, insert and delete.
 */
package JalvaNix;

public enum MergeAction {
	MERGE_UPDATE, MERGE_INSERT, MERGE_DELETE;
}
