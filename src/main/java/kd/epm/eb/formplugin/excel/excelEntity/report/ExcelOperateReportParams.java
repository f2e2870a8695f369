/*
 * Plain mutable holders for the arguments of sheet operations, with no logic of their own.
 * ExcelRowCols groups row and column index lists with a style-copy flag and a width, and
 * ExcelSetCellStyle groups eight boxed values for one styling step. Every field is a wrapper type,
 * so a value that was never set reads as null rather than 0 or false, and callers must check for
 * null before unboxing.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.List;

/**
 * The parameters of the sheet operations recorded for the Excel add-in.
 */
public class ExcelOperateReportParams {

    /** Rows and columns to insert, delete, size or show. */
    public static class ExcelRowCols {

        /**
         * The setters store the caller's list itself, not a copy, so later changes to that list
         * show through the getters. No order, range or duplicate check is made on the indexes.
         */
        private List<Integer> rowindexs;
        private List<Integer> colindexs;
        /**
         * Boolean rather than boolean, so null stays distinct from false.
         */
        private Boolean copyStyle;
        private Integer width;

        public List<Integer> getRowindexs() {
            return rowindexs;
        }

        public void setRowindexs(List<Integer> rowindexs) {
            this.rowindexs = rowindexs;
        }

        public List<Integer> getColindexs() {
            return colindexs;
        }

        public void setColindexs(List<Integer> colindexs) {
            this.colindexs = colindexs;
        }

        public Boolean getCopyStyle() {
            return copyStyle;
        }

        public void setCopyStyle(Boolean copyStyle) {
            this.copyStyle = copyStyle;
        }

        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }
    }

    /** A cell range and what to do on it. */
    public static class ExcelSetCellStyle {

        /**
         * None of these fields is checked against the others, and any of them may be null.
         */
        private Integer r;
        private Integer c;
        private Integer rc;
        private Integer cc;
        private Integer index;
        private Integer count;
        /**
         * A null isrow is a third state beside true and false, and code that reads it must decide
         * how to treat it.
         */
        private Boolean isrow;
        private Integer styleIndex;

        public Integer getR() {
            return r;
        }

        public void setR(Integer r) {
            this.r = r;
        }

        public Integer getC() {
            return c;
        }

        public void setC(Integer c) {
            this.c = c;
        }

        public Integer getRc() {
            return rc;
        }

        public void setRc(Integer rc) {
            this.rc = rc;
        }

        public Integer getCc() {
            return cc;
        }

        public void setCc(Integer cc) {
            this.cc = cc;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public Boolean getIsrow() {
            return isrow;
        }

        public void setIsrow(Boolean isrow) {
            this.isrow = isrow;
        }

        public Integer getStyleIndex() {
            return styleIndex;
        }

        public void setStyleIndex(Integer styleIndex) {
            this.styleIndex = styleIndex;
        }
    }
}
