/*
 * Builds an application log record for an operation and returns it without submitting it. The
 * caller supplies the operation name, description, app id and entity number, and the current user,
 * time, organisation and client details are filled in.
 */
package kd.epm.eb.ebBusiness.util;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 注册生成日志
 */
public class OperationLogUtil {
    /**
     * buildLogInfo:生成日志对象,只支持 操作名称，操作描述，应用ID和实体编码
     */
    public static AppLogInfo buildLogInfo(String opName, String opDescription, String bizAppId,
                                          String bizEntityNumber) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(UserUtils.getUserId());
        logInfo.setBizAppID(bizAppId);
        logInfo.setBizObjID(bizEntityNumber);
        // The organisation and all client details come from RequestContext.get(), so they reflect
        // whichever request is current on this thread when the call runs.
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        // Client name is filled with the same getClient() value as client type.
        logInfo.setClientName(RequestContext.get().getClient());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(opDescription);
        return logInfo;
    }
}
