/*
 * Stores and loads TableStatisticsEntity records through an injected EntityManager.
 * setEntityManager and then initialize must run before the other methods, since initialize
 * registers the entity class and the rest dereference entityManager. Both fetches build a select
 * on the entity's field names, execute it, and pass each hit through buildAggregationResult. That
 * step parses the stored JSON into the typed aggregationResults field before the entity is
 * returned.
 */
package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.IOException;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of the TableStatisticsPersistenceManager
 *
 */
public class TableStatisticsPersistenceManagerImpl implements TableStatisticsPersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        this.entityManager.registerEntity(TableStatisticsEntity.class);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void persistStatistics(TableStatisticsEntity tableStatisticsEntity) {
        this.entityManager.persist(tableStatisticsEntity);
    }

    @Override
    public List<TableStatisticsEntity> fetchStatistics(String profileTableRunId) throws ProfilingException {
    	
    	// The filter names the field profileTableRunId rather than its stored property name
    	// ProfileTableRunId.
    	Select findProfileStats = (Select)entityManager.createStatementBuilder()
    			.select(TableStatisticsEntity.class).where(StatementBuilder.eq("profileTableRunId", profileTableRunId));
    	
    	Query<TableStatisticsEntity> query = entityManager.createQuery(findProfileStats);
    	
    	ResultSet<TableStatisticsEntity> results = query.execute();
        // If any one row's JSON cannot be parsed, the whole call fails with a ProfilingException.
        return buildAggregationResult(results.asList());

    }
    
    @Override
    public TableStatisticsEntity fetchStatistics(String profileTableRunId, String statsID) throws ProfilingException {
        
        Select findProfileStats = (Select) entityManager.createStatementBuilder()
   			.select(TableStatisticsEntity.class).where(StatementBuilder.and(new Clause[]{StatementBuilder.eq("profileTableRunId", profileTableRunId),
   				StatementBuilder.eq("statisticsID", statsID)}));
        
        Query<TableStatisticsEntity> query = entityManager.createQuery(findProfileStats);
    	ResultSet<TableStatisticsEntity> results = query.execute();
    	if(results != null){
    		List<TableStatisticsEntity> tableStatisticsEntityList = results.asList();
    		// Exactly one match is required; with none, or with duplicates for the same run and
    		// id, control falls through to the exception. For example, statsID "rowCount" gives
    		// "rowCount statistics not available".
    		if(tableStatisticsEntityList.size() ==1 ){
    			TableStatisticsEntity tableStatistics = tableStatisticsEntityList.get(0);
    	        return buildAggregationResult(tableStatistics);
    			
    		}
    	}
   	
    	throw new ProfilingException(String.format("%s statistics not available",statsID));

    }

    private List<TableStatisticsEntity> buildAggregationResult(
			List<TableStatisticsEntity> tableStatisticsEntityList) throws ProfilingException{
    	
    	// Each entity is updated in place, so the returned list is the same list the query
    	// produced.
    	for(TableStatisticsEntity tableStatisticsEntity: tableStatisticsEntityList){
    		buildAggregationResult(tableStatisticsEntity);
    	}
		return tableStatisticsEntityList;
	}

	private TableStatisticsEntity buildAggregationResult(
			TableStatisticsEntity tableStatisticsEntity) throws ProfilingException {

        String statisticsAsJSON = tableStatisticsEntity.getStatisticsAsJSON();
        // A new mapper is built for each entity, and the anonymous TypeReference subclass tells
        // Jackson to bind into AggregationResultsImpl.
        ObjectMapper objectMapper = new ObjectMapper();
        final TypeReference<AggregationResultsImpl> typeReference = new TypeReference<AggregationResultsImpl>() {};
        AggregationResultsImpl aggregationResults;
		try {
			aggregationResults = objectMapper.readValue(statisticsAsJSON,typeReference);
	        tableStatisticsEntity.setAggregationResults(aggregationResults);
		} catch (IOException e) {
			throw new ProfilingException(e);
		}
		return tableStatisticsEntity;
		}
    
}
