/*
 * Drives a budget analysis form in two modes, chosen by the dc custom parameter. With dc "1" it
 * acts as a settings dialog: the user ticks one dimension and one analysis mode, and the choice
 * goes back to the parent form. In any other mode it queries budget balances through
 * BgControlCallerImpl for the members of the chosen dimension and fills the entry grid. Hyperlinks
 * on that grid drill into child members, into shorter periods, or down to individual control
 * records, and a breadcrumb bar lets the user walk back up. Each request reads and writes state
 * through IPageCache as Base64-serialized objects (labelList, pathMap, pathEntityMap,
 * balanceCache, bgControl, header). Because of this, the setup done in afterCreateNewData must run
 * before any click, hyperlink or refresh handler. The toolbar can refresh the grid or export the
 * selected rows to an xlsx file through Apache POI.
 */
package kd.epm.eb.formplugin.analyze;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.billlist.BillListUtil;
import kd.epm.eb.business.control.BillPreOpenCheckUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 分析方式
 */
public class AnalyzeWayPlugin extends AbstractListPlugin implements HyperLinkClickListener, RowClickEventListener{



    /**
     * Page-cache key for the serialized custom-dimension collection. buildCustomDimInfo writes it
     * and getCustomDimsInfoCache reads it, so later requests in the same page skip the
     * epm_dimension query.
     */
    private static final String CUSTOMDIMSINFOCACHE     = "customDimsInfoCache";


    /**
     * Key of the grid that holds the results. Each row is either one budget balance (amount view)
     * or one control record (bill view).
     */
    private static final String ENTRYENTITY = "entryentity";


    /**
     * The nine dimension checkboxes of the settings dialog, which setCheckBoxField treats as one
     * radio group. Its test for eight unchecked siblings equals this list's size minus the clicked
     * key.
     */
    private static final List<String> keys = Arrays.asList("account", "entity", "period", "execustomdim1", "execustomdim2", "execustomdim3", "execustomdim4", "execustomdim5","execustomdim6");

    /** 期间集合*/
    private static final List<String> periodLists = Arrays.asList("M_Q", "M_HF","Q_HF");

    /** 分析字段集合*/
    private static final List<String> analyzeLists = Arrays.asList("budget", "occupy", "execute","balance");

    /** 分析预算集合*/
    private static final List<String> budgetLists = Arrays.asList("budget", "budget1","balance", "balance1");

    /** 维度匹配 */
    private static final String EB_DIMMEMBERMAPPING = "eb_dimmembermapping";
    /** 关联分析 */
    private static final String EB_RELEVANCEANALYZE = "eb_relevanceanalyze";

    /** 自定义维度*/
    private       DynamicInfoCollection      customdimInfo               = null;

    /**
     * Custom dimensions of the model, filled by createNetherEntity. dimMapAddNumber,
     * setUserDefCustom and entitySetUserdef loop over it, so they only work after that assignment
     * in the same request; the field is not kept in the page cache.
     */
    private Map<String,String> userDefine = null;

    /**
     * Matches every non-digit, so replaceAll("") keeps only the digits. For example "M_Q2" becomes
     * "2" and "M_M03" becomes "03".
     */
    private static final Pattern   COM                    = Pattern.compile("[^0-9]");

    /**
     * Logs the failures of the balance query, the workbook write and date parsing;
     * structureAnalyze also logs its record filter here.
     */
    private final static Log log = LogFactory.getLog(AnalyzeWayPlugin.class);

    /**
     * The settings dialog only needs its checkbox captions. The analysis view has to run its first
     * query here so that the grid and breadcrumb exist before any click arrives.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (!isPandectView()) {
            this.buildCustomDimInfo();
        } else {
            this.buildRelevanceAnalyze();
        }
    }

    /**
     * Builds the first level of the analysis view. It reads the serialized retureMap parameter
     * (dimen, analyze, customdimMap), copies the values it needs into the page cache, and draws
     * the first breadcrumb label. Hierarchy mode then queries the direct children of the selected
     * member; detail mode queries every leaf under it. The resulting row-index-to-balance map is
     * stored in pathEntityMap under the first label's text.
     */
    private void buildRelevanceAnalyze() {
        IFormView view = getView();

        String retureMap1 = (String) view.getFormShowParameter().getCustomParam("retureMap");
        Map<String, String> retureMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(retureMap1);
        Long modelId = getFormModelId();
        // Kept as a string because IPageCache only stores strings.
        this.getPageCache().put("modelId", String.valueOf(modelId));

        // Copied into this page's cache so that getCustomdimMap, which only reads the cache, works
        // in this view as well as in the dialog.
        String custom = retureMap.get("customdimMap");
        this.getPageCache().put("customdimMap", custom);
        this.getPageCache().put("retureMap", retureMap1);
        String fieldName = (String) view.getFormShowParameter().getCustomParam("fieldName");
        this.getPageCache().put("fieldName", fieldName);

        String dimen = retureMap.get("dimen");

        String analyze = retureMap.get("analyze");

        Map<String, DynamicObject> dimenMap = this.getStringDynamicObjectMap(view);

        // openLeaf checks this number against M_Q, M_HF and Q_HF to decide how a clicked period
        // splits. structureAnalyze uses it to choose the half-year months.
        if(dimenMap.get("period") !=null){

            this.getPageCache().put("period",dimenMap.get("period").getString("number"));
        }

        // Keys are control keys such as execustomdim2, each mapped to the dimension's number and
        // name.
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = this.getCustomdimMap();

        //左侧组件
        String labelAp = this.buildLabelAp(dimen, dimenMap, customdimMap);
        // Stays null when the query returns no balance of the primary setting type, and then no
        // path level is recorded.
        Map<Integer, IBudgetBalance> balanceMap = null;
        //按层级分析
        if ("exehierarchy".equals(analyze)) {

            // iBudget is null here, so getDimensionID returns 0 and the selected member is taken
            // from dimenMap. If that member has no children, the array holds the member itself.
            DynamicObject[] dimObj = this.getDynamicObjects(modelId, dimen, dimenMap, customdimMap,null);
            List<DynamicObject> dimenObject = new ArrayList<>(dimObj.length);
            dimenObject.addAll(Arrays.asList(dimObj));

            // For a custom dimension, the children are also cached as levelCustom, keyed by the
            // dimension's control key and then by member name.
            if(dimen.contains("execustomdim")){
                //level 维度标识，object 自定义维度，维度下的成员
                Map<String,Map<String,DynamicObject>> levelCustom = new HashMap<>(dimenObject.size());
                Map<String,DynamicObject> levelMap = new HashMap<>(dimenObject.size());
                for (DynamicObject dynamicObject : dimenObject) {

                    levelMap.put(dynamicObject.getString("name"),dynamicObject);
                }
                levelCustom.put(dimen,levelMap);

                this.getPageCache().put("levelCustom",SerializationUtils.serializeToBase64(levelCustom));

            }

            // Records which mode produced the first grid: "tier" for hierarchy, "detail" for
            // leaves.
            this.getPageCache().put("resInit", "tier");
            //数据处理
            balanceMap = this.setIBudgetBalance(modelId, fieldName, dimen, dimenMap, customdimMap,null,dimenObject,null);

        } else {

            //获取基础成员维度
            DynamicObject[] dimObj = this.getDynamicObjects(modelId, dimen, dimenMap, customdimMap,null);

            // Written by getDynamicObjects just above. It names the member-tree entity (account,
            // entity, period or user-defined) that getWrongNodeList must query for children.
            String entityName = this.getPageCache().get("entityName");

            List<DynamicObject> wrongNodeList = new ArrayList<>(16);
            //向下钻取所有明细级数据
            List<DynamicObject> nodeList = this.getWrongNodeList(dimObj, wrongNodeList, modelId,entityName);

            //组装数据
            List<Map<String, String>> dimlist = this.getMapsFlite(nodeList, dimenMap, dimen, customdimMap,null,null);

            // Stops here because an empty member list would make an empty query. This also happens
            // when non-leaf members have no loaded children.
            if(dimlist.size()==0){

                throw new KDBizException(ResManager.loadKDString("当前维度没有明细数据。", "AnalyzeWayPlugin_0", "epm-eb-formplugin", new Object[]{}));
            }
            this.getPageCache().put("resInit", "detail");
            //数据处理
            balanceMap = this.setDetailEntity(modelId,fieldName, customdimMap, dimlist);
        }

        if (balanceMap != null) {

            //第一次下钻
            this.setPathEntityMap(labelAp, balanceMap);
        }

    }

    /**
     * Detail-mode version of setIBudgetBalance with gentler failures. When filtering leaves no
     * rows it only shows a tip. When no balance of the primary type exists it returns null without
     * a message. Like the hierarchy path, it caches a balanceCache snapshot so that a refresh can
     * rerun the same query.
     */
    private Map<Integer, IBudgetBalance> setDetailEntity(Long modelId, String fieldName,  Map<String, DynamicInfoCollection.InfoObject> customdimMap, List<Map<String, String>> dimlist) {


        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();


        // Only a column outside budget, occupy, execute and balance gets the period rows widened
        // by getDimensionCoyes; the four plain amount columns keep the single period.
        if(!analyzeLists.contains(fieldName)){
            if(dimlist.size()>0){

                // Row 0 still holds the original period, because getDimensionCoyes appends its
                // copies after the existing rows.
                String periodNumber = dimlist.get(0).get(SysDimensionEnum.Period.getNumber());

                this.getDimensionCoyes(dimlist, periodNumber);
            }

        }


        // The setting types depend only on the first row's period prefix, so every row is queried
        // under the same pair of types.
        Collection<String> type = this.dealSettingType(dimlist);

        // Returns null when the balance call throws. getiBudgetBalances(type, null) then gives an
        // empty list, so callers see a failure as "no data".
        Collection<IBudgetBalance> iBudgetBalances = this.getSelectBalance(modelId, bgControlCaller, dimlist, type);

        //BALANCE_CACHE缓存
        Map<String, Object> balanceCacheMap = new HashMap<>(16);
        balanceCacheMap.put("modelId", modelId);
        balanceCacheMap.put("dimlist", dimlist);
        balanceCacheMap.put("type", type);
        balanceCacheMap.put("fieldName", fieldName);
        balanceCacheMap.put("customdimMap", customdimMap);
        this.getPageCache().put("balanceCache", SerializationUtils.serializeToBase64(balanceCacheMap));
        //过滤预算维
        Collection<IBudgetBalance> moniBudgetBalances = this.getiBudgetBalances(type, iBudgetBalances);

        Map<Integer, IBudgetBalance> balanceMap = null;
        if (moniBudgetBalances.size() > 0) {
            //第一次排序
            this.getiBudgetBalances(moniBudgetBalances);

            // Dividing each amount by 1 leaves the value unchanged. The divisor is kept so that
            // amounts pass through one scaling point.
            String priceStr = "1";
            BigDecimal price = new BigDecimal(priceStr);
            //过滤无效数据
            Collection<IBudgetBalance> filterIBudgetBalance = this.getiFilterBalances(fieldName, moniBudgetBalances);
            if (filterIBudgetBalance.size() > 0) {
                // ArrayList.sort is stable, so after sorting by period the rows of one period keep
                // the descending account order from the first sort.
                this.isTimeSort(filterIBudgetBalance);
                //界面赋值
                balanceMap = this.buildEntryentity(customdimMap, price, filterIBudgetBalance);
            } else {

                this.getView().showTipNotification(ResManager.loadKDString("当前维度无有效数据。", "AnalyzeWayPlugin_1", "epm-eb-formplugin", new Object[]{}));
            }
        }
        return balanceMap;

    }

    /**
     * Sorts ascending by the balance's period number as text. Zero-padded numbers order correctly,
     * for example "M_M02" before "M_M10". Any collection that is not an ArrayList is left
     * unsorted.
     */
    private void isTimeSort(Collection<IBudgetBalance> filterIBudgetBalance) {

        if(filterIBudgetBalance instanceof ArrayList){

            ((ArrayList<IBudgetBalance>) filterIBudgetBalance).sort(new Comparator<IBudgetBalance>() {
                @Override
                public int compare(IBudgetBalance o1, IBudgetBalance o2) {

                    String account1 = o1.getPeriod(true).getNumber();
                    String account2 = o2.getPeriod(true).getNumber();
                    return account1.compareTo(account2);
                }
            });
        }

    }

    /**
     * Builds the single-label breadcrumb for the first level and returns its text, which becomes
     * the first pathEntityMap key. For an account the name comes from the fbasedataid reference,
     * for an entity from the member, and for a custom dimension from its InfoObject. The list is a
     * LinkedList because openLeaf and personMessage cast the deserialized value back to
     * LinkedList. No pathMap is written here, so personMessage ignores clicks until
     * buildStateLaberl has run.
     */
    private String buildLabelAp(String dimen, Map<String, DynamicObject> dimenMap, Map<String, DynamicInfoCollection.InfoObject> customdimMap) {

        //账户
        String label = null;
        if ("account".equals(dimen)) {

            DynamicObject dynamicObject = dimenMap.get(dimen);
            DynamicObject fbasedataid = (DynamicObject) dynamicObject.get("fbasedataid");

            label = fbasedataid.getString("name");
        }
        if ("entity".equals(dimen)) {

            DynamicObject dynamicObject = dimenMap.get(dimen);
            label = dynamicObject.getString("name");
        }
        if (dimen.contains("execustomdim")) {

            DynamicInfoCollection.InfoObject stringMap = customdimMap.get(dimen);
            label = (String) stringMap.getValueByPropName("name");
        }

        List<String> labelList = new LinkedList<>();

        FlexPanelAp flexPanelAp = new FlexPanelAp();

        flexPanelAp.setKey("flexpanelaps");

        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelAp0");
        labelAp.setFontSize(14);
        labelAp.setForeColor("themeColor");
        labelAp.setName(new LocaleString(label));
        labelList.add(label);
        this.getPageCache().put("labelList", SerializationUtils.serializeToBase64(labelList));
        flexPanelAp.getItems().add(labelAp);

        // Replaces the client-side metadata of the flexpanelaps container, so the label appears
        // without reopening the form.
        this.getView().updateControlMetadata("flexpanelaps", flexPanelAp.createControl());
        return label;
    }

    /**
     * Hierarchy and drill-down query. It builds one dimension map per member (or per period when
     * periodList is given), queries balances, keeps the primary setting type, drops rows without
     * amounts, and fills the grid. It throws when the member has no balance rows of that type,
     * read as "already at detail level". It also throws when every row is filtered out. This lets
     * openLeaf stop before it adds a breadcrumb level.
     */
    private Map<Integer, IBudgetBalance> setIBudgetBalance(Long modelId, String fieldName,
                                               String dimen, Map<String, DynamicObject> dimenMap,
                                               Map<String, DynamicInfoCollection.InfoObject> customdimMap,
                                               IBudgetBalance iBudget,List<DynamicObject> dimenObject,
                                               List<String> periodList) {

        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();

        // Set to "1" by getDimensionCoyes. A non-empty value stops the period rows from being
        // widened again on later drills in this page.
        String analyze = this.getPageCache().get("analyzeLists");
        //组装成员列表

        List<Map<String, String>> dimlist = this.getMapsFlite(dimenObject, dimenMap, dimen, customdimMap,iBudget,periodList);


        if (!analyzeLists.contains(fieldName)) {

            if (StringUtils.isEmpty(analyze)) {

                if(dimlist.size()>0){

                    String periodNumber = dimlist.get(0).get(SysDimensionEnum.Period.getNumber());

                    this.getDimensionCoyes(dimlist, periodNumber);
                }
            }
        }

        Collection<String> type = this.dealSettingType(dimlist);

        Collection<IBudgetBalance> iBudgetBalances = this.getSelectBalance(modelId, bgControlCaller, dimlist, type);

        //BALANCE_CACHE缓存
        Map<String, Object> balanceCacheMap = new HashMap<>(16);
        balanceCacheMap.put("modelId", modelId);
        balanceCacheMap.put("dimlist", dimlist);
        balanceCacheMap.put("type", type);
        balanceCacheMap.put("fieldName", fieldName);
        balanceCacheMap.put("customdimMap", customdimMap);
        this.getPageCache().put("balanceCache", SerializationUtils.serializeToBase64(balanceCacheMap));
        //过滤预算维
        Map<Integer, IBudgetBalance> integerIBudgetBalanceMap = null;
        // Filters by setting type first, so the "no children" error below means no balance of the
        // primary type came back.
        Collection<IBudgetBalance> moniBudgetBalances = this.getiBudgetBalances(type, iBudgetBalances);
        if (moniBudgetBalances.size() > 0) {
            //第一次排序
            this.getiBudgetBalances(moniBudgetBalances);
            String priceStr = "1";
            BigDecimal price = new BigDecimal(priceStr);

            //过滤无效数据
            Collection<IBudgetBalance> filterIBudgetBalance = this.getiFilterBalances(fieldName, moniBudgetBalances);
            if (filterIBudgetBalance.size() > 0) {
                //界面赋值
                this.isTimeSort(filterIBudgetBalance);
                integerIBudgetBalanceMap = this.buildEntryentity(customdimMap, price, filterIBudgetBalance);
            } else {

                throw new KDBizException(ResManager.loadKDString("当前维度无有效数据。", "AnalyzeWayPlugin_1", "epm-eb-formplugin", new Object[]{}));
            }
        } else {

            //已经是明细级,不需要下钻
            throw new KDBizException(ResManager.loadKDString("当前维度没有下级无法按层级分析。", "AnalyzeWayPlugin_2", "epm-eb-formplugin", new Object[]{}));
        }

        return integerIBudgetBalanceMap;
    }

    /**
     * Widens a cumulative period into all the periods up to it. Only the digit suffix is used:
     * "M_Q3" gives the prefix "M_Q" and the number 3. A copy of every original row is then
     * appended for M_Q1 and for M_Q2, so n rows become 3n. Monthly numbers ("M_M…") and numbers
     * ending in 1 add nothing. The cache flag is set whenever the digits form the suffix.
     */
    private void getDimensionCoyes(List<Map<String, String>> dimlist,
                                   String periodNumber) {

        Matcher matcher = COM.matcher(periodNumber);
        String trim = matcher.replaceAll("").trim();
        String substring = null;
        // Two-digit suffixes are tried first, so "M_M12" gives the prefix "M_M" and not "M_M1".
        if(trim.equals(periodNumber.substring(periodNumber.length()-2))){

            substring = periodNumber.substring(0,periodNumber.length()-2);
        }else if(trim.equals(periodNumber.substring(periodNumber.length()-1))){

            substring = periodNumber.substring(0,periodNumber.length()-1);
        }else{

            // For example "M_YearTotal" has no digits, so the rows stay as they are and the flag
            // is not set.
            return;
        }
        int month = Integer.parseInt(trim);
        if(month>1 && !periodNumber.startsWith("M_M")){
            //期间非月度
            List<Map<String,String>> dimlists = new ArrayList<>(dimlist.size());
            Map<String,String> dimMap = null;
            for (Map<String, String> map : dimlist) {

                dimMap = new HashMap<>(16);
                for (Map.Entry<String, String> entry : map.entrySet()) {

                    dimMap.put(entry.getKey(),entry.getValue());

                }

                dimlists.add(dimMap);
            }

            for (int i = 0; i < month - 1; i++) {

                List<Map<String,String>> arrayList = new ArrayList<>(dimlist.size());
                Map<String,String> hashMap = null;

                for (Map<String, String> map : dimlists) {

                    hashMap = new HashMap<>(16);
                    for (Map.Entry<String, String> entry : map.entrySet()) {

                        hashMap.put(entry.getKey(),entry.getValue());
                    }
                    arrayList.add(hashMap);
                }

                for (Map<String, String> map : arrayList) {

                    // For i = 0 and 1 with the prefix "M_Q" this writes M_Q1 and then M_Q2 into
                    // the copied rows.
                    map.put(SysDimensionEnum.Period.getNumber(),substring+(i+1));
                }
                dimlist.addAll(arrayList);
            }
        }

        this.getPageCache().put("analyzeLists", "1");

    }

    /**
     * Calls queryBalance and turns any exception into a log entry and a tip, returning null
     * instead of failing the request.
     */
    private Collection<IBudgetBalance> getSelectBalance(Long modelId,
                                                        BgControlCallerImpl bgControlCaller,
                                                        List<Map<String, String>> dimlist,
                                                        Collection<String> type) {

        Collection<IBudgetBalance> iBudgetBalances = null;
        try {
            //获取下级所有数据
            iBudgetBalances = bgControlCaller.queryBalance(modelId, dimlist, type,true);


        } catch (Exception e) {

            log.error(e);
            this.getView().showTipNotification(e.getMessage());
        }
        return iBudgetBalances;
    }

    /**
     * Resolves the parent member for a dimension and loads its direct children. When drilling, the
     * parent's id comes from the clicked balance (iBudget). Otherwise it comes from dimenMap:
     * accounts use the fbasedataid_id reference, while entities and periods use id. Custom
     * dimensions without a balance are looked up by dimension number in the user-defined tree. The
     * member-tree entity name is cached for getWrongNodeList.
     */
    private DynamicObject[] getDynamicObjects(Long modelId, String dimen,
                                    Map<String, DynamicObject> dimenMap,
                                    Map<String, DynamicInfoCollection.InfoObject> customdimMap, IBudgetBalance iBudget) {
        //获取数据
        DynamicObject dimenId = null;
        String entityName = null;
        DynamicObject[] dimObj = new DynamicObject[0];

        Long dimensionID = this.getDimensionID(dimen,iBudget);

        if ("account".equals(dimen)) {

            entityName="epm_accountmembertree";

            // getDimensionID returns 0 when no balance is given, which is the signal to fall back
            // to the form's selected member.
            if(dimensionID==0){

                if (dimenMap.get(dimen) != null) {
                    dimenId = dimenMap.get(dimen);
                    dimenId = this.getDimenId(modelId, dimenId.getLong("fbasedataid_id"),entityName);
                }

            }else{

                dimenId = this.getDimenId(modelId, dimensionID,entityName);
            }

            dimObj = this.getDynamicObjects(dimenId, modelId,entityName);


        } else if ("entity".equals(dimen)) {

            entityName="epm_entitymembertree";

            if(dimensionID==0){

                if (dimenMap.get(dimen) != null) {

                    dimenId = dimenMap.get(dimen);
                    dimenId = this.getDimenId(modelId, dimenId.getLong("id"),entityName);
                }

            }else{

                dimenId = this.getDimenId(modelId, dimensionID,entityName);
            }

            dimObj = this.getDynamicObjects(dimenId, modelId,entityName);


        } else if ("period".equals(dimen)) {
            entityName="epm_periodmembertree";

            if(dimensionID==0){

                if (dimenMap.get(dimen) != null) {

                    dimenId = dimenMap.get(dimen);
                    dimenId = this.getDimenId(modelId, dimenId.getLong("id"),entityName);
                }

            }else{

                dimenId = this.getDimenId(modelId, dimensionID,entityName);
            }

            dimObj = this.getDynamicObjects(dimenId, modelId,entityName);

        } else if (dimen.contains("execustomdim")) {

            DynamicInfoCollection.InfoObject stringMap = customdimMap.get(dimen);

            entityName="epm_userdefinedmembertree";

            if(dimensionID==0){

                dimenId = this.getDimenIdByNumber(modelId, (String) stringMap.getValueByPropName("number"),entityName);

            }else{

                dimenId = this.getDimenId(modelId, dimensionID,entityName);
            }

            // If the number lookup finds nothing, dimObj stays empty and the fallback below wraps
            // the null member.
            if(dimenId !=null) {
                dimObj = this.getDynamicObjects(dimenId, modelId,entityName);
            }

        }

        this.getPageCache().put("entityName",entityName);

        // A member without children becomes its own one-element list, so the caller still queries
        // that single member.
        if(dimObj.length==0){
            //层级分析
            dimObj= new DynamicObject[]{ dimenId };

        }

        return dimObj;
    }

    /**
     * Returns an empty map when the page has no customdimMap, so callers can loop over it without
     * a null check.
     */
    private  Map<String, DynamicInfoCollection.InfoObject> getCustomdimMap() {
        //自定义维度

        String customdims = this.getPageCache().get("customdimMap");
        Map<String, DynamicInfoCollection.InfoObject>  customdimMap = new HashMap<>(16);

        if(StringUtils.isNotEmpty(customdims)){

            customdimMap = (Map<String, DynamicInfoCollection.InfoObject>) SerializationUtils.deSerializeFromBase64(customdims);
        }
        return customdimMap;
    }

    /**
     * Fills the amount view. It clears the grid, hides mapping and bill columns, and writes one
     * row per balance: names for account, entity, period and custom members, plus budget, occupy,
     * execute and balance. budgetcount is the sum of occupation and execution, taking whichever of
     * the two is present. decimalfield is execute times BgConstant.HUNDRED over budget, rounded to
     * 2 places half-up, with "%" appended; a zero budget skips the division. It returns a
     * row-index-to-balance map and caches it with header "1".
     */
    private Map<Integer, IBudgetBalance> buildEntryentity(Map<String, DynamicInfoCollection.InfoObject> customdimMap,
                                                          BigDecimal price,
                                                          Collection<IBudgetBalance> filterIBudgetBalance) {

        IDataModel model = this.getModel();
        Map<Integer, IBudgetBalance> filterIBudgetMap = new HashMap<>(16);
        // Clearing first makes the new rows start at index 0, so the counter ll below matches the
        // grid's row indexes.
        model.deleteEntryData(ENTRYENTITY); //删除内容并刷新，相加效果达成
        //控制字段headerAp隐藏
        List<String> visibles = new ArrayList<>(16);

        // Every column with "map" in its key belongs to the mapping layout of the bill view, which
        // is hidden while amounts are shown.
        List<Control> controls = ((EntryGrid) this.getControl(ENTRYENTITY)).getControls();

        controls.forEach(e -> {

            if(e.getKey().contains("map")){
                visibles.add(e.getKey());
            }

        });
        visibles.addAll(Lists.newArrayList("entitytpye","entitynumber","entitydate","deletedate","btn_baritemap"));
        visibles.addAll(Lists.newArrayList("entryfieldgroupap", "entryfieldgroupap6", "execustomdimmap11", "execustomdimmap21", "execustomdimmap31", "execustomdimmap41", "execustomdimmap51", "execustomdimmap61"));
        this.getView().setVisible(false,visibles.toArray(new String[0]));

        if (filterIBudgetBalance.size() > 0) {

            model.batchCreateNewEntryRow(ENTRYENTITY, filterIBudgetBalance.size());
            int ll = 0;

            for (IBudgetBalance balance : filterIBudgetBalance) {
                DynamicObject entryen = model.getEntryRowEntity(ENTRYENTITY, ll);

                if (balance.getAccount(true) != null) {

                    entryen.set("account", balance.getAccount(true).getName());
                }
                if (balance.getBudget() != null) {

                    entryen.set("budget", balance.getBudget().divide(price));
                }
                if (balance.getOccupation() != null) {

                    entryen.set("occupy", balance.getOccupation().divide(price));
                }
                if (balance.getExecute() != null) {

                    entryen.set("execute", balance.getExecute().divide(price));
                }
                if (balance.getOccupation() != null && balance.getExecute() != null) {

                    entryen.set("budgetcount", balance.getOccupation().divide(price).add(balance.getExecute().divide(price)));
                }
                if (balance.getOccupation() != null && balance.getExecute() == null) {

                    entryen.set("budgetcount", balance.getOccupation().divide(price));
                }
                if (balance.getOccupation() == null && balance.getExecute() != null) {

                    entryen.set("budgetcount", balance.getExecute().divide(price));
                }

                if (balance.getBalance() != null) {

                    entryen.set("balance", balance.getBalance().divide(price));
                }

                if (balance.getExecute() != null && balance.getBudget() != null) {

                    String format ="";
                    int k = balance.getBudget().compareTo(BigDecimal.ZERO);
                    // A zero budget would make divide throw ArithmeticException, so in that case
                    // the product is shown without dividing.
                    if(k==0){

                        format = balance.getExecute().multiply(BgConstant.HUNDRED).toPlainString();
                    }else{

                        format = balance.getExecute().multiply(BgConstant.HUNDRED).divide(balance.getBudget(),2,BigDecimal.ROUND_HALF_UP).toPlainString();
                    }

                    entryen.set("decimalfield", format+"%");
                }
                if (balance.getOrgUnit(true) != null) {

                    entryen.set("entity", balance.getOrgUnit(true).getName());
                }

                if (balance.getPeriod(true) != null) {

                    String periodName = this.getPeriodName(balance);

                    entryen.set("period", periodName);
                }
                this.getView().setVisible(false, "execustomdim1", "execustomdim2", "execustomdim3", "execustomdim4", "execustomdim5","execustomdim6");

                EntryGrid grid = (EntryGrid)this.getControl(ENTRYENTITY);

                if (customdimMap != null) {

                    for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {

                        //设置各个维度的名字
                        grid.setColumnProperty(stringMapEntry.getKey(), "header", new LocaleString((String) stringMapEntry.getValue().getValueByPropName("name")));

                        grid.setColumnProperty(stringMapEntry.getKey()+"2", "header", new LocaleString((String) stringMapEntry.getValue().getValueByPropName("name")));

                        this.getView().setVisible(true, stringMapEntry.getKey());

                        if(balance.getMember(true,(String) stringMapEntry.getValue().getValueByPropName("number"))!=null){

                            entryen.set(stringMapEntry.getKey(), balance.getMember(true,(String) stringMapEntry.getValue().getValueByPropName("number")).getName());
                        }
                    }

                    this.getView().updateView(ENTRYENTITY);

                }

                // openLeaf finds the clicked balance through evt.getRowIndex(), which only works
                // while these keys equal the grid row indexes.
                filterIBudgetMap.put(ll, balance);
                ll++;

            }

        }

        this.getPageCache().put("iBudgetBalance", SerializationUtils.serializeToBase64(filterIBudgetMap));
        // header "1" marks the amount view; exportData, handleData and refreshEntryentity branch
        // on it.
        this.getPageCache().put("header", "1");

        return filterIBudgetMap;
    }

    /**
     * Names the period a balance covers, from the size of getAcPeriod and the name of its period
     * member. Size 1 gives the member's own name. Size 3 maps the closing month to a quarter, for
     * example "6月" to "二季度". Size 6 maps "6月"/"12月" to the two half-years, and size 2 maps
     * "2季度"/"4季度" to them. Both sides are loaded through ResManager, so the comparison holds in
     * any one language. Any other combination returns an empty string.
     */
    private String getPeriodName(IBudgetBalance balance) {
        //数据转换
        String periodz = "";

        if (balance.getPeriod(true) != null) {

            List<List<String>> acPeriod = balance.getAcPeriod();
            int size = acPeriod.size();

            if (size == 1) {

                periodz = balance.getPeriod(true).getName();
                return periodz;
            }

            if (acPeriod.size() == 3) {
                //季度
                if (ResManager.loadKDString("3月","AnalyzeWayPlugin_3", "epm-eb-formplugin", new Object[]{}).equals(balance.getPeriod(true).getName())) {

                    periodz = ResManager.loadKDString("一季度","AnalyzeWayPlugin_4", "epm-eb-formplugin", new Object[]{});
                    return periodz;
                }
                if (ResManager.loadKDString("6月","AnalyzeWayPlugin_5", "epm-eb-formplugin", new Object[]{}).equals(balance.getPeriod(true).getName())) {

                    periodz = ResManager.loadKDString("二季度","AnalyzeWayPlugin_6", "epm-eb-formplugin", new Object[]{});
                    return periodz;
                }
                if (ResManager.loadKDString("9月","AnalyzeWayPlugin_7", "epm-eb-formplugin", new Object[]{}).equals(balance.getPeriod(true).getName())) {

                    periodz = ResManager.loadKDString("三季度","AnalyzeWayPlugin_8", "epm-eb-formplugin", new Object[]{});
                    return periodz;
                }
                if (ResManager.loadKDString("12月","AnalyzeWayPlugin_9", "epm-eb-formplugin", new Object[]{}).equals(balance.getPeriod(true).getName())) {

                    periodz = ResManager.loadKDString("四季度","AnalyzeWayPlugin_10", "epm-eb-formplugin", new Object[]{});
                    return periodz;
                }
            }

            if (acPeriod.size() == 6) {
                //半年
                if (ResManager.loadKDString("6月","AnalyzeWayPlugin_5", "epm-eb-formplugin", new Object[]{}).equals(balance.getPeriod(true).getName())) {

                    periodz = ResManager.loadKDString("上半年","AnalyzeWayPlugin_11", "epm-eb-formplugin", new Object[]{});
                    return periodz;
                }
                if (ResManager.loadKDString("12月","AnalyzeWayPlugin_9", "epm-eb-formplugin", new Object[]{}).equals(balance.getPeriod(true).getName())) {

                    periodz = ResManager.loadKDString("下半年","AnalyzeWayPlugin_12", "epm-eb-formplugin", new Object[]{});
                    return periodz;
                }
            }

            if (acPeriod.size() == 2) {
                //季半年
                if (ResManager.loadKDString("2季度","AnalyzeWayPlugin_13", "epm-eb-formplugin", new Object[]{}).equals(balance.getPeriod(true).getName())) {

                    periodz = ResManager.loadKDString("上半年","AnalyzeWayPlugin_11", "epm-eb-formplugin", new Object[]{});
                    return periodz;
                }
                if (ResManager.loadKDString("4季度","AnalyzeWayPlugin_14", "epm-eb-formplugin", new Object[]{}).equals(balance.getPeriod(true).getName())) {

                    periodz = ResManager.loadKDString("下半年","AnalyzeWayPlugin_12", "epm-eb-formplugin", new Object[]{});
                    return periodz;
                }
            }

        }
        return periodz;
    }

    /**
     * Drops rows with nothing to show for the clicked field. Budget-type fields keep a row when
     * budget or balance is non-zero. All other fields test occupation and execution. Any amount
     * other than zero, such as 0.75, keeps its row.
     */
    private  Collection<IBudgetBalance>  getiFilterBalances(String fieldName, Collection<IBudgetBalance> moniBudgetBalances) {

        // Returned as an ArrayList, so isTimeSort's instanceof test passes and the rows get
        // sorted.
        Collection<IBudgetBalance> filterIBudgetBalance = new ArrayList<>(16);

        BigInteger integer = new BigInteger("0");
        if (budgetLists.contains(fieldName)) {

            for (IBudgetBalance balance : moniBudgetBalances) {

                if ((balance.getBudget() != null && balance.getBudget().signum() != 0)
                        || (balance.getBalance() != null && balance.getBalance().signum() != 0)) {

                    filterIBudgetBalance.add(balance);
                }

            }
        } else {
            for (IBudgetBalance balance : moniBudgetBalances) {

                if ((balance.getOccupation() != null && balance.getOccupation().signum() != 0)
                        || (balance.getExecute() != null && balance.getExecute().signum() != 0)) {

                    filterIBudgetBalance.add(balance);
                }
            }

        }
        return filterIBudgetBalance;
    }

    /**
     * Sorts by account number text in descending order, for example "6602" before "6601". Any
     * other collection type is rejected with an exception.
     */
    private  Collection<IBudgetBalance> getiBudgetBalances(Collection<IBudgetBalance> iBudgetBalances) {
        //排序
        if(iBudgetBalances instanceof ArrayList){

            ((ArrayList<IBudgetBalance>) iBudgetBalances).sort(new Comparator<IBudgetBalance>() {
                @Override
                public int compare(IBudgetBalance o1, IBudgetBalance o2) {

                    String account1 = o1.getAccount(true).getNumber();
                    String account2 = o2.getAccount(true).getNumber();
                    return account2.compareTo(account1);
                }
            });
        }else{
            throw new KDBizException("ExecuteAnalyze createEntry()");
        }

        return iBudgetBalances;
    }

    /**
     * Keeps only the balances whose setting-type number equals the first type from
     * dealSettingType. For a quarter period, QUARTER rows stay and QUARTER_ADDUP rows are dropped,
     * although both types were queried.
     */
    private Collection<IBudgetBalance>  getiBudgetBalances(Collection<String> type, Collection<IBudgetBalance> iBudgetBalances) {
        //过滤数据
        Collection<IBudgetBalance> moniBudgetBalances = new ArrayList<>(16);
        if (iBudgetBalances != null) {
            List<String> list = new ArrayList<>(16);
            Iterator<String> iterator = type.iterator();
            if (iterator.hasNext()) {
                list.add(iterator.next());
            }

            for (IBudgetBalance ib : iBudgetBalances) {

                if (ib.getSetting().getSettingType().getNumber().equals(list.get(0))) {

                    moniBudgetBalances.add(ib);
                }
            }
        }
        return moniBudgetBalances;
    }

    /**
     * Builds the dimension map for each balance query. Each map links a dimension number to a
     * member number. With a member list, each member gets one map: the drilled dimension takes
     * that member's number, and every other dimension comes from dimenMap on the first open or
     * from the clicked balance when drilling. Without a member list (period drilling), each entry
     * of periodList gets one map. Custom dimensions with no member source map to their own
     * dimension number.
     */
    private List<Map<String, String>> getMapsFlite(List<DynamicObject> dimenObject,
                                               Map<String, DynamicObject> dimenMap, String dimen,
                                               Map<String, DynamicInfoCollection.InfoObject> customdimMap,
                                               IBudgetBalance iBudget,List<String> periodList) {

        List<Map<String, String>> dimlist = new ArrayList<>(16);

        if(dimenObject!=null){

            for (DynamicObject dynamicObject : dimenObject) {

                Map<String, String> accountMap = new HashMap<>(6);

                this.getAccountMap(dimenMap, dimen, iBudget, accountMap, dynamicObject);

                this.getEntityMap(dimenMap, dimen, iBudget, accountMap, dynamicObject);

                this.getDimensionMap(dimenMap, dimen, iBudget, accountMap, dynamicObject);

                // dimenMap is null when drilling, because setIBudget passes null; the clicked
                // balance then supplies the version.
                if(dimenMap!=null){

                    accountMap.put(SysDimensionEnum.Version.getNumber(), dimenMap.get("version").getString("number"));

                }else if(iBudget!=null){

                    accountMap.put(SysDimensionEnum.Version.getNumber(),iBudget.getVersion(true).getNumber());
                }


                if (dimen.contains("execustomdim")) {

                    this.setcustomMap(dimen, customdimMap, iBudget, accountMap, dynamicObject);

                } else {

                    // When a non-custom dimension is drilled, every custom dimension keeps the
                    // clicked balance's member, so the new rows stay at the same custom level.
                    for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
                        //级次是一样的
                        if(iBudget!=null){

                            accountMap.put(stringMapEntry.getValue().getValueByPropName("number"),
                                    iBudget.getMember(true,(String) stringMapEntry.getValue().getValueByPropName("number")).getNumber());
                        }else{

                            accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), stringMapEntry.getValue().getValueByPropName("number"));
                        }

                    }
                }
                dimlist.add(accountMap);
            }

        }else{
            //期间钻取
            for (String period : periodList) {

                Map<String, String> accountMap = new HashMap<>(6);

                this.buildAccountMap(dimenMap, iBudget, accountMap);

                if ("period".equals(dimen)) {

                    accountMap.put(SysDimensionEnum.Period.getNumber(), period);

                } else {
                    if(dimenMap!=null){

                        accountMap.put(SysDimensionEnum.Period.getNumber(), dimenMap.get("period").getString("number"));
                    }else if(iBudget!=null){

                        accountMap.put(SysDimensionEnum.Period.getNumber(), iBudget.getPeriod(true).getNumber());
                    }

                }
                // setIBudget passes "period" as dimen on this path, so custom dimensions are only
                // added for a custom dimen.
                if(dimen.startsWith("execustomdim")){

                    for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {
                        //级次是一样的
                        if(iBudget!=null){

                            accountMap.put(stringMapEntry.getValue().getValueByPropName("number"),
                                    iBudget.getMember(true,(String) stringMapEntry.getValue().getValueByPropName("number")).getNumber());
                        }else{

                            accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), stringMapEntry.getValue().getValueByPropName("number"));
                        }

                    }
                }
                dimlist.add(accountMap);
            }

        }

        return dimlist;
    }

    /**
     * Fills currency, year and period. When drilling into a non-period dimension, the period comes
     * from getAcPeriod of the clicked balance. With more than two entries, the last entry's number
     * is mapped to a quarter or half-year by setAccountMap, for example size 3 ending in "M_M06"
     * gives M_Q2. With exactly two, "Q_Q2" gives Q_HF1 and anything else Q_HF2. Otherwise the
     * balance's own period is used.
     */
    private void getDimensionMap(Map<String, DynamicObject> dimenMap, String dimen, IBudgetBalance iBudget, Map<String, String> accountMap, DynamicObject dynamicObject) {

        if(dimenMap!=null){

            accountMap.put(SysDimensionEnum.Currency.getNumber(), dimenMap.get("currency").getString("number"));

        }else if(iBudget!=null){

            accountMap.put(SysDimensionEnum.Currency.getNumber(),iBudget.getCurrency(true).getNumber());
        }

        if(dimenMap!=null){

            accountMap.put(SysDimensionEnum.Year.getNumber(), dimenMap.get("year").getString("number"));

        }else if(iBudget!=null){

            accountMap.put(SysDimensionEnum.Year.getNumber(),iBudget.getYear(true).getNumber());
        }

        if ("period".equals(dimen)) {

            accountMap.put(SysDimensionEnum.Period.getNumber(), dynamicObject.getString("number"));

        } else {

            if(dimenMap!=null){

                accountMap.put(SysDimensionEnum.Period.getNumber(), dimenMap.get("period").getString("number"));

            }else if(iBudget!=null){

                List<List<String>> acPeriod = iBudget.getAcPeriod();

                if(acPeriod.size()>2){

                   // Index 1 of the last entry is read as that period's number.
                   String periodNumber = acPeriod.get(acPeriod.size() - 1).get(1);

                    this.setAccountMap(accountMap, acPeriod, periodNumber);

                }else if(acPeriod.size()==2){

                    String periodNumber = acPeriod.get(acPeriod.size() - 1).get(1);

                    if("Q_Q2".equals(periodNumber)){

                        accountMap.put(SysDimensionEnum.Period.getNumber(), "Q_HF1");

                    }else{

                        accountMap.put(SysDimensionEnum.Period.getNumber(), "Q_HF2");
                    }
                }else{

                    accountMap.put(SysDimensionEnum.Period.getNumber(),iBudget.getPeriod(true).getNumber());
                }
            }

        }
    }

    private void getEntityMap(Map<String, DynamicObject> dimenMap, String dimen, IBudgetBalance iBudget, Map<String, String> accountMap, DynamicObject dynamicObject) {

        if ("entity".equals(dimen)) {

            accountMap.put(SysDimensionEnum.Entity.getNumber(), dynamicObject.getString("number"));

        } else {

            if(dimenMap!=null){

                accountMap.put(SysDimensionEnum.Entity.getNumber(), dimenMap.get("entity").getString("number"));

            }else if(iBudget!=null){

                accountMap.put(SysDimensionEnum.Entity.getNumber(),iBudget.getOrgUnit(true).getNumber());
            }


        }
    }

    /**
     * The account on the form is stored in the fbasedataid reference, so its number is only taken
     * when that property holds a DynamicObject.
     */
    private void getAccountMap(Map<String, DynamicObject> dimenMap, String dimen, IBudgetBalance iBudget, Map<String, String> accountMap, DynamicObject dynamicObject) {

        if ("account".equals(dimen)) {

            accountMap.put(SysDimensionEnum.Account.getNumber(), dynamicObject.getString("number"));

        } else {

            if(dimenMap!=null){

                Object data = dimenMap.get("account").get("fbasedataid");
                if(data instanceof DynamicObject){
                    DynamicObject object = (DynamicObject)data;
                    accountMap.put(SysDimensionEnum.Account.getNumber(),  object.getString("number"));
                }

            }else if(iBudget!=null){

                accountMap.put(SysDimensionEnum.Account.getNumber(),iBudget.getAccount(true).getNumber());
            }
        }
    }

    /**
     * Shared part of each period-drilling map. Without dimenMap every value comes from the clicked
     * balance.
     */
    private void buildAccountMap(Map<String, DynamicObject> dimenMap,IBudgetBalance iBudget,Map<String, String> accountMap) {

        if(dimenMap!=null){

            accountMap.put(SysDimensionEnum.Account.getNumber(), dimenMap.get("account").getString("number"));
            accountMap.put(SysDimensionEnum.Entity.getNumber(), dimenMap.get("entity").getString("number"));
            accountMap.put(SysDimensionEnum.Currency.getNumber(), dimenMap.get("currency").getString("number"));
            accountMap.put(SysDimensionEnum.Year.getNumber(), dimenMap.get("year").getString("number"));
            accountMap.put(SysDimensionEnum.Version.getNumber(), dimenMap.get("version").getString("number"));
        }else{

            accountMap.put(SysDimensionEnum.Account.getNumber(),iBudget.getAccount(true).getNumber());
            accountMap.put(SysDimensionEnum.Entity.getNumber(),iBudget.getOrgUnit(true).getNumber());
            accountMap.put(SysDimensionEnum.Currency.getNumber(),iBudget.getCurrency(true).getNumber());
            accountMap.put(SysDimensionEnum.Year.getNumber(),iBudget.getYear(true).getNumber());
            accountMap.put(SysDimensionEnum.Version.getNumber(),iBudget.getVersion(true).getNumber());
        }

    }


    /**
     * For a drilled custom dimension, the child's number goes under the drilled dimension's
     * number. The other custom dimensions keep the clicked balance's members, or their own number
     * on the first open.
     */
    private void setcustomMap(String dimen, Map<String, DynamicInfoCollection.InfoObject> customdimMap, IBudgetBalance iBudget, Map<String, String> accountMap, DynamicObject dynamicObject) {

        for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {

            if (dimen.equals(stringMapEntry.getKey())) {

                DynamicInfoCollection.InfoObject stringStringMap = customdimMap.get(dimen);
                accountMap.put(stringStringMap.getValueByPropName("number"), dynamicObject.getString("number"));
            } else {
                //级次是一样的
                if(iBudget!=null){

                    accountMap.put(stringMapEntry.getValue().getValueByPropName("number"),
                            iBudget.getMember(true,(String) stringMapEntry.getValue().getValueByPropName("number")).getNumber());
                }else{

                    accountMap.put(stringMapEntry.getValue().getValueByPropName("number"), stringMapEntry.getValue().getValueByPropName("number"));
                }

            }
        }
    }

    /**
     * Maps the closing month of a span to the span's period number. M_M06 and M_M12 close both a
     * quarter and a half-year, so the span length decides: 3 gives M_Q2/M_Q4 and 6 gives
     * M_HF1/M_HF2. Any other number leaves the period unset.
     */
    private void setAccountMap(Map<String, String> accountMap, List<List<String>> acPeriod, String periodNumber) {

        if ("M_M03".equals(periodNumber)) {

            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_Q1");

        } else if ("M_M06".equals(periodNumber)&&acPeriod.size()==3) {

            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_Q2");

        } else if ("M_M09".equals(periodNumber)) {

            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_Q3");

        } else if ("M_M12".equals(periodNumber)&&acPeriod.size()==3) {

            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_Q4");

        } else if ("M_M06".equals(periodNumber)&&acPeriod.size()==6) {

            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_HF1");

        } else if ("M_M12".equals(periodNumber)&&acPeriod.size()==6) {

            accountMap.put(SysDimensionEnum.Period.getNumber(), "M_HF2");

        }
    }

    /**
     * Collects leaves depth-first into wrongNodeList, which is also the return value. A non-leaf
     * member triggers one child query and then a recursive call. A non-leaf member with no loaded
     * children adds nothing.
     */
    private List<DynamicObject> getWrongNodeList(DynamicObject[] dimObj, List<DynamicObject> wrongNodeList,Long modelId,String entityName) {
        //明细计算
        for (int i = 0; i < dimObj.length; i++) {
            boolean isleaf = (Boolean) dimObj[i].get("isleaf");
            if (isleaf) {
                wrongNodeList.add(dimObj[i]);
            } else {
                //不是明细节点
                DynamicObject[] dynamicObjects =this.getDynamicObjects(dimObj[i],modelId,entityName);
                if (dynamicObjects.length > 0) {
                    this.getWrongNodeList(dynamicObjects, wrongNodeList,modelId,entityName);
                }
            }
        }
        return wrongNodeList;
    }

    /**
     * Loads the direct children of a member within the model from the given member-tree entity. A
     * null parent gives an empty array.
     */
    private DynamicObject[] getDynamicObjects(DynamicObject dimenId, Long modelId, String indicate) {

        if(dimenId!=null){

            QFilter  modelFilter = new QFilter("model", "=", modelId);
            QFilter parentFilterId = new QFilter("parent", "=", dimenId.getLong("id"));
            return BusinessDataServiceHelper.load(indicate,
                    "id,number,name,dseq,isleaf,longnumber",new QFilter[]{modelFilter,parentFilterId});

        }else{

            return new DynamicObject[0];
        }

    }

    /**
     * Loads one member of the model by id, through the entity cache, from whichever member tree
     * indicate names.
     */
    private DynamicObject getDimenId(Long modelId, Long dimenId,String indicate) {
        QFilter  modelFilter = new QFilter("model", "=", modelId);
        QFilter parentFilter = new QFilter("id", "=", dimenId);
        return BusinessDataServiceHelper.loadSingleFromCache(indicate, "id,number,name,dseq,isleaf",
                new QFilter[]{modelFilter,parentFilter});
    }

    private DynamicObject getDimenIdByNumber(Long modelId, String dimenNumber,String indicate) {
        QFilter  modelFilter = new QFilter("model", "=", modelId);
        QFilter parentFilter = new QFilter("number", "=", dimenNumber);
        return BusinessDataServiceHelper.loadSingleFromCache(indicate, "id,number,name,dseq,isleaf",
                new QFilter[]{modelFilter,parentFilter});
    }

    /**
     * Chooses the pair of control-setting types to query from the first row's period prefix.
     * "M_Q…" and "Q_Q…" give QUARTER and QUARTER_ADDUP. "M_HF…" gives HALFYEAR and
     * MONTH_BY_YEAR_CURR_GROSS. "Q_HF…" gives HALFYEAR and QUARTER_HALFYEAR_ADDUP. "…_YearTotal"
     * gives YEAR alone, and "HF_…" gives HALFYEAR and HALFYEAR_ADDUP. Anything else, such as
     * "M_M05", gives MONTH and MONTH_BY_YEAR_CURR_GROSS. An empty list yields no types.
     */
    private Collection<String> dealSettingType(List<Map<String, String>> dimlist) {
        //获取类型
        Collection<String> type = new ArrayList<>(2);
        if (dimlist.size() > 0) {

            String periodNumber = dimlist.get(0).get(SysDimensionEnum.Period.getNumber());
            if (periodNumber.startsWith("M_Q")) {

                type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
                type.add(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber());

            } else if (periodNumber.startsWith("Q_Q")) {

                type.add(BgControlSettingTypeEnum.QUARTER.getNumber());
                type.add(BgControlSettingTypeEnum.QUARTER_ADDUP.getNumber());

            } else if (periodNumber.startsWith("M_HF")) {
                //按月 半年
                type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());

            } else if (periodNumber.startsWith("Q_HF")) {
                //按季半年
                type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                type.add(BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP.getNumber());

            } else if (periodNumber.endsWith("_YearTotal")) {
                //全年
                type.add(BgControlSettingTypeEnum.YEAR.getNumber());

            } else if (periodNumber.startsWith("HF_")) {
                //上下半年
                type.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
                type.add(BgControlSettingTypeEnum.HALFYEAR_ADDUP.getNumber());

            } else {
                //按月
                type.add(BgControlSettingTypeEnum.MONTH.getNumber());
                type.add(BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS.getNumber());

            }

        }
        return type;

    }

    /**
     * The grid hyperlink listener is only attached on the relevance-analysis form, where drilling
     * happens. The checkbox and button listeners serve the settings dialog.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        this.addClickListeners("account", "entity", "execustomdim1", "execustomdim2", "execustomdim3", "execustomdim4", "execustomdim5","execustomdim6","exehierarchy","exedetail");
        this.addClickListeners("bnt_conform", "bnt_cancel");
        String formId = this.getView().getFormShowParameter().getFormId();
        if (EB_RELEVANCEANALYZE.equals(formId)) {
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
            entryGrid.addHyperClickListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            // After changing which columns are visible, the grid is redrawn so that the client
            // shows the new set.
            case "btn_baritemap":
                this.bariteBariteMap();
                this.getView().updateView(ENTRYENTITY);
                break;
            case "btn_closemap":
                this.bariteCloseMap();
                this.getView().updateView(ENTRYENTITY);
                break;
            case "btn_export":
                this.exportData();
                break;
            case "btn_refresh":
                this.refreshEntryentity();
                break;
            default:
                break;
        }

    }

    /**
     * Leaves the mapping layout of the bill view. It hides all mapping columns, shows the second
     * column of each custom dimension, and sets header "2", the plain bill view that export and
     * refresh expect.
     */
    private void bariteCloseMap() {

        this.getView().setVisible(false, "entryfieldgroupap", "entryfieldgroupap6", "execustomdimmap11", "execustomdimmap21", "execustomdimmap31", "execustomdimmap41", "execustomdimmap51","execustomdimmap61");
        this.getView().setVisible(false, "accountmap1","accountmap2","entitymap1","entitymap2", "auxaccountmap11","auxentitymap11");
        this.setUserdefVisible(false);

        Map<String, DynamicInfoCollection.InfoObject> customdimMap = this.getCustomdimMap();

        for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {

            this.getView().setVisible(true,stringMapEntry.getKey()+"2");

        }
        this.getPageCache().put("header", "2");
    }

    /**
     * Shows the account or entity mapping group only when the last buildRelevanceEntity call
     * matched a rule that set that flag, then sets header "3" for the mapping layout.
     */
    private void bariteBariteMap() {
        //数据转换
        if(StringUtils.isNotEmpty(this.getPageCache().get("accountfield"))){

            this.getView().setVisible(true, "entryfieldgroupap", "accountmap1","accountmap2", "auxaccountmap11");
        }
        if(StringUtils.isNotEmpty(this.getPageCache().get("entryfield"))){

            this.getView().setVisible(true, "entryfieldgroupap6","entitymap1","entitymap2","auxentitymap11");
        }
        this.setUserdefVisible(true);
        this.getPageCache().put("header", "3");
    }

    /**
     * The cached map links each custom index to "customdimmap"+index. Each index switches four
     * columns, for example index 2 switches customdimmap21, customdimmap22, auxcustomdimmap21 and
     * execustomdimmap21.
     */
    private void setUserdefVisible(boolean isVisible) {

        String custom = this.getPageCache().get("custom");
        if(StringUtils.isNotEmpty(custom)){

            Map<Integer, String> customMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(custom);
            Set<Integer> integers = customMap.keySet();
            for (Integer index : integers) {

                this.getView().setVisible(isVisible,"customdimmap"+index+"1", "customdimmap"+index+"2", "auxcustomdimmap"+index+"1", "execustomdimmap" + index + "1");
            }
        }
    }

    /**
     * Exports the selected rows. header1 holds the captions, headerz the column keys of the amount
     * view, and headery those of the bill view. All three start with account, entity, period and
     * the custom dimensions in the same order, so position i matches across them. handleData adds
     * the columns for the current view. For header "1" or "2" the sheet is written by
     * constructionExcel; for any other value, including none, handleData writes it itself.
     */
    private void exportData() {

        EntryGrid grid = (EntryGrid)this.getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {

            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据","AnalyzeWayPlugin_15", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        List<DynamicObject> entityList = new LinkedList<>();
        for (int selectRow : selectRows) {

            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow);

            entityList.add(entryRowEntity);
        }

        XSSFWorkbook excelBook = new XSSFWorkbook();

        //明细
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = this.getCustomdimMap();

        ArrayList<String> header1 = Lists.newArrayList(ResManager.loadKDString("科目","AnalyzeWayPlugin_16", "epm-eb-formplugin", new Object[]{}),ResManager.loadKDString("组织","AnalyzeWayPlugin_17", "epm-eb-formplugin", new Object[]{}),
                ResManager.loadKDString("期间范围","AnalyzeWayPlugin_18", "epm-eb-formplugin", new Object[]{}));
        ArrayList<String> headerz = Lists.newArrayList("account", "entity", "period");
        ArrayList<String> headery = Lists.newArrayList("account", "entity", "period");

        if(customdimMap.size()>0){

            for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {

                header1.add(stringMapEntry.getValue().getValueByPropName("name"));
                headerz.add(stringMapEntry.getKey());
                headery.add(stringMapEntry.getKey());

            }
        }

        //数据处理
        this.handleData(entityList, excelBook, customdimMap, header1, headerz, headery);

        if ("1".equals(this.getPageCache().get("header")) || "2".equals(this.getPageCache().get("header"))) {

            this.constructionExcel(excelBook, header1, headerz, headery, entityList);
        }

        this.exportEntity(excelBook);
    }

    private void handleData(List<DynamicObject> entityList,
                            XSSFWorkbook excelBook,
                            Map<String, DynamicInfoCollection.InfoObject> customdimMap,
                            ArrayList<String> header1, ArrayList<String> headerz, ArrayList<String> headery) {
        // The amount view adds six captions and keys. headery is not extended because only headerz
        // is read for header "1".
        if ("1".equals(this.getPageCache().get("header"))) {

            ArrayList<String> header = Lists.newArrayList(ResManager.loadKDString("预算数","AnalyzeWayPlugin_19", "epm-eb-formplugin", new Object[]{}),ResManager.loadKDString("占用数","AnalyzeWayPlugin_20", "epm-eb-formplugin", new Object[]{})
                    , ResManager.loadKDString("执行数","AnalyzeWayPlugin_21", "epm-eb-formplugin", new Object[]{}), ResManager.loadKDString("占用执行总数","AnalyzeWayPlugin_22", "epm-eb-formplugin", new Object[]{}), ResManager.loadKDString("预算余额","AnalyzeWayPlugin_23", "epm-eb-formplugin", new Object[]{})
                    , ResManager.loadKDString("预实比","AnalyzeWayPlugin_24", "epm-eb-formplugin", new Object[]{}));
            ArrayList<String> headers = Lists.newArrayList("budget", "occupy", "execute", "budgetcount", "balance","decimalfield");
            header1.addAll(header);
            headerz.addAll(headers);

        } else if ("2".equals(this.getPageCache().get("header"))) {

            ArrayList<String> header = Lists.newArrayList(ResManager.loadKDString("单据类型","AnalyzeWayPlugin_25", "epm-eb-formplugin", new Object[]{}),ResManager.loadKDString("单据编号","AnalyzeWayPlugin_26", "epm-eb-formplugin", new Object[]{}),
                    ResManager.loadKDString("扣减日期","AnalyzeWayPlugin_27", "epm-eb-formplugin", new Object[]{}),ResManager.loadKDString("占用数","AnalyzeWayPlugin_20", "epm-eb-formplugin", new Object[]{}),
                    ResManager.loadKDString("执行数","AnalyzeWayPlugin_21", "epm-eb-formplugin", new Object[]{}));
            ArrayList<String> headers = Lists.newArrayList("entitytpye", "entitynumber", "deletedate","occupy","execute");
            header1.addAll(header);
            headery.addAll(headers);

        } else {

            // Mapping layout (header "3"). Captions and keys grow in step. The account and entity
            // columns are each followed by business field, auxiliary field and business base data
            // columns when their flag is set. Then come the custom dimensions and finally the bill
            // columns.
            LinkedList<String> custHeader = new LinkedList<>();
            LinkedList<String> idenHeader = new LinkedList<>();

            ArrayList<String> headerName = Lists.newArrayList(ResManager.loadKDString("业务字段","AnalyzeWayPlugin_28", "epm-eb-formplugin", new Object[]{}),
                    ResManager.loadKDString("辅助业务字段","AnalyzeWayPlugin_29", "epm-eb-formplugin", new Object[]{}),ResManager.loadKDString("业务基础资料","AnalyzeWayPlugin_30", "epm-eb-formplugin", new Object[]{}));
            custHeader.add(ResManager.loadKDString("科目","AnalyzeWayPlugin_16", "epm-eb-formplugin", new Object[]{}));
            idenHeader.add("account");
            if(StringUtils.isNotEmpty(this.getPageCache().get("accountfield"))){

                custHeader.addAll(headerName);
                idenHeader.add("accountmap1");
                idenHeader.add("auxaccountmap11");
                idenHeader.add("accountmap2");
            }

            custHeader.add(ResManager.loadKDString("组织","AnalyzeWayPlugin_17", "epm-eb-formplugin", new Object[]{}));
            idenHeader.add("entity");
            if(StringUtils.isNotEmpty(this.getPageCache().get("entryfield"))){

                custHeader.addAll(headerName);
                idenHeader.add("entitymap1");
                idenHeader.add("auxentitymap11");
                idenHeader.add("entitymap2");
            }
            custHeader.add(ResManager.loadKDString("期间范围","AnalyzeWayPlugin_18", "epm-eb-formplugin", new Object[]{}));
            idenHeader.add("period");

            String custom = this.getPageCache().get("custom");
            Map<Integer, String> customMap = new HashMap<>(16);
            if(StringUtils.isNotEmpty(custom)){

                customMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(custom);
            }

            if(customdimMap.size()>0){

                for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {

                    custHeader.add(stringMapEntry.getValue().getValueByPropName("name"));
                    idenHeader.add(stringMapEntry.getKey());

                    // For example key execustomdim2 with userdefined2field set and the custom map
                    // {2: "customdimmap2"} adds customdimmap21, auxcustomdimmap21 and
                    // customdimmap22.
                    for (int i = 1; i <= 6; i++) {

                        if(StringUtils.isNotEmpty(this.getPageCache().get("userdefined"+i+"field"))){

                            if(stringMapEntry.getKey().contains(String.valueOf(i))){

                                custHeader.addAll(headerName);
                                idenHeader.add(customMap.get(i)+"1");
                                idenHeader.add("auxcustomdimmap"+i+"1");
                                idenHeader.add(customMap.get(i)+"2");
                            }

                        }
                    }
                }
            }
            ArrayList<String> header = Lists.newArrayList(ResManager.loadKDString("单据类型","AnalyzeWayPlugin_25", "epm-eb-formplugin", new Object[]{}),ResManager.loadKDString("单据编号","AnalyzeWayPlugin_26", "epm-eb-formplugin", new Object[]{}),
                    ResManager.loadKDString("扣减日期","AnalyzeWayPlugin_27", "epm-eb-formplugin", new Object[]{}),ResManager.loadKDString("占用数","AnalyzeWayPlugin_20", "epm-eb-formplugin", new Object[]{}),
                    ResManager.loadKDString("执行数","AnalyzeWayPlugin_21", "epm-eb-formplugin", new Object[]{}));
            ArrayList<String> headers = Lists.newArrayList("entitytpye", "entitynumber", "deletedate", "occupy", "execute");

            custHeader.addAll(header);
            idenHeader.addAll(headers);

            this.construcutsExcel(excelBook, custHeader, idenHeader, entityList);
        }

    }

    /**
     * Writes the workbook to memory, saves the bytes as a temporary file URL named 关联分析.xlsx, and
     * asks the client to download it. Write and flush errors are only logged, so whatever bytes
     * were written are still offered.
     */
    private void exportEntity(XSSFWorkbook excelBook) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            try {
                //将XSSFWorkbook中的内容，写入内存中。
                excelBook.write(outStream);
            } catch (IOException e) {

                log.error(e);
            }
            try {
                //刷新
                outStream.flush();
            } catch (IOException e) {
                log.error(e);
            }
            //文件流是文件下载的载体
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("关联分析.xlsx","AnalyzeWayPlugin_31", "epm-eb-formplugin", new Object[]{}), inStream, 10000);

            this.getView().getService(IClientViewProxy.class).addAction("download", url);

        } finally {

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (inStream != null) {

                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * Writes the mapping layout. Row 0 holds the grey 25% header, and column widths are 3584,
     * which is 14 characters in POI's 1/256-character units. Sheet row ll takes entityList row
     * ll-1. deletedate is rewritten as yyyy-MM-dd; if parsing fails the current date is written.
     * Occupy and execute are rounded to 4 places half-up, for example 12.34567 becomes 12.3457.
     * Empty values leave the cell blank.
     */
    private void construcutsExcel(XSSFWorkbook excelBook, LinkedList<String> header1, LinkedList<String> headerz, List<DynamicObject> entityList) {

        String billName =ResManager.loadKDString("关联单据","AnalyzeWayPlugin_32", "epm-eb-formplugin", new Object[]{});
        XSSFSheet billSheet = excelBook.createSheet(billName);
        //首行格式
        CellStyle cellStyle = excelBook.createCellStyle();
        int index = 0;
        int count = 0;

        for (int ll = 0; ll < entityList.size() + 1; ll++) {

            XSSFRow row = billSheet.createRow(ll);

            for (int i1 = 0; i1 < header1.size(); i1++) {

                XSSFCell cell = null;

                cell = row.createCell(i1);

                // index equals ll, since it grows once per row, so only the first row gets the
                // header captions and style.
                if (index == 0) {
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);         //上灰下白
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index);
                    billSheet.setColumnWidth(count, 3584);
                    cell.setCellStyle(cellStyle);
                    count ++;
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue(header1.get(i1));

                } else {
                    if ("3".equals(this.getPageCache().get("header"))) {

                        cell.setCellType(CellType.STRING);
                        String strDate = entityList.get(ll - 1).getString(headerz.get(i1));
                        if(!StringUtils.isEmpty(strDate)){

                            if("deletedate".equals(headerz.get(i1))){

                                Date format1 =new Date();
                                try {
                                    format1 = new SimpleDateFormat("yyyy-MM-dd").parse(strDate);
                                } catch (ParseException e) {
                                    log.error(e);
                                }
                                String format = new SimpleDateFormat("yyyy-MM-dd").format(format1);

                                cell.setCellValue(format);

                            }else if("occupy".equals(headerz.get(i1))||"execute".equals(headerz.get(i1))){

                                BigDecimal bigDecimal = new BigDecimal(strDate).setScale(4, BigDecimal.ROUND_HALF_UP);

                                cell.setCellValue(bigDecimal.toString());

                            }else {
                                cell.setCellValue(entityList.get(ll - 1).getString(headerz.get(i1)));
                            }

                        }
                    }
                }
            }
            index++;
        }

    }


    /**
     * Writes the amount view (header "1") from the keys in headerz, or the bill view (header "2")
     * from the keys in headery, with the same header row as construcutsExcel. In the amount view,
     * budget, occupy, execute, balance and budgetcount are rounded to 4 places half-up;
     * decimalfield is copied as text with its "%".
     */
    private void constructionExcel(XSSFWorkbook excelBook, ArrayList<String> header1,
                                   ArrayList<String> headerz, ArrayList<String> headery,
                                   List<DynamicObject> entityList) {

        //头
        String billName = ResManager.loadKDString("关联单据","AnalyzeWayPlugin_32", "epm-eb-formplugin", new Object[]{});

        XSSFSheet billSheet = excelBook.createSheet(billName);
        //首行格式
        CellStyle cellStyle = excelBook.createCellStyle();
        int i = 0;
        int y = 0;

        for (int ll = 0; ll < entityList.size() + 1; ll++) {

            XSSFRow row = billSheet.createRow(ll);

            for (int i1 = 0; i1 < header1.size(); i1++) {

                XSSFCell cell = null;

                cell = row.createCell(i1);

                if (i == 0) {

                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);         //上灰下白
                    cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.index);
                    billSheet.setColumnWidth(y, 3584);
                    cell.setCellStyle(cellStyle);
                    y++;
                    cell.setCellType(CellType.STRING);
                    cell.setCellValue(header1.get(i1));

                } else {
                    if ("1".equals(this.getPageCache().get("header"))) {

                        cell.setCellType(CellType.STRING);
                        String str = entityList.get(ll - 1).getString(headerz.get(i1));
                        if("occupy".equals(headerz.get(i1))||"execute".equals(headerz.get(i1))||"budget".equals(headerz.get(i1))||"balance".equals(headerz.get(i1))||"budgetcount".equals(headerz.get(i1))){

                            BigDecimal bigDecimal = new BigDecimal(str).setScale(4, BigDecimal.ROUND_HALF_UP);
                            cell.setCellValue(bigDecimal.toString());

                        }else {
                            cell.setCellValue(entityList.get(ll - 1).getString(headerz.get(i1)));
                        }
                    }

                    if ("2".equals(this.getPageCache().get("header"))) {

                        cell.setCellType(CellType.STRING);
                        String strDate = entityList.get(ll - 1).getString(headery.get(i1));
                        if(!StringUtils.isEmpty(strDate)){

                            if("deletedate".equals(headery.get(i1))){

                                Date format1 =new Date();
                                try {
                                    format1 = new SimpleDateFormat("yyyy-MM-dd").parse(strDate);
                                } catch (ParseException e) {
                                    log.error(e);
                                }
                                String format = new SimpleDateFormat("yyyy-MM-dd").format(format1);
                                cell.setCellValue(format);
                            }else if("occupy".equals(headery.get(i1))||"execute".equals(headery.get(i1))){

                                BigDecimal bigDecimal = new BigDecimal(strDate).setScale(4, BigDecimal.ROUND_HALF_UP);
                                cell.setCellValue(bigDecimal.toString());

                            }else {
                                cell.setCellValue(entityList.get(ll - 1).getString(headery.get(i1)));
                            }
                        }
                    }
                }
            }
            i++;
        }

    }

    /**
     * Reloads the grid for the current view. The bill views rerun the stored record filter, and
     * header "3" also shows the mapping columns again. The amount view reruns the cached balance
     * query with the same type and zero-amount filtering, but the expanded period rows are not
     * rebuilt. pathEntityMap is not updated, so walking back through the breadcrumb shows the
     * balances from when that level was built.
     */
    private void refreshEntryentity() {

        String header = this.getPageCache().get("header");
        if (StringUtils.isNotEmpty(header) && "2".equals(header)) {

            this.refreshEntryentityBill();

        } else if (StringUtils.isNotEmpty(header) && "3".equals(header)) {

            this.refreshEntryentityBill();
            this.bariteBariteMap();
            this.getView().updateView(ENTRYENTITY);
        } else {

            //刷新
            String balanceCache = this.getPageCache().get("balanceCache");

            if (StringUtils.isEmpty(balanceCache)) {

                // No snapshot exists before the first query, or after personMessage has cleared
                // it, so a refresh then only redraws the grid.
                return;
            }
            Map<String, Object> balanceCacheMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(balanceCache);

            BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
            //获取下级所有数据
            Collection<IBudgetBalance> iBudgetBalances =this.getSelectBalance(toLong(balanceCacheMap.get("modelId")),
                    bgControlCaller,(List<Map<String, String>>) balanceCacheMap.get("dimlist"),
                    (Collection<String>) balanceCacheMap.get("type"));
            //需要按类型进行统计
            Collection<IBudgetBalance> moniBudgetBalances = this.getiBudgetBalances((Collection<String>) balanceCacheMap.get("type"), iBudgetBalances);
            Map<Integer, IBudgetBalance> balanceMap = null;
            if (moniBudgetBalances.size() > 0) {

                //第一次排序
                this.getiBudgetBalances(moniBudgetBalances);
                String priceStr = "1";
                BigDecimal price = new BigDecimal(priceStr);
                //过滤无效数据
                Collection<IBudgetBalance> filterIBudgetBalance = this.getiFilterBalances(String.valueOf(balanceCacheMap.get("fieldName")), moniBudgetBalances);
                if (filterIBudgetBalance.size() > 0) {

                    this.isTimeSort(filterIBudgetBalance);
                    this.buildEntryentity((Map<String, DynamicInfoCollection.InfoObject>) balanceCacheMap.get("customdimMap"), price, filterIBudgetBalance);
                } else {

                    throw new KDBizException(ResManager.loadKDString("当前维度无有效数据。", "AnalyzeWayPlugin_1", "epm-eb-formplugin", new Object[]{}));
                }
            }
        }
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Reruns the QFilter that structureAnalyze stored, with the same field, ordered by createtime.
     * Nothing happens when no filter was stored.
     */
    private void refreshEntryentityBill() {

        String bgControl = this.getPageCache().get("bgControl");

        if (StringUtils.isNotEmpty(bgControl)) {

            Map<String, Object> bgControlMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(bgControl);
            Map<Object, DynamicObject> fromCache = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrecord", selectField(), new QFilter[]{(QFilter) bgControlMap.get("bgControl")}, "createtime");
            this.createNetherEntity(fromCache, String.valueOf(bgControlMap.get("fieldName")));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        if ("bnt_conform".equals(key)) {

            this.openRelevanceView();

        }

        if ("bnt_cancel".equals(key)) {

            this.getView().close();
        }
        // The breadcrumb labels get keys labelap0, labelap1 and so on from buildStateLaberl. They
        // reach this handler through the containers that onGetControl registers.
        if (key.contains("labelap")) {

            this.personMessage(key);
        }
    }

    /**
     * Breadcrumb navigation. pathMap links each label key to its text in order. LinkedMap.get(int)
     * returns the key at a position, so pathMap.get(pathMap.get(n)) is the text of label n.
     * Clicking the last label only refreshes the grid. Clicking an earlier one cuts labelList back
     * to that label, restores the amount columns and hyperlinks, and refills the grid from
     * pathEntityMap. For example, with labels [A, B, C], clicking labelap0 leaves [A] and shows
     * A's balances. Labels are matched by text, so two levels with the same text resolve to the
     * first.
     */
    private void personMessage(String key) {

        String labelLists = this.getPageCache().get("labelList");
        String pathMaps = this.getPageCache().get("pathMap");

        if (StringUtils.isNotEmpty(labelLists)&&StringUtils.isNotEmpty(pathMaps)) {

            LinkedList<String> newLabelList = new LinkedList<>();
            LinkedList<String> labelList = (LinkedList<String>) SerializationUtils.deSerializeFromBase64(labelLists);
            LinkedMap<String, String> pathMap = (LinkedMap<String, String>) SerializationUtils.deSerializeFromBase64(pathMaps);

            // 点击的不是最后一级标签时回退到对应层级
            if(!pathMap.get(pathMap.get(labelList.size()-1)).equals(pathMap.get(key))) {

                List<String> visibles = new ArrayList<>(16);

                List<Control> controls = ((EntryGrid) this.getControl(ENTRYENTITY)).getControls();

                controls.forEach(e -> {

                    if (e.getKey().contains("map")) {

                        visibles.add(e.getKey());
                    }
                });

                visibles.addAll(Lists.newArrayList("entitytpye", "entitynumber", "entitydate", "deletedate", "btn_baritemap"));

                visibles.addAll(Lists.newArrayList("entryfieldgroupap", "entryfieldgroupap6", "execustomdimmap11", "execustomdimmap21", "execustomdimmap31", "execustomdimmap41", "execustomdimmap51", "execustomdimmap61"));

                // Undoes what createNetherEntity did to the columns, since the target level is
                // always an amount view.
                this.getView().setVisible(true, "account", "entity", "period", "budget", "occupy", "execute", "budgetcount", "balance", "decimalfield");
                this.getView().setVisible(false, visibles.toArray(new String[0]));

                EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
                control.setColumnProperty("account", "ln", true);
                control.setColumnProperty("entity", "ln", true);
                control.setColumnProperty("period", "ln", true);
                control.setColumnProperty("occupy", "ln", true);
                control.setColumnProperty("execute", "ln", true);
                control.setColumnProperty("budgetcount", "ln", true);

                if (pathMap.size() > 1) {

                    if (pathMap.get(key) != null) {

                        for (int i = 0; i < labelList.size(); i++) {

                            if (pathMap.get(pathMap.get(i)).equals(pathMap.get(key))) {

                                newLabelList.add(labelList.get(i));
                                break;
                            } else {

                                newLabelList.add(labelList.get(i));
                            }
                        }
                    }
                    // Clearing these snapshots makes a later refresh leave this restored level as
                    // it is, instead of rerunning a deeper query.
                    this.getPageCache().put("bgControl", null);
                    this.getPageCache().put("balanceCache", null);
                    this.buildStateLaberl(newLabelList);

                    //取值
                    Map<String, Map<Integer, IBudgetBalance>> pathEntityMap = (Map<String, Map<Integer, IBudgetBalance>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("pathEntityMap"));
                    //打开明细
                    Map<Integer, IBudgetBalance> objects = pathEntityMap.get(pathMap.get(key));

                    // Rows are rebuilt from the stored balances instead of queried again, so the
                    // level shows the amounts it had when it was built.
                    this.getModel().deleteEntryData(ENTRYENTITY);

                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, objects.size());

                    int ll=0;
                    BigDecimal price = new BigDecimal("1");

                    // The stored map comes back as a HashMap keyed by row index, so rows are
                    // filled in that map's iteration order.
                    for (Map.Entry<Integer, IBudgetBalance> balanceEntry : objects.entrySet()) {

                        IBudgetBalance balance = balanceEntry.getValue();
                        DynamicObject entryen = this.getModel().getEntryRowEntity(ENTRYENTITY, ll);

                        if (balance.getAccount(true) != null) {

                            entryen.set("account", balance.getAccount(true).getName());
                        }
                        if (balance.getBudget() != null) {

                            entryen.set("budget", balance.getBudget().divide(price));
                        }
                        if (balance.getOccupation() != null) {

                            entryen.set("occupy", balance.getOccupation().divide(price));
                        }
                        if (balance.getExecute() != null) {

                            entryen.set("execute", balance.getExecute().divide(price));
                        }
                        if (balance.getOccupation() != null && balance.getExecute() != null) {

                            entryen.set("budgetcount", balance.getOccupation().divide(price).add(balance.getExecute().divide(price)));
                        }
                        if (balance.getOccupation() != null && balance.getExecute() == null) {

                            entryen.set("budgetcount", balance.getOccupation().divide(price));
                        }
                        if (balance.getOccupation() == null && balance.getExecute() != null) {

                            entryen.set("budgetcount", balance.getExecute().divide(price));
                        }

                        if (balance.getBalance() != null) {

                            entryen.set("balance", balance.getBalance().divide(price));
                        }
                        if (balance.getExecute() != null && balance.getBudget() != null) {

                            String format ="";
                            int k = balance.getBudget().compareTo(BigDecimal.ZERO);
                            if(k==0){

                                format = balance.getExecute().multiply(BgConstant.HUNDRED).toPlainString();
                            }else{

                                format = balance.getExecute().multiply(BgConstant.HUNDRED).divide(balance.getBudget(),2,BigDecimal.ROUND_HALF_UP).toPlainString();
                            }

                            entryen.set("decimalfield", format+"%");
                        }
                        if (balance.getOrgUnit(true) != null) {

                            entryen.set("entity", balance.getOrgUnit(true).getName());
                        }

                        if (balance.getPeriod(true) != null) {

                            String periodName = this.getPeriodName(balance);

                            entryen.set("period", periodName);
                        }

                        Map<String, DynamicInfoCollection.InfoObject> customdimMap = this.getCustomdimMap();

                        this.getView().setVisible(false, "execustomdim1", "execustomdim2", "execustomdim3", "execustomdim4", "execustomdim5","execustomdim6");

                        EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);

                        if (customdimMap != null) {

                            for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {

                                //设置各个维度的名字
                                grid.setColumnProperty((String) stringMapEntry.getValue().getValueByPropName("controlkey"), "header",
                                        new LocaleString((String) stringMapEntry.getValue().getValueByPropName("name")));

                                grid.setColumnProperty(stringMapEntry.getValue().getValueByPropName("controlkey") + "2", "header",
                                        new LocaleString((String) stringMapEntry.getValue().getValueByPropName("name")));
                                this.getView().setVisible(true, stringMapEntry.getKey());
                                control.setColumnProperty(stringMapEntry.getKey(), "ln", true);

                                if(balance.getMember(true,(String) stringMapEntry.getValue().getValueByPropName("number"))!=null){

                                    entryen.set(stringMapEntry.getKey(), balance.getMember(true,(String) stringMapEntry.getValue().getValueByPropName("number")).getName());
                                }
                            }

                        }
                        ll++;
                    }
                    this.getView().updateView(ENTRYENTITY);
                }
            }else{

                this.refreshEntryentity();
                return;
            }
        }
        // Marks the amount view again for export and refresh.
        this.getPageCache().put("header", "1");
    }

    /**
     * The breadcrumb labels are created at run time through updateControlMetadata, so the server
     * has no control object for them. This supplies a Container with the same key and registers
     * this plugin as its click listener. The match is case-sensitive "labelap".
     */
    @Override
    public void onGetControl(OnGetControlArgs arg0) {
        super.onGetControl(arg0);
        String key = arg0.getKey();
        if (key.contains("labelap")) {

            Container flex = new Container();
            flex.setKey(key);
            flex.addClickListener(this);
            arg0.setControl(flex);
        }

    }

    /**
     * The two analysis modes form a pair. Ticking one stores it as "analyze" and unticks the
     * other. Unticking one while the other is also off ticks it again, so exactly one stays on.
     * setValue fires this handler again: ticking exehierarchy sets exedetail to false, and in that
     * nested call exehierarchy is still true, so nothing more changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();

        switch ((key)) {
            case "account":
            case "entity":
            case "execustomdim1":
            case "execustomdim2":
            case "execustomdim3":
            case "execustomdim4":
            case "execustomdim5":
            case "execustomdim6":
                this.setCheckBoxField(key);
                break;
            case "exehierarchy":
                boolean exehierarchy = (boolean)this.getModel().getValue(key);
                if(exehierarchy){

                    this.getModel().setValue(key,true);
                    this.getPageCache().put("analyze",key);
                    this.getModel().setValue("exedetail",false);
                }else{

                    boolean exedetail = (boolean)this.getModel().getValue("exedetail");
                    if(!exedetail){

                        this.getModel().setValue(key,true);
                        this.getPageCache().put("analyze",key);
                    }
                }
                break;
            case "exedetail":
                boolean exedetail = (boolean)this.getModel().getValue(key);
                if(exedetail){

                    this.getModel().setValue(key,true);
                    this.getPageCache().put("analyze",key);
                    this.getModel().setValue("exehierarchy",false);
                }else{

                    boolean exehierarchy1 = (boolean)this.getModel().getValue("exehierarchy");
                    if(!exehierarchy1){

                        this.getModel().setValue(key,true);
                        this.getPageCache().put("analyze",key);
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Runs before click, so a leaf error stops the confirmation before openRelevanceView returns
     * anything to the parent.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String key = ((Control) evt.getSource()).getKey();

        if ("bnt_conform".equals(key)) {

            this.verifyConform();

        }
    }

    /**
     * In hierarchy mode, loads the selected account or entity member and throws when it is a leaf,
     * since it has no lower level to show. When no member is found, the check is skipped.
     */
    private void verifyConform() {
        IPageCache pageCache = this.getPageCache();
        IFormView view = this.getView();
        Long modelId = this.getFormModelId();
        Map<String, DynamicInfoCollection.InfoObject> customdimMap = this.getCustomdimMap();

        Map<String, DynamicObject> dimenMap =  this.getStringDynamicObjectMap(view);

        String dimen = pageCache.get("dimen");
        String analyze = pageCache.get("analyze");

        if("exehierarchy".equals(analyze)){

            DynamicObject dimenId = new DynamicObject();
            DynamicObject dimension = null;
            String entityName = null;
            if ("account".equals(dimen)) {

                entityName="epm_accountmembertree";
                dimenId = dimenMap.get(dimen);
                dimension = this.getDimenId(modelId, dimenId.getLong("fbasedataid_id"),entityName);

            } else if ("entity".equals(dimen)) {

                entityName= "epm_entitymembertree";
                dimenId = dimenMap.get(dimen);
                dimension = this.getDimenId(modelId, dimenId.getLong("id"),entityName);

            } else{

                DynamicInfoCollection.InfoObject custom = customdimMap.get(dimen);

                entityName= "epm_userdefinedmembertree";

                dimenId = this.getDimenIdByNumber(modelId, (String) custom.getValueByPropName("number"),entityName);

            }

            if(dimension==null){

                return;
            }
            boolean isleaf = (Boolean) dimension.get("isleaf");
            if(isleaf){

                throw new KDBizException(ResManager.loadKDString("当前维度是明细节点,无法按层级分析。", "AnalyzeWayPlugin_33", "epm-eb-formplugin", new Object[]{}));
            }
        }

    }

    /**
     * Decodes the dimenMap custom parameter. Elsewhere it is read under account, entity, period,
     * currency, year and version. Without the parameter it is an empty map.
     */
    private Map<String, DynamicObject> getStringDynamicObjectMap(IFormView view) {

        String dimens = (String)view.getFormShowParameter().getCustomParam("dimenMap");
        Map<String, DynamicObject> dimenMap = new HashMap<>(16);

        if(StringUtils.isNotEmpty(dimens)){

            dimenMap = (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(dimens);

        }
        return dimenMap;
    }

    /**
     * Sends the stored dimension, mode and custom-dimension map back to the parent with dc "2" and
     * closes the dialog.
     */
    private void openRelevanceView() {

        Map<String, String> dimen = new HashMap<>(16);
        dimen.put("dimen", this.getPageCache().get("dimen"));
        dimen.put("analyze", this.getPageCache().get("analyze"));
        dimen.put("customdimMap", this.getPageCache().get("customdimMap"));
        dimen.put("entry", (String)this.getView().getFormShowParameter().getCustomParam("entry"));
        dimen.put("dc","2");
        this.getView().returnDataToParent(dimen);
        this.getView().close();
    }

    /**
     * Keeps exactly one dimension checkbox ticked. Ticking one stores it as "dimen" and unticks
     * the rest. Unticking one counts the other eight; when all are off, it is ticked again. Nested
     * calls caused by unticking siblings see the clicked key still on, so they count at most seven
     * and change nothing.
     */
    private void setCheckBoxField(String key) {
        boolean taskall = (boolean) this.getModel().getValue(key);

        if(taskall){

            this.getModel().setValue(key, true);
            this.getPageCache().put("dimen",key);

            for (String counter : keys) {

                if(!key.equals(counter)){

                    this.getModel().setValue(counter, false);
                }
            }
        }else{

            int ll = 0;
            for (String counter : keys) {

                if(!key.equals(counter)){

                    boolean counter1 = (boolean) this.getModel().getValue(counter);

                    if(!counter1){

                        ll++;
                    }
                    // The check sits inside the loop, so it fires as soon as the eighth unticked
                    // sibling is counted.
                    if(ll==8){

                        this.getModel().setValue(key, true);
                    }
                }
            }

        }
    }

    /**
     * Sets up the settings dialog. All six custom checkboxes are hidden, then one per custom
     * dimension is shown with the dimension's name as caption. The defaults are dimen "account"
     * and analyze "exehierarchy", and both the map and the full collection are cached for later
     * requests.
     */
    public void buildCustomDimInfo() {

        IFormView formView = this.getView();
        formView.setVisible(false, "execustomdim1", "execustomdim2", "execustomdim3", "execustomdim4", "execustomdim5","execustomdim6");
        DynamicInfoCollection customdimInfo = this.getCustomDimsInfoCache();
        Map<String, DynamicInfoCollection.InfoObject> customdimMaps = new HashMap<>(customdimInfo.getValues().size());

        Map<String, String> customdimMap = null;

        if (!customdimInfo.isEmpty()) {

            String controlkey = null;
            String name = null;

            for (DynamicInfoCollection.InfoObject info : customdimInfo.getValues()) {

                controlkey = (String) info.getValueByPropName("controlkey");

                FieldEdit checkBoxField = (FieldEdit) this.getControl(controlkey);
                name = (String) info.getValueByPropName("name");
                checkBoxField.setCaption(new LocaleString(name));
                // Filed under the control key, so map keys and the controlkey property are the
                // same string everywhere else in the class.
                customdimMaps.put(controlkey,info);
                formView.setVisible(true, controlkey);
            }
        }
        this.getPageCache().put("dimen", "account");
        this.getPageCache().put("analyze", "exehierarchy");
        this.getPageCache().put("customdimMap", SerializationUtils.serializeToBase64(customdimMaps));
        this.getPageCache().put(CUSTOMDIMSINFOCACHE, SerializationUtils.serializeToBase64(customdimInfo));
    }

    /**
     * Returns 0 when the modelId parameter is missing or not numeric.
     */
    private long getFormModelId() {
        return toLong((String) this.getView().getFormShowParameter().getCustomParam("modelId"));
    }

    /**
     * A String argument binds to this overload, not to the generic one, because it is the more
     * specific match.
     */
    private static Long toLong(String id) {
        if (StringUtils.isEmpty(id))
            return 0L;
        if (StringUtils.isNumeric(id))
            return Long.valueOf(id);
        return 0L;
    }

    /**
     * A Long is returned as it is and null becomes 0. Anything else goes through its toString, so
     * for example an Integer 42 becomes 42L.
     */
    public static <T> Long toLong(T t) {
        if (t instanceof Long) {
            return (Long) t;
        }
        if (t == null) {
            return 0L;
        }
        return toLong(t.toString());
    }

    /**
     * Returns an empty list for null or empty input; otherwise each element goes through toLong,
     * so unparseable ids become 0.
     */
    public static <T> List<Long> toLongs(List<T> ids) {
        if (ids == null || ids.isEmpty())
            return Collections.emptyList();
        List<Long> _ids = new ArrayList<>(ids.size());
        for (T id : ids) {
            _ids.add(toLong(id));
        }
        return _ids;
    }

    /**
     * Resolves the custom dimensions in three steps: the field, then the page cache, then a query.
     * The query takes the model's non-system dimensions in dseq order and gives them control keys
     * execustomdim1, execustomdim2 and so on in that order. It then looks up each dimension's
     * default member, meaning a member with membersource "1" whose number ends in "None", and
     * records its id and number.
     */
    public DynamicInfoCollection getCustomDimsInfoCache() {

        Long mdoelId = this.getFormModelId();

        if (customdimInfo != null) {
            return customdimInfo;

        }
        String customDimStr = this.getPageCache().get(CUSTOMDIMSINFOCACHE);
        if (customDimStr != null) {
            customdimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        } else {
            // 查询所有自定义维度属性
            DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber",
                    new QFBuilder().add("model", "=", mdoelId)
                            .add("issysdimension", "=", false).toArray(), "dseq");
            customdimInfo = new DynamicInfoCollection(
                    "customDimInfo--controlkey,number,shortnumber,name,id,defMemberId",
                    new String[]{"controlkey", "number", "shortnumber", "name",
                            "id", "defMemberId", "defMemberNum"});

            int seq = 1;
            for (DynamicObject customDim : dims) {
                String name = customDim.getString("name");
                String number = customDim.getString("number");
                String id = customDim.getString("id");
                String shortNum = customDim.getString("shortnumber");
                // seq++ numbers the dimensions from 1, so the third dimension in dseq order gets
                // execustomdim3.
                customdimInfo.addInfo(new Object[]{"execustomdim" + seq++, // 控件标识
                        number, shortNum, name, id, null, null});
            }
            if (!customdimInfo.isEmpty()) {
                // 默认成员
                QFBuilder qb = new QFBuilder("dimension", "in",
                        toLongs(customdimInfo.getAllValOfOneProp("id")));
                qb.add("membersource", "=", "1");
                qb.add("number", "like", "%None");
                DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree", "id,dimension,number",
                        qb.toArray());
                DynamicInfoCollection.InfoObject infoOb = null;
                for (DynamicObject member : defMembers) {
                    String memberId = member.getString("id");
                    String dimensionId = member.getString("dimension");
                    // Found by comparing the dimension id as a string, the same form stored in the
                    // id column above.
                    infoOb = customdimInfo.getInfoByOneProp("id", dimensionId);
                    infoOb.setValueByPropName("defMemberId", memberId);
                    infoOb.setValueByPropName("defMemberNum", member.getString("number"));
                }
            }
        }
        return this.customdimInfo;
    }

    /**
     * 是否总览界面
     */
    private boolean isPandectView() {
        // Only the settings dialog is opened with dc "1"; every other call, including one without
        // the parameter, counts as the analysis view.
        if ("1".equals(this.getView().getFormShowParameter().getCustomParam("dc"))) {
            return false;
        }
        return true;
    }

    /**
     * The bill-number column opens the source document; every other hyperlinked column drills
     * down.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("entitynumber".equals(fieldName)) {
            this.openBill(evt);
        } else {
            this.openLeaf(evt);
        }
    }

    /**
     * One level of drill-down. The current level is the last breadcrumb label, and its balances
     * are read from pathEntityMap by the clicked row index. A non-leaf account, entity or custom
     * member, or a period that can be split, is queried one level deeper, and the clicked cell
     * text becomes the new label and path key. A leaf member gets a tip. Any other column, such as
     * the amount columns, switches to the bill view of control records under the label 关联单据, which
     * is not stored in pathEntityMap.
     */
    private void openLeaf(HyperLinkClickEvent evt) {
        String pathEntity = this.getPageCache().get("pathEntityMap");
        if (StringUtils.isEmpty(pathEntity)) {
            return;
        }
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        Map<String, Map<Integer, IBudgetBalance>> iBudget = (Map<String, Map<Integer, IBudgetBalance>>) SerializationUtils
                .deSerializeFromBase64(pathEntity);
        LinkedList<String> labelList = (LinkedList<String>) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get("labelList"));
        String fieName = labelList.get(labelList.size() - 1);
        Map<Integer, IBudgetBalance> integerIBudgetBalanceMap = iBudget.get(fieName);
        IBudgetBalance balance = integerIBudgetBalanceMap.get(rowIndex);
        DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);

        String entityName = entity.getString(fieldName);
        Long dimensionId = this.getDimensionID(fieldName, balance);
        Long modelId = this.getFormModelId();
        this.getPageCache().put("resField", fieldName);
        this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
        String entityMember = null;
        DynamicObject dimen = null;
        List<String> periodList = null;
        int ll = 0;
        if (fieldName.contains("execustomdim")) {
            entityMember = "epm_userdefinedmembertree";
            dimen = this.getDimenId(modelId, dimensionId, entityMember);
            ll++;
        }
        switch (fieldName) {
            case "account":
                entityMember = "epm_accountmembertree";
                dimen = this.getDimenId(modelId, dimensionId, entityMember);
                ll++;
                break;
            case "entity":
                entityMember = "epm_entitymembertree";
                dimen = this.getDimenId(modelId, dimensionId, entityMember);
                ll++;
                break;
            case "period":
                String period = this.getPageCache().get("period");
                // Example: the cached period "M_HF1" contains "M_HF", so clicking "上半年" gives
                // [M_Q1, M_Q2]. A cached "M_Q2" with "二季度" gives [M_M04, M_M05, M_M06].
                for (String periodNumber : periodLists) {
                    if (period.contains(periodNumber)) {
                        periodList = this.setPeriodList(entityName, periodList, period);
                    }
                }
                ll++;
                break;
            default:
                break;
        }

        Map<String, DynamicInfoCollection.InfoObject> customdimMap = this.getCustomdimMap();
        Map<Integer, IBudgetBalance> balanceMap = null;
        // ll only counts the dimension columns, so the amount columns always fall through to the
        // bill view.
        if ((ll > 0 && dimen != null) || "period".equals(fieldName)) {
            boolean isleaf = true;
            if (dimen != null) {
                isleaf = (Boolean) dimen.get("isleaf");

            } else if (periodList != null) {

                isleaf = false;
            }

            if (isleaf) {

                getView().showTipNotification(ResManager.loadKDString("该维度没有下级,无法下钻分析。", "AnalyzeWayPlugin_34", "epm-eb-formplugin", new Object[] {}));
            } else {
                if (periodList != null) {

                    this.getPageCache().put("periodList", SerializationUtils.serializeToBase64(periodList));
                }
                balanceMap = this.setIBudget(fieldName, modelId, customdimMap, balance, periodList);

                // The cell text is used as the label and later as the pathEntityMap key, so the
                // key is the member's display name.
                labelList.add(entityName);
                this.buildStateLaberl(labelList);
                this.setPathEntityMap(labelList.get(labelList.size() - 1), balanceMap);
            }
        } else {
            this.getPageCache().put("header", "2");
            this.getPageCache().put("fieldName", fieldName);
            //查询下钻最明细数据
            this.structureAnalyze(balance,fieldName);
            //报表关联

            labelList.add(ResManager.loadKDString("关联单据", "AnalyzeWayPlugin_32", "epm-eb-formplugin", new Object[]{}));
            this.buildStateLaberl(labelList);
        }
    }

    /**
     * Opens the source document read-only in a new main tab. billnumber holds the form id and
     * billid the record's bizid; both were written by buildRelevanceEntity. checkViewPerm yields
     * the app id passed as checkRightAppId. Nothing opens unless this view has a grandparent,
     * whose page id plus the app number identifies a tab to activate first.
     */
    private void openBill(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);

        String entitytpye = entryRowEntity.getString("billnumber");

        String billid = entryRowEntity.getString("billid");

        String appId = BillPreOpenCheckUtil.getInstance().checkViewPerm(entitytpye, Long.parseLong(billid), this.getView());

        IFormView parentPageView = this.getView().getParentView().getParentView();

        String menuPageID =null;
        if (parentPageView != null) {

            menuPageID = parentPageView.getPageId() + ModelUtil.queryApp(this.getView()).getAppnum();

            IFormView childFormView = this.getView().getView(menuPageID);
            if (childFormView != null) {

                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
            Map<String, Object> openParameter = new HashMap<>(16);
            Map<String, Object> customParams = new HashMap<>(16);
            openParameter.put("formId", entitytpye);
            openParameter.put("pkId", billid);
            customParams.put("checkRightAppId", appId);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);

        }

    }

    /**
     * Resolves a form's app number from the bill tree in BillListUtil.queryNodeBySys(false). It
     * returns the parent node's number when that parent is at level 2, shows a tip when the parent
     * is missing, and returns an empty string otherwise.
     */
    private String getAppId(String entitytpye ) {

        Map<String, DynamicObject> billNumberMap = new HashMap<>();
        Map<Long, DynamicObject> billIdMap = new HashMap<>();
        DynamicObjectCollection dynamicObjects = BillListUtil.queryNodeBySys(false);
        for (DynamicObject dynamicObject : dynamicObjects) {

            String number = dynamicObject.getString("number");
            long id = dynamicObject.getLong("id");
            billNumberMap.put(number,dynamicObject);
            billIdMap.put(id,dynamicObject);

        }
        DynamicObject dynamicObject = billNumberMap.get(entitytpye);
        String appid="";
        if(dynamicObject!=null){

            long parent = dynamicObject.getLong("parent");
            DynamicObject object = billIdMap.get(parent);
            if(object!=null){

                int level = object.getInt("level");
                if(level==2){

                    appid= object.getString("number");
                }
            }else{

               this.kdMemssage();
            }
        }
    return appid;

    }

    private void kdMemssage() {

        this.getView().showTipNotification(ResManager.loadKDString("无法识别当前单据", "AnalyzeWayPlugin_38", "epm-eb-formplugin", new Object[]{}));
    }


    /**
     * Gives the member id of the clicked dimension column: account, org unit, or the custom member
     * found through customdimMap. Period and amount columns give 0, as does a null balance;
     * getDynamicObjects then falls back to the form's selection.
     */
    private Long getDimensionID(String fieldName, IBudgetBalance balance) {
        if (balance == null) {
            return 0L;
        }
        if ("account".equals(fieldName)) {
            return balance.getAccount(true).getId();
        } else if ("entity".equals(fieldName)) {
            return balance.getOrgUnit(true).getId();
        } else if (fieldName.contains("execustomdim")) {

            Matcher matcher = COM.matcher(fieldName);
            String trim = matcher.replaceAll("").trim();
            int i = Integer.parseInt(trim);

            Map<String, DynamicInfoCollection.InfoObject> customdimMap = this.getCustomdimMap();
            DynamicInfoCollection.InfoObject stringStringMap = customdimMap.get(fieldName);
            return balance.getMember(true,(String) stringStringMap.getValueByPropName("number")).getId();
        }
        return 0l;
    }

    /**
     * Splits a clicked period name into the shorter periods below it. A half-year becomes two
     * quarters, either month-based (M_Q) or quarter-based (Q_Q) depending on the cached period. A
     * quarter becomes its three months, for example "三季度" gives M_M07, M_M08 and M_M09. A name
     * matching neither keeps the periodList that was passed in.
     */
    private List<String> setPeriodList(String entityName, List<String> periodList, String period) {
        if (entityName.contains(ResManager.loadKDString("半年", "AnalyzeWayPlugin_35", "epm-eb-formplugin", new Object[]{}))) {
            if (ResManager.loadKDString("上半年", "AnalyzeWayPlugin_11", "epm-eb-formplugin", new Object[]{}).equals(entityName) && period.contains("M_HF")) {
                periodList = Lists.newArrayList("M_Q1", "M_Q2");
            } else if (ResManager.loadKDString("上半年", "AnalyzeWayPlugin_11", "epm-eb-formplugin", new Object[]{}).equals(entityName) && period.contains("Q_HF")) {
                periodList = Lists.newArrayList("Q_Q1", "Q_Q2");

            } else if (ResManager.loadKDString("下半年", "AnalyzeWayPlugin_12", "epm-eb-formplugin", new Object[]{}).equals(entityName) && period.contains("M_HF")) {

                periodList = Lists.newArrayList("M_Q3", "M_Q4");
            } else {
                periodList = Lists.newArrayList("Q_Q3", "Q_Q4");
            }

        }
        if (entityName.contains(ResManager.loadKDString("季度", "AnalyzeWayPlugin_36", "epm-eb-formplugin", new Object[]{}))) {
            if (ResManager.loadKDString("一季度","AnalyzeWayPlugin_4", "epm-eb-formplugin", new Object[]{}).equals(entityName)) {
                periodList = Lists.newArrayList("M_M01", "M_M02", "M_M03");
            }
            if (ResManager.loadKDString("二季度","AnalyzeWayPlugin_6", "epm-eb-formplugin", new Object[]{}).equals(entityName)) {
                periodList = Lists.newArrayList("M_M04", "M_M05", "M_M06");
            }
            if (ResManager.loadKDString("三季度","AnalyzeWayPlugin_8", "epm-eb-formplugin", new Object[]{}).equals(entityName)) {
                periodList = Lists.newArrayList("M_M07", "M_M08", "M_M09");
            }
            if (ResManager.loadKDString("四季度","AnalyzeWayPlugin_10", "epm-eb-formplugin", new Object[]{}).equals(entityName)) {
                periodList = Lists.newArrayList("M_M10", "M_M11", "M_M12");
            }
        }
        return periodList;
    }

    /**
     * Builds the filter for the control records behind one balance. It matches model, currency and
     * year, then the subtree of each custom member, of the org unit and of the account. The period
     * condition depends on the balance's control type. MONTH matches its period exactly.
     * MONTH_ADDUP, QUARTER_ADDUP and YEAR add no period condition. QUARTER matches the quarter's
     * months or the quarter member, and HALFYEAR matches the half-year's months, quarters or
     * member. Any other type adds no condition. The filter is cached for refresh and the records
     * are shown.
     */
    private void structureAnalyze(IBudgetBalance bgBalance,String fieldName) {

        boolean isbudget=true;
        Long aLong = bgBalance.getBizModel().getId();
        QFilter qFilter = new QFilter("model", "=", aLong);
        qFilter.and(new QFilter("currency", "=", bgBalance.getCurrency(isbudget).getId()));
        qFilter.and(new QFilter("year", "=", bgBalance.getYear(isbudget).getId()));
        Collection<Dimension> dimensions = bgBalance.getBizModel().getUserDefinedDimensions();

        for (Dimension dimension : dimensions) {

            Member member = bgBalance.getMember(true, dimension.getNumber());
            // Each subtree includes the member itself, so records posted directly on a parent
            // member are found too.
            List<Long> childenId = toLongs(getAllChildenId(dimension.getMemberModel(), this.getFormModelId(), member.getId(), true));
            // For example a mapped field "dim3" becomes "3", so the filter targets the record
            // column userdefined3.
            String index = dimension.getFieldMapped().replaceAll("dim", "");
            qFilter.and(new QFilter("userdefined" + index, "in", childenId));
        }

        List<Long> orgunits = getAllChildenId(SysDimensionEnum.Entity.getMemberTreemodel(), this.getFormModelId(), bgBalance.getOrgUnit(true).getId(), true);
        qFilter.and(new QFilter("orgunit", "in", orgunits));

        List<Long> accounts = getAllChildenId(SysDimensionEnum.Account.getMemberTreemodel(), this.getFormModelId(), bgBalance.getAccount(true).getId(), true);
        qFilter.and(new QFilter("account", "in", accounts));

        int controltypeindex = bgBalance.getSetting().getSettingType().getIndex();

        long periodid = bgBalance.getPeriod(isbudget).getId();
        if (controltypeindex == BgControlSettingTypeEnum.MONTH.getIndex()) {

            qFilter.and(new QFilter("period", "=", periodid));
        } else if (controltypeindex == BgControlSettingTypeEnum.MONTH_ADDUP.getIndex() || controltypeindex == BgControlSettingTypeEnum.QUARTER_ADDUP.getIndex() || controltypeindex == BgControlSettingTypeEnum.YEAR.getIndex()) {
            //累计及全年不按期间过滤

        } else if (controltypeindex == BgControlSettingTypeEnum.QUARTER.getIndex()) {

            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("epm_periodmembertree", "id,number,parent,level", new QFilter("id", "=", periodid).toArray());
            if (period != null) {

                String number = period.getString("number");
                QFilter qFilter1 = null;
                if (number.startsWith("M_M")) {

                    // Text comparison works because the month numbers are zero-padded: "M_M05" is
                    // below "M_M07", so it falls in the second quarter.
                    if (number.compareTo("M_M04") < 0) {

                        qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M01", "M_M02", "M_M03"));
                    } else if (number.compareTo("M_M07") < 0) {

                        qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M04", "M_M05", "M_M06"));
                    } else if (number.compareTo("M_M10") < 0) {

                        qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M07", "M_M08", "M_M09"));
                    } else {

                        qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M10", "M_M11", "M_M12"));
                    }

                } else {

                    qFilter1 = new QFilter("number", "in", Lists.newArrayList(number));
                }
                qFilter1.and("model","=",bgBalance.getBizModel().getId());
                List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epm_periodmembertree", qFilter1.toArray(), null, 20);
                qFilter.and(new QFilter("period", "in", toLongs(objects)));
            }
        } else if (controltypeindex == BgControlSettingTypeEnum.HALFYEAR.getIndex()) {

            String period = this.getPageCache().get("period");
            // When the cached period is a second half but the balance's period closes the first
            // half, the first half is used. For example cached "M_HF2" with a balance on "M_Q2"
            // gives M_HF1 and months 01–06.
            if("Q_HF2".equals(period)||"M_HF2".equals(period)||"HF_HF2".equals(period)){

                if("Q_Q2".equals(bgBalance.getPeriod(true).getNumber())){

                    period = "Q_HF1";
                }else if("M_Q2".equals(bgBalance.getPeriod(true).getNumber())){

                    period = "M_HF1";
                }else if("M_M06".equals(bgBalance.getPeriod(true).getNumber())){

                    period = "M_HF1";
                }else if("HF_HF1".equals(bgBalance.getPeriod(true).getNumber())){

                    period = "HF_HF1";
                }
            }

            QFilter qFilter1 = null;
            if ("M_HF1".equals(period)) {

                qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M01", "M_M02", "M_M03","M_M04","M_M05","M_M06"));
            }else if("M_HF2".equals(period)){

                qFilter1 = new QFilter("number", "in", Lists.newArrayList("M_M07", "M_M08", "M_M09","M_M10","M_M11","M_M12"));
            }else if("Q_HF1".equals(period)){

                qFilter1 = new QFilter("number", "in", Lists.newArrayList("Q_Q1", "Q_Q2"));
            }else if("Q_HF2".equals(period)){

                qFilter1 = new QFilter("number", "in", Lists.newArrayList("Q_Q3", "Q_Q4"));

            }else if("HF_HF1".equals(period)){

                qFilter1 = new QFilter("number", "in", Lists.newArrayList("HF_HF1"));

            }else{

                // Any other value, including a missing cached period, falls back to HF_HF2.
                qFilter1 = new QFilter("number", "in", Lists.newArrayList("HF_HF2"));

            }

            qFilter1.and("model","=",bgBalance.getBizModel().getId());

            List<Object> objects = QueryServiceHelper.queryPrimaryKeys("epm_periodmembertree", qFilter1.toArray(), null, 20);
            qFilter.and(new QFilter("period", "in", toLongs(objects)));
        }

        String[] properties = this.selectField().split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        // The cached entity type for these fields is dropped first, so loadFromCache returns
        // current records rather than a stale cached copy.
        BusinessDataServiceHelper.removeCache(EntityMetadataCache.getSubDataEntityType("eb_bgcontrolrecord", select));
        Map<Object, DynamicObject> docs = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrecord",this.selectField(),new QFilter[]{qFilter}, "createtime");

        // Stored so that refreshEntryentityBill can rerun exactly this query.
        Map<String,Object> bgControlMap = new HashMap<>(16);
        bgControlMap.put("bgControl",qFilter);
        bgControlMap.put("fieldName",fieldName);
        this.getPageCache().put("bgControl", SerializationUtils.serializeToBase64(bgControlMap));

        log.info("[analyze][Qfilter]" + qFilter.toString());
        this.createNetherEntity(docs,fieldName);
    }

    /**
     * Loads the whole member tree of the model as a map from id to parent id, then collects every
     * descendant of the member recursively, putting the member first when self is true. The order
     * after the first element follows HashMap iteration.
     */
    public static List<Long> getAllChildenId(String entityform, Long model, Long id, boolean self) {
        QFilter qFModel = new QFilter("model", "=", model);

        Map<Long, Long> allMembers = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(entityform, "id,parent.id", new QFilter[]{qFModel});
        for (DynamicObject object : query) {

            allMembers.put(object.getLong("id"), object.getLong("parent.id"));
        }

        List<Long> ids = new ArrayList<>(16);

        if (self) {

            ids.add(id);
        }
        queryChildenId(allMembers, id, ids);
        return ids;

    }

    private static void queryChildenId(Map<Long, Long> allMembers, long parentid, List<Long> ids) {

        for (Map.Entry<Long, Long> entry : allMembers.entrySet()) {

            // The Long value is unboxed against the long parameter, so ids are compared by number,
            // not by object identity.
            if (entry.getValue() == parentid) {

                Long id = entry.getKey();
                ids.add(id);
                queryChildenId(allMembers, id, ids);
            }
        }
    }

    /**
     * Fills the bill view. It clears the grid, loads the model's custom dimensions into
     * userDefine, shows the bill columns and only the clicked amount column (budgetcount shows
     * both occupy and execute), and removes hyperlinks from the dimension columns. Records are
     * split by change-type number, Occupation or Execute. It then gathers bill names,
     * dimension-matching rules and business dates, and adds one row per record in biznumber order.
     */
    private void createNetherEntity(Map<Object, DynamicObject> docs, String fieldName) {

        IDataModel model = this.getModel();

        model.deleteEntryData(ENTRYENTITY);

        this.userDefine = DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(this.getFormModelId(), true);

        this.getView().setVisible(false, "budget", "occupy", "execute", "budgetcount", "balance", "decimalfield");

        if ("budgetcount".equals(fieldName)) {

            this.getView().setVisible(true, "entitytpye","entitynumber","deletedate", "btn_baritemap", "occupy", "execute");
        } else {

            this.getView().setVisible(true, "entitytpye", "entitynumber",  "deletedate", "btn_baritemap", fieldName);
        }
        EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
        control.setColumnProperty("account", "ln", false);
        control.setColumnProperty("entity", "ln", false);
        control.setColumnProperty("period", "ln", false);

        if ("budgetcount".equals(fieldName)) {

            control.setColumnProperty("occupy", "ln", false);
            control.setColumnProperty("execute", "ln", false);
        }else{

            control.setColumnProperty(fieldName, "ln", false);
        }

        //按占用、执行合并内容
        if (docs != null && docs.size() > 0) {

            Row row = null;
            DynamicObjectCollection occ = new DynamicObjectCollection();
            DynamicObjectCollection exe = new DynamicObjectCollection();

            for (Map.Entry<Object, DynamicObject> doc : docs.entrySet()) {

                // One cached member lookup per record to read its change-type number.
                Long changeType = doc.getValue().getLong("changetype");
                DynamicObject dynamicObject = this.getDimensionNumber(changeType, "epm_changetypemembertree");

                if (dynamicObject != null) {

                    if (dynamicObject.getString("number").equals("Occupation")) {
                        occ.add(doc.getValue());
                    } else if (dynamicObject.getString("number").equals("Execute")) {

                        exe.add(doc.getValue());

                    }

                }
            }

            Set<Object> eitityNumbers = new HashSet<>(16);

            for (Map.Entry<Object, DynamicObject> doc : docs.entrySet()) {

                String eitityNumber = doc.getValue().getString("entitynumber");
                if (StringUtils.isNotEmpty(eitityNumber)) {

                    eitityNumbers.add(eitityNumber);
                }

            }

            // Links each bill form number to its display name from eb_structofbill, for the
            // bill-type column and the deleted-bill message.
            Map<String, String> numberMap = new HashMap<>(16);
            if (eitityNumbers.size() > 0) {
                //执行数据全面查询显示
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),"eb_structofbill",
                        "name, number",new QFilter("number", "in", eitityNumbers).toArray(),null)) {
                    while (ds.hasNext()) {
                        row = ds.next();
                        numberMap.put(row.getString("number"),row.getString("name"));
                    }
                }
            }

            List<DynamicObject> dynamicObjects = new LinkedList<>();
            // occupy shows occupations only and execute shows executions only. Any other field,
            // such as budgetcount, shows both, occupations first, before sorting.
            if ("occupy".equals(fieldName)) {

                dynamicObjects.addAll(occ);
            } else if ("execute".equals(fieldName)) {

                dynamicObjects.addAll(exe);
            } else {

                dynamicObjects.addAll(occ);
                dynamicObjects.addAll(exe);
            }

            // Sorting by biznumber keeps the records of one business document next to each other.
            this.billSort(dynamicObjects);


            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getFormModelId());

            Map<String, Long> entryNumberMap = new HashMap<>(16);
            Map<String, String> entryNumberMapByDate = new HashMap<>(16);
            Set<String> entryNumberSet = new HashSet<>(16);
            Map<String,String> entryBizNumberMap = new HashMap<>(16);
            Set<Long> entryNumberId = new HashSet<>(16);
            dynamicObjects.forEach( e->{
                entryNumberSet.add(e.getString("entitynumber"));
                // Links each biznumber to its form number; a biznumber seen twice keeps the last
                // form number.
                entryBizNumberMap.put(e.getString("biznumber"),e.getString("entitynumber"));
            });
            Map<Object, DynamicObject> fromCache = BusinessDataServiceHelper.loadFromCache( "eb_structofbill","id,name,number",new QFilter("number", "in", entryNumberSet).toArray());

            for (Map.Entry<Object, DynamicObject> entry : fromCache.entrySet()) {
                long id = entry.getValue().getLong("id");
                entryNumberMap.put(entry.getValue().getString("number"),id);
                entryNumberId.add(id);
            }
            Map<String, String> dimMapStr = new HashMap<>(16);
            //get维度匹配
            Map<String, DynamicObject> dynamicObjectMap  = this.getDimMaterule(dimMapStr);

            this.getBiznnumberByDateFeild(entryNumberMapByDate, entryNumberSet, entryNumberId);
            // The business dates let DimMaterule pick the rule that was in force for each
            // document.
            Map<String, Date> bizdate = this.getBiznumberDateMap(numberMap, entryNumberMapByDate, entryBizNumberMap);
            for (DynamicObject doc : dynamicObjects) {

                this.buildRelevanceEntity(numberMap,doc, orCreate, entryNumberMap,dynamicObjectMap,dimMapStr, bizdate);
            }
        }

        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Links each form number to the number of its configured date field, taken from the default
     * settings of the bills found above.
     */
    private void getBiznnumberByDateFeild(Map<String, String> entryNumberMapByDate, Set<String> entryNumberSet, Set<Long> entryNumberId) {

        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("eb_bgcontroldefault", "fieldtable,periodfield.name,periodfield.number", new QFilter[]{new QFilter("bill", "in", entryNumberId),
                new QFilter("fieldtable", "in", entryNumberSet)});
        for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            entryNumberMapByDate.put(value.getString("fieldtable"), value.getString("periodfield.number"));
        }
    }

    /**
     * For each business document whose form has a date field, loads the bill by billno and keeps
     * that date. One query is made per document. Documents that can no longer be loaded are
     * grouped by form and reported in one tip as "FormName:No1,No2,". Their records get no date,
     * so no mapping rule applies to them.
     */
    private Map<String, Date> getBiznumberDateMap(Map<String, String> numberMap, Map<String, String> entryNumberMapByDate, Map<String,String> entryBizNumberMap) {
        Map<String,Date> bizdate = new HashMap<>(16);
        Map<String,Set<String>> mapNumbers = new HashMap<>(entryBizNumberMap.size());
        for (Map.Entry<String, String> entry : entryBizNumberMap.entrySet()) {
            String datefield = entryNumberMapByDate.get(entry.getValue());
            if (StringUtils.isNotEmpty(datefield)) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entry.getValue(), datefield, new QFilter("billno", "=", entry.getKey()).toArray());
                if (bill != null) {
                    bizdate.put(entry.getKey(), bill.getDate(datefield));
                } else {
                    Set<String> numbers = mapNumbers.get(entry.getValue());
                    if (numbers == null) {
                        numbers = new HashSet<>(16);
                    }
                    numbers.add(entry.getKey());
                    mapNumbers.put(entry.getValue(), numbers);
                }
            }
        }
        if (mapNumbers.size() > 0) {
            StringBuilder str = new StringBuilder();
            for (Map.Entry<String, Set<String>> mapNumber : mapNumbers.entrySet()) {
                str.append(String.format("%s:%s", numberMap.get(mapNumber.getKey()),StringUtils.join(mapNumber.getValue(),',')));
                str.append(',');
            }
            log.info(String.format("getBiznumberDateMap:%s",JSON.toJSONString(mapNumbers)));
            this.getView().showTipNotification(ResManager.loadResFormat("%1已删除，但是预算控制记录没有释放，请联系管理员。", "AnalyzeWayPlugin_39", "epm-eb-formplugin", new Object[]{str.toString()}));
        }
        return bizdate;
    }

    /**
     * Loads every dimension-matching rule of the model and reads each one in full through
     * loadSingle. Every subentry that has a bill is filed under "billId#effectiveMillis" or
     * "billId#effectiveMillis#invalidMillis"; subentries with the same key replace each other. It
     * then loads the member mappings those subentries name. A mapping with more than one entry is
     * written as "---"; one with a single entry is written as "showdimmember#showbizmemberext".
     */
    private Map<String, DynamicObject> getDimMaterule(Map<String, String> dimMapStr) {
        Map<String,DynamicObject> dynamicObjectMap = new HashMap<>(16);
         List<String> dimMap = new ArrayList<>(16);
        Map<Object, DynamicObject> docId = BusinessDataServiceHelper.loadFromCache("eb_dimmaterule", "id,entryentity,subentryentity", new QFilter("model", "=", this.getFormModelId()).toArray());
        for (Map.Entry<Object, DynamicObject> dyn : docId.entrySet()) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dyn.getValue().getString("id"),"eb_dimmaterule");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject object : dynamicObjectCollection) {
                DynamicObjectCollection subentryentity = object.getDynamicObjectCollection("subentryentity");
                for (DynamicObject sondyn : subentryentity) {
                    if(sondyn.get("bill")!=null){
                        long billStr = ((DynamicObject) sondyn.get("bill")).getLong("id");
                        dimMapAddNumber(dimMap, sondyn);
                        Date eff = (Date)sondyn.get("effectivetime");
                        long time = eff.getTime();
                        Date inv = (Date)sondyn.get("invalidtime");
                        if(inv!=null){
                            long time1 = inv.getTime();
                            String join = String.join("#", Arrays.asList(String.valueOf(billStr),String.valueOf(time),String.valueOf(time1)));
                            dynamicObjectMap.put(join,sondyn);
                        }else{
                            String join = String.join("#", Arrays.asList(String.valueOf(billStr),String.valueOf(time)));
                            dynamicObjectMap.put(join,sondyn);
                        }
                    }
                }
            }
        }
        QFilter qFilter = new QFilter("model", "=", this.getFormModelId());
        qFilter.and(new QFilter("number", "in", dimMap));
        Map<Object, DynamicObject> queryOne = BusinessDataServiceHelper.loadFromCache(EB_DIMMEMBERMAPPING, "id,number,useassistdata,entryentity.showbizmember,entryentity.showdimmember,entryentity.showbizmemberext,entryentity,entryentity.dimmemnumber", qFilter.toArray());
        for (Map.Entry<Object, DynamicObject> entry : queryOne.entrySet()) {
            DynamicObject value = entry.getValue();
            if(value!=null && value.getString("number")!=null && value.get("entryentity")!=null){
                DynamicObjectCollection entryentity = (DynamicObjectCollection) value.get("entryentity");
                if(entryentity.size()>1){
                    dimMapStr.put(value.getString("number"),"---");
                }else{
                    DynamicObject object = entryentity.get(0);
                    dimMapStr.put(value.getString("number"), String.join("#",object.getString("showdimmember"),object.getString("showbizmemberext")));
                }
            }
        }
        return dynamicObjectMap;
    }

    /**
     * Collects the mapping numbers that a subentry names for entity, account and each custom
     * index. For example i = 2 joins to the field name userdefined2dimsionmap.
     */
    private void dimMapAddNumber(List<String> dimMap, DynamicObject sondyn) {
        if (sondyn.get("entrydimsionmap") != null) {
            dimMap.add(((DynamicObject) sondyn.get("entrydimsionmap")).getString("number"));
        }
        if (sondyn.get("accountdimsionmap") != null) {
            dimMap.add(((DynamicObject) sondyn.get("accountdimsionmap")).getString("number"));
        }
        for (int i = 1; i <= this.userDefine.size(); i++) {
            String userdefined =String.join(String.valueOf(i),"userdefined","dimsionmap");
            if(sondyn.get(userdefined)!=null) {
                dimMap.add(((DynamicObject) sondyn.get(userdefined)).getString("number"));
            }
        }
    }

    /**
     * Looks up a member by id within the model in any member-tree entity, through the entity
     * cache.
     */
    private DynamicObject getDimensionNumber(Long dimensionId, String formConstant) {

        QFilter qFilter = new QFilter("model","=",this.getFormModelId());
        qFilter.and(new QFilter("id", "=", dimensionId));
        return BusinessDataServiceHelper.loadSingleFromCache(formConstant, "id,name,number", qFilter.toArray());

    }

    /**
     * Ascending text order of biznumber; records with the same number keep their earlier order,
     * because List.sort is stable.
     */
    private void billSort(List<DynamicObject> dynamicObjects) {

        dynamicObjects.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {

                String o1String = o1.getString("biznumber");
                String o2String = o2.getString("biznumber");

                return o1String.compareTo(o2String);
            }
        });

    }

    /**
     * Adds one bill-view row for a control record. The amount goes to occupy or execute by change
     * type, the dimension names come from the model cache, and the mapping columns come from the
     * rule in force. The row is created before the lookups, so if the change type, account, org
     * unit or period cannot be resolved, the row stays in the grid with only the fields set so
     * far.
     */
    private void buildRelevanceEntity(Map<String, String> numberMap, DynamicObject doc, IModelCacheHelper orCreate, Map<String, Long> entryNumberMap, Map<String, DynamicObject> dynamicObjectMap, Map<String, String> dimMapStr, Map<String, Date> bizdate) {

        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        DynamicObject entity = this.getModel().getEntryRowEntity("entryentity", newEntryRow);

        Long changetype = doc.getLong("changetype");
        kd.epm.eb.common.cache.impl.Member changeMember = orCreate.getMember(SysDimensionEnum.ChangeType.getNumber(), changetype);
        if (changeMember == null) {
            return;
        }
        if ("Occupation".equals(changeMember.getNumber())) {

            entity.set("occupy", doc.getBigDecimal("amount"));

        } else if ("Execute".equals(changeMember.getNumber())) {

            entity.set("execute", doc.getBigDecimal("amount"));
        }
        kd.epm.eb.common.cache.impl.Member accountMember = orCreate.getMember(SysDimensionEnum.Account.getNumber(), doc.getLong("account"));
        if (accountMember == null) {
            return;
        }
        entity.set("account", accountMember.getName());
        kd.epm.eb.common.cache.impl.Member orgunitMember = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), doc.getLong("orgunit"));
        if (orgunitMember == null) {
            return;
        }
        entity.set("entity", orgunitMember.getName());
        kd.epm.eb.common.cache.impl.Member periodMember = orCreate.getMember(SysDimensionEnum.Period.getNumber(),doc.getLong("period"));
        if(periodMember==null ){
            return ;
        }
        entity.set("period", periodMember.getName());

        String entitynumber = doc.getString("entitynumber");
        Date date = bizdate.get(doc.getString("biznumber"));
        // Returns null when the document has no business date or no rule window covers it; the
        // mapping columns then stay empty.
        DynamicObject dynamic = this.DimMaterule(entryNumberMap, dynamicObjectMap, entitynumber,date);
        if (dynamic != null) {
            this.entitySetMemberMapping(dimMapStr, entity, dynamic, "entryfield", "entrydimsionmap", "entitymap1", "auxentitymap11", "entitymap2");
            this.entitySetMemberMapping(dimMapStr, entity, dynamic, "accountfield", "accountdimsionmap", "accountmap1", "auxaccountmap11", "accountmap2");
            //自定义转换
            Map<Integer, String> customMap = new HashMap<>(16);
            this.setUserDefCustom(entity, dynamic, customMap, dimMapStr);
            // Written for every matched record, so the cache keeps the custom map of the last
            // matched row.
            this.getPageCache().put("custom", SerializationUtils.serializeToBase64(customMap));
        }
        this.entitySetUserdef(doc, orCreate, entity);
        String eitityNumber = doc.getString("entitynumber");
        entity.set("entitytpye", numberMap.get(eitityNumber));
        // The business document number goes in the hyperlink column, while billid and billnumber
        // keep what openBill needs to open it.
        entity.set("entitynumber", doc.getString("biznumber"));
        entity.set("deletedate", doc.getDate("createtime"));
        entity.set("billid", doc.getString("bizid"));
        entity.set("billnumber", doc.getString("entitynumber"));
    }

    /**
     * Fills one group of mapping columns (entity or account) from a matched rule. The page flag is
     * cleared first and set again only on a match, so after the loop it reflects the last record.
     * The mapping text "dim#ext" is split: with two parts the auxiliary column gets ext and the
     * second column gets dim. A single part such as "---" only goes to the second column.
     */
    private void entitySetMemberMapping(Map<String, String> dimMapStr, DynamicObject entity, DynamicObject dynamic, String accountfield, String accountdimsionmap, String accountmap1, String auxaccountmap11, String accountmap2) {

        this.getPageCache().put(accountfield, null);
        if (dynamic.get(accountfield) != null && dynamic.get(accountdimsionmap) != null) {

            this.getPageCache().put(accountfield, "1");
            String accountfieldName = ((DynamicObject) dynamic.get(accountfield)).getString("name");
            String mapNumber = ((DynamicObject) dynamic.get(accountdimsionmap)).getString("number");
            final String mappingSplit = dimMapStr.get(mapNumber);
            String[] split = mappingSplit.split("#");
            if (split.length > 1) {
                //子科目
                entity.set(accountmap1, accountfieldName);
                entity.set(auxaccountmap11, split[1]);
                entity.set(accountmap2, split[0]);
            } else {
                //子科目
                entity.set(accountmap1, accountfieldName);
                entity.set(accountmap2, split[0]);
            }
        }
    }


    /**
     * Shows each custom dimension column with the record's member name. When the configured value
     * contains a dot, the part after the first dot is the column index, and the member is looked
     * up by dimension number and the record's userdefinedN id.
     */
    private void entitySetUserdef(DynamicObject doc, IModelCacheHelper orCreate, DynamicObject entity) {
        EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);

        for (Map.Entry<String, String> entry : userDefine.entrySet()) {
            String[] split = entry.getValue().split("\\.");
            if (split.length > 1) {

                String index = split[1];
                kd.epm.eb.common.cache.impl.Member member = orCreate.getMember(entry.getKey(), doc.getLong("userdefined" + index));
                if (member != null) {
                    entity.set("execustomdim" + index, member.getName());
                }

                this.getView().setVisible(true, "execustomdim" + index);
                control.setColumnProperty("execustomdim" + index, "ln", false);
            }
        }
    }

    /**
     * Per custom index, does what entitySetMemberMapping does for account and entity. It also
     * titles the matching execustomdimmap column "<name>映射". The entry index →
     * "customdimmap"+index that it adds to customMap is what setUserdefVisible and handleData read
     * later.
     */
    private void setUserDefCustom(DynamicObject entity, DynamicObject dynamic, Map<Integer, String> customMap, Map<String, String> dimMapStr) {

        for (int i = 1; i <= this.userDefine.size(); i++) {

            this.getPageCache().put("userdefined" + i + "field", null);
            if (dynamic.get("userdefined" + i + "field") != null && dynamic.get("userdefined" + i + "dimsionmap") != null) {

                this.getPageCache().put("userdefined" + i + "field", "1");

                String userdeMap = ((DynamicObject) dynamic.get("userdefined" + i + "field")).getString("name");
                String userdefNumber = ((DynamicObject) dynamic.get("userdefined" + i + "dimsionmap")).getString("number");
                final String mapping = dimMapStr.get(userdefNumber);
                String[] split = mapping.split("#");
                if (split.length > 1) {
                    //子科目
                    entity.set("customdimmap" + i + "1", userdeMap);
                    entity.set("auxcustomdimmap" + i + "1", split[1]);
                    entity.set("customdimmap" + i + "2", split[0]);
                } else {
                    //子科目
                    entity.set("customdimmap" + i + "1", userdeMap);
                    entity.set("customdimmap" + i + "2", split[0]);
                }

                Map<String, DynamicInfoCollection.InfoObject> customdimMap = this.getCustomdimMap();
                for (Map.Entry<String, DynamicInfoCollection.InfoObject> stringMapEntry : customdimMap.entrySet()) {

                    // The key is matched by containing the digit, so index 2 matches
                    // execustomdim2.
                    if (stringMapEntry.getKey().contains(String.valueOf(i))) {

                        EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
                        grid.setColumnProperty("execustomdimmap" + i + "1", "header", new LocaleString(ResManager.loadResFormat("%1映射", "AnalyzeWayPlugin_37", "epm-eb-formplugin", new Object[]{stringMapEntry.getValue().getValueByPropName("name")})));

                    }
                }

                customMap.put(i, "customdimmap" + i);
            }

        }
    }

    /**
     * Finds the first rule whose bill id matches the record's form and whose window contains the
     * business date, with both ends included; a rule without an invalid time has no end. For
     * example key "100#1000#5000" matches bill id 100 for dates 1000 through 5000 ms. Keys come
     * from a HashMap, so with overlapping windows the rule chosen follows iteration order.
     */
    private DynamicObject DimMaterule(Map<String, Long> entryNumberMap, Map<String, DynamicObject> dynamicObjectMap, String entitynumber, Date bizdate) {
        DynamicObject dynamic = null;
        if(bizdate==null){
            return dynamic;
        }
        for (Map.Entry<String, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            String key = entry.getKey();

            String[] split = key.split("#");
            if(split.length<2 || entryNumberMap.get(entitynumber)==null){
                continue;
            }
            Long aLong = entryNumberMap.get(entitynumber);
            String billId = split[0];
            // Long is unboxed against the parsed long, so the ids are compared by value.
            if(aLong !=Long.parseLong(billId)){
                continue;
            }
            String eff = split[1];
            String inv = null;
            if(split.length>2){
                inv = split[2];
            }
            Date effDate = new Date(Long.parseLong(eff));
            if(inv!=null){
                Date invDate = new Date(Long.parseLong(inv));
                if((effDate.before(bizdate)|| effDate.compareTo(bizdate)==0) && ((bizdate.before(invDate))||bizdate.compareTo(invDate) ==0)){
                    dynamic = entry.getValue();
                    break;
                }
            }else{
                if((effDate.before(bizdate) || effDate.compareTo(bizdate) == 0)){
                    dynamic = entry.getValue();
                    break;
                }
            }
        }
        return dynamic;
    }

    /**
     * Returns the account member's name, or an empty string when no member has that id.
     */
    private String getAccountName(DynamicObject doc) {

        Long accountId = doc.getLong("account");

        DynamicObject dynAccountId = this.getDimensionNumber(accountId,"epm_accountmembertree");

        String accountz = "";
        if(dynAccountId!=null){
            accountz = dynAccountId.getString("name");
        }
        return accountz;
    }

    private String getEntityName(DynamicObject doc) {

        Long entityId = doc.getLong("orgunit");

        DynamicObject dynEntityId = this.getDimensionNumber(entityId,"epm_entitymembertree");

        String entityz = "";
        if(dynEntityId!=null){
            entityz = dynEntityId.getString("name");
        }
        return entityz;
    }

    /**
     * Overload used for control records: it names the record's own period member. The other
     * overload names the span covered by a balance.
     */
    private String getPeriodName(DynamicObject doc){

        Long periodId = doc.getLong("period");

        DynamicObject dynPeriodId = this.getDimensionNumber(periodId,"epm_periodmembertree");

        String periodz = "";
        if(dynPeriodId!=null){
            periodz = dynPeriodId.getString("name");
        }
        return periodz;
    }

    /**
     * Reads the member mapping for one custom dimension. More than one mapping gives "---" for
     * both values. Exactly one is used only when its showdimmember equals the record's member
     * name, and the auxiliary text is added only when useassistdata is set. Otherwise both values
     * are empty strings.
     */
    private Map<String,String> getUseassistMap(DynamicObject doc,int i, QFilter qFilter) {

        Map<Object, DynamicObject> queryOne = BusinessDataServiceHelper.loadFromCache(EB_DIMMEMBERMAPPING, "useassistdata,entryentity.showbizmember,entryentity.showdimmember,entryentity.showbizmemberext", qFilter.toArray());
        Map<String, String> dimmemMap = new HashMap<>(16);
        StringBuilder dimmember = new StringBuilder();
        StringBuilder showbizmem = new StringBuilder();

        if(queryOne.size()>1){
            dimmember.append("---");
            showbizmem.append("---");
        }else if(queryOne.size()==1){

            String userdefined = this.getUserDefinedName(doc, i);

            for (Map.Entry<Object, DynamicObject> dynamicObject : queryOne.entrySet()) {

                if(userdefined.equals(dynamicObject.getValue().getString("entryentity.showdimmember"))){

                    if((boolean) dynamicObject.getValue().get("useassistdata")){
                        showbizmem.append(dynamicObject.getValue().getString("entryentity.showbizmemberext"));
                    }
                    dimmember.append( dynamicObject.getValue().getString("entryentity.showbizmember"));
                }
            }

        }

        dimmemMap.put("dimmember",dimmember.toString());
        dimmemMap.put("showbizmem",showbizmem.toString());


        return dimmemMap;
    }

    /**
     * Returns the name of the record's member in custom column i, or an empty string.
     */
    private String getUserDefinedName(DynamicObject doc,int i) {

            long aLong = doc.getLong("userdefined" + i);
            DynamicObject dynUserDefineId = this.getDimensionNumber(aLong,"epm_userdefinedmembertree");

            String userdefined ="";
            if(dynUserDefineId!=null){

                userdefined = dynUserDefineId.getString("name");

            }
        return userdefined;
    }

    /**
     * Same lookup as getUseassistMap, but matched against a given account name.
     */
    private Map<String,String> getStringBuilder(QFilter qFilter, String accountz) {

        Map<Object, DynamicObject> queryOne = BusinessDataServiceHelper.loadFromCache(EB_DIMMEMBERMAPPING, "useassistdata,entryentity.showbizmember,entryentity.showdimmember,entryentity.showbizmemberext", qFilter.toArray());
        Map<String, String> dimmemMap = new HashMap<>(16);
        StringBuilder dimmember = new StringBuilder();
        StringBuilder showbizmem = new StringBuilder();

        if(queryOne.size()>1){
            dimmember.append("---");
            showbizmem.append("---");
        }else if(queryOne.size()==1){

            for (Map.Entry<Object, DynamicObject> dynamicObject : queryOne.entrySet()) {

                if(accountz.equals(dynamicObject.getValue().getString("entryentity.showdimmember"))){

                    if((boolean) dynamicObject.getValue().get("useassistdata")){
                        showbizmem.append(dynamicObject.getValue().getString("entryentity.showbizmemberext"));
                    }
                    dimmember.append( dynamicObject.getValue().getString("entryentity.showbizmember"));
                }
            }

        }

        dimmemMap.put("dimmember",dimmember.toString());
        dimmemMap.put("showbizmem",showbizmem.toString());


        return dimmemMap;
    }

    /**
     * Field list of the control records. structureAnalyze splits this same string to evict the
     * cached entity type, so the query and the eviction always cover the same fields.
     */
    private String selectField(){

        return "account,reqaccount,reqorgunit,orgunit,"
                + "operation,changetype,bizid,"
                + "userdefined1,userdefined2,userdefined3,userdefined4,userdefined5,userdefined6,userdefined7,"
                + "amount,entitynumber,biznumber,createtime,creator,period";

    }
    /**
     * Drill dispatcher. A period click with a list queries one row per period. Any other click
     * loads the children of the clicked member. dimenMap is null in both cases, so the other
     * dimensions come from the clicked balance. The amount column from the first open is passed as
     * the field name.
     */
    private Map<Integer, IBudgetBalance> setIBudget(String fieldName, Long modelId,
                                         Map<String, DynamicInfoCollection.InfoObject> customdimMap, IBudgetBalance budgetBalance, List<String> periodList) {

        String clickName = this.getPageCache().get("fieldName");
        Map<Integer, IBudgetBalance> balanceMap = null;
        if("period".equals(fieldName)&&periodList!=null){

            balanceMap = this.setIBudgetBalance(modelId, clickName, fieldName, null, customdimMap, budgetBalance, null,periodList);
        }else{

            DynamicObject[] dynamicObjects = this.getDynamicObjects(modelId, fieldName, null,customdimMap, budgetBalance);
            List<DynamicObject> dimenObject = new ArrayList<>(dynamicObjects.length);
            dimenObject.addAll(Arrays.asList(dynamicObjects));

            balanceMap = this.setIBudgetBalance(modelId, clickName, fieldName, null, customdimMap, budgetBalance,dimenObject,null);
        }
        return balanceMap;
    }

    /**
     * Reads, changes and writes back the serialized path map. It is keyed by label text, so a
     * level whose text equals an earlier one replaces that level's balances.
     */
    private void setPathEntityMap(String entityName, Map<Integer, IBudgetBalance> balanceMap) {

        Map<String, Map<Integer, IBudgetBalance>> pathEntityMap =null;

        if(StringUtils.isEmpty(this.getPageCache().get("pathEntityMap"))){

           pathEntityMap = new HashMap<>(16);
           pathEntityMap.put(entityName,balanceMap);

           this.getPageCache().put("pathEntityMap", SerializationUtils.serializeToBase64(pathEntityMap));
        }else{

           pathEntityMap = (Map<String, Map<Integer, IBudgetBalance>>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("pathEntityMap"));

           pathEntityMap.put(entityName,balanceMap);

           this.getPageCache().put("pathEntityMap", SerializationUtils.serializeToBase64(pathEntityMap));
        }

    }

    /**
     * Redraws the breadcrumb. Each level becomes a clickable label labelapN, with an arrow vector
     * before every label except the first; the last label uses the theme color. For example
     * [Sales, East, Q2] gives labelap0, vectorAp1, labelap1, vectorAp2, labelap2. pathMap keeps
     * labelapN → text in insertion order, which personMessage reads by position.
     */
    private void buildStateLaberl(LinkedList<String> labelList) {

        LinkedMap map = new LinkedMap(16);
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("flexPanelAps");
        LabelAp labelap =null;
        for (int i = 0; i < labelList.size(); i++) {
            labelap = new LabelAp();
            labelap.setKey("labelap" + i);
            if (i > 0) {
                VectorAp vectorAp = new VectorAp();
                vectorAp.setKey("vectorAp"+i);
                vectorAp.setfontClass("kdfont kdfont-houfan");
                flexPanelAp.getItems().add(vectorAp);
            }

            labelap.setName(new LocaleString(labelList.get(i)));
            labelap.setClickable(true);
            labelap.setFontSize(14);
            if(i==labelList.size()-1){
                labelap.setForeColor("themeColor");

            }
            flexPanelAp.getItems().add(labelap);
            map.put("labelap" + i, labelList.get(i));
        }
        this.getPageCache().put("labelList", SerializationUtils.serializeToBase64(labelList));
        this.getPageCache().put("pathMap", SerializationUtils.serializeToBase64(map));

        // Replaces the control flexpanelaps; the key set on the new panel differs only in case.
        this.getView().updateControlMetadata("flexpanelaps", flexPanelAp.createControl());
    }



}
