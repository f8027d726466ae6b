/*
 * Runs a whole profiling pass over a CSV file in one process. main parses the arguments and the
 * header, deploys four rules into the runtime settings and derives the store schema. It then
 * creates two indexes, one for the run's records and one for its malformed records, and deletes
 * both in a finally block. profile indexes each well-formed row and sets rows with the wrong value
 * count aside. It computes column statistics, then table statistics that are handed the column
 * statistics, and persists both. Finally it fetches them back by run ID and prints them, indexes
 * and summarizes the malformed rows, and optionally prints a preview.
 */
package com.pb.spectrum.profiling.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ChartsType;
import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;
import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregator;
import com.pb.spectrum.productsdk.profiling.deployable.RuleAggregatorOptions;
import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleContext;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOptionValue;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.RuleOutputMetadata;
import com.pb.spectrum.productsdk.profiling.rule.iometadata.StringRuleOptionValue;
import com.pb.spectrum.profiling.common.MalformedRecordsExceptionMarker;
import com.pb.spectrum.profiling.common.ProfilingConstants;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.ESDataType;
import com.pb.spectrum.profiling.common.datastore.elastic.ESFieldSchema;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.MalformedRecordsWorker;
import com.pb.spectrum.profiling.core.MalformedStatisticsGenerator;
import com.pb.spectrum.profiling.core.ProfilingRuntimeSettings;
import com.pb.spectrum.profiling.core.ProfilingStoreSchema;
import com.pb.spectrum.profiling.core.ProfilingStoreSchemaGeneratorImpl;
import com.pb.spectrum.profiling.core.metadata.field.FieldRuntimeMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableAggregatorMetadata;
import com.pb.spectrum.profiling.core.metadata.table.TableRuntimeMetadata;
import com.pb.spectrum.profiling.core.results.ColumnResultsGenerator;
import com.pb.spectrum.profiling.core.results.TableResultsGenerator;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsPersistentManagerImpl;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsPersistenceManagerImpl;
import com.pb.spectrum.profiling.rule.algorithm.customregex.CustomRegexRule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part of a profiling run over a CSV file whose header names the columns as name:type:
 * deploys the rules, lays out and fills the profiling store, computes, persists and prints the column,
 * table and malformed record statistics, and with --preview prints the records behind a value.
 * <pre>
 * ProfileCsv FILE [--pattern NAME=REGEX]... [--preview COLUMN AGGREGATOR VALUE [VALUE_TYPE]]
 * </pre>
 */
public class ProfileCsv {

	/**
	 * These are the keys of the rules map and of the rule options; profile looks rules up in the
	 * schema's rule map under the same keys.
	 */
	public static final String INTERNAL_RULE = "Internal Rule";
	public static final String CUSTOM_PATTERN_RULE = "Prof_Custom_Pattern_Analysis";
	public static final String DATA_TYPE_RULE = "Prof_Data_Type_Analysis";
	public static final String KEY_RULE = "Prof_Key_Analysis_Single";
	public static final String DATA_TYPE_FIELD = "Data Type";
	public static final String KEY_FIELD = "Key Candidate";
	/**
	 * The order matters: the data type rule stores a type as its position in this list, for
	 * example "double" as 4, and printPreview maps a type name back to that position.
	 */
	static final List<String> DATA_TYPES = Arrays.asList("string", "integer", "long", "float", "double", "date", "boolean");

	/** The host's internal rule: no outputs of its own; deployed, it turns on the internal statistics. */
	@ProfilingRuleMetadata
	public static class InternalRule implements ProfilingRule {
		@Override
		public RuleOutputMetadata init(RuleContext ruleContext) {
			return new RuleOutputMetadata();
		}
	}

	/** The host's data type rule: the data type of each value, as its index in the DataTypes lookup list. */
	@ProfilingRuleMetadata(aggregatorInfo = {
			@RuleAggregator(ruleFieldName = DATA_TYPE_FIELD, aggregatorType = AggregatorType.DataTypeDetector, aggregatorName = "pb.metadata.profiling.server.stats.detecteddatatype",
					labelId = "pb.metadata.profiling.server.stats.detecteddatatype", chartType = ChartsType.Widget, lookupKey = "DataTypes"),
			@RuleAggregator(ruleFieldName = DATA_TYPE_FIELD, aggregatorType = AggregatorType.DataTypeOutlier, aggregatorName = "pb.metadata.profiling.server.stats.outlierdatatype",
					labelId = "pb.metadata.profiling.server.stats.outlierdatatype", chartType = ChartsType.Grid, lookupKey = "DataTypes")})
	public static class DataTypeRule implements ProfilingRule {
		@Override
		public RuleOutputMetadata init(RuleContext ruleContext) {
			return outputForEachInput(ruleContext, DATA_TYPE_FIELD);
		}

		// The patterns are tried in order, and the first match wins. "123" is integer (1).
		// "12345678901" has more than nine digits, so it is long (2); nine digits at most keeps a
		// value inside the int range. "-.5" is double (4), "TRUE" is boolean (6), and anything
		// else, such as "1e5", is string (0). An empty value gives null, so putIfSet stores no
		// data type for it.
		static Integer dataTypeOf(String value) {
			if (value.isEmpty()) {
				return null;
			} else if (value.matches("-?\\d{1,9}")) {
				return DATA_TYPES.indexOf("integer");
			} else if (value.matches("-?\\d+")) {
				return DATA_TYPES.indexOf("long");
			} else if (value.matches("-?\\d*\\.\\d+")) {
				return DATA_TYPES.indexOf("double");
			} else if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
				return DATA_TYPES.indexOf("date");
			} else if (value.matches("(?i)true|false")) {
				return DATA_TYPES.indexOf("boolean");
			}
			return DATA_TYPES.indexOf("string");
		}
	}

	/** The host's single column key analysis rule: derived from each column's completeness and uniqueness. */
	@ProfilingRuleMetadata(aggregatorInfo = {
			@RuleAggregator(ruleFieldName = KEY_FIELD, aggregatorType = AggregatorType.SingleKey, aggregatorName = "pb.metadata.profiling.server.stats.singlekeyanalysis",
					labelId = "pb.metadata.profiling.server.stats.singlekeyanalysis", chartType = ChartsType.Grid,
					options = @RuleAggregatorOptions(optionName = "DerivedAggregator", optionValue = "true"))})
	public static class KeyRule implements ProfilingRule {
		@Override
		public RuleOutputMetadata init(RuleContext ruleContext) {
			return outputForEachInput(ruleContext, KEY_FIELD);
		}
	}

	/**
	 * Maps every input column of the context to a list holding the single output field, so each
	 * column gets its own store field for that output.
	 */
	public static RuleOutputMetadata outputForEachInput(RuleContext ruleContext, String outputField) {
		RuleOutputMetadata ruleOutputMetadata = new RuleOutputMetadata();
		ruleContext.getInputFieldsSchema().keySet()
				.forEach(input -> ruleOutputMetadata.getInputFieldToRuleOutputFieldMap().put(input, Collections.singletonList(outputField)));
		return ruleOutputMetadata;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			fail("usage: ProfileCsv FILE [--pattern NAME=REGEX]... [--preview COLUMN AGGREGATOR VALUE [VALUE_TYPE]]");
		}
		Map<String, RuleOptionValue> patterns = new LinkedHashMap<>();
		List<String> preview = null;
		// Options start after the file argument. A --pattern needs a following NAME=REGEX; the
		// split limit of 2 keeps any further '=' in the regex, so "zip=a=b" gives the name "zip"
		// and the regex "a=b". A repeated name replaces the earlier pattern. --preview needs at
		// least three more arguments and takes all the rest, so it must come last. Anything else
		// exits.
		for (int i = 1; i < args.length; i++) {
			if ("--pattern".equals(args[i]) && i + 1 < args.length && args[i + 1].contains("=")) {
				String[] pattern = args[++i].split("=", 2);
				patterns.put(pattern[0], new StringRuleOptionValue(pattern[1]));
			} else if ("--preview".equals(args[i]) && i + 3 < args.length) {
				preview = Arrays.asList(args).subList(i + 1, args.length);
				break;
			} else {
				fail("Unknown argument: " + args[i]);
			}
		}
		List<String> lines;
		try {
			// Reads the whole file as UTF-8. Any I/O failure other than a missing file propagates
			// out of main.
			lines = Files.readAllLines(Paths.get(args[0]));
		} catch (NoSuchFileException e) {
			fail("No such file: " + args[0]);
			// fail never returns because it exits, but the compiler cannot see that. This return
			// keeps lines definitely assigned.
			return;
		}
		// An empty file gives the header "", which splits into one empty column and is rejected as
		// a malformed header.
		List<Field> columns = readHeader(lines.isEmpty() ? "" : lines.get(0));

		// The index names and the persisted statistics are both keyed by this run ID, which is
		// taken from the current time in milliseconds.
		String runID = "csv" + System.currentTimeMillis();
		ProfilingRuntimeSettings settings = new ProfilingRuntimeSettings();
		settings.setProfileTableRunID(runID);
		settings.enableDisableOutliers(true);
		Map<String, DeployedRulesMetadata> rules = new HashMap<>();
		// Each entry pairs a rule class with the store types of its output fields. The data type
		// rule's output is INTEGER because it holds a position in DATA_TYPES rather than the type
		// name.
		rules.put(INTERNAL_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, InternalRule.class, Collections.emptyMap()));
		rules.put(CUSTOM_PATTERN_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, CustomRegexRule.class,
				Collections.singletonMap(CustomRegexRule.MATCHED_PATTERN_FIELD, ProfilingRuleOutputFieldType.STRING)));
		rules.put(DATA_TYPE_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, DataTypeRule.class,
				Collections.singletonMap(DATA_TYPE_FIELD, ProfilingRuleOutputFieldType.INTEGER)));
		rules.put(KEY_RULE, new DeployedRulesMetadata(RuleCategory.COLUMN, KeyRule.class,
				Collections.singletonMap(KEY_FIELD, ProfilingRuleOutputFieldType.STRING)));
		settings.setRulesMetadataMap(rules);
		Map<String, Map<String, RuleOptionValue>> ruleOptions = new HashMap<>();
		// Only the custom pattern rule gets options: the --pattern pairs, or an empty map when
		// none were given.
		ruleOptions.put(CUSTOM_PATTERN_RULE, patterns);
		settings.setRuleOptions(ruleOptions);

		ProfilingStoreSchema schema = new ProfilingStoreSchemaGeneratorImpl().generateSchema(settings, columns);
		// The data fields of the columns and the fields of the rule outputs go into one index.
		List<ESFieldSchema> storeFields = new ArrayList<>(schema.getProfilingDataStoreFieldList());
		storeFields.addAll(schema.getProfilingRulesStoreFieldList());
		List<ESFieldSchema> malformedFields = new ArrayList<>();
		// The malformed index holds the Record and Reason string fields plus a Group field. Group
		// is passed later to MalformedStatisticsGenerator.
		ProfilingConstants.PROF_MALFORMED_RECORDS_MAP.forEach((name, type) -> malformedFields.add(new ESFieldSchema(name, type, false, true, null, null)));
		ESFieldSchema groupField = new ESFieldSchema("Group", "string", false, true, null, null);
		malformedFields.add(groupField);

		// The second index takes the "-malformed" suffix. Both clients are closed when the try
		// ends, even if a delete fails.
		try (ProfilingStoreClient store = new ProfilingStoreClient("profiling-" + runID);
			 ProfilingStoreClient malformedStore = new ProfilingStoreClient("profiling-" + runID + "-malformed")) {
			store.createIndex(storeFields);
			malformedStore.createIndex(malformedFields);
			// The inner finally deletes both indexes even when profiling throws.
			try {
				profile(lines, columns, settings, schema, store, malformedStore, groupField, preview);
			} finally {
				store.deleteIndex();
				malformedStore.deleteIndex();
			}
		}
	}

	private static void profile(List<String> lines, List<Field> columns, ProfilingRuntimeSettings settings, ProfilingStoreSchema schema,
			ProfilingStoreClient store, ProfilingStoreClient malformedStore, ESFieldSchema groupField, List<String> preview) throws Exception {
		String runID = settings.getProfileTableRunID();
		ESFieldSchema rowLevelField = schema.getTableLevelProfilingStoreFields().get("TableLevelNullField");
		CustomRegexRule customRegexRule = (CustomRegexRule) schema.getProfilingRuleMap().get(CUSTOM_PATTERN_RULE);
		List<DataMap> malformedRecords = new ArrayList<>();
		// Row 0 is the header. Blank lines are skipped but still use up their position, so a row's
		// ID and the number in its malformed reason match its line index.
		for (int row = 1; row < lines.size(); row++) {
			if (lines.get(row).isEmpty()) {
				continue;
			}
			// The limit of -1 keeps trailing empty cells, so "a,b," gives three values rather than
			// two.
			String[] values = lines.get(row).split(",", -1);
			if (values.length != columns.size()) {
				Map<String, Object> malformed = new HashMap<>();
				malformed.put("Record", lines.get(row));
				malformed.put("Reason", String.format("Record %d has %d values, %s the %d defined columns", row, values.length,
						values.length < columns.size() ? "less than" : "greater than", columns.size()));
				malformedRecords.add(new DataMap(malformed));
				continue;
			}
			store.indexDocument(toDocument(String.valueOf(row), columns, values, schema, rowLevelField, customRegexRule));
		}

		Map<String, List<Statistics>> columnStatistics = new LinkedHashMap<>();
		// The LinkedHashMap keeps the header order. Each column's list holds its internal
		// statistics first, then its rule statistics.
		for (Field column : columns) {
			FieldRuntimeMetadata fieldRuntimeMetadata = schema.getProfilingStoreFieldMetadata().get(column.getName());
			ColumnResultsGenerator generator = new ColumnResultsGenerator(settings);
			List<Statistics> statistics = new ArrayList<>(generator.getInternalStats(store, fieldRuntimeMetadata,
					schema.getProfilingRuleMap(), settings.isOutliersEnabled()));
			statistics.addAll(generator.getRuleStats(store, fieldRuntimeMetadata, schema.getProfilingRuleMap(), settings.isOutliersEnabled()));
			columnStatistics.put(column.getName(), statistics);
		}

		TableRuntimeMetadata tableRuntimeMetadata = new TableRuntimeMetadata();
		tableRuntimeMetadata.setRunID(runID);
		tableRuntimeMetadata.setColumnStatisticsList(columnStatistics);
		TableAggregatorMetadata tableAggregatorMetadata = new TableAggregatorMetadata();
		tableAggregatorMetadata.setEsFieldSchema(rowLevelField);
		// Malformed is left out of this list. Malformed records get their own statistics from
		// MalformedStatisticsGenerator on the second index.
		for (ExtendedAggregatorType type : Arrays.asList(ExtendedAggregatorType.FrequencyBreakDown, ExtendedAggregatorType.RowLevelCompleteness,
				ExtendedAggregatorType.RowLevelNullCountFrequency, ExtendedAggregatorType.TableLevelOutlier,
				ExtendedAggregatorType.TableLevelKeyStatisticsAggregator, ExtendedAggregatorType.TableLevelDuplicateRecords)) {
			tableAggregatorMetadata.addAggregatorTypeList(type.getValue());
		}
		tableRuntimeMetadata.setTableAggregatorMetadata(tableAggregatorMetadata);
		// The column statistics are handed over through tableRuntimeMetadata, so this call comes
		// after the column loop has filled them.
		List<Statistics> tableStatistics = new TableResultsGenerator().getStats(store, tableRuntimeMetadata);

		// Both managers share one EntityManager, and the column manager also needs a
		// RelationshipManager. initialize is called after the setters.
		EntityManager entityManager = new EntityManager();
		ColumnStatisticsPersistentManagerImpl columnManager = new ColumnStatisticsPersistentManagerImpl();
		columnManager.setEntityManager(entityManager);
		columnManager.setRelationshipManager(new RelationshipManager());
		columnManager.initialize();
		TableStatisticsPersistenceManagerImpl tableManager = new TableStatisticsPersistenceManagerImpl();
		tableManager.setEntityManager(entityManager);
		tableManager.initialize();
		// The casts assume every generator returns entity types; a statistic of any other class
		// throws ClassCastException here.
		columnStatistics.values().forEach(list -> list.forEach(stat -> columnManager.persistStatistics((ColumnStatisticsEntity) stat)));
		tableStatistics.forEach(stat -> tableManager.persistStatistics((TableStatisticsEntity) stat));

		ObjectMapper mapper = new ObjectMapper();
		// The printout shows what was read back from persistence, not the lists in memory. The
		// fetched column statistics are reused for the preview.
		List<ColumnStatisticsEntity> fetchedColumnStatistics = columnManager.fetchStatistics(runID);
		for (ColumnStatisticsEntity stat : fetchedColumnStatistics) {
			System.out.printf("%s | %s | %s | %s%n", stat.getColumnName(), stat.getStatisticsName(), stat.getAggregatorType(),
					mapper.writeValueAsString(stat.getAggregationResults().getResults()));
		}
		for (TableStatisticsEntity stat : tableManager.fetchStatistics(runID)) {
			System.out.printf("(table) | %s | %s | %s%n", stat.getStatisticsName(), stat.getAggregatorType(),
					mapper.writeValueAsString(stat.getAggregationResults().getResults()));
		}

		// The worker reads the set-aside rows through an InputPort, indexes them into the
		// malformed index and returns how many it indexed. A fresh marker records a failure for
		// this run only.
		long malformedCount = new MalformedRecordsWorker(new InputPort(malformedRecords), malformedStore, new MalformedRecordsExceptionMarker()).call();
		System.out.printf("(malformed) | %d records indexed%n", malformedCount);
		for (Statistics stat : new MalformedStatisticsGenerator(malformedStore, groupField, runID).createStats()) {
			System.out.printf("(malformed) | %s | %s%n", stat.getStatisticsName(),
					mapper.writeValueAsString(((TableStatisticsEntity) stat).getAggregationResults().getResults()));
		}

		if (preview != null) {
			printPreview(store, fetchedColumnStatistics, columns, preview);
		}
	}

	/**
	 * Each header entry is trimmed and split on ':', so " id:int " becomes Field("id", "int"). An
	 * entry such as "a:b:c" has three parts and is rejected.
	 */
	static List<Field> readHeader(String header) {
		List<Field> columns = new ArrayList<>();
		for (String column : header.split(",")) {
			String[] nameAndType = column.trim().split(":");
			if (nameAndType.length != 2 || nameAndType[0].isEmpty() || nameAndType[1].isEmpty()) {
				fail("Malformed header: each column must be written name:type, found '" + column + "'");
			}
			columns.add(new Field(nameAndType[0], nameAndType[1]));
		}
		return columns;
	}

	/**
	 * A record as the host's profiling stage indexes it: typed values (an empty cell is a missing number or date, an
	 * empty string for a string; a value that is no number of its numeric column's type is missing there, and the data
	 * type rule still gives its type), the row id, the number of missing or empty values, and the outputs of the rules.
	 */
	static Map<String, Object> toDocument(String rowID, List<Field> columns, String[] values, ProfilingStoreSchema schema,
			ESFieldSchema rowLevelField, CustomRegexRule customRegexRule) {
		// Example with columns id:int, name:string and age:int and the row "7,,abc": id is stored
		// as 7, name as "" and age as null. That gives a missing count of 2.
		Map<String, Object> document = new HashMap<>();
		int missing = 0;
		for (int i = 0; i < columns.size(); i++) {
			String name = columns.get(i).getName();
			String value = values[i].trim();
			// Maps the column's declared type to a store type, so "bigdecimal" becomes double and
			// an unknown type becomes string.
			String type = ESDataType.getESType(columns.get(i).getType());
			// An empty value counts as missing for every type, but only string columns store "".
			// Other types leave the field out of the document.
			if (value.isEmpty()) {
				missing++;
				if ("string".equals(type)) {
					document.put(name, "");
				}
			} else if ("integer".equals(type) || "long".equals(type) || "float".equals(type) || "double".equals(type)) {
				// A value that does not parse counts as missing, yet it is still stored, with a
				// null value.
				Number number = toNumber(type, value);
				missing += number == null ? 1 : 0;
				document.put(name, number);
			} else if ("boolean".equals(type)) {
				// Any text other than "true" in any case gives false, so "yes" is stored as false.
				document.put(name, Boolean.parseBoolean(value));
			} else {
				// Date and string values go in as trimmed text, so a date column's text has to fit
				// the store's date field.
				document.put(name, value);
			}
			// For this column, each rule name maps to a map from rule output field to store field
			// name; a column with no rule fields gets an empty map.
			Map<String, Map<String, String>> ruleFields = schema.getRuleESFieldNames().getOrDefault(name, Collections.emptyMap());
			String matchedPattern = customRegexRule.getPatternsMap().entrySet().stream()
					.filter(pattern -> pattern.getValue().matcher(value).matches()).map(Map.Entry::getKey).findFirst().orElse(null);
			putIfSet(document, ruleFields.get(CUSTOM_PATTERN_RULE), CustomRegexRule.MATCHED_PATTERN_FIELD, matchedPattern);
			putIfSet(document, ruleFields.get(DATA_TYPE_RULE), DATA_TYPE_FIELD, DataTypeRule.dataTypeOf(value));
		}
		document.put("_profile_row_id", rowID);
		document.put(rowLevelField.getIndexFieldName(), missing);
		return document;
	}

	/** The value as a number of the column's store type, or null when it is none: text, or out of the type's range. */
	private static Number toNumber(String type, String value) {
		// Out-of-range and non-numeric text both give null: "3000000000" for integer, "1.5" for
		// long, and "1e40" for float, which parses to infinity.
		try {
			switch (type) {
				case "integer":
					return Integer.valueOf(value);
				case "long":
					return Long.valueOf(value);
				case "float":
					return Float.isFinite(Float.parseFloat(value)) ? Float.valueOf(value) : null;
				default:
					return Double.isFinite(Double.parseDouble(value)) ? Double.valueOf(value) : null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static void putIfSet(Map<String, Object> document, Map<String, String> opFieldToStoreField, String opField, Object value) {
		// Writes only when the column has store fields for this rule, the rule has this output
		// field and there is a value.
		if (opFieldToStoreField != null && opFieldToStoreField.get(opField) != null && value != null) {
			document.put(opFieldToStoreField.get(opField), value);
		}
	}

	private static void printPreview(ProfilingStoreClient store, List<ColumnStatisticsEntity> statistics, List<Field> columns,
			List<String> preview) throws ProfilingException {
		// Takes the first statistic, in fetch order, whose column and aggregator type match the
		// first two preview arguments.
		ColumnStatisticsEntity stat = statistics.stream()
				.filter(s -> s.getColumnName().equals(preview.get(0)) && s.getAggregatorType().equals(preview.get(1)))
				.findFirst().orElse(null);
		if (stat == null) {
			System.out.printf("(preview) no %s statistic for column %s%n", preview.get(1), preview.get(0));
			return;
		}
		PreviewRequest request = new PreviewRequest();
		request.setAggregatorType(stat.getAggregatorType());
		request.setStatsName(stat.getStatisticsName());
		request.setPreviewFor(stat.getColumnName());
		request.setFieldName(stat.getProfilingStoreFieldName());
		String value = preview.get(2);
		// A data type name becomes its position, so "long" becomes "2". A DateHistogram value
		// containing 'T' must carry a zone or offset for ZonedDateTime.parse; it becomes epoch
		// milliseconds, and a parse failure propagates out of main.
		if (Arrays.asList("DataTypeOutlier", "DataTypeDetector").contains(stat.getAggregatorType()) && DATA_TYPES.contains(value)) {
			value = String.valueOf(DATA_TYPES.indexOf(value));
		} else if (stat.getAggregatorType().equals("DateHistogram") && value.contains("T")) {
			value = String.valueOf(ZonedDateTime.parse(value).toInstant().toEpochMilli());
		}
		request.setValue(value);
		request.setValueType(preview.size() > 3 ? preview.get(3) : "");
		// Passes on the statistic's own options, so the preview looks up records under the same
		// settings the statistic used.
		request.setStatisticsOptions(stat.getAggregationResults().getOptions());
		List<String> requiredFields = new ArrayList<>();
		columns.forEach(column -> requiredFields.add(column.getName()));
		request.setRequiredFields(requiredFields);
		request.setIndexConfiguration(new PreviewRequest.IndexConfiguration(store.getIndexName()));
		// from stays at its default of 0, so this asks for the first ten records.
		request.setTo(10);
		PreviewResults results = new ColumnResultsGenerator().getPreview(store, request);
		// Prints the value as the user gave it, not the translated value that was sent.
		System.out.printf("(preview) %s = %s: %d records%n", preview.get(1), preview.get(2), results.getResults().size());
		results.getResults().forEach(record -> System.out.println("(preview) " + record));
	}

	/**
	 * Exits with status 1, so callers never continue past it.
	 */
	private static void fail(String message) {
		System.err.println(message);
		System.exit(1);
	}
}
