// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
