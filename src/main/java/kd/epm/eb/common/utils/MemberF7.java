package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.memberF7.BaseDataInfo;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The member F7 fields of the older forms: which member entity a dimension's field lists, how the
 * list is shown, and what typing in the field offers.
 */
public class MemberF7 {

    private MemberF7() {
    }

    /** Sets up the member list of a dimension's F7 field. */
    public static class MemberF7ServiceHelper {

        private static final MemberF7ServiceHelper INSTANCE = new MemberF7ServiceHelper();
        private static final ThreadLocal<String> OP_METHOD = new ThreadLocal<>();

        public static MemberF7ServiceHelper getInstance() {
            return INSTANCE;
        }

        /** The operation method of the request (getLookUpList for typing in the field). */
        public void setGetLookUpList(String opMethod) {
            OP_METHOD.set(opMethod);
        }

        private static BaseDataInfo info(String dimNumber, boolean existBusModel, Long modelId, BaseF7Parameter f7Parameter) {
            BaseDataInfo info = new BaseDataInfo();
            info.setMemberKey(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
            info.setExistBusModel(existBusModel);
            info.getqFilters().add(new QFilter("model", "=", modelId));
            if (f7Parameter.getqFilters() != null) {
                info.getqFilters().addAll(f7Parameter.getqFilters());
            }
            return info;
        }

        public BaseDataInfo getBaseDataInfoByModel(String dimNumber, Long modelId, BaseF7Parameter f7Parameter) {
            return info(dimNumber, false, modelId, f7Parameter);
        }

        /** The members of the business model's model. */
        public BaseDataInfo getBaseDataInfoByBusModel(Long busModelId, String dimNumber, BaseF7Parameter f7Parameter) {
            DynamicObject busModel = QueryServiceHelper.queryOne("eb_businessmodel", "model", new QFilter[] {new QFilter("id", "=", busModelId)});
            return info(dimNumber, true, busModel.getLong("model"), f7Parameter);
        }

        /** A list opened from a text button lists the member entity with the members it shows chosen. */
        public void setDisplayForTextButton(ListShowParameter showParameter, Set<Long> echoIds, BaseDataInfo info) {
            showParameter.setBillFormId(info.getMemberKey());
            if (echoIds != null && !echoIds.isEmpty()) {
                showParameter.setSelectedRows(echoIds.toArray());
            }
        }

        /** The field lists the dimension's member entity. */
        public void setDisplayForF7(BeforeF7SelectEvent evt, BaseDataInfo info) {
            if (evt.getFormShowParameter() instanceof ListShowParameter) {
                evt.getFormShowParameter().setBillFormId(info.getMemberKey());
            }
        }

        public void setListShowParameterByF7(ListShowParameter showParameter, BaseDataInfo info, BaseF7Parameter f7Parameter) {
            setListShowParameterByF7(showParameter, info, f7Parameter, true);
        }

        /**
         * The list of the member entity with the parameter's filters, single or multiple choice
         * and the members shown chosen; with showTitle false the title is hidden.
         */
        public void setListShowParameterByF7(ListShowParameter showParameter, BaseDataInfo info, BaseF7Parameter f7Parameter,
                                             boolean showTitle) {
            showParameter.setBillFormId(info.getMemberKey());
            showParameter.setShowTitle(showTitle);
            showParameter.setMultiSelect(f7Parameter.isMultiple() && !f7Parameter.isOnlySingle());
            if (f7Parameter.getqFilters() != null) {
                showParameter.getListFilterParameter().getQFilters().addAll(f7Parameter.getqFilters());
            }
            if (f7Parameter.getEchoIds() != null && !f7Parameter.getEchoIds().isEmpty()) {
                showParameter.setSelectedRows(f7Parameter.getEchoIds().toArray());
            }
        }

        /** Hands the member entity to the list's plug-in (custom parameter "memberKey"). */
        public void setPlugin(BaseDataInfo info, ListShowParameter showParameter) {
            showParameter.setCustomParam("memberKey", info.getMemberKey());
        }
    }

    /** Offers the members of the entity, within the info's filters, whose number or name holds the typed text. */
    public static class MemberF7FuzzySearch implements BasedataFuzzySearchListener {

        private static final int MAX_ROWS = 50;

        private final BaseDataInfo info;

        private MemberF7FuzzySearch(BaseDataInfo info) {
            this.info = info;
        }

        public static MemberF7FuzzySearch getLookUpList(BaseDataInfo info) {
            return new MemberF7FuzzySearch(info);
        }

        @Override
        public void handleData(BasedataFuzzySearchEvent evt) {
            List<Map<String, Object>> rows = evt.getQueryData();
            rows.clear();
            String text = evt.getSearchText() == null ? "" : evt.getSearchText().trim();
            List<QFilter> filters = new ArrayList<>(info.getqFilters());
            filters.add(new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%")));
            for (DynamicObject row : QueryServiceHelper.query(info.getMemberKey(), "id,number,name", filters.toArray(new QFilter[0]), "number", MAX_ROWS)) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", row.get("id"));
                map.put("number", row.get("number"));
                map.put("name", row.get("name"));
                rows.add(map);
            }
        }
    }
}
