/*
 * Names the bills that affect inventory balances, maps the two mdc bills to their standard bill
 * type numbers, and gives the SQL that moves a balance's end date.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 影响库存结存的单据
 */
public class InvBalanceConst {

    public static List<String> getBalBillList() {
        // Sixteen fixed form ids; Arrays.asList returns a fixed-size list, so callers cannot add
        // or remove entries.
        return Arrays.asList("im_purinbill", "im_saloutbill", "im_otherinbill", "im_otheroutbill",
            "im_productinbill", "im_materialreqoutbill", "im_osmaterialreqoutbill", "im_ospurinbill",
            "im_transdirbill", "im_transinbill", "im_transoutbill", "im_assembbill", "im_disassemblebill",
            "im_adjustbill", "im_mdc_ominbill", "im_mdc_omcmplinbill");
    }

    /** 单据标识 -> 单据类型编码 */
    public static Map<String, String> getMdcBillTypeMap() {
        // A new map is built on each call, so callers may change their copy.
        Map<String, String> billTypeMap = new HashMap<>(2);
        billTypeMap.put("im_mdc_ominbill", "im_mdc_ominbill_STD");
        billTypeMap.put("im_mdc_omcmplinbill", "im_mdc_omcmplinbill_STD");
        return billTypeMap;
    }

    /** 参数：关账日期、组织id、仓库id、关账日期 */
    public static String getUpdateBalDateSql() {
        // Only moves an end date forward: with close date 2026-10-31 a balance ending 2026-09-30
        // or null is updated, while one ending 2026-11-30 is left alone.
        return "UPDATE T_IM_INVBALANCE SET FENDDATE = ? WHERE FORGID = ? AND FWAREHOUSEID = ?"
            + " AND (FENDDATE IS NULL OR FENDDATE < ?)";
    }
}
