/*
 * Lets a user download an Excel template for budget control rules and import copies of it as rule
 * records. The download builds the template from the current model's custom dimensions and returns
 * a temporary-file URL, while uploads only record file URLs and types in the page cache. The OK
 * button reads each cached file and checks its header block against the model and business model
 * given to the view. It then turns each data row into a pojo, checks it for overlap with existing
 * rules, and saves the main, group and organization-allotment records. Row problems go into a
 * mirrored error workbook offered for download.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.ebBusiness.util.OperationLogUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.rulecontrol.RuleControlImportDataPojo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Acts as the attachment panel's upload listener, so upload and afterRemove keep the page-cached
 * file list in step with the panel. Fields hold values read from the header rows, which the
 * helpers that save each data row read later.
 */
public class RuleControlImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final Log log = LogFactory.getLog(RuleControlImportPlugin.class);
    /**
     * Number of the account dimension, used as the key into the model's dimension map when a row's
     * account numbers are resolved.
     */
    private static final String ACCOUNT = "Account";
    /**
     * Number of the entity dimension, used to find the organization dimension whose members fill
     * the applicable-organization column.
     */
    private static final String ENTITY = "Entity";
    /**
     * 存在错误
     */
    private boolean erroFlag = false;

    /**
     * Per-row error flag: cleared at the start of each data row and set by recordErroTip. It is
     * then passed to saveRuleControlData, so a row with any error is checked but never saved, and
     * it decides whether successDataNum grows.
     */
    private boolean rowErrorFlag = false;
    /**
     * Set to true when organization members came from the entity member tree instead of
     * business-model view members; getOrgRangeIds then reads "id" rather than "memid". It is never
     * set back to false, so once any row sets it, every later row reads organization ids the same
     * way.
     */
    private boolean entityBaseViewFlag = false;
    private String cellTypeKey;

    private boolean isLevel;
    /**
     * Id of the model named in the uploaded sheet, set in handleInputStream once it matches the
     * view's "model" parameter. getBusinessModelDimidAndDim, getControlUserDefinedDimMap,
     * saveRuleControlData and initGourpseq read it from here, so it must be set before any row is
     * saved.
     */
    private long modelId;

    /**
     * Business model id, set only for BGMD or BG models during the header check. For other models
     * it keeps its default of 0, and that is the value saveRuleControlData writes to "bussmodel".
     */
    private long bussModelId;

    /**
     * Rows saved without any error, summed over all files of one click. click uses a value above
     * zero to choose the partial-failure message instead of the total-failure one.
     */
    private Integer successDataNum = 0;

    /**
     * First three column headings of the template. CheckFormat requires each of the sheet's first
     * three heading cells to contain the matching text, so users may append to these headings but
     * may not reorder or rename the columns.
     */
    public static String[] getHeadInfo() {
        return new String[]{getHeadGroupName(), getHeadAccountName(), getHeadAccountNumber()};
    }

    /**
     * Label written in column 0 of the template's second row. CheckFormat compares that cell with
     * it, ignoring case, so changing the resource text makes templates written with the old text
     * fail the check.
     */
    private static String getHeadModelNumber() {
        return ResManager.loadKDString("体系编码*", "RuleControlImportPlugin_10", "epm-eb-formplugin");
    }

    /**
     * Label in column 0 of the template's third row, which holds the business model number.
     * CheckFormat requires it in every upload, even for models where the row is hidden.
     */
    private static String getHeadBussNumber() {
        return ResManager.loadKDString("业务模型编码*", "RuleControlImportPlugin_11", "epm-eb-formplugin");
    }

    /**
     * Group-name heading. A non-blank group name switches a row to grouped saving, where several
     * members per custom dimension are allowed and non-leaf members are expanded to their leaves.
     */
    private static String getHeadGroupName() {
        return ResManager.loadKDString("分组控制名称", "RuleControlImportPlugin_12", "epm-eb-formplugin");
    }

    /**
     * Account-name heading. The importer steps over this column and resolves accounts only from
     * the account-number column next to it.
     */
    private static String getHeadAccountName() {
        return ResManager.loadKDString("科目名称（可多选用逗号分隔）", "RuleControlImportPlugin_13", "epm-eb-formplugin");
    }

    /**
     * Account-number heading. The cell may hold several comma-separated numbers, which are
     * deduplicated before lookup.
     */
    private static String getHeadAccountNumber() {
        return ResManager.loadKDString("科目编码*（可多选用逗号分隔）", "RuleControlImportPlugin_14", "epm-eb-formplugin");
    }

    /**
     * One of the only two values accepted in the over-budget column, matched exactly; this one is
     * stored as "1".
     */
    private static String getYesCn() {
        return ResManager.loadKDString("是", "RuleControlImportPlugin_6", "epm-eb-formplugin");
    }

    /**
     * The other accepted over-budget value; it is stored as "0".
     */
    private static String getNoCn() {
        return ResManager.loadKDString("否", "RuleControlImportPlugin_7", "epm-eb-formplugin");
    }

    /**
     * Period-classification heading. Besides naming its column, it marks the end of the custom
     * dimension columns when handleInputStream scans the heading row, so it must stay distinct
     * from every dimension heading.
     */
    private static String getPeriodClassifyCn() {
        return ResManager.loadKDString("明细期间分类*", "RuleControlImportPlugin_9", "epm-eb-formplugin");
    }

    /**
     * Control-type heading. The template gives this column a dropdown of every RuleControlTypeEnum
     * name, the same names valueOfName resolves on import.
     */
    private static String getControlTypeCn() {
        return ResManager.loadKDString("控制方式*", "RuleControlImportPlugin_43", "epm-eb-formplugin");
    }

    /**
     * Prefixes for numbers that cannot be found. The ByBgm variants are used for BGMD or BG models
     * and the ByEb variants for EB models, each followed by the missing numbers joined with commas
     * and a closing semicolon.
     */
    private static String getNoExistAccountCnByBgm() {
        return ResManager.loadKDString("引入的科目在对应业务模型下不存在:", "RuleControlImportPlugin_66", "epm-eb-formplugin");
    }

    private static String getNoExistAccountCnByEb() {
        return ResManager.loadKDString("引入的科目不存在:", "RuleControlImportPlugin_67", "epm-eb-formplugin");
    }

    /**
     * Pieces joined around a custom dimension's name, as getImportCn() + name +
     * getNoExistCnByBgm() or getNoExistCnByEb() + missing numbers, because the dimension's name is
     * only known while a row is read.
     */
    private static String getImportCn() {
        return ResManager.loadKDString("引入的", "RuleControlImportPlugin_68", "epm-eb-formplugin");
    }

    private static String getNoExistCnByBgm() {
        return ResManager.loadKDString("在对应业务模型下不存在:", "RuleControlImportPlugin_69", "epm-eb-formplugin");
    }

    private static String getNoExistCnByEb() {
        return ResManager.loadKDString("不存在:", "RuleControlImportPlugin_70", "epm-eb-formplugin");
    }

    private static String getNoExistEntityCnByBgm() {
        return ResManager.loadKDString("引入的组织在对应业务模型下不存在:", "RuleControlImportPlugin_71", "epm-eb-formplugin");
    }

    private static String getNoExistEntityCnByEb() {
        return ResManager.loadKDString("引入的组织不存在:", "RuleControlImportPlugin_72", "epm-eb-formplugin");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Routes both buttons to click and makes this plugin the attachment panel's upload listener.
     * Without the panel listener no file URLs reach the page cache, and OK then reports that
     * nothing was uploaded.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    /**
     * Handles the two buttons. OK imports every uploaded file in upload order and then closes the
     * dialog or shows a warning; download builds a blank template and hands its URL to the client.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Button) evt.getSource()).getKey())) {
            // The temp-file cache is cast to its downloadable form so that each file can be read
            // back by the configKey and id taken from its URL.
            TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
            try {
                // Base64-serialized list written by upload; null means no file was ever uploaded
                // in this view.
                String file_url = this.getPageCache().get("file_url");
                if (file_url == null) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "RuleControlImportPlugin_0", "epm-eb-formplugin"));
                }
                List<String> file_urls = (List<String>) SerializationUtils.deSerializeFromBase64(file_url);
                // An empty list appears when afterRemove has taken out every uploaded file.
                if (file_urls.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请先上传导入数据", "RuleControlImportPlugin_0", "epm-eb-formplugin"));
                }

                // List of "xls"/"xlsx" strings that upload and afterRemove keep at the same
                // indexes as the URL list, so the i-th type tells how to parse the i-th file.
                String fileTypes = this.getPageCache().get("fileType");
                List<String> types = (List<String>) SerializationUtils.fromJsonString(fileTypes, List.class);
                for (int i = 0; i < file_urls.size(); i++) {
                    // Splits the URL query into key/value pairs. For the query
                    // "configKey=k1&id=42" the map becomes {configKey=k1, id=42}, the two keys the
                    // cache lookup below needs.
                    String[] reqParams = new URL(file_urls.get(i)).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = null;
                    // 获取文件文件流
                    try {
                        // Any failure to fetch the cached file becomes a user message asking for a
                        // new upload; the original cause is not passed on.
                        content = fileCache.get(map.get("configKey"), map.get("id"));
                    } catch (Exception e) {
                        // Logs only the number of uploaded files, as context for the failed fetch.
                        log.error("uploadfilesize:" + file_urls.size());
                        throw new KDBizException(ResManager.loadKDString("文件获取失败，请重新上传。", "RuleControlImportPlugin_74", "epm-eb-formplugin"));
                    }
                    // A file the cache no longer returns is skipped without an error.
                    if (content != null) {
                        // 获取文件流对象
                        InputStream inputStream = content.getInputStream();
                        // 处理文件流
                        if (types.get(i) != null && types.get(i).equals("xls")) {
                            // Only the exact string "xls" selects the old binary format; a null or
                            // any other type is parsed as xlsx.
                            handleInputStream(inputStream, "xls");
                        } else {
                            handleInputStream(inputStream, "xlsx");
                        }
                    }

                }
                // erroFlag covers every file of this click. Only when no row anywhere recorded an
                // error does the dialog return "success" to its parent and close.
                if (!erroFlag) {
                    this.getView().setReturnData("success");
                    this.getView().returnDataToParent("success");
                    this.getView().close();
                } else {
                    String message = ResManager.loadKDString("导入出错,详细信息请查看导出文件", "RuleControlImportPlugin_37", "epm-eb-formplugin");
                    // At least one row was saved even though others failed, so the warning says
                    // the import failed only in part.
                    if (successDataNum > 0) {
                        message = ResManager.loadKDString("部分导入出错,详细信息请查看导出文件", "RuleControlImportPlugin_77", "epm-eb-formplugin");
                    }
                    this.getView().showTipNotification(message);
                }

            } catch (Exception e) {
                // Every failure, including validation errors thrown while parsing, is logged and
                // rethrown with its own message, so the user sees the specific text.
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        } else if ("btndownload".equals(((Button) evt.getSource()).getKey())) {
            // The generated template's URL is passed to the client as a download action; an empty
            // URL triggers no action.
            String url = handleExport();
            if (StringUtils.isNotEmpty(url)) {
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        }
    }

    /**
     * Builds the import template: row 0 a title, row 1 the model number, row 2 the business model
     * number, row 3 the column headings. Custom dimension columns come in name/number pairs
     * between the account columns and the fixed trailing columns, and this order is the column
     * layout handleInputStream expects when reading rows back.
     */
    private String handleExport() {
        XSSFWorkbook workBook = new XSSFWorkbook();
        //设置标题样式
        XSSFCellStyle style = workBook.createCellStyle();
        style.setAlignment(HorizontalAlignment.LEFT); // 居左
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        //设置居中样式
        XSSFCellStyle headerStyle = workBook.createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        XSSFSheet xssfSheet = workBook.createSheet();
        xssfSheet.setColumnWidth(0, 10000);
        List<String> headerList = new ArrayList<>(16);
        headerList.add(RuleControlImportPlugin.getHeadGroupName());
        headerList.add(RuleControlImportPlugin.getHeadAccountName());
        headerList.add(RuleControlImportPlugin.getHeadAccountNumber());
        // 查询自定义维度
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        // The model named by the view's "model" parameter, cast to Long, decides which dimensions
        // shape the template and which kind of model it is.
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        boolean ebModelFlag = cacheHelper.getModelobj().isModelByEB();
        boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
        List<Dimension> businessModelList = new ArrayList<>(16);
        List<DynamicObject> userDefineDimensionList = new ArrayList<DynamicObject>(16);
        // BGMD and BG models take their custom dimensions from the business model's
        // control-dimension setup; other models use all user-defined dimensions of the model.
        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            //编制业务模型的主键,id
            Long bussmodelid = (Long) this.getView().getFormShowParameter().getCustomParam("bussmodel");
            businessModelList = this.getBusinessModelList(modelId, bussmodelid);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < businessModelList.size(); i++) {
                StringBuilder temp = new StringBuilder();
                Dimension dimension = businessModelList.get(i);
                // Each dimension yields two headings, "<name>#<number>.name" and
                // "<name>#<number>.number". A dimension named Project with number P01 gives
                // "Project#P01.name" and "Project#P01.number"; the importer later reads the text
                // between '#' and the first '.' back as the dimension number.
                temp.append(dimension.getName()).append('#').append(dimension.getNumber()).append('.');
                headerList.add(sb.append(temp).append("name").toString());
                // The builder is emptied after each heading so the second heading does not carry
                // the first one's text.
                sb.delete(0, sb.length());
                headerList.add(sb.append(temp).append("number").toString());
                sb.delete(0, sb.length());
            }
        } else {
            userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < userDefineDimensionList.size(); i++) {
                StringBuilder temp = new StringBuilder();
                DynamicObject object = userDefineDimensionList.get(i);
                temp.append(object.getString("name")).append('#').append(object.getString("number")).append('.');
                headerList.add(sb.append(temp).append("name").toString());
                sb.delete(0, sb.length());
                headerList.add(sb.append(temp).append("number").toString());
                sb.delete(0, sb.length());
            }
        }
        // Fixed trailing headings. handleInputStream reads them in exactly this order after the
        // custom dimension pairs, so inserting or moving one here needs the same change to its
        // column cursor.
        headerList.add(getPeriodClassifyCn());
        headerList.add(getControlTypeCn());
        headerList.add(ResManager.loadKDString("柔性系数*", "RuleControlImportPlugin_44", "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("是否允许超预算*", "RuleControlImportPlugin_45", "epm-eb-formplugin"));
        // The organization number column is the one read on import; the organization name column
        // after it is stepped over.
        headerList.add(ResManager.loadKDString("适用组织编码", "RuleControlImportPlugin_46", "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("适用组织", "RuleControlImportPlugin_47", "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("说明", "RuleControlImportPlugin_73", "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("生效日期", "RuleControlImportPlugin_48", "epm-eb-formplugin"));
        headerList.add(ResManager.loadKDString("失效日期", "RuleControlImportPlugin_49", "epm-eb-formplugin"));

        // Rows 0 to 2 hold the title, the model number and the business model number, each label
        // in column 0 and its value in column 1, which is where CheckFormat and handleInputStream
        // look for them.
        for (int i = 0; i < 3; i++) {
            XSSFRow headerRow1 = xssfSheet.createRow(i);
            XSSFCell cell0 = headerRow1.createCell(0, CellType.STRING);
            XSSFCell cell1 = headerRow1.createCell(1, CellType.STRING);
            if (i == 0) {
                cell0.setCellValue(ResManager.loadKDString("控制方式设置", "RuleControlListPlugin_56", "epm-eb-formplugin"));
            }
            if (i == 1) {
                cell0.setCellValue(RuleControlImportPlugin.getHeadModelNumber());
                cell0.setCellStyle(style);
                DynamicObject model = ModelUtils.getModel(modelId);
                // The show number is the field the importer matches the uploaded model number
                // against.
                cell1.setCellValue(model.getString("shownumber"));
                cell1.setCellStyle(style);
            }
            if (i == 2) {
                // EB models get the label but no value, and the row is hidden. The label is still
                // needed because CheckFormat checks row 2 for every model.
                if (ebModelFlag) {
                    cell0.setCellValue(RuleControlImportPlugin.getHeadBussNumber());
                    headerRow1.setZeroHeight(true);
                }
                // Looks up the business model passed to the view and writes its number. A
                // parameter that is not a Long becomes 0, which matches no business model and
                // leaves the value empty.
                if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
                    Object bussmodel = this.getView().getFormShowParameter().getCustomParam("bussmodel");
                    Long bussModelId = 0L;
                    if (bussmodel instanceof Long) {
                        bussModelId = (Long) bussmodel;
                    }
                    cell0.setCellValue(RuleControlImportPlugin.getHeadBussNumber());
                    QFilter qf1 = new QFilter("id", QCP.equals, bussModelId);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_businessmodel", "id,name,number", new QFilter[]{qf1});
                    if (dynamicObject != null) {
                        cell1.setCellValue(dynamicObject.getString("number"));
                    } else {
                        cell1.setCellValue("");
                    }
                    cell1.setCellStyle(style);
                    headerRow1.setZeroHeight(true);
                }
                cell0.setCellStyle(style);
            }
        }
        XSSFRow headerRow1 = xssfSheet.createRow(3);
        for (int i = 0; i < headerList.size(); i++) {
            String columnName = headerList.get(i);
            xssfSheet.setColumnWidth(i, 5000);
            XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
            cell.setCellValue(headerList.get(i));
            cell.setCellStyle(style);
            // The period-classification and control-type columns get dropdown lists of the enum
            // names, the same names valueOfName later resolves.
            FileImportUtils fileImportUtils = FileImportUtils.getInstance();
            if (getPeriodClassifyCn().equals(columnName)) {
                String[] periodClassifyArray = Arrays.stream(RulePeriodClassifyEnum.values())
                        .map(RulePeriodClassifyEnum::getName).toArray(String[]::new);
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, i, periodClassifyArray);
            }
            if (getControlTypeCn().equals(columnName)) {
                String[] controlTypeArray = Arrays.stream(RuleControlTypeEnum.values())
                        .map(RuleControlTypeEnum::getName).toArray(String[]::new);
                fileImportUtils.setColumnFormatAsCombo(xssfSheet, i, controlTypeArray);
            }
        }

        // The template is stored through ImportAndExportUtil.writeFile and its URL returned; an
        // IOException becomes a system error.
        try {
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("控制方式导入模板",
                    "RuleControlImportPlugin_51", "epm-eb-formplugin"));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * Collects the custom dimensions a BGMD or BG model's control setup uses. Every
     * control-dimension entry of the model is read, narrowed to one business model when an id is
     * given, and kept only if its member model is the user-defined member tree; the result is
     * sorted by seq. The sort fixes the template's column order and the order of ids that
     * saveRuleControlData maps to slots 1 to 7. A null or 0 id, or another kind of model, yields
     * an empty list.
     */
    private List<Dimension> getBusinessModelList(Long modelid, Long bussmodelid) {
        List<Dimension> dimensions = new ArrayList<>(10);
        if (modelid != null && modelid != 0) {
            if (checkBgmdModel(modelid) || ModelUtil.isBGModel(modelid)) {
                dimensions = new ArrayList<>(10);
                DynamicObject model = ModelUtils.getModel(modelid);
                QFilter qFilter = new QFilter("model", QCP.equals, model.getLong("id"));
                // With an empty business model id, the entries of every business model of the
                // model are read.
                if (IDUtils.isNotEmptyLong(bussmodelid)) {
                    qFilter.and(new QFilter("businessmodel", QCP.equals, bussmodelid));
                }
                DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension",
                        "entryentity.dimensionid", new QFilter[]{qFilter});
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
                for (DynamicObject dynamicObject : query) {
                    // The query returns one row per entry, so each configured dimension id is
                    // resolved through the model cache.
                    long dimId = dynamicObject.getLong("entryentity.dimensionid");
                    Dimension dimension = modelCache.getDimension(dimId);
                    // Account, entity and other system dimensions are dropped; only user-defined
                    // dimensions become template columns.
                    if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
                        dimensions.add(dimension);
                    }
                }
                dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
            }
            return dimensions;
        }
        return dimensions;
    }

    /**
     * True when the model's report type equals the BGMD application type index. A model id of 0
     * returns false without loading anything.
     */
    private boolean checkBgmdModel(Long modelid) {
        if (modelid != 0) {
            DynamicObject model = ModelUtils.getModel(modelid);
            if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 处理输入流
     *
     * @param inputStream
     * @param fileType
     */
    private void handleInputStream(InputStream inputStream, String fileType) {

        // Reads one uploaded workbook. It checks the header block, resolves the model and business
        // model, collects the custom dimensions named in the heading row, then reads data rows
        // from row 4 until the first missing row. Every problem goes into a parallel error sheet
        // whose column 0 holds messages and whose other columns copy the row one column to the
        // right. Header problems throw at once; row problems only mark the row, and reading
        // continues.
        try {
            //创建Excel文件薄
            Workbook sourceWorkbook;// 源excel文件
            Workbook errorWorkbook;// 错误excel文件
            // The error workbook uses the same format as the upload, so writeFile gives it the
            // matching suffix.
            if ("xls".equals(fileType)) {
                //读取文件
                sourceWorkbook = new HSSFWorkbook(inputStream);
                errorWorkbook = new HSSFWorkbook();
            } else {
                sourceWorkbook = new XSSFWorkbook(inputStream);
                errorWorkbook = new XSSFWorkbook();
            }

            Sheet errorSheet = errorWorkbook.createSheet();
            // Only the first sheet is read; any further sheets are ignored.
            Sheet firstSheet = sourceWorkbook.getSheetAt(0);
            // Throws the generic format error before anything else is read if the labels in rows 1
            // to 3 do not match the template.
            CheckFormat(firstSheet);
            //对应header对象
            int columnNum = 0;
            Row columnNameRow = firstSheet.getRow(3);
            // columnNum becomes the number of heading cells from column 0 up to the first missing
            // cell; a heading row filled from A through P gives 16. It sets how many cells of each
            // data row are copied into the error sheet.
            for (int j = 0; true; j++) {
                Cell cell = columnNameRow.getCell(j);
                if (cell == null) {
                    columnNum = j;
                    break;
                }
            }
            //创建错误excel表头
            creatErroBookHead(errorSheet, firstSheet, columnNum);
            // 体系编码
            int rowIndex = 1;
            // Row 1 carries the model number; its error-sheet copy takes only the label and the
            // value.
            Row modelNumRow = firstSheet.getRow(rowIndex);
            Row errorRow = errorSheet.createRow(rowIndex);
            copyRow(errorRow, modelNumRow, errorSheet, 2);
            // Column 1 holds the values of both the model row and the business model row.
            int numColNumber = 1;
            Cell modelNumCell = modelNumRow.getCell(numColNumber);
            // A numeric cell is allowed because getCellValue turns it into text; 1001 stored as a
            // number becomes "1001".
            if (modelNumCell == null || CellType.BLANK.equals(modelNumCell.getCellType())) {
                throw new KDBizException(ResManager.loadKDString("体系编码不能为空", "RuleControlImportPlugin_18", "epm-eb-formplugin"));
            }
            if (!CellType.STRING.equals(modelNumCell.getCellType()) && !CellType.NUMERIC.equals(modelNumCell.getCellType())) {
                throw new KDBizException(ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin"));
            }
            String modelNumber = getCellValue(modelNumCell);
            // Characters 13 and 10 are carriage return and line feed; a value containing either is
            // rejected as having a line break.
            if ((modelNumber.indexOf((char) 13) >= 0) || (modelNumber.indexOf((char) 10) >= 0)) {
                throw new KDBizException(ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin"));
            }
            // 根据体系编码查询体系
            QFilter qModel = new QFilter("shownumber", QCP.equals, modelNumber);
            // The model is found by its show number, the field handleExport wrote into the
            // template.
            DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,name,shownumber,isdetailtomonth,isdetailtoqrt," +
                    "isdetailtohalfyear", new QFilter[]{qModel});
            if (model == null) {
                throw new KDBizException(ResManager.loadKDString("不存在相应的体系编码", "RuleControlImportPlugin_21", "epm-eb-formplugin"));
            }
            //获取当前体系明细期间类型
            String modelPeriodClassify = getModelPeriodClassify(model);
            // Stored in the field because the save and lookup helpers read modelId from there. The
            // model's period classification is worked out just before, since every row's period
            // classification must equal it.
            this.modelId = model.getLong("id");
            // 判断是否是当前选中的体系
            Long sourceModelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            // A template exported from another model is refused; the field's long is compared with
            // the unboxed Long parameter.
            if (this.modelId != sourceModelId) {
                throw new KDBizException(ResManager.loadKDString("导入的体系不是当前选中的体系", "RuleControlImportPlugin_54", "epm-eb-formplugin"));
            }
            // 获取模型编码字典
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.modelId);
            boolean ebModelFlag = cacheHelper.getModelobj().isModelByEB();
            boolean bgModel = ModelUtil.isBGModel(this.modelId);
            boolean bgmdOrBgModelFlag = CommonUtils.isBgmdModel(this.modelId) || bgModel;
            // Dimensions keyed by number; the Account, Entity and custom dimensions of every row
            // are looked up here.
            Map<String, Dimension> dimensionMapByNum = cacheHelper.getDimensionMap();
            // 业务模型编码
            rowIndex++;
            // Row 2 is copied to the error sheet; for EB and BG models the copy is hidden, as in
            // the template.
            Row bussModelNumRow = firstSheet.getRow(rowIndex);
            Row errorRow2 = errorSheet.createRow(rowIndex);
            copyRow(errorRow2, bussModelNumRow, errorSheet, 2);
            if (ebModelFlag || ModelUtil.isBGModel(this.modelId)) {
                errorRow2.setZeroHeight(true);
            }
            // For BGMD models the business model number is read from the sheet and resolved within
            // this model; for BG models the id passed to the view is taken as it is. Either way
            // the result must equal the view's business model, and it stays in the bussModelId
            // field for the later queries and saves.
            if (bgmdOrBgModelFlag) {
                //编制业务模型的主键,id
                Long sourceBussModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bussmodel");
                if (!bgModel) {
                    Cell bussModelNumCell = bussModelNumRow.getCell(numColNumber);
                    if (bussModelNumCell == null || CellType.BLANK.equals(bussModelNumCell.getCellType())) {
                        throw new KDBizException(ResManager.loadKDString("业务模型编码不能为空", "RuleControlImportPlugin_22", "epm-eb-formplugin"));
                    }
                    if (!CellType.STRING.equals(bussModelNumCell.getCellType())
                            && !CellType.NUMERIC.equals(bussModelNumCell.getCellType())) {
                        throw new KDBizException(ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin"));
                    }
                    String bussModelNumber = getCellValue(bussModelNumCell);
                    if ((bussModelNumber.indexOf((char) 13) >= 0) || (bussModelNumber.indexOf((char) 10) >= 0)) {
                        throw new KDBizException(ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin"));
                    }
                    // 根据业务模型编码、体系id，查询业务模型id
                    QFilter qBussModel1 = new QFilter("number", QCP.equals, bussModelNumber);
                    QFilter qBussModel2 = new QFilter("model", QCP.equals, this.modelId);
                    DynamicObject businessModel = QueryServiceHelper.queryOne("eb_businessmodel", "id,name,number",
                            new QFilter[]{qBussModel1, qBussModel2});
                    if (businessModel == null) {
                        throw new KDBizException(ResManager.loadKDString("不存在相应的业务模型编码", "RuleControlImportPlugin_23", "epm-eb-formplugin"));
                    }
                    bussModelId = businessModel.getLong("id");
                } else {
                    bussModelId = sourceBussModelId;
                }
                // The long field and the Long parameter are compared by value after unboxing.
                if (bussModelId != sourceBussModelId) {
                    throw new KDBizException(ResManager.loadKDString("导入的业务模型不是当前选中的业务模型", "RuleControlImportPlugin_55", "epm-eb-formplugin"));
                }
            }
            // 第四行
            rowIndex++;
            // Row 3 holds the column headings.
            Row row3 = firstSheet.getRow(rowIndex);
            // Custom dimension headings start in column 3, after the group name, account name and
            // account number columns.
            int userDefinedColNumber = 3;
            // Dimension numbers found in the heading row; its size sets how many custom dimension
            // columns each data row is read for.
            Set<String> userDefinedDimNumberSet = new HashSet<>(16);
            // 存在自定义维度
            Map<Long, DynamicObject> businessModelDimIdAndDim = getBusinessModelDimidAndDim(ebModelFlag, bgmdOrBgModelFlag);
            // Custom dimension ids this model may use, keyed by id; only the keys are consulted.
            // The number-keyed map built from them lists the dimensions a heading may name.
            Map<String, DynamicObject> userDefinedDimMap = new HashMap<>(businessModelDimIdAndDim.size());
            // For EB models the allowed headings are the model's user-defined dimensions, for BGMD
            // or BG models the control-setup entries of the chosen business model. When both flags
            // hold, the business-model map assigned next replaces the EB one.
            if (ebModelFlag) {
                List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(this.modelId, true);
                userDefinedDimMap = userDefineDimensionList.stream().collect(Collectors.toMap(e -> e.getString("number"), Function.identity(), (key1, key2) -> key2));
            }
            if (bgmdOrBgModelFlag) {
                userDefinedDimMap = getControlUserDefinedDimMap(businessModelDimIdAndDim, cacheHelper);
            }
            // 已勾选的用户维度-id
            List<String> userDefinedDimIdList = new ArrayList<>(16);
            // Read again from the view; it equals the modelId field here because a mismatch was
            // rejected above.
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            // Custom dimension ids in the same order handleExport used for the columns;
            // saveRuleControlData puts the n-th id into slot n of the dimension rows.
            if (bgmdOrBgModelFlag) {
                List<Dimension> businessModelList = this.getBusinessModelList(modelId, bussModelId);
                userDefinedDimIdList = businessModelList.stream().map(e -> e.getId().toString()).collect(Collectors.toList());
            } else {
                List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
                userDefinedDimIdList = userDefineDimensionList.stream().map(e -> String.valueOf(e.getLong("id"))).collect(Collectors.toList());
            }
            // Counts the heading cells from column 3 up to the period-classification heading. Each
            // dimension contributes a name and a number column, so the count must be even: two
            // dimensions give 4 and pass, while an odd count is a format error.
            int userDefineColTotal = 0;
            // Walks the heading row rightwards. Number headings are validated and collected, name
            // headings are only counted, and reaching the period-classification heading starts row
            // processing, which returns from the method when the rows run out.
            while (true) {
                Cell cell = row3.getCell(userDefinedColNumber);
                // A blank heading before the period-classification heading means the layout is not
                // the template's.
                if (CellType.BLANK.equals(cell.getCellType())) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
                }
                String value = getCellValue(cell);
                // The heading is matched ignoring case.
                if (value.equalsIgnoreCase(getPeriodClassifyCn())) {
                    // 本列为明细期间分类,本列前结束 + 下一行开始，判断是否存在错误
                    if (userDefineColTotal % 2 != 0) {
                        throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
                    }
                    // Data rows start right below the heading row.
                    rowIndex++;
                    Row row4 = firstSheet.getRow(rowIndex);
                    // A template with no data row at all is refused.
                    if (row4 == null) {
                        throw new KDBizException(ResManager.loadKDString("导入模板中内容不能为空", "RuleControlImportPlugin_36", "epm-eb-formplugin"));
                    }
                    Map<String, Long> viewIds = new HashMap<>(16);
                    // 业务模型视图信息
                    if (bgmdOrBgModelFlag) {
                        // Maps dimension numbers to the business model's view ids, used to read
                        // members from that view; EB models leave it empty and read member trees
                        // instead.
                        viewIds = BusinessModelServiceHelper.getViewIds(bussModelId, true);
                    }
                    List<Long> mainIdList = new ArrayList<>(16);
                    // One pass per data row until the first missing row; rows after a missing row
                    // are never read.
                    while (true) {
                        // Cleared so that recordErroTip calls made for this row alone decide
                        // whether the row is saved and counted.
                        rowErrorFlag = false;
                        RuleControlImportDataPojo saveIm = new RuleControlImportDataPojo();
                        Row row = firstSheet.getRow(rowIndex);
                        if (isBreak(row)) {
                            // If any row of this click recorded an error, this file's error
                            // workbook is offered for download before returning.
                            if (erroFlag) {
                                this.getView().getService(IClientViewProxy.class).addAction("download",
                                        this.writeFile(errorWorkbook, ResManager.loadKDString("数据导入出错详情", "DimMappingImportPlugin_16", "epm-eb-formplugin")));
                            }
                            return;
                        }
                        //往错误的sheet新增行
                        Row errorRowNext = errorSheet.createRow(rowIndex);
                        // The error row has the same index as the data row and holds its first
                        // columnNum cells shifted one column right, leaving column 0 for messages.
                        copyRow(errorRowNext, row, errorSheet, columnNum);
                        // Column cursor for the row: 0 group name, 1 account name, 2 account
                        // numbers, then the custom dimension columns, then the fixed columns in
                        // template order.
                        int colNumber = 0;
                        // 分组控制名称
                        Cell cell2 = row.getCell(colNumber++);
                        // 不校验非空;
                        String groupName = getCellValue(cell2);
                        // An over-long group name is reported but still stored; only the row error
                        // flag keeps such a row from being saved.
                        if (StringUtils.isNotBlank(groupName) && groupName.length() > 20) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("分组控制名称应小于等于20个字;", "RuleControlImportPlugin_58", "epm-eb-formplugin"), errorWorkbook);
                        }
                        saveIm.setGroupName(groupName);
                        // 科目名称
                        colNumber++;
                        // 科目编码
                        cell2 = row.getCell(colNumber++);
                        // Stays empty unless every entered account number is found.
                        List<DynamicObject> accountMemberList = new ArrayList<>(16);
                        if (cell2 == null || CellType.BLANK.equals(cell2.getCellType())) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("科目编码不能为空;", "RuleControlImportPlugin_24", "epm-eb-formplugin"), errorWorkbook);
                        } else if (!CellType.STRING.equals(cell2.getCellType())
                                && !CellType.NUMERIC.equals(cell2.getCellType())) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin"), errorWorkbook);
                        }
                        // getCellValue returns "" for a missing or non-text cell, so the blank
                        // checks below cover those cases too.
                        String accountNum = getCellValue(cell2);
                        if (StringUtils.isNotBlank(accountNum)) {
                            if ((accountNum.indexOf((char) 13) >= 0) || (accountNum.indexOf((char) 10) >= 0)) {
                                recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin"), errorWorkbook);
                            }
                            // Several numbers are comma-separated, and the set drops repeats, so
                            // "A,A,B" is checked and saved as A and B once each.
                            String[] accountNums = accountNum.split(",");
                            if (accountNums.length > 0) {
                                // 多个科目需要去重;
                                Set<String> accountNumSet = new HashSet<>(accountNums.length);
                                accountNumSet.addAll(Arrays.asList(accountNums));
                                Dimension accountDimension = dimensionMapByNum.get(ACCOUNT);
                                // 查科目成员
                                QFilter qAccount1 = new QFilter("model", QCP.equals, modelId);
                                DynamicObjectCollection accounts = new DynamicObjectCollection();
                                // BGMD and BG models take accounts from the datasets of the chosen
                                // business model; EB models take every account of the model
                                // filtered by model id. When both flags hold, the EB result
                                // replaces the dataset one.
                                if (bgmdOrBgModelFlag) {
                                    QFilter qFilter = new QFilter("businessmodel", QCP.equals, bussModelId);
                                    DynamicObjectCollection collection = QueryServiceHelper.query("eb_dataset", "id", qFilter.toArray());
                                    Set<Long> dataSetIds = collection.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
                                    QFilter qAccount2 = new QFilter("dataset", QCP.in, dataSetIds);
                                    accounts = QueryServiceHelper.query("epm_accountmembertree", "id,name,number,isleaf,parent,level",
                                            new QFilter[]{qAccount2});
                                }
                                if (ebModelFlag) {
                                    accounts = QueryServiceHelper.query("epm_accountmembertree", "id,name,number,isleaf,parent,level",
                                            new QFilter[]{qAccount1});
                                }
                                // No account members at all is reported, and every entered number
                                // then also counts as unknown.
                                if (accounts.isEmpty()) {
                                    recordErroTip(errorRowNext, ResManager.loadKDString("体系内没有科目成员;", "RuleControlImportPlugin_59", "epm-eb-formplugin"), errorWorkbook);
                                }

                                // Number to member; when two members share a number, the later one
                                // wins.
                                Map<String, DynamicObject> accountMap = accounts.stream()
                                        .collect(Collectors.toMap(e -> e.getString("number"),
                                                Function.identity(), (key1, key2) -> key2));
                                // key : 上级科目id, value: 该上级下 所有的 科目成员;
                                Map<Long, List<DynamicObject>> groupByParentMap = accounts.stream().collect(Collectors.groupingBy(e -> e.getLong("parent")));
                                // 引入的科目编码 - 去除不合法;
                                int accountSize = accountNumSet.size();
                                // The count taken just before is compared after unknown numbers
                                // are removed, to tell whether every number was found. The
                                // children grouped by parent id are the input
                                // getDynamicObjectChildren walks to find leaves.
                                Set<String> noExistSet = new HashSet<>(accountNumSet.size());
                                for (String account : accountNumSet) {
                                    if (!accountMap.containsKey(account)) {
                                        noExistSet.add(account);
                                    }
                                }
                                // All or nothing: if even one number is unknown, no account is
                                // kept for the row, and the error recorded for it stops the save.
                                accountNumSet.removeAll(noExistSet);
                                if (noExistSet.size() > 0) {
                                    String noExistAccount = StringUtils.join(noExistSet, ",");
                                    if (bgmdOrBgModelFlag) {
                                        recordErroTip(errorRowNext, getNoExistAccountCnByBgm() + noExistAccount + ";", errorWorkbook);
                                    }
                                    if (ebModelFlag) {
                                        recordErroTip(errorRowNext, getNoExistAccountCnByEb() + noExistAccount + ";", errorWorkbook);
                                    }
                                }
                                // 对比originCount, 判断是否成功引入;
                                if (accountNumSet.size() == accountSize) {
                                    // 如果分组数据为空; 只要是一个科目成员; 如果分组数据不为空
                                    // 如果是一个叶子成员, 那么就是本身
                                    // 如果是一个非叶子成员, 那么去查该非叶子成员的 所有子级 叶子成员;
                                    if (StringUtils.isBlank(saveIm.getGroupName())) {
                                        // Without a group name the members are kept as entered,
                                        // leaf or not.
                                        for (String num : accountNumSet) {
                                            DynamicObject account = accountMap.get(num);
                                            accountMemberList.add(account);
                                        }
                                    } else {
                                        // With a group name, each non-leaf member is replaced by
                                        // all its leaf descendants: a non-leaf account with leaves
                                        // X and Y under it yields X and Y, while a leaf yields
                                        // itself. The set removes leaves reached through two
                                        // entered members.
                                        Set<DynamicObject> leafSet = new HashSet<>(accountNumSet.size());
                                        for (String num : accountNumSet) {
                                            DynamicObject account = accountMap.get(num);
                                            if (!account.getBoolean("isleaf")) {
                                                long level = account.getLong("level");
                                                long id = account.getLong("id");
                                                List<DynamicObject> leafObjects = new ArrayList<>(accountMap.size());
                                                this.getDynamicObjectChildren(level, leafObjects, id, groupByParentMap);
                                                leafSet.addAll(leafObjects);
                                            } else {
                                                leafSet.add(account);
                                            }
                                        }
                                        accountMemberList.addAll(leafSet);
                                    }
                                }
                            }
                            // Only set when the account cell had text; a blank cell has already
                            // recorded an error.
                            saveIm.setAccountMemberList(accountMemberList);
                        }
                        // 自定义维度
                        // 已创建的自定义维度-需要获取的数据
                        Map<String, List<String>> userDefinedIdMap = new HashMap<>(16);
                        // The heading row is read again to find which dimension each column
                        // belongs to.
                        Row threeRow = firstSheet.getRow(3);
                        // Runs once per dimension collected from the heading row. Each pass first
                        // moves the cursor onto that dimension's number column and afterwards onto
                        // the next name column: with two dimensions in columns 3 to 6, the passes
                        // read columns 4 and 6 and leave the cursor on 7, the
                        // period-classification column.
                        if (userDefinedDimNumberSet.size() > 0) {
                            for (int i = 0; i < userDefinedDimNumberSet.size(); i++) {
                                List<String> userDefinedMemIdList = new ArrayList<>(16);
                                Dimension userDefinedDim = null;
                                String userDefinedDimNum = "";
                                colNumber++;
                                cell2 = threeRow.getCell(colNumber);
                                userDefinedDimNum = getCellValue(cell2);
                                if (StringUtils.isNotBlank(userDefinedDimNum)) {
                                    // 不进入后续部分;最后一个了就结束;
                                    if (userDefinedDimNum.equalsIgnoreCase(getPeriodClassifyCn())) {
                                        // Reaching the period-classification heading ends the
                                        // dimension columns early.
                                        break;
                                    }
                                    // The cursor must land on a number column here; anything else
                                    // means the name/number pairs are out of place.
                                    if (!userDefinedDimNum.endsWith("number")) {
                                        throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
                                    }
                                    int start = userDefinedDimNum.indexOf("#");
                                    int end = userDefinedDimNum.indexOf(".");
                                    // A heading without '#' or '.' is skipped together with its
                                    // column; for "Project#P01.number" the text between them is
                                    // "P01".
                                    if (start == -1 || end == -1) {
                                        // 跳过不处理
                                        colNumber++;
                                        continue;
                                    }
                                    // 获取自定义维度编码
                                    userDefinedDimNum = userDefinedDimNum.substring(start + 1, end);
                                    // 获取自定义维度
                                    userDefinedDim = dimensionMapByNum.get(userDefinedDimNum);
                                    // An unknown dimension number skips the column instead of
                                    // failing the row.
                                    if (userDefinedDim == null) {
                                        // 跳过不处理;
                                        colNumber++;
                                        continue;
                                    }
                                    // The data cell under this number heading holds the member
                                    // numbers, comma-separated.
                                    cell2 = row.getCell(colNumber);
                                    String userDefinedDimNumStr = getCellValue(cell2);
                                    if (StringUtils.isNotBlank(userDefinedDimNumStr)) {
                                        String[] userDefinedNums = userDefinedDimNumStr.split(",");
                                        if (userDefinedNums.length > 0) {
                                            // 多个自定义维度成员号需要去重;
                                            Set<String> userDefinedNumSet = new HashSet<>(userDefinedNums.length);
                                            userDefinedNumSet.addAll(Arrays.asList(userDefinedNums));
                                            // 获取自定义维度成员树;
                                            DynamicObjectCollection memDys = new DynamicObjectCollection();
                                            String selectFields = "memberid as memid,id,isleaf,level,name,number,parent";
                                            boolean baseViewFlag = false;
                                            // For BGMD and BG models members come from the
                                            // business model's view of this dimension. If that
                                            // view has none but a view id exists, the dimension's
                                            // member tree is used instead, and baseViewFlag
                                            // records that ids come from "id" rather than "memid".
                                            if (bgmdOrBgModelFlag) {
                                                // 需要查业务模型中的视图成员表;没有业务模型视图库就获取维度表
                                                Long viewId = viewIds.get(userDefinedDimNum);
                                                List<QFilter> filters = new ArrayList<>();
                                                filters.add(new QFilter("view", QCP.equals, viewId));
                                                filters.add(new QFilter("dimension", QCP.equals, userDefinedDim.getId()));
                                                filters.add(new QFilter("enable", QCP.equals, "1"));
                                                memDys = QueryServiceHelper.query("eb_viewmember", selectFields, filters.toArray(new QFilter[0]));
                                                if (memDys.isEmpty() && viewId != null) {
                                                    baseViewFlag = true;
                                                    String selectFields1 = "id,isleaf,level,name,number,parent";
                                                    List<QFilter> filters1 = new ArrayList<>();
                                                    filters1.add(new QFilter("model", QCP.equals, modelId));
                                                    filters1.add(new QFilter("dimension", QCP.equals, userDefinedDim.getId()));
                                                    filters1.add(new QFilter("enable", QCP.equals, "1"));
                                                    memDys = QueryServiceHelper.query("epm_userdefinedmembertree", selectFields1, filters1.toArray(new QFilter[0]));
                                                }
                                            }
                                            // EB models always read the member tree, so their ids
                                            // come from "id".
                                            if (ebModelFlag) {
                                                baseViewFlag = true;
                                                String selectFields1 = "id,isleaf,level,name,number,parent";
                                                List<QFilter> filters = new ArrayList<>();
                                                filters.add(new QFilter("model", QCP.equals, modelId));
                                                filters.add(new QFilter("dimension", QCP.equals, userDefinedDim.getId()));
                                                filters.add(new QFilter("enable", QCP.equals, "1"));
                                                memDys = QueryServiceHelper.query("epm_userdefinedmembertree", selectFields1, filters.toArray(new QFilter[0]));
                                            }
                                            // An empty member list with numbers entered is
                                            // reported once for this dimension.
                                            if (memDys.isEmpty() && userDefinedNumSet.size() > 0) {
                                                recordErroTip(errorRowNext, ResManager.loadKDString("体系内没有自定义维度成员;", "RuleControlImportPlugin_64", "epm-eb-formplugin"), errorWorkbook);
                                            }
                                            if (!memDys.isEmpty()) {
                                                Map<String, DynamicObject> userDefinedMap = memDys.stream()
                                                        .collect(Collectors.toMap(e -> e.getString("number"),
                                                                Function.identity(), (key1, key2) -> key2));
                                                Map<Long, List<DynamicObject>> userDefinedGroupByParentMap = memDys.stream().collect(Collectors.groupingBy(e -> e.getLong("parent")));
                                                // Same all-or-nothing rule as for accounts: any
                                                // unknown member number leaves this dimension
                                                // without members for the row.
                                                int userDefinedSize = userDefinedNumSet.size();
                                                Set<String> noExistSet = new HashSet<>(userDefinedNumSet.size());
                                                for (String userDefined : userDefinedNumSet) {
                                                    if (!userDefinedMap.containsKey(userDefined)) {
                                                        noExistSet.add(userDefined);
                                                    }
                                                }
                                                userDefinedNumSet.removeAll(noExistSet);
                                                if (noExistSet.size() > 0) {
                                                    String noExistUserDefined = StringUtils.join(noExistSet, ",");
                                                    // The dimension's name from the model cache goes
                                                    // into the message so the user can see which column
                                                    // failed.
                                                    String userDefinedDimName = cacheHelper.getDimension(userDefinedDimNum).getName();
                                                    if (bgmdOrBgModelFlag) {
                                                        recordErroTip(errorRowNext, RuleControlImportPlugin.getImportCn()
                                                                + userDefinedDimName + RuleControlImportPlugin.getNoExistCnByBgm() + noExistUserDefined + ";", errorWorkbook);
                                                    }
                                                    if (ebModelFlag) {
                                                        recordErroTip(errorRowNext, RuleControlImportPlugin.getImportCn()
                                                                + userDefinedDimName + RuleControlImportPlugin.getNoExistCnByEb() + noExistUserDefined + ";", errorWorkbook);
                                                    }
                                                }
                                                // 成功引入;
                                                if (userDefinedNumSet.size() == userDefinedSize) {
                                                    // 如果分组数据为空; 只能存在一个自定义维度成员
                                                    // 如果分组数据不为空; 可以存在多个自定义维度成员
                                                    // 如果是一个叶子成员, 那么就是本身
                                                    // 如果是一个非叶子成员, 那么去查该非叶子成员的 所有子级 叶子成员;
                                                    if (StringUtils.isBlank(saveIm.getGroupName())) {
                                                        // Without a group name only one member per dimension
                                                        // is allowed; more than one is an error, while a
                                                        // single non-leaf member is kept as it is.
                                                        if (userDefinedNumSet.size() > 1) {
                                                            recordErroTip(errorRowNext, ResManager.loadKDString("新增控制方式自定义维度成员不能大于一;", "RuleControlImportPlugin_52", "epm-eb-formplugin"), errorWorkbook);
                                                        } else {
                                                            for (String num : userDefinedNumSet) {
                                                                DynamicObject userDefined = userDefinedMap.get(num);
                                                                if (bgmdOrBgModelFlag || ebModelFlag) {
                                                                    if (baseViewFlag) {
                                                                        userDefinedMemIdList.add(userDefined.getString("id"));
                                                                    } else {
                                                                        userDefinedMemIdList.add(userDefined.getString("memid"));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // With a group name, non-leaf members are expanded
                                                        // to their leaves, as for accounts.
                                                        Set<DynamicObject> leafSet = new HashSet<>(userDefinedNumSet.size());
                                                        for (String num : userDefinedNumSet) {
                                                            DynamicObject userDefined = userDefinedMap.get(num);
                                                            if (!userDefined.getBoolean("isleaf")) {
                                                                long level = userDefined.getLong("level");
                                                                long id = userDefined.getLong("id");
                                                                List<DynamicObject> leafObjects = new ArrayList<>(userDefinedMap.size());
                                                                this.getDynamicObjectChildren(level, leafObjects, id, userDefinedGroupByParentMap);
                                                                leafSet.addAll(leafObjects);
                                                            } else {
                                                                leafSet.add(userDefined);
                                                            }
                                                        }
                                                        // Leaf ids are taken from "id" or "memid" depending
                                                        // on where the members came from.
                                                        if (baseViewFlag) {
                                                            for (DynamicObject object : leafSet) {
                                                                userDefinedMemIdList.add(object.getString("id"));
                                                            }
                                                        } else {
                                                            for (DynamicObject object : leafSet) {
                                                                userDefinedMemIdList.add(object.getString("memid"));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The entry is stored even when no member was found or the
                                    // cell was blank, so saveRuleControlData sees an empty list
                                    // for that dimension.
                                    userDefinedIdMap.put(userDefinedDim.getId().toString(), userDefinedMemIdList);
                                    colNumber++;
                                } else {
                                    // An empty heading cell is stepped over.
                                    colNumber++;
                                }
                            }
                        }
                        // 明细期间分类
                        cell2 = row.getCell(colNumber);
                        // The cursor now stands on the period-classification column, whatever the
                        // number of dimensions.
                        if (cell2 == null || CellType.BLANK.equals(cell2.getCellType())) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("明细期间分类不能为空;", "RuleControlImportPlugin_26", "epm-eb-formplugin"), errorWorkbook);
                        } else if (!CellType.STRING.equals(cell2.getCellType())
                                && !CellType.NUMERIC.equals(cell2.getCellType())) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin"), errorWorkbook);
                        }
                        String periodClassify = getCellValue(cell2);
                        RulePeriodClassifyEnum rulePeriodClassifyEnum = null;
                        //判断明细期间分类是否与体系一致，明细期间分类应以系统的明细期间分类为准
                        boolean modelPeriodClassifyFlag = modelPeriodClassify.equalsIgnoreCase(periodClassify);
                        // The value must equal the model's own period classification, ignoring
                        // case, and not merely be a valid name.
                        if (StringUtils.isNotBlank(periodClassify)) {
                            if (!modelPeriodClassifyFlag) {
                                recordErroTip(errorRowNext, ResManager.loadKDString("明细期间分类需与体系的一致，请确认;", "RuleControlImportPlugin_63", "epm-eb-formplugin"), errorWorkbook);
                            }
                            if ((periodClassify.indexOf((char) 13) >= 0) || (periodClassify.indexOf((char) 10) >= 0)) {
                                recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin"), errorWorkbook);
                            }
                            if (StringUtils.isNotBlank(periodClassify)) {
                                // An unknown name is reported and stored as an empty index.
                                rulePeriodClassifyEnum = RulePeriodClassifyEnum.valueOfName(periodClassify);
                                if (rulePeriodClassifyEnum == null) {
                                    recordErroTip(errorRowNext, ResManager.loadKDString("未定义的明细期间分类;", "RuleControlImportPlugin_27", "epm-eb-formplugin"), errorWorkbook);
                                }
                                saveIm.setPeriodClassify(rulePeriodClassifyEnum != null ? rulePeriodClassifyEnum.getIndex() : "");
                            }
                        }
                        // 控制方式
                        colNumber++;
                        // Control type follows in the next column.
                        cell2 = row.getCell(colNumber);
                        if (cell2 == null || CellType.BLANK.equals(cell2.getCellType())) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("控制方式不能为空;", "RuleControlImportPlugin_28", "epm-eb-formplugin"), errorWorkbook);
                        } else if (!CellType.STRING.equals(cell2.getCellType())
                                && !CellType.NUMERIC.equals(cell2.getCellType())) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin"), errorWorkbook);
                        }
                        String controlType = getCellValue(cell2);
                        RuleControlTypeEnum ruleControlTypeEnum = null;
                        if (StringUtils.isNotBlank(controlType)) {

                            if ((controlType.indexOf((char) 13) >= 0) || (controlType.indexOf((char) 10) >= 0)) {
                                recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin"), errorWorkbook);
                            }
                            if (StringUtils.isNotEmpty(controlType)) {
                                // An unknown control type name is reported and stored as an empty
                                // index.
                                ruleControlTypeEnum = RuleControlTypeEnum.valueOfName(controlType);
                                if (ruleControlTypeEnum == null) {
                                    recordErroTip(errorRowNext, ResManager.loadKDString("未定义的控制方式;", "RuleControlImportPlugin_27", "epm-eb-formplugin"), errorWorkbook);
                                }
                                saveIm.setControlType(ruleControlTypeEnum != null ? ruleControlTypeEnum.getIndex() : "");
                            }
                        }
                        //校验明细期间分类和控制方式的对应关系
                        if (rulePeriodClassifyEnum != null && ruleControlTypeEnum != null && modelPeriodClassifyFlag) {
                            // Checked only when both values resolved and the period matches the
                            // model. Month detail accepts every control type; quarter detail
                            // accepts CONTROL_QUARTER, CONTROL_YEAR, TOTAL_QUARTER and
                            // CONTROL_HALF_YEAR; half-year detail accepts CONTROL_HALF_YEAR and
                            // CONTROL_YEAR. The names are compared case-sensitively.
                            if (RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName().equalsIgnoreCase(periodClassify)) {
                                List<String> controlTypeList = new ArrayList<>(16);
                                for (RuleControlTypeEnum ruleControlTypeEnum1 : RuleControlTypeEnum.values()) {
                                    controlTypeList.add(ruleControlTypeEnum1.getName());
                                }
                                if (!controlTypeList.contains(controlType)) {
                                    recordErroTip(errorRowNext, ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin"), errorWorkbook);
                                }
                            }
                            if (RulePeriodClassifyEnum.IS_DETAIL_TO_QUARTER.getName().equalsIgnoreCase(periodClassify)) {
                                List<String> controlTypeList = new ArrayList<>(16);
                                controlTypeList.add(RuleControlTypeEnum.CONTROL_QUARTER.getName());
                                controlTypeList.add(RuleControlTypeEnum.CONTROL_YEAR.getName());
                                controlTypeList.add(RuleControlTypeEnum.TOTAL_QUARTER.getName());
                                controlTypeList.add(RuleControlTypeEnum.CONTROL_HALF_YEAR.getName());
                                if (!controlTypeList.contains(controlType)) {
                                    recordErroTip(errorRowNext, ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin"), errorWorkbook);
                                }
                            }
                            if (RulePeriodClassifyEnum.IS_DETAIL_TO_HALF_YEAR.getName().equalsIgnoreCase(periodClassify)) {
                                List<String> controlTypeList = new ArrayList<>(16);
                                controlTypeList.add(RuleControlTypeEnum.CONTROL_HALF_YEAR.getName());
                                controlTypeList.add(RuleControlTypeEnum.CONTROL_YEAR.getName());
                                if (!controlTypeList.contains(controlType)) {
                                    recordErroTip(errorRowNext, ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin"), errorWorkbook);
                                }
                            }
                        }
                        // 柔性系数
                        colNumber++;
                        // The coefficient is required.
                        cell2 = row.getCell(colNumber);
                        if (cell2 == null || CellType.BLANK.equals(cell2.getCellType())) {
                            // 柔性系数 - 非空校验
                            recordErroTip(errorRowNext, ResManager.loadKDString("柔性系数不能为空;", "RuleControlImportPlugin_31", "epm-eb-formplugin"), errorWorkbook);
                        }
                        String coefficient = getCellValue(cell2);
                        if (StringUtils.isNotBlank(coefficient)) {
                            if ((coefficient.indexOf((char) 13) >= 0) || (coefficient.indexOf((char) 10) >= 0)) {
                                recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin"), errorWorkbook);
                            }
                            BigDecimal coefficientBd = null;
                            try {
                                // Parsed as a decimal and rounded to two places half-up only for
                                // the range check; the stored value is the cell text itself.
                                // "9.994" rounds to 9.99 and passes, "10" becomes 10.00 and fails,
                                // and "0" or a negative value fails. Text that is not a number
                                // throws inside the try and is reported as a non-numeric
                                // coefficient.
                                coefficientBd = new BigDecimal(coefficient);
                                coefficientBd = coefficientBd.setScale(2, RoundingMode.HALF_UP);
                                if (coefficientBd.equals(BigDecimal.ZERO)) {
                                    recordErroTip(errorRowNext, ResManager.loadKDString("请按要求检查柔性系数的数据合规性;", "RuleControlImportPlugin_53", "epm-eb-formplugin"), errorWorkbook);
                                } else {
                                    if ((coefficientBd.compareTo(new BigDecimal("9.99")) > 0) || (coefficientBd.compareTo(BigDecimal.ZERO) <= 0)) {
                                        recordErroTip(errorRowNext, ResManager.loadKDString("请按要求检查柔性系数的数据合规性，范围大于0小于10且只能保留两位小数;", "RuleControlImportPlugin_53", "epm-eb-formplugin"), errorWorkbook);
                                    }
                                    // Stored even when out of range; the error recorded for it
                                    // keeps the row from being saved.
                                    saveIm.setCoefficient(coefficient);
                                }
                            } catch (Exception e) {
                                log.error(e);
                                recordErroTip(errorRowNext, ResManager.loadKDString("柔性系数请输入数字型的内容;", "RuleControlImportPlugin_75", "epm-eb-formplugin"), errorWorkbook);
                            }
                        }
                        // 是否允许超预算
                        colNumber++;
                        cell2 = row.getCell(colNumber);
                        if (cell2 == null || CellType.BLANK.equals(cell2.getCellType())) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("是否允许超预算不能为空;", "RuleControlImportPlugin_32", "epm-eb-formplugin"), errorWorkbook);
                        } else if (!CellType.STRING.equals(cell2.getCellType())
                                && !CellType.NUMERIC.equals(cell2.getCellType())) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin"), errorWorkbook);
                        }
                        // Only the two exact yes/no labels are accepted; they are saved as "1" and
                        // "0".
                        String isBeyond = getCellValue(cell2);
                        if (StringUtils.isNotBlank(isBeyond)) {
                            if ((isBeyond.indexOf((char) 13) >= 0) || (isBeyond.indexOf((char) 10) >= 0)) {
                                recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin"), errorWorkbook);
                            }
                            List<String> isBeyondList = new ArrayList<>(16);
                            isBeyondList.add(RuleControlImportPlugin.getYesCn());
                            isBeyondList.add(RuleControlImportPlugin.getNoCn());
                            if (isBeyondList.contains(isBeyond)) {
                                saveIm.setIsBeyond(isBeyond.equalsIgnoreCase(RuleControlImportPlugin.getYesCn()) ? "1" : isBeyond.equalsIgnoreCase(RuleControlImportPlugin.getNoCn()) ? "0" : "");
                            } else {
                                recordErroTip(errorRowNext, ResManager.loadKDString("是否允许超预算只允许填是或者否;", "RuleControlImportPlugin_42", "epm-eb-formplugin"), errorWorkbook);
                            }
                        }
                        // 适用组织
                        colNumber++;
                        // Reads the organization-number column and moves the cursor past the
                        // organization-name column, which is not read.
                        cell2 = row.getCell(colNumber++);
                        List<DynamicObject> orgRangeMemberList = new ArrayList<>(16);
                        String orgRangeNum = getCellValue(cell2);
                        if (StringUtils.isNotBlank(orgRangeNum)) {
                            String[] orgRangeNums = orgRangeNum.split(",");
                            if (orgRangeNums.length > 0) {
                                // 多个组织需要去重;
                                Set<String> orgRangeNumSet = new HashSet<>(orgRangeNums.length);
                                orgRangeNumSet.addAll(Arrays.asList(orgRangeNums));
                                // The organization members come from the model's entity dimension.
                                Dimension orgRangeDimension = dimensionMapByNum.get(ENTITY);
                                DynamicObjectCollection memDys = new DynamicObjectCollection();
                                String selectFields = "memberid as memid,id,isleaf,level,name,number,parent";
                                Long viewId = null;
                                // Same source choice as for custom dimensions, but the
                                // view-or-tree outcome is kept in the entityBaseViewFlag field, so
                                // getOrgRangeIds can read the matching id later.
                                if (bgmdOrBgModelFlag) {
                                    // 需要查业务模型中的视图成员表;没有业务模型视图库就获取维度表
                                    viewId = viewIds.get(orgRangeDimension.getNumber());
                                    List<QFilter> filters = new ArrayList<>();
                                    filters.add(new QFilter("view", QCP.equals, viewId));
                                    filters.add(new QFilter("dimension", QCP.equals, orgRangeDimension.getId()));
                                    filters.add(new QFilter("enable", QCP.equals, "1"));
                                    memDys = QueryServiceHelper.query("eb_viewmember", selectFields, filters.toArray(new QFilter[0]));
                                    if (memDys.isEmpty() && viewId != null) {
                                        entityBaseViewFlag = true;
                                        String selectFields1 = "id,isleaf,level,name,number,parent";
                                        List<QFilter> filters1 = new ArrayList<>();
                                        filters1.add(new QFilter("model", QCP.equals, modelId));
                                        filters1.add(new QFilter("dimension", QCP.equals, orgRangeDimension.getId()));
                                        filters1.add(new QFilter("enable", QCP.equals, "1"));
                                        memDys = QueryServiceHelper.query("epm_entitymembertree", selectFields1, filters1.toArray(new QFilter[0]));
                                    }
                                }
                                if (ebModelFlag) {
                                    entityBaseViewFlag = true;
                                    String selectFields1 = "id,isleaf,level,name,number,parent";
                                    List<QFilter> filters = new ArrayList<>();
                                    filters.add(new QFilter("model", QCP.equals, modelId));
                                    filters.add(new QFilter("dimension", QCP.equals, orgRangeDimension.getId()));
                                    filters.add(new QFilter("enable", QCP.equals, "1"));
                                    memDys = QueryServiceHelper.query("epm_entitymembertree", selectFields1, filters.toArray(new QFilter[0]));
                                }
                                // An empty member list with numbers entered is reported once for
                                // the row.
                                if (memDys.isEmpty() && orgRangeNumSet.size() > 0) {
                                    recordErroTip(errorRowNext, ResManager.loadKDString("体系内没有组织;", "RuleControlImportPlugin_65", "epm-eb-formplugin"), errorWorkbook);
                                }
                                if (!memDys.isEmpty()) {
                                    Map<String, DynamicObject> orgRangeMap = memDys.stream()
                                            .collect(Collectors.toMap(e -> e.getString("number"),
                                                    Function.identity(), (key1, key2) -> key2));
                                    // key : 上级组织id, value: 该上级下 所有的 组织成员;
                                    Map<Long, List<DynamicObject>> orgRangeGroupByParentMap = memDys.stream().collect(Collectors.groupingBy(e -> e.getLong("parent")));
                                    // 引入的适用组织编码 - 去除不合法;
                                    int orgRangeSize = orgRangeNumSet.size();
                                    Set<String> noExistSet = new HashSet<>(orgRangeNumSet.size());
                                    for (String orgRange : orgRangeNumSet) {
                                        if (!orgRangeMap.containsKey(orgRange)) {
                                            noExistSet.add(orgRange);
                                        }
                                    }
                                    // Unknown organization numbers are removed and reported; any
                                    // of them leaves the row with no organizations.
                                    orgRangeNumSet.removeAll(noExistSet);
                                    if (noExistSet.size() > 0) {
                                        String noExistAccount = StringUtils.join(noExistSet, ",");
                                        if (bgmdOrBgModelFlag) {
                                            recordErroTip(errorRowNext, RuleControlImportPlugin.getNoExistEntityCnByBgm() + noExistAccount + ";", errorWorkbook);
                                        }
                                        if (ebModelFlag) {
                                            recordErroTip(errorRowNext, RuleControlImportPlugin.getNoExistEntityCnByEb() + noExistAccount + ";", errorWorkbook);
                                        }
                                    }
                                    // 对比originCount, 判断是否成功引入;
                                    if (orgRangeNumSet.size() == orgRangeSize) {
                                        // Several organizations are allowed whether or not the row
                                        // has a group name, and they are kept as entered without
                                        // leaf expansion.
                                        for (String num : orgRangeNumSet) {
                                            DynamicObject account = orgRangeMap.get(num);
                                            orgRangeMemberList.add(account);
                                        }
                                    }
                                }
                            }
                            saveIm.setOrgRangeList(orgRangeMemberList);
                        }
                        // 说明.
                        colNumber++;
                        // The description column follows the organization name column.
                        cell2 = row.getCell(colNumber);
                        String illustrate = getCellValue(cell2);
                        // A missing description is stored as an empty string.
                        if (!StringUtils.isNotBlank(illustrate)) {
                            illustrate = "";
                        }
                        // Descriptions of up to 255 characters are accepted.
                        if (illustrate.length() > 255) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("说明的字数不能超过255;", "RuleControlImportPlugin_76", "epm-eb-formplugin"), errorWorkbook);
                        }
                        saveIm.setIllustrate(illustrate);
                        // 生效日期
                        colNumber++;
                        cell2 = row.getCell(colNumber);
                        Date effectiveDate = null;
                        if (cell2 != null) {
                            // A numeric cell formatted as a date is converted from its Excel
                            // serial number, and only positive serials count. Any other cell is
                            // read as text in the year/month/day pattern with slashes; text that
                            // does not fit throws and stops the whole import with the date-format
                            // message.
                            if (!CellType.STRING.equals(cell2.getCellType()) && DateUtil.isCellDateFormatted(cell2)) {
                                double value1 = cell2.getNumericCellValue();
                                if (value1 > 0) {
                                    effectiveDate = DateUtil.getJavaDate(value1);
                                    saveIm.setEffectiveDate(effectiveDate);
                                }
                            } else {
                                String value1 = getCellValue(cell2);
                                if (StringUtils.isNotBlank(value1)) {
                                    effectiveDate = DateTimeUtils.parseDate(value1, "yyyy/MM/dd");
                                    saveIm.setEffectiveDate(effectiveDate);
                                }
                            }
                        }
                        // 失效日期
                        colNumber++;
                        cell2 = row.getCell(colNumber);
                        Date invalidDate = null;
                        if (cell2 != null) {
                            // Same reading rules as the effective date.
                            if (!CellType.STRING.equals(cell2.getCellType()) && DateUtil.isCellDateFormatted(cell2)) {
                                double value1 = cell2.getNumericCellValue();
                                if (value1 > 0) {
                                    invalidDate = DateUtil.getJavaDate(cell2.getNumericCellValue());
                                    saveIm.setInvalidDate(invalidDate);
                                }
                            } else {
                                String value1 = getCellValue(cell2);
                                if (StringUtils.isNotBlank(value1)) {
                                    invalidDate = DateTimeUtils.parseDate(value1, "yyyy/MM/dd");
                                    saveIm.setInvalidDate(invalidDate);
                                }
                            }
                        }
                        // 生效日期为空需将失效日期置为空
                        boolean effectiveDateBlankFlag = effectiveDate == null && invalidDate != null;
                        // An expiry date without an effective date is dropped instead of reported.
                        if (effectiveDateBlankFlag) {
                            saveIm.setInvalidDate(null);
                        }
                        // Both dates are cut to calendar days in the server's default zone, so
                        // equal days pass and only an effective day after the expiry day is an
                        // error.
                        if (effectiveDate != null && invalidDate != null) {
                            ZoneId zoneId = ZoneId.systemDefault();
                            LocalDate effectiveLocalDate = effectiveDate.toInstant().atZone(zoneId).toLocalDate();
                            LocalDate invalidLocalDate = invalidDate.toInstant().atZone(zoneId).toLocalDate();
                            if (effectiveLocalDate.isAfter(invalidLocalDate)) {
                                recordErroTip(errorRowNext, ResManager.loadKDString("生效日期晚于失效日期;", "RuleControlImportPlugin_35", "epm-eb-formplugin"), errorWorkbook);
                            }
                        }
                        //数据合并保存
                        List<String> errorList = new ArrayList<>(16);
                        // Tries to save the row; the returned messages describe overlaps with
                        // existing rules. The current row flag is passed so that a row with
                        // earlier errors is still checked but not saved.
                        errorList = saveRuleControlData(saveIm, userDefinedDimIdList, userDefinedIdMap, mainIdList, rowErrorFlag);
                        //将错误信息记录
                        if (!errorList.isEmpty()) {
                            // Overlap messages become row errors, which also set the row flag
                            // before the counter below reads it.
                            for (String error : errorList) {
                                recordErroTip(errorRowNext, error, errorWorkbook);
                            }
                        }
                        // Moves to the next row; the counter grows only when no error of any kind
                        // was recorded for this row.
                        rowIndex++;
                        if (!rowErrorFlag) {
                            successDataNum++;
                        }
                    }
                } else {
                    // 处理自定义维度
                    if (value.endsWith("number")) {
                        // Only headings ending in "number" are collected; name headings are just
                        // counted. The number between '#' and '.' must be one of the model's
                        // allowed custom dimensions, otherwise the file is refused as not matching
                        // the template.
                        int start = value.indexOf("#");
                        int end = value.indexOf(".");
                        if (start == -1 || end == -1) {
                            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
                        }
                        // 获取自定义维度编码
                        value = value.substring(start + 1, end);
                        if (!userDefinedDimMap.containsKey(value)) {
                            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
                        }
                        userDefinedDimNumberSet.add(value);
                    }
                }
                // Every heading before the period classification adds one to the count that must
                // be even.
                userDefinedColNumber++;
                userDefineColTotal++;
            }
        } catch (ParseException pe) {
            // A ParseException, such as from date text that does not fit the pattern, aborts the
            // import with the date-format message.
            log.error(pe);
            throw new KDBizException(ResManager.loadKDString("导入模板中生效日期、失效日期格式不对",
                    "RuleControlImportPlugin_56", "epm-eb-formplugin"));
        } catch (Exception e) {
            // Any other failure, including the KDBizException thrown for header problems, is
            // logged and rethrown with its message.
            log.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Derives the model's period classification from its three detail flags: exactly one true flag
     * among month, quarter and half-year picks that classification, and none or several true fall
     * back to month. A null model throws the missing-model error.
     */
    private String getModelPeriodClassify(DynamicObject model) {
        if (model != null) {
            if (model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt")
                    && !model.getBoolean("isdetailtohalfyear")) {
                return RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName();
            } else if (!model.getBoolean("isdetailtomonth") && model.getBoolean("isdetailtoqrt")
                    && !model.getBoolean("isdetailtohalfyear")) {
                return RulePeriodClassifyEnum.IS_DETAIL_TO_QUARTER.getName();
            } else if (!model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt")
                    && model.getBoolean("isdetailtohalfyear")) {
                return RulePeriodClassifyEnum.IS_DETAIL_TO_HALF_YEAR.getName();
            }
            return RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName();
        } else {
            throw new KDBizException(ResManager.loadKDString("不存在相应的体系编码", "RuleControlImportPlugin_21", "epm-eb-formplugin"));
        }
    }


    /**
     * 递归获取所有的叶子成员;
     *
     * @param level
     * @param leafObjects
     * @param account
     * @param groupByParentMap
     */
    private void getDynamicObjectChildren(long level, List<DynamicObject> leafObjects, long account, Map<Long, List<DynamicObject>> groupByParentMap) {
        // A node at level 0 yields nothing. Otherwise each child of the given id is added if it is
        // a leaf or descended into if not, so all leaves below it land in leafObjects depth-first.
        // For a node with leaf child 11 and non-leaf child 12 whose only child 13 is a leaf, the
        // list becomes 11, 13. A node with no children in the map adds nothing.
        if (level == 0) {
            return;
        }
        List<DynamicObject> objects = groupByParentMap.get(account);
        if (CollectionUtils.isNotEmpty(objects)) {
            for (DynamicObject object : objects) {
                if (object.getBoolean("isleaf")) {
                    leafObjects.add(object);
                } else {
                    getDynamicObjectChildren(object.getLong("level"), leafObjects, object.getLong("id"), groupByParentMap);
                }
            }
            --level;
        }
    }

    /**
     * 获取预算控制的自定义维度dim字典
     *
     * @param businessModelDimIdAndDim
     * @param cacheHelper
     * @return
     */
    private Map<String, DynamicObject> getControlUserDefinedDimMap(Map<Long, DynamicObject> businessModelDimIdAndDim, IModelCacheHelper cacheHelper) {
        // Loads the single control-dimension record for the modelId and bussModelId fields and
        // maps each entry's dimension number to the entry. Only dimensions present in the given id
        // map and in the model cache are kept. No record yields an empty map, which makes every
        // custom dimension heading a format error; both fields must be set before the call.
        Map<String, DynamicObject> userDefinedDimMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        QFilter qFilter2 = new QFilter("businessmodel", QCP.equals, bussModelId);
        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        DynamicObject controlDimension = BusinessDataServiceHelper.loadSingle("eb_bgmcontroldimension", fields, new QFilter[]{qFilter, qFilter2});
        if (controlDimension == null) {
            return userDefinedDimMap;
        }
        DynamicObjectCollection entries = controlDimension.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                long dimensionid = entry.getLong("dimensionid");
                // 判断是否是可以用的自定义维度
                if (businessModelDimIdAndDim.containsKey(dimensionid)) {
                    Dimension dimension = cacheHelper.getDimension(dimensionid);
                    if (dimension != null) {
                        userDefinedDimMap.put(dimension.getNumber(), entry);
                    }
                }
            }
        }
        return userDefinedDimMap;
    }

    /**
     * 获取业务模型可以勾选的自定义维度. 编制:原始维度直接获取; 有效的自定义维度 <dimid, dim>
     *
     * @param ebModelFlag
     * @param bgmdModelFlag
     * @return
     */
    private Map<Long, DynamicObject> getBusinessModelDimidAndDim(boolean ebModelFlag, boolean bgmdModelFlag) {
        // Keyed by dimension id. For BGMD and BG models the values are control-dimension query
        // rows narrowed to user-defined dimensions; for EB models the map is replaced by the
        // model's user-defined dimensions. A modelId of 0 gives an empty map.
        Map<Long, DynamicObject> objectMap = new HashMap<>(16);
        if (modelId == 0) {
            return objectMap;
        }
        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            DynamicObject model = ModelUtils.getModel(modelId);
            QFilter qFilter = new QFilter("model", QCP.equals, model.getLong("id"));
            if (IDUtils.isNotEmptyLong(bussModelId)) {
                qFilter.and(new QFilter("businessmodel", QCP.equals, bussModelId));
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_bgmcontroldimension",
                    "entryentity.dimensionid", new QFilter[]{qFilter});
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            for (DynamicObject dynamicObject : query) {
                long dimId = dynamicObject.getLong("entryentity.dimensionid");
                Dimension dimension = modelCache.getDimension(dimId);
                // Only user-defined dimensions count, matching the filter getBusinessModelList
                // applies.
                if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
                    objectMap.put(dimId, dynamicObject);
                }
            }
        }
        if (ebModelFlag) {
            List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
            objectMap = userDefineDimensionList.stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"), Function.identity(), (key1, key2) -> key2));
        }
        return objectMap;
    }


    /**
     * 数据保存
     *
     * @param saveIm
     * @param userDefinedDimIdList
     * @param userDefinedIdMap
     */
    private List<String> saveRuleControlData(RuleControlImportDataPojo saveIm, List<String> userDefinedDimIdList, Map<String, List<String>> userDefinedIdMap, List<Long> mainIdList, boolean rowErrorFlag) {
        // Builds one rule from the pojo: the main record with its account entries and
        // custom-dimension rows. It then checks overlap with existing rules for the same
        // organizations. When the checks pass and the row had no errors, it saves the main record,
        // a group record for grouped rows, one allotment record per organization and an operation
        // log entry. It returns the overlap messages, empty when saved.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        // The id is generated before saving so the allotment records and mainIdList can refer to
        // it.
        Long mainId = DBServiceHelper.genGlobalLongId();
        main.set("id", mainId);
        main.set("model", modelId);
        main.set("bussmodel", bussModelId);
        main.set("periodclassify", saveIm.getPeriodClassify());
        main.set("controltype", saveIm.getControlType());
        main.set("coefficient", saveIm.getCoefficient());
        main.set("isbeyond", saveIm.getIsBeyond());
        main.set("illustrate", saveIm.getIllustrate());
        main.set("effectivedate", saveIm.getEffectiveDate());
        main.set("invaliddate", saveIm.getInvalidDate());
        main.set("isdefault", 0);

        // 设置创建人
        main.set("creater", UserUtils.getUserId());
        // 设置创建时间
        main.set("createdate", TimeServiceHelper.now());
        //主表设置控制科目
        List<String> accountIds = getAccountIds(saveIm);
        // Account names are looked up by id and joined only for display; the account entries
        // themselves hold the ids.
        if (CollectionUtils.isNotEmpty(accountIds)) {
            //主表设置控制方式 显示文本
            DynamicObjectCollection accountNameList = QueryServiceHelper.query("epm_accountmembertree", "name",
                    new QFilter("id", QCP.in, IDUtils.toLongs(accountIds)).toArray());
            String showAccount = accountNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
            // The joined names are stored only when shorter than 600 characters; longer text
            // leaves the display field unset.
            if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600) {
                main.set("showaccount", showAccount);
            }
            for (int i = 0; i < accountIds.size(); i++) {
                DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
                //子表设置控制科目
                DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
                rowAccount.set("account", accountIds.get(i));
                childAccounts.add(rowAccount);
            }
        }
        // Organization ids as strings, from "id" or "memid" depending on entityBaseViewFlag.
        List<String> checkedOrgIds = getOrgRangeIds(saveIm.getOrgRangeList());
        //多个组织
        if (CollectionUtils.isNotEmpty(checkedOrgIds)) {
            DynamicObjectCollection entityNameList = QueryServiceHelper.query("epm_entitymembertree", "name",
                    new QFilter("id", QCP.in, IDUtils.toLongs(checkedOrgIds)).toArray());
            String showOrg = entityNameList.stream().map(k -> k.getString("name")).collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(showOrg) && showOrg.length() < 600) {
                main.set("showorgrange", showOrg);
            }
        }

        // 获取7个自定义维度
        List<DynamicObject> dimRows = new ArrayList<>(16);
        // One member list per slot 1 to 7. The n-th id of userDefinedDimIdList fills slot n, and
        // dimensions after the seventh are not saved.
        List<List<String>> lists = new ArrayList<>(7);
        DynamicObjectCollection childDimentions = main.getDynamicObjectCollection("dimentions");
        if (CollectionUtils.isNotEmpty(userDefinedDimIdList)) {
            // userDefinedDimIdMap <1-7,自定义维度-id>
            Map<Integer, String> userDefinedDimIdMap = new HashMap<>(16);
            for (int i = 1; i <= 7; i++) {
                List<String> userDefineIdList = new ArrayList<>(16);
                if (i <= userDefinedDimIdList.size()) {
                    String userDefinedDimId = userDefinedDimIdList.get(i - 1);
                    userDefinedDimIdMap.put(i, userDefinedDimId);
                    // A dimension missing from the row map gives null here, which the following
                    // steps treat like an empty list.
                    userDefineIdList = userDefinedIdMap.get(userDefinedDimId);
                }
                lists.add(userDefineIdList);
            }

            // 行数为各自定义维度成员数的乘积
            int rowLength = 1;
            // Rows needed for every combination: the product of the non-empty list sizes. Slots
            // with 2, 0 and 3 members give 6 rows; with no members at all one row results,
            // carrying no values.
            for (List<String> list : lists) {
                if (list != null && !list.isEmpty()) {
                    rowLength = rowLength * list.size();
                }
            }
            // 添加空的row
            for (int i = 0; i < rowLength; i++) {
                // These rows only carry values while getNewRows fills them; they are copied into
                // the main record's "dimentions" entries below.
                DynamicObject newRow = new ORMImpl().newDynamicObject("eb_bgcontrolruledefineds");
                dimRows.add(newRow);
            }
            // 填充自定义
            dimRows = getNewRows(dimRows, lists, 0);
            for (int i = 0; i < dimRows.size(); i++) {
                DynamicObject rowDimention = new DynamicObject(childDimentions.getDynamicObjectType());
                // Each filled slot also records which dimension it belongs to; unfilled slots stay
                // empty on that row.
                for (int j = 1; j <= 7; j++) {
                    if (dimRows.get(i).get("userdefined" + j) != null) {
                        rowDimention.set("userdefined" + j, dimRows.get(i).get("userdefined" + j));
                        rowDimention.set("userdefineddimid" + j, userDefinedDimIdMap.get(j));
                    }
                }
                childDimentions.add(rowDimention);
            }
        } else {
            // Without any configured custom dimensions the rule still gets one empty dimension
            // row.
            DynamicObject rowDimention = new DynamicObject(childDimentions.getDynamicObjectType());
            childDimentions.add(rowDimention);
        }
        List<String> result = new ArrayList<>(16);
        // 判断校验数据重复
        if (StringUtils.isNotBlank(saveIm.getGroupName())) {
            // Every grouped row gets a new group id and its own group record, so rows sharing a
            // group name still form separate groups.
            Long groupId = DBServiceHelper.genGlobalLongId();
            main.set("group", groupId);
            // 分组数据
            result = this.checkBeforeSaveGroup(main, getOrgRangeIds(saveIm.getOrgRangeList()), true);
            // Called as a new rule, so no existing rule is excluded, and an empty organization
            // list skips the check. Overlaps found or earlier row errors stop here before anything
            // is written; repeated messages are removed.
            if (!result.isEmpty() || rowErrorFlag) {
                result = result.stream().distinct().collect(Collectors.toList());
                return result;
            }
            mainIdList.add(mainId);
            // 保存主表
            SaveServiceHelper.save(new DynamicObject[]{main});
            // 保存分组数据
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulegroup");
            group.set("groupname", saveIm.getGroupName());
            // Next group sequence within the model.
            int groupSeq = initGourpseq();
            group.set("groupseq", groupSeq);
            group.set("id", groupId);
            SaveServiceHelper.save(new DynamicObject[]{group});
        } else {
            // Builds the organization filter from the chosen ids plus, for those that are view
            // members, the member ids behind them. An allotment matches if its organization is any
            // of these or its organization view is one of the chosen ids.
            List<Long> longList = IDUtils.toLongs(checkedOrgIds);
            // 查询弹出组织范围的业务单元
            DynamicObjectCollection dyList = QueryServiceHelper.query("eb_viewmember", "memberid",
                    QFBuilder.newQFilter().add("id", QCP.in, longList).toArray());
            List<Long> dimmemberid = dyList.stream().map(e -> e.getLong("memberid")).collect(Collectors.toList());
            dimmemberid.addAll(longList);
            QFilter qFilter = new QFilter("allotedorg.id", QCP.in, dimmemberid);
            qFilter.or("allotedorgview.id", QCP.in, longList);
            // 检验此次引入的数据是否存在重复
            result = checkBeforeSave(main, new QFilter[]{qFilter});
            if (!result.isEmpty() || rowErrorFlag) {
                result = result.stream().distinct().collect(Collectors.toList());
                return result;
            }
            mainIdList.add(mainId);
            // 保存主表
            SaveServiceHelper.save(new DynamicObject[]{main});
        }

        // One allotment record per organization; getOrgId decides whether the id is stored as a
        // view member or as the organization itself. The array is saved even when it is empty.
        DynamicObject[] allotRecord = new DynamicObject[checkedOrgIds.size()];
        // 保存组织信息
        for (int i = 0; i < checkedOrgIds.size(); i++) {
            DynamicObject orgAllot = BusinessDataServiceHelper.newDynamicObject("eb_ocntrolrule_allotorg");
            orgAllot.set("controlrulemainid", mainId);
            orgAllot.set("allottime", TimeServiceHelper.now());
            getOrgId(orgAllot, IDUtils.toLong(checkedOrgIds.get(i)));
            allotRecord[i] = orgAllot;
        }
        SaveServiceHelper.save(allotRecord);
        // An operation log entry is written for every saved row.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                ResManager.loadKDString("保存", "RuleControlImportPlugin_3", "epm-eb-formplugin"),
                ResManager.loadKDString("保存成功", "RuleControlImportPlugin_4", "epm-eb-formplugin"),
                AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getBizEntityNumber());
        logService.addLog(logInfo);
        return result;
    }

    /**
     * 校验保存数据，是否有重复
     *
     * @param mainObj
     */
    private List<String> checkBeforeSave(DynamicObject mainObj, QFilter[] qfilters) {
        // Finds existing rules allotted to the matching organizations and reports those that
        // overlap the new rule. Scopes overlap when they share an account id and their dimension
        // strings from ControlRuleHelper.transToStr are equal, or both lack a custom-dimension
        // part, or both have different parts whose getUserdefinedDim results also differ.
        // ControlRuleHelper.dateOverlap then decides on the validity dates. Each overlap adds one
        // message per organization allotment of the existing rule.
        List<String> errorList = new ArrayList<>(16);
        // 2.1获取所有有关联组织的预算控制记录{主表id,组织}
        List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(qfilters);
        // No matching allotment means no conflicts.
        if (docs.size() == 0) {
            return errorList;
        }
        // Allotment rows are grouped by rule id so a conflict can name every organization of the
        // conflicting rule; each row carries "controlrulemainid" and "orgName".
        Map<Long, List<Map<String, String>>> docOrgMap = new HashMap<>();
        for (Map<String, String> doc : docs) {
            Long id = IDUtils.toLong(doc.get("controlrulemainid"));
            List<Map<String, String>> ids = docOrgMap.computeIfAbsent(id, k -> new ArrayList<>());
            ids.add(doc);
        }
        // 2.2获取所有跟新数据的关联数据
        Set<Long> ids = docs.stream().map(item -> IDUtils.toLong(item.get("controlrulemainid"))).collect(Collectors.toSet());
        // 2.3比较表体
        // 加载新数据
        DynamicObjectCollection newAccounts = mainObj.getDynamicObjectCollection("accounts");
        DynamicObjectCollection newDims = mainObj.getDynamicObjectCollection("dimentions");
        Map<String, Date> newDateMap = Maps.newHashMapWithExpectedSize(2);
        newDateMap.put("effectiveDate", mainObj.getDate("effectivedate"));
        newDateMap.put("invaliddate", mainObj.getDate("invaliddate"));
        Map<String, Map<String, Date>> newDimStrMap = new HashMap<>(16);
        Map<String, Map<String, DynamicObject>> newRuleMap = new HashMap<>(16);
        for (DynamicObject newAccount : newAccounts) {
            // The account id is read through the reference when it resolves, otherwise the raw
            // value is used.
            String temp = newAccount.getString("account.id") == null ? newAccount.getString("account") : newAccount.getString("account.id");
            ControlRuleHelper.transToStr(temp + "-", newDims).forEach(p -> newDimStrMap.put(p, newDateMap));
            newRuleMap.putIfAbsent(temp, new HashMap<>(16));
            // Per account of the new rule, dimension strings without the account prefix map to the
            // new main record, whose dates the comparison reads.
            Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(temp);
            ControlRuleHelper.transToStr("", mainObj.getDynamicObjectCollection("dimentions")).forEach(p -> subNewRuleMap.put(p, mainObj));
        }
        // 查询关联组织的所以原有数据数据
        Map<String, Map<String, Date>> oldDimStrMap = new HashMap<>(16);
        // 判断账与维度上是否有交集
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        // Existing rules are loaded with the full main-record type so their account and dimension
        // entries are available.
        DynamicObject[] oldMainObjs = BusinessDataServiceHelper.load(ids.toArray(),
                (IDataEntityType) dy.getDataEntityType());
        // 获取就表体当中的所有科目信息
        for (DynamicObject oldMainObj : oldMainObjs) {
            Map<String, Date> dateMap = Maps.newHashMapWithExpectedSize(2);
            dateMap.put("effectiveDate", oldMainObj.getDate("effectivedate"));
            dateMap.put("invaliddate", oldMainObj.getDate("invaliddate"));
            DynamicObjectCollection accounts = oldMainObj.getDynamicObjectCollection("accounts");
            for (DynamicObject account : accounts) {
                long temp = account.getString("account.id") == null ? account.getLong("account") : account.getLong("account.id");
                ControlRuleHelper.transToStr(temp + "-", oldMainObj.getDynamicObjectCollection("dimentions")).forEach(p -> oldDimStrMap.put(p, dateMap));
            }
        }
        //判断是否有交集
        Set<String> newStrDims = newDimStrMap.keySet();
        newStrDims.retainAll(oldDimStrMap.keySet());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject main : oldMainObjs) {
            List<Map<String, String>> oldDocs = docOrgMap.get(main.getLong("id"));
            DynamicObjectCollection accounts = main.getDynamicObjectCollection("accounts");
            List<String> dimensions = ControlRuleHelper.transToStr("", main.getDynamicObjectCollection("dimentions"));
            for (DynamicObject account : accounts) {
                String tempAccountId = account.getString("account.id") == null ? account.getString("account") : account.getString("account.id");
                Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(tempAccountId);
                if (subNewRuleMap != null && !subNewRuleMap.isEmpty()) {
                    for (String dimension : dimensions) {
                        for (Map.Entry<String, DynamicObject> entry : subNewRuleMap.entrySet()) {
                            boolean isOver = false;
                            // Three ways to count as the same scope: identical strings; neither
                            // side has custom-dimension members; or both have custom-dimension
                            // parts, the strings differ and getUserdefinedDim gives different
                            // results.
                            if (dimension.equals(entry.getKey())
                                    || !ControlRuleHelper.containUserdefined(dimension) && !ControlRuleHelper.containUserdefined(entry.getKey())
                                    || !dimension.equals(entry.getKey()) && ControlRuleHelper.containUserdefined(dimension) && ControlRuleHelper.containUserdefined(entry.getKey())
                                    && !ControlRuleHelper.getUserdefinedDim(dimension).equals(ControlRuleHelper.getUserdefinedDim(entry.getKey()))) {
                                // The new rule's dates come first, then the existing rule's.
                                if (ControlRuleHelper.dateOverlap(dimension, sdf, entry.getValue().getDate("effectiveDate"), entry.getValue().getDate("invaliddate"),
                                        main.getDate("effectiveDate"), main.getDate("invaliddate"))) {
                                    isOver = true;
                                }
                            }
                            if (isOver) {
                                for (Map<String, String> doc : oldDocs) {
                                    // The message names the kind of clash: identical combination,
                                    // same account with different custom-dimension members, or a
                                    // rule without custom-dimension members.
                                    if (dimension.equals(entry.getKey())) {
                                        errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配相同科目和自定义维度的成员组合的控制方式，请检查。",
                                                "RuleControlListPlugin_68", "epm-eb-formplugin", doc.get("orgName"), account.getString("account.name")));
                                    } else if (ControlRuleHelper.containUserdefined(dimension)) {
                                        errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配相同科目和不同自定义维度的成员组合的控制方式，请检查。",
                                                "RuleControlListPlugin_67", "epm-eb-formplugin", doc.get("orgName"), account.getString("account.name")));
                                    } else {
                                        errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配不带自定义维度成员的控制方式，请检查。",
                                                "RuleControlListPlugin_66", "epm-eb-formplugin", doc.get("orgName"), account.getString("account.name")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return errorList;
    }

    /**
     * 校验保存数据，是否有重复;涉及到分组数据的保存;
     *
     * @param mainObj
     */
    private List<String> checkBeforeSaveGroup(DynamicObject mainObj, List<String> choosedOrgIds, boolean isAdd) {
        // Same comparison as checkBeforeSave, with the organization filter built here from the
        // chosen ids. An empty id list yields no messages.
        List<String> errorList = new ArrayList<>(16);
        if (choosedOrgIds.isEmpty()) {
            return errorList;
        }
        List<Long> longList = IDUtils.toLongs(choosedOrgIds);
        // 查询弹出组织范围的业务单元
        DynamicObjectCollection dyList = QueryServiceHelper.query("eb_viewmember", "memberid",
                QFBuilder.newQFilter().add("id", QCP.in, longList).toArray());
        List<Long> dimmemberid = dyList.stream().map(e -> e.getLong("memberid")).collect(Collectors.toList());
        dimmemberid.addAll(longList);
        QFilter qfOrg = new QFilter("allotedorg.id", QCP.in, dimmemberid);
        qfOrg.or("allotedorgview.id", QCP.in, longList);
        // 2.1获取所有有关联组织的预算控制记录{主表id,组织}
        List<Map<String, String>> docs = ControlRuleHelper.getAllotorgList(new QFilter[]{qfOrg});
        // 2.2获取所有跟新数据的关联数据 (新增 || id不是主表中的id)
        Set<Long> ids = docs.stream().map(item -> IDUtils.toLong(item.get("controlrulemainid"))).filter(item -> isAdd || !isAdd && !item.equals(mainObj.getLong("id"))).collect(Collectors.toSet());
        // With isAdd false the rule's own id is left out so an edited rule is not compared with
        // itself; when no other rule is found there is nothing to compare.
        if (ids.size() == 0) {
            return errorList;
        }
        // 整理<主表id,List<组织>>
        Map<Long, List<Map<String, String>>> docOrgMap = new HashMap<>();
        for (Map<String, String> doc : docs) {
            Long id = IDUtils.toLong(doc.get("controlrulemainid"));
            List<Map<String, String>> maps = docOrgMap.computeIfAbsent(id, k -> new ArrayList<>());
            maps.add(doc);
        }
        // 2.3比较表体
        // 加载新数据
        DynamicObjectCollection newAccounts = mainObj.getDynamicObjectCollection("accounts");
        DynamicObjectCollection newDims = mainObj.getDynamicObjectCollection("dimentions");
        Map<String, Date> newDateMap = Maps.newHashMapWithExpectedSize(2);
        newDateMap.put("effectiveDate", mainObj.getDate("effectivedate"));
        newDateMap.put("invaliddate", mainObj.getDate("invaliddate"));
        Map<String, Map<String, Date>> newDimStrMap = new HashMap<>(16);
        Map<String, Map<String, DynamicObject>> newRuleMap = new HashMap<>(16);
        for (DynamicObject newAccount : newAccounts) {
            String temp = newAccount.getString("account.id") == null ? newAccount.getString("account") : newAccount.getString("account.id");
            ControlRuleHelper.transToStr(temp + "-", newDims).forEach(p -> newDimStrMap.put(p, newDateMap));
            newRuleMap.putIfAbsent(temp, new HashMap<>(16));
            Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(temp);
            ControlRuleHelper.transToStr("", mainObj.getDynamicObjectCollection("dimentions")).forEach(p -> subNewRuleMap.put(p, mainObj));
        }
        // 查询关联组织的所以原有数据数据
        Map<String, Map<String, Date>> oldDimStrMap = new HashMap<>(16);
        // 判断账与维度上是否有交集
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
        DynamicObject[] oldMainObjs = BusinessDataServiceHelper.load(ids.toArray(),
                (IDataEntityType) dy.getDataEntityType());
        // 获取就表体当中的所有科目信息
        for (DynamicObject oldMainObj : oldMainObjs) {
            Map<String, Date> dateMap = Maps.newHashMapWithExpectedSize(2);
            dateMap.put("effectiveDate", oldMainObj.getDate("effectivedate"));
            dateMap.put("invaliddate", oldMainObj.getDate("invaliddate"));
            DynamicObjectCollection accounts = oldMainObj.getDynamicObjectCollection("accounts");
            for (DynamicObject account : accounts) {
                long temp = account.getString("account.id") == null ? account.getLong("account") : account.getLong("account.id");
                ControlRuleHelper.transToStr(temp + "-", oldMainObj.getDynamicObjectCollection("dimentions")).forEach(p -> oldDimStrMap.put(p, dateMap));
            }
        }
        //判断是否有交集
        Set<String> newStrDims = newDimStrMap.keySet();
        newStrDims.retainAll(oldDimStrMap.keySet());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject main : oldMainObjs) {
            List<Map<String, String>> oldDocs = docOrgMap.get(main.getLong("id"));
            DynamicObjectCollection accounts = main.getDynamicObjectCollection("accounts");
            List<String> dimensions = ControlRuleHelper.transToStr("", main.getDynamicObjectCollection("dimentions"));
            for (DynamicObject account : accounts) {
                String tempAccountId = account.getString("account.id") == null ? account.getString("account") : account.getString("account.id");
                Map<String, DynamicObject> subNewRuleMap = newRuleMap.get(tempAccountId);
                if (subNewRuleMap != null && !subNewRuleMap.isEmpty()) {
                    for (String dimension : dimensions) {
                        for (Map.Entry<String, DynamicObject> entry : subNewRuleMap.entrySet()) {
                            boolean isOver = false;
                            if (dimension.equals(entry.getKey())
                                    || !ControlRuleHelper.containUserdefined(dimension) && !ControlRuleHelper.containUserdefined(entry.getKey())
                                    || !dimension.equals(entry.getKey()) && ControlRuleHelper.containUserdefined(dimension) && ControlRuleHelper.containUserdefined(entry.getKey())
                                    && !ControlRuleHelper.getUserdefinedDim(dimension).equals(ControlRuleHelper.getUserdefinedDim(entry.getKey()))) {
                                if (ControlRuleHelper.dateOverlap(dimension, sdf, entry.getValue().getDate("effectiveDate"), entry.getValue().getDate("invaliddate"),
                                        main.getDate("effectiveDate"), main.getDate("invaliddate"))) {
                                    isOver = true;
                                }
                            }
                            if (isOver) {
                                for (Map<String, String> doc : oldDocs) {
                                    if (dimension.equals(entry.getKey())) {
                                        errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配相同科目和自定义维度的成员组合的控制方式，请检查。",
                                                "RuleControlListPlugin_68", "epm-eb-formplugin", doc.get("orgName"), account.getString("account.name")));
                                    } else if (ControlRuleHelper.containUserdefined(dimension)) {
                                        errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配相同科目和不同自定义维度的成员组合的控制方式，请检查。",
                                                "RuleControlListPlugin_67", "epm-eb-formplugin", doc.get("orgName"), account.getString("account.name")));
                                    } else {
                                        errorList.add(ResManager.loadResFormat("组织：%1，科目：%2,已分配不带自定义维度成员的控制方式，请检查。",
                                                "RuleControlListPlugin_66", "epm-eb-formplugin", doc.get("orgName"), account.getString("account.name")));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return errorList;
    }

    /**
     * 填充自定义维度 (自定义错误数据不处理)
     *
     * @param dataRows
     * @param lists
     * @param index
     * @return
     */
    private List<DynamicObject> getNewRows(List<DynamicObject> dataRows, List<List<String>> lists, int index) {
        // Writes the members of lists[index] into field "userdefined"+(index+1) and then recurses
        // to the next list. Each member is repeated in blocks as long as the product of the
        // earlier non-empty list sizes, so the rows hold every combination. With 6 rows, members
        // a,b give a,b,a,b,a,b and members x,y,z give x,x,y,y,z,z. The rows then hold
        // (a,x),(b,x),(a,y),(b,y),(a,z),(b,z). A null or empty list leaves its field unset on
        // every row.
        if (index < lists.size()) {
            List<String> userdefinedList = lists.get(index);
            int bigSize = dataRows.size();
            if (CollectionUtils.isNotEmpty(userdefinedList)) {
                int smallSize = userdefinedList.size();
                if (smallSize > 0) {
                    // stride is the product of the earlier non-empty list sizes, the length of
                    // each run of one member.
                    int stride = 1;
                    for (int k = 0; k < index; k++) {
                        if (CollectionUtils.isNotEmpty(lists.get(k))) {
                            stride *= lists.get(k).size();
                        }
                    }
                    // dataRows holds the product of all non-empty sizes, so it divides evenly by
                    // this list's size.
                    for (int i = 0; i < bigSize / smallSize; i++) {
                        for (int j = 0; j < userdefinedList.size(); j++) {
                            // For the second list of the example (stride 2, three members), pass
                            // i=1 writes rows 1, 3 and 5.
                            int indexRow = (i / stride) * stride * smallSize + j * stride + (i % stride);
                            DynamicObject newRow = dataRows.get(indexRow);
                            newRow.set("userdefined" + (index + 1), userdefinedList.get(j));
                            dataRows.set(indexRow, newRow);
                        }
                    }
                }
            }
            // Recursion goes on through every index, empty lists included, until every list has
            // been visited.
            getNewRows(dataRows, lists, index + 1);
        }
        return dataRows;
    }


    /**
     * 获取科目Ids
     *
     * @param saveIm
     * @return
     */
    private List<String> getAccountIds(RuleControlImportDataPojo saveIm) {
        // Member ids as strings in list order; a missing or empty list gives an empty result.
        List<String> accountIds = new ArrayList<>(16);
        List<DynamicObject> accountMemberList = saveIm.getAccountMemberList();
        if (CollectionUtils.isNotEmpty(accountMemberList)) {
            for (DynamicObject member : accountMemberList) {
                long id = member.getLong("id");
                accountIds.add(String.valueOf(id));
            }
        }
        return accountIds;
    }

    /**
     * 获取组织ID
     *
     * @param orgRangeList
     * @return
     */
    private List<String> getOrgRangeIds(List<DynamicObject> orgRangeList) {
        // The id field depends on where the members were read from: "id" for member-tree members,
        // "memid" for view members.
        List<String> orgRangeIds = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(orgRangeList)) {
            for (DynamicObject member : orgRangeList) {
                if (entityBaseViewFlag) {
                    orgRangeIds.add(String.valueOf(member.getLong("id")));
                } else {
                    orgRangeIds.add(String.valueOf(member.getLong("memid")));
                }
            }
        }
        return orgRangeIds;
    }

    /**
     * 获取组织Id
     *
     * @param orgAllot
     * @param orgid
     */
    private void getOrgId(DynamicObject orgAllot, Long orgid) {
        // If the id belongs to a business-model view member, the member id behind it is stored as
        // the allotted organization and the view member id as the organization view; otherwise the
        // id itself is the allotted organization.
        QFilter qFilter = new QFilter("id", "=", orgid);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_viewmember", qFilter.toArray());
        if (objectMap != null && objectMap.size() > 0) {
            orgAllot.set("allotedorg", objectMap.values().toArray(new DynamicObject[0])[0].getLong("memberid"));
            orgAllot.set("allotedorgview", String.valueOf(orgid));
        } else {
            orgAllot.set("allotedorg", String.valueOf(orgid));
        }
    }

    /**
     * 计算分组序号
     *
     * @return
     */
    private int initGourpseq() {
        // Returns one more than the highest non-zero group sequence among the groups referenced by
        // this model's rules, or 1 when there are none: sequences 1 and 3 give 4.
        Long bussmodelId = null;
        int maxSeq = 1;
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection mains = QueryServiceHelper.query("eb_bgcontrolrulemain", ControlRuleHelper.MAIN_SELECTFIELDS, new QFilter[]{qf});
        if (mains.size() > 0) {
            List<Long> groupIds = new ArrayList<>(16);
            for (DynamicObject main : mains) {
                groupIds.add(main.getLong("group"));
            }
            QFilter qfGroup = new QFilter("id", QCP.in, groupIds);
            DynamicObjectCollection groups = QueryServiceHelper.query("eb_bgcontrolrulegroup", "id,groupname,groupseq", new QFilter[]{qfGroup});
            for (DynamicObject doc : groups) {
                if (doc.getInt("groupseq") != 0 && doc.getInt("groupseq") >= maxSeq) {
                    maxSeq = doc.getInt("groupseq") + 1;
                }
            }
        }
        return maxSeq;
    }


    /**
     * 获取单元格值
     *
     * @param cell
     * @return
     */
    private String getCellValue(Cell cell) {
        // Returns trimmed text for string and numeric cells and an empty string for everything
        // else, a missing cell included, so callers never get null. Numbers go through
        // NumberToTextConverter, so 12.0 becomes "12".
        String value = "";
        if (cell != null && (CellType.STRING.equals(cell.getCellType())
                || CellType.NUMERIC.equals(cell.getCellType()))) {
            if (CellType.NUMERIC.equals(cell.getCellType())) {
                value = cell != null ? NumberToTextConverter.toText(cell.getNumericCellValue()).trim() : null;
            } else {
                String Value = cell != null ? cell.getStringCellValue() : null;
                if (Value != null) {
                    value = Value.trim();
                }
            }
        }
        return value;
    }

    private static final String[] searchCols = {"showbizmember", "showbizmemberext", "showdimmember", "bushowdimmember"};

    /**
     * 记录错误提示
     *
     * @param errorRow
     * @param errorString
     */
    private void recordErroTip(Row errorRow, String errorString, Workbook errorBook) {
        // 本次导入有错误
        erroFlag = true;
        // erroFlag marks the whole click as failed, and the row flag stops the current row's save.
        rowErrorFlag = true;
        // 记录本行报错
        if (errorRow != null) {
            // Messages pile up in column 0 of the error row, which copyRow never fills; each
            // message ends with ';', so the concatenation stays readable. The red style is applied
            // when this method creates the cell.
            Cell cell = errorRow.getCell(0);
            if (cell == null) {
                cell = errorRow.createCell(0);
                // 设置错误样式
                setRedFont(errorBook, cell);
            }
            String cellValue = cell.getStringCellValue();
            if (isEmptyString(cellValue)) {
                cell.setCellValue(errorString);
            } else {
                cell.setCellValue(cellValue + errorString);
            }
        }
    }

    /**
     * 设置字体红色
     *
     * @param errorBook
     * @param cell
     */
    private void setRedFont(Workbook errorBook, Cell cell) {

        // A fresh red-font style is applied to the one message cell.
        CellStyle style = errorBook.createCellStyle();
        Font font = errorBook.createFont();
        font.setColor(Font.COLOR_RED);
        style.setFont(font);
        cell.setCellStyle(style);
    }

    /**
     * 检查是否读到最后一行
     *
     * @param row
     * @return
     */
    private boolean isBreak(Row row) {
        // A row missing from the sheet ends the data. A present but empty row does not; it is read
        // and reported like any other.
        if (row == null) {
            return true;
        }
        return false;
    }

    /**
     * 创建存放错误的excel Head
     */
    private void creatErroBookHead(Sheet errorSheet, Sheet firstSheet, int columnNum) {
        // Copies rows 0 to 3 of the upload full width, shifted one column right, and puts the
        // error heading in column 0 of row 3 above the messages.
        for (int i = 0; i < 4; i++) {
            Row errorxssfRow = errorSheet.createRow(i);
            if (i == 3) {
                errorxssfRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息",
                        "RuleControlImportPlugin_17", "epm-eb-formplugin"));
            }
            copyRow(errorxssfRow, firstSheet.getRow(i), errorSheet, columnNum);
        }
    }

    /**
     * 复制cell
     *
     * @param errorxssfRow
     * @param row
     * @param errorBook
     * @param columnNum
     */
    private void copyRow(Row errorxssfRow, Row row, Sheet errorBook, int columnNum) {
        // Copies the first columnNum cells one column to the right; a missing source cell becomes
        // an empty string. The source row must exist.
        for (int i = 0; i < columnNum; i++) {
            errorBook.setColumnWidth(i, 5000);
            Cell xssfCell = row.getCell(i);
            Cell newCell = errorxssfRow.createCell(i + 1);
            if (xssfCell == null) {
                newCell.setCellValue("");
            } else {
                copyCell(xssfCell, newCell);
            }
        }
    }

    /**
     * 复制cell
     *
     * @param xssfCell
     * @param newCell
     */
    private void copyCell(Cell xssfCell, Cell newCell) {
        // String cells are copied as text, date-formatted numbers as text in the slash-separated
        // year/month/day pattern handleInputStream reads back, and other numbers through
        // NumberToTextConverter. Cells of other types leave the new cell blank.
        if (CellType.STRING.equals(xssfCell.getCellType())) {
            newCell.setCellValue(xssfCell.getStringCellValue());
            if (CellType.NUMERIC.equals(xssfCell.getCellType())) {
                newCell.setCellValue(NumberToTextConverter.toText(xssfCell.getNumericCellValue()).trim());
            }
        } else if (DateUtil.isCellDateFormatted(xssfCell)) {
            Date date = org.apache.poi.ss.usermodel.DateUtil.getJavaDate(
                    xssfCell.getNumericCellValue());
            newCell.setCellValue(DateTimeUtils.format(date, "yyyy/MM/dd"));
        } else if (CellType.NUMERIC.equals(xssfCell.getCellType())) {
            newCell.setCellValue(NumberToTextConverter.toText(xssfCell.getNumericCellValue()).trim());
        }
    }

    /**
     * 校验格式
     */
    private void CheckFormat(Sheet firstSheet) {
        // Checks the model label in row 1, the business model label in row 2 and the first three
        // headings in row 3.
        try {
            Row xssfRow1 = firstSheet.getRow(1);
            if (xssfRow1 == null || !getHeadModelNumber().equalsIgnoreCase(xssfRow1.getCell(0).getStringCellValue())) {
                throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
            }

            Row xssfRow2 = firstSheet.getRow(2);
            if (xssfRow2 == null || !getHeadBussNumber().equalsIgnoreCase(xssfRow2.getCell(0).getStringCellValue())) {
                throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
            }

            Row xssfRow3 = firstSheet.getRow(3);
            if (xssfRow3 == null) {
                throw new KDBizException(ResManager.loadKDString("没有获取到表头行，请检查数据", "RuleControlImportPlugin_16", "epm-eb-formplugin"));
            }
            // Each heading cell must contain, not equal, the expected text.
            for (int i = 0; i < RuleControlImportPlugin.getHeadInfo().length; i++) {
                if (xssfRow3.getCell(i) == null || !xssfRow3.getCell(i).getStringCellValue().contains(RuleControlImportPlugin.getHeadInfo()[i])) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
                }
            }
        } catch (Exception e) {
            // Every failure in the check, including a missing or non-text label cell and a missing
            // heading row, surfaces as the same generic format message.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("上传的文件包含格式不正确文件，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin"));
        }
    }

    private boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Saves the workbook to the temporary file cache and returns its download URL. The name gets
     * the .xls suffix for an old-format workbook and the .xlsx suffix otherwise.
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The workbook is written to memory and handed to the temp-file cache as a stream; the
            // third argument is passed to saveAsUrl as given.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + (wb instanceof HSSFWorkbook ? ".xls" : ".xlsx"), inStream, 10000);
        } finally {
            // Both in-memory streams are closed in finally, and a close failure is only logged.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Adds the new files to the cached lists rather than replacing them, so several uploads
        // before OK are all imported.
        String urles = "";
        List<String> urls = null;
        List<String> fileType = new ArrayList<>(16);
        // When no URL list is cached yet, both lists start empty together so they stay
        // index-aligned.
        if (this.getPageCache().get("file_url") == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = (List<String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("file_url"));
            if (this.getPageCache().get("fileType") != null) {
                fileType.addAll((List<String>) SerializationUtils.fromJsonString(this.getPageCache().get("fileType"), List.class));
            }
        }
        for (Object url : evt.getUrls()) {
            Map<String, String> fileInfo = (Map<String, String>) url;
            urls.add(fileInfo.get("url"));
            // A name ending in "xls" or "XLS" is the old format; any other name, such as
            // "plan.xlsx", is treated as xlsx.
            if (fileInfo.get("name") != null && (fileInfo.get("name").endsWith("xls") || fileInfo.get("name").endsWith("XLS"))) {
                fileType.add("xls");
            } else {
                fileType.add("xlsx");
            }
        }
        // Both lists are written back each time so click reads them in step.
        this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
        this.getPageCache().put("fileType", SerializationUtils.toJsonString(fileType));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String urles = "";
        List<String> urls = null;
        // Removes each removed file's URL and the type at the same index, keeping the two lists
        // aligned; nothing happens when no URL list is cached.
        if (this.getPageCache().get("file_url") != null) {
            urls = (List<String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("file_url"));
            List<String> fileType = new ArrayList<>(16);
            if (this.getPageCache().get("fileType") != null) {
                fileType.addAll((List<String>) SerializationUtils.fromJsonString(this.getPageCache().get("fileType"), List.class));
            }
            for (Object url : evt.getUrls()) {
                urles = ((Map<String, String>) url).get("url");
                if (urls.contains(urles)) {
                    int idx = urls.indexOf(urles);
                    // The index check keeps a type list shorter than the URL list from causing an
                    // out-of-range removal.
                    if (idx < fileType.size()) {
                        fileType.remove(idx);
                    }
                    urls.remove(urles);
                }
            }
            this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
            this.getPageCache().put("fileType", SerializationUtils.toJsonString(fileType));
        }
    }

    // 当前应用ID
    public String getBizAppId() {
        // Application id of the view, used to find the application for the operation log.
        return getView().getFormShowParameter().getAppId();
    }

    // 当前实体编码
    public String getBizEntityNumber() {
        // Entity name of the form's data model, recorded in the operation log.
        return getModel().getDataEntityType().getName();
    }
}
