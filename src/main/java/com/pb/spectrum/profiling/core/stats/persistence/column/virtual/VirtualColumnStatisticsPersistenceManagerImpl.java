/*
 * Stores VirtualColumnStatisticsEntity nodes through the injected EntityManager and reads them
 * back with equality queries on run id, virtual column name and statistic id. Each fetch runs its
 * entities through buildAggregation, which parses both statisticsAsJSON and inputFieldsAsJson and
 * sets the results on the entity. A row with either string unreadable therefore fails the fetch
 * with ProfilingException. The single-entity lookups demand exactly one match and throw otherwise.
 * setEntityManager and then initialize must run before any other method.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.IOException;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class VirtualColumnStatisticsPersistenceManagerImpl implements VirtualColumnStatisticsPersistenceManager {

	  private EntityManager entityManager;

	    public void setEntityManager(EntityManager entityManager) {
	        this.entityManager = entityManager;
	    }

	    /**
	     * Registers VirtualColumnStatisticsEntity, the only node type this manager queries or
	     * stores.
	     */
	    public void initialize() {
	        entityManager.registerEntity(VirtualColumnStatisticsEntity.class);
	    }

	    /**
	     * Rolls back on any Exception, including checked ones, not only on runtime exceptions.
	     */
	    @Override
	    @Transactional(rollbackFor = Exception.class)
	    public void persistStatistics(VirtualColumnStatisticsEntity profileStatisticsEntity) {
	        // Stores the entity as given. The caller must already have set statisticsAsJSON and
	        // inputFieldsAsJson, since nothing here serialises the parsed fields.
	        entityManager.persist(profileStatisticsEntity);
	    }

	    @Override
	    public List<VirtualColumnStatisticsEntity> fetchStatistics(final String profileRunId) throws ProfilingException {
	        Select findProfileStats = (Select) entityManager.createStatementBuilder()
	                .select(VirtualColumnStatisticsEntity.class)
	                .where(StatementBuilder.eq("profileTableRunId", profileRunId));
	         Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
	        ResultSet<VirtualColumnStatisticsEntity> results = query.execute();
	        // Parses every returned entity in place and returns the same list.
	        return buildAggregationResults(results.asList());
	    }

	    @Override
	    public List<VirtualColumnStatisticsEntity> fetchStatistics(final String profileRunId, 
	    		final String columnName) throws ProfilingException {
	        // Matches run id and virtual column name together; the columnName argument is compared
	        // with virtualColumnName.
	        Select findProfileStats = (Select) entityManager.createStatementBuilder()
	                .select(VirtualColumnStatisticsEntity.class)
	                .where(StatementBuilder.and(new Clause[]{
	                        StatementBuilder.eq("profileTableRunId", profileRunId),
	                        StatementBuilder.eq("virtualColumnName", columnName)}));
	        Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
	        ResultSet<VirtualColumnStatisticsEntity> results = query.execute();
	        return buildAggregationResults(results.asList());
	    }

	    @Override
	    public VirtualColumnStatisticsEntity fetchStatisticsByStatId(final String profileTableRunId,
	    		final String statsID) throws ProfilingException {
	        // Looks up by run and statistic id alone, without a column. If the same statistic id
	        // was stored for two virtual columns in one run, the list has two entries and the
	        // lookup throws.
	        Select findProfileStats = (Select) entityManager.createStatementBuilder()
	                .select(VirtualColumnStatisticsEntity.class)
	                .where(StatementBuilder.and(new Clause[]{
	                        StatementBuilder.eq("profileTableRunId", profileTableRunId),
	                        StatementBuilder.eq("statisticsID", statsID)}));
	        Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
	        ResultSet<VirtualColumnStatisticsEntity> results = query.execute();
	        // Exactly one match is required. Zero rows, several rows or a null result set all
	        // reach the exception below.
	        if(results != null) {
	            List<VirtualColumnStatisticsEntity> virtualColumnStatisticsEntityList = results.asList();
	            if(virtualColumnStatisticsEntityList.size() == 1) {
	            	VirtualColumnStatisticsEntity virtualStatistics = virtualColumnStatisticsEntityList.get(0);
	                return buildAggregation(virtualStatistics);
	            }
	        }
	        throw new ProfilingException(String.format("%s statistics not available", statsID));
	    }

	    private VirtualColumnStatisticsEntity buildAggregationResult(
	    		VirtualColumnStatisticsEntity virtualStatisticsEntity)
	            throws ProfilingException {
	        String statisticsAsJSON = virtualStatisticsEntity.getStatisticsAsJSON();
	        ObjectMapper objectMapper = new ObjectMapper();
	        TypeReference<AggregationResultsImpl> typeReference = new TypeReference<AggregationResultsImpl>() {};
	        try {
	            AggregationResults aggregationResults = objectMapper.readValue(statisticsAsJSON, typeReference);
	            virtualStatisticsEntity.setAggregationResults(aggregationResults);
	            return virtualStatisticsEntity;
	        } catch (IOException e) {
	            throw new ProfilingException(e);
	        }
	    }

	    private List<VirtualColumnStatisticsEntity> buildAggregationResults(
	    		List<VirtualColumnStatisticsEntity> virtualColumnStatisticsEntityList)
	            throws ProfilingException {
	        // Each entity is mutated in place, so buildAggregation's return value is not needed.
	        for(VirtualColumnStatisticsEntity virtualColumnStatisticsEntity : virtualColumnStatisticsEntityList) {
	            buildAggregation(virtualColumnStatisticsEntity);
	        }
	        return virtualColumnStatisticsEntityList;
	    }

	    private VirtualColumnStatisticsEntity buildAggregation(
	    		VirtualColumnStatisticsEntity virtualColumnStatisticsEntity)
	            throws ProfilingException {
	        // One ObjectMapper per entity. The TypeReference gives AggregationResultsImpl as the
	        // target, while input fields are read with the raw List class. For example,
	        // ["first","last"] becomes a two-element list of strings.
	        ObjectMapper objectMapper = new ObjectMapper();
	        TypeReference<AggregationResultsImpl> typeReference = new TypeReference<AggregationResultsImpl>() {};
	        AggregationResultsImpl aggregationResults;
	        List<String> inputFields;
	        try {
	            aggregationResults = objectMapper.readValue(virtualColumnStatisticsEntity.getStatisticsAsJSON(), typeReference);
	            // Both strings are parsed before either setter runs. A failure on the input fields
	            // therefore leaves the entity without parsed aggregation results as well.
	            inputFields = objectMapper.readValue(virtualColumnStatisticsEntity.getInputFieldsAsJson(), List.class);
	        } catch (IOException e) {
	            // Jackson reports unreadable JSON as an IOException, which is wrapped so callers
	            // only deal with ProfilingException.
	            throw new ProfilingException(e);
	        }
	        virtualColumnStatisticsEntity.setAggregationResults(aggregationResults);
	        virtualColumnStatisticsEntity.setInputFields(inputFields);
	        return virtualColumnStatisticsEntity;
	    }

	    @Override
	    public VirtualColumnStatisticsEntity fetchStatistics(final String profileRunId, 
	    		final String columnName, final String statsId)
	            throws ProfilingException {
	        // All three conditions must match: run R1, column V and id S return the one row stored
	        // for S on V in R1.
	        Select findProfileStats = (Select) entityManager.createStatementBuilder()
	                .select(VirtualColumnStatisticsEntity.class)
	                .where(StatementBuilder.and(new Clause[]{
	                        StatementBuilder.eq("profileTableRunId", profileRunId),
	                        StatementBuilder.eq("virtualColumnName", columnName),
	                        StatementBuilder.eq("statisticsID", statsId)}));
	        Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
	        ResultSet<VirtualColumnStatisticsEntity> results = query.execute();
	        if(results != null) {
	            List<VirtualColumnStatisticsEntity> virtualColumnStatisticsEntityList = results.asList();
	            if(virtualColumnStatisticsEntityList.size() == 1) {
	            	VirtualColumnStatisticsEntity virtualColumnStatisticsEntity = virtualColumnStatisticsEntityList.get(0);
	                return buildAggregation(virtualColumnStatisticsEntity);
	            }
	        }
	        throw new ProfilingException(String.format("%s statistics not available for column %s", statsId, columnName));
	    }

}
