package kd.epm.eb.formplugin.utils;

import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * Single-member pickers on budget-control forms.
 */
public class SingleMemberF7Util {

    private SingleMemberF7Util() {
    }

    /** A form whose member fields open the single-member picker. */
    public interface ISingleMemberF7Handle {

        /** Adjusts the picker's show parameter before it opens. */
        void beforeSingleMemberF7Select(BeforeF7SelectEvent event);
    }
}
