// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/** The model of one bill: a key declared under an entry reads that entry's row, any other the header. */
public class DataModel implements IDataModel {
    private final DynamicObject bill;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(DynamicObject bill) {
        this.bill = bill;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        // Gives -1 until setEntryCurrentRowIndex is called for the entry, whereas in the host
        // platform the grid's focused row sets the current row.
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        holder(key, row).set(key, value);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType)bill.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = getDataEntityType().getProperties().get(key);
        for (DynamicObjectType entry : getDataEntityType().getAllEntities().values()) {
            property = property == null ? entry.getProperties().get(key) : property;
        }
        return property;
    }

    private DynamicObject holder(String key, int row) {
        for (Map.Entry<String, DynamicObjectType> entry : getDataEntityType().getAllEntities().entrySet()) {
            if (entry.getValue().getProperties().containsKey(key)) {
                return bill.getDynamicObjectCollection(entry.getKey()).get(row);
            }
        }
        return bill;
    }
}
