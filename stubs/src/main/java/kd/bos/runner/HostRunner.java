// Stand-in for the host platform (kd.bos): the runner that does the host's part for the project's plug-ins.
package kd.bos.runner;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.service.LogServiceImpl;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.report.filter.ReportFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs a script of steps as the host would, and prints after each step what the pages did.
 * One step a line; '#' starts a comment. Paths are relative to the script's folder.
 *
 * <pre>
 * data FILE.json|{json}                  load rows into the store ({"entity": [{row}, ...]})
 * sql FILE.sql|STATEMENTS                run SQL on the database
 * user ID [ORGID]                        the current user (and org) of the request context; a stored bos_user row gives its name
 * open FORMID [{params}]                 open a form with custom parameters; "pkId" opens a row,
 *                                        "Status" ADDNEW|EDIT|VIEW, "appId" the application
 * list ENTITY [{params}]                 open the list page of an entity
 * view FORMID|PAGEID                     make an open page the current one
 * cache KEY VALUE                        put a value in the current page's page cache (what a page outside the project keeps there)
 * set FIELD VALUE [ROW]                  set a field (VALUE is JSON, else text)
 * click KEY | item KEY ITEM [OPKEY]      click a control, or an item of a toolbar
 * op OPKEY                               run an operation (beforeDoOperation, action, afterDoOperation);
 *                                        newentry/deleteentry add a row to the entry grid or remove its current row
 * select KEY VALUE...                    select list rows by primary key, entry rows by index, or check tree nodes by id;
 *                                        a row the list or grid does not show is refused and nothing is selected
 * filter [ORGID...] [FIELD=VALUE...]     search the current list's filter container with the main orgs (ids) and
 *                                        common filter values (text) chosen: filterContainerSearchClick, then the list reloads
 * tree KEY NODEID [PARENTID]             click a tree node; a node the tree does not show is refused and nothing is clicked
 * cell KEY FIELD ROW [double] | link KEY FIELD ROW  click (or double-click) an entry cell, or a hyperlink cell (a list's opens the bill)
 * search KEY TEXT | tab KEY TABKEY       search box enter (a report filter: its search), tab selection
 * custom KEY EVENT [ARGS]                a custom control's event
 * upload KEY FILE...                     upload files into an attachment panel (kept in the temp file cache)
 * f7 FIELD [ROW]                         open the lookup list of a base-data field
 * ok                                     a lookup list returns its selected rows and closes
 * confirm Yes|No|OK|Cancel               answer the current page's confirm box (OK on an OK/Cancel box answers Yes, as on the host)
 * close                                  the user closes the current page
 * spread KEY ACTION {post}               a spread client action (cellClick, updateCellValue...)
 * bookmarks KEY ID [MARK...]             a web-office document answers getAllBookmarks(ID) with its bookmarks
 * msg SOURCEFORM OPERATION [JSONARRAY|FILE.json]  a page outside the project sends the current page a message: its
 *                                        plug-ins that are main pages get dealMsg(CommandParam(SOURCEFORM, this form, OPERATION, params))
 * webapi CLASS {params}                  call a web-API plug-in's doCustomService
 * call CLASS METHOD [args...]            call a public method of a project class (args are JSON values, comma-separated;
 *                                        {"$ref": ENTITY, "id": ID} passes that stored row, loaded with its entity type;
 *                                        a class without a no-argument constructor is made with the call's arguments)
 * dump ENTITY | cube NAME                print an entity's stored rows, or a cube's cells
 * cubedata NAME FILE.json|{json}         store cells in a cube: {"dims": [...], "measure", "cells": [[member..., value]]}
 * </pre>
 */
public class HostRunner {
    private final Path base;
    private final StringBuilder out = new StringBuilder();
    private FormView current;

    public HostRunner(Path base) {
        this.base = base;
        ServiceFactory.register(ILogService.class, new LogServiceImpl());
        FormView.reset();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: HostRunner SCRIPT");
            System.exit(2);
        }
        Path script = Paths.get(args[0]).toAbsolutePath();
        HostRunner runner = new HostRunner(script.getParent());
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            runner.step(line);
            System.out.print(runner.takeOutput());
        }
        System.exit(0);
    }

    /** Runs the steps as a new session (fresh store, cubes and request context) and returns all that was printed. */
    public static String run(Path base, String... steps) {
        HostData.reset();
        OlapConnection.resetCubes();
        HostRunner runner = new HostRunner(base);
        for (String step : steps) {
            runner.step(step);
        }
        return runner.takeOutput();
    }

    public String takeOutput() {
        String text = out.toString();
        out.setLength(0);
        return text;
    }

    /**
     * Runs one step (one request: the thread's cache starts empty, and each page it reaches has its
     * plug-ins made anew) and prints it with what the pages did.
     */
    public void step(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        out.append("> ").append(trimmed).append('\n');
        ThreadCache.clear();
        FormView.newRequest();
        FormView lastBefore = FormView.current();
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        try {
            String result = execute(trimmed);
            if (result != null) {
                out.append(result.endsWith("\n") ? result : result + "\n");
            }
        } catch (RuntimeException | ReflectiveOperationException | IOException | SQLException | LinkageError e) {
            // a library that fails to load (e.g. at its licence check) fails the step, not the script
            Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
            FormView.record(current, "error: " + error + (error instanceof ExceptionInInitializerError ? ": " + error.getCause() : ""));
        }
        awaitBackground(threadsBefore);
        boolean flushed = false;
        while (!flushed) {
            try {
                FormView.flush();
                flushed = true;
            } catch (RuntimeException | LinkageError e) {
                FormView.record(current, "error: " + e);
            }
        }
        for (String recorded : FormView.takeLog()) {
            out.append("  ").append(recorded.replace("\n", "\n  ")).append('\n');
        }
        FormView last = FormView.current();
        if (last != lastBefore || current != null && FormView.find(current.getPageId()) != current) {
            current = last;
        }
    }

    /**
     * The user's next step comes after the work the step handed to other threads: waits (at most
     * 20 s) until each thread started since is over, and each pool worker idle in its pool.
     */
    private static void awaitBackground(Set<Thread> before) {
        long end = System.currentTimeMillis() + 20000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                String stack = Arrays.toString(thread.getValue());
                boolean worker = stack.contains("ThreadPoolExecutor.runWorker") || stack.contains("ForkJoinWorkerThread.run");
                boolean idle = stack.contains("ThreadPoolExecutor.getTask") || stack.contains("ForkJoinPool.awaitWork")
                        || stack.contains("TimerThread.mainLoop");
                if (thread.getKey() != Thread.currentThread() && thread.getKey().isAlive() && !idle
                        && (worker || !before.contains(thread.getKey()))) {
                    busy = true;
                }
            }
            if (busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private String execute(String line) throws ReflectiveOperationException, IOException, SQLException {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (words[0]) {
            case "data":
                if (rest.startsWith("{")) {
                    HostData.loadJsonText(rest);
                } else {
                    HostData.loadJson(base.resolve(rest));
                }
                return null;
            case "sql":
                if (rest.endsWith(".sql")) {
                    HostData.runSql(base.resolve(rest));
                } else {
                    HostData.runSql(rest);
                }
                return null;
            case "user":
                RequestContext.getOrCreate().setUserId(args[0]);
                DynamicObject user = HostData.find("bos_user", Long.parseLong(args[0]));
                if (user != null && user.getString("name") != null) {
                    RequestContext.getOrCreate().setUserName(user.getString("name"));
                }
                if (args.length > 1) {
                    RequestContext.getOrCreate().setOrgId(Long.parseLong(args[1]));
                }
                return null;
            case "open":
                return open(args[0], rest.substring(args[0].length()).trim(), false);
            case "list":
                return open(args[0], rest.substring(args[0].length()).trim(), true);
            case "cache":
                view().getPageCache().put(args[0], rest.substring(args[0].length()).trim());
                return null;
            case "view":
                current = FormView.find(args[0]);
                return current == null ? "no open page " + args[0] : null;
            case "set":
                return set(rest);
            case "click":
                control(args[0]).click();
                return null;
            case "item":
                control(args[0]).itemClick(args[1], args.length > 2 ? args[2] : args[1]);
                return null;
            case "op":
                view().invokeOperation(args[0]);
                return null;
            case "select":
                return select(args);
            case "filter":
                return filter(args);
            case "tree":
                if (((TreeView) control(args[0])).findNode(args[1]) == null) {
                    return "refused: " + args[0] + " shows no node " + args[1] + "; nothing clicked";
                }
                ((TreeView) control(args[0])).treeNodeClick(args.length > 2 ? args[2] : null, args[1]);
                return null;
            case "cell":
                model().setEntryCurrentRowIndex(((EntryGrid) control(args[0])).getEntryKey(), Integer.parseInt(args[2]));
                ((EntryGrid) control(args[0])).cellClick(args[1], Integer.parseInt(args[2]), args.length > 3 && "double".equals(args[3]));
                return null;
            case "link":
                if (view() instanceof ListView && control(args[0]) instanceof BillList) {
                    ((ListView) view()).billListHyperLinkClick(args[1], Integer.parseInt(args[2]));
                } else {
                    ((AbstractGrid) control(args[0])).hyperLinkClick(args[1], Integer.parseInt(args[2]));
                }
                return null;
            case "search":
                if (control(args[0]) instanceof ReportFilter) {
                    ((ReportFilter) control(args[0])).search();
                    return null;
                }
                ((Search) control(args[0])).search(args.length > 1 ? rest.substring(args[0].length()).trim() : "");
                return null;
            case "tab":
                ((Tab) control(args[0])).selectTab(args[1]);
                return null;
            case "custom":
                return custom(args);
            case "upload":
                return upload(args);
            case "f7":
                ((BasedataEdit) control(args[0])).f7Click(args.length > 1 ? Integer.parseInt(args[1]) : -1);
                return null;
            case "ok":
                ((ListView) view()).returnSelection();
                return null;
            case "confirm":
                view().answerConfirm(MessageBoxResult.valueOf(args[0]));
                return null;
            case "close":
                view().requestClose();
                return null;
            case "spread":
                return spread(args[0], args[1], rest.substring(rest.indexOf(args[1]) + args[1].length()).trim());
            case "bookmarks":
                return bookmarks(args);
            case "msg":
                return message(args[0], args[1], rest.substring(rest.indexOf(args[1]) + args[1].length()).trim());
            case "webapi":
                return webApi(args[0], rest.substring(args[0].length()).trim());
            case "call":
                return call(args[0], args[1], rest.substring(rest.indexOf(args[1]) + args[1].length()).trim());
            case "dump":
                return HostData.dump(args[0]);
            case "cube":
                return OlapConnection.dumpCells(args[0]);
            case "cubedata":
                return cubeData(args[0], rest.substring(args[0].length()).trim());
            default:
                throw new IllegalArgumentException("unknown step " + words[0]);
        }
    }

    private String open(String id, String json, boolean list) {
        Map<String, Object> params = json.isEmpty() ? new LinkedHashMap<>() : toJava(JSON.parseObject(json, Feature.OrderedField));
        Object appId = params.remove("appId");
        FormShowParameter parameter;
        if (list) {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId(id);
            listParameter.setCustomParams(params);
            parameter = listParameter;
        } else {
            params.put("formId", id);
            String type = FormMetadataCache.getFormConfig(id).getFormType();
            if (("base".equals(type) || "bill".equals(type)) && !params.containsKey("pkId")) {
                params.put("pkId", null);
            }
            parameter = FormShowParameter.createFormShowParameter(params);
        }
        parameter.setAppId(appId == null ? null : appId.toString());
        FormView.show(parameter, null);
        return null;
    }

    /** set FIELD VALUE [ROW]: the value is JSON, else text; a last whole number after it is the entry row. */
    private String set(String rest) {
        String field = rest.split("\\s+", 2)[0];
        String value = rest.substring(field.length()).trim();
        int space = value.lastIndexOf(' ');
        if (space > 0 && value.substring(space + 1).matches("\\d+") && !isJson(value)) {
            model().setValue(field, parseValue(value.substring(0, space).trim()), Integer.parseInt(value.substring(space + 1)));
        } else {
            model().setValue(field, parseValue(value));
        }
        return null;
    }

    private static boolean isJson(String text) {
        try {
            JSON.parse(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String select(String[] args) {
        Control control = control(args[0]);
        String[] values = Arrays.copyOfRange(args, 1, args.length);
        if (control instanceof TreeView) {
            for (String nodeId : values) {
                ((TreeView) control).treeNodeCheck(nodeId, true);
            }
        } else if (control instanceof BillList) {
            Object[] pks = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                pks[i] = parseValue(values[i]);
                String pk = String.valueOf(pks[i]);
                // the user ticks only the rows the list shows
                if (((BillList) control).getRows().stream().noneMatch(row -> String.valueOf(row.getPkValue()).equals(pk))) {
                    return "refused: " + args[0] + " shows no row " + pk + "; nothing selected";
                }
            }
            ((BillList) control).userSelectRowsByPk(pks);
        } else {
            EntryGrid grid = (EntryGrid) control;
            int[] rows = Arrays.stream(values).mapToInt(Integer::parseInt).toArray();
            int count = model().getEntryRowCount(grid.getEntryKey());
            for (int row : rows) {
                if (row < 0 || row >= count) {
                    return "refused: " + args[0] + " shows no row " + row + "; nothing selected";
                }
            }
            if (rows.length > 0) {
                model().setEntryCurrentRowIndex(grid.getEntryKey(), rows[0]);
            }
            grid.userSelectRows(rows);
        }
        return null;
    }

    /** filter [ORGID...] [FIELD=VALUE...]: the user searches the current list's filter container. */
    private String filter(String[] args) {
        if (!(view() instanceof ListView)) {
            return view().getFormId() + " is not a list";
        }
        List<Long> mainOrgIds = new ArrayList<>();
        Map<String, Object> values = new LinkedHashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals > 0) {
                values.put(arg.substring(0, equals), arg.substring(equals + 1));
            } else {
                mainOrgIds.add(Long.parseLong(arg));
            }
        }
        ((ListView) view()).filterContainerSearch(mainOrgIds, values);
        return null;
    }

    private String custom(String[] args) {
        String eventArgs = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;
        CustomEventArgs event = new CustomEventArgs(control(args[0]), args[0], args[1], eventArgs);
        for (IFormPlugin plugin : view().plugins()) {
            plugin.customEvent(event);
        }
        return null;
    }

    /** The document in a web-office control answers a bookmark request: onGetAllBookmarks of the page's plug-ins. */
    private String bookmarks(String[] args) throws ReflectiveOperationException {
        WebOfficeBookmarkEvent event = new WebOfficeBookmarkEvent(control(args[0]), args[1],
                new ArrayList<>(Arrays.asList(Arrays.copyOfRange(args, 2, args.length))));
        for (IFormPlugin plugin : view().plugins()) {
            try {
                plugin.getClass().getMethod("onGetAllBookmarks", WebOfficeBookmarkEvent.class).invoke(plugin, event);
            } catch (NoSuchMethodException e) {
                // a plug-in that does not listen to the document
            }
        }
        return null;
    }

    /** The user uploads files into an attachment panel: each is kept in the temp file cache under a URL. */
    private String upload(String[] args) throws IOException {
        Object[] urls = new Object[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            Path file = base.resolve(args[i]);
            Map<String, String> info = new LinkedHashMap<>();
            info.put("name", file.getFileName().toString());
            info.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(file.getFileName().toString(), Files.readAllBytes(file), 3600));
            urls[i - 1] = info;
        }
        ((AttachmentPanel) control(args[0])).upload(urls);
        return null;
    }

    private String spread(String key, String action, String json) throws ReflectiveOperationException {
        Spread spread = (Spread) control(key);
        SpreadPostDataInfo post = new SpreadPostDataInfo();
        // as the client posts it: small whole numbers stay Integer
        post.setValues(json.isEmpty() ? new LinkedHashMap<>() : JSON.parseObject(json, Feature.OrderedField));
        spread.setPostDataInfo(post);
        ISpreadAction spreadAction = view().getService(ISpreadAction.class);
        if (spreadAction == null) {
            return "the page has no spread action";
        }
        ISpreadAction.class.getMethod(action, SpreadEvent.class).invoke(spreadAction, new SpreadEvent(spread, post));
        return null;
    }

    /**
     * A page whose plug-in is not in the project (e.g. the query designer) sends the current page a
     * message, as MainPage.sendMsg does: the page's main-page plug-ins deal with the CommandParam.
     */
    private String message(String source, String operation, String json) throws ReflectiveOperationException, IOException {
        String array = json.isEmpty() ? "[]" : json.startsWith("[") ? json : Files.readString(base.resolve(json));
        Object[] params = JSON.parseArray(array).toArray();
        Class<?> mainPage = Class.forName("kd.epm.eb.budget.formplugin.pageinteraction.MainPage");
        Class<?> commandParam = Class.forName("kd.epm.eb.budget.formplugin.pageinteraction.CommandParam");
        Object command = commandParam.getConstructor(String.class, String.class, String.class, Object[].class)
                .newInstance(source, view().getFormId(), operation, params);
        for (IFormPlugin plugin : view().plugins()) {
            if (mainPage.isInstance(plugin)) {
                mainPage.getMethod("dealMsg", commandParam).invoke(plugin, command);
            }
        }
        return null;
    }

    /** A web API is called with its request parameters: each is text, a JSON value in its JSON form. */
    private String webApi(String className, String json) throws ReflectiveOperationException {
        Map<String, Object> params = new LinkedHashMap<>();
        if (!json.isEmpty()) {
            JSONObject request = JSON.parseObject(json, Feature.OrderedField);
            request.forEach((key, value) -> params.put(key, value == null || value instanceof String ? value : JSON.toJSONString(value)));
        }
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        return String.valueOf(plugin.doCustomService(params));
    }

    /**
     * Calls a public method by name with as many JSON arguments as it takes: the first overload
     * the arguments convert to; {"$ref": entity, "id": id} for a data entity is that stored row.
     * An instance method runs on the instance that instance() gives. Prints what the method
     * returns, as JSON.
     */
    private String call(String className, String methodName, String json) throws ReflectiveOperationException {
        JSONArray args = json.isEmpty() ? new JSONArray() : JSON.parseArray("[" + json + "]");
        Class<?> type = Class.forName(className);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    Class<?> parameterType = method.getParameterTypes()[i];
                    if (parameterType == String.class && args.get(i) != null && !(args.get(i) instanceof String)) {
                        throw new IllegalArgumentException("argument " + i + " is not text");
                    }
                    if (DynamicObject.class.isAssignableFrom(parameterType) && args.get(i) instanceof JSONObject
                            && args.getJSONObject(i).containsKey("$ref")) {
                        // a stored row, loaded with its entity type (null when none is stored)
                        values[i] = BusinessDataServiceHelper.loadSingle(args.getJSONObject(i).get("id"), args.getJSONObject(i).getString("$ref"));
                        continue;
                    }
                    values[i] = args.getObject(i, method.getGenericParameterTypes()[i]);
                    if (values[i] != null && args.get(i) instanceof JSONObject) {
                        setProperties(values[i], args.getJSONObject(i));
                    }
                    if (values[i] == null && args.get(i) != null || values[i] != null && !box(parameterType).isInstance(values[i])) {
                        throw new IllegalArgumentException("argument " + i);
                    }
                }
            } catch (RuntimeException e) {
                continue;
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : instance(type, method, values);
            Object result = method.invoke(target, values);
            SerializeConfig config = new SerializeConfig();
            config.put(DynamicObject.class, (serializer, value, name, fieldType, features) -> serializer.write(((DynamicObject) value).getValues()));
            if (method.getReturnType() == void.class) {
                return null;
            }
            // a getter that fails on this value is left out
            try {
                return JSON.toJSONString(result, config, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.IgnoreErrorGetter);
            } catch (StackOverflowError e) {
                // a result that refers back to itself: what repeats is printed as a reference
                return JSON.toJSONString(result, config, SerializerFeature.IgnoreErrorGetter);
            }
        }
        throw new IllegalArgumentException("no public method " + methodName + " of " + className + " takes these " + args.size() + " argument(s)");
    }

    /** Sets the properties that a constructor with arguments left out, through their setters. */
    private static void setProperties(Object bean, JSONObject properties) throws ReflectiveOperationException {
        for (Method setter : bean.getClass().getMethods()) {
            String name = setter.getName();
            if (name.startsWith("set") && name.length() > 3 && setter.getParameterCount() == 1) {
                String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                if (properties.containsKey(key)) {
                    setter.invoke(bean, (Object) properties.getObject(key, setter.getGenericParameterTypes()[0]));
                }
            }
        }
    }

    /**
     * The instance a call runs on: the one a static getInstance() or get() returns, else a new one;
     * a class without a no-argument constructor is made with the call's arguments, as a request
     * service is made with the request it serves (the Excel add-in's ExcelOpenReportService).
     */
    private static Object instance(Class<?> type, Method call, Object[] values) throws ReflectiveOperationException {
        for (String factory : new String[] {"getInstance", "get"}) {
            try {
                Method method = type.getMethod(factory);
                if (Modifier.isStatic(method.getModifiers()) && type.isAssignableFrom(method.getReturnType())) {
                    return method.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // no such factory: try the next
            }
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            return type.getConstructor(call.getParameterTypes()).newInstance(values);
        }
    }

    private static Class<?> box(Class<?> type) {
        return MethodType.methodType(type).wrap().returnType();
    }

    /** Stores cells in a cube: {"dims": [dimension...], "measure": name (default fmoney), "cells": [[member..., value]...]}. */
    private String cubeData(String cubeName, String json) throws IOException {
        JSONObject data = JSON.parseObject(json.startsWith("{") ? json : Files.readString(base.resolve(json)), Feature.OrderedField);
        String[] dims = data.getJSONArray("dims").toArray(new String[0]);
        String measure = data.getString("measure") == null ? "fmoney" : data.getString("measure");
        CellSet cells = new CellSet(dims, new String[] {measure});
        for (Object cell : data.getJSONArray("cells")) {
            JSONArray values = (JSONArray) cell;
            String[] members = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                members[i] = values.getString(i);
            }
            cells.set(members, measure, values.get(dims.length));
        }
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(dims);
        save.setMeasures(new String[] {measure});
        OlapConnection connection = new OlapConnection(cubeName);
        connection.Open();
        new OlapCommand(connection, save).executeSave(cells);
        connection.Close();
        return null;
    }

    private FormView view() {
        if (current == null) {
            throw new IllegalStateException("no page is open");
        }
        return current;
    }

    private FormDataModel model() {
        return (FormDataModel) view().getModel();
    }

    private Control control(String key) {
        Control control = view().getControl(key);
        if (control == null) {
            throw new IllegalArgumentException(view().getFormId() + " has no control " + key + " in the form metadata");
        }
        return control;
    }

    /** A JSON value as Java: whole numbers are Long, objects maps, arrays lists; else the text itself. */
    static Object parseValue(String text) {
        try {
            return toJava(JSON.parse(text, Feature.OrderedField));
        } catch (RuntimeException e) {
            return text;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T toJava(Object value) {
        if (value instanceof Integer) {
            return (T) Long.valueOf((Integer) value);
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> map.put(k, toJava(v)));
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(toJava(v)));
            return (T) list;
        }
        return (T) value;
    }
}
