package com.pb.spectrum.profiling.rule.textPattern;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Text patterns of values. A value's regex is made of runs: [A-Z] (upper case letter), [a-z] (lower case letter),
 * [0-9] (digit) or a literal character (escaped when it is a regex metacharacter), each followed by {count}
 * when it occurs more than once, e.g. [A-Z]{2}[0-9]{3}\.[a-z] .
 * <ul>
 * <li>The hybrid pattern is how such a regex is stored in a Regex Pattern field: A, a and 9 stand for the three
 * classes and every literal character is written with a backslash before it, e.g. A{2}9{3}\.a .</li>
 * <li>The text pattern shows each character of the value by its class: AA999.a .</li>
 * <li>The short text pattern shows each run once: A9.a . Text patterns that differ only in run lengths share it.</li>
 * </ul>
 */
public final class StringPatternFinder {

	private static final String UPPER = "[A-Z]";
	private static final String LOWER = "[a-z]";
	private static final String DIGIT = "[0-9]";
	private static final String REGEX_METACHARACTERS = "\\.[]{}()*+?^$|";

	private StringPatternFinder() {
	}

	/**
	 * Turns a regex into its hybrid pattern: [A-Z]{2}[0-9]{3}\.[a-z] gives A{2}9{3}\.a.
	 */
	public static String getHybridPatternFromOriginalRegex(String regex) {
		StringBuilder hybrid = new StringBuilder();
		int i = 0;
		while (i < regex.length()) {
			char c = regex.charAt(i);
			// The three class tokens are tested before single characters, so each is consumed
			// whole. Any other bracket expression is copied one escaped character at a time.
			if (regex.startsWith(UPPER, i)) {
				hybrid.append('A');
				i += UPPER.length();
			} else if (regex.startsWith(LOWER, i)) {
				hybrid.append('a');
				i += LOWER.length();
			} else if (regex.startsWith(DIGIT, i)) {
				hybrid.append('9');
				i += DIGIT.length();
			} else if (c == '{') {
				// A count is copied unchanged; a '{' with no closing '}' throws
				// IndexOutOfBoundsException.
				int end = regex.indexOf('}', i) + 1;
				hybrid.append(regex, i, end);
				i = end;
			} else if (c == '\\') {
				// An escape is copied as its two characters, so a regex that ends in a backslash
				// throws IndexOutOfBoundsException.
				hybrid.append(regex, i, i + 2);
				i += 2;
			} else {
				// Every other literal gets a backslash, so a literal A, a or 9 stays apart from
				// the class letters.
				hybrid.append('\\').append(c);
				i++;
			}
		}
		return hybrid.toString();
	}

	/**
	 * The reverse mapping: A{2}9{3}\.a gives [A-Z]{2}[0-9]{3}\.[a-z].
	 */
	public static String getOriginalRegexFromHybridPattern(String hybridPattern) {
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < hybridPattern.length()) {
			char c = hybridPattern.charAt(i);
			if (c == 'A') {
				regex.append(UPPER);
			} else if (c == 'a') {
				regex.append(LOWER);
			} else if (c == '9') {
				regex.append(DIGIT);
			} else if (c == '{') {
				int end = hybridPattern.indexOf('}', i);
				regex.append(hybridPattern, i, end + 1);
				// Stops on the '}' because the i++ below steps past it.
				i = end;
			} else if (c == '\\') {
				char literal = hybridPattern.charAt(++i);
				// The backslash is kept only for regex metacharacters: \. stays \., while \-
				// becomes -.
				if (REGEX_METACHARACTERS.indexOf(literal) >= 0) {
					regex.append('\\');
				}
				regex.append(literal);
			} else {
				regex.append(c);
			}
			i++;
		}
		return regex.toString();
	}

	/**
	 * [A-Z]{2}[0-9]{3}\.[a-z] gives AA999.a, by way of A{2}9{3}\.a. Counts must be single numbers;
	 * a range such as {1,2} makes parseInt throw NumberFormatException.
	 */
	public static String generateTextPatternFromRegex(String regex) {
		StringBuilder textPattern = new StringBuilder();
		String hybrid = getHybridPatternFromOriginalRegex(regex);
		char symbol = 0;
		int i = 0;
		while (i < hybrid.length()) {
			char c = hybrid.charAt(i);
			if (c == '{') {
				int end = hybrid.indexOf('}', i);
				int count = Integer.parseInt(hybrid.substring(i + 1, end));
				// Starts at 1 because the symbol was already written once; {1} adds nothing.
				for (int n = 1; n < count; n++) {
					textPattern.append(symbol);
				}
				i = end + 1;
				continue;
			}
			// An escaped literal is shown without its backslash.
			symbol = c == '\\' ? hybrid.charAt(++i) : c;
			textPattern.append(symbol);
			i++;
		}
		return textPattern.toString();
	}

	/**
	 * @return the short text pattern, mapped to the run length pattern of the text pattern (e.g. A{2}9{3}.a),
	 * mapped to the runs of the text pattern (character, length)
	 */
	public static Map<String, Map<String, LinkedList<AbstractMap.SimpleEntry<Character, String>>>> generateUniquePatternFromTextPattern(
			String textPattern) {
		// For AA999.a the runs are (A,2), (9,3), (.,1), (a,1), the short pattern is A9.a and the
		// run length pattern is A{2}9{3}.a. An empty text pattern maps "" to "" to no runs.
		LinkedList<AbstractMap.SimpleEntry<Character, String>> runs = new LinkedList<>();
		StringBuilder uniquePattern = new StringBuilder();
		StringBuilder runLengthPattern = new StringBuilder();
		int i = 0;
		while (i < textPattern.length()) {
			char c = textPattern.charAt(i);
			int end = i;
			while (end < textPattern.length() && textPattern.charAt(end) == c) {
				end++;
			}
			runs.add(new AbstractMap.SimpleEntry<>(c, String.valueOf(end - i)));
			uniquePattern.append(c);
			runLengthPattern.append(c);
			// A run of one takes no count, as in a regex.
			if (end - i > 1) {
				runLengthPattern.append('{').append(end - i).append('}');
			}
			i = end;
		}
		Map<String, LinkedList<AbstractMap.SimpleEntry<Character, String>>> runLengthPatternToRuns = new HashMap<>();
		runLengthPatternToRuns.put(runLengthPattern.toString(), runs);
		Map<String, Map<String, LinkedList<AbstractMap.SimpleEntry<Character, String>>>> textPatternInfo = new HashMap<>();
		textPatternInfo.put(uniquePattern.toString(), runLengthPatternToRuns);
		return textPatternInfo;
	}

	/**
	 * Joins the text patterns of each short text pattern under one pattern of their run length ranges (e.g. A{1,2}9{3}.a).
	 *
	 * @param shortTextPatternInfoMap      short text pattern to run length pattern to runs
	 * @param textRegexGroupPatternInfoMap run length pattern to text pattern to regex to count
	 * @return run length range pattern to text pattern to regex to count
	 */
	public static Map<String, Map<String, Map<String, Long>>> generateShortenedTextPatternMap(
			Map<String, Map<String, LinkedList<AbstractMap.SimpleEntry<Character, String>>>> shortTextPatternInfoMap,
			Map<String, Map<String, Map<String, Long>>> textRegexGroupPatternInfoMap) {
		Map<String, Map<String, Map<String, Long>>> rangePatternMap = new HashMap<>();
		for (Map<String, LinkedList<AbstractMap.SimpleEntry<Character, String>>> runLengthPatterns : shortTextPatternInfoMap.values()) {
			// All run length patterns under one short pattern have the same run characters in the
			// same order, so their runs line up by index. An empty group throws
			// NoSuchElementException.
			List<AbstractMap.SimpleEntry<Character, String>> firstRuns = runLengthPatterns.values().iterator().next();
			StringBuilder rangePattern = new StringBuilder();
			for (int run = 0; run < firstRuns.size(); run++) {
				int min = Integer.MAX_VALUE;
				int max = 0;
				for (List<AbstractMap.SimpleEntry<Character, String>> runs : runLengthPatterns.values()) {
					int length = Integer.parseInt(runs.get(run).getValue());
					min = Math.min(min, length);
					max = Math.max(max, length);
				}
				rangePattern.append(firstRuns.get(run).getKey());
				// Lengths 1 and 2 give A{1,2}, lengths 3 and 3 give A{3}, and a run that is always
				// one character takes no count.
				if (max > 1) {
					rangePattern.append('{').append(min == max ? String.valueOf(min) : min + "," + max).append('}');
				}
			}
			Map<String, Map<String, Long>> textPatterns = rangePatternMap.computeIfAbsent(rangePattern.toString(), k -> new HashMap<>());
			for (String runLengthPattern : runLengthPatterns.keySet()) {
				// Every run length pattern must be a key of textRegexGroupPatternInfoMap, or
				// putAll gets null and throws NullPointerException. A text pattern already present
				// is overwritten.
				textPatterns.putAll(textRegexGroupPatternInfoMap.get(runLengthPattern));
			}
		}
		return rangePatternMap;
	}

	/**
	 * @param rangePatternMap run length range pattern to text pattern to regex to count
	 * @return short text pattern to run length range pattern to text pattern to regex to count
	 */
	public static Map<String, Map<String, Map<String, Map<String, Long>>>> generateShortenedTextAndRegexPatternMap(
			Map<String, Map<String, Map<String, Long>>> rangePatternMap) {
		Map<String, Map<String, Map<String, Map<String, Long>>>> shortPatternMap = new HashMap<>();
		for (Map.Entry<String, Map<String, Map<String, Long>>> rangePattern : rangePatternMap.entrySet()) {
			// Strips both {n} and {n,m}: A{1,2}9{3}.a gives A9.a.
			String shortPattern = rangePattern.getKey().replaceAll("\\{[0-9,]+\\}", "");
			shortPatternMap.computeIfAbsent(shortPattern, k -> new HashMap<>()).put(rangePattern.getKey(), rangePattern.getValue());
		}
		return shortPatternMap;
	}
}
