/*
 * Stores ColumnStatisticsEntity nodes through the injected EntityManager and reads them back with
 * equality queries on run id, column name and statistic id. Every fetch passes its results through
 * buildAggregation, which parses each entity's statisticsAsJSON into AggregationResultsImpl and
 * sets it on the entity. Both setters must be called and initialize run before the other methods,
 * since initialize registers the node types. Suggestions linked to a statistic are found through
 * the RelationshipManager.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.productsdk.profiling.suggestion.metadata.Suggestion;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.IOException;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class ColumnStatisticsPersistentManagerImpl implements ColumnStatisticsPersistenceManager {

    private EntityManager entityManager;
    private RelationshipManager relationshipManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setRelationshipManager(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    /**
     * Suggestion is registered alongside the statistics entity because containsSuggestions looks
     * up Suggestion nodes related to a statistic.
     */
    public void initialize() {
        entityManager.registerEntity(ColumnStatisticsEntity.class);
        entityManager.registerEntity(Suggestion.class);
    }

    /**
     * Rolls back on any Exception, checked or not, rather than only on runtime exceptions as
     * Spring does by default.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void persistStatistics(ColumnStatisticsEntity profileStatisticsEntity) {
        entityManager.persist(profileStatisticsEntity);
    }

    @Override
    public List<ColumnStatisticsEntity> fetchStatistics(final String profileRunId) throws ProfilingException {

        Select findProfileStats = (Select) entityManager.createStatementBuilder()
                .select(ColumnStatisticsEntity.class)
                .where(StatementBuilder.eq("profileTableRunId", profileRunId));
        Query<ColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);

        ResultSet<ColumnStatisticsEntity> results = query.execute();

        // Each entity is parsed in place, so the returned list is the one the query produced. A
        // single malformed JSON string aborts the whole fetch with ProfilingException.
        return buildAggregationResults(results.asList());
    }

    @Override
    public List<ColumnStatisticsEntity> fetchStatistics(final String profileRunId, final String columnName) throws ProfilingException {
        // Both conditions must hold: for run R1 with columns A and B, asking for A returns only
        // A's rows.
        Select findProfileStats = (Select) entityManager.createStatementBuilder()
                .select(ColumnStatisticsEntity.class)
                .where(StatementBuilder.and(new Clause[]{
                        StatementBuilder.eq("profileTableRunId", profileRunId),
                        StatementBuilder.eq("columnName", columnName)}));
        Query<ColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
        ResultSet<ColumnStatisticsEntity> results = query.execute();
        return buildAggregationResults(results.asList());
    }

    private List<ColumnStatisticsEntity> buildAggregationResults(List<ColumnStatisticsEntity> columnStatisticsEntityList)
            throws ProfilingException {
        // Mutates each entity in place; the return value of buildAggregation is ignored because it
        // is the same object.
        for(ColumnStatisticsEntity columnStatisticsEntity : columnStatisticsEntityList) {
            buildAggregation(columnStatisticsEntity);
        }
        return columnStatisticsEntityList;
    }

    private ColumnStatisticsEntity buildAggregation(ColumnStatisticsEntity columnStatisticsEntity)
            throws ProfilingException {
        // A new ObjectMapper is built per entity. The TypeReference fixes the target type as
        // AggregationResultsImpl, which is then stored through the AggregationResults setter.
        ObjectMapper objectMapper = new ObjectMapper();
        TypeReference<AggregationResultsImpl> typeReference = new TypeReference<AggregationResultsImpl>() {};
        AggregationResultsImpl aggregationResults;
        try {
            aggregationResults = objectMapper.readValue(columnStatisticsEntity.getStatisticsAsJSON(), typeReference);
        } catch (IOException e) {
            // Jackson reports unreadable JSON as an IOException, which is wrapped so callers see
            // only ProfilingException.
            throw new ProfilingException(e);
        }
        columnStatisticsEntity.setAggregationResults(aggregationResults);
        return columnStatisticsEntity;
    }

    @Override
    public ColumnStatisticsEntity fetchStatistics(final String profileRunId, final String columnName, final String statsId)
            throws ProfilingException {
        Select findProfileStats = (Select) entityManager.createStatementBuilder()
                .select(ColumnStatisticsEntity.class)
                .where(StatementBuilder.and(new Clause[]{
                        StatementBuilder.eq("profileTableRunId", profileRunId),
                        StatementBuilder.eq("columnName", columnName),
                        StatementBuilder.eq("statisticsID", statsId)}));
        Query<ColumnStatisticsEntity> query = entityManager.createQuery(findProfileStats);
        ResultSet<ColumnStatisticsEntity> results = query.execute();
        // Exactly one match is required. Zero rows, several rows with the same run, column and id,
        // or a null result set all reach the exception below.
        if(results != null) {
            List<ColumnStatisticsEntity> columnStatisticsEntityList = results.asList();
            if(columnStatisticsEntityList.size() == 1) {
                ColumnStatisticsEntity columnStatisticsEntity = columnStatisticsEntityList.get(0);
                return buildAggregation(columnStatisticsEntity);
            }
        }
        throw new ProfilingException(String.format("%s statistics not available for column %s", statsId, columnName));
    }

    @Override
    public boolean containsSuggestions(ColumnStatisticsEntity columnStatisticsEntity) {
        // True when at least one Suggestion node is related to the given entity through the
        // SUGGESTION relationship.
        return relationshipManager.findRelated(columnStatisticsEntity, "SUGGESTION", Suggestion.class)
                .asList()
                .size() > 0;
    }
}
