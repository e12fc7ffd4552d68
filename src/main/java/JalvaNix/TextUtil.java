/*
 * String helpers for case-insensitive matching, locale-independent lowercasing, and mapping hash
 * algorithm names or object identifiers to canonical names and back.
 */
package JalvaNix;

import java.util.Locale;

class TextUtil {
    /**
     * An empty language tag gives the root locale, so lowercasing does not follow the default
     * locale's special rules.
     */
    private final static Locale ROOT_LOCALE = new Locale("");

	public static boolean matchesIgnoringCase(String val0, String val1) {
		return matchesInLocale(val0, val1, null);
	}
	/**
	 * Compares case-insensitively; without a locale, String.equalsIgnoreCase is used.
	 */
	public static boolean matchesInLocale(String val0, String val1, Locale loc) {
		// Two nulls match, and a single null does not. Strings of different length never match,
		// even where case folding would change a length. With a locale, the lowercase forms are
		// compared first and then their uppercase forms, which catches letters that fold together
		// in only one direction.
		if (val0 != null && val1 != null) {
			if (val0.length() != val1.length())
				return false;
			if (loc == null)
				return val0.equalsIgnoreCase(val1);
			if (! val0.equals(val1)) {
				String lc0 = val0.toLowerCase(loc);
				String lc1 = val1.toLowerCase(loc);
				if (! lc0.equals(lc1)) {
					lc0 = lc0.toUpperCase(loc);
					lc1 = lc1.toUpperCase(loc);
					if (! lc0.equals(lc1)) {
						return false;
					}
				}
			}
			return true;
		} else {
			return val0 == null && val1 == null;
		}
	}

	public static String toLowerRoot(String input) {
		return (input != null) ? input.toLowerCase(ROOT_LOCALE) : null;
	}

	public static String normalizeHashAlgorithm(String input) {
		// map to one of the following (categories for hash families and sizes):
		// md5
		// sha1
		// sha-224 
		// sha-256 
		// sha-384 
		// sha-512
	    String algoid;
	    // Input is lowercased in the root locale first, so SHA-256 and sha-256 match. Null and
	    // empty input give an empty string, and any other unknown value throws CmsException 1099.
	    if (input == null)
	      algoid = "";
	    else {
	      algoid = toLowerRoot(input);
	    }
	    if (algoid.equals(""))
	      return "";
	    if ((algoid.equals("sha1")) || (algoid.equals("sha-1")) || 
	        (algoid.equals("1.3.14.3.2.26")))
	      return "sha1";
	    if ((algoid.equals("md5")) || (algoid.equals("1.2.840.113549.2.5")))
	      return "md5";
	    if ((algoid.equals("sha-256")) || (algoid.equals("sha256")) || 
	        (algoid.equals("2.16.840.1.101.3.4.2.1")))
	      return "sha-256";
	    if ((algoid.equals("sha-384")) || (algoid.equals("sha384")) || 
	        (algoid.equals("2.16.840.1.101.3.4.2.2")))
	      return "sha-384";
	    if ((algoid.equals("sha-512")) || (algoid.equals("sha512")) || 
	        (algoid.equals("2.16.840.1.101.3.4.2.3")))
	      return "sha-512";
	    if ((algoid.equals("sha-224")) || (algoid.equals("sha224")) || 
	        (algoid.equals("2.16.840.1.101.3.4.2.4"))) {
	      return "sha-224";
	    }
	    throw new CmsException(1099, "Unsupported hash algorithm.");
	}

	/**
	 * Null or empty input reaches the default branch and returns an empty string; unsupported
	 * names throw from normalizeHashAlgorithm before the switch is reached.
	 */
	public static String getOid(String name) {
		switch (normalizeHashAlgorithm(name)) {
			case "sha1": return "1.3.14.3.2.26";
			case "md5": return "1.2.840.113549.2.5";
			case "sha-256": return "2.16.840.1.101.3.4.2.1";
			case "sha-384": return "2.16.840.1.101.3.4.2.2";
			case "sha-512": return "2.16.840.1.101.3.4.2.3";
			case "sha-224": return "2.16.840.1.101.3.4.2.4";
			default: return "";
		}
	}

	/**
	 * Unknown identifiers are returned unchanged, and a null identifier makes the switch throw
	 * NullPointerException.
	 */
	public static String getDisplayName(String oid) {
		switch (oid) {
			case "1.2.840.113549.3.7": return "3DES";
			case "1.3.14.3.2.7": return "DES";
			case "1.2.840.113549.3.2": return "RC2";
			case "1.2.840.113549.3.4": return "RC4";
			case "2.16.840.1.101.3.4.1.2": return "AES128";
			case "2.16.840.1.101.3.4.1.22": return "AES192";
			case "2.16.840.1.101.3.4.1.42": return "AES256";
			case "2.16.840.1.101.3.4.1.6": return "AES128GCM";
			case "2.16.840.1.101.3.4.1.26": return "AES192GCM";
			case "2.16.840.1.101.3.4.1.46": return "AES256GCM";
			default: return oid;
		}
	}
}
