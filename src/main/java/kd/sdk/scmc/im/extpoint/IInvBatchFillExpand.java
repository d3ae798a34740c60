/*
 * Lets extensions add fields to batch fill per entity; the test implementation returns null for
 * other entities.
 */
package kd.sdk.scmc.im.extpoint;

import java.util.List;

/**
 * 批量填充扩展点：返回单据还需批量填充的字段
 */
public interface IInvBatchFillExpand {

    List<String> getFieldKey(String entityNumber);
}
