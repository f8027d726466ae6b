// Stand-in for the Spectrum host API (dataflow stage), written from its callers in this project.
package com.g1.dcg.stage;

import java.util.Iterator;
import java.util.List;

/**
 * The input port of a stage, over records held in memory.
 */
public class InputPort {

	private final Iterator<DataMap> records;

	public InputPort(List<DataMap> records) {
		this.records = records.iterator();
	}

	/**
	 * @return the next record, or null after the last one
	 */
	public DataMap read() {
		return records.hasNext() ? records.next() : null;
	}
}
