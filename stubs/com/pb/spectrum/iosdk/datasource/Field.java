// Stand-in for the Spectrum host API (iosdk), written from its callers in this project.
package com.pb.spectrum.iosdk.datasource;

/**
 * A column of a data source: its name and its type name (string, integer, long, float, double, date, boolean).
 */
public class Field {

	private final String name;
	private final String type;

	public Field(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
