/*
 * Creates a new BillInvSchemeService for each non-null bill and returns null for a null bill.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务方案服务工厂
 */
public class InvSchemeServiceFactory {

    public static InvSchemeService getService(DynamicObject bill) {
        return bill == null ? null : new BillInvSchemeService(bill);
    }
}
