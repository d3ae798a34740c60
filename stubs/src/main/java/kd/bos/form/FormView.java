// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/** The host's view of one bill; the tips it shows are kept in order. */
public class FormView implements IFormView {
    private final DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();

    public FormView(DynamicObject bill) {
        this.model = new DataModel(bill);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    /** The control added under the key, else one EntryGrid per entry key, else a plain Control. */
    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key,
            k -> model.getDataEntityType().getAllEntities().containsKey(k) ? new EntryGrid(k) : new Control(k));
    }

    @Override
    public void showTipNotification(String tip) {
        tips.add(tip);
    }

    public List<String> getTips() {
        return tips;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }
}
