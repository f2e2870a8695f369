// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.dao;

import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/** Reads runtime metadata from the form metadata file; a form or entity's id is its number. */
public class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Form) {
            return new FormMetadata(id, FormMetadataCache.getFormConfig(id).getEntityTypeId());
        }
        return new EntityMetadata(id);
    }
}
