/*
 * Builds a tree of dataset catalogs and datasets for one model, shows it in a form's TreeView and
 * keeps several serialized copies in the page cache. initTree queries catalogs by model and
 * datasets by model (and optionally by business model), turns each row into a flat string map with
 * createMemberMap and sorts all maps by creation time. setEntryNode then groups the maps by parent
 * id, and createNode recursively hangs them under a root whose id is the catalog with parent "0".
 * initTree reads the control name and cache keys given through the setters, so those are set
 * before it runs.
 */
package kd.epm.eb.formplugin.utils.BizRuleGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class DataSetTreeCommon {
	
	/**
	 * Node data map key and values: every node's data map stores under TREE_MAPKEY_TYPE either
	 * "catalog" or "dataset", and the flat maps use the same key.
	 */
	public final static String TREE_MAPKEY_CATEGORY = "catalog";// 数据类别
	public final static String TREE_MAPKEY_DATA = "dataset";// 数据集
	public final static String TREE_MAPKEY_TYPE = "type";// 类型：数据类别、数据集
	
	private String treeViewctrlName;
	
	/**
	 * Assigned by initTree and read afterwards by setTreeCache, so setTreeCache only works once
	 * initTree has stored the plugin.
	 */
	private AbstractFormPlugin plugIn;
	
	/**
	 * Page cache keys for the root id and the last focused node id; initTree writes to both keys.
	 */
	private String cache_headnodeid;//缓存：首行ID
	private String cache_focusnodeid;//缓存：上一次选中节点
	/**
	 * Page cache key for the byte-serialized flat list; the same key plus suffix "1" holds the
	 * JSON form of the root node.
	 */
	private String cache_treeList;
	
	
	public void setCache_focusnodeid(String cache_focusnodeid) {
		this.cache_focusnodeid = cache_focusnodeid;
	}

	public void setCache_headnodeid(String cache_headnodeid) {
		this.cache_headnodeid = cache_headnodeid;
	}

	public void setCache_treeList(String key) {
		this.cache_treeList = key;
	}

	public void setTreeViewctrlName(String newTreeViewctrlName) {
		this.treeViewctrlName = newTreeViewctrlName;
	}

	/**
	 * 
	 * @param newId 新增，修改后的ID
	 * @param modelId 模型ID
	 * @param isDataCube 是否数据立方体
	 * @param plugIn 插件
	 */
	public void initTree(String newId,Long modelId,Boolean isDataCube,AbstractFormPlugin plugIn) {
		
		this.plugIn = plugIn;
		String rootId = null;
		// modelId is unboxed for this comparison, so it has to be non-null; 0 skips building
		// entirely and leaves the control as it was.
		if(modelId!=0) {
			TreeNode root = new TreeNode();
			QFBuilder qb = new QFBuilder();
			qb.add(new QFilter("model","=",modelId));
			// The catalog query runs before the business model filter is added to qb, so catalogs
			// are filtered by model only.
			DynamicObjectCollection catalogs = QueryServiceHelper.query("eb_datasetcatalog", "id,number,name,parent,createtime", qb.toArrays(),"createtime asc");
			
			// The business model filter is appended to the shared builder, so it narrows only the
			// dataset query that follows.
			List<Long> bizmodel = (List<Long>) plugIn.getView().getFormShowParameter().getCustomParam("bizmodel");
			if(CollectionUtils.isNotEmpty(bizmodel)) {
				qb.add(new QFilter("businessmodel","in",bizmodel));//業務模型過濾
			}
			
			// createdate is aliased to createtime so createMemberMap and the sort read one key for
			// both kinds of row.
			DynamicObjectCollection dataset = QueryServiceHelper.query("eb_dataset", "id,number,name,catalog,createdate as createtime", qb.toArrays(),"createdate asc");
			List<Map<String, String>> treeList = new ArrayList<>(16);
			// With no catalogs there is no root, so the method returns without touching the tree
			// control or the cache.
			if(catalogs.isEmpty()) {
				return;
			}else {
				for (DynamicObject catalog : catalogs) {
					Map<String, String> memberMap = createMemberMap(catalog,TREE_MAPKEY_CATEGORY);
					treeList.add(memberMap);
					// The catalog whose parent is "0" supplies the root id; if several match, the
					// last one in createtime order wins.
					if("0".equals(catalog.getString("parent"))) {
						rootId = catalog.getString("id");
					}
				}
			}
			if(!dataset.isEmpty()) {
				for (DynamicObject data : dataset) {
					Map<String, String> memberMap = createMemberMap(data,TREE_MAPKEY_DATA);
					treeList.add(memberMap);
				}
			}
			// Catalogs and datasets are sorted together by their createtime text, which compares
			// as strings, so siblings are later added in that order.
			treeList.sort(Comparator.comparing(t -> t.get("createtime")));
			
			if(cache_treeList!=null)
				plugIn.getPageCache().put(cache_treeList, ObjectSerialUtil.toByteSerialized(treeList));
			
			root.setId(rootId);
			root.setParentid("");
			root.setText(ResManager.loadKDString("数据集", "DataSetTreeCommon_0", "epm-eb-formplugin"));
			Map<String,String> dataMap= new HashMap<>(16);
			dataMap.put(TREE_MAPKEY_TYPE, TREE_MAPKEY_CATEGORY);
			root.setData(dataMap);
			// Only maps whose parent chain leads back to rootId end up in the tree.
			setEntryNode(root,treeList,rootId);
			EpmTreeUtils.spreadAllNode(root);
			setTreeCache(root);
			plugIn.getPageCache().put(cache_headnodeid, rootId);
			TreeView tree = (TreeView)plugIn.getControl(treeViewctrlName);
			tree.deleteAllNodes();
			tree.addNode(root);
			if(newId!=null) {
				// Looks up the new or changed id among the root's descendants, passing 20; if it
				// is not found, no node is focused explicitly.
				TreeNode newNode = root.getTreeNode(newId, 20);
				if(newNode!=null) {
					tree.focusNode(newNode);
				}
			}else {
				tree.focusNode(root);
			}
			
			String s1 = SerializationUtils.toJsonString(root);
			// The "1" suffix keeps the JSON copy apart from the flat list stored under
			// cache_treeList itself.
			plugIn.getPageCache().put(cache_treeList +"1", s1); //加上后缀以区分原树
			
			// Stores the node the tree reports as focused, so the previous selection can be looked
			// up later.
			plugIn.getPageCache().put(cache_focusnodeid, tree.getTreeState().getFocusNodeId());
		}
	}
	
	private void setTreeCache(TreeNode root) {
		// Uses the fixed key "treelist", independent of the configured cache keys.
		plugIn.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
	}

	/**
	 * Null input yields an empty map; a missing createtime becomes the current time text, and
	 * parentid comes from "parent" for catalogs but from "catalog" for datasets, so datasets hang
	 * under their catalog's id.
	 */
	private Map<String, String> createMemberMap(DynamicObject dynamicObject, String type) {
		
		Map<String, String> memberMap = new HashMap<>();
        if (dynamicObject != null) {
        	memberMap.put("id", dynamicObject.getString("id"));
        	memberMap.put("number", dynamicObject.getString("number"));
        	memberMap.put("name", dynamicObject.getString("name"));
        	String createtime = dynamicObject.getString("createtime");
        	if(createtime == null)
        		createtime = TimeServiceHelper.now().toString();
        	memberMap.put("createtime",createtime);
        	if(TREE_MAPKEY_CATEGORY.equals(type)) {
        		memberMap.put("parentid", dynamicObject.getString("parent"));
            	memberMap.put(TREE_MAPKEY_TYPE, TREE_MAPKEY_CATEGORY);
        	}else{
        		memberMap.put("parentid", dynamicObject.getString("catalog"));
            	memberMap.put(TREE_MAPKEY_TYPE, TREE_MAPKEY_DATA);
        	}  
        }
        return memberMap;
	}
	
	/**
	 * Groups maps by parent id while keeping the sorted input order within each group, then builds
	 * from headId.
	 */
	private TreeNode setEntryNode(TreeNode root,List<Map<String,String>> rootNodeList,String headId) {
		
		Map<String,List<Map<String,String>>> nodeMap = new HashMap<>(16);
		for (Map<String, String> node : rootNodeList) {
			String parentId = node.get("parentid");
			List<Map<String,String>> nodeList = nodeMap.get(parentId);
			if(nodeList==null) {
				nodeList = new ArrayList<>(16);
				nodeMap.put(parentId, nodeList);
			}
			nodeList.add(node);
		}
		return createNode(root,nodeMap,headId);
	}
	
	/**
	 * Each map whose parent is headId becomes a child, and the method recurses on that child's id.
	 * Example: maps A(parent R) and B(parent A) give {R:[A], A:[B]}; createNode(root, R) adds A,
	 * and the recursion on A adds B under it.
	 */
	private TreeNode createNode(TreeNode root,Map<String,List<Map<String,String>>> nodeMap,String headId) {
		
		List<Map<String,String>> list = nodeMap.get(headId);
		if(list!=null) {
			List<TreeNode> children = root.getChildren();
			if(children==null) {
				children = new ArrayList<>(16);
				root.setChildren(children);
			}
			for (Map<String, String> map : list) {
				
				Map<String,String> dataMap= new HashMap<>(16);
				TreeNode entry = new TreeNode();
				entry.setParentid(headId);
				entry.setId(map.get("id"));
				entry.setText(map.get("name"));
				dataMap.put(TREE_MAPKEY_TYPE, map.get(TREE_MAPKEY_TYPE));
				// "dataset_number" is filled from the number of catalogs as well as datasets.
				dataMap.put("dataset_number", map.get("number"));
				entry.setData(dataMap);
				String entryHeadId = map.get("id"); //新的父亲节点
				createNode(entry,nodeMap,entryHeadId);
				children.add(entry);
			}
		}
		return root;
	}

	
}
