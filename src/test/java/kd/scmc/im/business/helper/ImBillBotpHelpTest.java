/*
 * Tests the bill-conversion helpers ImBillBotpHelp and InvBillCalcHelper and the owner and keeper
 * defaults of InvSchemeService against master data saved fresh before each test. The setup builds
 * one org and two currencies with a USD-to-CNY rate of 7.1. It also saves a business type linked
 * both to a bill type and to an inventory scheme for im_purinbill, and a material whose auxiliary
 * unit box converts to its base unit pcs at 12 to 1. Each test builds bills and rows with the
 * TestData helpers, calls one helper method, and checks the fields it filled in or the
 * KDBizException message it threw.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.TestData.bill;
import static kd.scmc.im.TestData.date;
import static kd.scmc.im.TestData.row;
import static kd.scmc.im.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DataStore;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.errorcode.InvBillErrorCode;

class ImBillBotpHelpTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject rateTable;
    private DynamicObject bizType;
    private DynamicObject billType;
    private DynamicObject scheme;
    private DynamicObject pcs;
    private DynamicObject box;
    private DynamicObject material;
    private DynamicObject materialInv;

    @BeforeEach
    void saveMasterData() {
        // Empties the shared store first, so records saved by an earlier test take no part in the
        // lookups by bill form, business type or unit conversion made here.
        DataStore.clear();
        org = save("bos_org", "name", "O1");
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2, "priceprecision", 2);
        usd = save("bd_currency", "number", "USD", "amtprecision", 2, "priceprecision", 2);
        rateTable = save("bd_exratetable", "number", "T1");
        // The only rate record: USD to CNY at 7.1, effective before the first test's rate date;
        // quotetype false is what the first test expects to read back as quotation "0".
        save("bd_exrate", "exratetable", rateTable, "fromcurrency", usd, "tocurrency", cny, "effectdate",
            date("2026-11-01"), "exchangerate", new BigDecimal("7.1"), "quotetype", false);
        bizType = save("bd_biztype", "name", "物料类采购");
        // Bill type, business type and scheme are linked so that a bill of form im_purinbill can
        // be traced from bill type to business type to scheme; the scheme's owner type, keeper
        // type, status and type are what the first test expects in its rows.
        billType = save("bos_billtype", "number", "PUR_STD", "billformid", "im_purinbill", "biztype", bizType);
        scheme = save("im_invscheme", "billform", "im_purinbill", "biztype", bizType, "isinupdate", true,
            "isoutupdate", false, "ownertype", "bos_org", "keepertype", "bos_org", "invstatus",
            save("bd_invstatus", "number", "111"), "invtype", save("bd_invtype", "number", "1"));
        pcs = save("bd_measureunits", "number", "pcs", "precision", 0);
        box = save("bd_measureunits", "number", "box", "precision", 0);
        material = save("bd_material", "auxptyunit", box, "baseunit", pcs);
        materialInv = save("bd_materialinventoryinfo", "masterid", material);
        // A material-specific conversion of 12 pcs per box, so a base quantity of 24 pcs gives 2
        // boxes in the first test.
        save("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator",
            new BigDecimal(12), "denominator", BigDecimal.ONE);
    }

    @Test
    void afterConvertFillsDefaultsAmountsSchemeValuesAndAuxiliaryQuantity() {
        // No bill type, business type, scheme or exchange rate is set here; the assertions expect
        // afterConcerts to derive them from the bill form and the rate table.
        DynamicObject bill = bill("im_purinbill", "org", org, "currency", cny, "settlecurrency", usd, "exratedate",
            date("2026-11-20"), "exratetable", rateTable);
        DynamicObject first = row(bill, "qty", new BigDecimal(10), "priceandtax", new BigDecimal("11.3"), "taxrate",
            new BigDecimal(13), "material", materialInv, "baseunit", pcs, "baseqty", new BigDecimal(24));
        DynamicObject otherOwner = save("bos_org", "name", "O2");
        // The second row brings its own owner and a different stock status: the owner is expected
        // to be kept, but the status is expected to be replaced by the scheme's.
        DynamicObject second = row(bill, "owner", otherOwner, "invstatus", save("bd_invstatus", "number", "110"));

        // assertSame shows that the returned list holds the same bill object that was passed in,
        // filled in place, so the assertions below read the original bill and rows.
        assertSame(bill, ImBillBotpHelp.afterConcerts("im_purinbill", Collections.singletonList(bill)).get(0));

        // The bill type is found by its billformid; the business type and scheme follow from it,
        // since none of the three was set on the bill.
        assertEquals(billType.getPkValue(), bill.get("billtype_id"));
        assertEquals("PUR_STD", ((DynamicObject)bill.get("billtype")).getString("number"));
        assertEquals(bizType.getPkValue(), bill.get("biztype_id"));
        assertEquals(scheme.getPkValue(), bill.get("invscheme_id"));
        assertEquals("0", bill.get("quotation"));
        assertEquals(new BigDecimal("7.1"), bill.get("exchangerate"));
        // Row 1: 10 × 11.3 = 113.00 including tax; at 13 % tax, 113 / 1.13 = 100.00 net, 13.00 tax
        // and a net price of 11.3 / 1.13 = 10.00; multiplied by the rate 7.1 these give 802.30 and
        // 710.00 in local currency.
        assertEquals(new BigDecimal("113.00"), first.get("amountandtax"));
        assertEquals(new BigDecimal("100.00"), first.get("amount"));
        assertEquals(new BigDecimal("13.00"), first.get("taxamount"));
        assertEquals(new BigDecimal("10.00"), first.get("price"));
        assertEquals(new BigDecimal("802.30"), first.get("curamountandtax"));
        assertEquals(new BigDecimal("710.00"), first.get("curamount"));
        // With no owner or keeper on the row, both come from the bill's org, because the scheme's
        // owner type and keeper type are bos_org.
        assertEquals(org.getPkValue(), first.get("owner_id"));
        assertEquals(org.getPkValue(), first.get("keeper_id"));
        assertEquals(scheme.get("invstatus_id"), first.get("invstatus_id"));
        assertEquals(scheme.get("invtype_id"), first.get("invtype_id"));
        // The auxiliary unit comes from the material behind materialInv, and 24 pcs / 12 = 2
        // boxes.
        assertEquals(box, first.get("unit2nd"));
        assertEquals(new BigDecimal(2), first.get("qty2nd"));
        assertEquals(otherOwner.getPkValue(), second.get("owner_id"));
        assertEquals(scheme.get("invstatus_id"), second.get("invstatus_id"));
    }

    @Test
    void missingBusinessTypeSchemeOrMaterialIsRefused() {
        // A bill type for im_otherinbill that has no business type, so the conversion must stop
        // with the EMPTY_BIZTYPE message.
        save("bos_billtype", "billformid", "im_otherinbill");
        DynamicObject noBizType = bill("im_otherinbill");
        row(noBizType);
        assertEquals(new InvBillErrorCode().getEMPTY_BIZTYPE().getMessage(),
            assertThrows(KDBizException.class, () -> ImBillBotpHelp.afterConvert("im_otherinbill", noBizType))
                .getMessage());

        // The bill type and business type are set, but the only scheme is for im_purinbill, so
        // none matches im_saloutbill; the message names the bill form and the business type's
        // name.
        DynamicObject noScheme = bill("im_saloutbill", "billtype", billType, "biztype", bizType);
        row(noScheme);
        assertEquals("单据im_saloutbill的业务类型物料类采购没有对应的库存事务。",
            assertThrows(KDBizException.class, () -> ImBillBotpHelp.afterConvert("im_saloutbill", noScheme))
                .getMessage());

        // An inventory-info record without masterid: setEntryAuxptyUnit cannot reach the material
        // and throws ERROR_MATERIAL_INV.
        DynamicObject noMaster = row(bill("im_purinbill"), "material", save("bd_materialinventoryinfo"));
        assertEquals(new InvBillErrorCode().getERROR_MATERIAL_INV().getMessage(),
            assertThrows(KDBizException.class, () -> ImBillBotpHelp.setEntryAuxptyUnit(noMaster)).getMessage());
    }

    @Test
    void amountsFollowQuotationAndTheCurrencyOfEachBill() {
        // Settlement currency with 1 amount decimal and 3 price decimals, quotation "1" and a rate
        // of 4.
        DynamicObject purIn = bill("im_purinbill", "settlecurrency", save("bd_currency", "amtprecision", 1,
            "priceprecision", 3), "quotation", "1", "exchangerate", new BigDecimal(4));
        DynamicObject taxed = row(purIn, "qty", new BigDecimal(3), "priceandtax", new BigDecimal("3.39"), "taxrate",
            new BigDecimal(13));
        ImBillBotpHelp.reCalFields(purIn, "im_purinbill");
        // 3 × 3.39 = 10.17, which rounds to 10.2 at one decimal; 3.39 / 1.13 = 3.000 at three
        // price decimals; the local amount 2.6 matches 10.2 / 4 = 2.55 rounded half up, so the
        // rate divides here, where it multiplied under quotation "0" in the first test.
        assertEquals(new BigDecimal("10.2"), taxed.get("amountandtax"));
        assertEquals(new BigDecimal("3.000"), taxed.get("price"));
        assertEquals(new BigDecimal("2.6"), taxed.get("curamountandtax"));

        DynamicObject otherIn = bill("im_otherinbill", "currency", save("bd_currency", "amtprecision", 0));
        DynamicObject simple = row(otherIn, "qty", new BigDecimal(3), "price", new BigDecimal("1.5"));
        ImBillBotpHelp.reCalFields(otherIn, "im_otherinbill");
        // 3 × 1.5 = 4.5, which rounds to 5 at the currency's 0 decimals.
        assertEquals(new BigDecimal("5"), simple.get("amount"));

        DynamicObject transfer = bill("im_transdirbill", "currency", save("bd_currency", "amtprecision", 0));
        DynamicObject moved = row(transfer, "qty", new BigDecimal(3), "price", new BigDecimal("1.5"));
        ImBillBotpHelp.reCalFields(transfer, "im_transdirbill");
        // The same row on a transfer bill gives 4.50: its amount is not rounded to the 0-decimal
        // currency but comes out at two decimals.
        assertEquals(new BigDecimal("4.50"), moved.get("amount"));
    }

    @Test
    void auxiliaryQuantityUsesTheCachedOrGeneralConversionAndStaysWithoutOne() {
        Map<String, String> cache = new HashMap<>();
        // unit2nd equals baseunit, so qty2nd is the base quantity, 7, unchanged.
        DynamicObject same = row(bill("im_purinbill"), "material", materialInv, "unit2nd", pcs, "baseunit", pcs,
            "baseqty", new BigDecimal(7));
        InvBillCalcHelper.entryAuxptyQtyCalc(same, "im_purinbill", cache);
        assertEquals(new BigDecimal(7), same.get("qty2nd"));

        // The cache key joins the material id, auxiliary unit id and base unit id with commas; the
        // cached 4 is used instead of the saved 12, giving 24 / 4 = 6 rather than 2.
        cache.put(material.getPkValue() + "," + box.getPkValue() + "," + pcs.getPkValue(), "4");
        DynamicObject cached = row(bill("im_purinbill"), "material", materialInv, "unit2nd", box, "baseunit", pcs,
            "baseqty", new BigDecimal(24));
        InvBillCalcHelper.entryAuxptyQtyCalc(cached, "im_purinbill", cache);
        assertEquals(new BigDecimal(6), cached.get("qty2nd"));

        // kg has 2 decimals and a conversion to pcs saved with no material (3 pcs per kg), so 10
        // pcs gives 10 / 3 = 3.33 kg.
        DynamicObject kg = save("bd_measureunits", "precision", 2);
        save("bd_measureunitconv", "srcunit", kg, "desunit", pcs, "numerator", new BigDecimal(3), "denominator",
            BigDecimal.ONE);
        DynamicObject general = row(bill("im_purinbill"), "material", materialInv, "unit2nd", kg, "baseunit", pcs,
            "baseqty", new BigDecimal(10));
        InvBillCalcHelper.entryAuxptyQtyCalc(general, "im_purinbill", cache);
        assertEquals(new BigDecimal("3.33"), general.get("qty2nd"));

        // No conversion from kg to box exists, so the row's qty2nd of 1 is left as it was.
        DynamicObject none = row(bill("im_purinbill"), "material", materialInv, "unit2nd", kg, "baseunit", box,
            "baseqty", new BigDecimal(10), "qty2nd", BigDecimal.ONE);
        InvBillCalcHelper.entryAuxptyQtyCalc(none, "im_purinbill", cache);
        assertEquals(BigDecimal.ONE, none.get("qty2nd"));
    }

    @Test
    void defaultOwnerAndKeeperComeFromTheRowTheBillOrItsOrgByType() {
        DynamicObject rowOrg = save("bos_org");
        DynamicObject billOutOrg = save("bos_org");
        DynamicObject supplier = save("bd_supplier");
        // A transfer bill with an org, an outgoing org and a supplier; row 0 has its own inorg and
        // row 1 has none.
        DynamicObject bill = bill("im_transdirbill", "org", org, "outorg", billOutOrg, "supplier", supplier);
        row(bill, "inorg", rowOrg);
        row(bill);
        InvSchemeService service = InvSchemeServiceFactory.getService(bill);

        // The int argument picks the row: row 0's owner is its inorg, while row 1, which has no
        // inorg, gets the bill's org as keeper.
        assertEquals(rowOrg.getPkValue(), service.getDefalutOwner("bos_org", 0));
        assertEquals(org.getPkValue(), service.getDefalutKeeper("bos_org", 1));
        // The outgoing side reads bill-level fields: the outgoing org for an org owner and the
        // supplier for a supplier keeper.
        assertEquals(billOutOrg.getPkValue(), service.getDefalutOutOwner("bos_org", 0));
        assertEquals(supplier.getPkValue(), service.getDefalutOutKeeper("bd_supplier", 0));
        // A type with no matching field on the bill, a null type and a null bill each give null
        // rather than an exception.
        assertNull(service.getDefalutOwner("bd_customer", 0));
        assertNull(service.getDefalutOwner(null, 0));
        assertNull(InvSchemeServiceFactory.getService(null));
    }
}
