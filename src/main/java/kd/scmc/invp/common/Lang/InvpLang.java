/*
 * Builds localized prompt texts. Two methods look up a field's display name in the metadata of the
 * named entity and put it into a fixed resource message. The third puts a caller-given string into
 * a confirmation message that warns about clearing field-mapping entry rows.
 */
package kd.scmc.invp.common.Lang;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.MetadataServiceHelper;

public class InvpLang {
    /**
     * The field is found by propertyKey on the entity numbered entryNumber, and its display name
     * is read in the current locale.
     */
    public static String plsInputValue(String entryNumber, String propertyKey) {
        DynamicProperty property = MetadataServiceHelper.getDataEntityType(entryNumber).getProperty(propertyKey);
        return String.format(ResManager.loadKDString("请先填写“%s”。", "InvpMatchConfigEditPlugin_0", "scmc-invp-form", new Object[0]), property.getDisplayName().getLocaleValue());
    }

    public static String plsSelectedValue(String entryNumber, String propertyKey) {
        DynamicProperty property = MetadataServiceHelper.getDataEntityType(entryNumber).getProperty(propertyKey);
        return String.format(ResManager.loadKDString("请先选择“%s”。", "InvpMatchConfigEditPlugin_8", "scmc-invp-form", new Object[0]), property.getDisplayName().getLocaleValue());
    }

    /**
     * Unlike the other methods, the resource project comes from packageName, and strValue is
     * inserted as given with no metadata lookup.
     */
    public static String changeEntity(String packageName, String strValue) {
        return String.format(ResManager.loadKDString("更改“%s”将清空字段映射分录行的数据，确认更改？", "InvpMatchConfigEditPlugin_7", packageName, new Object[0]), strValue);
    }
}
