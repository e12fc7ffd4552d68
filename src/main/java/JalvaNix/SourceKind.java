/*
 * Declares seven source kinds as plain constants with no fields or behavior.
 */
package JalvaNix;

public enum SourceKind
{
 NestedJoin,
 NestedQuery,
 SimpleTable,
 JoinPart,
 CrossApply,
 Pivot,
 TVF
}
