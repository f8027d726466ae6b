/*
 * Counts how many documents carry each indexed term of a string field and files each term under
 * every entry of Constants.CHARACTER_CATEGORY_MAP whose list contains that exact term. getResults
 * reads the term-size and minimum-count options, or sets their defaults, and runs one terms
 * aggregation through getSearchResponseForAggregation. It then passes each non-empty bucket to
 * getCategory, which calls getInnerCategory to add the term and its count to that category's map.
 * Characters of terms that no list contains are gathered into a detectedSpecialCharacter option.
 */
package com.pb.spectrum.profiling.core.aggregator.column.string;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.core.aggregator.Aggregator;
import com.pb.spectrum.profiling.core.aggregator.config.AggregatorConfiguration;
import com.pb.spectrum.profiling.rule.common.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.opensearch.action.search.SearchResponse;
import org.opensearch.search.aggregations.AggregationBuilders;
import org.opensearch.search.aggregations.bucket.terms.Terms;
import org.opensearch.search.aggregations.bucket.terms.TermsAggregationBuilder;

public class CharacterCategoryAggregator implements Aggregator {

    /**
     * Option keys read from the configuration; when an option is absent, its default is written
     * back under the same key, so the returned options show the values used.
     */
    private static final String PROP_TERM_DOC_COUNT = "TermCount";
    private static final String PROP_TERM_SIZE = "TermSize";
    private static final String CHARACTER_CATEGORY = "CharacterCategory";

    @Override
    public AggregationResults getResults(final AggregatorConfiguration aggregatorConfiguration) throws ProfilingException {
        ESFieldSchema esFieldSchema = aggregatorConfiguration.getEsFieldSchema();
        ProfilingStoreClient profilingStoreClient = aggregatorConfiguration.getProfilingStoreClient();

            // Defaults: at most 50 terms, each seen in at least one document.
            int termSize = 50;
            long termDocCount = 1L;
            if (aggregatorConfiguration.getOption(PROP_TERM_SIZE) != null) {
                // A stored TermSize must be a String here; any text other than "-1" goes to
                // Integer.parseInt, which throws NumberFormatException on non-numeric input.
                String termSizeOption = (String) aggregatorConfiguration.getOption(PROP_TERM_SIZE);
                // "-1" means no limit on the number of terms
                if (termSizeOption.equals("-1"))
                    termSize = Integer.MAX_VALUE;
                else
                    termSize = Integer.parseInt(termSizeOption);
            } else {
                aggregatorConfiguration.addOption(PROP_TERM_SIZE, termSize);
            }
            if (aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT) != null) {
                // The stored TermCount must be a Long, because casting an Object to long unboxes a
                // Long.
                termDocCount = (long) aggregatorConfiguration.getOption(PROP_TERM_DOC_COUNT);
            } else {
                aggregatorConfiguration.addOption(PROP_TERM_DOC_COUNT, termDocCount);
            }
            // The name given to terms() must match the name used to fetch the aggregation from the
            // response below.
            TermsAggregationBuilder termsBuilder =
                    AggregationBuilders.terms(CHARACTER_CATEGORY).field(aggregatorConfiguration.getEsFieldSchema().getIndexFieldName()).size(termSize).minDocCount(termDocCount);

            SearchResponse sr = getSearchResponseForAggregation(aggregatorConfiguration, null, null, termsBuilder);
            Terms terms = sr.getAggregations().get(CHARACTER_CATEGORY);
            final List<? extends Terms.Bucket> buckets = terms.getBuckets();

            final AggregationResults aggregationResults = new AggregationResultsImpl();
            aggregationResults.setTotalRecordCount(profilingStoreClient.getIndexedDocumentCount());

            Map<String,Object> result = new HashMap<>();
            Set<Character> detectedSpecialCharacter = new HashSet<>();
            for (Terms.Bucket bucket: buckets) {
                // Only string fields are categorized; for any other type the loop adds nothing, so
                // result and the detected set stay empty.
                if (esFieldSchema.getType().equals("string")) {
                    if(! "".equals(bucket.getKeyAsString())) {
                        String category = bucket.getKeyAsString();
                        long docCount = bucket.getDocCount();
                        // Holds one flag per map entry, true when that entry's list lacks the
                        // term.
                        List<Boolean> specialCharacterCategory = new ArrayList<>();
                        for(Map.Entry<String,List<String>> categoryEntry : Constants.CHARACTER_CATEGORY_MAP.entrySet()){
                            specialCharacterCategory.add(getCategory(result, docCount, category, categoryEntry.getValue(), categoryEntry.getKey()));
                        }
                        // a term that fits no known category contributes its characters as special characters
                        if(!specialCharacterCategory.contains(false)){
                            for(char detectedChars: category.toCharArray()){
                                detectedSpecialCharacter.add(detectedChars);
                            }
                        }
                    }
                }
            }
            aggregationResults.addResults(result);
            aggregationResults.addOptions(aggregatorConfiguration.getOptions());
            // The set is a HashSet, so each character appears once and in no fixed order; for
            // example, uncategorized terms "#!" and "!" yield '#' and '!' once each.
            aggregationResults.addOption("detectedSpecialCharacter", detectedSpecialCharacter.stream().map(String::valueOf).collect(Collectors.joining()));
            return aggregationResults;
    }

    /**
     * Returns false when categoryList contains the whole term, after recording the term under key;
     * true means this entry did not claim it. A term found in several lists is recorded under each
     * key.
     */
    private boolean getCategory(Map<String,Object> result, long docCount, String category, List<String> categoryList, String key){
        boolean isSpecialCharacter = true;
        if(categoryList.contains(category)){
            isSpecialCharacter = false;
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Map<String,Long> innerCategory = (Map)result.get(key);
            getInnerCategory(result,docCount,category,innerCategory,key);
        }
        return isSpecialCharacter;
    }

    /**
     * Builds result as key -> (term -> doc count): a term "X" with 7 documents in the list under
     * key K gives {K: {"X": 7}}. The first term creates the inner map, and later terms add to the
     * same map.
     */
    private void getInnerCategory(Map<String,Object> result, long docCount, String category, Map<String,Long> innerCategory, String key){
        if(innerCategory == null){
            innerCategory = new HashMap<>();
            innerCategory.put(category, docCount);
            result.put(key, innerCategory);
        }else{
            innerCategory.put(category, docCount);
            result.put(key, innerCategory);
        }
    }
}
