/*
 * Web API plugin that closes budgets from the JSON array string under "data". It passes the parsed
 * list of maps to BgControlCallerImpl.closeBudget and answers with the SUCCESS or FAIL alias. A
 * null or empty params map, or blank data, gives a fail result with a localized message.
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
 * 预算关闭的webapi接口
 */
public class BudgetCloseApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = null;

        if(params == null || params.isEmpty()){
            return  ApiResult.fail(ResManager.loadKDString("传入字段为空","BudgetCloseApi_0","epm-eb-formplugin"));
        }

        try {
            String param = (String) params.get("data");

            if(param!=null && !StringUtils.isBlank(param)){

                List<Map<String,Object>> ValueMap = (List)JSON.parse(param);
                BgControlCallerImpl bc = new BgControlCallerImpl();
                // The inner catch turns a closeBudget failure into a fail result of the FAIL alias
                // followed by the exception message. The outer catch only sees parse and cast
                // errors, which become ApiResult.ex.
                try{
                    bc.closeBudget(ValueMap);
                    result = ApiResult.success(ReturnAndCloseEnum.SUCCESS.getAlis());
                }catch(Exception ex ){
                    result = ApiResult.fail(ReturnAndCloseEnum.FAIL.getAlis()+ex.getMessage());
                }
            }else{
                result =  ApiResult.fail(ResManager.loadKDString("字段值为空","BudgetCloseApi_1","epm-eb-formplugin"));
            }


        } catch (Exception ex) {
            result =  ApiResult.ex(ex);
        }


        return result;

    }



}
