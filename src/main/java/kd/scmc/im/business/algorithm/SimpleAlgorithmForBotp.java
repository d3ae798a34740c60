/*
 * Recalculates each billentry row's amount as qty × price after a push-down, rounded to a
 * precision read from a currency on the bill head. The currency field is fixed at construction,
 * and the tax subclass reuses round with its own field.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推后重算金额：金额 = 数量 × 单价
 */
public class SimpleAlgorithmForBotp {

    protected final DynamicObject bill;

    private final String currencyField;

    public SimpleAlgorithmForBotp(DynamicObject bill) {
        this(bill, "currency");
    }

    /**
     * @param currencyField 决定金额精度的币别字段
     */
    public SimpleAlgorithmForBotp(DynamicObject bill, String currencyField) {
        this.bill = bill;
        this.currencyField = currencyField;
    }

    /**
     * Rows missing qty or price are left as they are; for example 3 × 1.005 = 3.015 becomes 3.02
     * with amtprecision 2.
     */
    public void reCalFields() {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = entry.getBigDecimal("qty");
            BigDecimal price = entry.getBigDecimal("price");
            if (qty != null && price != null) {
                entry.set("amount", round(qty.multiply(price), "amtprecision"));
            }
        }
    }

    /**
     * 按币别精度四舍五入，币别或精度未设置时保留两位
     */
    protected BigDecimal round(BigDecimal value, String precisionField) {
        // A precision stored on the currency must be a Number; its int value becomes the scale,
        // and HALF_UP rounds ties away from zero.
        DynamicObject currency = bill.getDynamicObject(currencyField);
        Object precision = currency == null ? null : currency.get(precisionField);
        return value.setScale(precision == null ? 2 : ((Number)precision).intValue(), RoundingMode.HALF_UP);
    }
}
