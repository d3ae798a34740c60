// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
