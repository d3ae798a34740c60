// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.servicehelper;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.scmc.ism.SettleBillService;

public class DispatchServiceHelper {
    /** Serves scmc/ism/SettleBillService/validateSettle; any other service is refused. */
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method,
        Object... params) {
        if (!"scmc/ism/SettleBillService/validateSettle".equals(String.join("/", cloud, app, service, method))) {
            throw new KDBizException("No such service: " + String.join("/", cloud, app, service, method));
        }
        return SettleBillService.validateSettle((Map<String, Set<Long>>)params[0]);
    }
}
