/*
 * Rebuilds the template member quotes of one model. Every template of the model is loaded with its
 * data and parsed into a template model. QuoteBuilder then turns the members each parsed template
 * reports into quote records. The stored template quotes of all parsed templates are deleted in
 * one call, and then all new records are saved in one call. The delete must come first because it
 * targets the same template ids the new records carry.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Upgrades the member quotes of a model's templates: each template's quotes are built again from
 * the members it uses (page, row and column members), replacing what was stored.
 */
public class QuoteTemplateUpgradeService {

    public void saveTemplateMemberQuote(Long modelId) {
        // The model cache is fetched once and shared by every QuoteBuilder.build call in the loop.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        DynamicObject[] templates = BusinessDataServiceHelper.load("eb_templateentity",
                "id, name, number, templatetype, dataunit, model, templatecatalog, dataset, isrelation, varbaseforeb, data",
                new QFilter[]{new QFilter("model", "=", modelId)});
        List<Long> templateIds = new ArrayList<>();
        List<MemberQuoteDao> quotes = new ArrayList<>();
        for (DynamicObject template : templates) {
            ITemplateModel templateModel = TemplateHelper.parseTemplateModel(template);
            // A null parse result skips the template entirely: its id is not collected, so its
            // stored quotes are neither deleted nor replaced.
            if (templateModel == null) {
                continue;
            }
            Long templateId = template.getLong("id");
            templateIds.add(templateId);
            Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
            // The dataset id is read through the dataset reference, which is why dataset is among
            // the loaded fields.
            quotes.addAll(QuoteBuilder.build(modelId, template.getLong("dataset.id"), quoteMembers,
                    MemberQuoteResourceEnum.Template, templateId, modelCache));
        }
        // With no parsed templates the delete is skipped, while save still runs with the empty
        // list.
        if (!templateIds.isEmpty()) {
            MemberQuote.get().delete(MemberQuoteResourceEnum.Template.getType(), templateIds);
        }
        MemberQuote.get().save(quotes);
    }
}
