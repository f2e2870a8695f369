package kd.epm.eb.formplugin.pageinteraction;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.epm.eb.business.page.model.Page;

/**
 * A plug-in that adds fields to its page at run time keeps their Page in the page cache, so that
 * later requests find the fields again.
 */
public interface DynamicPage {

    String DYNAMIC_PAGE = "dynamicPage";

    default Page getPage(IFormView view) {
        String page = view.getPageCache().get(DYNAMIC_PAGE);
        return page == null ? null : SerializationUtils.deSerializeFromBase64(page);
    }

    default void setPage(IFormView view, Page page) {
        view.getPageCache().put(DYNAMIC_PAGE, SerializationUtils.serializeToBase64(page));
    }
}
