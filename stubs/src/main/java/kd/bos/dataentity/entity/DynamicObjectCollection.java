// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private static final DynamicObjectType ROW_TYPE = new DynamicObjectType("entry");

    /** Adds and returns a new empty row. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(ROW_TYPE);
        add(row);
        return row;
    }
}
