package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * The state of a difference analysis: its book, the member of each row and column, the column
 * dimension and the dimensions common to all, and the bounds of its value area.
 */
public interface IDiffAnalyzeSpreadManager extends Serializable {

    IEBook getEbook();

    Long getModelid();

    Long getDatasetid();

    Map<String, Long> getDimemsionViews();

    void setModelCacheHelper(IModelCacheHelper modelCacheHelper);

    void setMemberPerm(IMemberPermCache memberPerm);

    DiffAnalyzeScheme getDiffAnalyzeScheme();

    void setDiffAnalyzeScheme(DiffAnalyzeScheme diffAnalyzeScheme);

    Dimension getColDimension();

    void setColDimension(Dimension colDimension);

    List<Dimension> getCommonDimension();

    List<DiffCellDimMember> getRowCellDimMembers();

    List<DiffCellDimMember> getColCellDimMembers();

    /**
     * Lays out the columns again for the current column dimension.
     */
    void buildReportColPartition();

    int getValueRowStart();

    int getValueRowEnd();

    int getValueColStart();

    int getValueColEnd();
}
