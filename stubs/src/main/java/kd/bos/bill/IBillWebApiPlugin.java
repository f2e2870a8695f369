// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** A web API of a bill: the host calls doCustomService with the request's parameters. */
public interface IBillWebApiPlugin {
    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
