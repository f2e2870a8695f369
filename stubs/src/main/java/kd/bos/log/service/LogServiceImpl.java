// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.log.service;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.form.FormView;

/** The operation log: each line is recorded with what the pages did, so the runner prints it. */
public class LogServiceImpl implements ILogService {
    @Override
    public void addLog(AppLogInfo info) {
        FormView.record(null, "log " + info.getBizObjID() + " " + info.getOpName() + ": " + info.getOpDescription());
    }
}
