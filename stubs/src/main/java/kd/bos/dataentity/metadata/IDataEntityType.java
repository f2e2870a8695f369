// Stand-in for the host platform's API: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    String getDBRouteKey();

    DataEntityPropertyCollection getProperties();

    Object createInstance();
}
