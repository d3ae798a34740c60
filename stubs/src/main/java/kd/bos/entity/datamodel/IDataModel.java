// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    int getEntryCurrentRowIndex(String entryKey);

    Object getValue(String key, int row);

    void setValue(String key, Object value, int row);

    int getEntryRowCount(String entryKey);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);
}
