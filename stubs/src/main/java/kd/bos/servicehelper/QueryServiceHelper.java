// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Queries rows of plain values. Select items: "path", "path alias", "path as alias" or
 * "'text' as alias"; a column is named by its alias, else by its path.
 */
public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        Map<String, String> pathsByColumn = new LinkedHashMap<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            pathsByColumn.put(words[words.length - 1], words[0]);
        }
        List<String> paths = new ArrayList<>();
        pathsByColumn.values().stream().filter(path -> !path.startsWith("'")).forEach(paths::add);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : DataStore.rows(entity, paths, filters)) {
            Map<String, Object> columns = new LinkedHashMap<>();
            pathsByColumn.forEach((column, path) -> columns.put(column,
                path.startsWith("'") ? path.substring(1, path.length() - 1) : row.get(path)));
            rows.add(columns);
        }
        if (orderBy != null) {
            rows.sort((a, b) -> QFilter.compare(a.get(orderBy), b.get(orderBy)));
        }
        return new DataSet(rows);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().toPlainDynamicObjectCollection(queryDataSet(entity, entity, selectFields, filters, null));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
