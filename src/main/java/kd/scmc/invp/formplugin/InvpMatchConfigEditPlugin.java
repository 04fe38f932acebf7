/*
 * Edits a match-field mapping configuration whose "matchentry" rows pair a target field from
 * "tgtentity" with a source field from "srcentity". Clicking a field cell stores the current row
 * in the page cache under "rowIndex" and opens a picker. Match type "A" opens a plain field tree.
 * Match type "B" opens a tree limited by selection strategies built from the row's group relation.
 * closedCallBack then writes the picked field's text and id into that cached row. Changing either
 * header entity asks for confirmation, and confirmCallBack either clears all entries and keeps the
 * new entity or restores the old one.
 */
package kd.scmc.invp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.invp.business.IColsSelectStrategy;
import kd.scmc.invp.business.strategy.CompositeStrategy;
import kd.scmc.invp.business.strategy.DefaultSelectStrategy;
import kd.scmc.invp.business.strategy.TypeSelectStategy;
import kd.scmc.invp.common.Lang.InvpLang;
import kd.scmc.invp.common.helper.FormShowHelper;

/**
 * 匹配字段映射 编辑单据插件
 *
 */
public class InvpMatchConfigEditPlugin extends AbstractFormPlugin {

	/**
	 * 注册监听事件
	 * 
	 * @param e 事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These clicks drive clickSelectedField, which opens the field picker.
		this.addClickListeners("tgtmatchfield", "srcmatchfield");
	}

	/**
	 * 属性值监听事件
	 *
	 * @param e 事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String changeKey = e.getProperty().getName();
		IDataModel model = this.getModel();
		// The row comes from the current entry row, not from the change set, so it is only right
		// while the user edits the focused row.
		int rowIndex = model.getEntryCurrentRowIndex("matchentry");
		ChangeData changeData = e.getChangeSet()[0];

		if ("matchgroup".equals(changeKey) || "matchtype".equals(changeKey)) {
			// The four resets are wrapped in init mode so they do not raise further
			// property-change handling. The grid is then refreshed explicitly, because the view
			// does not pick up changes made during init.
			model.beginInit();
			model.setValue("tgtmatchfield", null, rowIndex);
			model.setValue("srcmatchfield", null, rowIndex);
			model.setValue("tgtmatchfieldkey", null, rowIndex);
			model.setValue("srcmatchfieldkey", null, rowIndex);
			model.endInit();
			this.getView().updateView("matchentry");
		} else if ("tgtentity".equals(changeKey)
				|| "srcentity".equals(changeKey)) {
			// 切换单据实体会清空已填写的数据，所以要先进行确认操作
			entityChanged(changeData.getOldValue(), changeData.getNewValue(), changeKey);
		} else if ("tgtmatchfield".equals(changeKey)
				|| "srcmatchfield".equals(changeKey)) {
			String newValue = (String) changeData.getNewValue();
			// Clearing a field's text clears only that field's key and leaves the other side's
			// selection in place.
			if (newValue.isEmpty()) {
				String key = "tgtmatchfield".equals(changeKey)
						? "tgtmatchfieldkey"
						: "srcmatchfieldkey";
				model.beginInit();
				model.setValue(key, null, rowIndex);
				model.endInit();
				this.getView().updateView("matchentry");
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String fieldKey = control.getKey();
		if ("tgtmatchfield".equals(fieldKey) || "srcmatchfield".equals(fieldKey)) {
			clickSelectedField(fieldKey);
		}
	}

	/**
	 * 关闭表单监听事件
	 *
	 * @param e 事件对象
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		IDataModel model = this.getModel();
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		if (returnData == null) {
			return;
		}
		String actionId = e.getActionId();
		// The action id is the field key that was passed when the picker opened, so it tells which
		// side the returned field belongs to.
		switch (actionId) {
		case "tgtmatchfield":
			// The entity number is read again so closeCallSetEntryField can reject a pick that is
			// an entity node rather than a field.
			String tgtEntityNumber = ((DynamicObject) model.getValue("tgtentity"))
					.getString("number");
			closeCallSetEntryField((String) returnData, "tgtmatchfield",
					"tgtmatchfieldkey", tgtEntityNumber);
			break;
		case "srcmatchfield":
			String srcEntityNumber = ((DynamicObject) model.getValue("srcentity"))
					.getString("number");
			closeCallSetEntryField((String) returnData, "srcmatchfield",
					"srcmatchfieldkey", srcEntityNumber);
			break;
		default:
			break;
		}
	}

	/**
	 * 部分字段值改变会清空已填写的数据，在这些字段值改变前都需要先进行确认判断
	 *
	 * @param oldValue  改变前的目标字段实体
	 * @param newValue  改变后的值
	 * @param changeKey 改变的字段名称
	 */
	private void entityChanged(Object oldValue, Object newValue, String changeKey) {
		// With no previous entity (a first selection) no confirmation is shown, and the new value
		// and existing rows stay.
		if (oldValue != null) {
			// The changed key and the old and new primary keys travel as the JSON custom value of
			// the confirm box and come back in confirmCallBack. When the entity was cleared,
			// "newValue" is absent.
			Map<String, Object> confirmParam = new HashMap<>(4);
			confirmParam.put("changeValue", changeKey);
			// 目标单据实体字段的旧值
			confirmParam.put("oldValue", ((DynamicObject) oldValue).getPkValue());
			// 清空时可能会获取不到newValue
			if (newValue != null) {
				// 目标单据实体字段的新值
				confirmParam.put("newValue", ((DynamicObject) newValue).getPkValue());
			}
			DynamicProperty property = MetadataServiceHelper
					.getDataEntityType("invp_matchmapping_config").getProperty(changeKey);
			String msg = InvpLang.changeEntity("scmc-invp-form", property.getDisplayName().getLocaleValue());
			ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("changeCallBack", this);
			// The prompt names the changed field by its display name from the
			// "invp_matchmapping_config" metadata.
			this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener,
					null, SerializationUtils.toJsonString(confirmParam));
		}
	}

	/**
	 * 确认框回调事件
	 *
	 * @param evt 事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		String param = evt.getCustomVaule();
		if ("changeCallBack".equals(callBackId)) {
			updateEntityValue(result, param);
		}
	}

	/**
	 * 根据选择的结果更新单据实体字段的值
	 * 
	 * @param result 选择的结果
	 * @param param  变更的字段
	 */
	private void updateEntityValue(MessageBoxResult result, String param) {
		// Without the JSON parameter there is nothing to apply or restore.
		if (StringUtils.isBlank(param)) {
			return;
		}
		Map<String, Object> paramMap = SerializationUtils.fromJsonString(param, Map.class);
		String changeKey = (String) paramMap.get("changeValue");
		IDataModel model = this.getModel();
		// Init mode keeps the entity written back below from re-entering propertyChanged and
		// opening another confirmation. For example, with old key 100 and new key 200, Yes deletes
		// the entries, adds one blank row and sets 200; any other result sets 100 back.
		model.beginInit();
		if (MessageBoxResult.Yes.equals(result)) {
			// 删除分录数据
			model.deleteEntryData("matchentry");
			// One empty row is left so the user can start filling the grid at once.
			model.createNewEntryRow("matchentry");
			// If the entity was cleared, "newValue" is absent, get returns null, and the field
			// stays empty.
			model.setValue(changeKey, paramMap.get("newValue"));
		} else {
			model.setValue(changeKey, paramMap.get("oldValue"));
		}
		model.endInit();
		this.getView().updateView();
	}

	/**
	 * Chooses the header entity for the clicked side and warns, without opening anything, when
	 * that entity is not set yet. The current row's match type then decides which picker opens.
	 */
	private void clickSelectedField(String fieldKey) {
		IDataModel model = this.getModel();
		DynamicObject entity = null;

		String propertyKey = "tgtentity";
		if ("tgtmatchfield".equals(fieldKey)) {
			entity = model.getDataEntity().getDynamicObject("tgtentity");
		} else if ("srcmatchfield".equals(fieldKey)) {
			entity = model.getDataEntity().getDynamicObject("srcentity");
			propertyKey = "srcentity";
		}

		if (entity == null) {
			getView().showTipNotification(
					InvpLang.plsSelectedValue("invp_matchmapping_config", propertyKey));
			return;
		}

		int rowIndex = model.getEntryCurrentRowIndex("matchentry");
		DynamicObject curRow = model.getEntryRowEntity("matchentry", rowIndex);
		String matchType = curRow.getString("matchtype");
		String entityNumber = entity.getString("number");
		showSelectFieldForm(matchType, entityNumber, rowIndex, fieldKey);
	}

	private void showSelectFieldForm(String matchType, String entityNumber, int rowIndex, String fieldKey) {
		// The row index is cached because closedCallBack has no other way to know which row opened
		// the picker.
		this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
		IDataModel model = this.getModel();
		// 直窗
		if ("A".equals(matchType)) {
			FormShowHelper.showTreeForm(this, entityNumber, Boolean.FALSE, fieldKey);
		} else if ("B".equals(matchType)) {
			// 分组直窗
			DynamicObject curRow = model.getEntryRowEntity("matchentry", rowIndex);
			DynamicObject matchGroup = curRow.getDynamicObject("matchgroup");
			if (matchGroup == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择“分组关系”。", "InvpMatchConfigEditPlugin_6", "scmc-invp-form"));
				return;
			}
			// 获取分组关系中的数据对象和分组对象编码
			DynamicObject dataObj = matchGroup.getDynamicObject("dataobj");
			String dataObjNumber = dataObj.getString("number");
			DynamicObject groupObj = matchGroup.getDynamicObject("groupobj");
			String groupObjNumber = groupObj.getString("number");
			IColsSelectStrategy selectStrategy = buildSelectedStrategy(rowIndex, dataObjNumber, groupObjNumber,
					fieldKey);
			FormShowHelper.showColsTreeForm(this, entityNumber, selectStrategy, null, Boolean.FALSE, fieldKey);
		}
	}

	/**
	 * Builds one TypeSelectStategy for the data object, using a MaterielProp when that object is
	 * "bd_material", and one for the group object. If the other side's field is already picked and
	 * found, its base entity decides the choice. For example, with group object "G", a target
	 * field based on "G" makes the source picker offer only data-object fields, and otherwise only
	 * group-object fields.
	 */
	private IColsSelectStrategy buildSelectedStrategy(int rowIndex, String dataObjNum, String groupObjNum,
			String fieldKey) {
		IDataModel model = this.getModel();
		IDataEntityProperty dataProp = "bd_material".equals(dataObjNum) ? new MaterielProp() : new BasedataProp();
		((BasedataProp) dataProp).setBaseEntityId(dataObjNum);
		IDataEntityProperty dataPropGroup = new BasedataProp();
		((BasedataProp) dataPropGroup).setBaseEntityId(groupObjNum);

		// 得到分组直窗选择规则数据
		TypeSelectStategy selectStrategyData = new TypeSelectStategy(dataProp, false);
		// 得到直窗选择分组规则数据
		TypeSelectStategy selectStrategyGroup = new TypeSelectStategy(dataPropGroup, false);

		// 数据来源字段的标识
		String srcNum = (String) model.getValue("srcmatchfieldkey", rowIndex);
		// 目标字段的标识
		String targetNum = (String) model.getValue("tgtmatchfieldkey", rowIndex);

		if ("tgtmatchfield".equals(fieldKey) && StringUtils.isNotEmpty(srcNum)) {
			// 当点击目标单据实体字段按钮时
			// 获取数据来源单据实体的MainEntityType对象
			String srcEntityNumber = ((DynamicObject) model.getValue("srcentity"))
					.getString("number");
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcEntityNumber);

			// The found property is cast to BasedataProp, so the opposite field is expected to be
			// a base-data field.
			DynamicProperty property = RowDataModel.findProperty(mainEntityType, srcNum);
			if (property != null) {
				String selectedProp = ((BasedataProp) property).getBaseEntityId();
				return groupObjNum.equals(selectedProp) ? selectStrategyData : selectStrategyGroup;
			}
		} else if ("srcmatchfield".equals(fieldKey) && StringUtils.isNotEmpty(targetNum)) {
			// 当点击数据来源字段按钮时
			String tarEntityNumber = ((DynamicObject) model.getValue("tgtentity"))
					.getString("number");
			MainEntityType type = MetadataServiceHelper.getDataEntityType(tarEntityNumber);
			DynamicProperty property = RowDataModel.findProperty(type, targetNum);
			if (property != null) {
				String selectedProp = ((BasedataProp) property).getBaseEntityId();
				return groupObjNum.equals(selectedProp) ? selectStrategyData : selectStrategyGroup;
			}
		}

		// 组合策略，把前面两种策略进行组合
		return new CompositeStrategy(Arrays.<DefaultSelectStrategy>asList(selectStrategyData, selectStrategyGroup));
	}

	/**
	 * 选中的字段返回值封装
	 *
	 * @param returnData  JsonObject
	 * @param field       字段
	 * @param fieldKey    字段key
	 * @param entityNumber 实体的number
	 */
	public void closeCallSetEntryField(String returnData, String field, String fieldKey, String entityNumber) {
		IDataModel model = this.getModel();
		String currentRowIndex = getPageCache().get("rowIndex");
		int rowIndex = Integer.parseInt(currentRowIndex);
		JSONArray jsonArr = SerializationUtils.fromJsonString(returnData, JSONArray.class);
		if (jsonArr == null || jsonArr.isEmpty()) {
			return;
		}
		Map<String, EntityType> entryMap = MetadataServiceHelper.getDataEntityType(entityNumber).getAllEntities();
		JSONObject jsonObject = jsonArr.getJSONObject(0);
		if (entryMap.containsKey(jsonObject.get("id"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择具体的字段。", "InvpMatchConfigEditPlugin_2", "scmc-invp-form"));
		} else {
			model.setValue(field, jsonObject.get("text"), rowIndex);
			model.setValue(fieldKey, jsonObject.get("id"), rowIndex);
		}
	}

}
