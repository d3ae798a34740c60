// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;

/** Each route is an H2 in-memory database; its first use runs db/&lt;route&gt;.sql from the classpath. */
public class DB {
    private static final Set<String> READY = new HashSet<>();

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        String key = route.getRouteKey();
        // Connects to an in-memory H2 database named by the route key, where the host platform
        // uses the data source configured for that route.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1")) {
            if (READY.add(key)) {
                try (Statement script = connection.createStatement()) {
                    script.execute("RUNSCRIPT FROM 'classpath:/db/" + key + ".sql'");
                }
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] row : params) {
                    for (int i = 0; i < row.length; i++) {
                        Object value = row[i] instanceof Date ? new Timestamp(((Date)row[i]).getTime()) : row[i];
                        statement.setObject(i + 1, value);
                    }
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
