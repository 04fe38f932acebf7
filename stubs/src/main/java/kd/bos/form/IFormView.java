// Stand-in for the host platform's form view: its model, controls, states, messages and shown forms (kd.bos.standin.FormView runs it).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();
}
