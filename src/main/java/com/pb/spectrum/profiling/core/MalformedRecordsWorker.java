/*
 * Reads malformed-record rows from an input port and indexes each one as a document through the
 * profiling store client. When the port runs dry, it returns the store's indexed document count.
 * Another thread can end the loop early by calling stopProfiling. A store failure is reported in
 * two ways: the shared exception marker flag is set, and a ProfilingException is rethrown.
 */
package com.pb.spectrum.profiling.core;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.api.security.SecuredRunnable;
import com.pb.spectrum.profiling.common.MalformedRecordsExceptionMarker;
import com.pb.spectrum.profiling.common.ProfilingConstants;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

@SecuredRunnable
public class MalformedRecordsWorker implements Callable<Long> {

	private InputPort inputPort;
	private ProfilingStoreClient profilingStoreClient;
	private MalformedRecordsExceptionMarker malformedRecordsExceptionMarker;
	private AtomicBoolean profileData = new AtomicBoolean(true);

	public MalformedRecordsWorker(InputPort inputPort, ProfilingStoreClient profilingStoreClient, MalformedRecordsExceptionMarker malformedRecordsExceptionMarker) {
		this.inputPort = inputPort;
		this.profilingStoreClient = profilingStoreClient;
		this.malformedRecordsExceptionMarker = malformedRecordsExceptionMarker;
	}

	@Override
	public Long call() throws ProfilingException {
		try {

			/** es document map, the documentMap contains data to be published to ES **/
			Map<String, Object> esdataMap = new HashMap<>();

			/** getting data from the input port **/
			DataMap dataMap;

			// The flag is checked after each read, so once stopProfiling is called the loop exits
			// before the next row is indexed.
			while (null != (dataMap = inputPort.read()) && profileData.get()) {

				Object value = null;
				String group = null;

				// One map is reused for every row; each pass overwrites every key in the constant
				// map's key set, and Group is rewritten whenever Reason is among them.
				for (String esKey : ProfilingConstants.PROF_MALFORMED_RECORDS_MAP.keySet()) {
					value = dataMap.get(esKey);
					if ("Reason".equals(esKey)) {
						group = identifyMalformedGroup(String.valueOf(value));
						esdataMap.put("Group", group);
					}
					esdataMap.put(esKey, value);
				}

				profilingStoreClient.indexDocument(esdataMap);
			}
		} catch (ProfilingException e) {
			malformedRecordsExceptionMarker.isMalformedRecordsException().set(true);
			throw new ProfilingException(e.getCause());
		}
		return profilingStoreClient.getIndexedDocumentCount();
	}

	/**
	 * Example: a reason containing "less than" maps to the fewer-values group and one containing
	 * "greater than" to the more-values group; any other reason, including a null turned into the
	 * text null by String.valueOf, is its own group.
	 */
	private String identifyMalformedGroup(String value) {

		if (value.contains("less than"))
			value = "Records with lesser number of values than defined columns";
		else if (value.contains("greater than"))
			value = "Records with more number of values than defined columns";

		return value;
	}

	public void stopProfiling() {
		profileData.set(false);
	}
}
