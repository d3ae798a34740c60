/*
 * Returns the business type of a bill type, or null when no bill type is given or none matches
 * both its id and the form id, so a bill type of another form yields null.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务类型
 */
public class BizTypeHelper {

    /**
     * 单据类型的默认业务类型
     */
    public static DynamicObject getBizTypeByBillType(String formId, DynamicObject billType) {
        if (billType == null) {
            return null;
        }
        QFilter billTypeFilter = new QFilter("id", "=", billType.getPkValue()).and("billformid", "=", formId);
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("bos_billtype", "biztype", billTypeFilter.toArray());
        return billTypes.length == 0 ? null : billTypes[0].getDynamicObject("biztype");
    }
}
