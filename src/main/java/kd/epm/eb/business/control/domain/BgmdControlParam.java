/*
 * Serializable type that declares no fields beyond its serialVersionUID.
 */
package kd.epm.eb.business.control.domain;

import java.io.Serializable;

/**
 * 归口管控导入时一个管控维度的参数（ContextParams 按维度编码保存）
 */
public class BgmdControlParam implements Serializable {

    private static final long serialVersionUID = 1L;
}
