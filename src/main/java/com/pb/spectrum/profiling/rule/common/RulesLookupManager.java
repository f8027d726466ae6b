package com.pb.spectrum.profiling.rule.common;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The named lookup lists of the rules. A rule output field with a lookup key stores the index of its value
 * in the list of that key. The lists ship in lookups.properties beside this class, one comma separated list a key.
 */
public final class RulesLookupManager {

	private static final Properties LOOKUPS = new Properties();

	static {
		// The file is resolved in this class's package. A read failure fails class initialization,
		// and every later use of the class then fails too.
		try (InputStream lookups = RulesLookupManager.class.getResourceAsStream("lookups.properties")) {
			LOOKUPS.load(lookups);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private RulesLookupManager() {
	}

	public static String valueAt(String lookupKey, int index) throws ProfilingException {
		String list = LOOKUPS.getProperty(lookupKey);
		if (list == null) {
			throw new ProfilingException(String.format("No lookup list is named %s", lookupKey));
		}
		// Values are split on commas and trimmed, so "x, y,z" at index 1 gives "y". Split drops
		// trailing empty values.
		String[] values = list.split(",");
		if (index < 0 || index >= values.length) {
			throw new ProfilingException(String.format("Lookup list %s has no value at index %d", lookupKey, index));
		}
		return values[index].trim();
	}
}
