/*
 * Rewrites the database IDs inside a serialized spreadsheet-template string so that, during
 * data-model import, they point at the target environment's records. The same class also collects
 * the dimensions and members a template references for export, and maps template FIDs to their
 * numbers. The import method parses the current line's value into a template model and always maps
 * the base-info IDs and the dimension-view IDs. Only when the raw text contains "classNameMap"
 * does it go on to map the area-range, viewpoint, page and partition dimensions, their members and
 * the metric members. Each ID goes through DataModelImportGetNewValue as a string and is parsed
 * back to a Long, and the rewritten JSON replaces the current line's value.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.epm.eb.formplugin.dataModelTrans.Config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportService;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportGetNewValue;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class DMSpecialFeildTemplate {

    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class,
     * so creation is lazy and happens once without explicit locking.
     */
    private static class InnerClass {
        private static DMSpecialFeildTemplate instance = new DMSpecialFeildTemplate();
    }

    public static DMSpecialFeildTemplate getInstance() {
        return DMSpecialFeildTemplate.InnerClass.instance;
    }

    /**
     * Private so that the holder's field is the only instance.
     */
    private DMSpecialFeildTemplate() {

    }

    /**
     * 替换模板json中的id，number，需要特殊处理
     */
    public void getSpeicalFieldString_Import(DataModelInnerParam innerParam, DataModelGlobalParam globlaParams) {
        DataModelCurrentLine currentLine = innerParam.getCurrentLine();
        Object value = currentLine.getValue();
        // A null or blank value is left as it is, so the line keeps its empty content and nothing
        // is parsed.
        if (null == value || StringUtils.isEmpty(value.toString())) {
            //如果本身是空的字符串，就忽略处理。
            return;
        }

        /**
         * 解析json串，然后替换json中的id
         */
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(value.toString());
        // Base info is optional in the parsed model; without it the four template-level IDs are
        // simply not mapped.
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            /**
             * 对应字段id--t_eb_template,catalog--t_eb_templatecatalog,modelID--t_eb_model,datasetID--t_eb_dataset
             */
            templateBaseInfo.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(templateBaseInfo.getId().toString(), "t_eb_template", globlaParams, innerParam)));
            templateBaseInfo.setCatalog(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(templateBaseInfo.getCatalog().toString(), "t_eb_templatecatalog", globlaParams, innerParam)));
            templateBaseInfo.setModelID(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(templateBaseInfo.getModelID().toString(), "t_eb_model", globlaParams, innerParam)));
            templateBaseInfo.setDatasetID(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(templateBaseInfo.getDatasetID().toString(), "t_eb_dataset", globlaParams, innerParam)));
        }

        // Dimension views are stored as a map whose values are view IDs; the keys are kept and
        // only the values are mapped.
        if (templateModel.getDimemsionViews() != null) {
            /**
             * 替换其中的dimensionviewid,对应表t_eb_dimensionview
             */
            Map<String, Long> dimemsionViewsv2 = templateModel.getDimemsionViews();
            for (Map.Entry<String, Long> entry : dimemsionViewsv2.entrySet()) {
                // Setting values through the entry changes no keys, so the map can be updated
                // while it is being iterated.
                entry.setValue(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(entry.getValue().toString(),
                        "t_eb_dimensionview", globlaParams, innerParam)));
            }
        }

        String strvalue = value.toString();
        // The test is made on the raw string, not on the model. Without "classNameMap" the model
        // is written back with FixtemplateSerializerUtil. Otherwise it is written at the end with
        // TemplateModelJSONUtil, so the output serializer follows the input format.
        if (!strvalue.contains("classNameMap")) {
            //不含classNameMap时，只序列化已替换的内容并结束
            currentLine.setValue(FixtemplateSerializerUtil.toJson(templateModel));//只需要替换templatemodel的字符串就行
            return;
        }

        //下面处理细节的部分
        if (templateModel.getAreaRangeEntry() != null) {
            //行次，列次
            List<IDimension> rowdims = templateModel.getAreaRangeEntry().getRowdimensions();
            for (IDimension dimension : rowdims) {
                // The field part is set to the dimension number before each lookup, so the lookup
                // knows which element of the line it is mapping.
                innerParam.getCurrentLine().setFieldPart(dimension.getNumber());
                dimension.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam)));
            }

            // Column dimensions follow the same steps as the row dimensions above.
            List<IDimension> coldims = templateModel.getAreaRangeEntry().getColdimensions();
            for (IDimension dimension : coldims) {
                innerParam.getCurrentLine().setFieldPart(dimension.getNumber());
                dimension.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam)));
            }
        }

        //视点
        /**
         * 针对于视点的，需要替换维度和成员两部分信息
         */
        for (IViewPointDimensionEntry viewentry : templateModel.getViewpointmembentry()) {
            // Viewpoint dimensions are mapped without first setting the field part, so that lookup
            // still sees the number left by the previous element.
            IDimension dimension = viewentry.getDimension();
            dimension.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam)));
            IDimensionMember member = viewentry.getMember();
            // The member table is not fixed. It is derived from the form ID in the dimension's
            // member model, so members of different dimensions are looked up in different tables.
            String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
            innerParam.getCurrentLine().setFieldPart(member.getNumber());

            // Each viewpoint entry holds exactly one member, unlike page entries, which hold a
            // list.
            member.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam)));
        }
        //page
        for (IPageDimensionEntry pageentry : templateModel.getPagemembentry()) {
            IDimension dimension = pageentry.getDimension();
            dimension.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam)));

            // The table is resolved once per page dimension and reused for all of that dimension's
            // members.
            String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
            List<IDimensionMember> members = pageentry.getMembers();
            for (IDimensionMember member : members) {
                innerParam.getCurrentLine().setFieldPart(member.getNumber());
                member.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam)));
            }
        }


        //分割表
        if (templateModel.getPartitionSetting() != null) {
            // A partition holds dimension entries, each with its members, plus a separate list of
            // metric members.
            List<RowColPartition> colPartitions = templateModel.getPartitionSetting().getColPartition();
            /**
             * 针对于列partition的操作
             * 1.处理里面的metric--t_eb_structofmetric
             * 2.处理其中的维度及成员
             */
            for (RowColPartition rowColPartition : colPartitions) {
                List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
                for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {

                    IDimension dimension = rowColDimensionEntry.getDimension();

                    dimension.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam)));

                    // As with page dimensions, the member table comes from the dimension's member
                    // model.
                    String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                    List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                    for (IDimensionMember member : members) {
                        innerParam.getCurrentLine().setFieldPart(member.getNumber());
                        member.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam)));
                    }
                }
                // Metric members are always looked up in t_eb_structofmetric, whatever dimension
                // entries the partition contains.
                List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();

                for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
                    innerParam.getCurrentLine().setFieldPart(metricDimMmeber.getNumber());
                    metricDimMmeber.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(metricDimMmeber.getId().toString(), "t_eb_structofmetric", globlaParams, innerParam)));
                }

            }

            // Row partitions go through the same steps as the column partitions above.
            List<RowColPartition> rowPartitions = templateModel.getPartitionSetting().getRowPartition();
            /**
             * 针对于行partition的操作
             * 1.处理里面的metric--t_eb_structofmetric
             * 2.处理其中的维度及成员
             */
            for (RowColPartition rowColPartition : rowPartitions) {
                List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
                for (IRowColDimensionEntry rowColDimensionEntry : rowColDimensionEntries) {

                    IDimension dimension = rowColDimensionEntry.getDimension();

                    dimension.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(dimension.getId().toString(), "t_eb_dimension", globlaParams, innerParam)));

                    String memberTableName = DataModelTransEnum.getTableNameByFormID(dimension.getMemberModel());
                    List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                    for (IDimensionMember member : members) {
                        innerParam.getCurrentLine().setFieldPart(member.getNumber());
                        member.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(member.getId().toString(), memberTableName, globlaParams, innerParam)));
                    }
                }
                List<IMetricDimMmeber> metricDimMmebers = rowColPartition.getMetricDimMmebers();
                for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
                    innerParam.getCurrentLine().setFieldPart(metricDimMmeber.getNumber());
                    metricDimMmeber.setId(Long.valueOf(DataModelImportGetNewValue.getInstance().getTargetValue(metricDimMmeber.getId().toString(), "t_eb_structofmetric", globlaParams, innerParam)));
                }

            }
        }
        // The full model is serialized here, so every ID mapped above ends up in the line's value.
        currentLine.setValue(TemplateModelJSONUtil.toJSONString(templateModel));//只需要替换templatemodel的字符串就行
    }

    /**
     * 获取模板数据中引用的维度及成员，模板数据为空时返回null
     */
    public Map<String, Set<String>> getSpeicalFieldString_Export(Long modelId, String number, String entityName, DynamicObject obj) {

        // Stays null, and is returned as null, only when the record's "data" field is empty.
        Map<String, Set<String>> dimMap = null;
        String tempData = obj.getString("data");
        if (StringUtils.isEmpty(tempData)) {
            return dimMap;
        }
        Long tempId = obj.getLong("id");
        String tempType = obj.getString("templatetype");
        // The export service parses the template data and returns a map keyed by template ID. Only
        // the entry for this record's ID is used.
        Map<Long, Map<String, Set<String>>> tempDimMap = DataModelExportService.getInstance().getTemplateDimMap(tempId, tempType, tempData, modelId);

        dimMap = tempDimMap.get(tempId);
        // A missing entry gives an empty map instead of null. For example, if template 100 yields
        // no entry for 100, the caller still gets a non-null empty map.
        return null == dimMap ? new HashMap(16) : dimMap;
    }

    /**
     * Always returns a list with one map. For t_eb_template rows the map goes from FID to FNUMBER;
     * for any other main table it is empty.
     */
    public List<Map<String, Object>> prepareSpecialMapFromJson(DataModelInnerParam innerParam, JSONObject allJsonObject) {
        Map<String, Object> specialMap = new HashMap(16);

        List<Map<String, Object>> returns = new ArrayList(16);
        if (innerParam.getCurrentLine().getMainTableName().equalsIgnoreCase("t_eb_template")) {
            // The source JSON is nested first by the line's form ID, then by table name.
            JSONObject formIdDatas = allJsonObject.getJSONObject(innerParam.getCurrentLine().getFormID());
            JSONArray jsonArr = formIdDatas.getJSONArray("t_eb_template");
            for (Object obj : jsonArr) {
                JSONObject jo = (JSONObject) obj;
                String fid = jo.getString("FID");
                // If an FID appears twice, the later row's number overwrites the earlier one. For
                // example, rows {FID "1", FNUMBER "T01"} and {FID "1", FNUMBER "T02"} leave "1"
                // mapped to "T02".
                specialMap.put(fid, jo.getString("FNUMBER"));
            }
        }
        returns.add(specialMap);
        return returns;
    }

}
