// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** One row per group, in first-seen order: the group columns and the maximised ones. */
public class GroupbyDataSet {
    private final List<Map<String, Object>> rows;
    private final String[] groups;
    private final List<String> maxFields = new ArrayList<>();

    GroupbyDataSet(List<Map<String, Object>> rows, String[] groups) {
        this.rows = rows;
        this.groups = groups;
    }

    public GroupbyDataSet max(String field) {
        maxFields.add(field);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String group : groups) {
                key.add(row.get(group));
            }
            Map<String, Object> out = result.get(key);
            if (out == null) {
                out = new LinkedHashMap<>();
                for (String field : groups) {
                    out.put(field, row.get(field));
                }
                result.put(key, out);
            }
            for (String field : maxFields) {
                if (QFilter.compare(row.get(field), out.get(field)) > 0 || !out.containsKey(field)) {
                    out.put(field, row.get(field));
                }
            }
        }
        return new DataSet(new ArrayList<>(result.values()));
    }
}
