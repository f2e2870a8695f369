/*
 * Base plugin for a tree-based member dialog. initialize connects this plugin to the "treesearch"
 * box, the treeup and treedown buttons, the "view" F7 field and the left tree's node and check
 * events, skipping controls the form lacks. After new data is created, initData calls init_view
 * and then init_leftTree, and initUI runs before binding. Events are then routed by key to
 * abstract hooks: the view lookup to beforeF7Select_view, four property changes to their handlers,
 * the up and down buttons to tree-search navigation, child-node queries to treeNode_stepLoad and
 * search text to searchTree. An empty search clears the search tree cache held in the page cache.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTreeCache;

public abstract class AbstractTreeF7 extends AbstractFormPlugin
        implements BeforeF7SelectListener, TreeNodeClickListener, TreeNodeQueryListener
        , TreeNodeCheckListener, SearchEnterListener, ISearchTreeCache {







    public static final Log log = LogFactory.getLog(AbstractTreeF7.class);


    @Override
    public void initialize(){
        super.initialize();


        Search search = this.getControl("treesearch");
        if (search != null) {
            search.addEnterListener(this);
        }


        // Without this registration click() never sees treeup or treedown, so tree-search
        // navigation would not run.
        this.addClickListeners("treeup", "treedown");

        //视图F7控件
        BasedataEdit _f7View = (BasedataEdit)this.getView().getControl("view");
        // The field is fetched through the view and cast; the null check lets forms without a
        // "view" field skip the lookup filter.
        if(_f7View != null){
            _f7View.addBeforeF7SelectListener(this);
        }

        //左侧树
        TreeView treeView = this.getControl("lefttree");
        if (treeView != null) {
            // Two registrations: node events such as child queries and clicks, and checkbox events
            // on nodes, both handled by this plugin.
            MemberTreeBuilder.registerNodeListener(treeView, this);
            MemberTreeBuilder.registerNodeCheckListener(treeView, this);
        }
    }





    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Unlike the list and range bases, initUI takes no event argument.
        this.initUI();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initData loads the view before the left tree, so init_leftTree can use the view chosen
        // by init_view.
        this.initData();
    }



    /**
     * 子类初始化界面
     */
    protected abstract void initUI();



    /**
     * 子类初始化数据
     */
    protected void initData(){

        //初始化视图信息
        this.init_view();

        //初始化左侧树信息
        this.init_leftTree();
    }

    /**
     * 初始化视图
     */
    protected abstract void init_view();

    /**
     * 初始化左侧树
     */
    protected abstract void init_leftTree();












    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the "view" field's lookup is filtered here; other F7 fields open without changes
        // from this class.
        if("view".equals(evt.getProperty().getName())){
            //查询视图
            this.beforeF7Select_view(evt);
        }
    }

    /**
     * 察看视图F7数据过滤
     * @param evt
     */
    protected abstract void beforeF7Select_view(BeforeF7SelectEvent evt);












    @Override
    public void propertyChanged(PropertyChangedArgs evt){
        super.propertyChanged(evt);

        // Only these four keys have handlers, and super.propertyChanged has already run for every
        // property.
        switch (evt.getProperty().getName()){
            case "view":
                //视图
                this.propertyChanged_view(evt);
                break;
            case "showtype":
                //显示、综合显示
                this.propertyChanged_comboShowType(evt);
                break;
            case "cbchildren":
                //包含子
                this.propertyChanged_includeChildren(evt);
                break;
            case "cbshowdisable":
                //显示禁用成员：不显示，显示
                this.propertyChanged_showDisable(evt);
                break;
        }
    }


    /**
     * 视图
     * @param evt
     */
    protected abstract void propertyChanged_view(PropertyChangedArgs evt);


    /**
     * 包含子，不包含子
     * @param evt
     */
    protected abstract void propertyChanged_includeChildren(PropertyChangedArgs evt);


    /**
     * 显示、不显示禁用数据
     * @param evt
     */
    protected abstract void propertyChanged_showDisable(PropertyChangedArgs evt);


    /**
     * 显示类型，显示、代码显示、名称显示、综合显示
     * @param evt
     */
    protected abstract void propertyChanged_comboShowType(PropertyChangedArgs evt);


    @Override
    @SuppressWarnings("deprecation")
    public void click(EventObject evt) {
        super.click(evt);

        // The clicked control's key chooses the navigation direction; other keys do nothing beyond
        // super.click.
        String clickKey = ((Control)evt.getSource()).getKey();
        switch (clickKey){
            case "treeup":
                this.click_TreeSearchUp(evt);
                break;
            case "treedown":
                this.click_TreeSearchDown(evt);
                break;
            default:
                break;
        }
    }


    protected abstract void click_TreeSearchUp(EventObject evt);

    protected abstract void click_TreeSearchDown(EventObject evt);





    @Override
    public void destory() {
        super.destory();
        // Runs after super.destory so cached model data is dropped with the form.
        ModelCacheContext.remove();
    }







    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

    }

    public void treeNodeDoubleClick(TreeNodeEvent evt) {

    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Children are loaded when a node asks for them, so the tree can be filled level by level
        // through treeNode_stepLoad.
        treeNode_stepLoad(evt);
    }

    protected abstract void treeNode_stepLoad(TreeNodeEvent evt);


    /**
     * 是否显示禁用数据
     */
    protected boolean isShowDisableData(){
        // True only when the "cbshowdisable" field holds Boolean true; null or non-Boolean values
        // count as false.
        return getCheckBoxValue("cbshowdisable");
    }

    private boolean getCheckBoxValue(String controlKey){
        Object _includeChildren = getModel().getValue(controlKey);
        if(_includeChildren instanceof Boolean){
            return (Boolean)_includeChildren;
        }
        return false;
    }

    public void treeNodeCheck(TreeNodeCheckEvent evt) {

    }


    @Override
    public void search(SearchEnterEvent evt) {
        Search _search = (Search)evt.getSource();
        String _text = evt.getText();
        // A null source or empty text calls clearSearchTreeCache on the page cache and stops, so
        // results from an earlier search are not reused.
        if(_search == null || StringUtils.isEmpty(_text)){
            this.clearSearchTreeCache(this.getPageCache());
            return;
        }

        //搜索树
        if("treesearch".equals(_search.getKey())){
            // Only the "treesearch" box triggers a tree search, and the text is trimmed first, so
            // "  abc " is searched as "abc".
            searchTree(_search, _text.trim());
        }
    }

    /**
     * 搜索树
     * @param _search 搜索控件
     * @param _searchText 搜索的字符串
     */
    protected abstract void searchTree(Search _search, String _searchText);
}
