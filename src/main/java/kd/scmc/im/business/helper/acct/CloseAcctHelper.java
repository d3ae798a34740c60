/*
 * Supports closing inventory per org-warehouse pair. It locks pairs, checks requested close dates
 * against existing close records, warehouse setup times and the current month, and finds bills
 * inside each pair's close window that block closing: unaudited bills, bills the ism settle
 * service reports as unsettled, and logistics bills awaiting payables. Most maps are keyed by the
 * string "orgId,warehouseId". The bill checks take successRows from checkCloseDate and add
 * blocking rows to a shared failRows list. updateCloseRecord then drops those rows, reactivates
 * records for unchanged dates and prepares new ones, and updateBalEndate runs the balance date
 * update with the close dates.
 */
package kd.scmc.im.business.helper.acct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.scmc.im.consts.CloseAccountConst;
import kd.scmc.im.consts.InvBalanceConst;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;

/**
 * 关账帮助类
 */
public class CloseAcctHelper {

  /**
   * Used only by getCloseDateMap(QFilter), which logs a failed query here before rethrowing it.
   */
  private static final Log log = LogFactory.getLog(CloseAcctHelper.class);

  /**
   * Field path of the business type domain; getUnSettleBillFilter accepts it as an alternative to
   * the non-virtual test.
   */
  private static final String BIZ_DOMAIN = "biztype.domain";
  /**
   * Value compared with isvirtualbill; bills with this value count as physical bills in the
   * unsettled check.
   */
  private static final String NOT_VIRTUAL_BILL = "0";
  /**
   * Entry field path of the quantity not yet verified; the logistics payable filter keeps bills
   * where it is not zero.
   */
  private static final String UNVERIFYBASEQTY = "billentry.unverifybaseqty";
  /**
   * Value compared with hasapbusbill in the logistics payable filter.
   */
  private static final String HASNOTAPBUSBILL = "0";
  /**
   * Status the code's own comments call audited; both the unsettled filter and the logistics
   * payable filter require it.
   */
  private static final String BILL_STATUS_AUDIT = "C";

  /**
   * 判断关账单是否允许操作
   *
   * @param dataEntity 单据实体集合
   * @param selectRows 选中的行
   * @param locks 记录关账单锁的集合
   * @return Map<Boolean, String> 是否可操作，不可操作的提示信息
   */
  public static Map<Boolean, String> isAllowOp(DynamicObjectCollection dataEntity, int[] selectRows,
      List<DLock> locks) {
    // Tries a non-blocking distributed lock per selected row, keyed by org and warehouse pk; org
    // 100 and warehouse 200 give "scm/im/im_closeaccount/100,200". Each acquired lock is appended
    // to locks and stays there even when a later row fails, so the caller must release all of
    // them. The result map holds one entry: true with an empty message, or false with one message
    // per busy pair. Rows missing org or warehouse are skipped; they neither lock nor fail.
    boolean allowOp = true;
    Map<Boolean, String> checkMap = new HashMap<>();
    StringBuilder checkMsg = new StringBuilder();
    for (int i = 0; i < selectRows.length; i++) {
      DynamicObject org = dataEntity.get(selectRows[i]).getDynamicObject("org");
      DynamicObject warehouse =
          dataEntity.get(selectRows[i]).getDynamicObject("warehouse");
      if (org != null && warehouse != null) {
        StringBuilder closeDateKey = new StringBuilder();
        closeDateKey.append(org.getPkValue());
        closeDateKey.append(",");
        closeDateKey.append(warehouse.getPkValue());
        DLock lock = DLock
            .create(String.format("scm/im/%s/%s", "im_closeaccount", closeDateKey))
            .fastMode();
        // tryLock returns at once; false means another operation already holds the same
        // org-warehouse pair.
        if (lock.tryLock()) {
          locks.add(lock);
        } else {
          allowOp = false;
          String orgName = org.getLocaleString("name").getLocaleValue();
          String warehouseName = warehouse.getLocaleString("name").getLocaleValue();
          checkMsg.append(String.format(CloseAccountConst.getLOCKMSGFORMAT(), orgName, warehouseName));
        }
      }
    }
    checkMap.put(allowOp, checkMsg.toString());
    return checkMap;
  }

  /**
   * <pre>
   * 批量取单据上的关账日期。
   * </pre>
   *
   * @param dataEntity
   * @param selectRows
   * @param containDeletef
   * @return Map 组织仓库对应的关账日期
   */
  public static Map<String, DynamicObject> batchGetCloseDateMap(DynamicObjectCollection dataEntity,
      List<Integer> selectRows, boolean containDeletef) {
    // Builds one OR filter covering the org-warehouse pair of every listed row, then returns the
    // latest record per pair keyed "orgId,warehouseId". An empty list, or rows that all lack org
    // or warehouse, leave closef null, and getCloseDateMap answers that with an empty map without
    // querying.
    Map<String, DynamicObject> result = new HashMap<String, DynamicObject>(16);
    if (selectRows.isEmpty()) {
      return result;
    }
    QFilter closef = null;
    for (Integer item : selectRows) {
      // With includeDate false, formId null and an empty prefix, each row adds "org = row org AND
      // warehouse = row warehouse" to the OR chain.
      closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, false, false, "", null);
    }
    // A true containDeletef excludes records whose isdelete is true. False keeps them, so
    // checkCloseDate also sees records marked deleted.
    if (containDeletef && closef != null) {
      closef = closef.and(new QFilter("isdelete", "<>", true));
    }
    return getCloseDateMap(closef);
  }

  /**
   * <pre>
   * 根据查询条件，去查询关账日期的实际记录。
   * </pre>
   *
   * @param closeFilter
   * @return Map 组织仓库对应的关账日期
   */
  public static Map<String, DynamicObject> getCloseDateMap(QFilter closeFilter) {
    // Queries close records matching the filter, groups them by org, warehouse and both names, and
    // keeps the maximum closedate and the maximum id per group; each maximum is computed for its
    // own column. Each group becomes a detached im_closeaccountrecord holding id, closedate and
    // stub org and warehouse objects with only id and name, keyed "orgId,warehouseId". A null
    // filter returns an empty map without querying.
    Map<String, DynamicObject> closeDateMap = new HashMap<String, DynamicObject>(16);
    if (closeFilter == null) {
      return closeDateMap;
    }

    DataSet closeRecord = null;
    try {
      String org = "org";
      String warehouse = "warehouse";
      String name = "name";
      String orgName = org + "." + name;
      String warehouseName = warehouse + "." + name;
      List<String> properties = Arrays.asList("id", org, warehouse, orgName, warehouseName,
          "closedate");
      String selectProperties = StringUtils.join(properties.toArray(), ",");
      // The names are grouping columns so the aggregated row can still supply them to the stub org
      // and warehouse objects.
      closeRecord = QueryServiceHelper.queryDataSet("im_closeaccountrecord",
          "im_closeaccountrecord", selectProperties, closeFilter.toArray(),
          "closedate")
          .groupBy(new String[] {org, warehouse, orgName, warehouseName}).max("closedate")
          .max("id").finish();
      closeRecord.forEach(row -> {
        String key = row.getString(org) + "," + row.getString(warehouse);
        DynamicObject item =
            new DynamicObject(MetadataServiceHelper.getDataEntityType("im_closeaccountrecord"));
        item.set("id", row.getLong("id"));
        item.set("closedate", row.getDate("closedate"));
        DynamicObject orgdyc =
            getDynamicObject("bos_org", row.getString(orgName), row.getLong(org));
        item.set(org, orgdyc);
        DynamicObject warehouseDyc = getDynamicObject("bd_warehouse",
            row.getString(warehouseName), row.getLong(warehouse));
        item.set(warehouse, warehouseDyc);
        closeDateMap.put(key, item);
      });
    } catch (Throwable e) {
      // Any failure is logged and rethrown; the finally block closes the DataSet either way.
      log.warn("getCloseDateMap failed", e);
      throw e;
    } finally {
      if (closeRecord != null) {
        closeRecord.close();
      }
    }
    return closeDateMap;
  }

  /**
   * <pre>
   * 根据关账组织-仓库对象集合数组，去查询关账日期的实际记录。
   * </pre>
   *
   * @param orgWarehouses
   * @return Map 组织仓库对应的关账日期
   */
  public static Map<String, DynamicObject> getCloseDateMap(DynamicObject[] orgWarehouses) {
    // Restricts to records not marked deleted and to the pairs named by orgWarehouses; entries
    // missing org or warehouse contribute no pair.
    QFilter closeFilter = new QFilter("isdelete", "<>", true);
    closeFilter = closeFilter.and(buildCloseFilter(orgWarehouses));
    return getCloseDateMap(closeFilter);
  }

  /**
   * <pre>
   * 根据关账组织-仓库对象集合数组，去查询关账日期的实际记录。
   * </pre>
   *
   * @param orgWarehouseMap
   * @return Map 组织仓库对应的关账日期
   */
  public static Map<String, DynamicObject> getCloseDateMap(HashMap<Long, Set<Long>> orgWarehouseMap) {
    // The pair filter holds "warehouse.id in set AND org.id = key" per org, ORed across orgs. An
    // empty map gives a null filter and so an empty result, and the isdelete condition is then not
    // added.
    QFilter closeFilter = buildOrgWarehousesFilter(orgWarehouseMap);
    if (closeFilter != null) {
      closeFilter.and(new QFilter("isdelete", "<>", true));
    }
    return getCloseDateMap(closeFilter);
  }

  /**
   * <pre>
   * 根据关账组织-仓库对象集合数组，去查询关账日期的实际记录。
   * </pre>
   *
   * @param orgWarehouseMap
   * @return Map 组织仓库对应的关账日期
   */
  public static Map<String, DynamicObject> getAllCloseDateMap(Map<Long, Set<Long>> orgWarehouseMap) {
    // Same pair filter as the overload above but with no isdelete condition, so records marked
    // deleted take part. An empty map returns an empty result.
    QFilter closef = buildOrgWarehousesFilter(orgWarehouseMap);
    return getCloseDateMap(closef);
  }

  /**
   * <pre>
   * 根据查询条件，去查询关账日期的实际记录。
   * </pre>
   *
   * @param closef
   * @return Map 组织仓库对应的关账日期
   */
  public static Map<String, List<Date>> getCloseDateGroups(QFilter closef) {
    // Unlike getCloseDateMap, this keeps every matching record. Each "orgId,warehouseId" key
    // collects all of its close dates in the order of the load, which is sorted by closedate. A
    // null filter returns an empty map. Every loaded record must have org and warehouse set,
    // because their pk values are read directly.
    Map<String, List<Date>> closeDateMap = new HashMap<String, List<Date>>();
    if (closef == null) {
      return closeDateMap;
    }
    String selects = "org,warehouse,closedate";
    DynamicObject[] closeDateDycs = BusinessDataServiceHelper.load("im_closeaccountrecord",
        selects, new QFilter[] {closef}, "closedate");
    // 取仓库组织对关账锁定日期的记录
    for (DynamicObject dateDyc : closeDateDycs) {
      DynamicObject orgDyc = dateDyc.getDynamicObject("org");
      DynamicObject warehouseDyc = dateDyc.getDynamicObject("warehouse");

      String orgWarehouseKey = orgDyc.getPkValue() + "," + warehouseDyc.getPkValue();
      closeDateMap.computeIfAbsent(orgWarehouseKey, k -> new ArrayList<>());
      closeDateMap.get(orgWarehouseKey).add(dateDyc.getDate("closedate"));
    }
    return closeDateMap;
  }

  /**
   * 校验所设置的关账日期是否有效
   *
   * @param dataEntity 关账单据实体
   * @param selectRows 所选行数组
   * @param successRows 校验成功的行
   * @param dateEqualLastDateRows 关账日期等于最后关账日期的行
   * @return 校验失败的行及提示信息
   */
  public static Map<Integer, String> checkCloseDate(DynamicObjectCollection dataEntity, int[] selectRows,
      List<Integer> successRows, List<Integer> dateEqualLastDateRows) {
    // Checks each selected row in a fixed order and stops at the first failure: missing close
    // date, close date earlier than the latest recorded one, close date earlier than the warehouse
    // setup time. Passing rows go to successRows; those whose date equals the latest record also
    // go to dateEqualLastDateRows, which updateCloseRecord restores instead of creating. Failures
    // come back as row index to message. Rows missing org or warehouse are skipped and appear in
    // neither list nor the result.
    Map<Integer, String> execInfoMap = new HashMap<Integer, String>(16);
    List<Integer> rows = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
    // False keeps records marked deleted, so the latest date also covers records whose deletion
    // updateCloseRecordDyc can undo.
    Map<String, DynamicObject> closeDateMap = batchGetCloseDateMap(dataEntity, rows, false);
    // Setup times come back under the same "orgId,warehouseId" key built below.
    Map<String, Date> warehouseSetupTimeMap =
        WarehouseHelper.getOrgWarehouseSetupTime(getOrgWarehouseMap(dataEntity, selectRows));
    for (int i = 0; i < selectRows.length; i++) {
      DynamicObject org = dataEntity.get(selectRows[i]).getDynamicObject("org");
      DynamicObject warehouse =
          dataEntity.get(selectRows[i]).getDynamicObject("warehouse");
      if (org == null || warehouse == null) {
        continue;
      }
      Date closeDate = dataEntity.get(selectRows[i])
          .getDate("closedate");
      StringBuilder closeDateKey = new StringBuilder();
      closeDateKey.append(org.getPkValue());
      closeDateKey.append(",");
      closeDateKey.append(warehouse.getPkValue());
      DynamicObject record = closeDateMap.get(closeDateKey.toString());
      String orgName = org.getLocaleString("name").getLocaleValue();
      String warehouseName = warehouse.getLocaleString("name").getLocaleValue();
      // 校验关账日期是否为空
      if (closeDate == null) {
        execInfoMap.put(selectRows[i], String.format(
            ResManager.loadKDString("设置的关账日期不能为空", "CloseAcctHelper_0", "scmc-im-business"),
            orgName, warehouseName));
        continue;
      }
      // 校验关账日期是否不早于之前设置的关账日期,有记录并且关账日期不为空,才校验
      if (closeDate != null && !CommonUtils.isNull(record) && DateUtils.getDate(closeDate)
          .compareTo(DateUtils.getDate(record.getDate("closedate"))) < 0) {
        execInfoMap.put(selectRows[i], CloseAccountConst.getCLOSEDATEVALIDATEMSGFORMAT());
        continue;
      }
      // 校验所选关账日期是否大于等于仓库设置开始时间
      Date warehouseSetupDate = warehouseSetupTimeMap.get(closeDateKey.toString());
      // A pair with no setup time skips this check.
      if (closeDate != null && warehouseSetupDate != null
          && DateUtils.getDate(closeDate).compareTo(warehouseSetupDate) < 0) {
        execInfoMap
            .put(selectRows[i], CloseAccountConst.getCLOSEDATEVALIDATESTARTMSGFORMAT());
        continue;
      }
      // 进入这里，说明校验成功
      successRows.add(selectRows[i]);
      // 日期相等时加入到单独列表
      if (record != null
          && DateUtils.getDate(closeDate).compareTo(record.getDate("closedate")) == 0) {
        dateEqualLastDateRows.add(selectRows[i]);
      }
    }
    return execInfoMap;
  }

  /**
   * 校验所设置的关账日期是否有效:关账日期只能是本月之前的日期
   */
  public static String checkCloseDateMonth(DynamicObjectCollection dynamicObjectCollection,
      int[] selectRows) {
    // 取出表中数据
    StringBuilder execInfo = new StringBuilder();
    // Collects one message per selected row whose close date falls on or after the first day of
    // the current month, judged by new Date() at call time. An empty string means every row
    // passed. Rows without org, warehouse or a close date are never reported.
    for (int selectRow : selectRows) {
      DynamicObject dynamicObject = dynamicObjectCollection.get(selectRow);
      DynamicObject org = dynamicObject.getDynamicObject("org");
      DynamicObject wareHouse = dynamicObject.getDynamicObject("warehouse");
      if (org == null || wareHouse == null) {
        continue;
      }
      Date closeDate = dynamicObject.getDate("closedate");
      Date thisMonthFirstDay = DateUtils.getFirstDayOfMonthByDate(new Date());
      if (closeDate != null && !closeDate.before(thisMonthFirstDay)) {
        // Names are read with getString here, not through the locale lookups used in
        // checkCloseDate.
        String orgName = org.getString("name");
        String wareHouseName = wareHouse.getString("name");
        execInfo.append(
            String.format(CloseAccountConst.getCloseDateAfterThisMonth(), orgName, wareHouseName));
      }
    }
    return execInfo.toString();
  }

  /**
   * 校验所设置的关账日期是否当前最后关账日期
   *
   * @param dataEntity 关账单据实体
   * @param selectRows 所选行数组
   * @param successRows 校验成功的行
   * @param deleteIds 待删除的关账记录id
   */
  public static Map<Integer, String> checkLastCloseDate(DynamicObjectCollection dataEntity, int[] selectRows,
      List<Integer> successRows, List<Object> deleteIds) {
    // For each row, requires a latest record for its pair that is not marked deleted. The record's
    // pk goes to deleteIds and the row to successRows. A row whose pair has no such record gets
    // the message in the result map. Rows missing org or warehouse are skipped.
    Map<Integer, String> execInfoMap = new HashMap<Integer, String>(16);
    // True excludes records already marked deleted, so only active records can be collected for
    // deletion.
    Map<String, DynamicObject> lastCloseDateMap = batchGetCloseDateMap(dataEntity,
        Arrays.stream(selectRows).boxed().collect(Collectors.toList()), true);
    for (int item : selectRows) {
      DynamicObject org = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouse = dataEntity.get(item).getDynamicObject("warehouse");
      if (org == null || warehouse == null) {
        continue;
      }
      StringBuilder closeDateKey = new StringBuilder();
      closeDateKey.append(org.getPkValue());
      closeDateKey.append(",");
      closeDateKey.append(warehouse.getPkValue());
      // 校验是否存在已设置的关账日期
      if (CommonUtils.isNull(lastCloseDateMap.get(closeDateKey.toString()))) {
        execInfoMap.put(item, CloseAccountConst.getUNCLOSEDATEVALIDATEMSGFORMAT());
        continue;
      }

      successRows.add(item);
      deleteIds.add(lastCloseDateMap.get(closeDateKey.toString()).getPkValue());
    }
    return execInfoMap;
  }

  /**
   * 获取初始化的仓库及组织
   *
   * @param filter 附加过滤条件
   *
   * @return 仓库初始化设置
   */
  public static Map<Object, DynamicObject> getInitWarehouses(QFilter filter) {
    // Loads, through the cache, the warehouse setup records whose initstatus is "B", ANDed with
    // filter when one is given. The map is keyed by the records' pk, and only org and warehouse
    // are selected.
    QFilter initf = new QFilter("initstatus", "=", "B");
    String selectProperties = "org,warehouse";
    initf = filter == null ? initf : initf.and(filter);
    return BusinessDataServiceHelper.loadFromCache("im_warehousesetup", selectProperties,
        initf.toArray());
  }

  /**
   * 校验待审核单据
   *
   * @param dataEntity 所有数据行
   * @param successRows 按关账期间校验成功的行
   * @param failRows 校验失败的行
   * @param checkMap 校验配置单据状态
   */
  public static Map<String, DynamicObjectCollection> checkUnAuditBill(DynamicObjectCollection dataEntity,
      List<Integer> successRows, List<Integer> failRows, Map<String, Boolean> checkMap) {
    // Checks each form in the balance bill list that exists in bos_entityobject, so forms without
    // an entity are not queried. For each form it finds bills in a row's close window with the
    // statuses chosen by checkMap, and adds rows sharing a pair with any of them to failRows. The
    // result maps form id to its blocking bills. failRows can get the same row once per form;
    // updateCloseRecord removes by value, so the repeats do no harm.
    Map<String, DynamicObjectCollection> unAuditBillMap = new HashMap<>(16);
    List<String> closeAcctBillList = InvBalanceConst.getBalBillList();
    String NUMBER = "number";
    DynamicObjectCollection existBills = QueryServiceHelper.query("bos_entityobject", NUMBER,
        new QFilter(NUMBER, "in", closeAcctBillList).toArray());
    List<String> existBillList = new ArrayList<>(16);
    for (DynamicObject existBill : existBills) {
      existBillList.add(existBill.getString(NUMBER));
    }
    for (String formId : existBillList) {
      QFilter unAuditFilter = getUnAuditBillFilter(dataEntity, successRows, formId, checkMap);
      DynamicObjectCollection unAuditBills = getCheckFailedBills(formId, unAuditFilter);
      addFailRows(dataEntity, successRows, failRows, unAuditBillMap, formId, unAuditBills);
    }
    return unAuditBillMap;
  }

  /**
   * 校验物流应付关联单据
   *
   * @param dataEntity 所有数据行
   * @param successRows 按关账期间校验成功的行
   * @param failRows 校验失败的行
   * @param checkMap 校验配置单据状态
   */
  public static Map<String, DynamicObjectCollection> checkOmcToAPBill(DynamicObjectCollection dataEntity,
      List<Integer> successRows, List<Integer> failRows, Map<String, Boolean> checkMap) {
    // Runs only when the im_mdc_omcmplinbill entity exists and otherwise returns an empty map.
    // Bills matched by getOmcToApFilter block their pairs the same way as in checkUnAuditBill.
    Map<String, DynamicObjectCollection> omcToAPBillMap = new HashMap<>(16);
    String NUMBER = "number";
    DynamicObject omcBill = QueryServiceHelper.queryOne("bos_entityobject", NUMBER,
        new QFilter(NUMBER, "=", "im_mdc_omcmplinbill").toArray());
    if (omcBill == null) {
      return omcToAPBillMap;
    }
    QFilter omcToApFilter = getOmcToApFilter(dataEntity, successRows, checkMap);
    DynamicObjectCollection omcToApBills = getCheckFailedBills("im_mdc_omcmplinbill", omcToApFilter);
    addFailRows(dataEntity, successRows, failRows, omcToAPBillMap, "im_mdc_omcmplinbill", omcToApBills);
    return omcToAPBillMap;
  }

  /**
   * 校验未结算是否结存影响单据
   *
   * @param dataEntity 所有数据行
   * @param successRows 按关账期间校验成功的行
   * @param failRows 校验失败的行
   * @param checkMap 校验配置单据状态
   */
  public static Map<String, DynamicObjectCollection> checkUnSettleBill(DynamicObjectCollection dataEntity,
      List<Integer> successRows, List<Integer> failRows, Map<String, Boolean> checkMap) {
    // Reads the inter-org settle configuration for forms in the balance bill list and, for each
    // distinct configured form id, collects audited physical bills in the close window. It sends
    // their ids, grouped by form id, to SettleBillService.validateSettle in ism. Rows whose pair
    // owns a bill named in the reply are added to failRows, and the reply is returned regrouped
    // under "formId,message".
    QFilter billFilter = new QFilter("bill", "in",
        InvBalanceConst.getBalBillList());
    Map<Object, DynamicObject> settleCfgMap = BusinessDataServiceHelper.loadFromCache(
        "ism_interorgsettlecfg", "bill", billFilter.toArray());
    DynamicObjectCollection allCheckBills = new DynamicObjectCollection();
    // 获取要校验结算的单据
    Set<String> formIdSet = new HashSet<>(16);
    for (Map.Entry<Object, DynamicObject> settleCfg : settleCfgMap.entrySet()) {
      DynamicObject settleCfgValue = settleCfg.getValue();
      // A null configuration value is skipped, and formIdSet makes a form configured more than
      // once get checked only once.
      if (settleCfgValue == null) {
        continue;
      }
      String formId = settleCfgValue.getString("bill_id");
      if (formIdSet.contains(formId)) {
        continue;
      }
      formIdSet.add(formId);
      QFilter unSettleFilter = getUnSettleBillFilter(dataEntity, successRows, formId, checkMap);
      DynamicObjectCollection checkBills = getCheckFailedBills(formId, unSettleFilter);
      allCheckBills.addAll(checkBills);
    }
    // 调用业务发布的结算接口
    Map<String, Set<Long>> checkBillMap = new HashMap<>(16);
    Map<Long, DynamicObjectCollection> billKeyMap = new HashMap<>(16);
    for (DynamicObject checkBill : allCheckBills) {
      Long id = checkBill.getLong("id");
      String formId = checkBill.getString("formid");
      // checkBillMap is the request payload: each form id maps to the set of its bill ids, with
      // repeats collapsed by the set.
      Set<Long> billIdSet = checkBillMap.get(formId);
      if (billIdSet == null) {
        billIdSet = new HashSet<>(16);
        billIdSet.add(id);
        checkBillMap.put(formId, billIdSet);
      } else {
        billIdSet.add(id);
      }
      // A bill can match through several org and warehouse pairs; each row is kept.
      billKeyMap.computeIfAbsent(id, k -> new DynamicObjectCollection()).add(checkBill);
    }
    // The service returns a map from message to the ids of bills that failed settlement. Those ids
    // are mapped back to the bills' rows through billKeyMap.
    Map<String, Set<Long>> settleResultMap = (Map<String, Set<Long>>) DispatchServiceHelper.invokeBizService(
        "scmc", "ism", "SettleBillService", "validateSettle", new Object[] {checkBillMap});
    // 转换结算返回信息，提示用户那些单据不能操作关账
    List<String> orgWarehouseKeys = new ArrayList<>(16);
    Map<String, DynamicObjectCollection> settleMap = getSettleMap(settleResultMap, billKeyMap, orgWarehouseKeys);
    // 校验成功行和存在关账失败的行进行判断，如果有相同的组织仓库对，该行不通过校验，移动至校验失败的行中
    if (orgWarehouseKeys.isEmpty()) {
      return settleMap;
    }
    // successRows must hold only rows with org and warehouse set, as checkCloseDate produces them,
    // because pk values are read here without null checks.
    for (Integer item : successRows) {
      DynamicObject org = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouse = dataEntity.get(item).getDynamicObject("warehouse");
      String orgWarehouseKey = org.getPkValue() + "," + warehouse.getPkValue();
      if (orgWarehouseKeys.contains(orgWarehouseKey)) {
        failRows.add(item);
      }
    }
    return settleMap;
  }

  private static Map<String, DynamicObjectCollection> getSettleMap(Map<String, Set<Long>> settleResultMap,
      Map<Long, DynamicObjectCollection> billKeyMap, List<String> orgWarehouseKeys) {
    // For each message with a non-empty id set, every stored row of each failed bill id is filed
    // under "formId,message", and its "orgId,warehouseId" is appended to the caller's
    // orgWarehouseKeys, which may then hold repeats. Ids absent from billKeyMap add nothing.
    // Example: message M with ids {7}, where bill 7 matched pairs (1,2) and (1,3), gives two rows
    // under "formId,M" and the keys "1,2" and "1,3".
    Map<String, DynamicObjectCollection> settleMap = new HashMap<>(16);
    for (Map.Entry<String, Set<Long>> settleResult : settleResultMap.entrySet()) {
      String settleMsg = settleResult.getKey();
      Set<Long> checkFailBillSet = settleResult.getValue();
      if (checkFailBillSet.isEmpty()) {
        continue;
      }
      for (Long checkFailBillId : checkFailBillSet) {
        for (DynamicObject billKey : billKeyMap.getOrDefault(checkFailBillId, new DynamicObjectCollection())) {
          String formId = billKey.getString("formid");
          String org = billKey.getString("org");
          String warehouse = billKey.getString("warehouse");
          String formMsg = formId + "," + settleMsg;
          String orgWarehouseKey = org + "," + warehouse;
          orgWarehouseKeys.add(orgWarehouseKey);
          DynamicObjectCollection billKeys = settleMap.get(formMsg);
          if (billKeys == null) {
            billKeys = new DynamicObjectCollection();
            billKeys.add(billKey);
            settleMap.put(formMsg, billKeys);
          } else {
            billKeys.add(billKey);
          }
        }
      }
    }
    return settleMap;
  }

  /**
   * 获取校验不通过的单据
   *
   * @param formId 单据标识
   * @param billFilters 单据查询条件
   * @return
   */
  private static DynamicObjectCollection getCheckFailedBills(String formId, QFilter billFilters) {
    // Queries the form once with header org and entry warehouse. For forms whose bills carry a
    // second org or warehouse, it queries again on those fields and appends the rows. Every query
    // uses the same filter and aliases its fields as org and warehouse, so addOrgWarehouseKey keys
    // all rows alike, and a bill can appear once per pair it matches.
    String orgf = "org";
    String warehousef = "billentry.warehouse";
    DynamicObjectCollection dycs = getUnAuditBillDycs(billFilters, formId, orgf, warehousef);
    // 特殊字段处理
    switch (formId) {
      // Transfer-out bills are also matched on the in-warehouse, under both the header org and
      // inorg.
      case "im_transoutbill":
        orgf = "org";
        warehousef = "billentry.inwarehouse";
        dycs.addAll(getUnAuditBillDycs(billFilters, formId, orgf, warehousef));

        orgf = "inorg";
        warehousef = "billentry.inwarehouse";
        dycs.addAll(getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      // Transfer-in bills do the same on the out-warehouse, under org and outorg.
      case "im_transinbill":
        orgf = "org";
        warehousef = "billentry.outwarehouse";
        dycs.addAll(getUnAuditBillDycs(billFilters, formId, orgf, warehousef));

        orgf = "outorg";
        warehousef = "billentry.outwarehouse";
        dycs.addAll(getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      case "im_transdirbill":
        orgf = "outorg";
        warehousef = "billentry.outwarehouse";
        dycs.addAll(getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      // These forms also hold a warehouse on the afterentity sub-entry, stored in the field
      // warehouse1.
      case "im_assembbill":
      case "im_disassemblebill":
      case "im_adjustbill":
        orgf = "org";
        warehousef = "billentry.afterentity.warehouse1";
        dycs.addAll(getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      case "im_purinbill":
        orgf = "org";
        warehousef = "billentry.outwarehouse";
        dycs.addAll(getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      case "im_saloutbill":
        orgf = "org";
        warehousef = "billentry.inwarehouse";
        dycs.addAll(getUnAuditBillDycs(billFilters, formId, orgf, warehousef));
        break;
      default:
        break;
    }
    return dycs;
  }

  /**
   * 将判断结果加入失败列表中
   *
   * @param dataEntity 所有数据行
   * @param successRows 按关账期间校验成功的行
   * @param failRows 校验失败的行
   * @param failedBillMap 校验失败的单据+信息的存放容器
   * @param formId 当前需要加入失败行的单据标识
   * @param failedBills 当前校验失败的单据
   */
  private static void addFailRows(DynamicObjectCollection dataEntity, List<Integer> successRows,
      List<Integer> failRows, Map<String, DynamicObjectCollection> failedBillMap, String formId,
      DynamicObjectCollection failedBills) {
    // Builds the "org,warehouse" keys of the failed bills and marks every success row whose pair
    // is among them. The bills are filed under formId for the first matching row; later rows add
    // them again only when the stored collection does not equal failedBills. Each matching row
    // goes to failRows, and successRows itself is not changed here.
    List<String> orgWarehouseKeys = new ArrayList<>(16);
    addOrgWarehouseKey(orgWarehouseKeys, failedBills);
    for (Integer item : successRows) {
      DynamicObject org = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouse =
          dataEntity.get(item).getDynamicObject("warehouse");
      String orgWarehouseKey = org.getPkValue() + "," + warehouse.getPkValue();
      if (orgWarehouseKeys.contains(orgWarehouseKey)) {
        failedBillMap.computeIfAbsent(formId, k -> new DynamicObjectCollection());
        if (!failedBillMap.get(formId).equals(failedBills)) {
          failedBillMap.get(formId).addAll(failedBills);
        }
        failRows.add(item);
      }
    }
  }

  /**
   * 更新关账记录
   *
   * @param dataEntity 所有单据
   * @param successRows 关账日期通过的行
   * @param updateDycs 更新的关账记录
   * @param dateEqualLastDateRows 关账日期等与关账记录中关账日期的行
   * @param failRows 校验未通过的数据
   */
  public static void updateCloseRecord(DynamicObjectCollection dataEntity, List<Integer> successRows,
      List<DynamicObject> updateDycs, List<Integer> dateEqualLastDateRows, List<Integer> failRows) {
    // Steps run in this order: failed rows leave both lists, equal-date rows reactivate their
    // existing records, and the remaining success rows get new records. New records are only added
    // to updateDycs; saving them is left to the caller. Example: successRows [0,1,2],
    // dateEqualLastDateRows [1] and failRows [2] reactivate the record for row 1 and create one
    // for row 0.
    successRows.removeAll(failRows);
    dateEqualLastDateRows.removeAll(failRows);
    // 判断和最后关账后日期更新关账日期
    updateCloseRecordDyc(dataEntity, dateEqualLastDateRows);
    // 创建关账日期不一致的行记录
    List<Integer> dateNotEqualLastDateRows = new ArrayList<>(successRows);
    // Working on a copy leaves successRows holding all passing rows, equal-date rows included.
    dateNotEqualLastDateRows.removeAll(dateEqualLastDateRows);
    createRecordDycs(dataEntity, dateNotEqualLastDateRows, updateDycs);
  }

  /**
   * 更新期初余额最后关账日期
   *
   * @param closeRecordDycs 关账记录
   */
  public static void updateBalEndate(List<DynamicObject> closeRecordDycs) {
    // Adds one parameter array per record to a batch run of the update SQL from InvBalanceConst.
    // Each array holds close date, org pk, warehouse pk and close date again, and this order must
    // match the placeholders of that SQL. Each record must carry org and warehouse.
    List<Object[]> params = new ArrayList<>(closeRecordDycs.size() * 4);
    for (DynamicObject item : closeRecordDycs) {
      DynamicObject org = item.getDynamicObject("org");
      DynamicObject warehouse = item.getDynamicObject("warehouse");
      Object[] param = new Object[] {
          item.get("closedate"), org.getPkValue(),
          warehouse.getPkValue(), item.get("closedate")};
      params.add(param);
    }
    DB.executeBatch(new DBRoute("im"), InvBalanceConst.getUpdateBalDateSql(), params);
  }

  /**
   * Builds a detached object of entityType holding only id and name, so results from grouped
   * queries can carry org and warehouse references without loading those entities.
   */
  private static DynamicObject getDynamicObject(String entityType, String name, Long id) {
    final DynamicObject dyc =
        new DynamicObject(MetadataServiceHelper.getDataEntityType(entityType));
    dyc.set("id", id);
    dyc.set("name", name);
    return dyc;
  }

  /**
   * For each org, combines warehouse.id in its set with org.id equal to the org, and ORs these
   * groups together; an empty map returns null. Example: {1:[10,11], 2:[20]} gives (warehouse.id
   * in (10,11) and org.id = 1) or (warehouse.id in (20) and org.id = 2).
   */
  private static QFilter buildOrgWarehousesFilter(Map<Long, Set<Long>> orgWarehouseMap) {
    QFilter orgWarehouseFilters = null;
    for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
      QFilter orgf = new QFilter("org.id", "=",
          entry.getKey());
      QFilter orgWarehousef =
          new QFilter("warehouse.id", "in", entry.getValue().toArray());
      orgWarehousef.and(orgf);
      orgWarehouseFilters =
          orgWarehouseFilters == null ? orgWarehousef : orgWarehouseFilters.or(orgWarehousef);
    }
    return orgWarehouseFilters;
  }

  /**
   * 按条件查询单据，并按单据标识、组织、仓库、单据分组
   *
   * @param orgWarehouseFilters 查询条件，为空时返回空集合
   * @param formId 单据标识
   * @param orgf 组织字段
   * @param warehousef 仓库字段
   * @return 查询到的单据
   */
  public static DynamicObjectCollection getUnAuditBillDycs(QFilter orgWarehouseFilters,
      String formId, String orgf, String warehousef) {
    // Each field gets an alias: orgf and warehousef become "<field> org" and "<field> warehouse",
    // so "billentry.inwarehouse" becomes "billentry.inwarehouse warehouse". The form id is
    // selected as the literal column formid. Grouping on all six columns collapses entry rows, so
    // a bill appears once per org-warehouse pair. A null filter returns an empty collection
    // instead of querying the whole form.
    orgf = orgf + " " + "org";
    warehousef = warehousef + " " + "warehouse";
    String formIdf = "'" + formId + "' as formid";
    String[] groups = Arrays.asList("formid", "org", "warehouse",
        "id", "billno", "billstatus").toArray(new String[0]);
    String selectProperties = StringUtils.join(Arrays.asList(formIdf, orgf, warehousef, "id",
        "billno", "billstatus").toArray(new String[0]), ",");
    if (orgWarehouseFilters != null) {
      // The first argument, built from the form id and field strings, names the algo query. The
      // DataSet is closed once it has been turned into a plain collection.
      DataSet datas = QueryServiceHelper
          .queryDataSet(formId + orgf + warehousef, formId, selectProperties, orgWarehouseFilters.toArray(),
              null)
          .groupBy(groups).finish();
      try {
        return ORM.create().toPlainDynamicObjectCollection(datas);
      } finally {
        datas.close();
      }
    }
    return new DynamicObjectCollection();
  }

  private static QFilter getOrgWarehouseDateFilters(DynamicObjectCollection dataEntity,
      List<Integer> successRows, String formId) {
    // ORs, for every success row, its pair and close window on header org and entry warehouse,
    // plus extra pairs for forms with other org or warehouse fields. Returns null when no row has
    // both org and warehouse.
    QFilter closef = null;
    for (Integer item : successRows) {
      // 单据头字段
      closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, true, false, "billentry.", null);
      // 获取需要增加单据级别参数的物流单据
      switch (formId) {
        case "im_transoutbill":
        case "im_transdirbill":
        case "im_saloutbill":
          // im_transoutbill takes buildTransQfilter with the out flag and adds org and inorg with
          // billentry.inwarehouse, plus org with billentry.warehouse. im_saloutbill takes
          // buildPurAndSalQfilter and adds org with billentry.warehouse and billentry.inwarehouse.
          // im_transdirbill falls to the generic branch: outorg with billentry.outwarehouse.
          closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, true, true, "billentry.", formId);
          break;
        case "im_assembbill":
        case "im_disassemblebill":
        case "im_adjustbill":
          // The afterentity prefix makes the generic branch match org with
          // billentry.afterentity.warehouse1.
          closef =
              buildOrgWarehouseDateFilter(dataEntity, item, closef, true, false, "billentry.afterentity.",
                  formId);
          break;
        case "im_transinbill":
        case "im_purinbill":
          // im_transinbill adds org and outorg with billentry.outwarehouse, plus org with
          // billentry.warehouse. im_purinbill adds org with billentry.warehouse and
          // billentry.outwarehouse.
          closef = buildOrgWarehouseDateFilter(dataEntity, item, closef, true, false, "billentry.", formId);
          break;
        default:
          break;
      }
    }
    // Forms listed in the mdc bill type map are also limited to that bill type number; the
    // condition is added through and() on closef.
    Map<String, String> mdcBillTypeMap = InvBalanceConst.getMdcBillTypeMap();
    String billType = mdcBillTypeMap.get(formId);
    if (billType != null && closef != null) {
      closef.and("billtype.number", "=", billType);
    }
    return closef;
  }

  /**
   * 获取未审核单据的过滤条件 1.组织仓库 2.关账日期区间内的业务日期 3.未审核
   *
   * @param dataEntity 所有数据行
   * @param successRows 成功的行
   * @param formId 校验的单据标识
   *
   * @param checkMap 选项的是否校验
   * @return QFilter 过滤条件
   */
  private static QFilter getUnAuditBillFilter(DynamicObjectCollection dataEntity, List<Integer> successRows,
      String formId, Map<String, Boolean> checkMap) {
    // Returns null, meaning the form is skipped, when no row yields a pair or when the save and
    // submit checks are both explicitly FALSE. Otherwise the pair and window filter is combined
    // with the status filter from getUnAuditFilter.
    QFilter orgWarehouseDateFilter = getOrgWarehouseDateFilters(dataEntity, successRows, formId);
    if (orgWarehouseDateFilter != null) {
      // Boolean.FALSE.equals treats a missing key as not disabled, so this early return needs both
      // keys present and false.
      if (Boolean.FALSE.equals(checkMap.get("checkboxsave"))
          && Boolean.FALSE.equals(checkMap.get("checkboxsubmit"))) {
        return null;
      }
      QFilter unAuditFilter = getUnAuditFilter(checkMap);
      orgWarehouseDateFilter =
          unAuditFilter == null ? null : orgWarehouseDateFilter.and(unAuditFilter);
    }
    return orgWarehouseDateFilter;
  }

  /**
   * 获取未结算单据的过滤条件 1.组织仓库 2.关账日期区间内的业务日期 3.已审核
   *
   * @param dataEntity 所有数据行
   * @param successRows 成功的行
   * @param formId 校验的单据标识
   * @param checkMap 选项的是否校验
   * @return QFilter 过滤条件
   */
  private static QFilter getUnSettleBillFilter(DynamicObjectCollection dataEntity, List<Integer> successRows,
      String formId, Map<String, Boolean> checkMap) {
    // Returns null when no row yields a pair or when checksettlestatus is explicitly FALSE; a
    // missing key keeps the check on. Otherwise it adds the audited status and the physical-bill
    // condition.
    QFilter orgWarehouseDateFilter = getOrgWarehouseDateFilters(dataEntity, successRows, formId);
    if (orgWarehouseDateFilter != null) {
      if (Boolean.FALSE.equals(checkMap.get("checksettlestatus"))) {
        return null;
      }
      // 实物类单据
      QFilter qFilter = new QFilter("isvirtualbill", "=", NOT_VIRTUAL_BILL)
          .or(BIZ_DOMAIN, "=", "6");
      orgWarehouseDateFilter =
          orgWarehouseDateFilter.and("billstatus", "=", BILL_STATUS_AUDIT).and(qFilter);
    }
    return orgWarehouseDateFilter;
  }

  /**
   * 获取物流应付关联单据Filter 1.未完成应付(unverifybaseqty != 0)关联数量 2.最新关账日的业务日期之内，包含最新关账日 3.已审核(C)
   *
   * @param dataEntity 所有数据行
   * @param successRows 成功的行
   * @param checkMap 选项的是否校验
   * @return QFilter 物流应付关联单据过滤条件
   */
  private static QFilter getOmcToApFilter(DynamicObjectCollection dataEntity, List<Integer> successRows,
      Map<String, Boolean> checkMap) {
    // Builds the close window of each row for im_mdc_omcmplinbill and returns null when
    // checkomctoap is explicitly FALSE. The remaining bills must be audited, have a non-zero
    // unverified base quantity on an entry and have hasapbusbill equal to "0".
    QFilter orgWarehouseDateFilter =
        getOrgWarehouseDateFilters(dataEntity, successRows, "im_mdc_omcmplinbill");
    if (orgWarehouseDateFilter != null) {
      if (Boolean.FALSE.equals(checkMap.get("checkomctoap"))) {
        return null;
      }
      orgWarehouseDateFilter =
          orgWarehouseDateFilter.and(UNVERIFYBASEQTY, "!=", 0).and("hasapbusbill", "=", HASNOTAPBUSBILL)
              .and("billstatus", "=", BILL_STATUS_AUDIT);
    }
    return orgWarehouseDateFilter;
  }

  /**
   * Maps the two flags to a status filter: save only gives status A, submit only gives B, both
   * give A or B, and neither gives null. Both keys must be present because their values are
   * unboxed; getUnAuditBillFilter calls this only after ruling out both being FALSE.
   */
  private static QFilter getUnAuditFilter(Map<String, Boolean> checkMap) {
    QFilter unAuditFilter = null;
    if (checkMap.get("checkboxsave") && !checkMap.get("checkboxsubmit")) {
      unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.A);
    } else if (!checkMap.get("checkboxsave") && checkMap.get("checkboxsubmit")) {
      unAuditFilter = new QFilter("billstatus", "=", EnumBillStatus.B);
    } else if (checkMap.get("checkboxsave") && checkMap.get("checkboxsubmit")) {
      List<String> billstatus = new ArrayList<>(2);
      billstatus.add(EnumBillStatus.A.toString());
      billstatus.add(EnumBillStatus.B.toString());
      unAuditFilter = new QFilter("billstatus", "in", billstatus);
    }
    return unAuditFilter;
  }

  /**
   * Reads the aliased org and warehouse columns of rows from getUnAuditBillDycs, giving the same
   * "orgId,warehouseId" form built from the close rows' pk values.
   */
  private static void addOrgWarehouseKey(List<String> keys, DynamicObjectCollection dycs) {
    for (DynamicObject item : dycs) {
      keys.add(item.getString("org") + ","
          + item.getString("warehouse"));
    }
  }

  /**
   * 根据不同的单据类型构建组织仓库（及日期）过滤条件
   *
   * @param dataEntity 所有数据行
   * @param rowIndex 所处行
   * @param closef 过滤条件
   * @param includeDate 是否加入日期比较
   * @param isOutOrgWarehouse 是否是调出组织或包含调出仓库的
   * @param entryPre 分录标识
   * @param formId 单据标识
   */
  private static QFilter buildOrgWarehouseDateFilter(
      DynamicObjectCollection dataEntity, Integer rowIndex, QFilter closef,
      boolean includeDate, Boolean isOutOrgWarehouse, String entryPre,
      String formId) {
    // Transfer forms and purchase or sales forms get several ORed pairs from their own builders.
    // Every other case, formId null included, builds one pair: the org field is outorg or org
    // according to isOutOrgWarehouse, and the warehouse field is entryPre plus outwarehouse or
    // warehouse, with "1" appended when the prefix contains afterentity. Example: false with
    // "billentry.afterentity." gives org with billentry.afterentity.warehouse1.
    if ("im_transoutbill".equals(formId) || "im_transinbill".equals(formId)) {
      closef = buildTransQfilter(dataEntity, rowIndex, closef, includeDate, isOutOrgWarehouse,
          entryPre);
    } else if ("im_purinbill".equals(formId) || "im_saloutbill".equals(formId)) {
      closef = buildPurAndSalQfilter(dataEntity, rowIndex, closef, includeDate,
          isOutOrgWarehouse, entryPre);
    } else {
      String orgf = isOutOrgWarehouse ? "outorg" : "org";
      String warehousef = isOutOrgWarehouse ? entryPre + "outwarehouse"
          : entryPre + "warehouse";
      warehousef = entryPre.contains("afterentity") ? warehousef + "1" : warehousef;
      QFilter tmpf = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, orgf, warehousef);
      closef = addTmpQfilter(closef, tmpf);
    }
    return closef;
  }

  /**
   * Both branches match the entry warehouse under header org; isOutOrgWarehouse decides whether
   * the second pair uses the in-warehouse or the out-warehouse field.
   */
  private static QFilter buildPurAndSalQfilter(DynamicObjectCollection dataEntity, Integer rowIndex,
      QFilter closef, boolean includeDate, Boolean isOutOrgWarehouse, String entryPre) {
    QFilter transTmpfOne = null;
    QFilter transTmpfTwo = null;
    if (isOutOrgWarehouse) {
      transTmpfOne = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org",
          entryPre + "warehouse");
      transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org",
          entryPre + "inwarehouse");
    } else {
      transTmpfOne = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate,
          "org", entryPre + "warehouse");
      transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate,
          "org", entryPre + "outwarehouse");
    }
    return addTmpQfilter(closef, transTmpfOne, transTmpfTwo);
  }

  /**
   * ORs three pairs. The out flag picks the in-warehouse under org and inorg, otherwise the
   * out-warehouse under org and outorg; the entry warehouse under org is added either way.
   */
  private static QFilter buildTransQfilter(DynamicObjectCollection dataEntity,
      Integer rowIndex, QFilter closef, boolean includeDate,
      boolean isOutOrgWarehouse, String entryPre) {
    QFilter transTmpfOne = null;
    QFilter transTmpfTwo = null;
    QFilter transTmpfThree = null;
    if (isOutOrgWarehouse) {
      transTmpfOne = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate,
          "org", entryPre + "inwarehouse");
      transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate,
          "inorg", entryPre + "inwarehouse");
      transTmpfThree = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate,
          "org", entryPre + "warehouse");
    } else {
      transTmpfOne = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org",
          entryPre + "outwarehouse");
      transTmpfTwo = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate,
          "outorg", entryPre + "outwarehouse");
      transTmpfThree = getOrgAndWhouseQfilter(dataEntity, rowIndex, includeDate, "org",
          entryPre + "warehouse");
    }
    return addTmpQfilter(closef, transTmpfOne, transTmpfTwo, transTmpfThree);
  }

  /**
   * Null filters, which come from rows missing org or warehouse, are skipped, so the result stays
   * null until a real filter appears.
   */
  private static QFilter addTmpQfilter(QFilter closef, QFilter... tmpfs) {
    for (QFilter qFilter : tmpfs) {
      if (qFilter != null) {
        closef = closef == null ? qFilter : closef.or(qFilter);
      }
    }
    return closef;
  }

  /**
   * The org and warehouse values always come from the close row, while orgf and warehousef name
   * the bill fields they are compared with. Returns null for a row missing either value.
   */
  private static QFilter getOrgAndWhouseQfilter(DynamicObjectCollection dataEntity,
      Integer rowIndex, boolean includeDate, String orgf, String warehousef) {
    DynamicObject org = dataEntity.get(rowIndex).getDynamicObject("org");
    DynamicObject warehouse = dataEntity.get(rowIndex).getDynamicObject("warehouse");
    if (org == null || warehouse == null) {
      return null;
    }
    QFilter tmpf = new QFilter(orgf, "=", org.getPkValue());
    tmpf.and(new QFilter(warehousef, "=", warehouse.getPkValue()));
    if (includeDate) {
      Date lastDate = dataEntity.get(rowIndex).getDate("lastclosedate");
      Date date = dataEntity.get(rowIndex).getDate("closedate");
      // 取关账日期次日的开始时间
      Date closeDate = DateUtils.getDayStartTime(DateUtils.addOneDay(date));
      // 单据日期必须小于关账日期的下一天
      QFilter closeDatef = new QFilter("bookdate", "<", closeDate);
      tmpf.and(closeDatef);
      // 上次关账日期为空时不添加筛选条件
      if (lastDate != null) {
        QFilter lastDatef = new QFilter("bookdate", ">", lastDate);
        tmpf.and(lastDatef);
      }
    }
    return tmpf;
  }

  /**
   * Matches one org-warehouse pair by the given field names and ORs it onto closef, starting the
   * chain when closef is null.
   */
  private static QFilter buildOrgWarehouseFilter(QFilter closef, Object orgId, Object warehouseId,
      String orgf, String warehousef) {
    QFilter tmpf = new QFilter(orgf, "=", orgId);
    tmpf.and(new QFilter(warehousef, "=", warehouseId));
    closef = closef == null ? tmpf : closef.or(tmpf);
    return closef;
  }

  /** <pre>
   * 为关账日期与最后关账日期不一致的行新建关账记录。
   * 关账日期为空时，使用当前日期。
   * </pre>

   * @param dataEntity 所有数据行
   * @param dateNotEqualLastDateRows 需要新建关账记录的行
   * @param updateDycs 新建的关账记录
   */
  private static void createRecordDycs(DynamicObjectCollection dataEntity,
      List<Integer> dateNotEqualLastDateRows, List<DynamicObject> updateDycs) {
    // Each row gets a new im_closeaccountrecord with the row's org, warehouse and close date,
    // using today when the close date is null. The records are not saved here.
    for (Integer item : dateNotEqualLastDateRows) {
      DynamicObject newRecord = new DynamicObject(
          MetadataServiceHelper.getDataEntityType("im_closeaccountrecord"));
      // 设置单据值
      DynamicObject org = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouse = dataEntity.get(item).getDynamicObject("warehouse");
      Date closeDate = dataEntity.get(item).getDate("closedate");
      newRecord.set("org", org);
      newRecord.set("warehouse", warehouse);
      closeDate = closeDate == null ? TimeServiceHelper.today() : closeDate;
      // 关账日期只保留到天，不能记录时间
      newRecord.set("closedate", DateUtils.getDate(closeDate));
      updateDycs.add(newRecord);
    }
  }

  /** <pre>
   * 基于关账组织仓库对象，构建关账记录的过滤条件。
   * </pre>

   * @param orgWarehouses 关账组织仓库对象
   * @return closef 按组织仓库构建的关账过滤条件
   */
  private static QFilter buildCloseFilter(DynamicObject[] orgWarehouses) {
    // Returns null when no entry has both org and warehouse.
    QFilter closef = null;
    for (DynamicObject item : orgWarehouses) {
      DynamicObject orgDyc = item.getDynamicObject("org");
      DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
      if (!CommonUtils.isNull(orgDyc) && !CommonUtils.isNull(warehouseDyc)) {
        Object orgId = orgDyc.getPkValue();
        Object warehouseId = warehouseDyc.getPkValue();
        closef = buildOrgWarehouseFilter(closef, orgId, warehouseId,
            "org", "warehouse");
      }
    }
    return closef;
  }

  /**
   * <pre>
   * 获取单据中的组织对应的仓库组合。
   * </pre>

   * @param dataEntity
   * @param selectRows
   * @return 组织id对应的仓库id集合
   */
  private static Map<Long, Set<Long>> getOrgWarehouseMap(DynamicObjectCollection dataEntity, int[] selectRows) {
    // The result feeds WarehouseHelper.getOrgWarehouseSetupTime in checkCloseDate.
    Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>();
    for (Integer item : selectRows) {
      DynamicObject orgDyc = dataEntity.get(item)
          .getDynamicObject("org");
      DynamicObject warehouseDyc =
          dataEntity.get(item).getDynamicObject("warehouse");
      // The primary keys are cast to Long. Rows lacking org or warehouse are left out.
      if (orgDyc == null || warehouseDyc == null) {
        continue;
      }
      orgWarehouseMap.computeIfAbsent((Long) orgDyc.getPkValue(), k -> new HashSet<>());
      // The lookup with the uncast pk finds the entry made just above, since the value is the same
      // Long.
      orgWarehouseMap.get(orgDyc.getPkValue()).add((Long) warehouseDyc.getPkValue());
    }
    return orgWarehouseMap;
  }

  private static void updateCloseRecordDyc(DynamicObjectCollection dataEntity, List<Integer> dateEqualLastDateRows) {
    // For rows whose close date equals the latest recorded one, finds the records for that pair
    // and day that are marked deleted, clears the flag and saves them; no new record is made for
    // these rows. With no qualifying rows the method returns before any load or save.
    QFilter lastDatef = null;
    for (Integer item : dateEqualLastDateRows) {
      DynamicObject orgDyc = dataEntity.get(item).getDynamicObject("org");
      DynamicObject warehouseDyc = dataEntity.get(item).getDynamicObject("warehouse");
      if (orgDyc == null || warehouseDyc == null) {
        continue;
      }
      Date closeDate = dataEntity.get(item).getDate("closedate");
      QFilter tmpf = new QFilter("org", "=", orgDyc.getPkValue());
      tmpf.and(new QFilter("warehouse", "=", warehouseDyc.getPkValue()));
      tmpf.and(new QFilter("closedate", "=", DateUtils.getDate(closeDate)));
      lastDatef = lastDatef == null ? tmpf : lastDatef.or(tmpf);
    }
    if (lastDatef == null) {
      return;
    }
    // Only records already marked deleted are loaded, so an active record for the same day is left
    // unchanged.
    lastDatef.and(new QFilter("isdelete", "=", true));
    DynamicObject[] closeRecordDycs = BusinessDataServiceHelper
        .load("im_closeaccountrecord", "isdelete", lastDatef.toArray());
    for (DynamicObject closeDyc : closeRecordDycs) {
      closeDyc.set("isdelete", false);
    }
    SaveServiceHelper.save(closeRecordDycs);
  }
}
