package kd.epm.eb.common.constant;

/**
 * 预算控制常量
 */
public class BgControlConstant {

    /**
     * 是否检查控制记录：开启后，一次控制通过却没有产生占用或执行记录时报错。
     * 由系统属性 epm.eb.control.checkrecord 开启。
     */
    public static final boolean isCheckRecord = Boolean.getBoolean("epm.eb.control.checkrecord");
}
