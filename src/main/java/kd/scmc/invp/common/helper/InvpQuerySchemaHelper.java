/*
 * Turns a query rule's configuration into query inputs for one inventory level: an order string
 * from its order rows and a QFilter from its match rows. The filter is assembled as text, each
 * row's condition rendered by QFilter.toString and wrapped in the row's own brackets and joining
 * logic, then parsed back with QFilter.of. queryByRule instead hands a single query scheme to
 * InvpLevelUpdateSchemeHelper.calcQueryScheme.
 */
package kd.scmc.invp.common.helper;

import java.util.Collections;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 取数方案、取数规则助手
 */
public class InvpQuerySchemaHelper {

    /**
     * 按取数方案的规则顺序为一条库存水位取数：第一个有值的规则胜出，规则无值且下一步为“B”时停止
     */
    public static Object queryByRule(DynamicObject invLevel, DynamicObject querySchema) {
        // The scheme is wrapped as a one-entry map from its id to a list holding only itself, and
        // that id's value is picked from the result.
        Long querySchemaId = (Long) querySchema.getPkValue();
        return InvpLevelUpdateSchemeHelper.calcQueryScheme(
                Collections.singletonMap(querySchemaId, Collections.singletonList(querySchemaId)), invLevel).get(querySchemaId);
    }

    /**
     * 排序字段，如 "bizdate desc,billno"
     */
    public static String buildOrderFields(DynamicObject queryRule) {
        StringJoiner orderFields = new StringJoiner(",");
        // Rows with a blank field key are dropped, and order text is appended as given, so rows
        // (qty, asc) and (date, blank) give "qty asc,date"; no usable rows give an empty string.
        for (DynamicObject row : queryRule.getDynamicObjectCollection("orderentry")) {
            String field = row.getString("orderfieldkey");
            if (StringUtils.isNotBlank(field)) {
                String order = row.getString("order");
                orderFields.add(StringUtils.isBlank(order) ? field : field + " " + order);
            }
        }
        return orderFields.toString();
    }

    /**
     * 由取数规则的匹配分录（水位维度字段与来源单据字段）拼装过滤条件，每行条件加上本行括号，与下一行用本行逻辑连接。
     * 没有匹配行时为 1=1，从不返回null
     */
    public static QFilter buildQFilter(DynamicObject invLevel, DynamicObject queryRule) {
        DynamicObjectCollection rows = queryRule.getDynamicObjectCollection("matchentry");
        StringBuilder text = new StringBuilder();
        String logic = null;
        for (DynamicObject row : rows) {
            String levelField = row.getString("ldmatchfieldkey");
            String srcField = row.getString("srcmatchfieldkey");
            Object levelVal = invLevel.get(levelField);
            // A base-data value on the level is matched by its primary key; plain values,
            // including null, pass through unchanged.
            Object matchVal = levelVal instanceof DynamicObject ? ((DynamicObject) levelVal).getPkValue() : levelVal;
            QFilter qFilter;
            // Match type A compares the source field for equality; every other type goes through
            // group matching.
            if ("A".equals(row.getString("matchtype"))) {
                qFilter = new QFilter(srcField, "=", matchVal);
            } else {
                DynamicObject matchGroup = row.getDynamicObject("matchgroup");
                // The level field must be a base-data property of invp_invlevel, or this cast
                // fails.
                BasedataProp property = (BasedataProp) RowDataModel.findProperty(
                        MetadataServiceHelper.getDataEntityType("invp_invlevel"), levelField);
                // 水位维度是分组时取分组下的数据，否则取数据所属的分组
                if (null != matchGroup && property.getBaseEntityId().equals(matchGroup.getString("groupobj.number"))) {
                    qFilter = ModelFilterHelper.buildQFilterWithGroup2Data(matchGroup, srcField, matchVal);
                } else {
                    qFilter = ModelFilterHelper.buildQFilterWithData2Group(matchGroup, srcField, matchVal);
                }
            }
            // A row for which the group helper yields no filter becomes 1=2, which matches nothing
            // but keeps the row's brackets and logic valid.
            if (null == qFilter) {
                qFilter = new QFilter("1", "=", 2);
            }
            // A row's logic joins it to the following row, so it is written just before that row's
            // text and the last row's logic is never used; rows with AND then OR give "c1 AND c2".
            if (null != logic) {
                text.append(' ').append(logic).append(' ');
            }
            logic = StringUtils.defaultIfBlank(row.getString("logic"), "AND");
            text.append(StringUtils.defaultString(row.getString("leftbracket")))
                    .append(StringUtils.wrap(qFilter.toString(), " "))
                    .append(StringUtils.defaultString(row.getString("rightbracket")));
        }
        // With no rows the result is 1=1, so callers always receive a filter and an empty rule
        // matches everything.
        return text.length() == 0 ? new QFilter("1", "=", 1) : QFilter.of(text.toString());
    }
}
