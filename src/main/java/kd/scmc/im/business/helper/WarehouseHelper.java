/*
 * Reads warehouse setup rows to give start dates per org and warehouse pair, and the warehouse ids
 * set up for one org.
 */
package kd.scmc.im.business.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库初始化设置
 */
public class WarehouseHelper {

    /**
     * "组织id,仓库id" -> 仓库启用日期，只含有初始化设置的组织仓库
     */
    public static Map<String, Date> getOrgWarehouseSetupTime(Map<Long, Set<Long>> orgWarehouseMap) {
        Map<String, Date> setupTimeMap = new HashMap<>(16);
        QFilter setupFilter = null;
        for (Map.Entry<Long, Set<Long>> orgWarehouses : orgWarehouseMap.entrySet()) {
            // Each org contributes (org = id AND warehouse in its set), and the conditions are
            // joined with OR so one query covers all orgs; an empty input map returns an empty
            // result without querying.
            QFilter orgFilter = new QFilter("org", "=", orgWarehouses.getKey())
                .and("warehouse", "in", orgWarehouses.getValue());
            setupFilter = setupFilter == null ? orgFilter : setupFilter.or(orgFilter);
        }
        if (setupFilter == null) {
            return setupTimeMap;
        }
        for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup", "org,warehouse,startdate",
            setupFilter.toArray())) {
            // Keys join the ids' string forms, so org 1 and warehouse 5 give "1,5"; when a pair
            // has several setups the last one read wins.
            setupTimeMap.put(setup.getString("org") + "," + setup.getString("warehouse"), setup.getDate("startdate"));
        }
        return setupTimeMap;
    }

    /**
     * 组织所有初始化设置中的仓库id
     */
    public static Long[] getAllWarehouseIDs(Long orgId) {
        // Gives one id per setup row, so the array is empty when the org has none.
        return QueryServiceHelper.query("im_warehousesetup", "warehouse", new QFilter("org", "=", orgId).toArray())
            .stream().map(setup -> setup.getLong("warehouse")).toArray(Long[]::new);
    }
}
