/*
 * A write-off scheme identified by id and number. It holds string arrays per bill entity, which
 * entries add and which are looked up by entity number.
 */
package kd.epm.eb.control.face;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 冲销方案
 */
public interface IWriteOff {

    public void setId(Long id);

    public Long getId();

    public void setNumber(String number);

    public String getNumber();

    public Map<String, String[]> getBills();

    public void addWriteOffByBill(DynamicObject entry);

    public String[] getWriteOffByBill(String entityNumber);
}
