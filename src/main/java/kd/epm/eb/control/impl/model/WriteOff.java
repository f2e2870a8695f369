/*
 * Turns a write-off scheme record into an IWriteOff: of copies the id and number, then walks each
 * row of the writeoffinfo collection, checks it with validate and stores it through
 * addWriteOffByBill. Each stored row becomes a six-slot string array holding related object
 * numbers and the write-off type, indexed by the WRITE_OFF_* constants and keyed by the write-off
 * bill number. Callers then read rows back by bill number with getWriteOffByBill or take the whole
 * map from getBills.
 */
package kd.epm.eb.control.impl.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IWriteOff;

public class WriteOff implements IWriteOff {
    private Long id = null;
    public void setId(Long id) {
        this.id = id;
    }
    public Long getId() {
        return id;
    }

    private String number = null;
    public void setNumber(String number) {
        this.number = number;
    }
    public String getNumber() {
        return number;
    }

    /**
     * Keyed by the write-off bill number, so a later row with the same bill number replaces the
     * earlier one and each bill keeps a single row.
     */
    private Map<String, String[]> billsMap = new HashMap<>();
    /**
     * Slot indexes into each stored array; the array is sized 6 to hold indexes 0 through 5.
     */
    public static final int WRITE_OFF_BILL = 0;
    public static final int WRITE_OFF_SOURCE_BILL = 1;
    public static final int WRITE_OFF_SOURCE_ENTRY = 2;
    public static final int WRITE_OFF_TYPE = 3;
    /**
     * 占用类型
     */
    public static final String WRITE_OFF_TYPE_OCCUPATION = "occupationwriteoff";
    /**
     * 执行类型
     */
    public static final String WRITE_OFF_TYPE_EXECUTE = "excutewriteoff";

    public static final int WRITE_OFF_SOURCE_VALUE = 4;
    public static final int WRITE_OFF_TARGET_BILL = 5;

    /**
     * Returns the map field itself, so changes made by the caller show up in later lookups.
     */
    public Map<String, String[]> getBills() {
        return billsMap;
    }
    public void addWriteOffByBill(DynamicObject entry) {
        if (entry == null) {
            return;
        }
        String[] writeInfo = new String[6];
        writeInfo[WRITE_OFF_BILL] = entry.getDynamicObject("writeoffbill").getString("number");
        writeInfo[WRITE_OFF_SOURCE_BILL] = entry.getDynamicObject("writeoffsourcebill").getString("number");
        // The source entry is the only link checked for null here; when it is absent, slot 2 stays
        // null.
        if (entry.getDynamicObject("writeoffentry") != null) {
            writeInfo[WRITE_OFF_SOURCE_ENTRY] = entry.getDynamicObject("writeoffentry").getString("number");
        }
        writeInfo[WRITE_OFF_TYPE] = entry.getString("writeofftype");
        writeInfo[WRITE_OFF_SOURCE_VALUE] = entry.getDynamicObject("writeoffvalue").getString("number");
        writeInfo[WRITE_OFF_TARGET_BILL] = entry.getDynamicObject("writeoffsourcebillentry").getString("number");
        billsMap.put(writeInfo[WRITE_OFF_BILL], writeInfo);
    }
    public String[] getWriteOffByBill(String entityNumber) {
        return billsMap.get(entityNumber);
    }

    public static IWriteOff of(DynamicObject object) {
        if (object == null) {
            return null;
        }
        IWriteOff writeOff = new WriteOff();
        writeOff.setId(object.getLong("id"));
        writeOff.setNumber(object.getString("number"));
        // A row that fails validation throws out of this loop, so no partly filled IWriteOff is
        // returned.
        for (DynamicObject entry : object.getDynamicObjectCollection("writeoffinfo")) {
            if (validate(writeOff, entry)) {
                // 数据有效，加入集合
                writeOff.addWriteOffByBill(entry);
            }
        }

        return writeOff;
    }

    /**
     * Returns false only when either argument is null; a row missing its bill, type or value stops
     * the whole build with an exception instead of being skipped.
     */
    private static boolean validate(IWriteOff writeOff, DynamicObject entry) {
        // writeOff、表体行对象不能为空
        if (writeOff == null || entry == null) {
            return false;
        }
        // 校验冲销方案表体基础属性值
        DynamicObject writeOffBill = entry.getDynamicObject("writeoffbill");
        if (writeOffBill == null) {
            throw new KDBizException(ResManager.loadResFormat("冲销方案(%1)单据实体编码不能为空",
                    "WriteOff_0", "epm-eb-business", writeOff.getNumber()));
        }
        if (StringUtils.isEmpty(entry.getString("writeofftype"))) {
            throw new KDBizException(ResManager.loadResFormat("冲销方案(%1)单据(%2)的冲销类型不能为空",
                    "WriteOff_2", "epm-eb-business", writeOff.getNumber(), writeOffBill));
        }
        if (entry.getDynamicObject("writeoffvalue") == null) {
            throw new KDBizException(ResManager.loadResFormat("冲销方案(%1)单据(%2)的冲销金额属性值不能为空",
                    "WriteOff_3", "epm-eb-business", writeOff.getNumber(), writeOffBill));
        }

        return true;
    }
}
