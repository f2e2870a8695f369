/*
 * Collects style work for one spread manager: rows and columns to autofit, explicit row heights
 * and column widths, and enum cells. The add methods append to lists created with the object, so
 * repeated calls add up and keep duplicates. The getters return the live lists, which callers can
 * read or fill.
 */
package kd.epm.eb.spread.command.stylecontroller;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * spread 样式控制上下文
 */
public class SpreadStyleControlContext {
    private IEbSpreadManager ebSpreadManager;
    /**
     * Not set by the constructor, so it is null until setTemplateModel runs.
     */
    private ITemplateModel templateModel;

    private List<Integer> autofitrows = new ArrayList<>();
    private List<Integer> autofitcols = new ArrayList<>();
    private List<RowColsWidth> rowsheigths = new ArrayList<>();
    private List<RowColsWidth> colsWidths = new ArrayList<>();

    private List<ECell> enumCells= new ArrayList<>();


    public SpreadStyleControlContext(IEbSpreadManager ebSpreadManager){
        this.ebSpreadManager = ebSpreadManager;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public List<Integer> getAutofitrows() {
        return autofitrows;
    }

    /**
     * Appends rather than replaces. Passing null throws NullPointerException from addAll, and the
     * other add methods behave the same way.
     */
    public void addAutofitrows(List<Integer> autofitrows) {
        this.autofitrows.addAll(autofitrows);
    }

    public List<Integer> getAutofitcols() {
        return autofitcols;
    }


    public void addAutofitcols(List<Integer> autofitcols) {
        this.autofitcols.addAll(autofitcols);
    }

    public List<RowColsWidth> getRowsheigths() {
        return rowsheigths;
    }

    public void addRowsheigths(List<RowColsWidth> rowsheigths) {
        this.rowsheigths.addAll(rowsheigths);
    }

    public List<RowColsWidth> getColsWidths() {
        return colsWidths;
    }

    public void addColsWidths(List<RowColsWidth> colsWidths) {
        this.colsWidths.addAll(colsWidths);
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    /**
     * There is no add method for this list, so callers fill it through the returned reference.
     */
    public List<ECell> getEnumCells() {
        return enumCells;
    }

    /**
     * Groups row or column indexes that share one size value. It is used for both the row-height
     * list and the column-width list.
     */
    public static class RowColsWidth{
        private List<Integer> rowcols = new ArrayList<>();
        private int width;

        /**
         * Keeps the passed list itself, so later changes the caller makes to that list show here
         * too.
         */
        public RowColsWidth(List<Integer> rowcols, int width) {
            this.rowcols = rowcols;
            this.width = width;
        }

        /**
         * Wraps a single index in a new mutable list.
         */
        public RowColsWidth(Integer rowcol, int width) {
            this.rowcols = Lists.newArrayList(rowcol);
            this.width = width;
        }

        public List<Integer> getRowcols() {
            return rowcols;
        }

        public int getWidth() {
            return width;
        }
    }

}
