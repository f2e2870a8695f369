package kd.epm.eb.formplugin.executeanalyse;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.Reset;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.model.permission.MemberPermHelper;

public class ExecuteAnalyseReportPlugin  extends ReportFormPlugin  {

	private Map<String, Map<String, String>> dimKeyMap = null;

	/**
	 * Returns the first default scheme, or null when none is marked default.
	 */
	private FilterScheme getDefaultFilterScheme(List<FilterScheme> initFilterScheme){
		FilterScheme scheme = null;
		for(FilterScheme filterScheme : initFilterScheme){
			if(filterScheme.isDefault()){
				scheme = filterScheme;
				break;
			}
		}
		return scheme;
	}

	private void checkViewPerm(){
		Long userId = getUserId();
		Long modelId = getModelId();
		int is = checkItemPermission(userId, modelId, AppMetadataCache.getAppInfo(getBizAppId()).getId(), getView().getEntityId(), "47150e89000000ac");
		// A result of 0 opens the no-permission tip unless the user has root permission on the
		// model.
		if(0 == is) {
			if(MemberPermHelper.ifUserHasRootPermByModel(userId,modelId)){
				return;
			}
			openTipPage(ResManager.loadKDString("您没有预算执行分析的查看权限！", "ExecuteAnalyseReportPlugin_5", "epm-eb-formplugin", new Object[0]));
		}
	}

	private void setEntryUnVisible(){
	}

	/**
	 * Matches on substrings, not equality. An empty collection always gives false.
	 */
	private boolean contains(String key,Collection<String> specKeys){
		for(String specKey : specKeys){
			if(key.contains(specKey)){
				return true;
			}
		}
		return false;
	}



	/**
	 * With no saved ranges, the ranges are rebuilt from the current query, and total settings and
	 * the current scheme id are added before serializing.
	 */
	private void setSchemeFilterJson(Map<String, List<Long>> dimRanges, FilterInfo filterInfo) {
		if (dimRanges.size() == 0) {
			Map<String, List<Long>> queryDimRange = getQueryDimRange();
			addTotalInfos(queryDimRange);
			addSchemeId(queryDimRange);
			setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(queryDimRange));
		} else {
			setValue(filterInfo, "schemefilter_tag", SerializationUtils.toJsonString(dimRanges));
		}
	}

	private void addSchemeId(Map<String, List<Long>> queryDimRange) {
		DynamicObject curScheme = getCurScheme(null);
		// getCurScheme(null) must return a scheme; its id is stored under "pkId".
		queryDimRange.put("pkId",Collections.singletonList(curScheme.getLong("id")));
	}

	private Map<String, List<Long>> getEnjoyDimRange(){
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String data = (String) formShowParameter.getCustomParam("data");
		if(StringUtils.isEmpty(data)){
			return new HashMap<>(16);
		}
		// An empty "data" parameter gives an empty map, which makes setSchemeFilterJson build the
		// ranges from the query.
		return (Map<String, List<Long>>)SerializationUtils.fromJsonString(data, Map.class);
	}

	private void setSavedMembers(Map<String, List<Long>> dimRanges, FilterInfo filterInfo) {
		Dimension dimension = getSchemeDimension().getColDimensions().get(0);
		for(Map.Entry<String, List<Long>> dimRange : dimRanges.entrySet()){
			String key = dimRange.getKey();
			List<Long> memberIds = dimRange.getValue();
			// "pkId" holds the scheme id written by addSchemeId, not member ids.
			if("pkId".equals(key)){
				continue;
			}
			if("range_pre".equals(key) || "range_after".equals(key) || "amountrange".equals(key)){
				if(memberIds.size() == 0) {
					continue;
				}

				if("amountrange".equals(key)){
					// The amount range flag is stored as a number, and only 1 means true.
					setValue(filterInfo, "amountrange", Convert.toInt(memberIds.get(0)) == 1);
				} else {
					setValue(filterInfo, key, memberIds.get(0));
				}
				continue;
			}

			if(memberIds.size() == 0) {
				continue;
			}

			// The panel field key is "panel_" plus the lowercased dimension number. Multi-select
			// fields get all ids; single fields get only the first.
			String fieldKey = "panel_" + key.toLowerCase();
			IDataEntityProperty property = getModel().getProperty(fieldKey);
			if(property instanceof MulBasedataProp){
				setValue(filterInfo, fieldKey, memberIds.toArray());
				// Only the first column dimension has its permitted members cached for the column
				// layout.
				if(key.equals(dimension.getNumber())){
					getPageCache().put("colMembers_change", SerializationUtils.serializeToBase64(getColMembers(memberIds,key)));
				}
			} else {
				setValue(filterInfo, fieldKey, memberIds.get(0));
			}
		}
		// Runs after all values have been applied, so visibility reflects the restored totals
		// setting.
		getView().setVisible(showTotal(), new String[]{"totalpanel"});
	}

	/**
	 * A null filterInfo writes straight into the model.
	 */
	private void setValue(FilterInfo filterInfo,String property,Object value){
		if (filterInfo != null) {
			filterInfo.addFilterItem(property, value);
		} else {
			getModel().setValue(property,value);
		}
	}

	private List<Member> getColMembers(List<Long> memberIds, String number) {
		List<Member> tmp = new ArrayList<>(16);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		memberIds.forEach(e -> tmp.add(Member.loadFormCache(modelCacheHelper.getMember(number, e))));

		Set<Long> permMemberIds = DimMembPermHelper.getPermMembIds(number, getModelId(),getBizModelId(),DataPermTypeEnum.READ,true);
		// A null permission set keeps every member.
		if(permMemberIds == null){
			return tmp;
		}

		List<Member> members = new ArrayList<>(16);
		for(Member member : tmp) {
			Long id = member.getId();
			if (permMemberIds.contains(id)){
				members.add(member);
			}
		}

		return members;
	}

	private Long getBizModelId(){
		return ExecuteAnalyseUtil.getInstance().getBizModelId(getDataSetId());
	}

	/**
	 * If amount is 1, one id is set per dimension. Otherwise up to amount ids are set, or only the
	 * minimum period member for the budget period dimension. When isCol is true, the chosen
	 * members are cached for the column layout.
	 */
	private void setDefaultValue(List<Dimension> dimensions, FilterInfo filterInfo, Map<String, List<String>> specialMemberMap,Long dataSetId,int amount,boolean isCol) {
		Map<String, Map<String, String>> dimKeyMap = getDimKeyMap(null);
		Map<String, String> queryParam = dimKeyMap.get("queryParam");

		for(Dimension dimension : dimensions) {
			List<Member> members = dimension.getMembers();
			String number = dimension.getNumber();
			List<Member> mergeMembers = mergeMembers(members, specialMemberMap,number,dataSetId);
			String controlKey = ExecuteAnalyseUtil.getInstance().getControlKey(number, queryParam);

			Member minPeriodMember = null;

			if(SysDimensionEnum.BudgetPeriod.getNumber().equals(number)){
				List<String> preSetYears = getPreSetYears();
				List<Member> filteredMembers = filterMembersByYear(mergeMembers,preSetYears);
				// If no member falls within the preset years, all merged members are used, so a
				// minimum is still found whenever any members exist.
				if(filteredMembers.size() == 0){
					minPeriodMember = getMinPeriodMember(mergeMembers);
				} else {
					minPeriodMember = getMinPeriodMember(filteredMembers);
				}

				// Cached for setDefaultBudgetValue, which reads this entry and removes it.
				getPageCache().put("minPeriodMember", SerializationUtils.serializeToBase64(minPeriodMember));
			}


			if(amount == 1){
				if(mergeMembers.size()!=0){
					Long memberId = mergeMembers.get(0).getId();
					// For the budget period dimension, the minimum period member replaces the
					// first member.
					if(minPeriodMember != null){
						memberId = minPeriodMember.getId();
					}

					// for the data type dimension, prefer the first member that is not "Actual"
					if(SysDimensionEnum.DataType.getNumber().equals(number) && mergeMembers.size() != 1){
						for(Member mergeMember : mergeMembers){
							if(!"Actual".equals(mergeMember.getNumber())){
								memberId = mergeMember.getId();
								break;
							}
						}
					}
					setValue(filterInfo,controlKey,memberId);
				}
			} else {
				int size = mergeMembers.size();
				List<Member> members_col = new ArrayList<>(16);
				List<Long> memberIds = new ArrayList<>(16);

				if(minPeriodMember == null) {
					for (int i = 0; i < size && i < amount; i++) {
						Member member = mergeMembers.get(i);
						memberIds.add(member.getId());
						members_col.add(member);
					}
				} else {
					memberIds.add(minPeriodMember.getId());
					members_col.add(minPeriodMember);
				}
				// A FilterInfo receives the id list, while the model field receives an array.
				if (filterInfo != null) {
					setValue(filterInfo,controlKey,memberIds);
				} else {
					setValue(null,controlKey,memberIds.toArray());
				}

				if(isCol) {
					getPageCache().put("colMembers", SerializationUtils.serializeToBase64(members_col));
				}
			}
		}
	}

	private List<String> getPreSetYears(){
		List<String> preSetYears = new ArrayList<>(16);
		DynamicObject model = QueryServiceHelper.queryOne("epm_model", "startfy, presetyear",
				new QFilter[] { new QFilter("id", "=", getModelId()) });
		// startfy is a 1-based year sequence counted from the first year
		String startYearSeq = model.getString("startfy");
		int firstYear = 1997;
		// For example, startfy "3" gives 3 + 1997 - 1 = 1999. With presetyear 2 the result is
		// FY1999 and FY2000.
		int startYear = Integer.parseInt(startYearSeq) + firstYear - 1;
		int presetYear = model.getInt("presetyear");
		for (int i = 0; i < presetYear; i++) {
			preSetYears.add("FY" + (startYear + i));
		}
		return preSetYears;
	}

	private List<Member> filterMembersByYear(List<Member> mergeMembers,List<String> preSetYears){
		List<Member> filterMembers = new ArrayList<>(16);
		for(Member mergeMember : mergeMembers){
			String number = mergeMember.getNumber();
			String[] split = number.split("\\.");
			// Only the part before the first "." is compared with the "FY" year strings.
			if(preSetYears.contains(split[0])){
				filterMembers.add(mergeMember);
			}
		}
		return filterMembers;
	}

	private Member getMinPeriodMember(List<Member> filteredMembers) {
		String minMemberNumber = null;
		Member minMember = null;
		for(Member filteredMember:filteredMembers){
			String number = filteredMember.getNumber();
			if(minMemberNumber == null){
				minMemberNumber = number;
				minMember = filteredMember;
			} else {
				// This is a lexicographic string comparison, so numbers are compared character by
				// character. With the strict ">", the first of several equal numbers is kept. An
				// empty list returns null.
				if(minMemberNumber.compareTo(number)>0){
					minMemberNumber = number;
					minMember = filteredMember;
				}
			}
		}
		return minMember;
	}

	private List<Member> mergeMembers(List<Member> members, Map<String, List<String>> specialMemberMap, String number, Long dataSetId) {
		List<Member> memberList = new ArrayList<>(16);

		Long bizModelId = ExecuteAnalyseUtil.getInstance().getBizModelId(dataSetId);
		Long viewIdByDim = ExecuteAnalyseUtil.getInstance().getViewIdByDim(number, bizModelId);

		IModelCacheHelper modelCacheHelper =ModelCacheContext.getOrCreate(getModelId());
		Long modelId = getModelId();
		Set<Long> permIds = DimMembPermHelper.getPermMembIds(number,
				modelId, bizModelId, DataPermTypeEnum.READ , true);
		List<String> specMemberList = null;
		if(specialMemberMap!=null){
			specMemberList = specialMemberMap.get(number);
		}

		List<kd.epm.eb.common.cache.impl.Member> memberCache = new ArrayList<>(16);
		members.forEach(e -> memberCache.addAll(modelCacheHelper.getMemberSort(number, viewIdByDim, e.getNumber(), e.getRange())));

		// Any member on a level below 99 replaces the start value. Members on level 100 or deeper
		// are never kept.
		int curLevel = 99;

		if(SysDimensionEnum.Account.getNumber().equals(number)) {
			filterByDataSet(memberCache,dataSetId);
		}

		// keep only the permitted members on the topmost level found
		for(kd.epm.eb.common.cache.impl.Member member : memberCache){
			// A null permission set or a null special-member list means no restriction from that
			// source.
			if((permIds != null && !permIds.contains(member.getId())) || (specMemberList != null && !specMemberList.contains(member.getNumber()))){
				continue;
			}

			int level = member.getLevel();
			if(level < curLevel){
				curLevel = level;
				// A shallower level discards everything collected so far. The result holds only
				// the topmost permitted level, in cache order.
				memberList.clear();
				memberList.add(Member.loadFormCache(member));
			} else if(level == curLevel) {
				memberList.add(Member.loadFormCache(member));
			}
		}

		return memberList;
	}

	private void filterByDataSet(List<kd.epm.eb.common.cache.impl.Member> memberCache, Long dataSetId) {
		QFilter qFilter = new QFilter("dataset", "=", dataSetId);
		DynamicObjectCollection members = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), "id", new QFilter[]{qFilter});
		// If the dataset has no account members, the list is emptied, and the filter below keeps
		// nothing either way.
		if(members.size() == 0){
			memberCache.clear();
		}
		Set<Long> memberIds = members.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

		// The caller's list is filtered in place: a copy is taken, the original is cleared, and
		// only members belonging to the dataset are added back.
		List<kd.epm.eb.common.cache.impl.Member> tmp = new ArrayList<>(memberCache);
		memberCache.clear();
		for(kd.epm.eb.common.cache.impl.Member member : tmp) {
			Long id = member.getId();
			if(memberIds.contains(id)){
				memberCache.add(member);
			}
		}
	}

	private void setDefaultBudgetValue(Dimension dimension, FilterInfo filterInfo){
		String number = dimension.getNumber();
		setValue(filterInfo,"amountrange",true);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		String minPeriodMemberJson = getPageCache().get("minPeriodMember");
		getPageCache().remove("minPeriodMember");
		Member minPeriodMember = (Member)SerializationUtils.deSerializeFromBase64(minPeriodMemberJson);

		// Reads the minimum period that setDefaultValue stored for the budget period dimension, so
		// that method must run first. The cache entry is removed right after it is read, so only
		// the first call after setDefaultValue finds it.
		List<kd.epm.eb.common.cache.impl.Member> members = modelCacheHelper.getMemberSort(number, minPeriodMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
		kd.epm.eb.common.cache.impl.Member maxMember = getMaxMember(members);
		if(maxMember == null){
			throw new KDBizException(ResManager.loadKDString("获取最上层成员失败", "ExecuteAnalyseReportPlugin_6", "epm-eb-formplugin", new Object[0]));
		}
		String maxMemberNumber = maxMember.getNumber();
		// Keeps the last member's number up to its final two characters and appends "01", so a
		// number ending in "12" becomes the same number ending in "01". The number must be at
		// least two characters long.
		String minMemberNumber = maxMemberNumber.substring(0, maxMemberNumber.length() - 2) + "01";

		kd.epm.eb.common.cache.impl.Member minMember = modelCacheHelper.getMember(number, minMemberNumber);
		if(minMember == null) {
			throw new KDBizException(ResManager.loadResFormat("获取期间成员%1失败，请检查。", "ExecuteAnalyseReportPlugin_25", "epm-eb-formplugin", new Object[]{minMemberNumber}));
		}
		setValue(filterInfo,"range_pre",minMember.getId());
		setValue(filterInfo,"range_after",maxMember.getId());

		getPageCache().put("needTotal","true");
		getPageCache().put("needTotal_change","true");
	}

	private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {
		kd.epm.eb.common.cache.impl.Member retMember = null;
		for(kd.epm.eb.common.cache.impl.Member member : members){
			if(retMember == null){
				retMember = member;
			} else {
				String number = retMember.getNumber();
				// Numbers are compared as strings, and "<=" means that among equal numbers the
				// later member wins. An empty list returns null, which the caller turns into an
				// error.
				if(number.compareTo(member.getNumber()) <= 0){
					retMember = member;
				}
			}
		}
		return retMember;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Map<String, String>> dimKeyMap = new HashMap<>(16);
		Container container = this.getControl("querypanel");
		FlexPanelAp flexPanelAp = ExecuteAnalyseUtil.getInstance().getFlexPanelAp(dimKeyMap, getSchemeDimension());
		List<Control> fieldEdits1 = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
		for (Control fieldEdit : fieldEdits1) {
			fieldEdit.setView(getView());
			container.getItems().add(fieldEdit);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Any operation is cancelled when check fails.
		if(!check(null)){
			args.setCancel(true);
			return;
		}

		Object source = args.getSource();
		// The standard reset is cancelled and replaced by clearing every F7 field. The isReset
		// flag is also dropped.
		if (source instanceof Reset) {
			args.setCancel(true);
			Set<String> allF7Keys = getAllF7Keys();
			allF7Keys.forEach(e -> getModel().setValue(e,null));
			getPageCache().remove("isReset");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		ReportFilter reportFilter = this.getControl("reportfilterap");
		reportFilter.addSearchListener(this::search);
		reportFilter.addClickListener(this);
		Set<String> allF7Keys = getAllF7Keys();
		// The range fields are added so that their selection also goes through beforeF7Select.
		allF7Keys.add("range_pre");
		allF7Keys.add("range_after");
		this.addF7SelectListener(this::beforeF7Select,allF7Keys.toArray(new String[0]));
		this.addItemClickListeners("toolbarap");

		EntryGrid entryGrid = this.getView().getControl("entryentity1");

		// Marks that a filter scheme is being loaded.
		if (isFilterSchemeLoadOp()) {
			getPageCache().put("isReset","true");
		}

		// A fresh map is filled here; the dimKeyMap field is not touched.
		Map<String, Map<String, String>> dimKeyMap = new HashMap<>(16);
		EntryAp dynamicEntryAp = getEntryAp(dimKeyMap, getSchemeDimension(), getSchemeColSettings(null),null);
		List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
		for(Control fieldEdit : fieldEdits){
			fieldEdit.setView(getView());
			entryGrid.getItems().add(fieldEdit);
			// Controls nested in a container also need the view set.
			if(fieldEdit instanceof Container){
				Container container = (Container)fieldEdit;
				List<Control> items = container.getItems();
				for(Control item : items){
					item.setView(getView());
				}
			}
		}
		entryGrid.addCellClickListener(new CellClickListener() {
			@Override
			public void cellClick(CellClickEvent cellClickEvent) {
				String fieldKey = cellClickEvent.getFieldKey();
				// Only "_text" cells of row dimension fields expand or collapse rows. Column "0"
				// and row -1 are ignored.
				if("0".equals(fieldKey)){
					return;
				}
				if(!fieldKey.endsWith("_text")){
					return;
				}
				String controlKey = fieldKey.replace("_text", "");

				List<String> rowDimControlKeys = getRowDimControlKeys();
				if(!rowDimControlKeys.contains(controlKey)){
					return;
				}

				int rowIndex = cellClickEvent.getRow();
				if(rowIndex == -1){
					return;
				}
				expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex);
				return;
			}

			@Override
			public void cellDoubleClick(CellClickEvent cellClickEvent) {
			}
		});
	}

}
