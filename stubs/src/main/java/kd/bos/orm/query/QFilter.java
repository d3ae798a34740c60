// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a property path. and/or change this filter and apply left to right, each argument
 * as one group: a.or(b).and(c) is (a OR b) AND c.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return join(true, filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join(false, filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    private QFilter join(boolean byAnd, QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(byAnd);
        return this;
    }

    /** Adds every property path that this filter reads. */
    public void collectPaths(Collection<String> paths) {
        paths.add(property);
        joined.forEach(filter -> filter.collectPaths(paths));
    }

    /** Whether the filter holds on a row of path values. */
    public boolean test(Map<String, Object> row) {
        boolean result = holds(row.get(property));
        for (int i = 0; i < joined.size(); i++) {
            result = joinedByAnd.get(i) ? result && joined.get(i).test(row) : result || joined.get(i).test(row);
        }
        return result;
    }

    private boolean holds(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "<>":
            case "!=":
                return !equal(actual, value);
            case "<":
                return actual != null && value != null && compare(actual, value) < 0;
            case ">":
                return actual != null && value != null && compare(actual, value) > 0;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>)value : Arrays.asList((Object[])value);
                return values.stream().anyMatch(item -> equal(actual, item));
            default:
                throw new IllegalArgumentException(cp);
        }
    }

    private static boolean equal(Object left, Object right) {
        Object a = normalize(left, right);
        Object b = normalize(right, left);
        return a == null ? b == null : b != null && compare(a, b) == 0;
    }

    /** Orders two values by the filter's rules, nulls first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        Object a = normalize(left, right);
        Object b = normalize(right, left);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.getClass() == b.getClass() ? ((Comparable)a).compareTo(b) : a.equals(b) ? 0 : -1;
    }

    /** References by id, enums by name, Booleans as "1"/"0", numbers and dates as numbers. */
    private static Object normalize(Object value, Object other) {
        if (value == null) {
            return other instanceof Boolean ? "0" : null;
        }
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject)value).getPkValue(), other);
        }
        if (value instanceof Enum) {
            return ((Enum<?>)value).name();
        }
        if (value instanceof Boolean || "true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean(value.toString()) ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof Date ? new BigDecimal(((Date)value).getTime()) : value;
    }
}
