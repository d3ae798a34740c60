/*
 * Post-processes bills produced by a push conversion into inventory bills. For each bill with
 * entry rows, afterConvert fills a missing bill type, business type and inventory scheme, and for
 * three target types also the exchange rate quotation and rate. It then recomputes converted
 * fields with an algorithm chosen by target entity and applies scheme defaults to each row's
 * owner, keeper, their types, inventory status and inventory type. Last, within each row the
 * secondary unit is set before InvBillCalcHelper recalculates the auxiliary quantity, with one
 * cache map shared by the bill's rows. The order matters: dealEntryScheme reads "invscheme", which
 * setDefultVaule fills in or throws for first.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.business.algorithm.SimpleAlgorithmForBotp;
import kd.scmc.im.business.algorithm.TaxAlgorithmForBotp;
import kd.scmc.im.business.service.InvSchemeService;
import kd.scmc.im.business.service.InvSchemeServiceFactory;
import kd.scmc.im.consts.InvSchemeConst;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 库存单据下推后处理函数
 *
 */

public class ImBillBotpHelp {
    /**
     * Keys read from the map returned by BaseDataServiceHelper.getExchangeRateMap.
     */
    private static final String QUOTETYPE = "quoteType";
    private static final String EXCHANGERATE = "exchangeRate";
    /**
     * Inventory status number that setInvSchemeStatusIfNull overwrites with the scheme's default
     * status.
     */
    private static final String SCHEME_ENABLE = "110";// 启用

    /**
     * A null or empty list is returned as is; otherwise a new list holds one result per input
     * bill, in the same order.
     */
    public static List<DynamicObject> afterConcerts(String tgtMainType, List<DynamicObject> bills) {
        /* 转换字段重新计算 */
        if (bills == null || bills.isEmpty()) {
            return bills;
        }
        List<DynamicObject> convertBills = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            convertBills.add(afterConvert(tgtMainType, bill));
        }
        return convertBills;
    }

    /**
     * A null bill, or one with no entry rows, is returned untouched, with no defaults or
     * recalculation applied.
     */
    public static DynamicObject afterConvert(String tgtMainType, DynamicObject bill) {
        if (bill == null) {
            return bill;
        }
        DynamicObjectCollection entrycols = bill.getDynamicObjectCollection("billentry");
        int size = entrycols.size();
        if (size <= 0) {
            return bill;
        }

        /* 如果单据分类、业务类型和业务方案为空设置默认值 */
        setDefultVaule(tgtMainType, bill);
        // Recalculation runs after the defaults, so the bill already has its bill type, business
        // type and scheme.
        reCalFields(bill, tgtMainType);
        // Not null here, because setDefultVaule either sets "invscheme" or throws.
        DynamicObject invScheme = bill.getDynamicObject("invscheme");
        dealEntryScheme(bill, entrycols, invScheme);
        // The cache map is sized to the row count and lives only for this bill's rows.
        Map<String, String> cacheMap = new HashMap<String, String>(size);
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            DynamicObject entry = entrycols.get(rowIndex);
            // 设置辅助计量单位
            setEntryAuxptyUnit(entry);
            // 分录辅助数量重算
            InvBillCalcHelper.entryAuxptyQtyCalc(entry, tgtMainType, cacheMap);
        }
        return bill;
    }

    /**
     * 单据类型、业务类型和业务方案为空设置默认值
     *
     * @param tgtMainType
     * @param obj
     */
    public static void setDefultVaule(String tgtMainType, DynamicObject obj) {
        // A missing bill type is set to the first type found for the target entity.
        Long billTypeId =
            obj.get("billtype") == null ? null : ((DynamicObject)obj.get("billtype")).getLong("id");
        if (billTypeId == null) {
            // If the target entity has no bill types the map is empty and next() throws
            // NoSuchElementException; otherwise the map's iteration order decides which type is
            // used.
            Map<Object, DynamicObject> desBillType = BillTypeHelper.getBillTypesByEntity(tgtMainType);
            DynamicObject billType = desBillType.entrySet().iterator().next().getValue();
            billTypeId = billType.getLong("id");
            obj.set("billtype", billType);
        }

        DynamicObject bizType = (DynamicObject)obj.get("biztype");
        Long bizTypeId = bizType == null ? null : bizType.getLong("id");
        String bizTypeName = bizType == null ? null : bizType.getString("name");
        // 默认值业务类型
        if (bizType == null) {
            // The business type is derived from the bill type; if none is found, a KDBizException
            // with the empty-business-type code is thrown.
            bizType = BizTypeHelper.getBizTypeByBillType(tgtMainType, obj.getDynamicObject("billtype"));
            if (bizType != null) {
                bizTypeId = bizType.getLong("id");
                bizTypeName = bizType.getString("name");
                obj.set("biztype", bizType);
            }
            if (bizTypeId == null) {
                throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getEMPTY_BIZTYPE()));
            }
        }

        // 默认值业务方案
        DynamicObject invScheme = obj.getDynamicObject("invscheme");
        if (invScheme == null) {
            // The scheme is looked up by target entity and business type id; when none exists, the
            // exception message carries the entity and the business type name.
            invScheme = InvSchemeHelper.getInvSchemeByEntityAndBizType(tgtMainType, bizTypeId);
            if (invScheme == null) {
                throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getNO_INVSCHEME(),
                    new Object[] {tgtMainType, bizTypeName}));
            }
            obj.set("invscheme", invScheme);
        }
        
        // Exchange-rate defaults apply only to purchase inbound, purchase receipt and sales
        // outbound bills.
        if ("im_purinbill".equals(tgtMainType) || 
                "im_purreceivebill".equals(tgtMainType) || 
                "im_saloutbill".equals(tgtMainType)) {
            
            DynamicObject currency = obj.getDynamicObject("currency");
            DynamicObject settleCurrency = obj.getDynamicObject("settlecurrency");
            Date exrateDate = obj.getDate("exratedate");
            DynamicObject exrateTable = obj.getDynamicObject("exratetable");
            Object quotation = obj.get("quotation");
            Object exRate = obj.get("exchangerate");
            
            // Nothing is looked up when both values are present, or when any one of currency,
            // settlement currency, rate date or rate table is missing.
            if (quotation != null && exRate != null) {/* 汇率报价方式和汇率都有值, 不需要重新设置 */
                return;
            }

            if (currency == null || settleCurrency == null || exrateDate == null || exrateTable == null) {/* 币种、结算币种、汇率日期和汇率表缺少一个时，无法计算汇率信息 */
                return;
            }
            /*汇率相关信息*/
            Long currencyId = (Long) currency.getPkValue();
            Long settleCurrencyId = (Long) settleCurrency.getPkValue();
            Long exrateTableId = (Long) exrateTable.getPkValue();
            // The settlement currency is passed first and the bill currency second.
            Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(settleCurrencyId, currencyId,
                    exrateTableId, exrateDate);

            // An empty result leaves quotation and rate unset.
            if (exchangeRateMap.size() == 0) {/* 根据币种、结算币种、汇率日期和汇率表，获取不到汇率信息，直接返回。 */
                return;
            }
            /* 报价方式 */
            Object quoteType = exchangeRateMap.get(QUOTETYPE);
            /* 汇率 */
            Object exchangeRate = exchangeRateMap.get(EXCHANGERATE);
            if (quoteType != null && quotation == null) {
                // A true quote type is stored as "1" and false as "0", and only when quotation was
                // missing; the rate is likewise set only when missing, possibly to null if the map
                // lacks it.
                obj.set("quotation", ((Boolean) quoteType).booleanValue() ? "1" : "0");
            }
            if (exRate == null) {
                obj.set("exchangerate", exchangeRate);
            }
            
        }
    }

    /**
     * 1.货主、保管者、货主类型、保管者类型取业务方案默认值
     *
     * @param obj
     * @param entrycoll
     * @param invScheme
     */
    public static void dealEntryScheme(DynamicObject obj, DynamicObjectCollection entrycoll, DynamicObject invScheme) {
        // Without a service for this bill, no scheme defaults are applied.
        InvSchemeService service = getInvSchemeService(obj);
        if (service == null) {
            return;
        }
        // Reloads the scheme with every selector field from cache, so invScheme must not be null
        // when this is called.
        invScheme =
            BusinessDataServiceHelper.loadSingleFromCache(invScheme.getPkValue(), "im_invscheme",
                InvSchemeConst.getAllSelector());
        // The inbound flag controls the plain owner, keeper, status and type fields, and the
        // outbound flag their "out" counterparts; when a flag is false those fields are left as
        // converted.
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        String ownerType = null;
        String keeperType = null;
        DynamicObject invStatus = null;
        DynamicObject defaltInvType = null;
        if (isInUpdate) {
            // 货主类型
            ownerType = invScheme.getString("ownertype");
            // 保管者类型
            keeperType = invScheme.getString("keepertype");
            // 默认库存状态
            invStatus = InvSchemeHelper.getDefaultInvStatus(invScheme);
            // 默认库存类型
            defaltInvType = InvSchemeHelper.getDefaltInvtype(invScheme);
        }
        String outOwnerType = null;
        String outKeeperType = null;
        DynamicObject outInvStatus = null;
        DynamicObject defaltOutInvType = null;
        if (isOutUpdate) {
            // （转出）货主类型
            outOwnerType = invScheme.getString("outownertype");
            // （转出）保管者类型
            outKeeperType = invScheme.getString("outkeepertype");
            // （转出）默认库存状态
            outInvStatus = InvSchemeHelper.getDefaultOutInvStatus(invScheme);
            // （转出）默认库存类型
            defaltOutInvType = InvSchemeHelper.getDefaltOutInvtype(invScheme);
        }

        // 遍历
        int size = entrycoll.size();
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            DynamicObject entry = entrycoll.get(rowIndex);
            // Outbound defaults are written before inbound ones for each row.
            if (isOutUpdate) {
                setValueIfNull(entry, "outinvstatus", outInvStatus);
                setValueIfNull(entry, "outinvtype", defaltOutInvType);
                setValueIfNull(entry, "outownertype", outOwnerType);
                setValueIfNull(entry, "outkeepertype", outKeeperType);
                // （转出）货主
                DynamicObject owner = entry.getDynamicObject("outowner");
                if (owner == null) {
                    // 为空时取默认（转出）货主
                    Object defalutOutOwnerId = service.getDefalutOutOwner(outOwnerType, rowIndex);
                    // The default owner is asked from the service by owner type and row index and
                    // written to the id field; when the outbound flag is on and the row has no
                    // owner, the result is written as is, even if null.
                    entry.set("outowner_id", defalutOutOwnerId);
                }
                // （转出）保管者
                DynamicObject keeper = entry.getDynamicObject("outkeeper");
                if (keeper == null) {
                    // 为空时取默认（转出）保管者
                    Object defalutOutKeeperId = service.getDefalutOutKeeper(outKeeperType, rowIndex);
                    entry.set("outkeeper_id", defalutOutKeeperId);
                }
            }

            if (isInUpdate) {
                // 库存状态
                setValueIfNull(entry, "invstatus", invStatus);
                // After the null check, a status whose number is "110" is also replaced when the
                // scheme has a default; for example, a row holding status "110" gets the scheme
                // default, while a row holding any other status keeps it.
                setInvSchemeStatusIfNull(entry, "invstatus", invStatus);
                // 库存类型
                setValueIfNull(entry, "invtype", defaltInvType);
                setValueIfNull(entry, "ownertype", ownerType);
                setValueIfNull(entry, "keepertype", keeperType);
                // 货主
                DynamicObject owner = entry.getDynamicObject("owner");
                if (owner == null) {
                    // 为空时取默认货主
                    Object defalutOwnerId = service.getDefalutOwner(ownerType, rowIndex);
                    entry.set("owner_id", defalutOwnerId);
                }
                // 保管者
                DynamicObject keeper = entry.getDynamicObject("keeper");
                if (keeper == null) {
                    // 为空时取默认保管者
                    Object defalutKeeperId = service.getDefalutKeeper(keeperType, rowIndex);
                    entry.set("keeper_id", defalutKeeperId);
                }
            }
        }
    }

    protected static InvSchemeService getInvSchemeService(DynamicObject obj) {
        // 获取业务方案服务
        return InvSchemeServiceFactory.getService(obj);
    }

    /**
     * <pre>
     * 为空时赋予默认值
     * </pre>
     *
     * @param key
     * @param defaultValue
     */
    private static void setValueIfNull(DynamicObject obj, String key, Object defaultValue) {
        // Both null and an empty String count as missing; any other value is kept, and a null
        // default leaves the field null.
        Object value = obj.get(key);
        if (value == null) {
            // 如果getValue的值为空就赋上默认值
            obj.set(key, defaultValue);
            return;
        }
        if (value instanceof String && StringUtils.isEmpty((String)value)) {
            // 空字符串也视为空，赋上默认值
            obj.set(key, defaultValue);
        }
    }

    /**
     * <pre>
     * 为空,或者编码为110时 赋予默认值
     * </pre>
     * 
     * @param obj
     * @param key
     * @param defaultValue
     */
    private static void setInvSchemeStatusIfNull(DynamicObject obj, String key, DynamicObject defaultValue) {
        // A missing status always takes the default, even a null default, while status "110" is
        // replaced only by a non-null default.
        DynamicObject value = obj.getDynamicObject(key);
        if (value == null) {
            // 如果getValue的值为空就赋上默认值
            obj.set(key, defaultValue);
            return;
        }
        String number = value.getString("number");
        if (SCHEME_ENABLE.equals(number) && defaultValue != null) {
            obj.set(key, defaultValue);
        }
    }

    /**
     * Returns early when there are no entry rows; a null name would throw NullPointerException in
     * the switch.
     */
    public static void reCalFields(DynamicObject obj, String name) {
        /* 转换字段重新计算 */
        DynamicObjectCollection entrycols = obj.getDynamicObjectCollection("billentry");
        // 有分录数据，需要重算
        if (entrycols.size() <= 0) {
            return;
        }
        switch (name) {
            case "im_mdc_ominbill":
            case "im_saloutbill":
            case "im_purinbill":
            case "im_purreceivebill":
            case "im_mdc_omcmplinbill":
            case "im_ospurinbill":
                // Tax-bearing purchase, sales and outsourcing bills use the tax algorithm;
                // transfer bills further down use the simple algorithm with "settlescurrency", and
                // unlisted entities get no recalculation.
                TaxAlgorithmForBotp algo = new TaxAlgorithmForBotp(obj);
                algo.reCalFields();
                break;
            case "im_otherinbill":
            case "im_otheroutbill":
            case "im_productinbill":
            case "im_materialreqoutbill":
            case "im_osmaterialreqoutbill":
                SimpleAlgorithmForBotp simpleAlgo = new SimpleAlgorithmForBotp(obj);
                simpleAlgo.reCalFields();
                break;
            case "im_transdirbill":
            case "im_transinbill":
            case "im_transoutbill":
                SimpleAlgorithmForBotp transAlgo = new SimpleAlgorithmForBotp(obj, "settlescurrency");
                transAlgo.reCalFields();
                break;
            default:
                break;
        }
    }

    /**
     * 设置辅助计量单位
     *
     * @param entrycoll
     */
    @Deprecated
    public static void setAuxptyUnit(DynamicObjectCollection entrycoll) {
        // Applies setEntryAuxptyUnit to every row.
        for (DynamicObject entry : entrycoll) {
            setEntryAuxptyUnit(entry);
        }
    }

    public static void setEntryAuxptyUnit(DynamicObject entry) {
        // A row without material is skipped, but material info whose "masterid" is missing raises
        // a KDBizException.
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INV()));
        }
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        // 没有主要辅助单位
        if (auxptyUnit == null) {
            return;
        }
        // An existing secondary unit on the row is kept; only an empty one takes the material's
        // auxiliary unit.
        DynamicObject billUnit2nd = entry.getDynamicObject("unit2nd");
        if (billUnit2nd == null) {
            // 如果单据的辅助计量单位为空,将货品辅助计量单位设为默认
            entry.set("unit2nd", auxptyUnit);
        }
    }
}
