// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory store of saved objects, per entity and by id, and the rows that loads and queries
 * read: a path walks "."-separated names, a reference gives its id where the path ends on it, and
 * an entry collection gives one row per entry (inner join), shared by all paths of one query.
 */
public final class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new HashMap<>();
    private static final Map<Object, DynamicObject> INDEX = new HashMap<>();
    private static long nextId = 1000L;

    private DataStore() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        ENTITIES.clear();
        INDEX.clear();
    }

    /** A copy of the saved object with that id, or null. */
    public static synchronized DynamicObject find(Object id) {
        DynamicObject saved = INDEX.get(id);
        return saved == null ? null : saved.copy();
    }

    /** Gives the object a new Long id when it has none and stores a copy under its type's name. */
    public static synchronized DynamicObject save(DynamicObject object) {
        if (object.getPkValue() == null) {
            object.set("id", nextId++);
        }
        DynamicObject copy = object.copy();
        ENTITIES.computeIfAbsent(object.getDataEntityType().getName(), k -> new LinkedHashMap<>())
            .put(object.getPkValue(), copy);
        INDEX.put(object.getPkValue(), copy);
        return object;
    }

    /** Copies of the saved objects of the entity that have at least one row where all filters hold. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        return rows(entity, Collections.emptyList(), filters).stream().map(row -> (DynamicObject)row.get(""))
            .distinct().map(DynamicObject::copy).collect(Collectors.toList());
    }

    /** The rows over the paths where all filters hold, in store order; "" holds the row's object. */
    public static synchronized List<Map<String, Object>> rows(String entity, Collection<String> paths,
        QFilter[] filters) {
        Set<String> allPaths = new LinkedHashSet<>(paths);
        for (QFilter filter : filters) {
            filter.collectPaths(allPaths);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject object : ENTITIES.getOrDefault(entity, Collections.emptyMap()).values()) {
            for (Map<String, Object> row : expand(object, allPaths)) {
                if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                    row.put("", object);
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static List<Map<String, Object>> expand(DynamicObject object, Collection<String> paths) {
        Map<String, Set<String>> tailsByHead = new LinkedHashMap<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            tailsByHead.computeIfAbsent(dot < 0 ? path : path.substring(0, dot), k -> new LinkedHashSet<>())
                .add(dot < 0 ? "" : path.substring(dot + 1));
        }
        List<Map<String, Object>> rows = Collections.singletonList(new HashMap<>());
        for (Map.Entry<String, Set<String>> pathGroup : tailsByHead.entrySet()) {
            String head = pathGroup.getKey();
            Set<String> tails = pathGroup.getValue();
            boolean endsHere = tails.remove("");
            Object value = object == null ? null : object.get(head);
            List<Map<String, Object>> part = new ArrayList<>();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection)value) {
                    part.addAll(prefixed(head, expand(entry, tails)));
                }
            } else {
                DynamicObject reference = value instanceof DynamicObject ? (DynamicObject)value
                    : value == null || tails.isEmpty() ? null : find(value);
                part = prefixed(head, expand(reference, tails));
                Object id = value instanceof DynamicObject ? reference.getPkValue() : value;
                if (endsHere) {
                    part.forEach(row -> row.put(head, id));
                }
            }
            List<Map<String, Object>> joined = new ArrayList<>();
            for (Map<String, Object> left : rows) {
                for (Map<String, Object> right : part) {
                    Map<String, Object> row = new HashMap<>(left);
                    row.putAll(right);
                    joined.add(row);
                }
            }
            rows = joined;
        }
        return new ArrayList<>(rows);
    }

    private static List<Map<String, Object>> prefixed(String head, List<Map<String, Object>> rows) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> named = new HashMap<>();
            row.forEach((path, value) -> named.put(head + "." + path, value));
            result.add(named);
        }
        return result;
    }
}
