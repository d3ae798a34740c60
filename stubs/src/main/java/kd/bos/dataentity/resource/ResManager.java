// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text itself: the stand-in holds no translations. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
