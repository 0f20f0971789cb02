package com.quabelix.util;

/** Stand-in for the com.quabelix library: string helpers. */
public final class StringUtils {

	public static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	/** True when text equals one of the values */
	public static boolean equalsAny(String text, String... values) {
		for (String value : values) {
			if (value.equals(text)) {
				return true;
			}
		}
		return false;
	}

	/** True when text contains one of the parts */
	public static boolean containsAny(String text, String[] parts) {
		for (String part : parts) {
			if (text != null && text.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** The text followed by the suffix, or "" when the text is null or empty */
	public static String appendNotEmpty(String text, String suffix) {
		return text == null || text.isEmpty() ? "" : text + suffix;
	}
}
