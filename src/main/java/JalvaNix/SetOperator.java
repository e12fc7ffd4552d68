/*
 * Lists four set operators: union, union all, except and intersect.
 */
package JalvaNix;

public enum SetOperator {
    UNION,
    UNION_ALL,
    EXCEPT,
    INTERSECT;
}
