/*
 * Remote contract for storing virtual column statistics and reading them back. Lists come by run
 * or by run and virtual column name; single statistics come by run and statistic id, or by run,
 * virtual column name and statistic id. The annotation routes calls point-to-point to
 * configuration nodes, synchronously.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

@RemoteManager(
        beanName = "PROF.VirtualStatisticsPersistenceManager",
        nodeType = NodeFilter.Configuration,
        destinationType = MessageType.PointToPoint,
        async = false
)
public interface VirtualColumnStatisticsPersistenceManager {
    void persistStatistics(VirtualColumnStatisticsEntity virtualColumnStatisticsEntity);
    List<VirtualColumnStatisticsEntity> fetchStatistics(final String profileRunId) throws ProfilingException;
    /**
     * The implementation matches the second argument against the virtual column name.
     */
    List<VirtualColumnStatisticsEntity> fetchStatistics(final String profileRunId, final String tableName) throws ProfilingException;
    VirtualColumnStatisticsEntity fetchStatisticsByStatId(final String profileTableRunId, final String statsID) throws ProfilingException;
    VirtualColumnStatisticsEntity fetchStatistics(final String profileRunId, final String columnName, final String analyzerName)
            throws ProfilingException;
}
