// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.entity.operate;

/** A saved, B submitted, C audited. */
public enum EnumBillStatus {
    A, B, C
}
