// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    Control getControl(String key);

    void showTipNotification(String tip);

    String getEntityId();
}
