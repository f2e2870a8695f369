/*
 * Converts centralized-control schemes between eb_centralized_entity rows and ContralVO objects.
 * getContral reads a scheme and its orgrange rows into cells. saveContral first refuses a number
 * already used by another scheme of the same model, then writes every field and rebuilds all rows.
 * Member lists go through toText and toMembers, which are exact inverses: "@"-joined JSON objects
 * holding id, name and number.
 */
package kd.epm.eb.common.central;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

/**
 * Stores centralized-control schemes (eb_centralized_entity). Member lists are kept as the JSON of
 * each member ({"id","name","number"}) joined by "@"; each cell is a row of the orgrange entry:
 * its target entity, its members (dimensionrange) and its org members (entityrange).
 */
public class CentralizedServiceImpl {

    private static final String ENTITY = "eb_centralized_entity";
    /**
     * A single shared instance. It holds no fields, so callers can share it freely.
     */
    private static final CentralizedServiceImpl INSTANCE = new CentralizedServiceImpl();

    public static CentralizedServiceImpl getInstance() {
        return INSTANCE;
    }

    public ContralVO getContral(Long id) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        ContralVO contral = new ContralVO();
        contral.setId(scheme.getLong("id"));
        contral.setNumber(scheme.getString("number"));
        // The description is read as a LocaleString, matching the type that saveContral writes
        // back.
        contral.setDescription(scheme.getLocaleString("description"));
        contral.setEnable(scheme.getBoolean("enable"));
        contral.setModelId(scheme.getLong("model"));
        contral.setBussinessModelId(scheme.getLong("bussmodel"));
        DynamicObject dimension = scheme.getDynamicObject("dimension");
        if (dimension != null) {
            contral.setControlDimension(new Dimension(dimension.getLong("id"), dimension.getString("name"), dimension.getString("number")));
        }
        contral.setAccountMembers(toMembers(scheme.getString("account")));
        List<ContralCell> cells = new ArrayList<>(16);
        for (DynamicObject row : scheme.getDynamicObjectCollection("orgrange")) {
            ContralCell cell = new ContralCell();
            // The entity reference may come back as a loaded row or as a bare id, so idOf accepts
            // both.
            cell.setTargetEntity(idOf(row.get("entity")));
            cell.setMembers(toMembers(row.getString("dimensionrange")));
            cell.setOrgMembers(toMembers(row.getString("entityrange")));
            cells.add(cell);
        }
        contral.setCells(cells);
        return contral;
    }

    /** Saves the scheme; a number another scheme of the model holds is refused. */
    public void saveContral(ContralVO contral) {
        QFilter filter = new QFilter("model", "=", contral.getModelId());
        filter.and("number", "=", contral.getNumber());
        // Leaves out the scheme itself, so re-saving a scheme under its own number passes the
        // check.
        filter.and("id", "!=", contral.getId());
        if (QueryServiceHelper.exists(ENTITY, filter.toArray())) {
            throw new KDBizException(ResManager.loadResFormat("编码%1已存在。", "CentralizedServiceImpl_0", "epm-eb-common", contral.getNumber()));
        }
        // An id of 0 creates a new scheme; any other id loads and overwrites the stored one.
        DynamicObject scheme = contral.getId() != 0L ? BusinessDataServiceHelper.loadSingle(contral.getId(), ENTITY)
                : BusinessDataServiceHelper.newDynamicObject(ENTITY);
        scheme.set("number", contral.getNumber());
        scheme.set("description", contral.getDescription());
        scheme.set("enable", contral.isEnable());
        scheme.set("model", contral.getModelId());
        scheme.set("bussmodel", contral.getBussinessModelId());
        scheme.set("dimension", contral.getControlDimension() == null ? null : contral.getControlDimension().getId());
        scheme.set("account", toText(contral.getAccountMembers()));
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("orgrange");
        // Clearing and re-adding means saved rows exactly mirror the cells. Cells that were
        // removed disappear, and the cell list must not be null.
        rows.clear();
        for (ContralCell cell : contral.getCells()) {
            DynamicObject row = rows.addNew();
            row.set("entity", cell.getTargetEntity());
            row.set("dimensionrange", toText(cell.getMembers()));
            row.set("entityrange", toText(cell.getOrgMembers()));
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * Saves one scheme at a time, each in its own call. A refused number stops the loop, and
     * schemes saved before it stay saved.
     */
    public void saveImportContral(List<ContralVO> contrals) {
        for (ContralVO contral : contrals) {
            saveContral(contral);
        }
    }

    /** The id of a reference, held as a row or as a bare id; 0 when empty. */
    private static long idOf(Object reference) {
        if (reference instanceof DynamicObject) {
            return ((DynamicObject) reference).getLong("id");
        }
        // Null or blank gives 0. Text that is not a number throws NumberFormatException.
        return reference == null || reference.toString().trim().isEmpty() ? 0L : Long.parseLong(reference.toString().trim());
    }

    /**
     * Both null and an empty list give "".
     */
    private static String toText(List<Member> members) {
        if (members == null) {
            return "";
        }
        List<String> parts = new ArrayList<>(members.size());
        for (Member member : members) {
            JSONObject json = new JSONObject();
            json.put("id", member.getId());
            json.put("name", member.getName());
            json.put("number", member.getNumber());
            parts.add(json.toJSONString().replace("@", "\\u0040"));
        }
        return String.join("@", parts);
    }

    private static List<Member> toMembers(String text) {
        List<Member> members = new ArrayList<>(16);
        if (StringUtils.isEmpty(text)) {
            return members;
        }
        // Empty parts, e.g. from "x@@y", are skipped rather than parsed.
        for (String part : text.split("@")) {
            if (StringUtils.isNotEmpty(part)) {
                JSONObject json = JSONObject.parseObject(part);
                members.add(new Member(json.getLong("id"), json.getString("name"), json.getString("number")));
            }
        }
        return members;
    }
}
