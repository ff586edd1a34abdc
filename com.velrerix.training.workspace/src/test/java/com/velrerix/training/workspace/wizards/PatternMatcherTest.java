/*
 * Checks PatternMatcher on a mix of wildcard and exact patterns. A name must match a pattern
 * whole, and the pattern with more non-'*' characters wins.
 */
package com.velrerix.training.workspace.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class PatternMatcherTest {

	@Test
	public void matchesWildcardsExactNamesAndPrefersTheMostSpecificPattern() {
		// A LinkedHashMap fixes the insertion order, so the reversed map below shows that order
		// does not change the result.
		Map<String, String> patterns = new LinkedHashMap<String, String>();
		patterns.put("db-*", "Database");
		patterns.put("*-web", "Web");
		patterns.put("db-intro", "Intro");
		patterns.put("start", "Start");
		PatternMatcher<String> matcher = new PatternMatcher<String>(patterns);
		assertEquals("Database", matcher.match("db-tx"));
		assertEquals("Start", matcher.match("start"));
		assertNull(matcher.match("restart"));
		// "*-web" needs the hyphen, so the bare name "web" matches no pattern.
		assertNull(matcher.match("web"));
		// "db-*" has 3 literal characters and "db-intro" has 8, so the exact name wins.
		assertEquals("Intro", matcher.match("db-intro"));
		// "db-*" and "*-web" both match: the longer pattern wins, whatever the map's order.
		assertEquals("Web", matcher.match("db-on-the-web"));
		Map<String, String> reversed = new LinkedHashMap<String, String>();
		reversed.put("*-web", "Web");
		reversed.put("db-*", "Database");
		assertEquals("Web", new PatternMatcher<String>(reversed).match("db-on-the-web"));
	}
}
