package kd.epm.eb.spread.analyze;

import kd.epm.eb.spread.template.ITemplateModel;

/**
 * A report plug-in whose data can be opened in quick analysis: it hands over its template model.
 */
public interface IQuickAnalyzeSupport {

    ITemplateModel getTemplateModel();
}
