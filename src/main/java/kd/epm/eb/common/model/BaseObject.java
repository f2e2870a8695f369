/*
 * Wraps one DynamicObject that callers read and replace through getObject and setObject; the
 * constructor stores it unchecked, so it may be null.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以实体数据对象为载体的模型对象
 */
public class BaseObject implements Serializable {

    private static final long serialVersionUID = -4405322717592575377L;

    private DynamicObject object;

    public BaseObject(DynamicObject object) {
        this.object = object;
    }

    public DynamicObject getObject() {
        return object;
    }

    public void setObject(DynamicObject object) {
        this.object = object;
    }
}
