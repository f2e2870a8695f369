/*
 * Fills the dialog from the caller's custom parameters. When the export toolbar item is clicked,
 * it builds one ReportExportDataRequest from those parameters plus the edited file and sheet
 * names, and hands it to ReportExportDataController. Parameters are re-read through getParam on
 * every use, so no state is kept between events. Only filename and sheetname come from the
 * dialog's own model, which lets the user change them before exporting.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

/**
 * The export dialog of the report open on the report-preparation page (bgm_exportreportlist): it
 * names the report's organization and version, takes the file and sheet name, and exports the
 * report, as data or as a template, with the page members, data unit, empty rows and columns and
 * member display that the page shows.
 */
public class ExportReportListPlugin extends AbstractFormPlugin {

    /**
     * This is the toolbar item key compared in itemClick.
     */
    private static final String BTN_EXPORT = "btn_export";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on "toolbarap" are delivered to itemClick, which reacts only to BTN_EXPORT.
        addItemClickListeners("toolbarap");
    }

    /** The report's organization and version; the file and sheet are named after the template and the organization. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityName = (String) getParam("entityName");
        getModel().setValue("entityname", entityName);
        getModel().setValue("versionname", getParam("versionName"));
        // Only the template's name is queried, looked up by the templateId parameter.
        DynamicObject template = QueryServiceHelper.queryOne("eb_templateentity", "name",
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(getParam("templateId")))});
        // A missing template gives an empty name, so the file becomes "_East" and the sheet "".
        // With template "Budget" and organization "East", the file is "Budget_East" and the sheet
        // is "Budget".
        String templateName = template == null ? "" : template.getString("name");
        getModel().setValue("filename", templateName + "_" + entityName);
        getModel().setValue("sheetname", templateName);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (BTN_EXPORT.equals(evt.getItemKey())) {
            // Exactly one request is exported, wrapped in a singleton list; the notification is
            // shown after exportReportData returns.
            ReportExportDataController.getInstance().exportReportData(Collections.singletonList(createRequest()), getView());
            getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10", "epm-eb-formplugin"));
        }
    }

    private ReportExportDataRequest createRequest() {
        // The caller passes the enum instance itself, so this is a cast rather than a lookup by
        // number.
        ReportExportTypeEnum exportType = (ReportExportTypeEnum) getParam("exportType");
        // The page-dimension members arrive as a JSON string and are parsed into a map here.
        Map<String, String> pageDimMembers = SerializationUtils.fromJsonString((String) getParam("defaultDimMemberMap"), Map.class);
        // This stays REPORT when no enum number equals the processType parameter, including when
        // the parameter is absent.
        ProcessTypeEnum processType = ProcessTypeEnum.REPORT;
        for (ProcessTypeEnum value : ProcessTypeEnum.values()) {
            if (value.getNumber().equals(getParam("processType"))) {
                processType = value;
            }
        }
        // The last argument is true only for EXPORT_DATA, so a template export passes false.
        ReportExportDataRequest request = new ReportExportDataRequest(IDUtils.toLong(getParam("templateId")),
                IDUtils.toLong(getParam("entityId")), IDUtils.toLong(getParam("orgViewId")), IDUtils.toLong(getParam("reportProcessId")),
                IDUtils.toLong(getParam("processId")), processType, IDUtils.toLong(getParam("modelId")), false, false, pageDimMembers,
                (String) getModel().getValue("filename"), (String) getModel().getValue("sheetname"), exportType,
                exportType == ReportExportTypeEnum.EXPORT_DATA);
        request.setDataUnit((String) getParam("dataUnit"));
        // Anything other than Boolean.FALSE counts as shown, so an absent parameter, or the string
        // "false", keeps empty rows and columns.
        request.setShowEmptyRow(!Boolean.FALSE.equals(getParam("isShowEmptyRow")));
        request.setShowEmptyCol(!Boolean.FALSE.equals(getParam("isShowEmptyCol")));
        // The display type is parsed from its string form. Each of the five flags below is true
        // only when this value equals that enum's index.
        int showDimType = Integer.parseInt(String.valueOf(getParam("showDimType")));
        request.setShowDimNumber(showDimType == MemberDisplayTypeEnum.NUMBER.getIndex());
        request.setShowDimName(showDimType == MemberDisplayTypeEnum.NAME.getIndex());
        request.setShowDimNameNumber(showDimType == MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex());
        request.setShowSimName(showDimType == MemberDisplayTypeEnum.SIMPLENAME.getIndex());
        request.setShowDimSimNameNumber(showDimType == MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex());
        return request;
    }

    private Object getParam(String key) {
        FormShowParameter parameter = getView().getFormShowParameter();
        return parameter.getCustomParam(key);
    }
}
