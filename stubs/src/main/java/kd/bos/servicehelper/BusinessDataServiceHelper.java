// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Loads whole saved objects (selectors are not applied). */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        return load(entity, selectors, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = DataStore.load(entity, filters);
        if (orderBy != null) {
            // Sorts by one property key with no direction, so "date desc" reads a property of that
            // whole name, unlike the host platform, which accepts a direction.
            objects.sort((a, b) -> QFilter.compare(a.get(orderBy), b.get(orderBy)));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectors, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        DataStore.load(entity, filters).forEach(object -> objects.put(object.getPkValue(), object));
        return objects;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectors) {
        List<DynamicObject> objects = DataStore.load(entity, new QFilter("id", "=", pk).toArray());
        return objects.isEmpty() ? null : objects.get(0);
    }
}
