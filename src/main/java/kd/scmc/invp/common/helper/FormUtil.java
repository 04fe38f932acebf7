/*
 * Registers the given plugin itself as the before-F7-select listener on each named control of its
 * view that is a BasedataEdit.
 */
package kd.scmc.invp.common.helper;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表单工具类
 */
public class FormUtil {

    /**
     * 给基础资料字段注册F7选择前监听，界面上没有的字段跳过
     *
     * @param plugin 表单插件
     * @param keys   基础资料字段标识
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin, String... keys) {
        for (String key : keys) {
            Control control = plugin.getView().getControl(key);
            // instanceof is false for null, so keys with no control on the view, or with a control
            // of another type, are skipped instead of failing.
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(plugin);
            }
        }
    }
}
