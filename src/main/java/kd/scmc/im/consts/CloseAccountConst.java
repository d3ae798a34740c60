/*
 * Supplies the localized texts for closing accounts through ResManager, each under its own
 * resource key in scmc-im-business, loaded again on every call.
 */
package kd.scmc.im.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 关账提示信息
 */
public class CloseAccountConst {

    /** 参数：组织、仓库 */
    public static String getLOCKMSGFORMAT() {
        return ResManager.loadKDString("库存组织%s仓库%s正在被其他操作关账，请稍后再试。", "CloseAccountConst_0", "scmc-im-business");
    }

    /**
     * This text, the start-date text and the unclose text have no format placeholders, so they are
     * shown as loaded.
     */
    public static String getCLOSEDATEVALIDATEMSGFORMAT() {
        return ResManager.loadKDString("关账日期不能早于上次关账日期。", "CloseAccountConst_1", "scmc-im-business");
    }

    public static String getCLOSEDATEVALIDATESTARTMSGFORMAT() {
        return ResManager.loadKDString("关账日期不能早于仓库启用日期。", "CloseAccountConst_2", "scmc-im-business");
    }

    /** 参数：组织、仓库 */
    public static String getCloseDateAfterThisMonth() {
        return ResManager.loadKDString("库存组织%s仓库%s的关账日期必须早于本月。", "CloseAccountConst_3", "scmc-im-business");
    }

    public static String getUNCLOSEDATEVALIDATEMSGFORMAT() {
        return ResManager.loadKDString("未设置关账日期，不能反关账。", "CloseAccountConst_4", "scmc-im-business");
    }
}
