/*
 * Joins two path parts through StringUtil.combinePath.
 */
package JalvaNix;

class Strings {

 public static String combine (String part1, String part2) {
   return StringUtil.combinePath(part1, part2);
 }

}
