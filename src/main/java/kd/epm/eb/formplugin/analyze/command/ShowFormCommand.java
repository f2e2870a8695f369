/*
 * Opens one of four modal dialogs chosen by the command key: the column formula editor, scheme
 * save, scheme save-as, or the account range picker. Each dialog receives its inputs through
 * custom parameters or the page cache. Each one registers a close callback on the plugin under a
 * fixed or key-based action name, so the result is handled there. For saving, a scheme entity is
 * assembled from the form's column entry rows and scheme-level account range, then passed to the
 * dialog serialized as Base64.
 */
package kd.epm.eb.formplugin.analyze.command;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;

public class ShowFormCommand extends DiffAnalyzeCommand{
	private String key;

	public ShowFormCommand(String key) {
		this.key=key;
	}
	
	@Override
	public void doExecute(IDiffAnalyzePlugin formPlugin) {
		// A key that matches no case shows no dialog.
		switch(this.key) {
			case "editcol":{	//编辑列
				showFormEditExpr();
				break;
			}
			case "btn_savescheme":{	//保存方案
				showFormSchemeSave(false);
				break;
			}
			case "btn_saveschemeas":{	//方案另存为
				showFormSchemeSave(true);
				break;
			}
			case "account_range":{//设置科目范围
				showFormAccountRange();
				break;
			}
		}
	}
	
	/**
	 * 设置科目范围
	 */
	private void showFormAccountRange() {
		// The picker works on the Account dimension, with permission checks, a default range of
		// ALL, and filters on the current model and dataset.
		RangeF7Param f7Param=new RangeF7Param();
		f7Param.setShowView(false);
		f7Param.setNeedPermCheck(true);
		f7Param.setBizModelId(formPlugin.getBusModelId());
		f7Param.setDefaultRange(RangeEnum.ALL);
		f7Param.setqFilters(Lists.newArrayList(new QFilter("model","=",formPlugin.getModelId()),
			new QFilter("dataset","=",Long.valueOf(formPlugin.getDatasetId()))));
		// A selection cached under this key takes precedence over the saved scheme. It is a JSON
		// list of maps holding number, name and scope.
		String selectedItems_str=formView.getPageCache().get(key);
		if(StringUtils.isNotEmpty(selectedItems_str)) {
			List<Map<String,String>> list=SerializationUtils.fromJsonString(selectedItems_str, List.class);
			if(list!=null) {
				List<MemberCondition> con_list = new LinkedList<>();
				list.forEach(e->con_list.add(new MemberCondition(e.get("number"), e.get("name"), "", e.get("scope"))));
				f7Param.setCon_list(con_list);
			}
		}else {
			// With nothing cached, TOP_ITEMS from the scheme config is split on commas. For
			// "A01,,A02", the empty item is skipped, and each account that the model cache finds
			// is preselected with range ALL.
			DiffAnalyzeScheme scheme=formPlugin.getSchemeConfig();
			if(scheme!=null && StringUtils.isNotEmpty(scheme.getConfigJson())) {
				List<MemberCondition> con_list = new LinkedList<>();
				Map<String,String> configJson=SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
				
				String topItems=configJson.get("TOP_ITEMS");
				if(StringUtils.isNotEmpty(topItems)) {
					IModelCacheHelper modelCacheHelper = formPlugin.getModelCacheHelper();
					String [] topItems_split=topItems.split(",");
					String rangeAll = String.valueOf(RangeEnum.ALL.getIndex());
					for(String item:topItems_split) {
						if(StringUtils.isNotEmpty(item)) {
							Member member=modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item);
							if(member!=null) {
								con_list.add(new MemberCondition(member.getNumber(), member.getName(), "", rangeAll));
							}
						}
					}
				}
				// If the scheme has a config, the list is set even when no account was found, so
				// the picker opens with an empty preselection.
				f7Param.setCon_list(con_list);
			}
		}
		// The callback action name is the command key, so the plugin receives the selection under
		// "account_range".
		f7Param.setCloseCallBack(new CloseCallBack(formPlugin, key));
		CustomF7utils.openCustomF7Range(formPlugin.getModelId(), SysDimensionEnum.Account.getNumber(), 0L, formView, f7Param);	
	}
	
	/**
	 * 方案保存或另存为弹窗控制
	 * @param createNew 是否另存为
	 */
	private void showFormSchemeSave(boolean createNew) {
		FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(createNew?ResManager.loadKDString("方案另存为", "DiffAnalyzePlugin_1", "epm-eb-formplugin", new Object[0])
        :ResManager.loadKDString("保存方案", "DiffAnalyzePlugin_2", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setFormId("eb_diffanalyzescheme");
		DynamicObject dynamicObject=getSchemeEntityFromDataModel(createNew);
		DiffAnalyzeHelper.validateSchemeEntity(dynamicObject);
		if(dynamicObject!=null) {
			// The entity is only attached when not null; the eb_diffanalyzescheme form reads it
			// from the "schemeEntity" parameter.
			formShowParameter.setCustomParam("schemeEntity",SerializationUtils.serializeToBase64(dynamicObject));
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "showFormSchemeSave"));
		formView.showForm(formShowParameter);
	}

	/**
	 * 从数据模型中读取配置
	 * 给eb_diffanalyzescheme保存参数时用
	 * @param createNew 是否另存为
	 */
	private DynamicObject getSchemeEntityFromDataModel(boolean createNew) {
		// Builds the scheme entity to save. Save-as creates a fresh entity with new ids, and save
		// reloads the selected scheme from the database. Both paths then overwrite the audit
		// fields and config JSON and rebuild the column entries.
		IDataModel dataModel=formView.getModel();
		DynamicObjectCollection cols=dataModel.getEntryEntity("entryentity");
		DynamicObject ob = dataModel.getDataEntity();
		DynamicObject dynamicObject=null;
		Long userId=UserUtils.getUserId();
		Date now=TimeServiceHelper.now();
		if(createNew) {//另存为
			//保存到其他方案，方案所有相关主数据信息ID都新增(方案ID，方案列ID)
			dynamicObject=BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
			// Save-as needs a new id for the scheme and one per column row, taken from the column
			// table's id sequence.
			long id=DBServiceHelper.genGlobalLongId();
			dynamicObject.set("id", id);
			long[] ids = DBServiceHelper.genLongIds("t_eb_analyzeschemecols", cols.size());
			Map<String, String> oldAndNewIds = new HashMap<>(16);
			for (int i = 0; i < cols.size(); i++) {
				// The form's own entry rows are given the new ids in place, and each old id is
				// mapped to its new one for rewriting expressions.
				oldAndNewIds.put(cols.get(i).getString("id") , String.valueOf(ids[i]));
				cols.get(i).set("id" , ids[i]);
			}
			
			for (DynamicObject col : cols) {
				if(DataRowEnum.CUSTOM.getIndex()==col.getInt("col_type")) {
					String expr = col.getString("col_expr");
					if(StringUtils.isNotEmpty(expr)) {
						for (Map.Entry<String, String> entry : oldAndNewIds.entrySet()) {
							// Custom column expressions refer to other columns by id. replaceAll
							// treats each old id as a regex and replaces every match. With
							// 101→9001 and 102→9002, "101+102" becomes "9001+9002".
							expr = expr.replaceAll(entry.getKey(), entry.getValue());
						}
					}
					col.set("col_expr", expr);
				}
			}
			// The scheme number is derived from the new id, for example "S-" followed by the
			// generated long.
			dynamicObject.set("number","S-"+id);
			dynamicObject.set("creator",userId);
			dynamicObject.set("createtime",now);
			dynamicObject.set("model", ob.getString("model.id"));
			dynamicObject.set("dataset", ob.getString("dataset.id"));
			// The type is copied only when a scheme is currently selected on the form.
			if(dataModel.getValue("analyzescheme")!=null) {
				dynamicObject.set("type", ((DynamicObject)dataModel.getValue("analyzescheme")).getString("type"));
			}
		}else {
			DynamicObject analyzescheme=(DynamicObject)formView.getModel().getValue("analyzescheme");
			if(analyzescheme == null) {
				// A plain save needs an existing scheme to overwrite, so having none selected
				// raises a business error and no dialog opens.
				throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[0]));
			}
			dynamicObject = BusinessDataServiceHelper.loadSingle(analyzescheme.getLong("id"),"eb_diffanalyzescheme");
		}
		dynamicObject.set("modifier",userId);
		dynamicObject.set("modifytime",now);
		dynamicObject.set("configjson",getSchemeConfigJson());
		DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
		// Clearing first means columns deleted on the form disappear from the saved scheme instead
		// of lingering beside the new entries.
		entryentity.clear();
		for(DynamicObject col:cols) {
			DynamicObject entry=entryentity.addNew();
			Object entryId=col.get("id");
			// Entry ids come from the form rows, so in save-as they are the freshly generated ids.
			entry.set("id", entryId);
			entry.set("seq", col.get("seq"));
			entry.set("coltype", col.get("col_type"));
			entry.set("colname", col.get("col_name"));
			entry.set("colconfigjson", getColConfigJson(col));
		}
		return dynamicObject;
	}
	
	/**
	 * Returns null for a null column. DATA columns map each dimension number to its chosen member
	 * number, CUSTOM columns store the expression, its display text and its format, and any other
	 * type serializes an empty map.
	 */
	private String getColConfigJson(DynamicObject col) {
		if(col==null) {
			return null;
		}
		Map<String,String> configMap=new HashMap<>(16);
		Set<String> schemeDims = formPlugin.getSchemeDims();
		Map<String,String> dimCtrlKeyMap = formPlugin.getDimCtrlKeyMap();
		Map<String,Long> entryDimemsionViews = formPlugin.getEntryDimensionViews();				
		if(DataRowEnum.DATA.getIndex()==col.getInt("col_type")) {
			for(String key:DiffAnalyzePlugin.getF7KeysCard()) {
				// The F7 key minus "col_" is looked up in the dimension control key map, so
				// "col_k" resolves the dimension registered under "k".
				String dimNumber=dimCtrlKeyMap.get(key.replaceAll("col_", ""));

				DynamicObject dynamicObject=col.getDynamicObject(key);
				String memNumber;
				if(dynamicObject!=null && ((memNumber=dynamicObject.getString("number"))!=null)) {
					configMap.put(dimNumber, memNumber);
					Long viewId;
					if(entryDimemsionViews!=null 
							&& (viewId=entryDimemsionViews.get(dimNumber+"_"+"A"+col.getString("id")))!=null) {
						configMap.put("_DIMVIEW_"+dimNumber, String.valueOf(viewId));
					}
				}else {
					//维度开放分页
					if(schemeDims!=null&&schemeDims.contains(dimNumber)) {
						// An empty member on a scheme dimension is saved as "_SECOND_PAGE" rather
						// than omitted.
						configMap.put(dimNumber, "_SECOND_PAGE");
					}
				}
			}
			//时期偏移
			if(!StringUtils.isEmpty(col.getString("col_periodoffset"))) {
				// The period offset is normalized, so " -1y " is stored as "-1Y".
				configMap.put("_PERIOD_OFFSET", col.getString("col_periodoffset").trim().toUpperCase());
			}
		} else if (DataRowEnum.CUSTOM.getIndex()==col.getInt("col_type")) {
			formPlugin.getColIndexNameMap();
			
			configMap.put("_EXPRESSION", col.getString("col_expr"));
			configMap.put("_EXPRESSION_DISP", col.getString("col_exprdisplay"));
			configMap.put("_DISP_FORMAT", col.getString("col_fm"));
		}
		return SerializationUtils.toJsonString(configMap);
	}
	
	private String getSchemeConfigJson() {
		String accounts = formView.getPageCache().get("account_range");
		// When nothing is cached under "account_range", null is returned, and the saved configjson
		// becomes null.
		if(StringUtils.isNotEmpty(accounts)){
			List<Map<String,String>> list=SerializationUtils.fromJsonString(accounts, List.class);
			StringBuilder sb = new StringBuilder();
			Map<String,String> configMap=new HashMap<>(1);
			if(list!=null && list.size()>0) {
				for(Map<String,String> map:list) {
					if(StringUtils.isNotEmpty(map.get("number"))) {
						sb.append(map.get("number")).append(",");
					}
				}
				if(sb.length()>0) {
					// Non-empty numbers are joined with trailing commas and the last comma is cut
					// off, so [A01, "", A02] yields "A01,A02". An empty list serializes a map
					// without TOP_ITEMS.
					configMap.put("TOP_ITEMS", sb.substring(0,sb.length()-1));
				}
			}
			return SerializationUtils.toJsonString(configMap);
		}
		return null;
	}

	/**
	 * 显示公式编辑弹窗
	 */
	private void showFormEditExpr() {
		FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String,String> colIndexNameMap=formPlugin.getColIndexNameMap();
        if(colIndexNameMap!=null) {
        	// Passes the column index-to-name map as JSON so the editor can show column names.
        	formShowParameter.setCustomParam("colIndexNameMap",SerializationUtils.toJsonString(colIndexNameMap));
        }
        EntryGrid entryGrid=(EntryGrid)formView.getControl("entryentity");
        if(entryGrid!=null) {
        	// Only the first selected row is used. Its expression and format prefill the editor,
        	// and its index is written to the page cache under "expr_row". With no selection, the
        	// editor opens blank and "expr_row" is left unchanged.
        	int[] selectRows=entryGrid.getSelectRows();
        	if(selectRows!=null && selectRows.length>0) {
        		String expr=(String)formView.getModel().getValue("col_expr", selectRows[0]);
        		String fm=(String)formView.getModel().getValue("col_fm", selectRows[0]);
            	formShowParameter.setCustomParam("expr",expr);
            	formShowParameter.setCustomParam("fm",fm);
            	formView.getPageCache().put("expr_row", selectRows[0]+"");
        	}
        }
        formShowParameter.setFormId("eb_diffeditexpr");
		// The plugin handles the editor's result under the "showFormEditExpr" action.
		formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "showFormEditExpr"));
		formView.showForm(formShowParameter);
	}

}
