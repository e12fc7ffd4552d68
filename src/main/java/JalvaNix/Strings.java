package JalvaNix;

class Strings {

 public static String combine (String part1, String part2) {
   return StringCombiner.combine(part1, part2);
 }

}
