/*
 * Builds the import template layout for the business entity entries of an application form from an
 * entry template configuration. getColumns picks the columns a user fills in: they must be finally
 * visible, and number or calculated columns with a formula are dropped. getTemplateData turns
 * those columns, in order, into a header map keyed by position, marking mandatory ones. An empty
 * column list raises a business exception before any header is built.
 */
package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

/**
 * 功能描述： 申请单-业务主体导入导出设置辅助类
 *
 */
public class BizEntityImAndExpUtil {

    private static final BizEntityImAndExpUtil instance = new BizEntityImAndExpUtil();

    public static BizEntityImAndExpUtil getInstance() {
        return instance;
    }

    /**
     * 设置导入数据模板表头列
     */
    public ImportEntity getTemplateData(EntryTemplateConfig config){
        // The template name is the configuration's name formatted into a localized resource
        // string.
        ImportEntity importData = new ImportEntity();

        importData.setTemplateName(ResManager.loadResFormat("%1-关联信息", "BizEntityImAndExpUtil_4", "epm-eb-business",  config.getName()));
        importData.setSheetTitle("Kingdee");
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "BizEntityImAndExpUtil_0", "epm-eb-business"));
        Map<String, Header> sheetHeaderMap = importData.getSheetHeaderMap();
        List<BaseColumn> columns = getColumns(config);
        for(int i=0;i<columns.size();i++){
            BaseColumn baseColumn = columns.get(i);
            //解决标题问题,中文名称
            String columnName = baseColumn.getTitle();
            String tips = ResManager.loadKDString("非必填项", "BizEntityImAndExpUtil_1", "epm-eb-business");
            //根据需求设置固定前缀，如*name;
            if(baseColumn.getIsmustinput()){
                columnName = "*"+columnName;
                tips = ResManager.loadKDString("必填项", "BizEntityImAndExpUtil_2", "epm-eb-business");
            }
            // Headers are keyed by column position as a string, "0", "1" and so on, so the map
            // order follows the filtered column list; a mandatory column titled Amount becomes
            // "*Amount" with the required-field tip.
            sheetHeaderMap.put(String.valueOf(i), new Header(columnName,tips));
        }

        return importData;
    }

    public List<BaseColumn> getColumns(EntryTemplateConfig config){
        List<BaseColumn> entryColumns = config.getEntryColumns();

        // Only finally visible columns pass; a number or calculated column passes only while its
        // formula is empty, because a value it computes from a formula is not imported.
        List<BaseColumn> columns = entryColumns.stream().filter(c -> {
            if (c.isFinalVisible()) { // 最终显示的
                // 数值型字段
                if (c instanceof NumberColumn) {
                    if (StringUtils.isNotEmpty(((NumberColumn) c).getFormula())) {
                        return false;
                    }
                } else if (c instanceof CalculateColumn) {
                    if (StringUtils.isNotEmpty(((CalculateColumn) c).getFormula())) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        // This check means getTemplateData never builds a template with no header columns.
        if(columns.size()==0){
            throw new KDBizException(ResManager.loadKDString("未找到可下载模板，请检查模板列配置信息。", "BizEntityImAndExpUtil_3", "epm-eb-business"));
        }

        return columns;
    }
}
