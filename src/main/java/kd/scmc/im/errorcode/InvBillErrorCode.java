/*
 * Builds error codes for inventory bills, each with a code id and localized text; the methods are
 * instance methods and return a new ErrorCode on every call.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {

    public ErrorCode getEMPTY_BIZTYPE() {
        return new ErrorCode("im.EMPTY_BIZTYPE",
            ResManager.loadKDString("单据类型未设置默认业务类型，无法确定业务类型。", "InvBillErrorCode_0", "scmc-im-business"));
    }

    /** 参数：单据标识、业务类型名称 */
    public ErrorCode getNO_INVSCHEME() {
        return new ErrorCode("im.NO_INVSCHEME",
            ResManager.loadKDString("单据%s的业务类型%s没有对应的库存事务。", "InvBillErrorCode_1", "scmc-im-business"));
    }

    public ErrorCode getERROR_MATERIAL_INV() {
        return new ErrorCode("im.ERROR_MATERIAL_INV",
            ResManager.loadKDString("物料库存信息没有对应的物料。", "InvBillErrorCode_2", "scmc-im-business"));
    }
}
