/*
 * Web API plugin that returns, or releases, budget from the JSON array string under "data" through
 * BgControlCallerImpl.returnBudget. It answers with the SUCCESS alias, or with the FAIL alias
 * followed by the exception message when returnBudget throws. A null or empty params map, or blank
 * data, gives a localized fail message.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.util.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;

/**
 * 预算返还的webapi接口
 */
public class BudgetReturnApi implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {


        ApiResult result = null;
        if (params == null || params.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("传入字段为空", "BudgetReturnApi_0", "epm-eb-formplugin"));
        }
        try {
            String param = (String) params.get("data");

            if (param != null && !StringUtils.isBlank(param)) {
                List<Map<String, Object>> valueMap = (List) JSON.parse(param);
                BgControlCallerImpl bc = new BgControlCallerImpl();
                // The inner catch keeps the returnBudget error message in the fail result.
                try{
                    bc.returnBudget(valueMap);
                    result = ApiResult.success(ReturnAndCloseEnum.SUCCESS.getAlis());
                }
                catch(Exception ex){
                    result =  ApiResult.fail(ReturnAndCloseEnum.FAIL.getAlis() + ex.getMessage());
                }

            } else {
                result = ApiResult.fail(ResManager.loadKDString("字段为空", "BudgetReturnApi_1", "epm-eb-formplugin"));
            }
        } catch (Exception ex) {
            // Parse or cast errors give a plain FAIL alias with no message, unlike the sibling
            // APIs, which return ApiResult.ex.
            result = ApiResult.fail(ReturnAndCloseEnum.FAIL.getAlis());
        }
        return result;
    }



}
