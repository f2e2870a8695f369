package kd.epm.eb.spread.template;

import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

/**
 * Creates the empty template model for a template type.
 */
public class TemplateFactory {

    public static ITemplateModel buildTemplateModel() {
        return new DefaultTemplateModel();
    }

    /**
     * A fixed (multi-area) model for the fixed template type, else a dynamic one.
     */
    public static ITemplateModel buildTemplateModel(String templateType) {
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(templateType)) {
            return new FixTemplateModel();
        }
        return buildTemplateModel();
    }
}
