// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class BasedataPropEdit extends Control {
    public BasedataPropEdit(String key) {
        super(key);
    }
}
