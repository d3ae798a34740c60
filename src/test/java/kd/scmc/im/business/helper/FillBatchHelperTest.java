/*
 * Checks FillBatchHelper.batchFill on transfer bills built by focus. The value in the current
 * row's focused cell is copied to later rows that are empty and share its org, warehouse or owner
 * type. Unsupported or empty selections only add a tip to the view. Each test starts from a
 * cleared DataStore holding two orgs, two warehouses and one location.
 */
package kd.scmc.im.business.helper;

import static kd.scmc.im.TestData.bill;
import static kd.scmc.im.TestData.row;
import static kd.scmc.im.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.scmc.im.extpoint.IInvBatchFillExpand;

class FillBatchHelperTest {
    /**
     * o1 and o2 are set up with w1 and w2 respectively, and only w1 has location l1.
     */
    private DynamicObject o1;
    private DynamicObject o2;
    private DynamicObject w1;
    private DynamicObject w2;
    private DynamicObject l1;

    /** Registered through META-INF/services: adds "lotnumber" for transfer bills. */
    public static class LotFillExpand implements IInvBatchFillExpand {
        @Override
        public List<String> getFieldKey(String entityNumber) {
            // The lotnumber field this returns exists only because saveWarehouses registers it on
            // billentry.
            return "im_transdirbill".equals(entityNumber) ? Collections.singletonList("lotnumber") : null;
        }
    }

    @BeforeEach
    void saveWarehouses() {
        // Clearing DataStore first keeps rows saved by earlier tests out of the loads; the entry
        // properties are registered before any bill of this type is built.
        DataStore.clear();
        MetadataServiceHelper.getDataEntityType("im_transdirbill").addEntry("billentry").addProperty("org", "调出组织")
            .addProperty("warehouse", "调出仓库").addProperty("inwarehouse", "调入仓库").addProperty("location", "库位")
            .addProperty("ownertype", "货主类型").addProperty("owner", "货主").addProperty("material", "物料")
            .addProperty("inorg", "调入组织").addProperty("lotnumber", "批号");
        o1 = save("bos_org");
        o2 = save("bos_org");
        l1 = save("bd_location");
        w1 = bill("bd_warehouse");
        w1.getDynamicObjectCollection("entryentity").addNew().set("location", l1);
        save(w1);
        w2 = save("bd_warehouse");
        save("im_warehousesetup", "org", o1, "warehouse", w1);
        save("im_warehousesetup", "org", o2, "warehouse", w2);
    }

    /** A transfer bill's view focused on the field at the row. */
    private FormView focus(String field, int row, Object[]... rows) {
        // A row of -1 leaves no current row, which the tip test uses; field names the focused
        // column of the billentry grid.
        DynamicObject transfer = bill("im_transdirbill");
        for (Object[] values : rows) {
            row(transfer, values);
        }
        FormView view = new FormView(transfer);
        view.getModel().setEntryCurrentRowIndex("billentry", row);
        ((EntryGrid)view.getControl("billentry")).getEntryState().setFocusField(field);
        return view;
    }

    private List<Object> column(FormView view, String field) {
        List<Object> values = new ArrayList<>();
        // Reads values from the view model's data entity, so it sees what batchFill wrote.
        for (DynamicObject entry : view.getModel().getDataEntity().getDynamicObjectCollection("billentry")) {
            values.add(entry.get(field));
        }
        return values;
    }

    @Test
    void batchFillCopiesTheWarehouseToLaterEmptyRowsOfItsOrg() {
        // Row 1 shares org O1 and is empty, so it gets W1; row 2 has org O2 and stays empty; row 3
        // already holds W2 and keeps it.
        FormView view = focus("warehouse", 0, new Object[] {"org", o1, "warehouse", w1}, new Object[] {"org", o1},
            new Object[] {"org", o2}, new Object[] {"org", o1, "warehouse", w2});
        FillBatchHelper.batchFill(view);
        assertEquals(Arrays.asList(w1, w1, null, w2), column(view, "warehouse"));
        assertEquals(Collections.emptyList(), view.getTips());
    }

    @Test
    void locationsAndOwnersFillOnlyMatchingLaterRows() {
        // L1 goes only to row 1, which shares warehouse W1; row 2 has W2 and row 3 has no
        // warehouse.
        FormView locations = focus("location", 0, new Object[] {"warehouse", w1, "location", l1},
            new Object[] {"warehouse", w1}, new Object[] {"warehouse", w2}, new Object[] {});
        FillBatchHelper.batchFill(locations);
        assertEquals(Arrays.asList(l1, l1, null, null), column(locations, "location"));

        // Focus is on row 1, so row 0 above it stays empty; row 2 with the same owner type gets
        // O1, while the bd_supplier row and the row without a type stay empty.
        FormView owners = focus("owner", 1, new Object[] {"ownertype", "bos_org"},
            new Object[] {"ownertype", "bos_org", "owner", o1}, new Object[] {"ownertype", "bos_org"},
            new Object[] {"ownertype", "bd_supplier"}, new Object[] {});
        FillBatchHelper.batchFill(owners);
        assertEquals(Arrays.asList(null, o1, o1, null, null), column(owners, "owner"));

        // A blank " " counts as empty, so LOT1 replaces it; lotnumber is the field LotFillExpand
        // returns for this entity.
        FormView lots = focus("lotnumber", 0, new Object[] {"lotnumber", "LOT1"}, new Object[] {"lotnumber", " "});
        FillBatchHelper.batchFill(lots);
        assertEquals(Arrays.asList("LOT1", "LOT1"), column(lots, "lotnumber"));
    }

    @Test
    void unsupportedOrUnselectedCellsOnlyShowATip() {
        // The material cell simply holds w1 as some value; material is not supported, so the row
        // below stays empty and only a tip is added.
        FormView material = focus("material", 0, new Object[] {"material", w1}, new Object[] {});
        FillBatchHelper.batchFill(material);
        assertEquals(Arrays.asList(w1, null), column(material, "material"));

        FormView noRow = focus("warehouse", -1, new Object[] {"warehouse", w1});
        FillBatchHelper.batchFill(noRow);
        FormView propEdit = focus("warehouse", 0, new Object[] {"warehouse", w1});
        propEdit.addControl(new BasedataPropEdit("warehouse"));
        FillBatchHelper.batchFill(propEdit);
        FormView empty = focus("warehouse", 0, new Object[] {}, new Object[] {});
        FillBatchHelper.batchFill(empty);

        // Expected tips, in order: material is not supported, row -1 has no cell chosen, a
        // BasedataPropEdit control on the field makes it unsupported, and an empty focused cell
        // has no value to fill.
        assertEquals(Arrays.asList("物料不支持批量填充。", "请选择单元格。", "选中的字段不支持批量填充。", "请正确选择值填充。"),
            Arrays.asList(material.getTips().get(0), noRow.getTips().get(0), propEdit.getTips().get(0),
                empty.getTips().get(0)));
    }
}
