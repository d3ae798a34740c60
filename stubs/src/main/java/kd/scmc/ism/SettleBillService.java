// Stand-in of the inter-org settlement service that the host dispatches to, not the project's code:
// see README, "stubs/".
package kd.scmc.ism;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SettleBillService {
    /** Form id to bill ids in; message to the ids of the bills whose settlestatus is not "C" out. */
    public static Map<String, Set<Long>> validateSettle(Map<String, Set<Long>> billIds) {
        Set<Long> unsettled = new HashSet<>();
        billIds.forEach((formId, ids) -> {
            for (DynamicObject bill : BusinessDataServiceHelper.load(formId, "settlestatus",
                new QFilter("id", "in", ids).toArray())) {
                if (!"C".equals(bill.getString("settlestatus"))) {
                    unsettled.add(bill.getLong("id"));
                }
            }
        });
        Map<String, Set<Long>> result = new HashMap<>();
        if (!unsettled.isEmpty()) {
            result.put(ResManager.loadKDString("单据未完成组织间结算。", "SettleBillService_0", "scmc-ism"), unsettled);
        }
        return result;
    }
}
