/*
 * Report form for demand matching details. It limits the plan organization choice to orgs that are
 * both in the plan view and permitted to the current user, and defaults planorg to the request's
 * org when that org qualifies. The user picks calcnum from a plan-log list filtered by that org,
 * and any planorg change clears calcnum so the two filters stay consistent. Hyperlinks in the
 * report list open either the row's stock-level record or its bill, each in a new main tab in view
 * mode.
 */
package kd.scmc.invp.report.matchdetail;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.IReportListModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scmc.invp.business.InvpInitModelHelper;

/**
 * 库存需求匹配明细表
 */
public class InvpMatchDetailRptFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener,
        BeforeF7SelectListener {
    public static final Log log = LogFactory.getLog(InvpMatchDetailRptFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // materialnum also gets the listener, but beforeF7Select acts only on planorg, so material
        // selection is not filtered here.
        this.addF7Listener("planorg", "materialnum");
        this.addClickListeners("calcnum");
        // Hyperlink clicks in the report grid are routed to hyperLinkClick below.
        ReportList reportlist = (ReportList)this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }

    private void addF7Listener(final String... keys) {
        for (final String key : keys) {
            // Each key must name a basedata field, because the control is cast to BasedataEdit.
            final BasedataEdit basedataEdit = (BasedataEdit)this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control)evt.getSource();
        final String key = control.getKey();
        // Clicking calcnum opens the plan-log list. A plan organization is required first so the
        // list can be filtered by it; without one, a business exception stops the click.
        if ("calcnum".equals(key)) {
            final DynamicObject planOrg = this.getModel().getDataEntity().getDynamicObject("planorg");
            if (planOrg == null) {
                throw new KDBizException(ResManager.loadKDString("请填写”计划组织“。",
                        "INVP-E-070056", "scmc-invp-form", new Object[0]));
            }
            ListShowParameter planLogShowParameter = ShowFormHelper.createShowListForm("invp_invplan_log",
                    false);
            planLogShowParameter.getListFilterParameter().setFilter(new QFilter("planorg.id", "=",
                    planOrg.getPkValue()));
            // The action id invp_invplan_log is what closedCallBack checks to route the selected
            // row back into calcnum.
            planLogShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "invp_invplan_log"));
            getView().showForm(planLogShowParameter);
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The default is set only when the current org passes the same plan-view and permission
        // check used for the F7 list, so it matches an org the user could pick.
        final Set<Long> orgIdsByPlanView = this.getHasPermOrgIds();
        final long orgId = RequestContext.get().getOrgId();
        if (orgIdsByPlanView.contains(orgId)) {
            this.getModel().setValue("planorg", orgId);
        }
    }

    /**
     * Only planorg gets a filter; any other key, including materialnum, returns without changes.
     */
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        switch (key) {
            case "planorg":
                this.beforePlanOrgSelect(e);
                break;
            default:
                return;
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        if ("invp_invplan_log".equals(actionId)) {
            this.handlePlanLogCallBack(e.getReturnData());
        }
    }

    /**
     * A null result leaves calcnum unchanged. Otherwise only the first selected row is used: its
     * calcnum is read back from invp_invplan_log by id and written to the calcnum field.
     */
    private void handlePlanLogCallBack(final Object returnData) {
        if (returnData == null) {
            return;
        }
        final ListSelectedRowCollection items = (ListSelectedRowCollection)returnData;
        final Object primaryKeyValue = items.get(0).getPrimaryKeyValue();
        final DynamicObject planLog = QueryServiceHelper.queryOne("invp_invplan_log", "calcnum", new QFilter("id", "=", primaryKeyValue).toArray());
        this.getModel().setValue("calcnum", planLog.getString("calcnum"));
    }

    /**
     * With no permitted orgs, the filter 1 != 1 matches nothing, so the F7 list shows no rows
     * instead of all rows.
     */
    private void beforePlanOrgSelect(final BeforeF7SelectEvent e) {
        final ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        final ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        final Set<Long> hasPermOrgIds = this.getHasPermOrgIds();
        if (hasPermOrgIds.isEmpty()) {
            listFilterParameter.setFilter(new QFilter("1", "!=", 1));
            return;
        }
        listFilterParameter.setFilter(new QFilter("id", "in", hasPermOrgIds));
    }

    /**
     * Starts from the plan-view org set and, unless the permission result grants all orgs, keeps
     * only the ids the current user is permitted for this form in the invp app. Example: plan view
     * {1,2,3} and permitted [2,3,4] give {2,3}.
     */
    private Set<Long> getHasPermOrgIds() {
        final String name = this.getModel().getDataEntityType().getName();
        final Set<Long> orgIdsByPlanView = InvpInitModelHelper.getOrgIdsByPlanView();
        final HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", BizAppServiceHelp.getAppIdByAppNumber("invp"), name, "47150e89000000ac", false);
        if (allPermOrgs.hasAllOrgPerm()) {
            return orgIdsByPlanView;
        }
        final List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
        orgIdsByPlanView.retainAll(hasPermOrgs);
        return orgIdsByPlanView;
    }

    @Override
    public void hyperLinkClick(final HyperLinkClickEvent e) {
        // Dispatches on the clicked column: material opens the stock-level record, billno opens
        // the row's bill, and other columns do nothing.
        final String key = e.getFieldName();
        final ReportList reportList = (ReportList) e.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        int rowIndex = e.getRowIndex();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        switch (key) {
            case "material":
                this.showInvLevel(rowData);
                return;
            case "billno":
                this.showBill(rowData);
                return;
            default:
                break;
        }
    }

    // 显示"库存水位"表中的行数据
    private void showInvLevel(DynamicObject rowData) {
        // Without an invlevel reference, a tip is shown and no form opens.
        DynamicObject invLevel = rowData.getDynamicObject("invlevel");
        if (invLevel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中行的“库存水位信息”为空，无法联查对应的数据。",
                    "INVP-E-532881", "scmc-invp-form", new Object[0]));
            return;
        }
        Object invLevelId = invLevel.getPkValue();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("invp_invlevel");
        formShowParameter.setPkId(invLevelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);

        getView().showForm(formShowParameter);
    }

    // 显示实际对应的单据
    private void showBill(DynamicObject rowData) {
        // Both a bill type and a non-zero bill id are needed; if either is missing, a tip is shown
        // instead of opening a form.
        DynamicObject billTypeDym = rowData.getDynamicObject("billtype");
        if (billTypeDym == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中行的“单据类型”为空，无法联查对应的单据。",
                    "INVP-E-460131", "scmc-invp-form", new Object[0]));
            return;
        }
        long billId = rowData.getLong("billid");
        if (billId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中行的“单据ID”为空，无法联查对应的单据。",
                    "INVP-E-428317", "scmc-invp-form", new Object[0]));
            return;
        }
        // The bill type's id string serves as the form id, so the row opens in the form of its own
        // bill type.
        String billType = billTypeDym.getString("id");
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(billType);
        formShowParameter.setPkId(billId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);

        getView().showForm(formShowParameter);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        switch (key) {
            case "planorg":
                this.changePlanOrg();
                break;
        }
    }

    /**
     * Any planorg change, including clearing it, empties calcnum, because the plan-log list that
     * calcnum comes from is filtered by planorg.
     */
    private void changePlanOrg() {
        this.getModel().setValue("calcnum", null);
    }
}
