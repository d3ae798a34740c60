// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Rows of named columns. */
public class DataSet implements Iterable<Row> {
    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    public void close() {
    }
}
