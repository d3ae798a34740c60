/*
 * Recomputes a row's auxiliary quantity qty2nd from its base quantity and a unit conversion. The
 * rate is cached as a plain string in a map the caller owns and passes for each row. Conversions
 * come from bd_measureunitconv, where one tied to the row's material is preferred over one without
 * a material.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存单据计算
 */
public class InvBillCalcHelper {

    /**
     * 按基本数量重算辅助数量。换算率按"物料id,辅助单位id,基本单位id"缓存在 cacheMap 中；没有换算关系时辅助数量不变。
     */
    public static void entryAuxptyQtyCalc(DynamicObject entry, String formId, Map<String, String> cacheMap) {
        DynamicObject unit2nd = entry.getDynamicObject("unit2nd");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        DynamicObject material = materialInvInfo == null ? null : materialInvInfo.getDynamicObject("masterid");
        // A missing auxiliary unit, base unit, base quantity or material leaves qty2nd unchanged.
        if (unit2nd == null || baseUnit == null || baseQty == null || material == null) {
            return;
        }
        if (unit2nd.getPkValue().equals(baseUnit.getPkValue())) {
            entry.set("qty2nd", baseQty);
            return;
        }
        // Worked: with 1 box = 12/1 pcs the rate is 12.0000000000, so baseqty 24 gives qty2nd 2.00
        // at box precision 2; a failed lookup is not cached and is queried again for the next row.
        String key = material.getPkValue() + "," + unit2nd.getPkValue() + "," + baseUnit.getPkValue();
        String rate = cacheMap.get(key);
        if (rate == null) {
            rate = getConvertRate(material.getPkValue(), unit2nd.getPkValue(), baseUnit.getPkValue());
            if (rate == null) {
                return;
            }
            cacheMap.put(key, rate);
        }
        entry.set("qty2nd", baseQty.divide(new BigDecimal(rate), unit2nd.getInt("precision"), RoundingMode.HALF_UP));
    }

    /**
     * 1 辅助单位 = 分子/分母 基本单位；物料的换算优先，其次不分物料的换算
     */
    private static String getConvertRate(Object materialId, Object unit2ndId, Object baseUnitId) {
        QFilter unitFilter = new QFilter("srcunit", "=", unit2ndId).and("desunit", "=", baseUnitId);
        String rate = null;
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv",
            "material,numerator,denominator", unitFilter.toArray())) {
            Object convMaterialId = conv.get("material_id");
            // A material-specific row always overwrites, while a material-less row is taken only
            // while no rate is set, so the material's conversion wins in any order; a zero
            // denominator makes divide throw.
            if (convMaterialId == null && rate == null || materialId.equals(convMaterialId)) {
                rate = conv.getBigDecimal("numerator")
                    .divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).toPlainString();
            }
        }
        return rate;
    }
}
