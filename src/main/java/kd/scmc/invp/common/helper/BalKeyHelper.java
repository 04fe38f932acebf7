/*
 * Builds a string key from a dimension map by sorting the keys and joining the values, so two maps
 * with equal values under the same keys give equal keys.
 */
package kd.scmc.invp.common.helper;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组合键帮助类
 */
public class BalKeyHelper {

    /**
     * 由维度值计算组合键：按维度键排序后拼接各值，基础资料取主键，空值记为 null。
     * 键名不进入组合键，所以同一记录的计划类型记在 "mainplantype" 或 "plantype" 下得到相同的键。
     *
     * @param dimensionMap key:维度键，value:维度值
     * @return 组合键
     */
    public static String calKeyStr(Map<String, Object> dimensionMap) {
        StringBuilder keyStr = new StringBuilder();
        // Sorting by key makes the input order irrelevant. Example: {b=2, a=material with pk 5,
        // c=null} gives 5_2_null.
        for (Object value : new TreeMap<>(dimensionMap).values()) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (keyStr.length() > 0) {
                keyStr.append('_');
            }
            keyStr.append(value);
        }
        return keyStr.toString();
    }
}
