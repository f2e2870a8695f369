/*
 * Runs one of two report actions chosen by the key passed to the constructor: an examine check of
 * the current report, or opening the examine report list for it. The check gathers the spread
 * manager's dimension members, narrows them per template area and by float members into a list of
 * dimension-to-member-number maps, and hands that list with the report id to
 * ExamineCheckServiceHelper.check. Both actions read formView and pageCache, which the inherited
 * execute fills through beforeExecute before it calls doExecute, so doExecute relies on being
 * reached through execute.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.business.examine.check.ExamineCheckServiceHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.olap.impl.utils.ReportVarUtil;

import org.apache.commons.lang.StringUtils;

public class BgExamineCheckCommand extends BgTaskExecuteCommand {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgExamineCheckCommand.class);

	/**
	 * Action selector: "examine_check" runs the check, "exam_report" and "examine_report" open the
	 * report list, and any other value makes doExecute do nothing.
	 */
	private String key;

	public BgExamineCheckCommand(String key) {
		this.key = key;
	}

	@Override
	public void doExecute(IBgTaskExecutePlugin formPlugin) {

		// A null key throws NullPointerException here, because switching on a String dereferences
		// it.
		switch (key) {
			case "examine_check":
				// 当前报表勾稽检查
				checkCurReportExamine(formPlugin);
				break;
			case "exam_report":
			case "examine_report":
				// 本报表勾稽报告
				showExamineReport();
				break;
			default:
				break;
		}
	}

	private void checkCurReportExamine(IBgTaskExecutePlugin formPlugin) {
		// A blank id means the report has not been saved yet; the method then shows a tip and
		// returns without setting any return data.
		String curReportId = pageCache.get("current_report_id");
		if (StringUtils.isBlank(curReportId)) {
			formView.showTipNotification(ResManager.loadKDString("请先保存当前报表后再进行勾稽检查。", "BgExamineCheckCommand_0", "epm-eb-formplugin", new Object[0]));
			return;
		}
		// 当前维度成员
		IEbSpreadManager spreadManager = formPlugin.getReportProcessPlugin().getSpreadManager();
		Map<String, Long> dimemsionViews = spreadManager.getDimemsionViews();
		Map<String, Set<String>> allDimMems = spreadManager.getAlldimensionWithMembers();
		Map<String, Set<String>> floatMemberMap = spreadManager.getFloatMembers();

		List<Map<String, Set<String>>> mapList = new ArrayList(16);
		ITemplateModel templateModel = formPlugin.getReportProcessPlugin().getTemplateModel();
		// Variable values of the report, used below to turn a member number bound to a report
		// variable into the real member number.
		Map<String, Map<String, String>> varValues =
				ReportVarUtil.getVarValues(spreadManager.getProcessType(), formPlugin.getModelId(),
						spreadManager.getProcessId(), templateModel.getTemplateBaseInfo().getVarBase());
		// 固定模板 且是多区域
		if (templateModel instanceof FixTemplateModel && templateModel.getAreaRanges().size() > 1) {
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			// 按区域起始位置索引区域设置
			Map<String, IMultiAreaSetting> areaIndexMap = Maps.newLinkedHashMap();
			templateModel.getAreaRanges().forEach(e -> areaIndexMap.put(e.getAreaRange().split(":")[0], e));
			FixTemplateModel templateModel1 = (FixTemplateModel) templateModel;
			// Resolves the page member scope once on the fixed template, ahead of the per-area
			// member retrieval in the loop.
			spreadManager.resolvePageMemberScope(templateModel1);
			for (IMultiAreaSetting multiAreaSetting : templateModel1.getAreaRanges()) {
				String areaIndex = multiAreaSetting.getAreaRangeStart();
				// Each area works on the result of ObjUtils.deepClone(allDimMems) rather than on
				// allDimMems itself, and every narrowing below for this area applies to that
				// result.
				Map<String, Set<String>> noFixMemberMap = (Map) ObjUtils.deepClone(allDimMems);
				Map<String, Collection<Member>> allDimMembers = templateModel1.retrieveRowColMembersWithScope(areaIndex);
				if (allDimMembers != null) {
					// 循环处理
					for (Map.Entry<String, Collection<Member>> entry : allDimMembers.entrySet()) {
						Set<String> noFixMember = new HashSet(16);
						for (Member member : entry.getValue()) {
							// 查询标识与变量有映射关系
							String realDimByVar = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), entry.getKey(), varValues);
							// 非单一成员
							if (RangeEnum.ONLY.getIndex() != member.getRange()) {
								Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetId, entry.getKey(), areaIndex);
								List<kd.epm.eb.common.cache.impl.Member> cacheMems = formPlugin.getReportProcessPlugin()
										.getModelCacheHelper()
										.getMember(entry.getKey(), dimensionViewId, realDimByVar, member.getRange());
								if (cacheMems != null) {
									noFixMember.addAll(cacheMems.stream()
											.map(x -> x.getNumber())
											.collect(Collectors.toSet()));
								}
							} else {
								// 单一成员
								noFixMember.add(realDimByVar);
							}
						}
						Set<String> dimMembers = noFixMemberMap.get(entry.getKey());
						// Dimensions with no members in the area map are left alone; otherwise the
						// set keeps only members the area uses. Example: all members {A1, A2, A3}
						// and area members {A1, A2} give {A1, A2}, and a float set {A2} below then
						// leaves {A2}.
						if (dimMembers != null && dimMembers.size() > 0) {
							dimMembers.retainAll(noFixMember);
						}
					}
				}
				// 涉及浮动维度情况处理
				if (floatMemberMap != null && !floatMemberMap.isEmpty()) {
					for (Map.Entry<String, Set<String>> dim : noFixMemberMap.entrySet()) {
						Set<String> _members = floatMemberMap.get(dim.getKey());
						if (_members != null) {
							dim.getValue().retainAll(_members);
						}
					}
				}
				mapList.add(noFixMemberMap);
			}
		} else {
			// 涉及浮动维度情况处理
			if (floatMemberMap != null && !floatMemberMap.isEmpty()) {
				for (Map.Entry<String, Set<String>> dim : allDimMems.entrySet()) {
					Set<String> _members = floatMemberMap.get(dim.getKey());
					if (_members != null) {
						// Narrows the float member set to members also present among all dimension
						// members; a dimension missing from the float map is added with a new set
						// holding all its members.
						_members.retainAll(dim.getValue());
					} else {
						// 浮动表内无此维度
						floatMemberMap.put(dim.getKey(), new HashSet(dim.getValue()));
					}
				}
			} else {
				// Without float members, all dimension members form the single scope passed to the
				// check.
				floatMemberMap = (Map) ObjUtils.deepClone(allDimMems);
			}
			mapList.add(floatMemberMap);
		}

		log.info("abc examine BgExamineCheckCommand check start:" + System.currentTimeMillis());
		log.info("reportExamineCheck:" + formPlugin.getModelId() + mapList.toString());
		// The report id is parsed as a long, so a non-numeric cached id throws
		// NumberFormatException; the check covers only this one report and runs with the
		// preparing-check trigger.
		boolean result = ExamineCheckServiceHelper.check(formView, formPlugin.getModelId(), UserUtils.getUserId(),
				new HashSet(Collections.singletonList(Long.parseLong(curReportId))),
				TriggerEventEnum.PREPARING_CHECK, mapList,dimemsionViews);
		// The check outcome goes back to the caller of this view as its return data.
		formView.setReturnData(result);
		log.info("abc examine BgExamineCheckCommand check end:" + System.currentTimeMillis());
	}

	private void showExamineReport() {
		String pkid = pageCache.get("current_report_id");
		// 主页面，可能为null
		IFormView mainPageView = formView.getMainView();
		// The page id joins the current page id with the report id, so each report gets its own
		// tab; if the main view already holds that page it is activated instead of opened again.
		String pageId = formView.getPageId() + pkid;
		// Without a main view the lookup is skipped and a new tab is always opened.
		IFormView toshowform = mainPageView == null ? null : mainPageView.getView(pageId);
		if (toshowform == null) {
			Map<String, Object> openParameter = new HashMap(16);
			openParameter.put("formId", "eb_examinereportlist");
			openParameter.put("pkId", pkid);

			FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
			param.setCustomParam("KEY_MODEL_ID", formPlugin.getModelId());
			param.setCustomParam("modelId", formPlugin.getModelId());
			param.setParentPageId(formView.getPageId());
			param.setPageId(pageId);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setCustomParam("parentpageid", formView.getPageId());
			if (NewEbAppUtil.isNewEbForm(formView)) {
				param.setCustomParam("newEbForm", Boolean.TRUE.toString());
			}
			addSpecialParam(param, formView);
			formView.showForm(param);
		} else {
			toshowform.activate();
			formView.sendFormAction(toshowform);
		}
	}

	/**
	 * Copies the app_special custom parameter of the current view onto the new form when present,
	 * and leaves it unset otherwise.
	 */
	private void addSpecialParam(FormShowParameter formShowParameter, IFormView formView) {
		Object specialAppId = formView.getFormShowParameter().getCustomParam("app_special");
		if (specialAppId != null) {
			formShowParameter.setCustomParam("app_special", specialAppId);
		}
	}
}
