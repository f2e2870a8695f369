/*
 * Holds the setting of one fixed-template area as a serializable bean, with the float ranges
 * inside it as nested FloatInfo objects. Lists start out empty, the area sheet starts as a new
 * ESheet and floatOnWhere starts at -1, so a fresh setting can be filled through its getters
 * without first calling the setters. The area is named by the first cell of its range, which
 * getAreaRangeStart splits off. Float ranges are stored in floatInfos and read through
 * getFloatInfos, which hides a null list.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The getters return the stored lists and map themselves, not copies, so a caller that changes
 * them changes this setting.
 */
public class MultiAreaSetting implements IMultiAreaSetting {

    /**
     * A fixed serial version, so settings written inside a serialized template model can be read
     * back by this class.
     */
    private static final long serialVersionUID = 1L;

    private String areaRange;
    private String startPosition;
    private List<String> rowdims = new ArrayList<>();
    private List<String> coldims = new ArrayList<>();
    /**
     * Starts as an empty ESheet so member cells can be written at once; setAreaSheet may still
     * store null, which FixTemplateModel checks before reading cells.
     */
    private ISheet areaSheet = new ESheet();
    private List<IViewPointDimensionEntry> areaViewpointmembentry = new ArrayList<>();
    private Map<String, List<PropertyObj>> dimPropertys = new HashMap<>();
    private List<FloatInfo> floatInfos = new ArrayList<>();
    /**
     * Starts at -1, the no-float value, so an area counts as fixed until a float direction is set.
     */
    private int floatOnWhere = -1;

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    @Override
    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    public String getAreaRangeStart() {
        // Splits on the colon and keeps the first part: "B3:F10" gives "B3". A range without a
        // colon, such as "B3", comes back whole, and a null range gives null.
        return areaRange == null ? null : areaRange.split(":")[0];
    }

    @Override
    public String getStartPosition() {
        return startPosition;
    }

    @Override
    public void setStartPosition(String startPosition) {
        this.startPosition = startPosition;
    }

    @Override
    public List<String> getRowdims() {
        return rowdims;
    }

    @Override
    public void setRowdims(List<String> rowdims) {
        this.rowdims = rowdims;
    }

    @Override
    public List<String> getColdims() {
        return coldims;
    }

    @Override
    public void setColdims(List<String> coldims) {
        this.coldims = coldims;
    }

    @Override
    public ISheet getAreaSheet() {
        return areaSheet;
    }

    @Override
    public void setAreaSheet(ISheet areaSheet) {
        this.areaSheet = areaSheet;
    }

    @Override
    public List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
        return areaViewpointmembentry;
    }

    @Override
    public void setAreaViewpointmembentry(List<IViewPointDimensionEntry> areaViewpointmembentry) {
        this.areaViewpointmembentry = areaViewpointmembentry;
    }

    @Override
    public Map<String, List<PropertyObj>> getDimPropertys() {
        return dimPropertys;
    }

    @Override
    public void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    /**
     * Never null: an area without float rows has an empty list.
     */
    @Override
    public List<FloatInfo> getFloatInfos() {
        // With a null list, each call returns a new empty list, so elements added to that list are
        // not kept; store them with setFloatInfos instead.
        return floatInfos == null ? new ArrayList<>() : floatInfos;
    }

    @Override
    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos;
    }

    @Override
    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    @Override
    public void setFloatOnWhere(int floatOnWhere) {
        this.floatOnWhere = floatOnWhere;
    }

    /**
     * One float range of an area: the partition of dimensions whose members users add, how the
     * members are taken (rangeType 0 from the scope, 1 free), whether top items are filtered, and
     * the columns locked in it.
     */
    public static class FloatInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private RowColPartition partition;
        /**
         * Defaults to 0, so a new float range takes its members from the scope.
         */
        private int rangeType;
        private boolean filterTopItems;
        /**
         * Starts empty, so a new float range locks no columns until a list is set.
         */
        private List<Integer> lockCols = new ArrayList<>();
        /**
         * The four offsets default to 0, the area's first row and first column, until set.
         */
        private int row_offset;
        private int rowEnd_offset;
        private int col_offset;
        private int colEnd_offset;

        public RowColPartition getPartition() {
            return partition;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }

        public int getRangeType() {
            return rangeType;
        }

        public void setRangeType(int rangeType) {
            this.rangeType = rangeType;
        }

        public boolean isFilterTopItems() {
            return filterTopItems;
        }

        public void setFilterTopItems(boolean filterTopItems) {
            this.filterTopItems = filterTopItems;
        }

        /**
         * The float range inside the area: first and last row, first and last column, each
         * counted from the area start.
         */
        public int getRow_offset() {
            return row_offset;
        }

        public void setRow_offset(int row_offset) {
            this.row_offset = row_offset;
        }

        public int getRowEnd_offset() {
            return rowEnd_offset;
        }

        public void setRowEnd_offset(int rowEnd_offset) {
            this.rowEnd_offset = rowEnd_offset;
        }

        public int getCol_offset() {
            return col_offset;
        }

        public void setCol_offset(int col_offset) {
            this.col_offset = col_offset;
        }

        public int getColEnd_offset() {
            return colEnd_offset;
        }

        public void setColEnd_offset(int colEnd_offset) {
            this.colEnd_offset = colEnd_offset;
        }

        public List<Integer> getLockCols() {
            return lockCols;
        }

        public void setLockCols(List<Integer> lockCols) {
            this.lockCols = lockCols;
        }
    }
}
