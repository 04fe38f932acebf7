/*
 * Builds field trees from entity metadata and opens them, or the filter dialog, modally with a
 * close callback under the caller's actionId. It then writes the returned choice back into the
 * model. The row-based show methods stash the row index in the page cache, and showFilterForm
 * stashes the entity number there. The matching closeCall methods read those values back, so a
 * callback must use the same page cache and follow its show call. All tree dialogs are opened
 * through one private method, so they share their parameters.
 */
package kd.scmc.invp.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.invp.business.IColsSelectStrategy;
import kd.scmc.invp.business.strategy.TypeSelectStategy;

import org.apache.commons.lang3.StringUtils;

/**
 * 字段树、过滤条件对话框的打开与回填。
 * 字段树对话框返回所选节点的 JSON 数组 [{id, text}]（自定义树返回节点 id）；分录字段的 id 为“分录标识.字段标识”。
 */
public class FormShowHelper {

    /**
     * 字段树对话框
     */
    public static final String FIELD_TREE_FORM = "bos_fieldtree";

    /**
     * 过滤条件对话框，返回 CRCondition 的 JSON
     */
    public static final String FILTER_FORM = "bos_filtercondition";

    /**
     * Page cache key for the entry row, written by the row-based show methods and read by
     * closeCallSetEntryField.
     */
    private static final String ROW_INDEX = "rowIndex";

    /**
     * Page cache key for the entity whose metadata closeCallSetFilter compiles the formula
     * against.
     */
    private static final String FILTER_ENTITY = "filterEntityNumber";

    /**
     * 实体字段树（含分录字段）
     */
    public static void showTreeForm(AbstractFormPlugin plugin, String entityNumber, Boolean isMulti, String actionId) {
        // No strategy means every field is listed.
        showColsTreeForm(plugin, entityNumber, null, null, isMulti, actionId);
    }

    /**
     * 实体字段树（含分录字段），只列出策略选中的字段
     */
    public static void showColsTreeForm(AbstractFormPlugin plugin, String entityNumber, IColsSelectStrategy strategy,
                                        Map<String, Object> customParams, Boolean isMulti, String actionId) {
        TreeNode root = buildTree(entityNumber, strategy, true);
        // Boolean.TRUE.equals turns a null isMulti into single selection. returnid stays false for
        // every entity tree here; only the custom tree sets it.
        showTree(plugin, SerializationUtils.toJsonString(root), customParams, Boolean.TRUE.equals(isMulti), false, actionId);
    }

    /**
     * 单据头字段树
     */
    public static void showColTreeForm(AbstractFormPlugin plugin, String entityNumber, boolean isMulti, String actionId) {
        // withEntry false leaves entry nodes out, so only header fields can be picked.
        TreeNode root = buildTree(entityNumber, null, false);
        showTree(plugin, SerializationUtils.toJsonString(root), null, isMulti, false, actionId);
    }

    /**
     * 分录行的字段树（含分录字段），给定基础资料字段时只列出引用同一实体的字段
     */
    public static void showColTreeFormWithEntry(AbstractFormPlugin plugin, String entityNumber, int rowIndex,
                                                Boolean isMulti, String actionId, BasedataProp filterProp) {
        // Stored before the dialog opens; a later row-based show call overwrites the row a pending
        // callback will fill.
        plugin.getPageCache().put(ROW_INDEX, String.valueOf(rowIndex));
        // includeMulti is false, so multi-select basedata fields are not offered even when they
        // reference the same entity.
        IColsSelectStrategy strategy = filterProp == null ? null : new TypeSelectStategy(filterProp, false);
        TreeNode root = buildTree(entityNumber, strategy, true);
        showTree(plugin, SerializationUtils.toJsonString(root), null, Boolean.TRUE.equals(isMulti), false, actionId);
    }

    /**
     * 分录行的自定义树，返回所选节点的 id
     */
    public static void showCustomColTreeFormWithEntry(AbstractFormPlugin plugin, String treeNodeJson, int rowIndex,
                                                      boolean isMulti, String actionId) {
        plugin.getPageCache().put(ROW_INDEX, String.valueOf(rowIndex));
        // The caller's tree JSON is passed unchanged, with returnid true.
        showTree(plugin, treeNodeJson, null, isMulti, true, actionId);
    }

    /**
     * 分录行的字段树，只列出策略选中的字段
     *
     * @param onlyHead 只列单据头字段
     */
    public static void showBillColsTreeForm(AbstractFormPlugin plugin, String entityNumber, int rowIndex,
                                            IColsSelectStrategy strategy, Map<String, Object> customParams,
                                            boolean isMulti, boolean onlyHead, String actionId) {
        plugin.getPageCache().put(ROW_INDEX, String.valueOf(rowIndex));
        // onlyHead true gives a header-only tree, as showColTreeForm does, but with a strategy and
        // custom params.
        TreeNode root = buildTree(entityNumber, strategy, !onlyHead);
        showTree(plugin, SerializationUtils.toJsonString(root), customParams, isMulti, false, actionId);
    }

    /**
     * 过滤条件对话框，带出已有条件
     */
    public static void showFilterForm(AbstractFormPlugin plugin, IDataModel model, String entityNumber,
                                      String filterJsonKey, String actionId) {
        plugin.getPageCache().put(FILTER_ENTITY, entityNumber);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FILTER_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityNumber", entityNumber);
        // The value stored under filterJsonKey is handed to the dialog, so it opens with the
        // existing condition.
        parameter.setCustomParam("filter", model.getValue(filterJsonKey));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 字段树返回后回填单据头的字段名称与标识
     */
    public static void closeCallSetField(IDataModel model, IPageCache pageCache, String returnData, String field,
                                         String fieldKey) {
        // Only the first selected node is used, even in a multi-select tree.
        JSONObject node = firstNode(returnData);
        if (node != null) {
            model.setValue(field, node.get("text"));
            model.setValue(fieldKey, node.get("id"));
        }
    }

    /**
     * 字段树返回后回填打开时所在分录行的字段名称与标识
     */
    public static void closeCallSetEntryField(IDataModel model, IPageCache pageCache, String returnData, String field,
                                              String fieldKey) {
        JSONObject node = firstNode(returnData);
        if (node != null) {
            // Integer.parseInt throws if no row-based show call stored a row in this page cache.
            int rowIndex = Integer.parseInt(pageCache.get(ROW_INDEX));
            model.setValue(field, node.get("text"), rowIndex);
            model.setValue(fieldKey, node.get("id"), rowIndex);
        }
    }

    /**
     * 过滤条件返回后回填条件描述、条件 JSON 与条件公式
     */
    public static void closeCallSetFilter(IDataModel model, IPageCache pageCache, String returnData, String descField,
                                          String jsonField, String formulaField) {
        // A blank result leaves all three fields unchanged.
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        // The condition is compiled against the entity cached by showFilterForm, and the first
        // script of the built filter becomes the formula.
        CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(pageCache.get(FILTER_ENTITY));
        FilterBuilder builder = new FilterBuilder(type, condition.getFilterCondition());
        builder.buildFilter();
        String formula = builder.buildFilterScript()[0];
        // The raw JSON is stored as returned; passing this field as filterJsonKey to
        // showFilterForm reopens the dialog with it.
        model.setValue(jsonField, returnData);
        model.setValue(formulaField, formula);
        // The description falls back to the formula when the condition has no description text.
        model.setValue(descField, StringUtils.isBlank(condition.getExprDesc()) ? formula : condition.getExprDesc());
    }

    private static JSONObject firstNode(String returnData) {
        if (StringUtils.isBlank(returnData)) {
            return null;
        }
        // A null or empty array yields null, which both field callbacks treat as nothing chosen.
        JSONArray nodes = SerializationUtils.fromJsonString(returnData, JSONArray.class);
        return nodes == null || nodes.isEmpty() ? null : nodes.getJSONObject(0);
    }

    private static void showTree(AbstractFormPlugin plugin, String treeNodeJson, Map<String, Object> customParams,
                                 boolean isMulti, boolean returnId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FIELD_TREE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Custom params are copied first, so treenodes, multi and returnid always override
        // same-named entries.
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        parameter.setCustomParam("treenodes", treeNodeJson);
        parameter.setCustomParam("multi", isMulti);
        parameter.setCustomParam("returnid", returnId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * 实体节点下挂单据头字段，需要时再挂各分录节点及其字段
     */
    private static TreeNode buildTree(String entityNumber, IColsSelectStrategy strategy, boolean withEntry) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        // The root node has an empty parent id and the entity number as its id; header field ids
        // get no prefix.
        TreeNode root = new TreeNode("", entityNumber, type.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        addFields(root, type, "", strategy);
        if (withEntry) {
            for (DynamicProperty property : type.getProperties()) {
                // Each entry becomes a child whose field ids carry the entry name and a dot; for
                // example, field qty in entry entryentity gets the id entryentity.qty.
                if (property instanceof EntryProp) {
                    TreeNode entryNode = new TreeNode(entityNumber, property.getName(),
                            property.getDisplayName().getLocaleValue());
                    addFields(entryNode, ((EntryProp) property).getDynamicCollectionItemPropertyType(),
                            property.getName() + ".", strategy);
                    // The entry node is attached only if addFields gave it a child, as checked
                    // through getChildren.
                    if (entryNode.getChildren() != null) {
                        root.addChild(entryNode);
                    }
                }
            }
        }
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, IColsSelectStrategy strategy) {
        for (DynamicProperty property : type.getProperties()) {
            // Entry properties and the primary key are never listed as fields; entries are added
            // by buildTree.
            if (property instanceof EntryProp || property.getName().equals(type.getPrimaryKeyName())) {
                continue;
            }
            // A null strategy selects every remaining field.
            if (strategy == null || strategy.isSelected(property)) {
                // The node id is the prefix plus the field name, which is the id the dialog hands
                // back.
                parent.addChild(new TreeNode(parent.getId(), prefix + property.getName(),
                        property.getDisplayName().getLocaleValue()));
            }
        }
    }
}
