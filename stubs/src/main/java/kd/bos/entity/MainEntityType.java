// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity type that also declares its entries, each with its properties. */
public class MainEntityType extends DynamicObjectType {
    private final Map<String, DynamicObjectType> entities = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, DynamicObjectType> getAllEntities() {
        return entities;
    }

    /** Declares an entry, or returns the one declared (host side). */
    public DynamicObjectType addEntry(String key) {
        return entities.computeIfAbsent(key, DynamicObjectType::new);
    }
}
