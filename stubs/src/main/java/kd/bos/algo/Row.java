// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number)value).longValue();
    }

    public Date getDate(String field) {
        return (Date)get(field);
    }
}
