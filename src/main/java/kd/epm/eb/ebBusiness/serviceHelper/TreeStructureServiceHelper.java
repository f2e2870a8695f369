package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The members of a tree entity (member tree or property values) of a model as linked tree nodes,
 * by id.
 */
public class TreeStructureServiceHelper {

    private static final String ENTITY_MEMBER_TREE = "epm_entitymembertree";

    /**
     * Every node of the entity's tree for the model, linked to its parent and children in
     * sequence order.
     */
    public static Map<Long, IDNumberTreeNode> getAllNode(String entity, Object modelId) {
        Map<Long, IDNumberTreeNode> nodes = new LinkedHashMap<>();
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,parent", new QFilter[]{new QFilter("model", QCP.equals, IDUtils.toLong(modelId))}, "dseq")) {
            Long id = row.getLong("id");
            nodes.put(id, new IDNumberTreeNode(id, row.getString("number")));
            parents.put(id, IDUtils.toLong(row.get("parent")));
        }
        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            IDNumberTreeNode parent = nodes.get(entry.getValue());
            if (parent != null) {
                parent.addChild(nodes.get(entry.getKey()));
            }
        }
        return nodes;
    }

    public static Set<Long> getIds(Collection<IDNumberTreeNode> nodes) {
        Set<Long> ids = new LinkedHashSet<>();
        if (nodes != null) {
            nodes.forEach(node -> ids.add(node.getId()));
        }
        return ids;
    }

    public static List<String> getNumbers(Collection<IDNumberTreeNode> nodes) {
        List<String> numbers = new ArrayList<>();
        if (nodes != null) {
            nodes.forEach(node -> numbers.add(node.getNumber()));
        }
        return numbers;
    }

    /**
     * Whether, for a template distribution, the id is the root of the entity dimension (which is
     * never distributed to).
     */
    public static boolean isRootEntityNodeId(Long entityId, DetailTypeEnum type) {
        if (DetailTypeEnum.TEMPLATEDIS != type) {
            return false;
        }
        return QueryServiceHelper.exists(ENTITY_MEMBER_TREE, new QFilter[]{new QFilter("id", QCP.equals, entityId),
                new QFilter("number", QCP.equals, DimTypesEnum.ENTITY.getNumber())});
    }
}
