/*
 * Sets model fields to null by key, either always or only when a condition holds, for the header
 * or for one entry row.
 */
package kd.scmc.invp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 数据模型帮助类
 */
public class DataModelHelper {

    /**
     * 清空单据头字段
     */
    public static void clearField(IDataModel model, String... keys) {
        clearField(true, model, keys);
    }

    /**
     * 条件成立时清空单据头字段
     */
    public static void clearField(boolean condition, IDataModel model, String... keys) {
        // A false condition leaves every field untouched.
        if (!condition) {
            return;
        }
        for (String key : keys) {
            model.setValue(key, null);
        }
    }

    /**
     * 清空分录行字段
     */
    public static void clearEntryField(IDataModel model, int row, String... keys) {
        clearEntryField(true, model, row, keys);
    }

    /**
     * 条件成立时清空分录行字段
     */
    public static void clearEntryField(boolean condition, IDataModel model, int row, String... keys) {
        if (!condition) {
            return;
        }
        for (String key : keys) {
            // Each key is cleared on the same row index.
            model.setValue(key, null, row);
        }
    }
}
