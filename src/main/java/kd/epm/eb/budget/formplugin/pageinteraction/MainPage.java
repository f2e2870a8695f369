/*
 * Lets a page and its child pages exchange CommandParam commands. getPageIdAndCache gives each
 * child form one page ID and keeps the map form ID -> page ID as JSON under "pagePool" in the page
 * cache. sendMsg looks the target form up in that map, falls back to the parent view when the
 * target is the parent's form, and hands the command to every plugin of the target that implements
 * MainPage. A child page can only be reached through the map if it was opened under the ID from
 * getPageIdAndCache.
 */
package kd.epm.eb.budget.formplugin.pageinteraction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;

/**
 * 与子页面（如设计器）互发指令的主页面：子页面的页面ID按表单记在页面缓存 pagePool 中
 */
public interface MainPage {

    String PAGE_POOL = "pagePool";

    /**
     * 处理收到的指令
     */
    void dealMsg(CommandParam param);

    /**
     * 表单在本页面下的子页面ID：已记录的沿用，没有时新建并记录
     */
    default String getPageIdAndCache(IPageCache pageCache, String formId) {
        String pool = pageCache.get(PAGE_POOL);
        // With no pool yet, an empty map is started; otherwise the stored JSON is read back as a
        // plain HashMap.
        Map<String, String> pageIds = pool == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(pool, HashMap.class);
        String pageId = pageIds.get(formId);
        if (pageId == null) {
            // Example: form "eb_designer" gets "eb_designer_" followed by the 32 hex digits of a
            // random UUID with its dashes removed.
            pageId = formId + "_" + UUID.randomUUID().toString().replace("-", "");
            pageIds.put(formId, pageId);
            // The cache is written only when a new ID is made, so repeated calls for the same form
            // return the same ID.
            pageCache.put(PAGE_POOL, SerializationUtils.toJsonString(pageIds));
        }
        return pageId;
    }

    /**
     * 把指令交给接收表单的页面（本页面记录的子页面，或接收表单即父页面时为父页面）中处理指令的插件；页面未打开时不发送
     */
    default void sendMsg(IFormView view, CommandParam param) {
        IFormView target = null;
        String pool = view.getPageCache().get(PAGE_POOL);
        if (pool != null) {
            // Only this view's own pool is searched, so only children recorded by this page are
            // found; if no view is found, the parent check below is tried.
            Object pageId = SerializationUtils.fromJsonString(pool, HashMap.class).get(param.getTarget());
            target = pageId == null ? null : view.getView(pageId.toString());
        }
        if (target == null && view.getParentView() != null
                && param.getTarget().equals(view.getParentView().getFormShowParameter().getFormId())) {
            target = view.getParentView();
        }
        if (target == null) {
            return;
        }
        // dealMsg runs directly on the target's plugins, before the next line; a target with
        // several MainPage plugins hands the same command to each of them.
        FormViewPluginProxy proxy = target.getService(FormViewPluginProxy.class);
        if (proxy != null) {
            for (Object plugin : proxy.getPlugIns()) {
                if (plugin instanceof MainPage) {
                    ((MainPage) plugin).dealMsg(param);
                }
            }
        }
        // Sends the target view's actions through this view, so changes that dealMsg made on the
        // target reach the client.
        view.sendFormAction(target);
    }
}
