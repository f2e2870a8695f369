// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

/** A form's metadata: the entity it edits. */
public class FormMetadata extends AbstractMetadata {
    private final String entityId;

    public FormMetadata(String key, String entityId) {
        super(key);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
