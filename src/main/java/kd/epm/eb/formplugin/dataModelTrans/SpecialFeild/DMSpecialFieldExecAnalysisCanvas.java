/*
 * Handles analysis-canvas items stored as a JSON array of CustomItem. On import, each item's model
 * is extracted through ModelHelper, and its model, dataset and dimension-view IDs are mapped to
 * the target environment. Chart, business and DuPont models also have the dimension views inside
 * their configuration entries mapped. The edited model is handed back to ModelHelper and the whole
 * array is re-serialized into the current line. The class also checks whether a row's items refer
 * to a model other than the one being exported, and whether a canvas box with the line's FID
 * already exists.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.formplugin.dataModelTrans.Util.DataModelCommon;

public class DMSpecialFieldExecAnalysisCanvas {

    private final static DMSpecialFieldExecAnalysisCanvas instance = new DMSpecialFieldExecAnalysisCanvas();

    public static DMSpecialFieldExecAnalysisCanvas getInstance() {
        return instance;
    }

    public void getSpecialFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globalParams) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object value = currentLine.getValue();
        if (null == value || StringUtils.isEmpty(value.toString())) {
            //如果本身是空的字符串，就忽略处理。
            return;
        }
        List<CustomItem> customItems = JSON.parseArray( value.toString(), CustomItem.class);
        // Inside this lambda, "return" only skips the current item, so an item without a model
        // stays in the list unchanged.
        customItems.forEach(customItem -> {
            BaseModel baseModel = ModelHelper.getModel(customItem);
            if(baseModel ==null){
                return;
            }
            // Each ID is replaced only when the lookup returns a non-empty value; otherwise the
            // source ID is kept.
            String modelId = DataModelImportGetNewValue.getInstance().getTargetValue(baseModel.getModel(), "t_eb_model", globalParams, innerParam);
            if(StringUtils.isNotEmpty(modelId)){
                baseModel.setModel(modelId);
            }
            String dataset = DataModelImportGetNewValue.getInstance().getTargetValue(baseModel.getDataset(), "t_eb_dataset", globalParams, innerParam);
            if(StringUtils.isNotEmpty(dataset)){
                baseModel.setDataset(dataset);
            }

            if(baseModel.getDimensionViews()!=null){
                //t_eb_dimensionview
                for (Map.Entry<String, Object> entry : baseModel.getDimensionViews().entrySet()) {
                    String dimensionView = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_dimensionview", globalParams, innerParam);
                    if(StringUtils.isNotEmpty(dimensionView)){
                        entry.setValue(dimensionView);
                    }
                }
            }
            if(baseModel instanceof ChartModel){
                List<ChartConfigModel> chartConfig = ((ChartModel) baseModel).getChartConfig();
                chartConfig.forEach(chartConfigModel -> {
                    if(chartConfigModel.getDimensionViews()!=null){
                        //t_eb_dimensionview
                        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) (Set) chartConfigModel.getDimensionViews().entrySet()) {
                            String dimensionView = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_dimensionview", globalParams, innerParam);
                            if(StringUtils.isNotEmpty(dimensionView)){
                                entry.setValue(dimensionView);
                            }
                        }
                    }
                });
            }
            if(baseModel instanceof BizModel){
                List<BizValue> bizConfig = ((BizModel) baseModel).getBizConfig();
                bizConfig.forEach(bizValue -> {
                    if(bizValue.getDimensionViews()!=null){
                        //t_eb_dimensionview
                        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) (Set) bizValue.getDimensionViews().entrySet()) {
                            String dimensionView = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_dimensionview", globalParams, innerParam);
                            if(StringUtils.isNotEmpty(dimensionView)){
                                entry.setValue(dimensionView);
                            }
                        }
                    }
                });
            }
            if(baseModel instanceof DupontModel){
                List<BizValue> dupontConfig = ((DupontModel) baseModel).getDupontConfig();
                dupontConfig.forEach(bizValue -> {
                    if(bizValue.getDimensionViews()!=null){
                        //t_eb_dimensionview
                        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) (Set) bizValue.getDimensionViews().entrySet()) {
                            String dimensionView = DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(), "t_eb_dimensionview", globalParams, innerParam);
                            if(StringUtils.isNotEmpty(dimensionView)){
                                entry.setValue(dimensionView);
                            }
                        }
                    }
                });
            }

            // The edited model is given back to ModelHelper for this item, so it is part of the
            // item serialized below.
            ModelHelper.updateModel(customItem, baseModel);

        });

        // The whole array is written back even if some items were skipped or left unchanged.
        innerParam.getCurrentLine().setValue(JSON.toJSONString(customItems));
    }

    /**
     * Returns true when FITEM holds no items, or when at least one item's model differs from the
     * export model. For example, with export model "5" and items on models "5" and "7", allMatch
     * is false, so the method returns true. Items on "5" only return false.
     */
    public boolean checkAllItemMatchCurrenModel(Row rowData, DataModelExportParam dmParam) {

        String modelId = dmParam.getModelid().toString();
        String item = rowData.getString("FITEM");
        List<CustomItem> customItems = JSON.parseArray(item, CustomItem.class);
        if(CollectionUtils.isEmpty(customItems)){
            return true;
        }
        return !customItems.stream().allMatch(customItem -> {
            BaseModel baseModel = ModelHelper.getModel(customItem);
            // An item without a model counts as matching, so it never makes the result true by
            // itself.
            return baseModel == null || modelId.equals(baseModel.getModel());
        });

    }



    public boolean checkAnalysisCanvasBoxExisted(DataModelCurrentLine lineData) {
        // The FID is read from the line's JSON using the table's column list, and then the
        // eb_analysiscanvas_box entity is checked for a record with that ID.
        String fid = DataModelCommon.getInstance().getFieldValueFromJson(lineData.getLineJsonObj(), "FID", lineData.getTableEntity().getColumns());
        return QueryServiceHelper.exists("eb_analysiscanvas_box", fid);
    }
}
