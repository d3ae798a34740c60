/*
 * Tells whether an entity's entry with the given key declares a property with the given key; an
 * unknown entry key gives false instead of failing.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * 元数据
 */
public class MetaDataHelper {

    /**
     * 实体的分录是否有该字段
     */
    public static boolean isExistField(MainEntityType entityType, String entryKey, String fieldKey) {
        DynamicObjectType entryType = entityType.getAllEntities().get(entryKey);
        return entryType != null && entryType.getProperties().containsKey(fieldKey);
    }
}
