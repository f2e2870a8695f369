package kd.epm.eb.common.utils.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Evaluates query filters on values in memory (a row as a map of property to value).
 */
public class ConditionUtils {

    private static final ConditionUtils INSTANCE = new ConditionUtils();

    public static ConditionUtils get() {
        return INSTANCE;
    }

    /** True when the row the evaluator holds meets the filter (and what is joined to it). */
    public boolean run(QFilter filter, QFilterEvaluator evaluator) {
        return filter == null || filter.test(evaluator::getValue);
    }

    /** The row a filter is evaluated on. */
    public static class QFilterEvaluator {
        private Map<String, Object> values = new HashMap<>();

        public void setValues(Map<String, Object> values) {
            this.values = values;
        }

        /** The value of a property (case ignored). */
        public Object getValue(String property) {
            if (values.containsKey(property)) {
                return values.get(property);
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(property)) {
                    return entry.getValue();
                }
            }
            return null;
        }
    }
}
