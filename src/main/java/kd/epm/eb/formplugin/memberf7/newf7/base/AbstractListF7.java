/*
 * Base list plugin for a member-selection dialog. initialize connects this plugin to the confirm
 * and cancel buttons, the "searchlist" search box, the left tree and the "viewmembers" list,
 * skipping any control the form lacks. The form lifecycle then calls the subclass hooks in a fixed
 * order: initData after new data is created, initUI before binding and showUI after binding.
 * Clicks on btn_sure and btncancel go to click_submit and click_cancel, and ticking cbchildren
 * refreshes the "billlistap" list. On destroy, ModelCacheContext is cleared after the parent
 * teardown.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.ModelCacheContext;

public abstract class AbstractListF7 extends AbstractListPlugin
        implements BeforeF7SelectListener,
        TreeNodeClickListener, SetFilterListener, SearchEnterListener {






    /**
     * Public and static, so subclasses log through this one logger.
     */
    public static final Log log = LogFactory.getLog(AbstractListF7.class);


    @Override
    public void initialize(){
        super.initialize();

        // Without this registration click() never receives these two keys, so submit and cancel
        // would do nothing.
        this.addClickListeners("btn_sure", "btncancel");

        Search search = this.getControl("searchlist");
        // Each control is looked up by key and wired only when present, so forms without a search
        // box, tree or view list can still use this base.
        if(search != null){
            search.addEnterListener(this);
        }

        TreeView treeView = this.getControl("lefttree");
        if(treeView != null){
            // MemberTreeBuilder registers this plugin as the tree's node listener; treeNodeClick
            // and treeNodeDoubleClick are empty here, so subclasses override them.
            MemberTreeBuilder.registerNodeListener(treeView, this);
        }

        BillList _viewList = this.getControl("viewmembers");
        if (_viewList != null) {
            // The lambdas forward the view list's data-packaging, column-creation and filter
            // events to this plugin's methods, so a subclass override of beforePackageData,
            // packageData, beforeCreateListColumns or setFilter applies to "viewmembers".
            _viewList.addBeforePackageDataListener(event -> this.beforePackageData(event));
            _viewList.addPackageDataListener(event -> this.packageData(event));
            _viewList.addCreateListColumnsListener(event -> this.beforeCreateListColumns(event));
            _viewList.addSetFilterListener(this::setFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only when the model creates new data, before binding, so initUI and showUI can rely
        // on what initData loaded.
        this.initData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The event is passed through so the subclass can read it while preparing controls before
        // values are bound.
        this.initUI(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding, when field values are already on the form, so visibility and display
        // settings can depend on them.
        this.showUI();
    }


    /**
     * 子类初始化界面
     */
    protected abstract void initUI(EventObject e);

    /**
     * 子类设置界面显示
     */
    protected abstract void showUI();

    /**
     * 子类初始化数据
     */
    protected abstract void initData();







    protected boolean isIncludeChildren() {
        // True only when the "cbchildren" field holds Boolean true.
        return getCheckBoxValue("cbchildren");
    }

    private boolean getCheckBoxValue(String controlKey){
        Object _includeChildren = getModel().getValue(controlKey);
        // A null or non-Boolean value is treated as unchecked and returns false.
        if(_includeChildren instanceof Boolean){
            return (Boolean)_includeChildren;
        }
        return false;
    }








    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }



    @Override
    public void propertyChanged(PropertyChangedArgs evt){
        String key = evt.getProperty().getName();

        // Only "cbchildren" has a handler; changes to any other property are ignored here.
        switch (key) {
            case "cbchildren":
                this.propertyChanged_children(evt);
                break;
            default:
                break;
        }
    }


    /**
     * 是否包含子
     * @param evt
     */
    protected void propertyChanged_children(PropertyChangedArgs evt) {
        //刷新列表
        refreshList();
    }







    @Override
    @SuppressWarnings("deprecation")
    public void click(EventObject evt) {
        super.click(evt);

        // The key of the clicked control picks the handler; any other key does nothing beyond
        // super.click.
        String clickKey = ((Control)evt.getSource()).getKey();
        switch (clickKey) {
            case "btn_sure":
                this.click_submit(evt);
                break;
            case "btncancel":
                this.click_cancel(evt);
                break;
            default:
                break;
        }
    }





    protected abstract void click_submit(EventObject evt);





    protected abstract void click_cancel(EventObject evt);





    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
    }






    @Override
    public void destory() {
        super.destory();
        // Cleared after the parent teardown so cached model data does not outlive this dialog.
        ModelCacheContext.remove();
    }







    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

    }

    public void treeNodeDoubleClick(TreeNodeEvent evt) {

    }

    /**
     * 刷新列表数据
     */
    public void refreshList() {
        // Refreshes "billlistap", not the view list; refreshViewList refreshes "viewmembers".
        BillList _billList = this.getControl("billlistap");
        if (_billList != null) {
            _billList.refreshData();
        }
    }

    /**
     * 列表刷新之前处理数据
     * @param _billList
     */
    protected abstract void beforeRefreshMemberData(BillList _billList);

    /**
     * 刷新视图列表中的数据
     */
    public void refreshViewList() {
        BillList _viewList = this.getControl("viewmembers");
        if (_viewList != null) {
            _viewList.refreshData();
        }
    }

    /**
     * 对列表界面刷新过滤器的事件，用来修改那个过滤参数或者组装一些外部条件
     * @param evt
     */
    @Override
    public void setFilter(SetFilterEvent evt) {

    }

    /**
     * Receives Enter in "searchlist" through the listener added in initialize; empty until a
     * subclass overrides it.
     */
    @Override
    public void search(SearchEnterEvent evt) {

    }
}
