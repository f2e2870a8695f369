package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;

public class BaseDataInfo implements Serializable {

    private String memberKey;
    private boolean existBusModel;

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public boolean isExistBusModel() {
        return existBusModel;
    }

    public void setExistBusModel(boolean existBusModel) {
        this.existBusModel = existBusModel;
    }
}
