package kd.epm.eb.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * A multi-language text of an enum: its default text, resource key and resource project, loaded
 * through ResManager when asked for.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
