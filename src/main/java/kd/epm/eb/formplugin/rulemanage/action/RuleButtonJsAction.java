/*
 * Handles the rule list's toolbar actions sent from the custom control: add, delete, copy, and
 * page back or forward. Each action parses the client's ModelPojo from the event arguments. When
 * paging is on, it first writes the client's rows into the full ModelPojo held in the page cache,
 * so edits made on the visible page are kept. After changing the full list and the focus id, it
 * stores the full model back in the page cache and cuts the list down to the page holding the
 * target row. It then sends the model to the control through updateModelPojo.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each instance serves one custom event, and every action reads that event's arguments and the
 * plugin's page cache through the base class.
 */
public class RuleButtonJsAction extends RuleJsAction {

	private static final Log log = LogFactory.getLog(RuleButtonJsAction.class);
	
	public RuleButtonJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
		super(plugin, args);
	}

	/**
	 * 	新增事件 
	 * 
	 */
	public void newRule() {
		// 获取pageClient端页面缓存
		ModelPojo modelPojo = this.getModelPojo();
		// The client may send no rule list, so a fresh list is attached and the new row always has
		// somewhere to go, even when paging is off or no full model is cached.
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if(ruleManageRowPojoList==null) {
			ruleManageRowPojoList = new ArrayList<>();
			modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
		}
		// With paging on, the client holds only one page. RuleUtils.replace puts those rows into
		// the cached full list, and the full list then takes the client list's place. When paging
		// is off or nothing is cached, the client list is used as is.
		LambdaUtils.run(()->{
			if(!RuleUtils.pageBoolean(this.getPageCache())){return;}
			
			// 获取pageServer缓存中的数据
			ModelPojo fullModelPojo = CacheUtils.get(this.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
			if(fullModelPojo==null) {return;}
		
			RuleUtils.replace(modelPojo.getRuleManageRowPojoList(), fullModelPojo.getRuleManageRowPojoList());
			modelPojo.setRuleManageRowPojoList(fullModelPojo.getRuleManageRowPojoList());
		});

		// 获取pageClient端规则数据
		ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();

		// 获取pageClient端空白规则数据
		RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(
				this.getModelId(),
				this.getBizCtrlRangeId(), 
				this.getCurentDimNumberId(false));


		// 获取左公式
		FormulaPojo leftFormulaPojo = modelPojo.getLeftFormulaPojo();
		// 里面包含公式对象,那么就默认添加一个=
		if(leftFormulaPojo!=null) {
			// 新建一个公式数组
			ArrayList<FormulaPojo> formulaPojoList = new ArrayList<FormulaPojo>(16);
			// A left formula from the client seeds the new rule as that formula followed by an
			// equals sign. Without one, the new row keeps the formula list the empty row was built
			// with.
			formulaPojoList.add(leftFormulaPojo);
			formulaPojoList.add(RuleJsUtils.getEqualsFormulaPojo());
			emptyRuleManageRowPojo.setFormulaPojoList(formulaPojoList);;
		}
		
		// The list was re-read after the merge, so with paging on the new row lands at the end of
		// the full list, not the end of the visible page.
		ruleManageRowPojoList.add(emptyRuleManageRowPojo);

		// 设置经焦点规则设置为新建项id
		modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());
		// The full model is cached before the list is narrowed, so the cache write sees every
		// rule. The client then gets only the page that holds the new, focused row.
		LambdaUtils.run(()->{
			if(!RuleUtils.pageBoolean(this.getPageCache())){return;}
			CacheUtils.put(this.getPageCache(), ModelPojo.class.getName(), modelPojo);
			modelPojo.setRuleManageRowPojoList(RuleUtils.getTargetRuleManageRowPojoList(emptyRuleManageRowPojo, modelPojo.getRuleManageRowPojoList()));
		});
		// The model goes back to the control holding either the whole list (paging off) or a
		// single page.
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
	}

	/**
	 * 删除事件
	 * 
	 */
	public void delRule() {
		// 获取pageClient端数据
		ModelPojo modelPojo = this.getModelPojo();
	
		// 获取需要删除的规则idString
		String focusIdString = modelPojo.getFocusIdString();
		// With no focused rule there is nothing to delete.
		if(StringUtils.isBlank(focusIdString)) {return;}
		
		RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().stream()
				.filter(item->{return focusIdString.equals(item.getIdString());})
				.findFirst()
				.orElse(null);
		// A read-only focused rule is refused, and its number is shown in the tip.
		if(focusRuleManageRowPojo!=null && Boolean.TRUE.equals(focusRuleManageRowPojo.getReadOnlyBoolean())) {
			this.getView().showTipNotification(ResManager.loadResFormat("不允许删除只读模式的%1规则", 
					"RuleManagePlugin3_7", 
					"epm-eb-formplugin",
					focusRuleManageRowPojo.getNumberString()));
			return;
		}
	 	

        // focusIdString is parsed as a long, so the focused rule id must be numeric. The reference
        // check covers only this one rule of the current model.
        CheckQuote checkQuote = QuoteBuilder.build(
        		this.getModelId(),
                0L, Sets.newHashSet(Long.parseLong(focusIdString)),
                MemberTypeEnum.RULE);
        QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
        // A rule referenced elsewhere is kept, and the check result's message gives the detail.
        if(check.isHasQuote()){
        	this.getView().showMessage(ResManager.loadKDString("规则已被引用，不可删除", "DimDeleteAction_0", "epm-eb-formplugin"),check.getMsg(),MessageTypes.Default);
            return;
        }
        
		// 获取pageClient端规则数据
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if(CollectionUtils.isEmpty(ruleManageRowPojoList)) {return;}
		
		LambdaUtils.run(()->{
			if(!RuleUtils.pageBoolean(this.getPageCache())){return;}
			// 获取pageServer缓存中的数据
			ModelPojo fullModelPojo = CacheUtils.get(this.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
			if(fullModelPojo==null) {return;}
		
			RuleUtils.replace(modelPojo.getRuleManageRowPojoList(), fullModelPojo.getRuleManageRowPojoList());
			modelPojo.setRuleManageRowPojoList(fullModelPojo.getRuleManageRowPojoList());
		});
		ruleManageRowPojoList =  modelPojo.getRuleManageRowPojoList();
		
		
		Integer targetRuleManageRowPojoIndexInt = null;
		List<RuleManageRowPojo> newRuleManageRowPojoList = new ArrayList<>();
		RuleManageRowPojo targetRuleManageRowPojo = null;
		
		
		int ruleManageRowPojoListSizeInt = ruleManageRowPojoList.size();
		RuleManageRowPojo ruleManageRowPojo;
		// Every row whose id matches the focus is dropped. The index of the last match is kept to
		// choose the next focus, and it counts positions in the old list.
		for(int i=0; i<ruleManageRowPojoListSizeInt; i++) {
			ruleManageRowPojo = ruleManageRowPojoList.get(i);
			if(focusIdString.equals(ruleManageRowPojo.getIdString())) {
				targetRuleManageRowPojoIndexInt = i;
				continue;
			}
			newRuleManageRowPojoList.add(ruleManageRowPojo);
		}
		ruleManageRowPojoList = newRuleManageRowPojoList;	
		
		// 假如 删除过后就没数据，那么直接生成一个空白的
		if(CollectionUtils.isEmpty(newRuleManageRowPojoList)) {
			// If the delete leaves no rules, a blank rule is added and focused, so the list is
			// never sent back empty.
			RuleManageRowPojo emptyRuleManageRowPojo = RuleJsUtils.getEmptyRuleManageRowPojo(
					this.getModelId(),
					this.getBizCtrlRangeId(), 
					this.getCurentDimNumberId(false));
			targetRuleManageRowPojo = emptyRuleManageRowPojo;
			ruleManageRowPojoList.add(emptyRuleManageRowPojo);
			
			// 设置经焦点规则设置为新建项id
			modelPojo.setFocusIdString(emptyRuleManageRowPojo.getIdString());
		}else if(targetRuleManageRowPojoIndexInt!=null) {
			// Focus moves to the row that was before the deleted one, which sits at the old index
			// minus one in the new list. A deleted first row hands focus to the new first row. For
			// [A, B, C], deleting B focuses A and deleting A focuses B. If the focus id was not
			// found, the focus stays and the page target stays null.
			if(targetRuleManageRowPojoIndexInt.intValue()==0) {
				modelPojo.setFocusIdString(ruleManageRowPojoList.get(0).getIdString());
				targetRuleManageRowPojo = ruleManageRowPojoList.get(0);
			}else {
				modelPojo.setFocusIdString(ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt-1).getIdString());
				targetRuleManageRowPojo = ruleManageRowPojoList.get(targetRuleManageRowPojoIndexInt-1);
			}
		}
		modelPojo.setRuleManageRowPojoList(ruleManageRowPojoList);
		

		// The lambda below needs an effectively final copy of the target row.
		RuleManageRowPojo finalTargetRuleManageRowPojo = targetRuleManageRowPojo;
		// As in newRule, the full list is cached first, and the client then gets the page holding
		// the new focus row.
		LambdaUtils.run(()->{
			if(!RuleUtils.pageBoolean(this.getPageCache())){return;}
			CacheUtils.put(this.getPageCache(), ModelPojo.class.getName(), modelPojo);
			modelPojo.setRuleManageRowPojoList(RuleUtils.getTargetRuleManageRowPojoList(finalTargetRuleManageRowPojo, modelPojo.getRuleManageRowPojoList()));
		});
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
	}

	/**
	 * 复制操作 
	 * 
	 */
	public void copyRule() {
		// 获取pageClient端页面缓存
		ModelPojo modelPojo = this.getModelPojo();

		// 获取需要复制的规则idString
		String focusIdString = modelPojo.getFocusIdString();
		// With no focused rule there is nothing to copy.
		if(StringUtils.isBlank(focusIdString)) {return;}

		// 获取pageClient端规则数据
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if(CollectionUtils.isEmpty(ruleManageRowPojoList)) {return;}
		
		// 获取选择的复制规则对象
		Optional<RuleManageRowPojo> targetRuleManageRowPojoOptional = ruleManageRowPojoList.stream()
				.filter(ruleManageRowPojo->{return focusIdString.equals(ruleManageRowPojo.getIdString());})
				.findFirst();
		// The source row is looked up among the rows the client sent, before the merge. The clone
		// below is taken from this client copy, not from the cached full list.
		if(!targetRuleManageRowPojoOptional.isPresent()) { return; }
		
		LambdaUtils.run(()->{
			if(!RuleUtils.pageBoolean(this.getPageCache())){return;}
			// 获取pageServer缓存中的数据
			ModelPojo fullModelPojo = CacheUtils.get(this.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
			if(fullModelPojo==null) {return;}
		
			RuleUtils.replace(modelPojo.getRuleManageRowPojoList(), fullModelPojo.getRuleManageRowPojoList());
			modelPojo.setRuleManageRowPojoList(fullModelPojo.getRuleManageRowPojoList());
		});
		ruleManageRowPojoList =  modelPojo.getRuleManageRowPojoList();
		
		RuleManageRowPojo targetRuleManageRowPojo = targetRuleManageRowPojoOptional.get();
		
		// 复制规则需要深复制
		RuleManageRowPojo deepCloneRuleManageRowPojo = JsonUtils.deepClone(targetRuleManageRowPojo);
		
		// The copy gets a new global id, and its read-only flag and number are cleared, so it does
		// not carry over the source's read-only state or number.
		deepCloneRuleManageRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
		deepCloneRuleManageRowPojo.setReadOnlyBoolean(null);
		deepCloneRuleManageRowPojo.setNumberString(null);
		List<FormulaPojo> formulaPojoList = deepCloneRuleManageRowPojo.getFormulaPojoList();
		if(CollectionUtils.isNotEmpty(formulaPojoList)) {
			// Each formula and each direct sub-formula gets a new uuid, so the copy's formula
			// nodes do not share ids with the source. Formulas nested deeper than one level keep
			// their uuids.
			for(FormulaPojo formulaPojo : formulaPojoList) {
				formulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
				List<FormulaPojo> subFormulaPojoList = formulaPojo.getSubFormulaPojoList();
				if(CollectionUtils.isNotEmpty(subFormulaPojoList)) {
					for(FormulaPojo subFormulaPojo : subFormulaPojoList) {
						subFormulaPojo.setUuidString(StrUtils.getUuidIdWithDataString());
					}
				}
			}
		}
		
		// 添加
		ruleManageRowPojoList.add(deepCloneRuleManageRowPojo);

		// 设置经焦点规则设置为新建项id
		modelPojo.setFocusIdString(deepCloneRuleManageRowPojo.getIdString());
		// The copy was appended at the end of the full list and focused, and the page sent back is
		// the one holding it.
		LambdaUtils.run(()->{
			if(!RuleUtils.pageBoolean(this.getPageCache())){return;}
			CacheUtils.put(this.getPageCache(), ModelPojo.class.getName(), modelPojo);
			modelPojo.setRuleManageRowPojoList(RuleUtils.getTargetRuleManageRowPojoList(deepCloneRuleManageRowPojo, modelPojo.getRuleManageRowPojoList()));
		});
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
	}

	/**
	 * 上一页
	 * 
	 */
	public void previousPage() {
		// Unlike the other actions, this one returns at once when paging is off.
		if(!RuleUtils.pageBoolean(this.getPageCache())){return;}
		// 获取pageClient端页面缓存
		ModelPojo modelPojo = this.getModelPojo();

		// 获取焦点规则idString
		String focusIdString = modelPojo.getFocusIdString();
		if(StringUtils.isBlank(focusIdString)) {return;}

		// 获取pageClient端规则数据
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if(CollectionUtils.isEmpty(ruleManageRowPojoList)) {return;}

		// 获取第一个目标元素
		RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(0);

		// The row taken just above is the first row of the page the client shows, so it marks
		// where the current page starts. It has to be read before the client list is replaced by
		// the full one.
		ModelPojo fullModelPojo = CacheUtils.get(this.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
		if(fullModelPojo==null) {return;}

		// 替换modelPojo规则内容 
		RuleUtils.replace(modelPojo.getRuleManageRowPojoList(), fullModelPojo.getRuleManageRowPojoList());
		modelPojo.setRuleManageRowPojoList(fullModelPojo.getRuleManageRowPojoList());
		
		// 获取第一个目标元素所在的下标
		Integer indexInteger = RuleUtils.getIndexInteger(ruleManageRowPojo,modelPojo.getRuleManageRowPojoList());
		// A null index means the current first row is not in the full list, so nothing changes.
		if(indexInteger==null) {return;}
		
		// 假如已经是第一页
		if(indexInteger.intValue()==0) {
			this.getView().showTipNotification(ResManager.loadKDString("已是第一页", "RuleManagePlugin3_6", "epm-eb-formplugin"));
			return;
		}
		// The target is one page size back, clamped at 0. For example, with a page size of 20, a
		// page starting at index 30 goes to 10, and one starting at 15 goes to 0.
		int previousIndexInt = indexInteger.intValue()-RuleUtils.PAGE_SIZE_INTEGER.intValue();
		if(previousIndexInt<0) {previousIndexInt=0;}
		
		// 填充缓存,获取新的集合
		CacheUtils.put(this.getPageCache(), ModelPojo.class.getName(), modelPojo);
		List<RuleManageRowPojo> targetRuleManageRowPojoList = RuleUtils.getTargetRuleManageRowPojoList(modelPojo.getRuleManageRowPojoList().get(previousIndexInt), modelPojo.getRuleManageRowPojoList());
		// If the page holding the target still starts with the current first row, the view is
		// already there and nothing is sent.
		if(CollectionUtils.isNotEmpty(targetRuleManageRowPojoList) && targetRuleManageRowPojoList.get(0).getIdString().equals(ruleManageRowPojo.getIdString())) {return;}
		
		// 记录集合
		modelPojo.setRuleManageRowPojoList(targetRuleManageRowPojoList);
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
	}

	
	/**
	 * 下一页
	 * 
	 */
	public void nextPage() {
		// 获取pageClient端页面缓存
		ModelPojo modelPojo = this.getModelPojo();
		

		// 获取焦点规则idString
		String focusIdString = modelPojo.getFocusIdString();
		if(StringUtils.isBlank(focusIdString)) {return;}

		// 获取pageClient端规则数据
		List<RuleManageRowPojo> ruleManageRowPojoList = modelPojo.getRuleManageRowPojoList();
		if(CollectionUtils.isEmpty(ruleManageRowPojoList)) {return;}

		// 获取第一个目标元素
		RuleManageRowPojo ruleManageRowPojo = ruleManageRowPojoList.get(0);

		// This method does not check whether paging is on; without a cached full model there is
		// nothing to page through.
		ModelPojo fullModelPojo = CacheUtils.get(this.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
		if(fullModelPojo==null) {return;}
		
		// 替换modelPojo规则内容 
		RuleUtils.replace(modelPojo.getRuleManageRowPojoList(), fullModelPojo.getRuleManageRowPojoList());
		modelPojo.setRuleManageRowPojoList(fullModelPojo.getRuleManageRowPojoList());
		

		// 获取第一个元素所在的下标
		Integer indexInteger = RuleUtils.getIndexInteger(ruleManageRowPojo,modelPojo.getRuleManageRowPojoList());
		// An unknown first row is treated as index 0.
		if(indexInteger==null) {indexInteger=0;};

		// 添加分页步长
		int nextIndexInt = indexInteger.intValue()+RuleUtils.PAGE_SIZE_INTEGER.intValue();
		// The target is one page size ahead, pulled back to the last row when it would reach or
		// pass it. For example, with 50 rules and a page size of 20, index 20 gives 40 and index
		// 40 gives 49.
		int sizeInt = modelPojo.getRuleManageRowPojoList().size();
		// 假如页面越界,下标最大值取数组数据的最大边界
		if(sizeInt<=nextIndexInt + 1) {
			nextIndexInt = sizeInt-1; 
		}

		// 填充缓存,获取新的集合
		CacheUtils.put(this.getPageCache(), ModelPojo.class.getName(), modelPojo);
		// The full model is cached here even when the move turns out to stay on the last page.
		List<RuleManageRowPojo> targetRuleManageRowPojoList = RuleUtils.getTargetRuleManageRowPojoList(modelPojo.getRuleManageRowPojoList().get(nextIndexInt), modelPojo.getRuleManageRowPojoList());

		// If the page holding the target starts with the current first row, there is no further
		// page, and the user is told so.
		if(CollectionUtils.isNotEmpty(targetRuleManageRowPojoList) && targetRuleManageRowPojoList.get(0).getIdString().equals(ruleManageRowPojo.getIdString())) {
			this.getView().showTipNotification(ResManager.loadKDString("已是最后一页", "RuleButtonJsAction_0", "epm-eb-formplugin"));
			return;
		}
		
		// 记录集合
		modelPojo.setRuleManageRowPojoList(targetRuleManageRowPojoList);
		RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
	}


}
