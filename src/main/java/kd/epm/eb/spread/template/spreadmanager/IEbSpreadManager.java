package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The state of a report on the server: its book of sheets, the member each row and column stands
 * for, the chosen page/view members, every member the report uses by dimension, and the process
 * (task or report scheme) it is opened for.
 */
public interface IEbSpreadManager extends Serializable {

    IEBook getEbook();

    void setEbook(IEBook ebook);

    /**
     * Takes the model, business model, data set and dimension views of the template, and the
     * members it names.
     */
    void buildReportManager(ITemplateModel templateModel);

    Model getModelobj();

    Long getModelid();

    IModelCacheHelper getModelCacheHelper();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    IMemberPermCache getMemberPerm();

    void setMemberPerm(IMemberPermCache memberPerm);

    Long getBusModelid();

    Long getDatasetid();

    Map<String, Long> getDimemsionViews();

    Map<String, PageViewDimMember> getPageViewDims();

    Map<String, Set<String>> getAlldimensionWithMembers();

    List<String> getRowpartitionDims();

    List<String> getColpartitionDims();

    List<List<CellDimMember>> getRowpartitionDimMems();

    List<List<CellDimMember>> getColpartitionDimMems();

    Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row);

    Map<String, CellDimMember> getColpartitionDimMemsByCol(int col);

    Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel);

    Map<IRowColDimensionEntry, Set<String>> getRowcolentryScopes();

    Map<String, Integer> getMetricDatatypeMap();

    Map<String, Set<String>> getFloatMembers();

    Map<String, String> getFormulaMap();

    Map<Integer, Boolean> getIndentParents();

    Map<Integer, List<ECell>> getIndentcells();

    List<MultiAreaManager> getMultiAreaManager();

    AreaInfo getAreaInfoByRowCol(int row, int col);

    /**
     * The separator of the "row&col" keys of cells to delete.
     */
    String getDeleteSepar();

    boolean isHasFloat();

    void setFloatOnRow(boolean floatOnRow);

    boolean isFloatOnRow();

    Integer getMetricRowIndex();

    void setMetricRowIndex(Integer metricRowIndex);

    Integer getMetricColIndex();

    void setMetricColIndex(Integer metricColIndex);

    Long getProcessId();

    void setProcessId(Long processId);

    String getProcessType();

    void setProcessType(String processType);

    Long getReportProcessId();

    void setReportProcessId(Long reportProcessId);

    boolean getIsPreview();

    void setIsPreview(boolean isPreview);

    boolean isNeedCheckPerm();

    void setNeedCheckPerm(boolean needCheckPerm);

    String getVarFlagStr();

    void setVarFlagStr(String varFlagStr);
}
