/*
 * Web API plugin that occupies budget from the JSON array string under "data". The parsed list of
 * maps goes to BgControlCallerImpl.occupationBudget, together with upstreamId when present. The
 * control result is mapped by index: DONTCONTROL and PASS give success carrying the enum number,
 * and BEYOND gives fail with its number. Empty params or blank data give a localized fail, and
 * exceptions become ApiResult.ex.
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
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;

/**
 * 预算占用的webapi接口
 */
public class BudgetOccupyApi implements IBillWebApiPlugin {
    public ApiResult doCustomService(Map<String,Object> params) {
        ApiResult result = null;
        if(params==null || params.isEmpty()){
            return  ApiResult.fail(ResManager.loadKDString("传入字段为空","BudgetOccupyApi_0","epm-eb-formplugin"));
        }


        try {
            String param =(String) params.get("data");

            if(param != null && !StringUtils.isBlank(param)){
                List<Map<String,Object>> ValueMap = (List)JSON.parse(param);
                BgControlCallerImpl bc =  new BgControlCallerImpl();
                IControlResult iControlResult = null;
                // The upstreamId value must be a String; another type throws inside the try and is
                // returned as ApiResult.ex.
                if(params.get("upstreamId")!=null){
                    iControlResult =  bc.occupationBudget(ValueMap,(String)params.get("upstreamId"));
                }else{
                    iControlResult =  bc.occupationBudget(ValueMap);
                }
                ControlResultEnum conResult = iControlResult.getResult();
                // Only these three results set a value; any other control result returns null from
                // the method.
                if(conResult.getIndex()==ControlResultEnum.DONTCONTROL.getIndex()){
                    result =  ApiResult.success(ControlResultEnum.DONTCONTROL.getNumber());
                }else if(conResult.getIndex()==ControlResultEnum.PASS.getIndex()){
                    result =  ApiResult.success(ControlResultEnum.PASS.getNumber());
                }else if(conResult.getIndex()==ControlResultEnum.BEYOND.getIndex()){
                    result =  ApiResult.fail(ControlResultEnum.BEYOND.getNumber());
                }
            }else{
                result = ApiResult.fail(ResManager.loadKDString("传入字段为空","BudgetOccupyApi_0","epm-eb-formplugin"));
            }
        } catch (Exception ex) {
            result =  ApiResult.ex(ex);
        }
        return result;


    }

}
