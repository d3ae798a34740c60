// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A named type with declared properties; objects of it may still hold any property. */
public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    /** Declares a property with its display name (host side). */
    public DynamicObjectType addProperty(String key, String displayName) {
        properties.put(key, () -> new LocaleString(displayName));
        return this;
    }
}
