/*
 * Contract for default owner and keeper ids by type and billentry row index, with separate inbound
 * and outbound variants.
 */
package kd.scmc.im.business.service;

/**
 * 业务方案服务：按货主、保管者类型取分录的默认货主、保管者id
 */
public interface InvSchemeService {

    Object getDefalutOwner(String type, int rowIndex);

    Object getDefalutKeeper(String type, int rowIndex);

    Object getDefalutOutOwner(String type, int rowIndex);

    Object getDefalutOutKeeper(String type, int rowIndex);
}
