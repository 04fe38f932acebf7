// Stand-in for the host platform's form plug-in base: the view, model, controls, page cache and listener registration.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @Override
    public String getPluginName() {
        return getClass().getName();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Clicks on these controls reach this plug-in's beforeClick and click. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /** Item clicks of these toolbars reach this plug-in's itemClick. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addItemClickListener(this);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }
}
