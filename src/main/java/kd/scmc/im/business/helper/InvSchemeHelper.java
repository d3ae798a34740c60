/*
 * Looks up the inventory scheme for a bill form and business type, loading the field list from
 * InvSchemeConst, and reads its default inbound and outbound inventory status and type.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.consts.InvSchemeConst;

/**
 * 库存事务
 */
public class InvSchemeHelper {

    /**
     * 单据和业务类型对应的库存事务，没有时为 null
     */
    public static DynamicObject getInvSchemeByEntityAndBizType(String formId, Long bizTypeId) {
        QFilter schemeFilter = new QFilter("billform", "=", formId).and("biztype", "=", bizTypeId);
        DynamicObject[] schemes =
            BusinessDataServiceHelper.load("im_invscheme", InvSchemeConst.getAllSelector(), schemeFilter.toArray());
        // When several schemes match, the first element of the loaded array is returned.
        return schemes.length == 0 ? null : schemes[0];
    }

    /**
     * The four getters dereference the scheme directly, so they need a non-null scheme, such as a
     * non-null result of the lookup above.
     */
    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme) {
        return invScheme.getDynamicObject("invstatus");
    }

    public static DynamicObject getDefaltInvtype(DynamicObject invScheme) {
        return invScheme.getDynamicObject("invtype");
    }

    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme) {
        return invScheme.getDynamicObject("outinvstatus");
    }

    public static DynamicObject getDefaltOutInvtype(DynamicObject invScheme) {
        return invScheme.getDynamicObject("outinvtype");
    }
}
