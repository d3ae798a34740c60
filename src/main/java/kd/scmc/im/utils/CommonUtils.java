/*
 * Holds a blank check that counts only null and blank strings as empty, and a formatter for
 * error-code messages.
 */
package kd.scmc.im.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 为空：null 或空白字符串
     */
    public static boolean isNull(Object value) {
        return value == null || (value instanceof String && StringUtils.isBlank(value));
    }

    /**
     * 按参数格式化错误码的提示信息
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
        // Arguments go through String.format, so fewer than the message's %s throw
        // MissingFormatArgumentException.
        return String.format(errorCode.getMessage(), args);
    }
}
