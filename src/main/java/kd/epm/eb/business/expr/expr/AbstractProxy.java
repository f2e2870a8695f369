/*
 * Gives every proxy subclass one shared logger, named after the base class.
 */
package kd.epm.eb.business.expr.expr;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表达式文本识别（check）与解析（get）的基类
 */
public abstract class AbstractProxy {

    protected static final Log logger = LogFactory.getLog(AbstractProxy.class);
}
