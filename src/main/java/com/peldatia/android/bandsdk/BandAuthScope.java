package com.peldatia.android.bandsdk;

import java.util.List;

/**
 * Scopes of the auth request.
 */
public final class BandAuthScope {

	/**
	 * Joins the scopes with commas, e.g. [a, b] gives "a,b".
	 */
	public static String listToString(List<?> scopes) {
		// An empty list gives "". Elements go through String.valueOf, so a null element becomes
		// "null".
		StringBuilder sb = new StringBuilder();
		for (Object scope : scopes) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(scope);
		}
		return sb.toString();
	}
}
