// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    /**
     * {"quoteType", "exchangeRate"} of the latest saved bd_exrate (exratetable, fromcurrency,
     * tocurrency, effectdate, expirydate, quotetype, exchangerate) in force on the date; the same
     * currency gives 1; nothing found gives an empty map.
     */
    public static Map<String, Object> getExchangeRateMap(Long fromCurrencyId, Long toCurrencyId, Long exrateTableId,
        Date date) {
        Map<String, Object> result = new HashMap<>();
        if (fromCurrencyId.equals(toCurrencyId)) {
            result.put("quoteType", Boolean.FALSE);
            result.put("exchangeRate", BigDecimal.ONE);
            return result;
        }
        QFilter filter = new QFilter("exratetable", "=", exrateTableId).and("fromcurrency", "=", fromCurrencyId)
            .and("tocurrency", "=", toCurrencyId);
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate", "", filter.toArray())) {
            Date expiry = rate.getDate("expirydate");
            if (!rate.getDate("effectdate").after(date) && (expiry == null || !expiry.before(date))) {
                result.put("quoteType", rate.getBoolean("quotetype"));
                result.put("exchangeRate", rate.getBigDecimal("exchangerate"));
            }
        }
        return result;
    }
}
