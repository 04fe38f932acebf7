// Stand-in for the host platform's form plug-in contract: the events a form view raises on its plug-ins.
package kd.bos.form;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin extends IDataModelChangeListener {
    void setView(IFormView view);

    String getPluginName();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforeClick(BeforeClickEvent evt);

    void click(EventObject evt);

    void itemClick(ItemClickEvent evt);

    void confirmCallBack(MessageBoxClosedEvent evt);

    void closedCallBack(ClosedCallBackEvent evt);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);
}
