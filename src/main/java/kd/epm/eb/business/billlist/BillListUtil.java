package kd.epm.eb.business.billlist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The business bills of the system as a tree: clouds (level 1), their apps (level 2) and the
 * apps' bill forms (level 3, numbered as the form).
 */
public class BillListUtil {

    private BillListUtil() {
    }

    /** The nodes of the tree (id, number, name, parent, level); with onlyApps the bill forms are left out. */
    public static DynamicObjectCollection queryNodeBySys(boolean onlyApps) {
        DynamicObjectType type = new DynamicObjectType("PlainObject");
        type.registerSimpleProperty(new DynamicSimpleProperty("id", Long.class, 0L));
        type.registerSimpleProperty(new DynamicSimpleProperty("number", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("name", String.class, null));
        type.registerSimpleProperty(new DynamicSimpleProperty("parent", Long.class, 0L));
        type.registerSimpleProperty(new DynamicSimpleProperty("level", Integer.class, 0));
        DynamicObjectCollection nodes = new DynamicObjectCollection(type, null);
        addNodes(nodes, type, "bos_devportal_bizcloud", null, 1);
        addNodes(nodes, type, "bos_devportal_bizapp", "bizcloud", 2);
        if (!onlyApps) {
            addNodes(nodes, type, "bos_formmeta", "bizappid", 3);
        }
        return nodes;
    }

    private static void addNodes(DynamicObjectCollection nodes, DynamicObjectType type, String entity, String parentField, int level) {
        String fields = parentField == null ? "id,number,name" : "id,number,name," + parentField;
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null)) {
            DynamicObject node = new DynamicObject(type);
            node.set("id", row.getLong("id"));
            node.set("number", row.getString("number"));
            node.set("name", row.getString("name"));
            node.set("parent", parentField == null ? 0L : row.getLong(parentField));
            node.set("level", level);
            nodes.add(node);
        }
    }
}
