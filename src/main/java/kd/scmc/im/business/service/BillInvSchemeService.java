/*
 * Answers default owner and keeper ids for the one bill held from construction. Owner and keeper
 * share one lookup: the inbound pair goes through the inorg fields and the outbound pair through
 * outorg.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按单据取默认货主、保管者：组织取分录的（调入/调出）组织，其次单据头的，其次单据组织；供应商、客户取单据头的
 */
public class BillInvSchemeService implements InvSchemeService {

    private final DynamicObject bill;

    public BillInvSchemeService(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public Object getDefalutOwner(String type, int rowIndex) {
        return getDefault(type, rowIndex, "inorg");
    }

    @Override
    public Object getDefalutKeeper(String type, int rowIndex) {
        return getDefault(type, rowIndex, "inorg");
    }

    @Override
    public Object getDefalutOutOwner(String type, int rowIndex) {
        return getDefault(type, rowIndex, "outorg");
    }

    @Override
    public Object getDefalutOutKeeper(String type, int rowIndex) {
        return getDefault(type, rowIndex, "outorg");
    }

    /**
     * Worked: for bos_org with no inorg on the row or the head and org 100, 100 is returned; an
     * unknown or null type gives null, and rowIndex must lie within billentry.
     */
    private Object getDefault(String type, int rowIndex, String orgField) {
        if ("bos_org".equals(type)) {
            Object orgId = bill.getDynamicObjectCollection("billentry").get(rowIndex).get(orgField + "_id");
            orgId = orgId == null ? bill.get(orgField + "_id") : orgId;
            return orgId == null ? bill.get("org_id") : orgId;
        }
        if ("bd_supplier".equals(type)) {
            return bill.get("supplier_id");
        }
        return "bd_customer".equals(type) ? bill.get("customer_id") : null;
    }
}
