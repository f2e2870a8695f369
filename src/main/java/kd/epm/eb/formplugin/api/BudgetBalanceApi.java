/*
 * Web API plugin that returns budget balances. It parses the JSON array string under "data" into a
 * list of maps and passes it to BgControlCallerImpl.queryBalance. Each returned balance is turned
 * into a map with toMap, and the collection goes back as a JSON string inside a success result.
 * Blank data gives a fail result, and any exception becomes ApiResult.ex.
 */
package kd.epm.eb.formplugin.api;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * 预算余额查询的webapi接口
 */
public class BudgetBalanceApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params){
        ApiResult result = null;
        try{
            // A null params map throws here inside the try, so the caller gets ApiResult.ex rather
            // than a fail message.
            String param = (String) params.get("data");
            if(param!=null  && !StringUtils.isBlank(param)){
                // The unchecked cast means a JSON object instead of an array fails with a
                // ClassCastException, caught below.
                List<Map<String,Object>> ValueMap = (List)JSON.parse(param);
                BgControlCallerImpl bc = new BgControlCallerImpl();
                Collection<IBudgetBalance> iBudgetBalances = bc.queryBalance(ValueMap);
                // The list is sized to the number of balances, one map per balance, in iteration
                // order.
                Collection<Map<String,Object>> tmpColls = new  ArrayList<>(iBudgetBalances.size());

                for(IBudgetBalance balance : iBudgetBalances){
                    tmpColls.add(balance.toMap());
                }
                String jsonStr =  JSONUtils.toString(tmpColls );

                result = ApiResult.success(jsonStr);
            }else{
                result =  ApiResult.fail(ResManager.loadKDString("查询失败,参数为空","BudgetBalanceApi_0","epm-eb-formplugin"));
            }

        }catch(Exception ex){
            result =  ApiResult.ex(ex);
        }
        return result;
    }


}
