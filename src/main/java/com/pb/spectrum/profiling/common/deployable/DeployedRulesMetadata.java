/*
 * Holds what the host registers for one deployed rule: its category, the store types of its output
 * fields and a factory over the rule class. The rule class is reachable only through the factory,
 * which serves both the annotation lookup and the making of fresh rule instances. The output type
 * map is kept as given, not copied.
 */
package com.pb.spectrum.profiling.common.deployable;

import com.pb.spectrum.productsdk.profiling.ProfilingRuleOutputFieldType;
import com.pb.spectrum.productsdk.profiling.deployable.ProfilingRuleMetadata;
import com.pb.spectrum.productsdk.profiling.deployable.RuleCategory;
import com.pb.spectrum.productsdk.profiling.rule.ProfilingRule;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.Map;

/**
 * What the host hands in for a deployed rule: its category, its rule class with the class's
 * {@link ProfilingRuleMetadata}, and the types of its output fields.
 */
public class DeployedRulesMetadata {

	private final RuleCategory ruleCategory;
	private final ProfilingRuleFactory profilingRuleFactory;
	private final Map<String, ProfilingRuleOutputFieldType> ruleOpFieldToTypeMap;

	public DeployedRulesMetadata(RuleCategory ruleCategory, Class<? extends ProfilingRule> ruleClass,
			Map<String, ProfilingRuleOutputFieldType> ruleOpFieldToTypeMap) {
		this.ruleCategory = ruleCategory;
		this.profilingRuleFactory = new ProfilingRuleFactory(ruleClass);
		this.ruleOpFieldToTypeMap = ruleOpFieldToTypeMap;
	}

	public RuleCategory getRuleCategory() {
		return ruleCategory;
	}

	/**
	 * Reads the annotation off the rule class on each call. It returns null when the class carries
	 * no ProfilingRuleMetadata annotation.
	 */
	public ProfilingRuleMetadata getProfilingRuleMetadata() {
		return profilingRuleFactory.ruleClass.getAnnotation(ProfilingRuleMetadata.class);
	}

	public Map<String, ProfilingRuleOutputFieldType> getRuleOpFieldToTypeMap() {
		return ruleOpFieldToTypeMap;
	}

	public ProfilingRuleFactory getProfilingRuleFactory() {
		return profilingRuleFactory;
	}

	/**
	 * Makes new instances of a deployed rule.
	 */
	public static class ProfilingRuleFactory {

		private final Class<? extends ProfilingRule> ruleClass;

		/**
		 * Package-private, so only code in this package, such as the enclosing constructor, makes
		 * factories.
		 */
		ProfilingRuleFactory(Class<? extends ProfilingRule> ruleClass) {
			this.ruleClass = ruleClass;
		}

		public ProfilingRule newInstance() throws ProfilingException {
			try {
				// Needs a no-argument constructor it can call. A missing or inaccessible
				// constructor, an abstract class or a constructor that throws all surface as
				// ProfilingException. Each call returns a separate instance, so rule instances are
				// not shared.
				return ruleClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ProfilingException(e);
			}
		}
	}
}
