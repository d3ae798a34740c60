/*
 * Copies the value of the focused cell in an entry grid down into the later rows of the same entry
 * whose cell for that field is blank, zero or an empty multilingual string. The entry point first
 * reads the focused field and the current row. It rejects basedata-prop fields, the sequence
 * column and empty source values. It then merges the given field list with field keys supplied by
 * plugins of an extension point. Each target row is handled by field kind: listed fields are set
 * directly, location fields only when the row's warehouse holds that location, warehouse fields
 * only when the entry organization owns the warehouse, and owner or keeper fields only when the
 * row's type equals the source row's type; any other field stops the loop with a tip.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataPropEdit;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.scmc.im.extpoint.IInvBatchFillExpand;

/**
 * 单据批量填充
 */
public class FillBatchHelper {

    /** 需要填充的字段 */
    private static final String[] needFillFields = new String[]{"taxrateid", "deliveryway", "receiveaddress",
        "deliveryaddress", "inorg", "outorg",
        "inproject", "project",
        "invstatus", "invtype", "ownertype", "keepertype", "outinvstatus", "outinvtype", "outownertype",
        "transitownertype"};

    /**
     * 根据当前选中字段进行批量填充
     * 
     * @param view
     */
    public static void batchFill(IFormView view) {

        // Fills the "billentry" entry using the static list of sixteen fields, which
        // plugin-supplied keys can still extend.
        batchFill(view, "billentry", needFillFields);
    }

    /**
     * 根据当前选中字段进行批量填充
     * 
     * @param view
     * @param entryName
     * @param needFillFields 需要填充的字段
     */
    public static void batchFill(IFormView view, String entryName, String[] needFillFields) {

        IDataModel model = view.getModel();
        // 获取当前行
        int currentRow = model.getEntryCurrentRowIndex(entryName);
        // 获取当前列
        EntryGrid entryGrid = (EntryGrid)view.getControl(entryName);
        // The grid's focus field key is the column being filled; the same key is used to find its
        // control and to read and write the model.
        String selKey = entryGrid.getEntryState().getFocusField();
        entryGrid.getEntryState().get(selKey);
        
        Control control = view.getControl(selKey);
        // A basedata property control is refused before the row and value checks, so the user sees
        // this tip even when no row is selected.
        if (control instanceof BasedataPropEdit) {
            view.showTipNotification(ResManager.loadKDString("选中的字段不支持批量填充。", "FillBatchHelper_3", "scmc-im-business"));
            return;
        }
        // A row index of -1 means no row is selected; an empty key, the key "0" or the sequence
        // column also count as no usable cell.
        if (currentRow == -1 || CommonUtils.isNull(selKey) || ("0".equals(selKey))
            // 序号
            || "seq".equals(selKey)) {
            view.showTipNotification(ResManager.loadKDString("请选择单元格。", "FillBatchHelper_0", "scmc-im-business"));
            return;
        }

        // A set collapses keys that several plugins return twice; the merged list later only needs
        // to answer contains.
        Set<String> extField = new HashSet<>(16);
        
        // call extension point to get more fields which need to fill.
        PluginProxy<IInvBatchFillExpand> batchPluginProxy =
            PluginProxy.create(IInvBatchFillExpand.class, "SCMC_IM_INV_FILLBATCH");
        List<IInvBatchFillExpand> plugins = batchPluginProxy.getPlugins();
        for (IInvBatchFillExpand iPlugin : plugins) {
            // Each plugin is asked with the bill's entity type name; a null or empty answer adds
            // nothing.
            List<String> fieldKey = iPlugin.getFieldKey(model.getDataEntity().getDataEntityType().getName());
            if(fieldKey != null && !fieldKey.isEmpty()){
                extField.addAll(fieldKey);
            }
        }
        // The source value comes from the current row; null or blank multilingual text aborts
        // before any row changes.
        Object selValue = model.getValue(selKey, currentRow);
        if (CommonUtils.isNull(selValue) || (selValue instanceof ILocaleString && StringUtils.isBlank(selValue.toString()))) {
            view.showTipNotification(ResManager.loadKDString("请正确选择值填充。", "FillBatchHelper_1", "scmc-im-business"));
            return;
        }

        //获取分录行数
        int rowCount = model.getEntryRowCount(entryName);
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before addAll; without
        // the copy addAll would throw UnsupportedOperationException.
        List<String> needFillFieldList = new ArrayList<>(Arrays.asList(needFillFields));
        needFillFieldList.addAll(extField);
        
        //从当前行数的下一行开始循环填充
        for (int i = currentRow + 1; i < rowCount; i++) {
            // Only rows below the current row are visited; for example, current row 2 of 5 rows
            // visits rows 3 and 4, and rows above are never changed.
            Object object = model.getValue(selKey, i);
            // A row is a target when StringUtils.isBlank accepts its value, a BigDecimal compares
            // equal to zero (so 0.00 also qualifies), an Integer is 0, or a multilingual string
            // has blank text; rows that already hold a value are kept.
            boolean isFill = StringUtils.isBlank(object)
                || (object instanceof BigDecimal && ((BigDecimal)object).compareTo(BigDecimal.ZERO) == 0)
                || (object instanceof Integer && "0".equals(String.valueOf(object)))
                // 多语言字符串为空
                || object instanceof ILocaleString && StringUtils.isBlank(object.toString());
            if (isFill) {
                DynamicObject warehouse = null;
                // Listed and plugin fields are copied with no further check, and because this test
                // runs first, a listed key never reaches the special branches below.
                if (needFillFieldList.contains(selKey)) {
                    model.setValue(selKey, selValue, i);
                } else if ("location" .equals(selKey)) {
                    // 处理库位(库存)
                    warehouse = (DynamicObject)model.getValue("warehouse", i);
                    // The stock location must belong to the row's own "warehouse"; a row without a
                    // warehouse is skipped.
                    fillLocationCell(view, entryName, warehouse, selValue, i, selKey);
                } else if ("location1" .equals(selKey)) {
                    // 处理(转换后)库位（移库）
                    warehouse = (DynamicObject)model.getValue("warehouse1", i);
                    fillLocationCell(view, entryName, warehouse, selValue, i, selKey);
                } else if ("inlocation" .equals(selKey)) {
                    // 处理(转入)库位（移库）
                    warehouse = (DynamicObject)model.getValue("inwarehouse", i);
                    fillLocationCell(view, entryName, warehouse, selValue, i, selKey);
                } else if ("outlocation" .equals(selKey)) {
                    // 处理(转出)库位（移库）
                    // 转出仓库字段：im_locationtransfer 为 warehouse，其余单据为 outwarehouse
                    if ("im_locationtransfer".equals(view.getEntityId())) {
                        // For location transfer bills the source warehouse lives in "warehouse",
                        // for all other bills in "outwarehouse".
                        warehouse = (DynamicObject)model.getValue("warehouse", i);
                    } else {
                        warehouse = (DynamicObject)model.getValue("outwarehouse", i);
                    }

                    fillLocationCell(view, entryName, warehouse, selValue, i, selKey);
                } else if (selKey.contains("warehouse")) {
                    // 处理仓库（单据）
                    fillWarehouseCell(view, selKey, selValue, i);
                } else if ("owner".equals(selKey)) {
                    // 货主
                    boolean needFill = isNeedFillByType(model, "ownertype", i, currentRow);
                    // The owner is copied only when both rows hold the same non-null owner type,
                    // so an owner is never paired with a different owner type.
                    if (needFill) {
                        model.setValue(selKey, selValue, i);
                    }
                } else if ("keeper".equals(selKey)) {
                    // 保管者
                    boolean needFill = isNeedFillByType(model, "keepertype", i, currentRow);
                    if (needFill) {
                        model.setValue(selKey, selValue, i);
                    }
                } else if ("outowner".equals(selKey)) {
                    // （转出）货主
                    boolean needFill = isNeedFillByType(model, "outownertype", i, currentRow);
                    if (needFill) {
                        model.setValue(selKey, selValue, i);
                    }
                } else if ("outkeeper".equals(selKey)) {
                    // （转出）保管者
                    boolean needFill = isNeedFillByType(model, "outkeepertype", i, currentRow);
                    if (needFill) {
                        model.setValue(selKey, selValue, i);
                    }
                } else if ("transitowner".equals(selKey)) {
                    // 在途货主
                    boolean needFill = isNeedFillByOwner(model, "transitownertype", i, currentRow);
                    // The transit owner uses the same rule on "transitownertype"; a null type on
                    // either row skips the row.
                    if (needFill) {
                        model.setValue(selKey, selValue, i);
                    }
                } else {
                    // Any other field ends the whole fill with a tip naming the field, and rows
                    // already filled keep their new values; the tip only appears once an empty row
                    // is reached.
                    String name = model.getProperty(selKey).getDisplayName().getLocaleValue();
                    view.showTipNotification(String.format(
                        ResManager.loadKDString("%s不支持批量填充。", "FillBatchHelper_2", "scmc-im-business"), name));
                    return;
                }
            }
        }
    }

    /**
     * 货主类型是否相同（货主类型为空时认为不相同）
     * @param model
     * @param ownerTypeField 货主类型对应字段
     * @param rowIndex 填充行
     * @param curRow 当前行
     * @return
     */
	private static boolean isNeedFillByOwner(IDataModel model, String ownerTypeField, int rowIndex, int curRow) {
        // Returns false when either row's owner type is null, otherwise compares the two with
        // equals.
        Object curRowOwnerType = model.getValue(ownerTypeField, curRow);
		Object ownerType = model.getValue(ownerTypeField, rowIndex);
		if (curRowOwnerType == null || ownerType == null) {
			return false;
		}
        if (curRowOwnerType.equals(ownerType)) {
            return true;
        }
        return false;
	}

	/**
	 * 是否需要填充-根据字段类型是否一样判断
	 * @param model
	 * @param field 字段类型
	 * @param rowIndex 填充行
	 * @param curRow 当前行
	 * @return
	 */
    private static boolean isNeedFillByType(IDataModel model, String field, int rowIndex, int curRow) {
        // Same rule as isNeedFillByOwner: false on a null type in either row, true only when the
        // two values are equal.
        boolean isNeedFill = false;
        Object type = model.getValue(field, rowIndex);
        Object curRowType = model.getValue(field, curRow);
        if(type == null || curRowType == null) {
            return isNeedFill;
        }
        if(type.equals(curRowType)) {
            isNeedFill = true;
            return isNeedFill;
        }
        return isNeedFill;
    }

    /**
     * 处理单据仓库
     *
     * @param view
     * @param selKey
     * @param selValue
     * @param i
     */
    private static void fillWarehouseCell(IFormView view, String selKey, Object selValue, int i) {

        IDataModel model = view.getModel();
        String formId = model.getDataEntityType().getName();
        // Only two transfer bill types yield an entry organization; for every other bill, or when
        // no organization is found, the warehouse is set without a check.
        DynamicObject org = entryOrgDeal(view, selKey, i, model, formId);
        if (null == org) {
            model.setValue(selKey, selValue, i);
            return;
        }
        // The warehouse id must be among all warehouse ids of the entry organization; otherwise
        // the row is left unchanged and no tip is shown.
        Long whPk = (Long)((DynamicObject)selValue).getPkValue();
        Long[] ids = WarehouseHelper.getAllWarehouseIDs((Long)org.getPkValue());
        HashSet<Long> idSet = new HashSet<>(Arrays.asList(ids));

        if (idSet.contains(whPk)) {
            model.setValue(selKey, selValue, i);
        }
    }

    /**
     * Returns the entry-level organization for im_transapply and im_transdirbill only:
     * "inwarehouse" maps to "inorg", and "warehouse" maps to "outorg" or, on im_transdirbill, to
     * "org". Each is taken only if that field exists on "billentry"; all other cases return null.
     */
    private static DynamicObject entryOrgDeal(IFormView view, String selKey, int i, IDataModel model, String formId) {

        DynamicObject org = null;
        // 填充单据仓库时，取当前分录的组织（不是头部）
        if ("im_transapply" .equals(formId) || "im_transdirbill" .equals(formId)) {
            if ("inwarehouse".equals(selKey)
                && MetaDataHelper.isExistField(view.getModel().getDataEntityType(), "billentry", "inorg")) {
                org = (DynamicObject)model.getValue("inorg", i);
            }
            // 转出仓库，取转出组织
            String orgField = "outorg";
            if ("im_transdirbill" .equals(formId)) {
                // im_transdirbill 的转出组织字段为 org
                orgField = "org";
            }
            if ("warehouse".equals(selKey) && MetaDataHelper.isExistField(view.getModel().getDataEntityType(), "billentry", orgField)) {
                org = (DynamicObject)model.getValue(orgField, i);
            }

        }
        return org;
    }

    /**
     * 处理库位(库存、移库)
     * 
     * @param view
     * @param entryName
     * @param warehouse
     * @param value
     * @param index
     * @param selKey 库位字段
     */
    private static void fillLocationCell(IFormView view, String entryName, DynamicObject warehouse, Object value,
        int index, String selKey) {

        // With no warehouse on the row the location cannot be validated, so the row is skipped.
        if (CommonUtils.isNull(warehouse)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)view.getControl(entryName);
        // Each row of the warehouse's "entryentity" carries one location; the value is written
        // only when its primary key matches the selected location.
        DynamicObjectCollection lotsCol = warehouse.getDynamicObjectCollection("entryentity");
        Object locationId = ((DynamicObject)value).getPkValue();
        for (DynamicObject lots : lotsCol) {
            DynamicObject location = lots.getDynamicObject("location");
            if (!locationId.equals(location.getPkValue())) {
                continue;
            }
            // 库位转移，批量填充校验转入库位与转出库位
            if (view.getModel().getDataEntityType().getName().equals("im_locationtransfer")) {
                // For location transfer bills the target location is refused when it equals the
                // row's "outlocation", so inbound and outbound locations never become the same.
                DynamicObject outLocation = (DynamicObject)view.getModel().getValue("outlocation", index);
                if (null != outLocation && outLocation.getPkValue().equals(locationId)) {
                    return;
                }
            }
            view.getModel().setValue(selKey, value, index);
            // The first matching location is enough; the loop stops after one write.
            break;
        }
    }
}
