// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    private static final DynamicObjectType PLAIN = new DynamicObjectType("plain");

    public static ORM create() {
        return new ORM();
    }

    /** One plain object per row, its columns as properties. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        dataSet.getRows().forEach(row -> {
            DynamicObject object = new DynamicObject(PLAIN);
            row.forEach(object::set);
            objects.add(object);
        });
        return objects;
    }
}
