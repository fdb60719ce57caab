/*
 * Decides whether named features are switched on, using environment variables,
 * dku.feature.<name>.enabled parameters and a built-in default set.
 */
package com.daltetra.dip;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility methods related to the dku.feature.*.enabled parameters */
public class FeatureFlags {
    public static final String APINODE_CODEENVS_GLOBAL_CACHE = "apinode_codeenvs_global_cache";
    public static Set<String> DEFAULT_ENABLED_FEATURE_FLAGS = Sets.newHashSet("homepageRedesign", "allowForeignInProjectObjectLists", "generateFlowWithAI", "enableForeignSavedModelView", "newSQLNotebookEditor");

    public static boolean isEnabled(String name) {
        // Any value of DKU_<name> turns the feature on, even "false" or an empty string. Failing
        // that, the parameter decides, and the default set applies only when the parameter is
        // absent.
        if (System.getenv("DKU_" + name) != null)
            return true;
        boolean defaultValue = DEFAULT_ENABLED_FEATURE_FLAGS.contains(name);
        return DKUApp.getParams().getBoolParam("dku.feature." + name + ".enabled", defaultValue);
    }

    /**
     * Starts from the defaults, then adds parameters set to "true" and removes those set to
     * "false", ignoring case. Other values and environment variables have no effect. The order of
     * the returned list is not fixed.
     */
    public static List<String> listEnabled() {
        Set<String> result = new HashSet<>(DEFAULT_ENABLED_FEATURE_FLAGS);
        Pattern featureFlagPattern = Pattern.compile("dku\\.feature\\.(.*)\\.enabled");
        for (Map.Entry<String, String> kv : DKUApp.getParams().getAll().entrySet()) {
            Matcher featureFlagMatcher = featureFlagPattern.matcher(kv.getKey());
            if (featureFlagMatcher.matches() && "true".equalsIgnoreCase(kv.getValue())) {
                result.add(featureFlagMatcher.group(1));
            } else if (featureFlagMatcher.matches() && "false".equalsIgnoreCase(kv.getValue())) {
                result.remove(featureFlagMatcher.group(1));
            }
        }
        return Lists.newArrayList(result);
    }
}
