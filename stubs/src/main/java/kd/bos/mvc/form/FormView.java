// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.mvc.form;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Reset;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A page as the host runs it: the plug-ins of its form metadata, its data model, page cache and
 * controls. What it is told to show is recorded, so the runner can print it. A form it shows opens
 * with its own plug-ins once the current step's handlers are done; so does the closing of a page,
 * which then calls the close callback of the plug-in that showed it.
 */
public class FormView implements IReportView {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<String> LOG = new ArrayList<>();
    private static final List<Object[]> PENDING_SHOWS = new ArrayList<>();
    private static final List<FormView> PENDING_CLOSES = new ArrayList<>();
    private static long pageSeq;
    private static long request;

    protected final FormShowParameter parameter;
    protected final FormConfig config;
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final List<String> pluginClasses = new ArrayList<>();
    private long pluginsRequest;
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> pluginControls = new HashSet<>();
    private final Map<String, AbstractGrid.GridState> gridStates = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final FormDataModel model;
    private final PageCache pageCache;
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;

    protected FormView(FormShowParameter parameter, FormConfig config) {
        this.parameter = parameter;
        this.config = config;
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = new FormDataModel(this, config.getEntityTypeId(), config);
        services.put(IPageCache.class, pageCache);
        services.put(FormViewPluginProxy.class, pluginProxy);
        services.put(IClientViewProxy.class, new ClientViewProxy());
    }

    /** Opens the form of the parameter with its plug-ins and runs its opening events. */
    public static FormView show(FormShowParameter parameter, IFormView parent) {
        FormConfig config = parameter.getFormConfig();
        if (config == null && parameter instanceof ListShowParameter) {
            // a list form of its own (a custom lookup) has its plug-ins; a standard one, the entity's list plug-ins
            String entity = ((ListShowParameter) parameter).getBillFormId() != null ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
            config = FormMetadataCache.hasForm(parameter.getFormId()) ? FormMetadataCache.getFormConfig(parameter.getFormId())
                    : FormMetadataCache.getListConfig(entity);
            config.setEntityTypeId(entity);
        } else if (config == null) {
            config = FormMetadataCache.getFormConfig(parameter.getFormId());
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + (++pageSeq));
        }
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
        }
        FormView view = parameter instanceof ListShowParameter
                ? new ListView((ListShowParameter) parameter, config) : new FormView(parameter, config);
        view.open();
        return view;
    }

    /** The open page of the given page id, or else the last opened page of the given form id. */
    public static FormView find(String pageOrFormId) {
        FormView found = VIEWS.get(pageOrFormId);
        if (found == null) {
            for (FormView view : VIEWS.values()) {
                if (pageOrFormId.equals(view.getFormId())) {
                    found = view;
                }
            }
        }
        return found;
    }

    /** The page opened last that is still open. */
    public static FormView current() {
        FormView last = null;
        for (FormView view : VIEWS.values()) {
            last = view;
        }
        return last;
    }

    /** Notes what a page did; the runner prints and clears these lines after each step. */
    public static void record(IFormView view, String text) {
        String label = view instanceof FormView ? ((FormView) view).getFormId() + (view instanceof ListView ? " list" : "") : "-";
        synchronized (LOG) {
            LOG.add("[" + label + "] " + text);
        }
    }

    /** The lines recorded since the last call. */
    public static List<String> takeLog() {
        synchronized (LOG) {
            List<String> lines = new ArrayList<>(LOG);
            LOG.clear();
            return lines;
        }
    }

    /** Runs what the last handlers left to do: forms to show and pages to close, until none is left. */
    public static void flush() {
        while (!PENDING_SHOWS.isEmpty() || !PENDING_CLOSES.isEmpty()) {
            if (!PENDING_SHOWS.isEmpty()) {
                Object[] show = PENDING_SHOWS.remove(0);
                show((FormShowParameter) show[0], (IFormView) show[1]);
            } else {
                PENDING_CLOSES.remove(0).requestClose();
            }
        }
    }

    /** A new session: every page closed, nothing recorded, the request context of a fresh login. */
    public static void reset() {
        RequestContext.setGlobal(new RequestContext());
        RequestContext.set(null);
        for (String pageId : VIEWS.keySet()) {
            PageCache.release(pageId);
        }
        VIEWS.clear();
        PENDING_SHOWS.clear();
        PENDING_CLOSES.clear();
        takeLog();
    }

    /** A new request of the host (a runner step): each page it reaches gets its plug-ins anew. */
    public static void newRequest() {
        request++;
    }

    public void recordAction(String text) {
        record(this, text);
    }

    /** The form's id; a standard list page goes by the id of its entity. */
    public String getFormId() {
        return parameter instanceof ListShowParameter && !FormMetadataCache.hasForm(parameter.getFormId())
                ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    /** The page's plug-ins that are form plug-ins, in order: made anew when an open page is reached by a new request. */
    public List<IFormPlugin> plugins() {
        if (pluginsRequest != request && VIEWS.get(getPageId()) == this) {
            renewPlugins();
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        for (Object plugin : pluginProxy.getPlugIns()) {
            if (plugin instanceof IFormPlugin) {
                plugins.add((IFormPlugin) plugin);
            }
        }
        return plugins;
    }

    /**
     * As the host does for each request: new instances of the page's plug-in classes, given the
     * view; the controls that the old ones made (onGetControl) and the listeners they added are
     * dropped, and the new ones load their run-time controls and run initialize and registerListener.
     */
    private void renewPlugins() {
        makePlugins();
        controls.keySet().removeAll(pluginControls);
        for (Control control : new ArrayList<>(controls.values())) {
            dropListeners(control);
            listen(control);
        }
        startPlugins();
    }

    /** The form's controls, with those a plug-in adds at run time, stand before the plug-ins bind to them. */
    private EventObject startPlugins() {
        EventObject event = new EventObject(this);
        LoadCustomControlMetasArgs customControls = new LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin plugin : plugins()) {
            plugin.loadCustomControlMetas(customControls);
        }
        for (IFormPlugin plugin : plugins()) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : plugins()) {
            plugin.registerListener(event);
        }
        return event;
    }

    /** The controls keep their listeners in lists named ...Listeners. */
    private static void dropListeners(Control control) {
        for (Class<?> type = control.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType()) && field.getName().endsWith("Listeners")) {
                    try {
                        field.setAccessible(true);
                        ((List<?>) field.get(control)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** The listeners that the page itself adds to a control for its plug-ins: on a new control, and on each for a new request. */
    protected void listen(Control control) {
        // a plain page: the plug-ins add their listeners themselves
    }

    /** The plug-in of this request that is of the class of one made for an earlier request (a callback's). */
    private Object currentPlugin(Object plugin) {
        plugins();
        for (Object made : pluginProxy.getPlugIns()) {
            if (made.getClass() == plugin.getClass()) {
                return made;
            }
        }
        return plugin;
    }

    private void makePlugins() {
        pluginsRequest = request;
        pluginProxy.getPlugIns().clear();
        for (String className : pluginClasses) {
            try {
                Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
                if (plugin instanceof IFormPlugin) {
                    ((IFormPlugin) plugin).setView(this);
                }
                pluginProxy.registerPlugIn(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className + " of " + getFormId(), e);
            }
        }
    }

    private void open() {
        for (Plugin plugin : config.getPlugins()) {
            if (plugin.isEnabled()) {
                pluginClasses.add(plugin.getClassName());
            }
        }
        pluginClasses.addAll(parameter.getCustPlugins());
        makePlugins();
        Map<String, Object> shown = new LinkedHashMap<>();
        parameter.getCustomParams().forEach((key, value) -> shown.put(key,
                String.valueOf(value).length() > 60 ? String.valueOf(value).substring(0, 57) + "..." : value));
        recordAction("open " + getPageId() + (parameter.getParentPageId() == null ? "" : " from " + parameter.getParentPageId())
                + " " + parameter.getStatus() + " " + shown);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin plugin : plugins()) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            recordAction("open cancelled: " + preOpen.getCancelMessage());
            return;
        }
        VIEWS.put(getPageId(), this);
        EventObject event = startPlugins();
        GetEntityTypeEventArgs entityType = new GetEntityTypeEventArgs(this, model.getDataEntityType());
        for (IFormPlugin plugin : plugins()) {
            plugin.getEntityType(entityType);
        }
        if (entityType.getNewEntityType() != null) {
            // the properties a plug-in adds to the head or to an entry at run time are fields of the page or of that entry
            entityType.getNewEntityType().getProperties().forEach(p -> {
                if (model.getDataEntityType().getProperties().get(p.getName()) == null) {
                    model.getDataEntityType().addProperty(p);
                }
            });
            Map<String, EntityType> own = model.getDataEntityType().getAllEntities();
            entityType.getNewEntityType().getAllEntities().forEach((name, type) -> {
                if (type != entityType.getNewEntityType() && own.containsKey(name)) {
                    List<String> fields = config.getEntryFields().computeIfAbsent(name, k -> new ArrayList<>());
                    type.getProperties().forEach(p -> {
                        if (!fields.contains(p.getName())) {
                            fields.add(p.getName());
                        }
                        if (own.get(name).getProperties().get(p.getName()) == null) {
                            own.get(name).addProperty(p);
                        }
                    });
                }
            });
        }
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pkId != null && parameter.getStatus() != OperationStatus.ADDNEW) {
            model.loadData(pkId);
            for (IFormPlugin plugin : plugins()) {
                plugin.afterLoadData(event);
            }
        } else {
            model.createNewData();
            // new data is made in init mode: what afterCreateNewData sets raises no propertyChanged
            model.beginInit();
            try {
                for (IFormPlugin plugin : plugins()) {
                    plugin.afterCreateNewData(event);
                }
            } finally {
                model.endInit();
            }
        }
        for (IFormPlugin plugin : plugins()) {
            plugin.beforeBindData(event);
        }
        afterBind();
        for (IFormPlugin plugin : plugins()) {
            plugin.afterBindData(event);
        }
        for (Map.Entry<String, String> control : config.getControlTypes().entrySet()) {
            if ("BillList".equals(control.getValue()) && !(this instanceof ListView && ListView.BILL_LIST_KEY.equals(control.getKey()))) {
                BillList list = getControl(control.getKey());
                if (list != null && list.getBillFormId() != null) {
                    list.refresh();
                }
            }
        }
    }

    /** What a kind of page does once its data is made, before afterBindData. */
    protected void afterBind() {
        model.setDataChanged(false);
    }

    /** Runs an operation of the page: beforeDoOperation, the standard action of its type, afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        String type = operateKey;
        FormOperate operate = "save".equals(type) ? new Save(operateKey)
                : "reset".equals(type) ? new Reset(operateKey) : new FormOperate(operateKey, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : plugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            recordAction("operation " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = doOperation(operate);
        recordAction("operation " + operateKey + ": " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : plugins()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The standard action of an operation: save writes the data entity to the store (the page then edits it); close closes. */
    protected OperationResult doOperation(FormOperate operate) {
        OperationResult result = new OperationResult();
        if ("save".equals(operate.getType())) {
            DynamicObject data = model.getDataEntity();
            SaveServiceHelper.save(new DynamicObject[] {data});
            result.getSuccessPkIds().add(data.getPkValue());
            model.setDataChanged(false);
            // a new bill once saved is shown as the saved bill
            parameter.setStatus(OperationStatus.EDIT);
        } else if ("close".equals(operate.getType())) {
            close();
        } else if ("newentry".equals(operate.getType()) || "deleteentry".equals(operate.getType())) {
            // the form's entry grid: a new row, or the current row removed
            String entry = config.getEntryFields().keySet().iterator().next();
            if ("newentry".equals(operate.getType())) {
                model.createNewEntryRow(entry);
            } else {
                model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
            }
        }
        result.setSuccess(true);
        return result;
    }

    /** The user answers the open confirm box; the plug-in that asked hears the answer. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            throw new IllegalStateException(getFormId() + " shows no confirm box");
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) currentPlugin(listener.getPlugin())).confirmCallBack(event);
        } else {
            for (IFormPlugin plugin : plugins()) {
                plugin.confirmCallBack(event);
            }
        }
    }

    /** The page is to close (by the user, or by a plug-in's close()): beforeClosed may keep it open. */
    public void requestClose() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : plugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            recordAction("close cancelled");
            return;
        }
        doClose();
    }

    private void doClose() {
        if (VIEWS.remove(getPageId()) == null) {
            return;
        }
        recordAction("closed" + (returnData == null ? "" : ", returns " + returnData));
        EventObject event = new EventObject(this);
        for (IFormPlugin plugin : plugins()) {
            plugin.pageRelease(event);
            plugin.destory();
        }
        PageCache.release(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof IFormPlugin) {
            IFormView parent = getParentView();
            Object plugin = parent instanceof FormView ? ((FormView) parent).currentPlugin(callBack.getPlugin()) : callBack.getPlugin();
            ((IFormPlugin) plugin).closedCallBack(
                    new ClosedCallBackEvent(parent == null ? this : parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return config.getEntityTypeId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public void initialize(FormShowParameter showParameter) {
        recordAction("initialize " + showParameter.getFormId());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        plugins();
        Control control = controls.get(key);
        if (control != null) {
            return (T) control;
        }
        // control keys match ignoring case, as the host's do
        for (Map.Entry<String, Control> made : controls.entrySet()) {
            if (made.getKey().equalsIgnoreCase(key)) {
                return (T) made.getValue();
            }
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        for (IFormPlugin plugin : plugins()) {
            plugin.onGetControl(args);
        }
        if (args.getControl() != null) {
            pluginControls.add(key);
        }
        control = args.getControl() != null ? args.getControl() : newControl(key);
        if (control == null) {
            return null;
        }
        if (control.getKey() == null) {
            control.setKey(key);
        }
        control.setView(this);
        controls.put(key, control);
        listen(control);
        return (T) control;
    }

    /** The state that the client reports of a grid of the page. */
    public AbstractGrid.GridState gridState(String key) {
        return gridStates.computeIfAbsent(key, k -> new AbstractGrid.GridState());
    }

    /** A control of the type the form metadata gives the key, or null when it names no such key. */
    protected Control newControl(String key) {
        String type = config.getControlTypes().get(key);
        if (type == null) {
            return null;
        }
        for (String pkg : Arrays.asList("kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.list.",
                "kd.bos.form.spread.", "kd.bos.ext.form.control.", "kd.bos.form.mcontrol.mobtable.", "kd.bos.filter.",
                "kd.bos.report.filter.")) {
            try {
                Control control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                control.setKey(key);
                control.setView(this);
                if (control instanceof EntryGrid) {
                    for (String field : config.getEntryFields().getOrDefault(key, new ArrayList<>())) {
                        ((EntryGrid) control).getItems().add(getControl(field));
                    }
                }
                if (control instanceof BillList && config.getControlEntities().containsKey(key)) {
                    ((BillList) control).setup(config.getControlEntities().get(key), config.getControlColumns().getOrDefault(key, new ArrayList<>()), null);
                }
                if (control instanceof Tab) {
                    ((Tab) control).setPages(config.getTabPages().getOrDefault(key, new ArrayList<>()));
                }
                if (control instanceof FieldEdit) {
                    for (Map.Entry<String, List<String>> entry : config.getEntryFields().entrySet()) {
                        if (entry.getValue().contains(key)) {
                            ((FieldEdit) control).setEntryKey(entry.getKey());
                        }
                    }
                }
                return control;
            } catch (ClassNotFoundException e) {
                // not in this package: try the next
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key + " of type " + type, e);
            }
        }
        throw new IllegalStateException("unknown control type " + type + " of " + key);
    }

    /** The form's metadata tree: the controls made so far, else one of each key's metadata type (the plug-ins are not asked). */
    @Override
    public Container getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey(getFormId());
        root.setView(this);
        for (String key : config.getControlTypes().keySet()) {
            Control control = controls.containsKey(key) ? controls.get(key) : newControl(key);
            if (control != null) {
                root.getItems().add(control);
            }
        }
        return root;
    }

    @Override
    public void createControlIndex(List<? extends Control> items) {
        for (Control control : items) {
            control.setView(this);
            controls.put(control.getKey(), control);
            if (control instanceof Container) {
                createControlIndex(((Container) control).getItems());
            }
        }
    }

    @Override
    public void addCustomControls(String... keys) {
        recordAction("custom controls " + Arrays.toString(keys));
    }

    @Override
    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : VIEWS.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public IFormView getView(String pageId) {
        return VIEWS.get(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        plugins();
        return (T) services.get(type);
    }

    @Override
    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        String formId = showParameter instanceof ListShowParameter && !FormMetadataCache.hasForm(showParameter.getFormId())
                ? ((ListShowParameter) showParameter).getBillFormId() : showParameter.getFormId();
        recordAction("show form " + formId + (showParameter.getCaption() == null ? "" : " '" + showParameter.getCaption() + "'")
                + " " + showParameter.getOpenStyle().getShowType());
        PENDING_SHOWS.add(new Object[] {showParameter, this});
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the runner has no client: a page's actions are recorded as they happen
    }

    @Override
    public void activate() {
        recordAction("activate");
    }

    @Override
    public void close() {
        recordAction("close");
        PENDING_CLOSES.add(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        recordAction("return data " + data);
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        recordAction("title " + title);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        recordAction("visible " + visible + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        recordAction("enable " + enable + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        recordAction("enable " + enable + " row " + row + " " + Arrays.toString(keys));
    }

    @Override
    public void updateView() {
        recordAction("update view");
    }

    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof EntryGrid) {
            ((EntryGrid) controls.get(key)).bindData();
            DynamicObjectCollection rows = model.getEntryEntity(((EntryGrid) controls.get(key)).getEntryKey());
            StringBuilder text = new StringBuilder("update " + key + ": " + rows.size() + " row(s)");
            rows.forEach(row -> text.append("\n    ").append(row.getValues()));
            recordAction(text.toString());
        } else {
            recordAction("update " + key);
        }
    }

    @Override
    public void updateView(String key, int row) {
        recordAction("update " + key + " row " + row);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        recordAction("update metadata " + key + " " + metadata);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        recordAction("client command " + command + " " + Arrays.toString(args));
    }

    @Override
    public void showMessage(String msg) {
        recordAction("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        recordAction("message: " + msg + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        recordAction("confirm (" + options + ", " + (listener == null ? null : listener.getCallBackId()) + "): " + msg
                + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        recordAction("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, Integer duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        recordAction("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer duration) {
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        recordAction("error: " + msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        recordAction("operation result: " + result);
    }

    @Override
    public void showLoading(LocaleString text) {
        recordAction("loading " + text);
    }

    @Override
    public void hideLoading() {
        recordAction("loading done");
    }

    /** What the page sends its client: recorded. */
    private class ClientViewProxy implements IClientViewProxy {
        @Override
        public void addAction(String action, Object param) {
            recordAction(action + " " + param);
        }

        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            recordAction(key + "." + methodName + Arrays.toString(args));
        }

        @Override
        public void preInvokeControlMethod(String key, String methodName, Object... args) {
            invokeControlMethod(key, methodName, args);
        }
    }
}
