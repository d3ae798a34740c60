/*
 * Gives the comma-separated list of inventory scheme fields, inbound and outbound, that
 * InvSchemeHelper loads.
 */
package kd.scmc.im.consts;

/**
 * 库存事务字段
 */
public class InvSchemeConst {

    public static String getAllSelector() {
        return "billform,biztype,isinupdate,isoutupdate,ownertype,keepertype,outownertype,outkeepertype,"
            + "invstatus,invtype,outinvstatus,outinvtype";
    }
}
