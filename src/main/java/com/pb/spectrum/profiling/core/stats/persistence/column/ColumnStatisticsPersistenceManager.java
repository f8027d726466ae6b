/*
 * Remote contract for storing column statistics and reading them back by run, by run and column,
 * or by run, column and statistic id, plus a check for linked suggestions. The annotation binds it
 * to a bean name and routes calls point-to-point to configuration nodes, synchronously.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

@RemoteManager(
		beanName = "PROF.ProfilerStatisticsPersistenceManager",
        nodeType = NodeFilter.Configuration,
        destinationType = MessageType.PointToPoint,
        async = false
)
public interface ColumnStatisticsPersistenceManager {
    void persistStatistics(ColumnStatisticsEntity columnStatisticsEntity);
    List<ColumnStatisticsEntity> fetchStatistics(final String profileRunId) throws ProfilingException;
    List<ColumnStatisticsEntity> fetchStatistics(final String profileRunId, final String columnName) throws ProfilingException;
    ColumnStatisticsEntity fetchStatistics(final String profileRunId, final String columnName, final String statsId) throws ProfilingException;
    boolean containsSuggestions(ColumnStatisticsEntity columnStatisticsEntity);
}
