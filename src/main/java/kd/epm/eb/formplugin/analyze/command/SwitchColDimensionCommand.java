/*
 * Moves one page dimension of a difference-analysis sheet onto the column axis and puts the old
 * column dimension back among the page dimensions, carrying only one member. beforeExecute builds
 * the model cache helper, the member permission cache and the spread container when they are still
 * null, and hands the first two to the spread manager. doExecute reads these through the getters,
 * so it depends on beforeExecute (or the setters) having filled them. It swaps the dimension
 * lists, toggles the single- and multi-select F7 controls, deletes every column except the first
 * and rebuilds the column partition. It then pushes the compressed sheet JSON to the spread
 * control and refreshes cell data, and afterExecute caches the manager on the plugin.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 差异分析中切换列维度：把页面维中的指定维度切到列上，原列维度放回页面维。
 */
public class SwitchColDimensionCommand extends DiffAnalyzeCommand {

    /**
     * Number of the page dimension that is to become the column dimension.
     */
    private String dimNumber;
    /**
     * Member number passed with range to DiffAnalyzeHelper.getMember to choose the new column
     * members.
     */
    private String memNumber;
    private int range;
    /**
     * The four instance fields below start null and are filled by beforeExecute unless a setter
     * supplied them first.
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;
    private IModelCacheHelper modelCacheHelper = null;
    private IMemberPermCache memberPerm = null;
    private SpreadContainer spreadContainer = null;
    private static final Log log = LogFactory.getLog(SwitchColDimensionCommand.class);

	/**
	 * Only stores the arguments; the caches are left for beforeExecute to build.
	 */
	public SwitchColDimensionCommand(String dimNumber, String memNumber, int range, IDiffAnalyzeSpreadManager spreadManager) {
		this.dimNumber = dimNumber;
		this.memNumber = memNumber;
        this.range = range;
        this.spreadManager = spreadManager;
	}
	
	@Override
	protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
		super.beforeExecute(formPlugin);
        //根据业务模型id取modelCacheHelper
        if(modelCacheHelper == null && spreadManager != null){
            modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        //通过modelCacheHelper构建MemberPermCache
        if(memberPerm ==null && modelCacheHelper != null && spreadManager != null ){
            memberPerm = MemberPermCacheServiceHelper.build(null, spreadManager.getModelid(),modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()),null);
        }
        if(spreadContainer == null){
            spreadContainer = new SpreadContainer(this.formView,formPlugin.getSpreadKey());
        }
        if(spreadManager!=null){
            // The manager gets the same helper and permission cache, so its lookups match the ones
            // this command makes.
            spreadManager.setModelCacheHelper(modelCacheHelper);
            spreadManager.setMemberPerm(memberPerm);
        }
	}
	
	@Override
	protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        Dimension colDimension = spreadManager.getColDimension();
        List<Dimension> commonDimension = spreadManager.getCommonDimension();
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        List<DiffCellDimMember> colCellDimMembers = spreadManager.getColCellDimMembers();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Missing input ends the switch silently, with nothing changed.
        if(dimNumber == null || memNumber == null || colDimension == null || commonDimension == null){
            return;
        }
        // Choosing the dimension that is already on the columns is rejected.
        if(colDimension !=null && dimNumber.equals(colDimension.getNumber())){
            throw new KDBizException(ResManager.loadKDString("当前维度与切换维度相同。", "DiffAnalyzeSpreadManager_0", "epm-eb-formplugin"));
        }
        //如果切入的维度已经在行上存在，不做切换
        if(rowCellDimMembers !=null){
            for( DiffCellDimMember cellDimMember : rowCellDimMembers){
                if(cellDimMember !=null && cellDimMember.getDimNumber().equals(dimNumber)){
                    throw new KDBizException(ResManager.loadKDString("该维度已被钻取过行。", "DiffAnalyzeSpreadManager_1", "epm-eb-formplugin"));
                }
            }
        }
        //原列维度
        String originColDimNumber = colDimension.getNumber();
        String originColDimMember = null;
        //从缓存中取出原列维度
        Dimension originColDimension = Dimension.loadFormCache(getModelCacheHelper().getDimension(originColDimNumber));
        //新的列维度
        Dimension newColDimension = null;
        //原列维度只取第一个有权限的成员
        if(colCellDimMembers != null && colCellDimMembers.size()>0){
            // The first non-null column cell whose member is permitted wins. For example, with
            // columns A (no permission), B and C, B is kept and is the only member carried back to
            // the page.
            Optional<DiffCellDimMember> cellDimMember = colCellDimMembers.stream().filter(e -> e != null && !getMemberPerm().isNoperm(e.getDimNumber(), e.getMemNumber())).findFirst();
            if(cellDimMember.isPresent()){
                originColDimMember = cellDimMember.get().getMemNumber();
                originColDimension.add(Member.loadFormCache(getModelCacheHelper().getMember(originColDimNumber,originColDimMember)));
            }
        }
        //如果成员为空，默认取与维度编码相同的成员
        if(originColDimension.getMembers().isEmpty()){
            // This fallback makes sure the page F7 still has a value when the column list was
            // empty or no member was permitted.
            originColDimension.add(Member.loadFormCache(getModelCacheHelper().getMember(originColDimNumber,originColDimNumber)));
        }
        //从通用维度中取出新的列维度
        for (Dimension dimension : commonDimension) {
            if (dimNumber.equals(dimension.getNumber())) {
                newColDimension = dimension;
                break;
            }
        }
        if(newColDimension==null){
            throw new KDBizException(ResManager.loadResFormat("页面维中没有找到维度%1","DiffAnalyzeSpreadManager_2","epm-eb-formplugin",dimNumber));
        }
        // The same object found above is removed, and the old column dimension is appended, so the
        // page list keeps its size.
        commonDimension.remove(newColDimension);
        commonDimension.add(originColDimension);
        //切换页面维F7的显示，并设置原列维度的值
        if(originColDimension.getMembers().size()>0){
            // Hides the page F7 of the dimension that is leaving the page and shows the F7 of the
            // one coming back. It then sets that F7's value to the id of the member chosen above,
            // looking up the control keys by dimension number.
            formView.setVisible(false,
                    new String[] { formPlugin.getF7KeyDimMap().get(newColDimension.getNumber()) });
            formView.setVisible(true,
                    new String[] { formPlugin.getF7KeyDimMap().get(originColDimension.getNumber()) });
            formView.getModel().setValue(formPlugin.getF7KeyDimMap().get(originColDimension.getNumber()),originColDimension.getMembers().get(0).getId());
        }
        // From here colDimension is the object the manager now holds, so clearing and adding
        // members below changes the manager's column dimension.
        colDimension = newColDimension;
        spreadManager.setColDimension(colDimension);
        // Column members come from the dimension's view kept by the manager, the start member, the
        // range and the permission cache.
        List<kd.epm.eb.common.cache.impl.Member> cacheMembers = DiffAnalyzeHelper.getMember(getModelCacheHelper(),getMemberPerm(), dimNumber,spreadManager.getDimemsionViews().get(dimNumber),
                memNumber,range);
        //如果是预算期间，则默认当前年和下一年
        if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)){
            cacheMembers =  DiffAnalyzeHelper.defaultCurrentNextYear(cacheMembers);
        }
        // A null list skips all sheet rebuilding and refresh, while the dimension lists stay
        // switched.
        if (cacheMembers != null) {
            int maxCol = sheet.getRealMaxCols();
            //删除除首列外的所有列
            List<Integer> indexes = new ArrayList<>(maxCol - 1);
            for (int i = maxCol - 1; i > 0; i--) {
                sheet.delColumn(i);
                indexes.add(i);
            }
            getSpreadContainer().deleteRowCol(null, indexes);
            if (cacheMembers.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的维度无有效成员。", "DiffAnalyzePlugin_20", "epm-eb-spread",
                        dimNumber));
            } else {
                // The new column dimension's members are replaced by the fetched ones, and the
                // same list is recorded as the plugin's multi-select members for it.
                colDimension.clearMember();
                for (kd.epm.eb.common.cache.impl.Member m : cacheMembers) {
                    colDimension.add(Member.loadFormCache(m));
                }
                formPlugin.setMultiSelectMembers(colDimension.getNumber(),cacheMembers);
            }

            // The multi-select F7 of the old column dimension is hidden and the one of the new
            // column dimension is shown.
            formView.setVisible(false,
                    new String[] { formPlugin.getF7KeyDimMapMulti().get(originColDimension.getNumber()) });
            formView.setVisible(true,
                    new String[] { formPlugin.getF7KeyDimMapMulti().get(colDimension.getNumber()) });

            // 根据原来的行颗粒度重新生成行取数配置
            spreadManager.setDiffAnalyzeScheme(formPlugin.refreshMetas(formPlugin.getSchemeConfig()));
            // 行、列数目调整，更新方案，获得新的模板
            spreadManager.buildReportColPartition();
            //重置行中的数据刷新标识
            if(spreadManager.getRowCellDimMembers() !=null){
                // Every row is marked as not refreshed, so the refresh command at the end refills
                // them all under the new columns.
                spreadManager.getRowCellDimMembers().forEach(rc -> {
                    if(rc!=null){
                        rc.setRefreshed(false);
                    }
                });
            }
            try {
                //把json放回控件
                String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
                byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
                spreadContainer.rebuildSpread("base64" + new String(bb));
                // The first frozen value is 2 when the manager reports a column dimension, and 1
                // otherwise.
                spreadContainer.frozenSheet(
                        new SheetFrozenInfo(spreadManager.getColDimension() == null ? 1 : 2,
                                null, 1, null));
                // 锁定列首元素
                spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
                //设置第一列列宽
                spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
                //关闭工具栏
                spreadContainer.closeToolbar();
                //刷新分组节点类型
                DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);
            } catch (Exception e) {
                // Any failure while rebuilding the control is logged and rethrown as a business
                // exception carrying the message from ThrowableHelper.
                log.error(e);
                throw new KDBizException(ThrowableHelper.getMessage(e)); 
            }
            // 行、列数目调整，更新方案，获得新的模板后重新填值
            new RefreshCellDataCommand(0,100,formPlugin.refreshMetas(formPlugin.getSchemeConfig()),spreadManager).execute(formPlugin);
        }
	}
	
	@Override
	protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
		// After the base hook, the manager with its switched dimensions is stored through the
		// plugin.
		super.afterExecute(formPlugin);
		formPlugin.cacheSpreadManager();
	}

    public IDiffAnalyzeSpreadManager getSpreadManager() {
        return spreadManager;
    }

    /**
     * The setters return this for chaining; a value set before execution is not replaced by
     * beforeExecute.
     */
    public SwitchColDimensionCommand setSpreadManager(IDiffAnalyzeSpreadManager spreadManager) {
        this.spreadManager = spreadManager;
        return this;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public SwitchColDimensionCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public SwitchColDimensionCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public SwitchColDimensionCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
