/*
 * Base plugin for the selected-members side of a member dialog. initialize attaches this plugin to
 * the "billlistap" and "viewmembers" lists for row click, double click, select-all and
 * clear-selection, to the "rightselect" list for remove and remove-all, and to the "entryentity"
 * grid for row selection, skipping any control the form lacks. Every event handler here is empty,
 * so subclasses decide what each event does; initData runs after new data is created and
 * ModelCacheContext is cleared on destroy.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.ModelCacheContext;

public abstract class AbstractSelectedF7 extends AbstractFormPlugin
        implements ListRowClickListener, F7SelectedListRemoveListener, SelectRowsEventListener {









    public static final Log log = LogFactory.getLog(AbstractSelectedF7.class);


    @Override
    public void initialize(){
        super.initialize();


        BillList billList = this.getControl("billlistap");
        if (billList != null) {
            // The same plugin instance listens on both lists, so one handler receives row events
            // from either list.
            billList.addListRowClickListener(this);
            billList.addListRowDoubleClickListener(this);
            // Select-all and clear-selection reach ListRowSelectAllEvent and ListRowClearAllEvent
            // through lambdas, so subclasses override those public methods to react.
            billList.addListRowSelectAllListeners(event -> this.ListRowSelectAllEvent(event));
            billList.addClearSelectionListener(event -> this.ListRowClearAllEvent(event));
        }

        BillList viewList = this.getControl("viewmembers");
        if (viewList != null) {
            viewList.addListRowClickListener(this);
            viewList.addListRowDoubleClickListener(this);
            viewList.addListRowSelectAllListeners(e -> this.ListRowSelectAllEvent(e));
            viewList.addClearSelectionListener(e -> this.ListRowClearAllEvent(e));
        }

        F7SelectedList selectedList = this.getControl("rightselect");
        if (selectedList != null) {
            selectedList.addF7SelectedListRemoveListener(this);
            // Both remove and remove-all are registered with this plugin as the listener.
            selectedList.addF7SelectedListRemoveAllListener(this);
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            // Row-selection changes in the grid arrive at selectRowsChange.
            entryGrid.addSelectRowsListener(this);
        }
    }





    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }

    /**
     * 子类初始化数据
     */
    protected abstract void initData();



    @Override
    public void destory() {
        super.destory();
        // Runs after super.destory so cached model data is dropped with the form.
        ModelCacheContext.remove();
    }






    public void listRowClick(ListRowClickEvent evt) {
        //已选中单行
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        //已选中 行双击 事件
    }

    public void selectRowsChange(SelectRowsEvent evt) {
        //已选中表格  选中行变化 事件
    }

    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {

    }

    public void ListRowClearAllEvent(EventObject event) {

    }




    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {

    }
}
