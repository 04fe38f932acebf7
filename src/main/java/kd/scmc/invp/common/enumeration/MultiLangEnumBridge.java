/*
 * Holds the three lookup arguments so that an enum constant can carry its text without resolving
 * it when the class loads.
 */
package kd.scmc.invp.common.enumeration;

import kd.bos.dataentity.resource.ResManager;

/**
 * A localized text of an enum constant: its default text, resource id and project, loaded on demand.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Resolved at each call with no format arguments, so the text follows the language in
        // effect at that moment.
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
