// Stand-in for the Spectrum host API (product SDK), written from its callers in this project.
package com.pb.spectrum.productsdk.profiling.suggestion.metadata;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

/**
 * A suggestion the host relates to a statistic.
 */
@NodeEntity
public class Suggestion {

	@Id(autoGenerate = true)
	@Property
	private String id;
}
