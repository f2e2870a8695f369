/*
 * Imports budget "centralized control" schemes from an uploaded Excel workbook and writes a
 * per-row error report when the import fails. The expected call order is getImportStreamFromCache,
 * then getXssFWorkBook, then importData. importData runs checkExcel, parseXssfWorkBook,
 * checkExcelData and saveImportData in that order. Parsing and validation share state through
 * CentralizedImportContext.get(): scheme codes, the cell lists per scheme, the model id, the
 * system-dimension flag and a map from 0-based row index to error text. Errors are gathered there
 * rather than thrown at once, so one run reports every bad row. createDimRangeSheet separately
 * fills a reference sheet with the dimension members the current user may see.
 */
package kd.epm.eb.business.centralizedcontrol.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralizedcontrol.constants.ImportHeaderConstants;
import kd.epm.eb.business.centralizedcontrol.context.CentralizedImportContext;
import kd.epm.eb.business.centralizedcontrol.context.ContextParams;
import kd.epm.eb.business.centralizedcontrol.entity.DimInfoEntity;
import kd.epm.eb.common.central.CentralizedServiceImpl;
import kd.epm.eb.common.central.ContralCell;
import kd.epm.eb.common.central.ContralVO;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CetralizedFileServiceBase {
    /**
     * Logs the exceptions caught by the import, save, download and file-parsing steps.
     */
    private static final Log log = LogFactory.getLog(CetralizedFileServiceBase.class);

    /**
     * Shared singleton service; saveImportData hands it the parsed schemes to persist.
     */
    private static final CentralizedServiceImpl  centralizedService = CentralizedServiceImpl.getInstance();

    /**
     * Each workbook is validated and saved as a unit; only a successful save shows success and
     * closes the view. Parse errors do not throw by themselves: they collect in the context's
     * error map, and checkExcelData then raises a single KDBizException for all of them.
     */
    public void importData(List<XSSFWorkbook> xssfWorkbooks, IFormView view) {
        for (XSSFWorkbook xssfWorkbook : xssfWorkbooks) {
            try {
                checkExcel(xssfWorkbook);
                List<ContralVO> saveData = parseXssfWorkBook(xssfWorkbook);
                checkExcelData(saveData);
                saveImportData(saveData);
                view.showSuccessNotification(ResManager.loadKDString("引入成功。", "CentralizedFileServiceImpl_13", "epm-eb-business"));
                view.close();
            } catch (KDBizException exception) {
                log.error(exception);
                view.showTipNotification(ResManager.loadKDString("引入错误, 请查看错误日志。", "CentralizedFileServiceImpl_9", "epm-eb-business"));
                downloadErrorInfos(xssfWorkbook, view);
            } catch (Exception exp) {
                log.error(exp);
                view.showTipNotification(ResManager.loadKDString("请下载正确模板。", "CentralizedFileServiceImpl_38", "epm-eb-business"));
            }
        }
    }



    /**
     * description 创建维度范围对照表
     *
     * @param excelBook
     * @param pageCache
     * @param modelId
     * @return void
     **/
    public void createDimRangeSheet(XSSFWorkbook excelBook, IPageCache pageCache, long modelId) {
        //所有的维度信息及成员
        Map<String, DimInfoEntity> allDimInfo = getAllDimInfo(pageCache, modelId);
        //第二个sheet页面
        XSSFSheet dimRangeSheet = excelBook.getSheetAt(1);
        // Counts dimensions written so far. Each dimension takes three columns: code, name and an
        // empty spacer.
        int columnIndex = 0;

        for (DimInfoEntity dimEntity : allDimInfo.values()) {
            // Column 0 holds the title and note, so dimension k starts at 3k+1. For example, the
            // second dimension (k=1) writes its codes in column 4 and its names in column 5.
            int outputCol = columnIndex * 3 + 1;

            //获取到维度编码和名称行
            XSSFRow row = getRow(dimRangeSheet, 0);
            //编码
            XSSFCell cellNumber = row.createCell(outputCol);
            // Row 0 carries the red "code"/"name" labels above every dimension's column pair.
            setCellTypeColor(excelBook, cellNumber, IndexedColors.RED.getIndex(), null);
            setCellStringValue(cellNumber, ResManager.loadKDString("编码", "CentralizedFileServiceImpl_14", "epm-eb-business"));
            //名称
            XSSFCell cellName = row.createCell(outputCol + 1);
            setCellTypeColor(excelBook, cellName, IndexedColors.RED.getIndex(), null);
            setCellStringValue(cellName, ResManager.loadKDString("名称", "CentralizedFileServiceImpl_15", "epm-eb-business"));

            //获取到维度行
            row = getRow(dimRangeSheet, 1);
            // Row 1 holds the dimension's own code and name, and its members start at row 2.
            setCellStringValue(row.createCell(outputCol), dimEntity.getNumber());
            setCellStringValue(row.createCell(outputCol + 1), dimEntity.getName());

            // Members are listed from row 2 down. Dimensions with more members produce longer
            // columns, and getRow creates any rows that are missing.
            int rowIndex = 2;
            for (DimInfoEntity member : dimEntity.getMembers().values()) {
                row = getRow(dimRangeSheet, rowIndex);
                setCellStringValue(row.createCell(outputCol), member.getNumber());
                setCellStringValue(row.createCell(outputCol + 1), member.getName());
                rowIndex++;
            }
            columnIndex++;
        }

        //写标题
        XSSFRow row = getRow(dimRangeSheet, 0);
        String title = ResManager.loadKDString("维度范围对照表", "CentralizedFileServiceImpl_11", "epm-eb-business");
        // The title goes in row 0, column 0, which the dimension loop never uses.
        setCellStringValue(row.createCell(0), title);
        //设置列宽
        dimRangeSheet.setColumnWidth(0, title.getBytes().length * 256);

        //写备注
        setCellStringValue(getCell(getRow(dimRangeSheet, 1), 0), ResManager.loadKDString("(已过滤无权成员)", "CentralizedFileServiceImpl_12", "epm-eb-business"));
    }


    /**
     * description 给单元格加字体颜色和背景色
     *
     * @param excelBook
     * @param cell
     * @param fontColor
     * @param backgroundColor
     * @return void
     **/
    public void setCellTypeColor(XSSFWorkbook excelBook, Cell cell, Short fontColor, Short backgroundColor) {
        // A new style is created on every call and replaces the cell's whole style. Passing null
        // for a colour leaves that part at the workbook default.
        CellStyle cellStyle = excelBook.createCellStyle();
        if (fontColor != null) {
            //字体
            XSSFFont font = excelBook.createFont();
            //设置字体颜色
            font.setColor(fontColor);
            cellStyle.setFont(font);
        }

        // The fill colour only shows when the fill pattern is solid, so both are set together.
        if (backgroundColor != null) {
            //实心
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            //设置单元格背景色
            cellStyle.setFillForegroundColor(backgroundColor);
        }
        //给单元格设置全局样式
        cell.setCellStyle(cellStyle);
    }


    /**
     * description 获取所有的维度信息
     *
     * @param pageCache
     * @param modelId
     * @return java.util.Map<java.lang.String, kd.epm.eb.business.centralizedcontrol.entity.DimInfoEntity>
     **/
    public Map<String, DimInfoEntity> getAllDimInfo(IPageCache pageCache, long modelId) {

        // Results are cached per page as Base64-serialized data. Later calls in the same page
        // return the cached map without querying again or rechecking permissions.
        String allDimInfo = pageCache.get("dimInfo");
        if (allDimInfo != null) {
            return (Map<String, DimInfoEntity>) SerializationUtils.deSerializeFromBase64(allDimInfo);
        }
        //获取科目、实体及非系统维度
        List<String> dimNumbers = Arrays.asList("Entity", "Account");
        // The two filters are ANDed, so the query selects dimensions of this model that are either
        // Entity or Account, or are not system dimensions.
        QFilter qfNumbers = new QFilter("number", "in", dimNumbers);
        qfNumbers.or(new QFilter("issysdimension", "=", false));
        QFilter qfModel = new QFilter("model", "=", modelId);

        QFilter[] qFilters = {qfModel, qfNumbers};
        String selectFileds = "id,number,name,membermodel";
        //查询维度
        DynamicObjectCollection query = QueryServiceHelper.query("epm_dimension", selectFileds, qFilters, "dseq");
        if (query == null || query.isEmpty()) {
            // When no dimension matches, the method returns null and caches nothing.
            return null;
        }
        //以map组件所有的 维度信息，维度编码和行维度信息
        Map<String, DimInfoEntity> dimInfo = new LinkedHashMap<>(16);
        DimInfoEntity dim = null;
        for (DynamicObject object : query) {
            String number = object.getString("number");
            dim = new DimInfoEntity(object.getString("id"), number, object.getString("name"), object.getString("membermodel"));
            dimInfo.put(number, dim);
        }

        // Members are filtered by the current user's data permissions, so the cached result holds
        // this user's view.
        Long userId = UserUtils.getUserId();
        //查询每个维度对应的成员编码与成员名称
        for (Map.Entry<String, DimInfoEntity> entry : dimInfo.entrySet()) {
            //封装成员的数据
            Map<String, DimInfoEntity> dimMembers = new HashMap<>(16);
            DimInfoEntity dimEntity = entry.getValue();
            // Members go into a HashMap keyed by member code, so their order in the reference
            // sheet follows hashing, not the tree.
            dimEntity.setMembers(dimMembers);
            //获取到可选择成员树
            DimMembPermTreeNode permTree = DimMembPermUtil.getMembTreeNodeWithDataPerm(modelId, 0L, userId, dimEntity.getNumber());
            if (permTree != null) {
                List<DimMembPermTreeNode> children = permTree.getChildren();
                if (children.size() > 0) {
                    for (DimMembPermTreeNode child : children) {
                        prasePermTree(dimMembers, child);
                    }
                }
            }
        }
        //将数据放入缓存
        pageCache.put("dimInfo", SerializationUtils.serializeToBase64(dimInfo));
        return dimInfo;
    }


    /**
     * description 遍历可选择成员树
     *
     * @param dimMembers
     * @param child
     * @return void
     **/
    public void prasePermTree(Map<String, DimInfoEntity> dimMembers, DimMembPermTreeNode child) {
        // Walks the tree depth-first and records only leaf nodes. Intermediate members never
        // appear in the map, and a leaf code seen twice overwrites the earlier entry.
        List<DimMembPermTreeNode> children = child.getChildren();
        //向下遍历
        if (children.size() > 0) {
            for (DimMembPermTreeNode child1 : children) {
                //递归调用
                prasePermTree(dimMembers, child1);
            }
        } else {
            // The fourth argument, member model, is null for members; only dimensions carry it.
            dimMembers.put(child.getMembNumber(), new DimInfoEntity(child.getMembId().toString(), child.getMembNumber(), child.getMembName(), null));
        }
    }


    /**
     * description 解析excel的数据
     *
     * @param xssfWorkbook
     * @return java.util.List<kd.epm.eb.common.central.ContralVO>
     **/
    public List<ContralVO> parseXssfWorkBook(XSSFWorkbook xssfWorkbook) {
        // One entry per scheme. Several consecutive rows can belong to one scheme, which shares
        // its first row's code.
        List<ContralVO> saveData = new ArrayList<>(16);

        //拿到第一个sheet页面
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        //当前处理的方案
        ContralVO contralVO = null;
        // Reads up to and including getLastRowNum, which is the 0-based index of the last row.
        for (int i = ImportHeaderConstants.DATA_ROW_INDEX; i <= sheet.getLastRowNum(); i++) {          //从数据行开始
            Row row = getRow(sheet, i);
            if (isEmptyRow(row)) {
                continue;
            }
            // Returns a new VO when column 0 has a code, or else the previous VO so the row
            // continues that scheme. Rows before the first coded row get null and are skipped.
            contralVO = createContralVoBySheet(row, contralVO);
            if (contralVO != null) {
                setContralVoBySheet(row, contralVO);
                // A continuation row returns the same VO object, and this check stops it being
                // added once per row.
                if (!saveData.contains(contralVO)) {
                    saveData.add(contralVO);
                }
            }
        }
        return saveData;
    }


    /**
     * description 根据每行数据创建contralVO
     *
     * @param row
     * @param contralVO
     * @return kd.epm.eb.common.central.ContralVO
     **/
    public ContralVO createContralVoBySheet(Row row, ContralVO contralVO) {
        //行
        int rowNum = row.getRowNum();
        // Codes are written to a set and to a list. checkExcelData compares the two to find codes
        // used by more than one scheme.
        Set<String> numberSet = CentralizedImportContext.get().getNumberSet();
        List<String> numberList = CentralizedImportContext.get().getNumberList();
        Map<String, List<ContralCell>> entityFromCache = CentralizedImportContext.get().getEntityFromCache();
        long modelId = CentralizedImportContext.get().getModelId();

        //0列 拿到编码，如果有编码则创建新的contralVO，没有则还是使用上一个
        String number = getCellStringValue(getCell(row, 0));
        // A non-empty code starts a new scheme. Clearing entityFromCache makes this scheme's cell
        // list start empty, even if an earlier block used the same code.
        if (StringUtils.isNotEmpty(number)) {
            entityFromCache.clear();
            contralVO = new ContralVO();
            contralVO.setNumber(number);
            // 导入数据 放入entity贴源表中 无id数据
            contralVO.setId(0L);
            // 导入数据 默认不启用
            contralVO.setEnable(false);
            // modelId 从上下文中取出
            contralVO.setModelId(modelId);
            //放入到缓存中，校验编码重复
            numberSet.add(number);
            // The list keeps every occurrence, so a code entered twice appears twice here but once
            // in numberSet.
            numberList.add(number);
            //2列 归口管理科目
            String account = getCellStringValue(getCell(row, 2));
            //3列 归口管理名称
            String desc = getCellStringValue(getCell(row, 3));
            //4列 归口管理范围
            String dimensionNumber = getCellStringValue(getCell(row, 4));
            //封装名称
            contralVO.setDescription(new LocaleString());
            contralVO.getDescription().setLocaleValue(desc);

            // Account codes are comma-separated, and every one must exist in the model's account
            // member tree. Otherwise an error is recorded and the account list stays unset.
            if (StringUtils.isEmpty(account)) {
                String errorInfo = ResManager.loadKDString("科目编码为必填项，不能为空", "CentralizedFileServiceImpl_29", "epm-eb-business");
                //科目编码校验
                collectErrorInfos(errorInfo, rowNum);
            } else {
                //校验科目编码
                List<Member> accountMembers = queryMembersByNumbersAndModel(account, "epm_accountmembertree", modelId);
                if (CollectionUtils.isEmpty(accountMembers)) {
                    String errorInfo = ResManager.loadResFormat("科目编码在当前体系下不存在: %1", "CentralizedFileServiceImpl_31", "epm-eb-business", account);
                    collectErrorInfos(errorInfo, rowNum);
                } else {
                    //校验科目编码是否都存在
                    if (accountMembers.size() != account.split(",").length) {
                        List<String> different = getDifferent(account, accountMembers);
                        String errorInfo = ResManager.loadResFormat("科目编码在当前体系下不存在: %1", "CentralizedFileServiceImpl_31", "epm-eb-business", String.join(",", different));
                        collectErrorInfos(errorInfo, rowNum);
                    } else {
                        //存放归口管理科目集合
                        contralVO.setAccountMembers(accountMembers);
                    }
                }
            }

            // The control dimension is one code looked up in epm_dimension for this model. Later
            // rows skip member lookups when it was not found.
            if (StringUtils.isEmpty(dimensionNumber)) {
                String errorInfo = ResManager.loadKDString("归口管理范围为必填项，不能为空", "CentralizedFileServiceImpl_30", "epm-eb-business");
                collectErrorInfos(errorInfo, rowNum);
            } else {
                DynamicObject dimensionObj = queryMemberByNumberAndModel(dimensionNumber, modelId);
                if (dimensionObj == null) {
                    String errorInfo = ResManager.loadKDString("归口管理范围编码在当前体系下不存在", "CentralizedFileServiceImpl_32", "epm-eb-business");
                    collectErrorInfos(errorInfo, rowNum);
                } else {
                    // The system-dimension flag is stored in the context because
                    // setContralVoBySheet uses it to choose the member table. It is updated only
                    // when the dimension is found.
                    Dimension dimension = new Dimension(Long.valueOf(dimensionObj.getLong("id")), dimensionObj.getString("name"), dimensionObj.getString("number"));
                    //是否是系统维度
                    CentralizedImportContext.get().setIssysdimension(dimensionObj.getBoolean("issysdimension"));
                    //归口管理范围
                    contralVO.setControlDimension(dimension);
                }
            }
        }
        // Returned even when errors were recorded, so parsing continues and reports the remaining
        // rows.
        return contralVO;
    }


    /**
     * description 根据行数据给contralVO数据赋值
     *
     * @param row
     * @param contralVO
     * @return void
     **/
    public void setContralVoBySheet(Row row, ContralVO contralVO) {
        // Every data row, coded or continuation, adds one ContralCell to the current scheme built
        // from columns 7, 9 and 11.
        int rowNum = row.getRowNum();
        Map<String, List<ContralCell>> entityFromCache = CentralizedImportContext.get().getEntityFromCache();
        // 判断是否为系统维度
        boolean issysdimension = CentralizedImportContext.get().isIssysdimension();
        long modelId = CentralizedImportContext.get().getModelId();
        ContralCell cell = new ContralCell();
        //8列 归口组织范围
        String targetEntityStr = getCellStringValue(getCell(row, 7));
        //10列 管控范围
        String sourceRangeStr = getCellStringValue(getCell(row, 9));

        // A missing code is an error in any case. Lookups run only when the scheme's control
        // dimension resolved, because a failed dimension was already reported on the scheme's
        // first row.
        if (StringUtils.isEmpty(targetEntityStr)) {
            String errorInfo = ResManager.loadKDString("归口组织编码为必填项，不能为空", "CentralizedFileServiceImpl_33", "epm-eb-business");
            collectErrorInfos(errorInfo, rowNum);
        } else if (contralVO.getControlDimension() != null) {
            //查询归口组织编码
            List<Member> targetEntityMembers = queryMembersByNumbersAndModel(targetEntityStr, "epm_entitymembertree", modelId);
            // Exactly one target entity code is allowed. A list such as "E1,E2" is reported as not
            // found even when both codes exist.
            if (CollectionUtils.isEmpty(targetEntityMembers) || targetEntityStr.split(",").length != 1) {
                //没有查到
                String errorInfo = ResManager.loadKDString("归口组织编码在当前体系下不存在", "CentralizedFileServiceImpl_35", "epm-eb-business");
                collectErrorInfos(errorInfo, rowNum);
            } else {
                // 判断当前成员是非末级成员则打印错误日志
                List<String> noLeafNumbers = getNoLeafNumbers(targetEntityMembers);
                // The target entity must be a leaf member; any non-leaf match rejects the row.
                if (noLeafNumbers.size() > 0) {
                    String errorInfo = ResManager.loadKDString("归口组织编码必须是明细成员", "CentralizedFileServiceImpl_28", "epm-eb-business");
                    collectErrorInfos(errorInfo, rowNum);
                } else {
                    //管控范围归口组织id
                    cell.setTargetEntity(targetEntityMembers.get(0).getId());
                }
            }
        }

        // Control range members come from the entity tree when the control dimension is a system
        // dimension, and from the user-defined member tree otherwise.
        if (StringUtils.isEmpty(sourceRangeStr)) {
            String errorInfo = ResManager.loadKDString("管控范围编码为必填项，不能为空", "CentralizedFileServiceImpl_34", "epm-eb-business");
            collectErrorInfos(errorInfo, rowNum);
        } else if (contralVO.getControlDimension() != null) {
            //查询管控范围成员
            List<Member> members = queryMembersByNumbersAndModel(sourceRangeStr, issysdimension ? "epm_entitymembertree" : "epm_userdefinedmembertree", modelId);
            //没查到
            if (CollectionUtils.isEmpty(members)) {
                String errorInfo = ResManager.loadResFormat("管控范围编码在当前归口管理范围下不存在 :%1", "CentralizedFileServiceImpl_36", "epm-eb-business", sourceRangeStr);
                collectErrorInfos(errorInfo, rowNum);
            } else {
                //校验管控范围是都都存在
                if (members.size() != sourceRangeStr.split(",").length) {
                    List<String> different = getDifferent(sourceRangeStr, members);
                    String errorInfo = ResManager.loadResFormat("管控范围编码在当前归口管理范围下不存在: %1", "CentralizedFileServiceImpl_36", "epm-eb-business", String.join(",", different));
                    collectErrorInfos(errorInfo, rowNum);
                } else {
                    cell.setMembers(members);
                }
            }
        }

        // Organization range is checked only for non-system dimensions. A blank or missing cell
        // records an error.
        if (!issysdimension) {
            //12列 组织范围
            String orgRangeStr = getCellStringValue(getCell(row, 11));
            // Organization codes are looked up in the entity member tree of the model and must all
            // exist.
            if (StringUtils.isNotEmpty(orgRangeStr) && contralVO.getControlDimension() != null) {
                //查询成员id
                List<Member> orgMembers = queryMembersByNumbersAndModel(orgRangeStr, "epm_entitymembertree", modelId);
                //没查到
                if (CollectionUtils.isEmpty(orgMembers)) {
                    String errorInfo = ResManager.loadResFormat(
                            "组织范围编码在当前体系下不存在 :%1",
                            "CentralizedFileServiceImpl_37", "epm-eb-business", orgRangeStr);
                    collectErrorInfos(errorInfo, rowNum);
                } else {
                    //校验组织范围是否都存在
                    if (orgMembers.size() != orgRangeStr.split(",").length) {
                        List<String> different = getDifferent(orgRangeStr, orgMembers);
                        String errorInfo = ResManager.loadResFormat("组织范围编码在当前体系下不存在: %1", "CentralizedFileServiceImpl_37", "epm-eb-business", String.join(",", different));
                        collectErrorInfos(errorInfo, rowNum);
                    } else {
                        //组织范围
                        cell.setOrgMembers(orgMembers);
                    }
                }
            } else {
                // This branch also runs when the cell has codes but the control dimension failed
                // to resolve, so that row gets this message as well.
                String errorInfo = ResManager.loadKDString("归口管理范围为自定义维度时，组织范围不允许为空。", "CentralizedFileServiceImpl_57", "epm-eb-business");
                collectErrorInfos(errorInfo, rowNum);
            }
        }
        // 对同一个对象需要单独存储
        List<ContralCell> cells = entityFromCache.computeIfAbsent(contralVO.getNumber(), k -> new ArrayList<>(16));
        cells.add(cell);
        contralVO.setCells(cells);
    }


    /**
     * description 获取excel字段的补集
     *
     * @param excelFieldStr
     * @param dimentionMembers
     * @return java.util.List<java.lang.String>
     **/
    private List<String> getDifferent(String excelFieldStr, List<Member> dimentionMembers) {
        // Returns the Excel codes that have no matching member. Example: "A,B,C" with members A
        // and C gives ["B"]. removeAll drops every occurrence of each matched code.
        List<String> strings = new ArrayList<>(Arrays.asList(excelFieldStr.split(",")));
        List<String> numbers = new ArrayList<>(dimentionMembers.size());
        for (Member member : dimentionMembers) {
            numbers.add(member.getNumber());
        }
        strings.removeAll(numbers);
        return strings;
    }


    /**
     * @param members
     * @return List<String>
     * @Description: 返回非末级成员的编码，全部为末级时返回空集合
     */
    private List<String> getNoLeafNumbers(List<Member> members) {
        // An empty result means every member is a leaf.
        List<String> noLeafs = new ArrayList<>(16);
        for (Member member : members) {
            if (member.isLeaf()) {
                continue;
            }
            noLeafs.add(member.getNumber());
        }
        return noLeafs;
    }

    /**
     * description 根据编码和模型查询一行数据
     *
     * @param numbersStr
     * @param modelId
     * @return kd.bos.dataentity.entity.DynamicObject
     **/
    public DynamicObject queryMemberByNumberAndModel(String numbersStr, Long modelId) {
        // Matches a single dimension by exact code within the model. queryOne gives null when
        // nothing matches.
        QFilter qf = new QFilter("number", "=", numbersStr);
        qf.and("model", "=", modelId);
        return QueryServiceHelper.queryOne("epm_dimension", "id, name, number, issysdimension", qf.toArray());
    }

    /**
     * description 根据编码和模型查询数据
     *
     * @param numbersStr
     * @param tableName
     * @param modelId
     * @return java.util.List<kd.epm.eb.common.model.Member>
     **/
    public List<Member> queryMembersByNumbersAndModel(String numbersStr, String tableName, Long modelId) {
        // Returns an empty list, never null, when no code matches.
        List<Member> members = new ArrayList<>(16);
        // Codes are split on commas and not trimmed, so in "A, B" the code " B" is looked up with
        // its leading space.
        String[] split = numbersStr.split(",");
        QFilter qFilter = new QFilter("number", "in", split);
        qFilter.and("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query(tableName,
                "id, name, number, isLeaf", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                Member member = new Member(dynamicObject.getLong("id"));
                member.setName(dynamicObject.getString("name"));
                member.setNumber(dynamicObject.getString("number"));
                member.setLeaf(dynamicObject.getBoolean("isLeaf"));
                members.add(member);
            }
        }
        return members;
    }


    /**
     * description 判断表头的顺序是否正确，不正确时抛出异常
     *
     * @param xssfWorkbook
     * @return void
     **/
    public void checkExcel(XSSFWorkbook xssfWorkbook) throws Exception {
        // The header is the row just above the first data row. Each cell up to the row's last cell
        // must equal the template header at the same position.
        XSSFRow row = xssfWorkbook.getSheetAt(0).getRow(ImportHeaderConstants.DATA_ROW_INDEX - 1);
        // An exception here, such as a missing header row or a non-text header cell, reaches
        // importData's generic handler and shows the same "download the correct template" tip.
        short lastCellNum = row.getLastCellNum();
        List<String> header = getHeaderList();
        for (int i = 0; i < lastCellNum; i++) {
            String stringCellValue = getCell(row, i).getStringCellValue();
            if (!header.get(i).equals(stringCellValue)) {
                throw new Exception(ResManager.loadKDString("请下载正确模板。", "CentralizedFileServiceImpl_38", "epm-eb-business"));
            }
        }
    }


    /**
     * description 批量校验excel的数据
     *
     * @param saveData
     * @return void
     **/
    public void checkExcelData(List<ContralVO> saveData) {
        // Runs after parsing, so any row-level errors already sit in errorInfoMap. This method
        // adds its own checks and then throws once if the map holds any entry.
        Set<String> numberSet = CentralizedImportContext.get().getNumberSet();
        List<String> numberList = CentralizedImportContext.get().getNumberList();
        Map<Integer, String> errorInfoMap = CentralizedImportContext.get().getErrorInfoMap();
        if (CollectionUtils.isEmpty(saveData)) {
            // An empty import is reported against the first data row.
            collectErrorInfos(ResManager.loadKDString("excel文件中归口方案数据为空。","CetralizedFileServiceBase_17", "epm-eb-business"), ImportHeaderConstants.DATA_ROW_INDEX);
        }
        //判断编码是否重复
        List<String> repeatNumberList = new ArrayList<>(16);
        for (String number : numberSet) {
            // A code whose first index is before its last index occurs more than once. For
            // example, list [A,B,A] flags A.
            if (numberList.indexOf(number) < numberList.lastIndexOf(number)) {
                repeatNumberList.add(number);
            }
        }
        if (repeatNumberList.size() > 0) {
            String numberStr = String.join(",", repeatNumberList);
            // Duplicate codes are not tied to one row, so the message is keyed to the header row.
            collectErrorInfos(ResManager.loadResFormat("excel文件中存在相同编码 :%1", "CentralizedFileServiceImpl_42", "epm-eb-business", numberStr), ImportHeaderConstants.DATA_ROW_INDEX - 1);
        }

        Set<String> sysNumbers = null;
        // Tracks the sheet row where each scheme starts. It assumes each scheme fills as many
        // consecutive rows as it has cells.
        int index = ImportHeaderConstants.DATA_ROW_INDEX;
        for (int i = 0, size = saveData.size(); i < size; i++) {
            ContralVO contralVO = saveData.get(i);
            String number = contralVO.getNumber();
            String tips = NumberCheckUtils.checkNumberRule(number);
            if (StringUtils.isNotEmpty(tips)) {
                collectErrorInfos(tips, index);
            } else {
                if (number.length() > 50) {
                    collectErrorInfos(ResManager.loadKDString("编码长度不能大于50", "CentralizedFileServiceImpl_39",
                            "epm-eb-business"), index);
                } else {

                    // Existing codes are loaded once, and only when some scheme passes the rule
                    // and length checks. The first such scheme's model id is used for the whole
                    // import.
                    if (sysNumbers == null) {
                        sysNumbers = getAllSysNumbers(contralVO.getModelId());
                    }

                    if (sysNumbers.contains(number)) {
                        collectErrorInfos(ResManager.loadKDString("编码在数据库中已存在, 请重新编辑", "CentralizedFileServiceImpl_45", "epm-eb-business"), index);
                    }
                }
            }
            //行号加上该方案所占的行数
            index += contralVO.getCells().size();
        }

        if (errorInfoMap.size() > 0) {
            throw new KDBizException(ResManager.loadKDString("引入错误, 请查看错误日志",
                    "CentralizedFileServiceImpl_9", "epm-eb-common"));
        }
    }


    /**
     * description 保存导入的数据
     *
     * @param saveData
     * @return void
     **/
    public void saveImportData(List<ContralVO> saveData) {
        // Joins the current transaction or starts one, and the handle is closed by
        // try-with-resources.
        try (final TXHandle h = TX.required("eb_centralized_template_save")) {
            try {
                centralizedService.saveImportContral(saveData);
            } catch (Throwable e) {
                // On any failure the transaction rolls back. The error is then keyed to the header
                // row and rethrown as KDBizException so importData produces the error workbook.
                h.markRollback();
                log.error(e);
                collectErrorInfos(ResManager.loadKDString("数据库保存数据发生异常 ", "CentralizedFileServiceImpl_47", "epm-eb-business"), ImportHeaderConstants.DATA_ROW_INDEX - 1);
                throw new KDBizException(ResManager.loadKDString("引入错误, 请查看错误日志",
                        "CentralizedFileServiceImpl_9", "epm-eb-common"));
            }
        }
    }


    /**
     * description 收集错误信息
     *
     * @param errorInfo 错误信息，rowIndex 行号
     **/
    public void collectErrorInfos(String errorInfo, Integer rowIndex) {
        // Errors are keyed by 0-based sheet row index. Messages for the same row are joined with
        // ";", so "A" then "B" on one row gives "A;B".
        ContextParams contextParams = CentralizedImportContext.get();
        //（行，错误信息）
        Map<Integer, String> errorInfoMap = contextParams.getErrorInfoMap();
        if (errorInfoMap.containsKey(rowIndex)) {
            //将同一行的错误信息追加
            String s = errorInfoMap.get(rowIndex);
            errorInfoMap.put(rowIndex, s + ";" + errorInfo);
        } else {
            errorInfoMap.put(rowIndex, errorInfo);
        }
    }


    /**
     * description 下载错误日志
     *
     * @param view
     * @return void
     **/
    public void downloadErrorInfos(XSSFWorkbook workbook, IFormView view) {
        // insertColumn must run before writeErrorInfo. It frees column 0 by shifting data right,
        // and the error texts then go into that column.
        try {
            XSSFSheet sheet = workbook.getSheetAt(0);
            insertColumn(sheet, workbook);
            writeErrorInfo(sheet, workbook);
            downLoad(workbook, ResManager.loadKDString("归口管理范围引入错误日志", "CentralizedFileServiceImpl_49", "epm-eb-business"), view);
        } catch (Exception exp) {
            log.error(exp);
            view.showTipNotification(ResManager.loadKDString("下载错误日志发生异常, 请联系管理员。", "CentralizedFileServiceImpl_10", "epm-eb-business"));
        }
    }


    /**
     * description 插入列和错误提示语
     *
     * @param sheet
     * @param xssfWorkbook
     * @return void
     **/
    public void insertColumn(XSSFSheet sheet, XSSFWorkbook xssfWorkbook) {
        Map<Integer, String> errorInfoMap = CentralizedImportContext.get().getErrorInfoMap();
        if (sheet == null) {
            return;
        }
        //获取表头行
        XSSFRow row = getRow(sheet, ImportHeaderConstants.DATA_ROW_INDEX - 1);
        // The header's width sets how many columns move; cells right of that width in other rows
        // stay where they are.
        int columnNum = row.getLastCellNum();
        int lastRowNum = sheet.getLastRowNum();
        for (int i = 0; i <= lastRowNum; i++) {
            // Moving right to left copies each value into the next column before that column's own
            // value is overwritten. Going left to right would repeat column 0 across the row.
            for (int j = columnNum - 1; j >= 0; j--) {
                XSSFRow row1 = getRow(sheet, i);
                //第一个单元格
                Cell preCell = getCell(row1, j);
                //第二个单元格
                Cell nextCell = getCell(row1, j + 1);
                //把第一个单元格的值放入第二个单元格
                String cellValue = getCellStringValue(preCell);
                setCellStringValue(nextCell, cellValue);
                // Style is copied with the value so the shifted data looks unchanged.
                nextCell.setCellStyle(preCell.getCellStyle());

                //表头就把注释也复制过去
                if (i == ImportHeaderConstants.DATA_ROW_INDEX - 1) {
                    // Only header cells carry comments, so they are copied only on the header row.
                    nextCell.setCellComment(preCell.getCellComment());
                }

                //第一列清空单元格的数据
                if (j == 0) {
                    // After the shift, column 0 is emptied to hold error text.
                    setCellStringValue(preCell, "");
                }
            }
        }
        //插入一列后的工作，加“错误说明”列提示语
        XSSFRow row1 = getRow(sheet, ImportHeaderConstants.DATA_ROW_INDEX - 1);

        // 表头行已有错误信息时提示语写在上一行
        if (errorInfoMap != null && errorInfoMap.size() > 0 && errorInfoMap.get(ImportHeaderConstants.DATA_ROW_INDEX - 1) != null) {
            // The header row's column 0 may receive an error from writeErrorInfo, for example
            // duplicate codes or a save failure. In that case the "error details" label moves one
            // row up so it is not overwritten.
            row1 = getRow(sheet, ImportHeaderConstants.DATA_ROW_INDEX - 2);
        }
        Cell cell = getCell(row1, 0);
        //设置字体颜色
        setCellTypeColor(xssfWorkbook, cell, IndexedColors.RED.getIndex(), null);
        String cellValue = ResManager.loadKDString("错误详情如下", "CentralizedFileServiceImpl_50", "epm-eb-business");
        setCellStringValue(cell, cellValue);
        //设置列宽
        sheet.setColumnWidth(0, cellValue.getBytes().length * 5 * 256);
    }


    /**
     * description 写入错误信息
     *
     * @param sheet
     * @param xssfWorkbook
     * @return void
     **/
    public void writeErrorInfo(XSSFSheet sheet, XSSFWorkbook xssfWorkbook) {
        ContextParams contextParams = CentralizedImportContext.get();
        Map<Integer, String> error = contextParams.getErrorInfoMap();
        // Each error goes in column 0 of its row. Writing it replaces only the blank cell that
        // insertColumn left there.
        for (Map.Entry<Integer, String> entry : error.entrySet()) {
            Integer key = entry.getKey();
            String errorInfo = entry.getValue();
            Cell cell = getCell(getRow(sheet, key), 0);
            //设置字体颜色
            setCellTypeColor(xssfWorkbook, cell, IndexedColors.RED.getIndex(), null);
            setCellStringValue(cell, errorInfo);
        }
    }

    /**
     * description 获取行
     *
     * @param sheet
     * @param rowIndex
     * @return org.apache.poi.xssf.usermodel.XSSFRow
     **/
    public XSSFRow getRow(XSSFSheet sheet, int rowIndex) {
        // Get-or-create, so callers never get null. Reading a missing row therefore adds an empty
        // row to the sheet.
        XSSFRow row = sheet.getRow(rowIndex);
        if (row != null) {
            return row;
        } else {
            return sheet.createRow(rowIndex);
        }
    }

    /**
     * description 获取单元格
     *
     * @param row
     * @param columeIndex
     * @return org.apache.poi.ss.usermodel.Cell
     **/
    public Cell getCell(Row row, int columeIndex) {
        // Like getRow, this creates the cell when it is absent, so looking at a column adds an
        // empty cell to the row.
        Cell cell = row.getCell(columeIndex);
        if (cell != null) {
            return cell;
        } else {
            return row.createCell(columeIndex);
        }
    }


    //判断一行是否为空行列
    public boolean isEmptyRow(Row row) {
        // Only the template's header columns are checked, so a row whose only values lie beyond
        // them counts as empty. A null row is empty as well.
        int size = getHeaderList().size();
        List<Integer> noEmptyIndex = new ArrayList<>(size);
        if (row == null) {
            return true;
        }
        for (int i = 0; i < size; i++) {
            // Cells that are neither text nor number give "" here, so a row holding only such
            // cells counts as empty.
            String stringCellValue = getCellStringValue(row.getCell(i));
            if (StringUtils.isNotEmpty(stringCellValue)) {
                noEmptyIndex.add(i);
            }
        }
        return noEmptyIndex.size() == 0;
    }


    /**
     * description 给单元格赋值
     *
     * @param cell
     * @param value
     * @return void
     **/
    public void setCellStringValue(Cell cell, String value) {
        // The type is forced to STRING first, so a number written this way is stored as text.
        cell.setCellType(CellType.STRING);
        cell.setCellValue(value);
    }

    /**
     * description 获取单元格的值
     *
     * @param cell
     * @return java.lang.String
     **/
    public String getCellStringValue(Cell cell) {
        if (cell == null) {
            return "";
        }

        if(CellType.STRING.equals(cell.getCellType())){
            // Text is trimmed, so a cell of spaces reads as empty.
            return cell.getStringCellValue().trim();
        }

        if(CellType.NUMERIC.equals(cell.getCellType())){
            // Numbers become text the way Excel displays them, so a code typed as 1001 reads
            // "1001", not "1001.0".
            return NumberToTextConverter.toText(cell.getNumericCellValue()).trim();
        }

        //其余类型的值返回空字符串
        return "";
    }


    /**
     * description 获取该字符串数组中的name或id拼接字符串
     *
     * @param arrays
     * @param prop
     * @return java.lang.String
     **/
    public String arrayToString(String[] arrays, String prop) {
        // Each non-empty element is parsed as a JSON object and one property is read. For example,
        // elements {"id":"1"} and {"id":"2"} with prop "id" give "1,2".
        List<String> array = new ArrayList<>(16);
        for (String s : arrays) {
            if(!StringUtils.isEmpty(s)){
                String string = JSONObject.parseObject(s).getString(prop);
                array.add(string);
            }
        }
        return String.join(",", array);
    }


    /**
     * description 解析文件
     *
     * @param pageCache
     * @return java.util.List<java.io.InputStream>
     **/
    public List<InputStream> getImportStreamFromCache(final IPageCache pageCache) {
        // The page cache holds a JSON list of temp-file URLs. Each URL's query string names the
        // cache config key and file id needed to fetch the upload.
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fileUrl = pageCache.get("file_url");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (fileUrl != null) {
            List<String> urls = (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
            try {
                for (String url : urls) {
                    // Query parameters are split on "&" and then "=". For example,
                    // "configKey=k&id=7" gives configKey=k and id=7.
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请联系管理员。", "CentralizedFileServiceImpl_4", "epm-eb-business"));
            }
        }
        // Exactly one file must be supplied: none and more than one are both rejected after all
        // streams are opened.
        if (inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。",
                    "CentralizedFileServiceImpl_3", "epm-eb-business"));
        }
        if (inputStreams.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("只能上传一个文件。",
                    "CentralizedFileServiceImpl_2", "epm-eb-business"));
        }
        return inputStreams;
    }


    /**
     * description 根据文件流获取对应的文件workBook
     *
     * @param inputStreams
     * @return java.util.List<org.apache.poi.xssf.usermodel.XSSFWorkbook>
     **/
    public List<XSSFWorkbook> getXssFWorkBook(List<InputStream> inputStreams) {
        // Any failure to read a stream as .xlsx, for example an old .xls file, is reported as a
        // wrong file format.
        List<XSSFWorkbook> xssfWorkbooks = new ArrayList<>(16);
        try {
            for (InputStream importStream : inputStreams) {
                //读取excel文件
                XSSFWorkbook xssFWorkbook = new XSSFWorkbook(importStream);
                xssfWorkbooks.add(xssFWorkbook);
            }
            return xssfWorkbooks;
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确。",
                    "CentralizedFileServiceImpl_1", "epm-eb-business"));
        }
    }


    /**
     * description 下载excel
     *
     * @param excelBook
     * @param fileName
     * @param view
     * @return void
     **/
    public void downLoad(XSSFWorkbook excelBook, String fileName, IFormView view) throws Exception {
        // The workbook is written to memory and then stored in the shared temp file cache. The
        // client receives a "download" action with the URL the cache returns.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            //写到输出流
            outStream = new ByteArrayOutputStream();
            excelBook.write(outStream);
            outStream.flush();
            //输入流
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            //获取到下载链接地址
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
            view.getService(IClientViewProxy.class).addAction("download", url);
        } finally {
            // Each stream is closed on its own so a failure on one still lets the other close;
            // close errors are only logged.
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


    /**
     * description 获取模板的表头
     *
     * @return java.util.List<java.lang.String>
     **/
    protected List<String> getHeaderList() {
        //判断是不是bgmd模式引入
        if (CentralizedImportContext.get().isBgmd()) {
            // The bgmd flag picks the template. The chosen list is the expected header for
            // checkExcel and sets the column span that isEmptyRow checks.
            return ImportHeaderConstants.BGMD_IMPORT_HEADER;
        } else {
            return ImportHeaderConstants.IMPORT_HEADER;
        }
    }

    /**
     * 获取当前模型下所有的管控编码
     * @param modelid
     * @return
     */
    protected Set<String> getAllSysNumbers(long modelid){
        // Collects the codes of all schemes already stored for the model, so imported codes can be
        // rejected as duplicates of saved data.
        QFilter qFilter = new QFilter("model","=",modelid);

        // Loaded through the business data cache and keyed by id. Only each record's number is
        // kept, as a set.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("eb_centralized_entity", "id,number", qFilter.toArray());

        return  map.values().stream().map(m -> m.getString("number")).collect(Collectors.toSet());
    }

}
