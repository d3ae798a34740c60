// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.form.control;

import java.util.HashMap;

/** The grid's state, with the field that holds the focus. */
public class EntryState extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    private String focusField;

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
