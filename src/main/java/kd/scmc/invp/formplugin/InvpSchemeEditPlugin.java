/*
 * Drives the edit form of an inventory planning scheme. On a new record it adds one
 * demand-priority row and fills defaults: the first allowed match mappings, the enabled algorithm
 * scheme, and the demand and supply models with their data-source rows. Lookups registered in
 * registerListener are narrowed in beforeF7Select by status, enable flag, creating org and plan
 * type. Lookups inside the level filter grid are narrowed by the chosen business orgs. The grid's
 * columns follow the level dimension, and its condition is serialized into invlevelfilter_tag on
 * save or submit and restored before binding. Moves on the supply entry are cancelled when they
 * would take the real-time balance source out of first place.
 */
package kd.scmc.invp.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.helper.InvpLevelSchemeFieldHelper;
import kd.scmc.invp.common.helper.PlanTypeHelper;
import kd.scmc.invp.common.util.GetF7DefaultValueUtil;

import org.apache.commons.lang3.StringUtils;

public class InvpSchemeEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Keys hidden after every bind by afterBindData; they are still filled with defaults on a new
	 * record.
	 */
	private static String hiddenFields[] = { "algorithmplan", "demandmodel", "suptodemmapping", "demtolevelmapping",
			"supplymodel", "planadvicemap" };

	/**
	 * Resolves the entity type whose id is stored in the field at the given row. It throws a
	 * business exception naming the field's display name when the value is empty, and another
	 * naming the field key when no metadata exists for that id.
	 */
	@SuppressWarnings("deprecation")
	public static MainEntityType getMainEntityType(IDataModel model, int index, String fieldName) {
		Object entity = model.getValue(fieldName, index);
		if (entity == null) {
			IDataEntityProperty property = model.getDataEntityType().findProperty(fieldName);
			String displayName = property.getDisplayName().getLocaleValue();
			throw new KDBizException(ResManager.loadKDString("先选择“{0}”。", "InvpSchemeEditPlugin_5", "scmc-invp-form", displayName));
		}

		MainEntityType type = (MainEntityType) MetadataServiceHelper
				.getDataEntityType(((DynamicObject) entity).getString("id"));
		if (type == null) {
			throw new KDBizException(ResManager.loadKDString("元数据“{0}”实体已不存在。", "InvpSchemeEditPlugin_6", "scmc-invp-form", fieldName));
		}

		return type;
	}

	private void addBaseDataF7Listener(String... keys) {
		for (String key : keys) {
			// The cast assumes each key is a base-data field; registering this plugin routes the
			// lookup of that field through beforeF7Select.
			BasedataEdit basedataEdit = (BasedataEdit) getControl(key);
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Columns must be set before the saved condition is applied, so the restored condition can
		// refer to the filtered columns.
		initFilterGrid();
		setFilterValue();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Disabling and hiding run after binding so they act on the bound view.
		setEntryEnable();
		setFieldsVisible(false, hiddenFields);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		if (args.getSource() instanceof FormOperate) {
			String operateKey = ((FormOperate) args.getSource()).getOperateKey();
			switch (operateKey) {
			case "save":
			case "submit":
				// Saving or submitting serializes the grid condition into a model field, so the
				// condition is stored with the record instead of living only in the control.
				storeInvLevelFilter();
				break;
			case "moveentryup":
				int selectRow = getSelectRow("supparamentry");
				// Moving up is only checked for the second row, the one that would swap with row
				// 0. For example, with row 0 sourced from im_inv_realbalance and row 1 selected,
				// the move is cancelled with a tip.
				if (selectRow != 1) {
					break;
				}
				DynamicObject supEntity = (DynamicObject) getModel().getValue("supplydatasrc", 0);
				if (supEntity != null && "im_inv_realbalance".equals(supEntity.get("id"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("上移失败，即时库存余额表的供应优先级最高。", "InvpSchemeEditPlugin_13", "scmc-invp-form"));
					args.setCancel(true);
				}
				break;
			case "moveentrydown":
				selectRow = getSelectRow("supparamentry");
				// Moving down is only checked for row 0: if that row holds the real-time balance
				// source, moving it would lower its priority.
				if (selectRow != 0) {
					break;
				}
				supEntity = (DynamicObject) getModel().getValue("supplydatasrc", 0);
				if (supEntity != null && "im_inv_realbalance".equals(supEntity.get("id"))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("下移失败，即时库存余额表的供应优先级最高。", "InvpSchemeEditPlugin_14", "scmc-invp-form"));
					args.setCancel(true);
				}
				break;
			}
		}
	}

	/**
	 * Returns the first selected row index, or -1 when nothing is selected, so an unselected grid
	 * never matches the 0 or 1 checks above.
	 */
	private int getSelectRow(String entryKey) {
		EntryGrid supplyGrid = (EntryGrid) getControl(entryKey);
		int[] selectRows = supplyGrid.getSelectRows();
		int selectRow = -1;
		if (selectRows != null && selectRows.length > 0) {
			selectRow = selectRows[0];
		}
		return selectRow;
	}

	private void storeInvLevelFilter() {
		FilterGrid filterGrid = (FilterGrid) getControl("filtergridap");
		// The current condition of the grid control is read here, not any value kept in the model.
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		String filterJson = SerializationUtils.toJsonString(filterCondition);
		getModel().setValue("invlevelfilter_tag", filterJson);
	}

	private void initFilterGrid() {
		FilterGrid filterGrid = (FilterGrid) getControl("filtergridap");
		// The grid filters level records (invp_invlevel), whether or not a dimension is chosen.
		filterGrid.setEntityNumber("invp_invlevel");
		DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
		if (dimension != null) {
			DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");
			// Collects the entity numbers of the dimension's association objects. bos_org is then
			// removed, so the org dimension gets no column here.
			Set<String> fields = entries.stream()
					.map(entry -> entry.getDynamicObject("associationobject").getString("number"))
					.collect(Collectors.toSet());
			fields.remove("bos_org");
			MainEntityType billEntity = MetadataServiceHelper.getDataEntityType("invp_invlevel");
			List<Map<String, Object>> filterColumns = EntityTypeUtil.getInstance().getFilterColumns(billEntity);
			filterColumns = filterColumns.stream().filter(columInfo -> {
				String fieldName = (String) columInfo.get("fieldName");
				// A column key such as "material.number" is cut to "material" before it is looked
				// up in the dimension set. A key with no dot is compared whole.
				if (fieldName.indexOf(".") > -1) {
					fieldName = fieldName.substring(0, fieldName.indexOf("."));
				}
				return fields.contains(fieldName);
			}).collect(Collectors.toList());
			filterGrid.setFilterColumns(filterColumns);
		}

		// Refreshes the grid in both cases; without a dimension the column list is left as the
		// control has it.
		getView().updateView("filtergridap");
	}

	private void setFilterValue() {
		FilterGrid filterGrid = (FilterGrid) getControl("filtergridap");
		String invLevelFilter = (String) getModel().getValue("invlevelfilter_tag");
		// A null or empty tag leaves the grid with no condition, as on a new record.
		if (!StringUtils.isEmpty(invLevelFilter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(invLevelFilter,
					FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 需求时间
		EntryGrid demPriGrid = (EntryGrid) this.getView().getControl("demprientry");
		// A new scheme starts with exactly one demand-priority row. Row 0 is keyed to the demand
		// date of invp_demand_model.
		batchCreateEntryRows(demPriGrid, "demprientry", 1);
		getModel().setValue("demandentity", "invp_demand_model", 0);
		getModel().setValue("demcolsign", "demanddate", 0);
		getModel().setValue("demcolname", ResManager.loadKDString("需求日期", "InvpSchemeEditPlugin_8", "scmc-invp-form"), 0);
		// Match mappings come first and model defaults last; each step reads its own fields from
		// the model.
		setMatchDimension();
		setAlgoScheme();
		setDemandAndSupplyModel();
	}

	private void setAlgoScheme() {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("status", "=", "C"));
		filters.add(new QFilter("enable", "=", "1"));
		// Without a creating org, the only filters are status C and enabled, and the default
		// lookup gets a null org id.
		DynamicObject planOrg = (DynamicObject) getModel().getValue("createorg");
		Long orgId = null;
		if (planOrg != null) {
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_algoconfig",
					planOrg.getLong("id"));
			if (baseDataFilter != null) {
				filters.add(baseDataFilter);
			}
			orgId = planOrg.getLong("id");
		}
		DynamicObject algoScheme = GetF7DefaultValueUtil.getF7DefaultValue("invp_algoconfig",
				filters.toArray(new QFilter[] {}), orgId);
		getModel().setValue("algorithmplan", algoScheme);
	}

	private void setDemandAndSupplyModel() {
		DynamicObject planOrg = (DynamicObject) getModel().getValue("createorg");
		// With no creating org, both model fields and their source entries are left untouched.
		if (planOrg != null) {
			QFilter demandFilter = new QFilter("enable", "=", "1").and("businessentity", "=", "invp_demand_model");
			QFilter supplyFilter = new QFilter("enable", "=", "1").and("businessentity", "=", "invp_supply_model");
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_model_register",
					planOrg.getLong("id"));
			if (baseDataFilter != null) {
				// The same org base-data filter is added to both the demand filter and the supply
				// filter.
				demandFilter.and(baseDataFilter);
				supplyFilter.and(baseDataFilter);
			}
			DynamicObject defDemModel = GetF7DefaultValueUtil.getF7DefaultValue("invp_model_register",
					demandFilter.toArray(), planOrg.getPkValue());
			getModel().setValue("demandmodel", defDemModel);
			// The value is read back from the model after setValue, so the entry is rebuilt from
			// the stored field value.
			this.fillModelSources(getModel().getValue("demandmodel"), "demandparamentry", "demandsrc", "demandmodel");
			DynamicObject defSupModel = GetF7DefaultValueUtil.getF7DefaultValue("invp_model_register",
					supplyFilter.toArray(), planOrg.getPkValue());
			getModel().setValue("supplymodel", defSupModel);
			this.fillModelSources(getModel().getValue("supplymodel"), "supparamentry", "supplydatasrc", "supplymodel");
		}
	}

	/**
	 * 打开转换规则详情
	 * 
	 * @param view     界面
	 * @param botpKey f7字段
	 */
	public static void showConvertRuleEdit(IFormView view, final String botpKey) {
		// 打开规则详情
		BasedataEdit botpIdEdit = (BasedataEdit) view.getControl(botpKey);
		// Returns quietly when the view has no control for the key, so no listener is added.
		if (botpIdEdit == null) {
			return;
		}
		botpIdEdit.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {

			@Override
			public void accept(BeforeF7ViewDetailEvent event) {
				// Cancelling replaces the default base-data detail view with the conversion rule
				// form opened below.
				event.setCancel(true);
				Object pkId = event.getPkId();
				DynamicObject botpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "botp_crlist");
				// Source and target bill numbers are taken from the cached rule list record, so
				// pkId must exist in botp_crlist.
				String srcEntity = botpObj.getString("sourceentitynumber.number");
				String tgtEntity = botpObj.getString("targetentitynumber.number");
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("botp_convertrule");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setCustomParam("SourceBill", srcEntity);
				showParameter.setCustomParam("TargetBill", tgtEntity);
				showParameter.setCustomParam("ruleId", pkId);
				showParameter.getCustomParams().put("checkRightAppId", "bpm");
				// The page id combines the rule id with the source and target bills, giving each
				// rule and bill pair its own id.
				showParameter.setPageId(pkId + "_" + srcEntity + "_" + tgtEntity);
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setAppId("invp");
				// Opens in view status with the lock plugin attached to the rule form.
				showParameter.addCustPlugin("kd.scmc.invp.formplugin.InvpConvertRuleLockEditPlugin");
				view.showForm(showParameter);
			}
		});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addBaseDataF7Listener("algorithmplan", "entrydemandorg", "entrysupplypolicy", "demandmodel", "supplymodel",
				"suptodemmapping", "demtolevelmapping", "autoputbotp", "planner", "plangroup", "levelfactor",
				"calcrule");
		addClickListeners("demcolname", "unioncolname", "filtercondition");
		FilterGrid filterGrid = (FilterGrid) getControl("filtergridap");
		// Lookups opened from inside the level filter grid go to beforeFilterF7Select, not
		// beforeF7Select.
		filterGrid.addBeforeFilterF7SelectListener(this::beforeFilterF7Select);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
		case "algorithmplan":
			// Only audited (C), enabled algorithm configs that the creating org may use are
			// offered.
			e.addCustomQFilter(new QFilter("status", "=", "C").and("enable", "=", "1").and(getOrgFilter("invp_algoconfig")));
			break;
		case "demandmodel":
		case "supplymodel":
			// One register entity serves both fields; businessentity tells demand models from
			// supply models.
			String businessEntity = "demandmodel".equals(fieldKey) ? "invp_demand_model" : "invp_supply_model";
			e.addCustomQFilter(new QFilter("enable", "=", "1").and("businessentity", "=", businessEntity)
					.and(getOrgFilter("invp_model_register")));
			break;
		case "suptodemmapping":
		case "demtolevelmapping":
			// Offers only the mapping ids computed by getMatchConfIds. For the level mapping with
			// no dimension, that list is empty.
			e.addCustomQFilter(new QFilter("id", "in", getMatchConfIds(fieldKey)));
			break;
		case "planner":
			e.addCustomQFilter(new QFilter("opergrptype", "=", "JHZ").and("invalid", "=", "0"));
			break;
		case "plangroup":
			e.addCustomQFilter(new QFilter("operatorgrouptype", "=", "JHZ").and("enable", "=", "1"));
			break;
		case "levelfactor":
			// Level factors depend on the main plan type. Without one, the lookup is cancelled
			// with a tip instead of opening unfiltered.
			String planType = (String) getModel().getValue("mainplantype");
			if (StringUtils.isEmpty(planType)) {
				getView().showTipNotification(ResManager.loadKDString("请先录入计划类型。", "InvpSchemeEditPlugin_17", "scmc-invp-form"));
				e.setCancel(true);
			} else {
				e.addCustomQFilter(PlanTypeHelper.buildFilter(planType).and("enable", "=", Boolean.TRUE));
			}
			break;
		case "calcrule":
			InvpLevelSchemeFieldHelper.beforeCalRuleSelect(getModel(), getView(), e);
			break;
		default:
			break;
		}
	}

	/** The base data the plan org may use, or null without a plan org. */
	private QFilter getOrgFilter(String entity) {
		DynamicObject planOrg = (DynamicObject) getModel().getValue("createorg");
		// Gives null when no creating org is set; otherwise the base-data sharing filter of that
		// org for the entity.
		return planOrg == null ? null : BaseDataServiceHelper.getBaseDataFilter(entity, planOrg.getLong("id"));
	}

	/** Material and warehouse lookups of the level filter need the inventory orgs; as in InvpFactorTplEditPlugin. */
	private void beforeFilterF7Select(BeforeFilterF7SelectEvent e) {
		String refEntityId = e.getRefEntityId();
		// Any other referenced entity keeps the grid's default lookup.
		if (!Arrays.asList("bd_material", "bd_materialgroup", "bd_warehouse").contains(refEntityId)) {
			return;
		}
		DynamicObjectCollection bosOrgs = (DynamicObjectCollection) getModel().getValue("bosorg");
		// Material and warehouse lookups need at least one business org; an empty multi-select
		// cancels the lookup.
		if (bosOrgs == null || bosOrgs.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先选择“业务组织”。", "InvpMatchConfigEditPlugin_9", "scmc-invp-form"));
			e.setCancel(true);
			return;
		}
		QFilter filter = new QFilter("enable", "=", "1");
		// Material groups are filtered by the enabled flag only. Materials and warehouses must
		// also be audited (C) and usable by any of the chosen business orgs.
		if (!"bd_materialgroup".equals(refEntityId)) {
			// Each multi-select row holds its org under fbasedataid, so the ids are read from
			// there.
			List<Long> orgIds = bosOrgs.stream().map(org -> org.getLong("fbasedataid.id")).collect(Collectors.toList());
			filter.and(BaseDataServiceHelper.getBaseDataFilter(refEntityId, orgIds, true));
			filter.and("status", "=", "C");
		}
		e.addCustomQFilter(filter);
	}

	/** The data source columns come from the demand and supply models (fillModelSources). */
	private void setEntryEnable() {
		// These columns are filled from the chosen model's sources and are not meant to be typed
		// in.
		getView().setEnable(false, "demandsrc", "supplydatasrc");
	}

	private void setFieldsVisible(boolean visible, String... keys) {
		getView().setVisible(visible, keys);
	}

	private void batchCreateEntryRows(EntryGrid grid, String entryKey, int count) {
		// Appends count new rows and refreshes the grid so they are shown.
		getModel().batchCreateNewEntryRow(entryKey, count);
		getView().updateView(grid.getKey());
	}

	/** Each match mapping gets the first mapping it may take (as InvpFactorTplEditPlugin.initMatchConf). */
	private void setMatchDimension() {
		for (String mappingKey : new String[] { "suptodemmapping", "demtolevelmapping" }) {
			List<Object> ids = getMatchConfIds(mappingKey);
			// Takes the first allowed mapping, or clears the field when none qualifies.
			getModel().setValue(mappingKey, ids.isEmpty() ? null : ids.get(0));
		}
	}

	/**
	 * The enabled mappings between the supply and the demand model, or between the demand model and the level whose
	 * level-side fields are the level dimension's entities (as InvpFactorTplEditPlugin.getMatchConfIds).
	 */
	private List<Object> getMatchConfIds(String mappingKey) {
		// The supply mapping links supply to demand, and the level mapping links demand to level.
		// The filter accepts a config in either direction.
		boolean toLevel = "demtolevelmapping".equals(mappingKey);
		String src = toLevel ? "invp_demand_model" : "invp_supply_model";
		String tgt = toLevel ? "invp_invlevel" : "invp_demand_model";
		QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("srcentity", "=", src).and("tgtentity", "=", tgt)
				.or(new QFilter("srcentity", "=", tgt).and("tgtentity", "=", src)));
		DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
		// Without a dimension no level mapping can be matched, so an empty list is returned.
		if (toLevel && dimension == null) {
			return new ArrayList<>(1);
		}
		Set<String> dimensions = toLevel ? dimension.getDynamicObjectCollection("entryentity").stream()
				.map(entry -> entry.getString("associationobject.number")).collect(Collectors.toSet()) : new HashSet<>();
		// bd_materialgroupstandard is dropped from the dimension set before comparing. An empty
		// supply-side set is unaffected.
		dimensions.remove("bd_materialgroupstandard");
		DynamicObject[] configs = BusinessDataServiceHelper.load("invp_matchmapping_config",
				"id,tgtentity,matchentry.tgtmatchfieldkey,matchentry.srcmatchfieldkey", filter.toArray());
		// Supply mappings pass unfiltered. A level mapping passes only when its level-side field
		// keys equal the dimension set exactly. Example: dimensions {bd_material, bd_warehouse}
		// match a config whose level-side keys are {bd_material, bd_warehouse}, but not one with
		// only {bd_material}.
		return Arrays.stream(configs).filter(config -> !toLevel || dimensions.equals(config.getDynamicObjectCollection("matchentry")
				.stream().map(row -> row.getString("invp_invlevel".equals(config.getString("tgtentity.id")) ? "tgtmatchfieldkey"
						: "srcmatchfieldkey")).collect(Collectors.toSet())))
				.map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	/** The entry lists the data sources of the chosen model (invp_model_register entryentityds, as InvPlanHelper reads it). */
	private void fillModelSources(Object modelValue, String entryKey, String srcFieldKey, String modelFieldKey) {
		// Existing rows are deleted first, so clearing the model leaves the entry empty.
		getModel().deleteEntryData(entryKey);
		if (modelValue != null) {
			DynamicObject model = BusinessDataServiceHelper.loadSingle(((DynamicObject) modelValue).getPkValue(), "invp_model_register");
			DynamicObjectCollection sources = model.getDynamicObjectCollection("entryentityds");
			// One row is created per source of the model. Row i then gets source i, keeping the
			// register's order.
			batchCreateEntryRows(getControl(entryKey), entryKey, sources.size());
			for (int i = 0; i < sources.size(); i++) {
				getModel().setValue(srcFieldKey, sources.get(i).getDynamicObject("srcbillds"), i);
			}
		}
		// Only the model field is refreshed here; the entry grid was refreshed when its rows were
		// created.
		getView().updateView(modelFieldKey);
	}
}
