/*
 * Runs three inventory jobs end to end on data it saves first, printing what each produced. The
 * first passes a purchase-in bill through ImBillBotpHelp.afterConcerts. The second closes two
 * warehouses through the CloseAcctHelper calls in order. The third batch-fills a transfer bill
 * through FillBatchHelper. The private helpers bill, row and save build objects from name, value
 * pairs, and later steps reuse the saved objects' references and primary keys, so the saves at the
 * top must run first. All three sections share the organisations and warehouses saved at the
 * start.
 */
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.FillBatchHelper;
import kd.scmc.im.business.helper.ImBillBotpHelp;
import kd.scmc.im.business.helper.acct.CloseAcctHelper;

/**
 * The library's example: the host's part of three jobs (push-down, close, batch fill) on a small
 * data set saved through the stand-in.
 */
public class ImExample {

    public static void main(String[] args) throws Exception {
        DynamicObject org = save("bos_org", "number", "O1", "name", "华东公司");
        DynamicObject org2 = save("bos_org", "number", "O2", "name", "华南公司");
        DynamicObject location = save("bd_location", "number", "L1", "name", "A区");
        DynamicObject finished = save("bd_warehouse", "number", "W1", "name", "成品仓");
        // The warehouse is saved once by save() and then again after a location row is added to
        // its entryentity, so W1 is stored with location L1 while W2 has none.
        finished.getDynamicObjectCollection("entryentity").addNew().set("location", location);
        SaveServiceHelper.save(new DynamicObject[] {finished});
        DynamicObject raw = save("bd_warehouse", "number", "W2", "name", "原料仓");

        // 1. a purchase-in bill pushed down without bill type, business type or scheme
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 2);
        // USD differs from CNY only in priceprecision, 4 against 2.
        DynamicObject usd = save("bd_currency", "number", "USD", "amtprecision", 2, "priceprecision", 4);
        DynamicObject rateTable = save("bd_exratetable", "number", "ER01");
        // This rate row converts USD to CNY at 7.1 from 2026-01-01, and the bill's exchange-rate
        // date 2026-11-20 falls after that date.
        save("bd_exrate", "exratetable", rateTable, "fromcurrency", usd, "tocurrency", cny, "effectdate",
            date("2026-01-01"), "exchangerate", new BigDecimal("7.1"), "quotetype", false);
        DynamicObject bizType = save("bd_biztype", "number", "110", "name", "物料类采购");
        save("bos_billtype", "number", "im_purinbill_STD", "billformid", "im_purinbill", "biztype", bizType);
        DynamicObject available = save("bd_invstatus", "number", "111", "name", "可用");
        DynamicObject enabled = save("bd_invstatus", "number", "110", "name", "启用");
        DynamicObject normal = save("bd_invtype", "number", "110", "name", "普通");
        // The scheme is keyed by form im_purinbill and business type 110, the same pair the STD
        // bill type points to; it is inbound only and defaults to status 可用 and type 普通.
        save("im_invscheme", "billform", "im_purinbill", "biztype", bizType, "isinupdate", true, "isoutupdate",
            false, "ownertype", "bos_org", "keepertype", "bos_org", "invstatus", available, "invtype", normal);
        DynamicObject pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        DynamicObject box = save("bd_measureunits", "number", "box", "precision", 2);
        DynamicObject material = save("bd_material", "number", "M1", "auxptyunit", box, "baseunit", pcs);
        DynamicObject materialInv = save("bd_materialinventoryinfo", "masterid", material);
        // For material M1 one box is 12/1 = 12 pieces, so a base quantity of 24 pcs corresponds to
        // 2.00 boxes at the box unit's precision of 2.
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator",
            new BigDecimal(12), "denominator", BigDecimal.ONE);
        // The bill's currency is CNY and its settlement currency USD, and it names the rate table
        // ER01 and the date 2026-11-20.
        DynamicObject purIn = bill("im_purinbill", "org", org, "currency", cny, "settlecurrency", usd, "exratedate",
            date("2026-11-20"), "exratetable", rateTable);
        // The first row gives qty × priceandtax = 10 × 11.3 = 113 and names material and units but
        // no owner or status; the second gives 2 × 22.6 = 45.2 with owner O2 and status 启用 but no
        // material.
        row(purIn, "qty", new BigDecimal(10), "priceandtax", new BigDecimal("11.3"), "taxrate", new BigDecimal(13),
            "material", materialInv, "baseunit", pcs, "baseqty", new BigDecimal(24));
        row(purIn, "qty", new BigDecimal(2), "priceandtax", new BigDecimal("22.6"), "taxrate", new BigDecimal(13),
            "owner", org2, "invstatus", enabled);
        // afterConcerts takes the form id and a list of bills and returns a list, and the example
        // keeps its first element as the bill to print.
        purIn = ImBillBotpHelp.afterConcerts("im_purinbill", Collections.singletonList(purIn)).get(0);
        System.out.println("1. 下推后的采购入库单：汇率 " + purIn.get("exchangerate"));
        // The loop reads owner and invstatus as objects on every row, so both must be set on each
        // row after the call or the print throws a NullPointerException.
        for (DynamicObject entry : purIn.getDynamicObjectCollection("billentry")) {
            System.out.println("   价税合计 " + entry.get("amountandtax") + " 金额 " + entry.get("amount") + " 税额 "
                + entry.get("taxamount") + " 本位币价税合计 " + entry.get("curamountandtax") + " 货主 "
                + entry.getDynamicObject("owner").get("name") + " 库存状态 "
                + entry.getDynamicObject("invstatus").get("name") + " 辅助数量 " + entry.get("qty2nd"));
        }

        // 2. close O1's two warehouses at 2026-10-31; a saved bill lies in the raw warehouse's window
        save("im_warehousesetup", "org", org, "warehouse", finished, "initstatus", "B", "startdate", date("2026-01-01"));
        save("im_warehousesetup", "org", org, "warehouse", raw, "initstatus", "B", "startdate", date("2026-01-01"));
        save("im_closeaccountrecord", "org", org, "warehouse", finished, "closedate", date("2026-09-30"), "isdelete",
            false);
        save("bos_entityobject", "id", "im_otherinbill", "number", "im_otherinbill");
        // Status A and book date 2026-10-15 place this bill between the raw warehouse's start date
        // and the new close date 2026-10-31, with its one row in that warehouse.
        DynamicObject otherIn = bill("im_otherinbill", "billno", "QTRK-001", "billstatus", "A", "org", org,
            "bookdate", date("2026-10-15"));
        row(otherIn, "warehouse", raw);
        SaveServiceHelper.save(new DynamicObject[] {otherIn});
        // Two balance rows, one per warehouse, start with end date 2026-09-30; values follow the
        // table's column order, with org and warehouse taken from the saved objects' primary keys.
        DB.executeBatch(new DBRoute("im"), "INSERT INTO T_IM_INVBALANCE VALUES (?, ?, ?, ?)",
            Arrays.asList(new Object[] {1L, org.getPkValue(), finished.getPkValue(), date("2026-09-30")},
                new Object[] {2L, org.getPkValue(), raw.getPkValue(), date("2026-09-30")}));
        // Each close row carries org, warehouse and the new close date; only the finished-goods
        // row states a last close date, matching its saved record.
        DynamicObjectCollection closeRows = new DynamicObjectCollection();
        DynamicObject finishedRow = closeRows.addNew();
        finishedRow.set("org", org);
        finishedRow.set("warehouse", finished);
        finishedRow.set("closedate", date("2026-10-31"));
        finishedRow.set("lastclosedate", date("2026-09-30"));
        DynamicObject rawRow = closeRows.addNew();
        rawRow.set("org", org);
        rawRow.set("warehouse", raw);
        rawRow.set("closedate", date("2026-10-31"));
        // Both row indexes are selected; locks starts empty, is passed to isAllowOp, and whatever
        // it holds is unlocked after the balances are updated.
        int[] selected = {0, 1};
        List<DLock> locks = new ArrayList<>();
        System.out.println("2. 关账：加锁 " + CloseAcctHelper.isAllowOp(closeRows, selected, locks));
        // The same list objects are passed on to the later CloseAcctHelper calls, so the order of
        // these calls decides what each one sees.
        List<Integer> successRows = new ArrayList<>();
        List<Integer> equalRows = new ArrayList<>();
        System.out.println("   关账日期校验失败的行 " + CloseAcctHelper.checkCloseDate(closeRows, selected, successRows,
            equalRows) + "，通过的行 " + successRows);
        System.out.println("   本月校验 [" + CloseAcctHelper.checkCloseDateMonth(closeRows, selected) + "]");
        List<Integer> failRows = new ArrayList<>();
        Map<String, Boolean> checkMap = new HashMap<>();
        checkMap.put("checkboxsave", true);
        checkMap.put("checkboxsubmit", true);
        Map<String, DynamicObjectCollection> unAudit =
            CloseAcctHelper.checkUnAuditBill(closeRows, successRows, failRows, checkMap);
        // Each returned bill is printed with its form id and bill number, followed by the whole
        // failRows list.
        unAudit.forEach((formId, bills) -> bills.forEach(unAuditBill -> System.out.println("   未审核单据 " + formId
            + " " + unAuditBill.get("billno") + "，失败的行 " + failRows)));
        List<DynamicObject> records = new ArrayList<>();
        // records starts empty; after updateCloseRecord the list is saved as one array and the
        // same list goes to updateBalEndate, and the locks are released only after both.
        CloseAcctHelper.updateCloseRecord(closeRows, successRows, records, equalRows, failRows);
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        CloseAcctHelper.updateBalEndate(records);
        locks.forEach(DLock::unlock);
        System.out.println("   新关账记录 " + records.size() + " 条，关账后的期初余额：");
        // Balances are read back through plain JDBC from the H2 in-memory database im;
        // DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its last connection closes.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:im;DB_CLOSE_DELAY=-1");
            ResultSet balances = connection.createStatement()
                .executeQuery("SELECT FID, FENDDATE FROM T_IM_INVBALANCE ORDER BY FID")) {
            while (balances.next()) {
                System.out.println("   余额 " + balances.getLong(1) + " 最后关账日期 " + balances.getTimestamp(2));
            }
        }

        // 3. fill the focused warehouse down a transfer bill's rows of the same org
        MetadataServiceHelper.getDataEntityType("im_transdirbill").addEntry("billentry").addProperty("org", "调出组织")
            .addProperty("warehouse", "调出仓库");
        DynamicObject transfer = bill("im_transdirbill");
        // Rows are O1/W1, O1/empty, O2/empty, O1/W2; FillBatchHelperTest asserts that this layout
        // with focus on row 0's warehouse becomes W1, W1, empty, W2.
        row(transfer, "org", org, "warehouse", finished);
        row(transfer, "org", org);
        row(transfer, "org", org2);
        row(transfer, "org", org, "warehouse", raw);
        // Row 0 becomes the current row and warehouse the focused field of the billentry grid,
        // which picks the cell whose value is filled.
        FormView view = new FormView(transfer);
        view.getModel().setEntryCurrentRowIndex("billentry", 0);
        ((EntryGrid)view.getControl("billentry")).getEntryState().setFocusField("warehouse");
        System.out.println("3. 批量填充调出仓库：前 " + warehouses(transfer));
        FillBatchHelper.batchFill(view);
        System.out.println("   后 " + warehouses(transfer));
    }

    /**
     * Lists each row as org name/warehouse name, with 空 for an empty warehouse; every row needs an
     * org or the lookup throws a NullPointerException.
     */
    private static List<String> warehouses(DynamicObject bill) {
        List<String> names = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            DynamicObject warehouse = entry.getDynamicObject("warehouse");
            names.add(entry.getDynamicObject("org").get("name") + "/" + (warehouse == null ? "空" : warehouse.get("name")));
        }
        return names;
    }

    /**
     * Values alternate field name and value, so an odd count throws ArrayIndexOutOfBoundsException
     * and a non-String name throws ClassCastException.
     */
    private static DynamicObject bill(String entity, Object... values) {
        DynamicObject object = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            object.set((String)values[i], values[i + 1]);
        }
        return object;
    }

    /**
     * Saves the built object alone and returns the first element of the returned array, whose
     * reference and primary key later steps use.
     */
    private static DynamicObject save(String entity, Object... values) {
        return SaveServiceHelper.save(new DynamicObject[] {bill(entity, values)})[0];
    }

    /**
     * Adds a new row to the bill's billentry collection and sets the pairs on it in the same way
     * as bill().
     */
    private static void row(DynamicObject bill, Object... values) {
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        for (int i = 0; i < values.length; i += 2) {
            entry.set((String)values[i], values[i + 1]);
        }
    }

    /**
     * Parses to midnight in the JVM's default time zone, with a new formatter on each call.
     */
    private static java.util.Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }
}
