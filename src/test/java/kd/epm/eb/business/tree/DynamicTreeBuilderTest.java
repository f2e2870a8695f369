/*
 * Builds the left tree of an account F7 for model 1 and checks its shape. setUp adds three account
 * rows to the shared model: non-leaf A3 under 1200, leaf A31 under A3, and a second top-level
 * non-leaf member A4. It then rebuilds the model cache. The test passes an F7 parameter for
 * dimension 12 to DynamicTreeBuilder and walks the returned root node by node id.
 */
package kd.epm.eb.business.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The left tree of an account F7: the dimension's non-leaf members, nested by parent; two top
 * members hang under a hidden root (permission check off).
 */
public class DynamicTreeBuilderTest {

    @BeforeEach
    public void setUp() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        // Each added row's level and longnumber follow from its parent: A31 sits at level 3 with
        // longnumber A0!A3!A31, under A3 at level 2.
        HostData.loadJsonText("{\"epm_accountmembertree\":["
                + "{\"id\":1203,\"model\":1,\"dimension\":12,\"number\":\"A3\",\"name\":\"Fees\",\"parent\":1200,\"isleaf\":false,\"level\":2,\"longnumber\":\"A0!A3\",\"dseq\":4},"
                + "{\"id\":1231,\"model\":1,\"dimension\":12,\"number\":\"A31\",\"name\":\"Bank fees\",\"parent\":1203,\"isleaf\":true,\"level\":3,\"longnumber\":\"A0!A3!A31\",\"dseq\":5},"
                + "{\"id\":1204,\"model\":1,\"dimension\":12,\"number\":\"A4\",\"name\":\"Income\",\"parent\":0,\"isleaf\":false,\"level\":1,\"longnumber\":\"A4\",\"dseq\":6}]}");
        // The cache is built only after the extra rows are in the store.
        ModelCacheContext.getOrCreate(1L, true);
    }

    @Test
    public void nonLeafMembersNestUnderAHiddenRoot() {
        MemberF7Parameter param = new MemberF7Parameter();
        param.setModelId(1L);
        param.setDimensionId(12L);
        param.setDimensionNumber("Account");
        param.setDimensionName("Account");
        param.setEntityNumber("epm_accountmembertree");
        param.setVerifyPermission(false);
        TreeView treeView = new TreeView();
        TreeNode root = DynamicTreeBuilder.get(param).buildTree(treeView, new PageCache("F7"));
        // The returned node is the hidden root, with id "root".
        assertEquals("root", root.getId());
        List<String> tops = root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
        // Two top-level non-leaf members are expected, and A4 from setUp is one of them.
        assertEquals(2, tops.size(), tops.toString());
        TreeNode a0 = root.getTreeNode("1200");
        assertEquals(1, a0.getChildren().size());
        assertEquals("1203", a0.getChildren().get(0).getId());
        // A3's only child, A31, is a leaf, so A3's child list is null rather than an empty list.
        assertNull(a0.getChildren().get(0).getChildren());
        // Node 1201 is absent from the tree, as leaf members are left out.
        assertNull(root.getTreeNode("1201"));
        // Travel does not appear among the texts of the top members either.
        assertFalse(tops.contains("Travel"));
    }
}
