package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;

/**
 * Shared behaviour of the budgeting plug-ins: a form opened in the new budgeting application (BG or
 * BG-RP) is marked in its page cache, so that the plug-in can tell it later.
 */
public interface CommonMethod {

    String BG_MARK = "bgmark";

    /** Marks the view's page cache with the app it was opened in, when that is a new-application app. */
    default void setBgMarkOnSetView(IFormView view) {
        if (view != null && view.getPageCache() != null && NewEbAppUtil.isNewEbForm(view)) {
            view.getPageCache().put(BG_MARK, NewEbAppUtil.getSpecialApp(view));
        }
    }

}
