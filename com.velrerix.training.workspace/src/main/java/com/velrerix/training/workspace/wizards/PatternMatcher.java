package com.velrerix.training.workspace.wizards;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Maps a name to the value of the pattern it matches. A pattern is a name in which '*' stands for
 * any run of characters, such as "db-*". Where several patterns match, the one with the most
 * characters besides '*' wins, and among those the first in alphabetical order; so an exact name
 * wins over a wildcard, and the map's order never matters.
 */
public class PatternMatcher<T> {

	private final Map<String, T> values;

	private final Map<String, Pattern> patterns = new TreeMap<String, Pattern>();

	public PatternMatcher(Map<String, T> values) {
		this.values = values;
		for (String pattern : values.keySet()) {
			String[] parts = pattern.split("\\*", -1);
			for (int i = 0; i < parts.length; i++) {
				parts[i] = Pattern.quote(parts[i]);
			}
			patterns.put(pattern, Pattern.compile(String.join(".*", parts)));
		}
	}

	/**
	 * Returns the value of the best pattern that the whole name matches, or null if none does.
	 */
	public T match(String name) {
		String best = null;
		for (Map.Entry<String, Pattern> entry : patterns.entrySet()) {
			if (entry.getValue().matcher(name).matches()
					&& (best == null || literals(entry.getKey()) > literals(best))) {
				best = entry.getKey();
			}
		}
		return best == null ? null : values.get(best);
	}

	private static int literals(String pattern) {
		return pattern.replace("*", "").length();
	}
}
