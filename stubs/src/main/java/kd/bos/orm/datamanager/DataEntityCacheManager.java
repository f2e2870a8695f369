// Stand-in for the host platform's API: the data entity cache of a type; the store has none in front of it.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getType() {
        return type;
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
