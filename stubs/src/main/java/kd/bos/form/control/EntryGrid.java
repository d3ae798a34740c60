// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.form.control;

public class EntryGrid extends Control {
    private final EntryState entryState = new EntryState();

    public EntryGrid(String key) {
        super(key);
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
