// Stand-in for the host platform's form view and the host's part that opens forms and acts on them as a user.
// The form part of a metadata file: "form": {"plugins": [...], "controls": {key: {"type": "fieldset"|"container"|
// "tab"|"entrygrid"|"reportlist" (+ "query": query plug-in, "fields": its reference columns)|other, "class": control class (optional), "items": [keys]}}}. Fields give field edits, entries
// give entry grids; controls not declared there and not fields are absent (getControl gives null).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** A confirm the form showed and the user has not answered yet. */
    public static final class Confirm {
        public final String message;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    private final FormShowParameter parameter;
    private final FormView parent;
    private final MainEntityType type;
    private final JSONObject form;
    private AbstractFormDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    private FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        String formId = parameter.getFormId();
        this.type = EntityMetadataCache.exists(formId) ? EntityMetadataCache.getDataEntityType(formId) : null;
        JSONObject spec = type == null ? null : type.getMetadata().getJSONObject("form");
        this.form = spec == null ? new JSONObject() : spec;
    }

    // ---------------------------------------------------------------- opening

    /** Opens the form on a new record. */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens the form on the stored record with this primary key. */
    public static FormView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return open(parameter);
    }

    public static FormView open(FormShowParameter parameter) {
        FormView view = new FormView(parameter, null);
        view.start();
        return view;
    }

    /** Plug-ins, registerListener, new or loaded data, beforeBindData, afterBindData. */
    private void start() {
        if (type == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        JSONArray declared = form.getJSONArray("plugins");
        if (declared != null) {
            names.addAll(declared.toJavaList(String.class));
        }
        names.addAll(parameter.getCustPlugins());
        for (String name : names) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Cannot create " + name + ": " + e);
            }
        }
        model = new AbstractFormDataModel(type) {
        };
        plugins.forEach(model::addDataModelChangeListener);
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.registerListener(event));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, type.getName());
            if (record == null) {
                throw new KDBizException("No " + type.getName() + " with id " + pk);
            }
            model.loadData(record);
            plugins.forEach(p -> p.afterLoadData(event));
        } else {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(event));
        }
        plugins.forEach(p -> p.beforeBindData(event));
        plugins.forEach(p -> p.afterBindData(event));
    }

    // ---------------------------------------------------------------- what a user does

    /** The user edits a field (of this entry row when row >= 0). */
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        selectRow(key, row);
        model.setValue(key, value, row);
    }

    /** The user adds a row to an entry. */
    public int addRow(String entryKey) {
        return model.createNewEntryRow(entryKey);
    }

    /** The user clicks a control (in this entry row when row >= 0): beforeClick, then click, on the plug-ins that listen. */
    public void click(String key) {
        click(key, -1);
    }

    public void click(String key, int row) {
        selectRow(key, row);
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        control.getClickListeners().forEach(p -> p.beforeClick(before));
        if (!before.isCancel()) {
            EventObject event = new EventObject(control);
            control.getClickListeners().forEach(p -> p.click(event));
        }
    }

    /** The user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        Control toolbar = getControl(toolbarKey);
        ItemClickEvent event = new ItemClickEvent(toolbar, itemKey);
        toolbar.getItemClickListeners().forEach(p -> p.itemClick(event));
    }

    /** The user selects a page of a tab control. */
    public void selectTab(String tabKey, String pageKey) {
        Tab tab = getControl(tabKey);
        TabSelectEvent event = new TabSelectEvent(tab, pageKey);
        for (TabSelectListener listener : new ArrayList<>(tab.getTabSelectListeners())) {
            listener.tabSelected(event);
        }
    }

    /** The user opens the lookup (F7) of a reference field: the rows the list shows, or null when a listener cancelled it. */
    public List<DynamicObject> lookup(String key) {
        return lookup(key, -1);
    }

    public List<DynamicObject> lookup(String key, int row) {
        selectRow(key, row);
        BasedataEdit edit = getControl(key);
        IDataEntityProperty property = edit.getProperty();
        String base = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                : ((MulBasedataProp) property).getBaseEntityId();
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(base);
        String entry = model.getEntryKeyOf(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property,
                entry == null ? 0 : model.getEntryCurrentRowIndex(entry), list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        filters.removeIf(Objects::isNull);
        return Query.load(base, filters.toArray(new QFilter[0]), null);
    }

    /** The user runs the report (its search button): the rows the report list now shows. */
    public List<DynamicObject> search(String listKey) {
        ReportList list = getControl(listKey);
        list.refresh();
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < list.getReportModel().getRowCount(); i++) {
            rows.add(list.getReportModel().getRowData(i));
        }
        return rows;
    }

    /** The user clicks the link cell of a column in a row of a report list. */
    public void hyperLinkClick(String listKey, int row, String fieldName) {
        this.<ReportList>getControl(listKey).hyperLinkClick(fieldName, row);
    }

    /** The rows a shown list form offers: its entity's rows that pass its filters. */
    public List<DynamicObject> listRows() {
        ListShowParameter list = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        filters.removeIf(Objects::isNull);
        return Query.load(list.getBillFormId(), filters.toArray(new QFilter[0]), null);
    }

    /** The user answers the last confirm the form showed. */
    public void answer(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No confirm is open on " + parameter.getFormId());
        }
        Confirm confirm = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.listener.getCallBackId(), result,
                confirm.customValue);
        if (confirm.listener.getPlugin() != null) {
            confirm.listener.getPlugin().confirmCallBack(event);
        } else {
            plugins.forEach(p -> p.confirmCallBack(event));
        }
    }

    /** The user runs an operation: beforeDoOperation, the entity's operation (when it declares one), afterDoOperation. */
    public OperationResult operate(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        JSONObject operations = type.getMetadata().getJSONObject("operations");
        OperationResult result = operations != null && operations.containsKey(operateKey)
                ? OperationServiceHelper.executeOperate(operateKey, type.getName(),
                        new Object[] {model.getDataEntity()}, OperateOption.create())
                : new OperationResult();
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private void selectRow(String key, int row) {
        if (row >= 0 && model != null && model.getDataEntityType().findProperty(key) != null) {
            String entry = model.getEntryKeyOf(key);
            if (entry != null) {
                model.setEntryCurrentRowIndex(entry, row);
            }
        }
    }

    // ---------------------------------------------------------------- what the form shows

    /** Tips, errors and other messages, in the order shown. */
    public List<String> getMessages() {
        return messages;
    }

    /** Confirms not answered yet. */
    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** Forms this form showed, each open as a view of its own. */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    public FormView getShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnable(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnable(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnable(key));
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return type == null ? null : type.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        JSONObject declared = form.getJSONObject("controls");
        JSONObject spec = declared == null ? null : declared.getJSONObject(key);
        if (spec != null) {
            Control control;
            String kind = spec.getString("type") == null ? "" : spec.getString("type");
            if (spec.getString("class") != null) {
                try {
                    control = (Control) Class.forName(spec.getString("class")).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException("Cannot create control " + key + ": " + e);
                }
            } else if ("tab".equals(kind)) {
                control = new Tab();
            } else if ("fieldset".equals(kind) || "container".equals(kind)) {
                control = new Container();
            } else if ("entrygrid".equals(kind)) {
                control = new EntryGrid();
            } else if ("reportlist".equals(kind)) {
                control = new ReportList();
                ((ReportList) control).setUp(spec.getString("query"), EntityMetadataCache.rowType(key, spec));
            } else {
                control = new Control();
            }
            JSONArray items = spec.getJSONArray("items");
            if (control instanceof Container && items != null) {
                ((Container) control).getItemKeys().addAll(items.toJavaList(String.class));
            }
            return control;
        }
        IDataEntityProperty property = type == null ? null : type.findProperty(key);
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        if (property != null) {
            FieldEdit edit = property instanceof BasedataProp || property instanceof MulBasedataProp
                    ? new BasedataEdit() : new FieldEdit();
            edit.setProperty(property);
            return edit;
        }
        return null;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /**
     * Does nothing in this stub. The platform's view sends the model's current values to the
     * client here, but this view has no client, and its state is read straight from the model.
     */
    @Override
    public void updateView() {
    }

    /**
     * This is also empty in this stub, unlike the platform's view, which refreshes that one
     * control's display on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * This is empty in this stub as well, whereas the platform's view refreshes that control's
     * cell in the given entry row on the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    /**
     * In this stub the text is only appended to the list that getMessages returns. The platform's
     * view shows it to the user as a tip notification.
     */
    @Override
    public void showTipNotification(String msg) {
        messages.add(msg);
    }

    /**
     * In this stub the text lands in the same list as tips, so a caller cannot tell the two kinds
     * apart. The platform's view shows it as an error notification.
     */
    @Override
    public void showErrorNotification(String msg) {
        messages.add(msg);
    }

    /**
     * In this stub the detail, options, confirm type and button names are ignored and nothing is
     * shown. The platform's view displays a message box built from them. Only the message,
     * listener and custom value are kept, and they stay pending until answer pops them.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new Confirm(msg, listener, customValue));
    }

    @Override
    public void showForm(FormShowParameter shown) {
        FormView child = new FormView(shown, this);
        shownForms.add(child);
        child.start();
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes this form; a shown form's close callback reaches its plug-in in the parent with the returned data. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        Consumer<IFormPlugin> notify = p -> p.closedCallBack(event);
        if (callBack.getPlugin() != null) {
            notify.accept(callBack.getPlugin());
        } else {
            parent.plugins.stream().filter(p -> p.getPluginName().equals(callBack.getClassName())).forEach(notify);
        }
    }
}
