/*
 * Tests the close-account checks and updates of CloseAcctHelper for one org with two warehouses.
 * Before each test it saves warehouse setups (w1 initialised, w2 not and starting later) and two
 * close records for w1, a live one and a later deleted one. It also builds three request rows: w1
 * with a new close date after its last one, w2 with a date before w2's start, and w1 with no date.
 * Most tests add rows, pass the indices to check, and read back the success, failure, equal or
 * delete lists that the helper fills. The last test also writes balance rows to the in-memory H2
 * database and reads them back over JDBC.
 */
package kd.scmc.im.business.helper.acct;

import static kd.scmc.im.TestData.bill;
import static kd.scmc.im.TestData.date;
import static kd.scmc.im.TestData.row;
import static kd.scmc.im.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.consts.InvBalanceConst;

class CloseAcctHelperTest {
    private DynamicObject org;
    private DynamicObject w1;
    private DynamicObject w2;
    private DynamicObject liveRecord;
    /**
     * This deleted record is dated after liveRecord: lookups that include deleted records return
     * it, and the others return liveRecord.
     */
    private DynamicObject deletedRecord;
    /** O1/W1 2026-11-30 after 2026-09-30; O1/W2 2026-05-31; O1/W1 without a date. */
    private DynamicObjectCollection rows;

    @BeforeEach
    void saveClosingData() {
        // Clears the store so that each test sees only these setups, records and bills.
        DataStore.clear();
        org = save("bos_org", "name", "华东公司");
        w1 = save("bd_warehouse", "name", "成品仓");
        w2 = save("bd_warehouse", "name", "原料仓");
        save("im_warehousesetup", "org", org, "warehouse", w1, "initstatus", "B", "startdate", date("2026-01-01"));
        save("im_warehousesetup", "org", org, "warehouse", w2, "initstatus", "A", "startdate", date("2026-06-01"));
        liveRecord = save("im_closeaccountrecord", "org", org, "warehouse", w1, "closedate", date("2026-09-30"),
            "isdelete", false);
        deletedRecord = save("im_closeaccountrecord", "org", org, "warehouse", w1, "closedate", date("2026-10-31"),
            "isdelete", true);
        rows = new DynamicObjectCollection();
        // Row 0's last close date matches liveRecord's date.
        closeRow(w1, date("2026-11-30")).set("lastclosedate", date("2026-09-30"));
        closeRow(w2, date("2026-05-31"));
        closeRow(w1, null);
    }

    /**
     * Appends a request row, so its index is its order of creation: 0 to 2 from the setup, 3 and
     * up from the test itself.
     */
    private DynamicObject closeRow(DynamicObject warehouse, Date closeDate) {
        DynamicObject row = rows.addNew();
        row.set("org", org);
        row.set("warehouse", warehouse);
        row.set("closedate", closeDate);
        return row;
    }

    /**
     * The map key of the helper's lookups: the org id and warehouse id joined by a comma.
     */
    private String key(DynamicObject warehouse) {
        return org.getPkValue() + "," + warehouse.getPkValue();
    }

    /**
     * Builds the checkMap for checkUnAuditBill from its two checkbox flags.
     */
    private Map<String, Boolean> options(boolean save, boolean submit) {
        Map<String, Boolean> checkMap = new HashMap<>();
        checkMap.put("checkboxsave", save);
        checkMap.put("checkboxsubmit", submit);
        return checkMap;
    }

    @Test
    void isAllowOpLocksPairsUntilUnlocked() {
        List<DLock> locks = new ArrayList<>();
        List<DLock> others = new ArrayList<>();
        try {
            // Locking rows 0 and 1 succeeds with an empty message; a second call for row 1 while
            // its lock is still held gets false and a message naming the org and w2.
            assertEquals(Collections.singletonMap(true, ""), CloseAcctHelper.isAllowOp(rows, new int[] {0, 1}, locks));
            assertEquals(Collections.singletonMap(false, String.format(CloseAccountConst.getLOCKMSGFORMAT(), "华东公司",
                "原料仓")), CloseAcctHelper.isAllowOp(rows, new int[] {1}, others));
        } finally {
            // Unlocked in finally, so the first call's locks are released even when an assertion
            // fails.
            locks.forEach(DLock::unlock);
        }
        // Once released, row 1 can be locked again; the new lock goes into others and is released
        // on the next line.
        assertTrue(CloseAcctHelper.isAllowOp(rows, new int[] {1}, others).containsKey(true));
        others.forEach(DLock::unlock);
    }

    @Test
    void closeDateLookupsTakeTheLatestRecordWithOrWithoutDeletedOnes() {
        List<Integer> first = Collections.singletonList(0);
        // With false the deleted, later record is returned for w1; with true only the live record
        // comes back, with its warehouse loaded.
        assertEquals(date("2026-10-31"), CloseAcctHelper.batchGetCloseDateMap(rows, first, false).get(key(w1))
            .getDate("closedate"));
        DynamicObject live = CloseAcctHelper.batchGetCloseDateMap(rows, first, true).get(key(w1));
        assertEquals(date("2026-09-30"), live.getDate("closedate"));
        assertEquals(liveRecord.getPkValue(), live.getPkValue());
        assertEquals("成品仓", live.getDynamicObject("warehouse").getString("name"));
        // w2 has no close record, so its key is absent and the map is empty.
        assertTrue(CloseAcctHelper.batchGetCloseDateMap(rows, Collections.singletonList(1), false).isEmpty());

        // Both close dates of w1, deleted or not, are grouped under one key, the earlier first.
        assertEquals(Arrays.asList(date("2026-09-30"), date("2026-10-31")),
            CloseAcctHelper.getCloseDateGroups(new QFilter("org", "=", org.getPkValue())).get(key(w1)));
        // The array and pairs forms return only the live record; getAllCloseDateMap also counts
        // the deleted one.
        assertEquals(date("2026-09-30"), CloseAcctHelper.getCloseDateMap(new DynamicObject[] {rows.get(0), rows.get(1)})
            .get(key(w1)).getDate("closedate"));
        HashMap<Long, Set<Long>> pairs = new HashMap<>();
        pairs.put((Long)org.getPkValue(), Collections.singleton((Long)w1.getPkValue()));
        assertEquals(date("2026-09-30"), CloseAcctHelper.getCloseDateMap(pairs).get(key(w1)).getDate("closedate"));
        assertEquals(date("2026-10-31"), CloseAcctHelper.getAllCloseDateMap(pairs).get(key(w1)).getDate("closedate"));
    }

    @Test
    void checkCloseDateRefusesEmptyEarlierAndPreStartDates() {
        // Row 3 repeats the deleted record's date, row 4 lies before both of w1's records, and row
        // 5 has no warehouse.
        closeRow(w1, date("2026-10-31"));
        closeRow(w1, date("2026-09-01"));
        closeRow(null, date("2026-10-31"));
        List<Integer> success = new ArrayList<>();
        List<Integer> equal = new ArrayList<>();
        Map<Integer, String> failed = CloseAcctHelper.checkCloseDate(rows, new int[] {0, 1, 2, 3, 4, 5}, success, equal);

        // Rows 0 and 3 pass; row 3 is also listed as equal because its date matches a recorded
        // close date.
        assertEquals(Arrays.asList(0, 3), success);
        assertEquals(Collections.singletonList(3), equal);
        // Row 1 is before w2's start date, row 2 has no date and row 4 is earlier than an existing
        // close date; row 5 is neither passed nor failed.
        assertEquals(CloseAccountConst.getCLOSEDATEVALIDATESTARTMSGFORMAT(), failed.get(1));
        assertEquals("设置的关账日期不能为空", failed.get(2));
        assertEquals(CloseAccountConst.getCLOSEDATEVALIDATEMSGFORMAT(), failed.get(4));
        assertFalse(failed.containsKey(5));
    }

    @Test
    void checkCloseDateMonthRefusesThisMonth() {
        // The last day of the previous month: set the day to 1, then step back one day.
        Calendar lastMonthEnd = Calendar.getInstance();
        lastMonthEnd.set(Calendar.DAY_OF_MONTH, 1);
        lastMonthEnd.add(Calendar.DAY_OF_MONTH, -1);
        // Row 0 gets today's date, which is refused, while row 1, at the end of last month,
        // passes; the returned message names row 0's org and warehouse.
        rows.get(0).set("closedate", new Date());
        rows.get(1).set("closedate", lastMonthEnd.getTime());

        assertEquals(String.format(CloseAccountConst.getCloseDateAfterThisMonth(), "华东公司", "成品仓"),
            CloseAcctHelper.checkCloseDateMonth(rows, new int[] {0, 1, 2}));
    }

    @Test
    void checkLastCloseDateQueuesTheLiveRecord() {
        // Row 3 has no warehouse.
        closeRow(null, date("2026-10-31"));
        List<Integer> success = new ArrayList<>();
        List<Object> deleteIds = new ArrayList<>();
        Map<Integer, String> failed = CloseAcctHelper.checkLastCloseDate(rows, new int[] {0, 1, 3}, success, deleteIds);

        // w2 has no close record to undo, so row 1 fails; row 0 passes and its live record, not
        // the deleted one, is queued for deletion; row 3 is in neither list.
        assertEquals(Collections.singletonMap(1, CloseAccountConst.getUNCLOSEDATEVALIDATEMSGFORMAT()), failed);
        assertEquals(Collections.singletonList(0), success);
        assertEquals(Collections.singletonList(liveRecord.getPkValue()), deleteIds);
    }

    @Test
    void getInitWarehousesListsInitialisedSetups() {
        // With a null argument only w1, whose setup has initstatus B, is returned; w2, with status
        // A, is left out.
        Map<Object, DynamicObject> setups = CloseAcctHelper.getInitWarehouses(null);
        assertEquals(1, setups.size());
        assertEquals(w1.getPkValue(), setups.values().iterator().next().get("warehouse_id"));
    }

    @Test
    void checkUnAuditBillFailsRowsWithSavedBillsInTheWindow() {
        // The entity is registered here; im_otheroutbill below is not, and its saved bill is not
        // reported.
        save("bos_entityobject", "id", "im_otherinbill", "number", "im_otherinbill");
        row(save("im_otherinbill", "billno", "IN-1", "billstatus", "A", "org", org, "bookdate", date("2026-11-15")),
            "warehouse", w1);
        // Reloads the bill saved above (the only im_otherinbill at this point, hence index 0),
        // adds a w1 row and saves it again, so the stored bill carries a warehouse row.
        DynamicObject inWindow = BusinessDataServiceHelper.load("im_otherinbill", "", new QFilter[0])[0];
        inWindow.getDynamicObjectCollection("billentry").addNew().set("warehouse", w1);
        save(inWindow);
        save(bill("im_otherinbill", "billno", "IN-2", "billstatus", "A", "org", org, "bookdate", date("2026-09-15")))
            .getDynamicObjectCollection("billentry");
        // Same saved status and warehouse, but booked before row 0's last close date, so it lies
        // outside the checked period.
        DynamicObject early = bill("im_otherinbill", "billno", "IN-2", "billstatus", "A", "org", org, "bookdate",
            date("2026-09-15"));
        row(early, "warehouse", w1);
        save(early);
        DynamicObject unlisted = bill("im_otheroutbill", "billstatus", "A", "org", org, "bookdate", date("2026-11-15"));
        row(unlisted, "warehouse", w1);
        save(unlisted);

        List<Integer> failRows = new ArrayList<>();
        Map<String, DynamicObjectCollection> failed =
            CloseAcctHelper.checkUnAuditBill(rows, Collections.singletonList(0), failRows, options(true, false));
        // Row 0 fails on IN-1 alone: it is saved with status A, on w1, and booked between the last
        // and the new close dates.
        assertEquals(Collections.singletonList(0), failRows);
        assertEquals(Collections.singleton("im_otherinbill"), failed.keySet());
        assertEquals(1, failed.get("im_otherinbill").size());
        assertEquals("IN-1", failed.get("im_otherinbill").get(0).getString("billno"));

        // With only the submit box or neither box set, the saved bills are not reported and no row
        // fails.
        failRows.clear();
        assertTrue(CloseAcctHelper.checkUnAuditBill(rows, Collections.singletonList(0), failRows,
            options(false, true)).isEmpty());
        assertTrue(CloseAcctHelper.checkUnAuditBill(rows, Collections.singletonList(0), failRows,
            options(false, false)).isEmpty());
        assertTrue(failRows.isEmpty());
    }

    @Test
    void checkOmcToApBillFailsRowsWithCompletionBillsAwaitingPayables() {
        save("bos_entityobject", "id", "im_mdc_omcmplinbill", "number", "im_mdc_omcmplinbill");
        // The bill type's number comes from InvBalanceConst's map for this entity.
        DynamicObject billType = save("bos_billtype", "number",
            InvBalanceConst.getMdcBillTypeMap().get("im_mdc_omcmplinbill"));
        // An audited completion bill with hasapbusbill "0" and 5 unverified base units on w1.
        DynamicObject waiting = bill("im_mdc_omcmplinbill", "billstatus", "C", "org", org, "bookdate",
            date("2026-11-01"), "hasapbusbill", "0", "billtype", billType);
        row(waiting, "warehouse", w1, "unverifybaseqty", new BigDecimal(5));
        List<Integer> failRows = new ArrayList<>();
        Map<String, Boolean> checkMap = Collections.singletonMap("checkomctoap", true);

        // The bill is not saved yet, so nothing is found; once it is saved it is reported under
        // its entity id and row 0 fails.
        assertTrue(CloseAcctHelper.checkOmcToAPBill(rows, Collections.singletonList(0), failRows, checkMap).isEmpty());
        save(waiting);
        assertEquals(1, CloseAcctHelper.checkOmcToAPBill(rows, Collections.singletonList(0), failRows, checkMap)
            .get("im_mdc_omcmplinbill").size());
        assertEquals(Collections.singletonList(0), failRows);
    }

    @Test
    void checkUnSettleBillFailsRowsWithUnsettledAuditedBills() {
        DynamicObject purIn = save("bos_entityobject", "id", "im_purinbill", "number", "im_purinbill");
        // im_purinbill is registered in the inter-org settlement config.
        save("ism_interorgsettlecfg", "bill", purIn);
        DynamicObject bill = bill("im_purinbill", "billno", "PUR-1", "billstatus", "C", "isvirtualbill", "0", "org",
            org, "bookdate", date("2026-11-01"), "settlestatus", "A");
        row(bill, "warehouse", w1);
        save(bill);
        List<Integer> failRows = new ArrayList<>();
        Map<String, Boolean> checkMap = Collections.singletonMap("checksettlestatus", true);

        Map<String, DynamicObjectCollection> failed =
            CloseAcctHelper.checkUnSettleBill(rows, Collections.singletonList(0), failRows, checkMap);
        // The key joins the entity id and the reason text with a comma.
        assertEquals(Collections.singleton("im_purinbill,单据未完成组织间结算。"), failed.keySet());
        assertEquals("PUR-1", failed.values().iterator().next().get(0).getString("billno"));
        assertEquals(Collections.singletonList(0), failRows);

        // With settle status C saved, nothing is reported and no row fails.
        bill.set("settlestatus", "C");
        save(bill);
        failRows.clear();
        assertTrue(CloseAcctHelper.checkUnSettleBill(rows, Collections.singletonList(0), failRows, checkMap).isEmpty());
        assertTrue(failRows.isEmpty());
    }

    @Test
    void updateCloseRecordRevivesOrCreatesAndBalEndateMovesTheBalance() throws Exception {
        // Row 3 carries the deleted record's date.
        closeRow(w1, date("2026-10-31"));
        List<DynamicObject> created = new ArrayList<>();
        // The index lists are copied into ArrayList because lists from Arrays.asList and
        // singletonList cannot change size; row 3 goes in the third list and row 1 in the fourth.
        CloseAcctHelper.updateCloseRecord(rows, new ArrayList<>(Arrays.asList(0, 1, 3)), created,
            new ArrayList<>(Collections.singletonList(3)), new ArrayList<>(Collections.singletonList(1)));

        // The deleted record, which row 3 matched, is revived, and only row 0 yields a new record.
        assertFalse(BusinessDataServiceHelper.loadSingleFromCache(deletedRecord.getPkValue(), "im_closeaccountrecord",
            "isdelete").getBoolean("isdelete"));
        assertEquals(1, created.size());
        assertEquals(date("2026-11-30"), created.get(0).getDate("closedate"));
        assertEquals(w1, created.get(0).getDynamicObject("warehouse"));

        // Balance rows are (id, org, warehouse, end date): same org and w1 ending before the new
        // close date, another org, and same org ending after that date.
        DB.executeBatch(new DBRoute("im"), "INSERT INTO T_IM_INVBALANCE VALUES (?, ?, ?, ?)", Arrays.asList(
            new Object[] {1L, org.getPkValue(), w1.getPkValue(), date("2026-09-30")},
            new Object[] {2L, 1L, w1.getPkValue(), null},
            new Object[] {3L, org.getPkValue(), w1.getPkValue(), date("2026-12-31")}));
        // Of the three balances only the first moves, to the created record's close date; the
        // other org's row and the later end date stay as they were.
        CloseAcctHelper.updateBalEndate(created);
        List<Date> endDates = new ArrayList<>();
        // Opens the same named in-memory H2 database, which DB_CLOSE_DELAY=-1 keeps alive between
        // connections, to read what was written.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:im;DB_CLOSE_DELAY=-1");
            ResultSet balances = connection.createStatement()
                .executeQuery("SELECT FENDDATE FROM T_IM_INVBALANCE ORDER BY FID")) {
            while (balances.next()) {
                // Timestamps are turned into plain Date so that the list compares equal to the
                // expected values.
                endDates.add(balances.getTimestamp(1) == null ? null : new Date(balances.getTimestamp(1).getTime()));
            }
        }
        assertEquals(Arrays.asList(date("2026-11-30"), null, date("2026-12-31")), endDates);
    }
}
