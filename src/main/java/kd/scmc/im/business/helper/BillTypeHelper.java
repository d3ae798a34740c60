/*
 * Loads through the cache the id, number, form id and business type of every bill type whose
 * billformid equals the given form id, keyed by primary key.
 */
package kd.scmc.im.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型
 */
public class BillTypeHelper {

    /**
     * 单据的所有单据类型，按主键
     */
    public static Map<Object, DynamicObject> getBillTypesByEntity(String formId) {
        return BusinessDataServiceHelper.loadFromCache("bos_billtype", "id,number,billformid,biztype",
            new QFilter("billformid", "=", formId).toArray());
    }
}
