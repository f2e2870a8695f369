/*
 * Collects the member numbers that exported templates and business rules use, grouped by dimension
 * number. getTemplateDimMap parses one template's JSON and returns a new map keyed by the template
 * id, while getFormulaAcc reads a rule's formula-account rows from the database and adds to a map
 * the caller passes in. Both put members into a set per dimension, so repeated members collapse
 * into one entry.
 */
package kd.epm.eb.formplugin.dataModelTrans.Export.Service;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Finds the dimension members that exported templates and business rules refer to.
 */
public class DataModelExportService {

    private static final DataModelExportService INSTANCE = new DataModelExportService();

    public static DataModelExportService getInstance() {
        return INSTANCE;
    }

    private DataModelExportService() {
    }

    /**
     * Per template id: the numbers of the members its view point and page dimensions use, per
     * dimension number.
     */
    public Map<Long, Map<String, Set<String>>> getTemplateDimMap(Long tempId, String tempType, String tempData, Long modelId) {
        // The returned map holds a single entry, tempId to the dimension map built below.
        Map<Long, Map<String, Set<String>>> result = new HashMap<>(4);
        Map<String, Set<String>> dimMap = new HashMap<>(16);
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(tempData);
        // Each view-point entry carries one member; an entry without a dimension or without a
        // member is skipped.
        if (templateModel.getViewpointmembentry() != null) {
            for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
                if (entry.getDimension() != null && entry.getMember() != null) {
                    dimMap.computeIfAbsent(entry.getDimension().getNumber(), key -> new HashSet<>(16)).add(entry.getMember().getNumber());
                }
            }
        }
        if (templateModel.getPagemembentry() != null) {
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                // Each page entry carries a list of members, and they all join the set of the
                // entry's dimension. A dimension used both as a view point and as a page dimension
                // therefore gets one merged set: view point Entity=E1 with page Entity=[E1,E2]
                // gives Entity→{E1,E2}.
                if (entry.getDimension() == null || entry.getMembers() == null) {
                    continue;
                }
                Set<String> numbers = dimMap.computeIfAbsent(entry.getDimension().getNumber(), key -> new HashSet<>(16));
                for (IDimensionMember member : entry.getMembers()) {
                    numbers.add(member.getNumber());
                }
            }
        }
        result.put(tempId, dimMap);
        return result;
    }

    /** Adds the members that the formula accounts of a business rule use, per dimension number. */
    public void getFormulaAcc(Map<String, Set<String>> dimMap, Long ruleId, Long modelId) {
        // Reads fdimenstionjsonfix from every formula-account row of the rule; the finally block
        // closes the dataset even when parsing throws.
        DataSet dataSet = DB.queryDataSet(DataModelExportService.class.getName(), BgFormConstant.DBROUTE,
                "select fdimenstionjsonfix from t_eb_bizruleformulaacc where fruleid = ?", ruleId);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String json = row.getString("fdimenstionjsonfix");
                // Only values that start with "[" after trimming are parsed as a JSON array of
                // FormulaMemberDto; null values and other shapes are skipped.
                if (json == null || !json.trim().startsWith("[")) {
                    continue;
                }
                for (FormulaMemberDto member : JSON.parseArray(json, FormulaMemberDto.class)) {
                    // Adds to the caller's map, so calling this for several rules with one map
                    // gathers the members of all of them.
                    dimMap.computeIfAbsent(member.getDimNumber(), key -> new HashSet<>(16)).add(member.getNumber());
                }
            }
        } finally {
            dataSet.close();
        }
    }
}
