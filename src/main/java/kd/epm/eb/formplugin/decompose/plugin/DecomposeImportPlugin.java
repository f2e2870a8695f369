/*
 * Imports a decomposition spreadsheet for the parent form's current task and dimension and turns
 * it into decomposition log records. On the OK click, the scheme, the task and the current
 * dimension from the parent view are checked. The first sheet's header row is matched against the
 * template headers, and each data row is read into a map keyed by header key. validData checks
 * member codes and, through validChange, checks that each parent's change equals the aggregate of
 * its children's changes. With no errors, importData links the pid-0 rows to the previous
 * dimension's logs, builds the detail tree with createDecomposeLogs and replaces the stored logs;
 * otherwise the messages are written into the workbook, which is sent back for download.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.decompose.DecDimensionUtil;
import kd.epm.eb.business.decompose.entity.DecDimension;
import kd.epm.eb.business.decompose.entity.EffStatus;
import kd.epm.eb.business.decompose.service.DecomposeTaskService;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.formplugin.dataUpload.importandexport.BaseImportPlugin;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 分解明细导入
 */
public class DecomposeImportPlugin extends BaseImportPlugin {

    private static final Log log = LogFactory.getLog(DecomposeImportPlugin.class);

    /**
     * Shared reader for cell values, used by both the header check and the row loop in click.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();

    private final DecomposeTaskService decomposeTaskService = DecomposeTaskService.getInstance();

    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{BTNOK, "btncancel"});
        // Registers this plugin for uploads on the attachment panel; click reads only the first
        // uploaded workbook.
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Button) source).getKey();
        if (BTNOK.equals(key)) {
            List<XSSFWorkbook> uploadBooks = this.getXSSFWorkbooks();
            // Only the first uploaded workbook and its first sheet are read; an empty upload list
            // makes get(0) throw.
            XSSFWorkbook workbook = uploadBooks.get(0);
            XSSFSheet sheet = workbook.getSheetAt(0);
            IFormView parentView = this.getView().getParentView();
            IDataModel parentViewModel = parentView.getModel();
            DynamicObject model = (DynamicObject) parentViewModel.getValue("model");
            DynamicObject scheme = (DynamicObject) parentViewModel.getValue("scheme");
            validScheme(scheme);
            // The parent page cache must hold the task id as a decimal string, or parseLong
            // throws.
            long taskId = Long.parseLong(parentView.getPageCache().get("currentTaskId"));
            String agent = (String) parentViewModel.getValue("decompose_agent");
            String schemeType = scheme.getString("type");
            DynamicObject task = decomposeTaskService.queryTaskById(taskId);
            validTask(task);
            String decDimensionJson = task.getString("decdimensionjson");

            // The task's JSON lists the decomposition dimensions with their statuses, while the
            // dimension being imported comes from the parent page cache.
            List<DecDimension> decDimensions = JSONArray.parseArray(decDimensionJson, DecDimension.class);
            DecDimension decDimension = JSON.parseObject(parentView.getPageCache().get("thisDecDimensionCache"), DecDimension.class);
            // 当前维度是否已分解
            validDimension(decDimensions, decDimension);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getLong("id"));

            ImportEntity importEntity = decomposeTaskService.prepareTemplateData(modelCache, schemeType, decDimensions, decDimension.getDimNumber(), agent);
            // The template header map defines the expected columns: validHeader and the row loop
            // both take column j from the j-th entry in its iteration order, and its keys become
            // the keys of every row map.
            Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
            this.validHeader(sheetHeaderMap, sheet);
            // 获取行数
            int lastRowNum = sheet.getLastRowNum();
            // Row index 2 (the third sheet row) holds the headers, so data starts at index 3;
            // errorMap keys are data-list indexes and are shifted by this same offset when errors
            // are written back.
            int dataStartRowNum = 3;
            List<Map<String, String>> dataList = new ArrayList<>(lastRowNum);
            // The evaluator is passed to getCellValue so that formula cells can be read as values.
            XSSFFormulaEvaluator evaluator = new XSSFFormulaEvaluator(workbook);
            for (int i = dataStartRowNum; i <= lastRowNum; i++) {
                XSSFRow row = sheet.getRow(i);
                Map<String, String> data = new HashMap<>(sheetHeaderMap.size());
                if (row != null) {
                    int cellNum = 0;
                    for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
                        XSSFCell cell = row.getCell(cellNum ++);
                        String cellValue = fileImportUtils.getCellValue(evaluator, cell);
                        data.put(headerEntry.getKey(), cellValue);
                    }
                }
                // A missing sheet row still adds an empty map, so list index i always matches
                // sheet row i + 3; later steps skip empty maps.
                dataList.add(data);
            }
            // 验证数据
            Map<Integer, String> errorMap = new HashMap<>(16);
            // Besides recording errors, validData can fill blank parent change cells in the row
            // maps, and importData then stores those filled values.
            this.validData(modelCache, decDimension, dataList, errorMap);
            if (errorMap.isEmpty()) {
                // 导入成功
                importData(modelCache, dataList, decDimension);
                this.getView().returnDataToParent("success");
                this.getView().close();
            } else {
                // Error text goes in the first column after the headers: with 6 headers it lands
                // in column index 6, and data index 0 lands on sheet row 3.
                int cellNum = sheetHeaderMap.size();
                for (Map.Entry<Integer, String> entry : errorMap.entrySet()) {
                    // Errors are only recorded for non-empty row maps, which come from existing
                    // sheet rows, so getRow returns a row here.
                    XSSFRow row = sheet.getRow(entry.getKey() + dataStartRowNum);
                    XSSFCell cell = row.createCell(cellNum, CellType.STRING);
                    cell.setCellValue(entry.getValue());
                }
                // 导入错误信息文件下载
                String fileName = ResManager.loadKDString("数据导入出错详情", "DecomposeImportPlugin_1", "epm-eb-formplugin");
                try {
                    // The annotated workbook is written out and offered to the client as a
                    // download, and the form stays open.
                    this.getView().getService(IClientViewProxy.class)
                            .addAction("download", ImportAndExportUtil.writeFile(workbook, fileName));
                } catch (IOException e) {
                    String error = ResManager.loadResFormat("下载错误文件错误。", "DecomposeImportPlugin_2", "epm-eb-formplugin");
                    log.error(error + e.getMessage());
                    KDBizException kdBizException = new KDBizException(error);
                    kdBizException.initCause(e);
                    throw kdBizException;
                }
            }
        }
    }

    /**
     * 模板表头验证
     * @param sheetHeaderMap 表头
     * @param sheet Sheet
     */
    private void validHeader(Map<String, Header> sheetHeaderMap, XSSFSheet sheet) {
        // Only the first sheetHeaderMap.size() cells of the third row are compared, by text
        // equality with each Header caption; extra trailing cells are ignored.
        XSSFRow headerRow = sheet.getRow(2);
        if (headerRow == null) {
            throw new KDBizException(ResManager.loadKDString("文件模板错误。", "DecomposeImportPlugin_3", "epm-eb-formplugin"));
        }
        int cellNum = 0;
        for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
            XSSFCell cell = headerRow.getCell(cellNum ++);
            String cellValue = fileImportUtils.getCellStringValue(cell);
            if (!StringUtils.equals(cellValue, headerEntry.getValue().getHeader())) {
                throw new KDBizException(ResManager.loadKDString("文件模板错误。", "DecomposeImportPlugin_3", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * 方案验证
     * @param scheme 方案
     */
    private void validScheme(DynamicObject scheme) {
        // Passes only when the scheme exists and its status equals EffStatus.START's number;
        // importData runs this check again before writing.
        if (scheme == null || !EffStatus.START.getNumber().equals(scheme.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("当前方案不可分解。", "DecomposeImportPlugin_4", "epm-eb-formplugin"));
        }
    }

    /**
     * 任务验证
     * @param task 任务
     */
    private void validTask(DynamicObject task) {
        // A missing task, or one whose status is DONE or CANCEL, stops the import.
        if (task == null || TaskStatus.DONE.getValue().equals(task.getInt("status")) || TaskStatus.CANCEL.getValue().equals(task.getInt("status"))) {
            throw new KDBizException(ResManager.loadKDString("当前任务不可分解。", "DecomposeImportPlugin_5", "epm-eb-formplugin"));
        }
    }


    /**
     * 维度验证
     * @param decDimensions 分解维度
     * @param decDimension 当前维度
     */
    private void validDimension(List<DecDimension> decDimensions, DecDimension decDimension) {
        // Only the first entry with a matching dimension number is checked; if no entry matches,
        // the check passes.
        for (DecDimension dimension : decDimensions) {
            if (!StringUtils.equals(dimension.getDimNumber(), decDimension.getDimNumber())) {
                continue;
            }
            if (DecomposeStatus.DONE.getValue().equals(dimension.getStatus())) {
                throw new KDBizException(ResManager.loadKDString("当前维度已分解。", "DecomposeImportPlugin_6", "epm-eb-formplugin"));
            }
            break;
        }
    }

    /**
     * 导入数据
     * @param modelCache 模型缓存
     * @param dataList 数据
     * @param decDimension 维度
     */
    private void importData(IModelCacheHelper modelCache, List<Map<String, String>> dataList, DecDimension decDimension) {
        // Scheme and task are read again from the parent view, and both checks are repeated before
        // anything is written.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentViewModel = parentView.getModel();
        DynamicObject scheme = (DynamicObject) parentViewModel.getValue("scheme");
        validScheme(scheme);
        long taskId = Long.parseLong(parentView.getPageCache().get("currentTaskId"));
        DynamicObject task = decomposeTaskService.queryTaskById(taskId);
        validTask(task);
        List<DecDimension> decDimensions = JSONArray.parseArray(task.getString("decdimensionjson"), DecDimension.class);
        // 前一个维度
        DecDimension previousDecDimen = DecDimensionUtil.getPreviousDecDimen(decDimension, decDimensions);
        DynamicObject[] decomposeRows = decomposeTaskService.queryDecLogsByTaskAndDim(taskId, previousDecDimen);
        DynamicObjectCollection decomposeLogs = new DynamicObjectCollection();
        // Rows with pid 0 are the members to decompose and are matched to rows of the previous
        // dimension. Every other row is detail. Blank rows are skipped. Every other row must carry
        // a numeric pid, or parseLong throws.
        List<Map<String, String>> decList = dataList.stream().filter(data -> !data.isEmpty() && Long.parseLong(data.get("pid")) == 0L).collect(Collectors.toList());
        dataList = dataList.stream().filter(data -> !data.isEmpty() && Long.parseLong(data.get("pid")) != 0L).collect(Collectors.toList());
        // Each pid-0 row is matched by member number to a previous-dimension log. An unmatched row
        // is skipped, and its details get no logs; a matched log takes the row's pendingtrial and
        // change, where a blank cell sets null.
        for (Map<String, String> decData : decList) {
            DynamicObject parent = getParent(decomposeRows, decData.get("number"), decDimension);
            if (parent != null) {
                createDecomposeLogs(modelCache, dataList, decDimension, parent, parent.getLong("id"), taskId, decomposeLogs);
                parent.set("pendingtrial", stringToBigDecimal(decData.get("pendingtrial")));
                parent.set("change", stringToBigDecimal(decData.get("change")));
            }
        }

        // Deletion targets logs whose parent field holds the id of any previous-dimension row, and
        // it runs before the save, so logs from an earlier import under these parents are
        // replaced.
        List<Long> pidList = new ArrayList<>(decomposeRows.length);
        for (DynamicObject decomposeRow : decomposeRows) {
            pidList.add(decomposeRow.getLong("id"));
        }
        // 删除已有分解数据
        QFilter qFilter = new QFilter("parent", "in", pidList);
        DeleteServiceHelper.delete("eb_decompose_log", qFilter.toArray());
        SaveServiceHelper.save(decomposeLogs.toArray(new DynamicObject[0]));
        // Saving decomposeRows persists the pendingtrial and change values set on the matched
        // parents above.
        SaveServiceHelper.save(decomposeRows);

    }

    /**
     * Blank text becomes null, which callers treat as no value. "12.50" gives 12.50, while text
     * BigDecimal cannot parse, such as "abc", becomes a KDBizException with the parse error as its
     * cause.
     */
    private BigDecimal stringToBigDecimal(String str) {
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        try {
            return new BigDecimal(str);
        } catch (Exception e) {
            KDBizException kdBizException = new KDBizException(ResManager.loadKDString("表格数据转换异常。", "DecomposeImportPlugin_7", "epm-eb-formplugin"));
            kdBizException.initCause(e);
            throw kdBizException;
        }
    }
    /**
     * Builds a depth-first tree of new logs under parent: each unused row whose member's parent
     * number equals the parent's member for this dimension becomes a child log, and that log then
     * serves as the parent of a recursive call.
     */
    private void createDecomposeLogs(IModelCacheHelper modelCache, List<Map<String, String>> dataList, DecDimension decDimension,
                                     DynamicObject parent, long pid, long taskId, DynamicObjectCollection decomposeLogs) {
        String srcdimensionjson = parent.getString("srcdimensionjson");
        Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);
        String pMemberNumber = srcdimensionMap.get(decDimension.getDimNumber());
        // The filtered list is new, but its maps are shared with the caller, so the useFlag set
        // below keeps rows already placed by earlier calls out of later ones.
        dataList = dataList.stream().filter(data -> !"1".equals(data.get("useFlag"))).collect(Collectors.toList());

        for (Map<String, String> data : dataList) {
            // All three numbers are parsed before the parent check, so a bad number in any unused
            // row fails the import even when that row is not a child of this parent.
            BigDecimal change = this.stringToBigDecimal(data.get("change"));
            // 仅校验比例能否转换
            this.stringToBigDecimal(data.get("ratio"));
            BigDecimal pendingtrial = this.stringToBigDecimal(data.get("pendingtrial"));
            String memberNumber = data.get("number");
            // validData has already confirmed that each non-empty row's code exists in this
            // dimension.
            Member member = modelCache.getMember(decDimension.getDimNumber(), memberNumber);
            if (!StringUtils.equals(pMemberNumber, member.getParentNumber())) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_decompose_log");
            long id = GlobalIdUtil.genGlobalLongId();
            log.set("id", id);
            log.set("pid", pid);
            log.set("task", taskId);
            // Both value and change take the row's change.
            log.set("value", change);
            log.set("change", change);
            log.set("pendingtrial", pendingtrial);
            // The parent field is copied from the parent row, while pid holds the id of the direct
            // parent.
            log.set("parent", parent.getLong("parent"));
            log.set("issueflag", "0");
            // The parent's combination gets this dimension's member replaced and is serialized at
            // once, so reusing the map for the next sibling leaves this log unchanged. For
            // example, {D1:M1, D2:X} with dimension D1 and row number M11 gives {D1:M11, D2:X}.
            srcdimensionMap.put(decDimension.getDimNumber(), memberNumber);
            log.set("srcdimensionjson", AdjustUtil.toJsonString(srcdimensionMap));
            log.set("submitflag", "0");
            decomposeLogs.add(log);
            // The row is marked used before recursing, so deeper calls do not pick it up again.
            data.put("useFlag", "1");
            createDecomposeLogs(modelCache, dataList, decDimension, log, id, taskId, decomposeLogs);
        }
    }

    /**
     * Linear scan that returns the first row whose source combination holds memberNumber for the
     * current dimension, or null when no row does.
     */
    private DynamicObject getParent(DynamicObject[] decomposeRows, String memberNumber, DecDimension decDimension) {
        DynamicObject parent = null;
        for (DynamicObject decomposeRow : decomposeRows) {

            String srcdimensionjson = decomposeRow.getString("srcdimensionjson");
            Map<String, String> srcdimensionMap = decomposeTaskService.stringtoMap(srcdimensionjson);

            if (StringUtils.equals(srcdimensionMap.get(decDimension.getDimNumber()), memberNumber)) {
                parent = decomposeRow;
                break;
            }
        }
        return parent;
    }

    /**
     * 数据验证
     * @param modelCache 模型缓存
     * @param decDimension 维度
     * @param dataList 数据
     */
    private void validData(IModelCacheHelper modelCache, DecDimension decDimension, List<Map<String, String>> dataList, Map<Integer, String> errorMap) {
        String dimNumber = decDimension.getDimNumber();
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, String> data = dataList.get(i);
            if (data.isEmpty()) {
                continue;
            }
            String number = data.get("number");
            // Data index 0 (sheet row 3) must be the member under decomposition.
            if (i == 0 && !StringUtils.equals(number, decDimension.getDimMember())) {
                errorMap.put(i, ResManager.loadResFormat("待分解成员应为%1。", "DecomposeImportPlugin_10", "epm-eb-formplugin", decDimension.getDimMember()));
            }
            // For the same row, a missing code replaces the index-0 message, since put overwrites
            // it.
            Member member = modelCache.getMember(decDimension.getDimNumber(), number);
            if (member == null) {
                errorMap.put(i, ResManager.loadKDString("编码不存在。", "DecomposeImportPlugin_8", "epm-eb-formplugin"));
            }
        }
        // The second pass relies on every member existing, so it runs only when the first pass
        // found no errors.
        if (!errorMap.isEmpty()) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, String> data = dataList.get(i);
            String number = data.get("number");
            Member member = modelCache.getMember(dimNumber, number);

            String value = data.get("value");
            // Rows with a blank value cell, including empty maps, are not checked for aggregation.
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            validChange(modelCache, dimNumber, dataList, member, errorMap, i);
        }
    }


    private void validChange(IModelCacheHelper modelCache, String dimNumber, List<Map<String, String>> dataList, Member member, Map<Integer, String> errorMap, int row) {
        // A leaf has no children to aggregate, so there is nothing to compare.
        if (member.isLeaf()) {
            return;
        }
        BigDecimal aggValue = BigDecimal.ZERO;
        boolean hasChildFlag = false;
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, String> childData = dataList.get(i);
            if (childData.isEmpty()) {
                continue;
            }
            String childNumber = childData.get("number");
            Member childMember = modelCache.getMember(dimNumber, childNumber);
            if (!childMember.getParentNumber().equals(member.getNumber())) {
                continue;
            }
            hasChildFlag = true;
            if (!member.isLeaf()) {
                // The child's subtree is checked first, so a child with a blank change already
                // holds its own aggregate when it is read below.
                this.validChange(modelCache, dimNumber, dataList, childMember, errorMap, i);
            }
            BigDecimal childValue = this.stringToBigDecimal(childData.get("change"));
            if (childValue == null) {
                continue;
            }
            // Each child's change is folded into the running total according to the child's
            // aggregation type, through the service.
            aggValue = decomposeTaskService.getNewAmountByAggoprt(childMember.getAggType(), aggValue, childValue);

        }
        // A parent with no child rows in the file is not checked.
        if (hasChildFlag) {
            Map<String, String> data = dataList.get(row);
            String valueStr = data.get("change");
            BigDecimal change;
            if (StringUtils.isEmpty(valueStr)) {
                // A blank parent change is filled with the aggregate and written back into the row
                // map; for example, children 60 and 40 that aggregate by addition give 100.
                change = aggValue;
                data.put("change", String.valueOf(aggValue));
            } else {
                change = this.stringToBigDecimal(valueStr);
            }
            // compareTo ignores scale, so 100 and 100.00 count as equal.
            if (aggValue.compareTo(change) == 0) {
                return;
            }
            String errorString = ResManager.loadKDString("汇总分解值与明细分解值汇总的结果不一致。", "DecomposeImportPlugin_9", "epm-eb-formplugin");
            // Several messages for the same row are joined together, not replaced.
            if (errorMap.containsKey(row)) {
                errorMap.put(row, errorMap.get(row) + errorString);
            } else {
                errorMap.put(row, errorString);
            }
        }
    }

}
