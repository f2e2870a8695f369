/*
 * Parses a template's JSON text into a template model and collects the member numbers its view
 * point and page dimensions use, grouped first by dimension number and then by dimension view id.
 * The class holds one shared instance, and its private constructor means no other can be made.
 * getTemplateDimMap reads the view point entries, one member each, and then the page entries,
 * several members each. Both go through members into the same nested map, so a dimension found in
 * both lists gathers all its numbers in one set.
 */
package kd.epm.eb.formplugin.sonmodel.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * What the records of a main model refer to, for its subordinate models.
 */
public class MainSubModelService {

    private static final MainSubModelService INSTANCE = new MainSubModelService();

    public static MainSubModelService getInstance() {
        return INSTANCE;
    }

    private MainSubModelService() {
    }

    /**
     * The members a template's view point and page dimensions use: per dimension number, per the
     * dimension view the template sets for it (0 for none), the member numbers.
     */
    public Map<String, Map<Long, Collection<String>>> getTemplateDimMap(String tempData, Long datasetId) {
        Map<String, Map<Long, Collection<String>>> result = new HashMap<>(16);
        // A null or empty text returns an empty map and is never parsed.
        if (tempData == null || tempData.isEmpty()) {
            return result;
        }
        ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(tempData);
        // If the template sets no dimension views, members files every dimension under view 0.
        Map<String, Long> views = templateModel.getDimemsionViews() == null ? new HashMap<>(1) : templateModel.getDimemsionViews();
        if (templateModel.getViewpointmembentry() != null) {
            for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
                if (entry.getDimension() != null && entry.getMember() != null) {
                    members(result, views, entry.getDimension()).add(entry.getMember().getNumber());
                }
            }
        }
        if (templateModel.getPagemembentry() != null) {
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                if (entry.getDimension() != null && entry.getMembers() != null) {
                    Collection<String> numbers = members(result, views, entry.getDimension());
                    for (IDimensionMember member : entry.getMembers()) {
                        numbers.add(member.getNumber());
                    }
                }
            }
        }
        return result;
    }

    private Collection<String> members(Map<String, Map<Long, Collection<String>>> result, Map<String, Long> views, IDimension dimension) {
        // The view is looked up by dimension number, and a dimension with no entry gets 0. A null
        // stored in the map is also turned into 0, so the inner key is never null. For example,
        // views {"Entity": 12} put Entity's numbers under 12, and a dimension absent from views
        // goes under 0. The inner sets drop repeats, so a member named on two page entries is kept
        // once.
        Long viewId = views.getOrDefault(dimension.getNumber(), 0L);
        return result.computeIfAbsent(dimension.getNumber(), key -> new HashMap<>(4))
                .computeIfAbsent(viewId == null ? 0L : viewId, key -> new HashSet<>(16));
    }
}
