/*
 * Splits each row's qty × priceandtax into amount and tax by the row's tax rate, rounded to the
 * settlement currency's precisions. It then converts both totals into local amounts with the
 * head's exchange rate.
 */
package kd.scmc.im.business.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推后按含税单价重算价税，金额按结算币别精度，本位币金额按汇率折算
 */
public class TaxAlgorithmForBotp extends SimpleAlgorithmForBotp {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public TaxAlgorithmForBotp(DynamicObject bill) {
        super(bill, "settlecurrency");
    }

    @Override
    public void reCalFields() {
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        // A missing or zero rate is treated as 1, so local amounts then equal the settlement ones
        // and the indirect division never divides by zero.
        exchangeRate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        // 报价方式为 1 时本位币金额 = 金额 / 汇率
        boolean indirect = "1".equals(bill.getString("quotation"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal qty = entry.getBigDecimal("qty");
            BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
            if (qty == null || priceAndTax == null) {
                continue;
            }
            BigDecimal taxRate = entry.getBigDecimal("taxrate");
            // Worked: qty 10, priceandtax 11.3 and taxrate 13 give rate 1.13, amountandtax 113.00,
            // amount 100.00, taxamount 13.00 and price 10.0000 at priceprecision 4; a direct rate
            // of 7.1 gives curamountandtax 802.30.
            BigDecimal rate = BigDecimal.ONE
                .add(taxRate == null ? BigDecimal.ZERO : taxRate.divide(HUNDRED, 10, RoundingMode.HALF_UP));
            BigDecimal amountAndTax = round(qty.multiply(priceAndTax), "amtprecision");
            BigDecimal amount = round(amountAndTax.divide(rate, 10, RoundingMode.HALF_UP), "amtprecision");
            entry.set("amountandtax", amountAndTax);
            entry.set("amount", amount);
            // The tax is the difference of two values that are already rounded, so amount +
            // taxamount always equals amountandtax exactly.
            entry.set("taxamount", amountAndTax.subtract(amount));
            entry.set("price", round(priceAndTax.divide(rate, 10, RoundingMode.HALF_UP), "priceprecision"));
            // Local amounts are rounded with the settlement currency's amtprecision as well.
            entry.set("curamountandtax", round(toLocal(amountAndTax, exchangeRate, indirect), "amtprecision"));
            entry.set("curamount", round(toLocal(amount, exchangeRate, indirect), "amtprecision"));
        }
    }

    private static BigDecimal toLocal(BigDecimal value, BigDecimal exchangeRate, boolean indirect) {
        return indirect ? value.divide(exchangeRate, 10, RoundingMode.HALF_UP) : value.multiply(exchangeRate);
    }
}
