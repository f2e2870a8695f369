package kd.epm.eb.common.shrek.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

public class ShrekConfigServiceHelper {

    /** The model's cube is named by the model's number and holds the money measure. */
    public static ShrekConfig getDefaultConfig(DynamicObject modelObj) {
        return new ShrekConfig(Model.of(modelObj).getNumber(), FacTabFieldDefEnum.FIELD_MONEY.getField());
    }
}
