/*
 * Loads one model's structure in the constructor and then answers every lookup from memory,
 * without further queries. The constructor reads the model row, then the dimensions with their
 * member trees, then views, datasets and business models; views, datasets and business models
 * resolve dimension ids through dimensionsById, and view members copy properties from the
 * dimension's own tree, so that order must hold. Datasets narrow the list of dimensions, and
 * business models map dimension numbers to view ids. The dimensions and members handed out are the
 * cached objects themselves, shared by every caller of the same request.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The model cache of one model, read once from the store: the model (epm_model), its dimensions
 * (epm_dimension), each dimension's members (its member tree entity), views (eb_dimensionview with
 * eb_viewmember), datasets (eb_dataset) and business models (eb_businessmodel).
 */
public class ModelCacheHelper implements IModelCacheHelper {

    /**
     * The columns read from every member tree entity; each load query selects them.
     */
    private static final String MEMBER_FIELDS = "id,number,name,parent,isleaf,level,longnumber,dseq,simplename,"
            + "dataset,datatype,use,aggoprt,audittrailuse";

    private final Long modelId;
    private final Model model;
    /**
     * Filled in the dseq order of the dimension query, so iteration follows the model's dimension
     * order.
     */
    private final Map<Long, Dimension> dimensionsById = new LinkedHashMap<>();
    private final Map<Long, Dataset> datasets = new LinkedHashMap<>();
    /**
     * Business model id to a map of dimension number to view id, in entry order.
     */
    private final Map<Long, Map<String, Long>> busModelViews = new HashMap<>();

    public ModelCacheHelper(Long modelId) {
        this.modelId = modelId;
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,number,name,shownumber,reporttype,level",
                new QFilter[] {new QFilter("id", "=", modelId)});
        // For an unknown model id only an empty model carrying the id is kept; no dimensions are
        // loaded, so dimension lookups give null and list lookups give empty or full-but-empty
        // results.
        if (modelObj == null) {
            model = new Model();
            model.setId(modelId);
            return;
        }
        model = Model.of(modelObj);
        loadDimensions();
        loadViews();
        loadDatasets();
        loadBusinessModels();
    }

    /**
     * Turns a reference field into an id: a referenced object gives its id, null or blank gives 0,
     * and text is trimmed and parsed, so " 42 " gives 42; text that is not a number throws
     * NumberFormatException.
     */
    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    /**
     * Blank or null gives the default; otherwise the trimmed text is parsed, so a non-numeric
     * value throws.
     */
    private static int toInt(Object value, int defaultValue) {
        return value == null || value.toString().trim().isEmpty() ? defaultValue : Integer.parseInt(value.toString().trim());
    }

    /**
     * Blank text is treated as missing, so callers can fall back with a single null check.
     */
    private static String toStr(Object value) {
        return value == null || value.toString().trim().isEmpty() ? null : value.toString();
    }

    private void loadDimensions() {
        QFilter byModel = new QFilter("model", "=", modelId);
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,membermodel,dseq,issysdimension,fieldmapped", new QFilter[] {byModel}, "dseq")) {
            Dimension dimension = new Dimension();
            dimension.setId(row.getLong("id"));
            dimension.setNumber(row.getString("number"));
            dimension.setName(row.getString("name"));
            dimension.setSeq(toInt(row.get("dseq"), 0));
            SysDimensionEnum sys = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
            String shortNumber = toStr(row.get("shortnumber"));
            // A short number falls back to the system dimension's short number, then to the
            // dimension number itself; getNoneNumber builds on this value.
            dimension.setShortNumber(shortNumber != null ? shortNumber : sys != null ? sys.getShortNumber() : dimension.getNumber());
            String memberModel = toStr(row.get("membermodel"));
            // Without a stored member model the entity name comes from the system dimension of
            // that number; loadMembers queries whichever entity this gives.
            dimension.setMemberModel(memberModel != null ? memberModel : SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber()));
            Object preset = toStr(row.get("issysdimension"));
            // A blank flag makes a dimension preset exactly when it is a system dimension;
            // otherwise "true" or "1" gives true and any other text false.
            dimension.setPreset(preset == null ? sys != null : Boolean.parseBoolean(preset.toString()) || "1".equals(preset.toString()));
            dimension.setFieldMapped(toStr(row.get("fieldmapped")));
            // Members are loaded before the dimension is registered, so the tree is complete by
            // the time views look up base members.
            loadMembers(dimension);
            model.addDimension(dimension);
            dimensionsById.put(dimension.getId(), dimension);
        }
    }

    private void loadMembers(Dimension dimension) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        // The user-defined member tree entity is shared, so its rows are narrowed to this
        // dimension as well as to the model; other member entities are filtered by model only.
        if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
            filters.add(new QFilter("dimension", "=", dimension.getId()));
        }
        View tree = dimension.getTree();
        for (DynamicObject row : QueryServiceHelper.query(dimension.getMemberModel(), MEMBER_FIELDS,
                filters.toArray(new QFilter[0]), "dseq,number")) {
            // The parent reference goes through toLong, so a missing parent becomes 0.
            Member member = newMember(dimension, row, row.getLong("id"), toLong(row.get("parent")));
            member.setDatasetId(toLong(row.get("dataset")));
            member.setDatatype(toStr(row.get("datatype")));
            member.setUse(toStr(row.get("use")));
            member.setAggType(toStr(row.get("aggoprt")));
            member.setAuditTrailUse(toStr(row.get("audittrailuse")));
            member.setSimpleName(row.getString("simplename"));
            tree.addMember(member);
        }
        // Runs once, after every row of the dimension has been added to the tree.
        tree.link();
    }

    private static Member newMember(Dimension dimension, DynamicObject row, long id, long parentId) {
        Member member = new Member();
        member.setId(id);
        member.setNumber(row.getString("number"));
        member.setName(row.getString("name"));
        // Level and leaf are not set here, so they keep Member's defaults unless the view changes
        // them.
        member.setParentId(parentId);
        member.setSeq(toInt(row.get("dseq"), 0));
        member.setLongNumber(row.getString("longnumber"));
        member.setDimension(dimension);
        return member;
    }

    private void loadViews() {
        Map<Long, View> views = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,number,name,dimension",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            // A view whose dimension is not loaded for this model is skipped, along with its
            // members, because those members are only read for the views collected here.
            Dimension dimension = dimensionsById.get(toLong(row.get("dimension")));
            if (dimension == null) {
                continue;
            }
            View view = new View();
            view.setId(row.getLong("id"));
            view.setNumber(row.getString("number"));
            view.setName(row.getString("name"));
            dimension.addView(view);
            views.put(view.getId(), view);
        }
        // No views means no member query at all.
        if (views.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = QueryServiceHelper.query("eb_viewmember", "id,number,name,parent,dseq,longnumber,memberid,view",
                new QFilter[] {new QFilter("view", "in", new ArrayList<>(views.keySet()))}, "dseq,number");
        // A view member stands under the base member's id; its parent is another view member.
        Map<Long, Long> baseIds = new HashMap<>();
        for (DynamicObject row : rows) {
            long memberId = toLong(row.get("memberid"));
            // Example: view row 500 with memberid 42 is keyed to 42; a row with memberid 0 keeps
            // its own id 500.
            baseIds.put(row.getLong("id"), memberId == 0L ? row.getLong("id") : memberId);
        }
        for (DynamicObject row : rows) {
            // Every row belongs to one of the collected views because the query filtered on their
            // ids.
            View view = views.get(toLong(row.get("view")));
            long parent = toLong(row.get("parent"));
            // The parent's row id is translated to its base id, so a row whose parent is row 500
            // gets parent id 42; a parent outside these rows gives 0.
            Long parentBaseId = baseIds.get(parent);
            Member member = newMember(view.getDimension(), row, baseIds.get(row.getLong("id")),
                    parentBaseId == null ? 0L : parentBaseId);
            member.setViewId(view.getId());
            // Properties come from the dimension's own tree by base id; a view member with no base
            // member keeps them null.
            Member base = view.getDimension().getMember(member.getId());
            if (base != null) {
                member.setSimpleName(base.getSimpleName());
                member.setDatasetId(base.getDatasetId());
                member.setDatatype(base.getDatatype());
                member.setUse(base.getUse());
                member.setAggType(base.getAggType());
                member.setAuditTrailUse(base.getAuditTrailUse());
            }
            view.addMember(member);
        }
        // Each view is linked only after all of its rows, from every view, have been added.
        for (View view : views.values()) {
            view.link();
        }
    }

    private void loadDatasets() {
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            Dataset dataset = Dataset.of(row);
            datasets.put(dataset.getId(), dataset);
        }
        // Without datasets the entry query is skipped.
        if (datasets.isEmpty()) {
            return;
        }
        // The entry field gives one row per dataset entry, so a dataset with three dimensions
        // comes back as three rows sharing the id.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,entryentity.datasetdim as dim",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(datasets.keySet()))})) {
            // Entries pointing to a dimension that is not loaded are dropped.
            Dimension dimension = dimensionsById.get(toLong(row.get("dim")));
            if (dimension != null) {
                datasets.get(row.getLong("id")).getDimensionNumbers().add(dimension.getNumber());
            }
        }
    }

    private void loadBusinessModels() {
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id,viewentry.view as view,viewentry.dimension as dim",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            // The map is created even when the entry is incomplete, so a business model with no
            // usable view still gets an empty map; a later entry for the same dimension replaces
            // the earlier one.
            Map<String, Long> views = busModelViews.computeIfAbsent(row.getLong("id"), k -> new LinkedHashMap<>());
            Dimension dimension = dimensionsById.get(toLong(row.get("dim")));
            long viewId = toLong(row.get("view"));
            if (dimension != null && viewId != 0L) {
                views.put(dimension.getNumber(), viewId);
            }
        }
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public Model getModelobj() {
        // The cached model itself, not a copy.
        return model;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        return model.getDimension(dimNumber);
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        return dimensionsById.get(dimensionId);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(model.getDimensions().values());
    }

    /**
     * An unknown dataset, or one with no dimensions recorded, gives every dimension of the model.
     * Otherwise the result follows the model's dseq order, not the entry order of the dataset.
     */
    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        if (dataset == null || dataset.getDimensionNumbers().isEmpty()) {
            return getDimensionList();
        }
        List<Dimension> list = new ArrayList<>();
        for (Dimension dimension : model.getDimensions().values()) {
            if (dataset.getDimensionNumbers().contains(dimension.getNumber())) {
                list.add(dimension);
            }
        }
        return list;
    }

    @Override
    public String[] getDimensionNums() {
        return model.getDimensions().keySet().toArray(new String[0]);
    }

    /**
     * Same order as getDimensionList for the dataset, so index i of both results names the same
     * dimension.
     */
    @Override
    public String[] getDimensionNums(Long datasetId) {
        List<Dimension> list = getDimensionList(datasetId);
        String[] numbers = new String[list.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = list.get(i).getNumber();
        }
        return numbers;
    }

    /**
     * Collects the dimensions of every dataset of the business model, dropping repeats by number,
     * then reorders them into the model order. A dataset with no recorded dimensions contributes
     * all of them through the fallback of getDimensionList; a business model with no dataset also
     * gives all dimensions.
     */
    @Override
    public List<Dimension> getDimensionListByBusModel(Long busModelId) {
        Map<String, Dimension> dims = new LinkedHashMap<>();
        for (Dataset dataset : datasets.values()) {
            if (busModelId != null && busModelId.equals(dataset.getBusinessModelId())) {
                for (Dimension dimension : getDimensionList(dataset.getId())) {
                    dims.put(dimension.getNumber(), dimension);
                }
            }
        }
        if (dims.isEmpty()) {
            return getDimensionList();
        }
        List<Dimension> list = new ArrayList<>();
        for (Dimension dimension : model.getDimensions().values()) {
            if (dims.containsKey(dimension.getNumber())) {
                list.add(dimension);
            }
        }
        return list;
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return new LinkedHashMap<>(model.getDimensions());
    }

    /**
     * The id is taken as a dataset id when a dataset of that id is loaded, and as a business model
     * id otherwise.
     */
    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetOrBusModelId) {
        List<Dimension> list = datasets.containsKey(datasetOrBusModelId) ? getDimensionList(datasetOrBusModelId)
                : getDimensionListByBusModel(datasetOrBusModelId);
        Map<String, Dimension> map = new LinkedHashMap<>();
        for (Dimension dimension : list) {
            map.put(dimension.getNumber(), dimension);
        }
        return map;
    }

    @Override
    public Map<Long, Dimension> getDimensionMapById() {
        return new LinkedHashMap<>(dimensionsById);
    }

    /**
     * Same copy as getDimensionMapById.
     */
    @Override
    public Map<Long, Dimension> getDimensions() {
        return getDimensionMapById();
    }

    /**
     * Null for an unknown dimension; a null, zero or unknown view id gives the dimension's own
     * tree.
     */
    private View view(String dimNumber, Long viewId) {
        Dimension dimension = getDimension(dimNumber);
        return dimension == null ? null : dimension.getView(viewId);
    }

    /**
     * The four single-member lookups below give null when the dimension or member is unknown;
     * those without a view id read the dimension's own tree.
     */
    @Override
    public Member getMember(String dimNumber, String number) {
        View view = view(dimNumber, null);
        return view == null ? null : view.getMember(number);
    }

    @Override
    public Member getMember(String dimNumber, Long memberId) {
        View view = view(dimNumber, null);
        return view == null ? null : view.getMember(memberId);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String number) {
        View view = view(dimNumber, viewId);
        return view == null ? null : view.getMember(number);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        View view = view(dimNumber, viewId);
        return view == null ? null : view.getMember(memberId);
    }

    @Override
    public List<Member> getMember(String dimNumber, String number, int range) {
        return getMember(dimNumber, null, number, range);
    }

    /**
     * An unknown dimension gives a new empty list rather than null.
     */
    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String number, int range) {
        View view = view(dimNumber, viewId);
        return view == null ? new ArrayList<>() : view.getMember(number, range);
    }

    @Override
    public List<Member> getMemberSort(String dimNumber, String number, int range) {
        return getMemberSort(dimNumber, null, number, range);
    }

    /**
     * Takes the range result and rebuilds it in the view's tree order, keeping only members found
     * in getAllMembers; each member is tested with contains, so the cost grows with tree size
     * times range size.
     */
    @Override
    public List<Member> getMemberSort(String dimNumber, Long viewId, String number, int range) {
        View view = view(dimNumber, viewId);
        if (view == null) {
            return new ArrayList<>();
        }
        List<Member> members = view.getMember(number, range);
        List<Member> sorted = new ArrayList<>(members.size());
        for (Member m : view.getAllMembers()) {
            if (members.contains(m)) {
                sorted.add(m);
            }
        }
        return sorted;
    }

    @Override
    public List<Member> getMembers(String dimNumber) {
        return getMembers(null, dimNumber);
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        View view = view(dimNumber, viewId);
        return view == null ? new ArrayList<>() : view.getAllMembers();
    }

    /**
     * Numbers without a member are skipped, and the result keeps the order of the given numbers;
     * null input gives an empty list. Members are read from the dimension's own tree.
     */
    @Override
    public List<Member> getMembers(Dimension dimension, Collection<String> numbers) {
        List<Member> list = new ArrayList<>();
        if (dimension != null && numbers != null) {
            for (String number : numbers) {
                Member m = dimension.getMember(number);
                if (m != null) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    @Override
    public List<Member> getMembers(String dimNumber, Collection<String> numbers) {
        return getMembers(getDimension(dimNumber), numbers);
    }

    /**
     * Direct children only, read from the member as it stands in its tree.
     */
    @Override
    public List<Member> getChildren(Member member, boolean includeSelf) {
        List<Member> list = new ArrayList<>();
        Member m = treeMember(member);
        if (m != null) {
            if (includeSelf) {
                list.add(m);
            }
            list.addAll(m.getChildren());
        }
        return list;
    }

    /**
     * Resolves the member to its tree copy, then asks its own view for the member's range with
     * code 50; when includeSelf is false the first entry of that list is removed.
     */
    @Override
    public List<Member> getAllChildrenSort(Member member, boolean includeSelf) {
        Member m = treeMember(member);
        if (m == null) {
            return new ArrayList<>();
        }
        View view = m.getDimension().getView(m.getViewId());
        List<Member> list = view.getMember(m.getNumber(), 50);
        if (!includeSelf && !list.isEmpty()) {
            list.remove(0);
        }
        return list;
    }

    /** The member as it stands in its own tree (a member built by a caller has no children set). */
    private Member treeMember(Member member) {
        if (member == null) {
            return null;
        }
        Dimension dimension = member.getDimension();
        if (dimension == null) {
            return null;
        }
        // A member built outside the cache has no children, so it is replaced by the tree member
        // of the same view and number; if none exists the given object is used as it is.
        Member m = dimension.getMember(member.getViewId(), member.getNumber());
        return m != null ? m : member;
    }

    @Override
    public List<Member> getParents(Long viewId, Member member, boolean includeSelf) {
        // A member without a dimension gives an empty list. The view is chosen by the viewId
        // argument, not by the member's own view id.
        if (member == null || member.getDimension() == null) {
            return new ArrayList<>();
        }
        return member.getDimension().getView(viewId).getParents(member, includeSelf);
    }

    @Override
    public Member getMemberOffset(String dimNumber, String number, int offset) {
        View view = view(dimNumber, null);
        Member base = view == null ? null : view.getMember(number);
        if (base == null) {
            return null;
        }
        // Members on the base member's level, in tree order of the dimension's own tree.
        List<Member> sameLevel = new ArrayList<>();
        for (Member m : view.getAllMembers()) {
            if (m.getLevel() == base.getLevel()) {
                sameLevel.add(m);
            }
        }
        // Example: same-level list [A, B, C] and base B; offset -1 gives A, offset 1 gives C,
        // offset 2 gives index 3 and so null.
        int index = sameLevel.indexOf(base) + offset;
        return index < 0 || index >= sameLevel.size() ? null : sameLevel.get(index);
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        return dataset == null ? null : dataset.getBusinessModelId();
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long busModelId) {
        // A copy, so callers may change it; an unknown business model gives an empty map.
        Map<String, Long> views = busModelViews.get(busModelId);
        return views == null ? new LinkedHashMap<>() : new LinkedHashMap<>(views);
    }

    @Override
    public Map<String, Long> getViewsByBusModelIncludeBase(Long busModelId) {
        // Every dimension of the business model starts at view 0, its own tree, and configured
        // views then replace those entries. Example: dimensions Entity and Account with view 7 on
        // Account give {Entity=0, Account=7}; a configured view on a dimension outside that list
        // is added at the end.
        Map<String, Long> views = new LinkedHashMap<>();
        for (Dimension dimension : getDimensionListByBusModel(busModelId)) {
            views.put(dimension.getNumber(), 0L);
        }
        views.putAll(getViewsByBusModel(busModelId));
        return views;
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        // An unknown dataset gives a null business model id, and the lookup on that gives an empty
        // map.
        return getViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long busModelId, String dimNumber) {
        // Null when the business model has no view configured for the dimension.
        return getViewsByBusModel(busModelId).get(dimNumber);
    }
}
