/*
 * Base form plugin for a range-selection dialog that fixes the lifecycle order for subclasses:
 * initData after new data is created, initUI with the event before binding, and showUI after
 * binding. It adds no listeners, and on destroy it clears ModelCacheContext after the parent
 * teardown.
 */
package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.cache.ModelCacheContext;

public abstract class AbstractRangeF7 extends AbstractFormPlugin {



    @Override
    public void initialize() {
        super.initialize();




    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only runs for newly created data, before initUI and showUI.
        this.initData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initUI(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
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










    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
    }


    @Override
    public void destory() {
        super.destory();
        // Runs after super.destory so cached model data is dropped with the form.
        ModelCacheContext.remove();
    }

}
