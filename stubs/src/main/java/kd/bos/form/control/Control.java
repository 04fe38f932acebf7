// Stand-in for the host platform's control: a keyed part of a form view that plug-ins listen on.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;
    private final List<IFormPlugin> clickListeners = new ArrayList<>();
    private final List<IFormPlugin> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(IFormPlugin listener) {
        clickListeners.add(listener);
    }

    public List<IFormPlugin> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(IFormPlugin listener) {
        itemClickListeners.add(listener);
    }

    public List<IFormPlugin> getItemClickListeners() {
        return itemClickListeners;
    }
}
