package com.pb.spectrum.profiling.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example's run over a CSV file, as the README starts it.
 */
class ProfileCsvTest {

	@Test
	void aNumericColumnHoldingTextIsProfiledWithItsDataTypeOutlier(@TempDir Path folder) throws Exception {
		// "forty" is no integer, and 3000000000 exceeds the int maximum of 2147483647. Age
		// therefore has 2 nulls and 2 complete values.
		Path csv = Files.write(folder.resolve("people.csv"), Arrays.asList("name:string,age:integer", "Ann,34", "Bob,forty", "Cid,29",
				"Dan,3000000000"));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Standard output is swapped to capture the report, and restored in the finally block even
		// if main throws.
		System.setOut(new PrintStream(output, true));
		try {
			ProfileCsv.main(new String[]{csv.toString()});
		} finally {
			System.setOut(console);
		}
		String printed = output.toString();
		// forty and 3000000000 are no integers: missing from age, and reported as a string and a long
		assertTrue(printed.contains("age | pb.metadata.profiling.server.stats.completeness | Completeness | {\"Null\":2,\"Complete\":2}"), printed);
		assertTrue(printed.contains("\"values\":[[\"string\",1],[\"long\",1]]"), printed);
	}
}
