package kd.epm.eb.spread.template.spreadmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * The spread manager of a difference analysis. Sheet 0 has two header rows: row 0 the member of
 * the column dimension that each column stands for, row 1 the analysis column of the scheme
 * (user object "index", its place among the scheme's columns). Below them one row a row member,
 * its name in column 0 indented by its tree level. Each value column stands for one member of
 * the column dimension and one analysis column. The member lists are indexed by sheet row and
 * column; the header rows and column 0 hold null. The page dimensions (common dimensions) each
 * hold the member the values are read at.
 */
public class DiffAnalyzeSpreadManager implements IDiffAnalyzeSpreadManager {

    private static final long serialVersionUID = 1L;

    private static final int HEADER_ROWS = 2;

    private IEBook ebook = new EBook(new String[]{"Sheet1"});
    private Long modelid;
    private Long datasetid;
    private Map<String, Long> dimemsionViews = new HashMap<>();
    private transient IModelCacheHelper modelCacheHelper;
    private transient IMemberPermCache memberPerm;
    private DiffAnalyzeScheme diffAnalyzeScheme;
    private Dimension colDimension;
    private List<Dimension> commonDimension;
    private List<DiffCellDimMember> rowCellDimMembers = new ArrayList<>();
    private List<DiffCellDimMember> colCellDimMembers = new ArrayList<>();

    /**
     * Lays out the rows, one a row member in the given order, and the columns of the column
     * dimension's members.
     */
    public DiffAnalyzeSpreadManager(Long modelid, Long datasetid, DiffAnalyzeScheme diffAnalyzeScheme, Dimension colDimension,
            List<Dimension> commonDimension, List<DiffCellDimMember> rows) {
        this.modelid = modelid;
        this.datasetid = datasetid;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
        this.colDimension = colDimension;
        this.commonDimension = commonDimension;
        ISheet sheet = ebook.getSheet(0);
        sheet.setStyleCell(true);
        sheet.setValueAreaRowStart(HEADER_ROWS);
        sheet.setValueAreaColStart(1);
        while (rowCellDimMembers.size() < HEADER_ROWS) {
            rowCellDimMembers.add(null);
        }
        for (DiffCellDimMember row : rows) {
            StyleCell cell = (StyleCell) sheet.getECell(rowCellDimMembers.size(), 0);
            kd.epm.eb.common.cache.impl.Member member = getModelCacheHelper().getMember(row.getDimNumber(), row.getMemNumber());
            cell.setValue(member == null ? row.getMemNumber() : member.getName());
            cell.setTextIndent(row.getTi());
            rowCellDimMembers.add(row);
        }
        buildReportColPartition();
    }

    @Override
    public void buildReportColPartition() {
        ISheet sheet = ebook.getSheet(0);
        for (int col = sheet.getRealMaxCols() - 1; col > 0; col--) {
            sheet.delColumn(col);
        }
        colCellDimMembers = new ArrayList<>();
        colCellDimMembers.add(null);
        int columns = Math.max(diffAnalyzeScheme == null ? 0 : diffAnalyzeScheme.getAnalyzeColumns().size(), 1);
        for (Member member : colDimension.getMembers()) {
            for (int index = 0; index < columns; index++) {
                int col = colCellDimMembers.size();
                sheet.getECell(0, col).setValue(member.getName());
                ECell head = sheet.getECell(1, col);
                head.setUserObject("index", index);
                colCellDimMembers.add(new DiffCellDimMember(colDimension.getNumber(), member.getNumber(), member.isLeaf(), 0, 0));
            }
        }
    }

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    @Override
    public Long getModelid() {
        return modelid;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    private IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
        }
        return modelCacheHelper;
    }

    @Override
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    @Override
    public void setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
    }

    @Override
    public DiffAnalyzeScheme getDiffAnalyzeScheme() {
        return diffAnalyzeScheme;
    }

    @Override
    public void setDiffAnalyzeScheme(DiffAnalyzeScheme diffAnalyzeScheme) {
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    public Dimension getColDimension() {
        return colDimension;
    }

    @Override
    public void setColDimension(Dimension colDimension) {
        this.colDimension = colDimension;
    }

    @Override
    public List<Dimension> getCommonDimension() {
        return commonDimension;
    }

    @Override
    public List<DiffCellDimMember> getRowCellDimMembers() {
        return rowCellDimMembers;
    }

    @Override
    public List<DiffCellDimMember> getColCellDimMembers() {
        return colCellDimMembers;
    }

    @Override
    public int getValueRowStart() {
        return HEADER_ROWS;
    }

    @Override
    public int getValueRowEnd() {
        return rowCellDimMembers.size();
    }

    @Override
    public int getValueColStart() {
        return 1;
    }

    @Override
    public int getValueColEnd() {
        return colCellDimMembers.size();
    }
}
