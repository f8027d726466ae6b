/*
 * Declares the table statistics store as a remote manager bean, annotated for configuration nodes,
 * point-to-point messaging and synchronous calls. It saves one statistic and fetches a run's
 * statistics, either all of them or one by id.
 */
package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

@RemoteManager( beanName = "PROF.TableStatisticsPersistenceManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false )
public interface TableStatisticsPersistenceManager {
	
	void persistStatistics(TableStatisticsEntity tableStatisticsEntity);
	
	List<TableStatisticsEntity> fetchStatistics(String profileTableRunId) throws ProfilingException;
	
	TableStatisticsEntity fetchStatistics(String profileTableRunId, String statsID) throws ProfilingException ;
	
}
