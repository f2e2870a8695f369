// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

/** An entity's metadata, by its key. */
public class EntityMetadata extends AbstractMetadata {
    public EntityMetadata(String key) {
        super(key);
    }
}
