package kd.epm.eb.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;

/**
 *供预算控制项目使用
 */
public interface IBgControlCaller {

    /**
     * 查询预算
     *
     * @param entityNumber 实体编码
     * @param bizId        业务ID
     * @param operation    操作
     * @return IControlResult
     */
    IControlResult requestBudget(String entityNumber, String bizId, String operation);

    /**
     * 查询预算
     *
     * @param bill      单据DynamicObject对象
     * @param operation 操作
     * @return IControlResult
     */
    IControlResult requestBudget(DynamicObject bill, String operation);

    /**
     * 查询预算
     *
     * @param bills     单据DynamicObject对象
     * @param operation 操作
     * @return IControlResult
     */
    IControlResult requestBudget(DynamicObject[] bills, String operation);

    /**
     * 检查预算
     *
     * @param bill      实体单据对象
     * @param operation 单据操作
     * @param propName  分摊明细属性名称（如：ce_apportiondetailentryentity）
     */
    IControlResult requestBudget(DynamicObject bill, String operation, String propName);


    /**
     * 记录预算占用
     *
     * @param bizObjMaps 业务参数
     *                   "entityNumber":实体编码,"bizId":单据ID,"operation":单据操作（提交 submit）,"ownOrgId":单据所属组织,"propName":分录属性名滑空,"entryId":分录ID为空
     * @return IControlResult
     */
    IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * 记录实际执行
     *
     * @param bizObjMaps 业务参数
     *                   "entityNumber":实体编码,"bizId":单据ID,"operation":单据操作,"ownOrgId":单据所属组织,"propName":分录属性名滑空,"lowerId":下游单据ID,"amend":金额
     * @return IControlResult
     */
    IControlResult executeBudget(List<Map<String, Object>> bizObjMaps);


    /**
     * 记录预算占用（调整 flag 使用）
     *
     * @param bizObjMaps 业务参数
     *                   "entityNumber":实体编码,"bizId":单据ID,"operation":单据操作（提交 submit）,"ownOrgId":单据所属组织,"propName":分录属性名滑空,"entryId":分录ID为空
     * @return IControlResult
     */
    IControlResult occupationBudget(List<Map<String, Object>> bizObjMaps, String tag);

    /**
     * 记录实际执行（调整 flag 使用）
     *
     * @param bizObjMaps 业务参数
     *                   "entityNumber":实体编码,"bizId":单据ID,"operation":单据操作,"ownOrgId":单据所属组织,"propName":分录属性名滑空,"lowerId":下游单据ID,"amend":金额
     * @return IControlResult
     */
    IControlResult executeBudget(List<Map<String, Object>> bizObjMaps, String tag);

    /**
     * 记录实际执行（专属预算使用）
     *
     * @param bill      实体单据对象
     * @param operation  操作
     * @return IControlResult
     */
    IControlResult specialBudget(DynamicObject bill, String operation);

    /**
     * 预算占用退回
     *
     * @param entityNumber 实体编码
     * @param bizId        业务ID
     * @param operation    操作
     */
    void returnBudget(String entityNumber, String bizId, String operation);

    /**
     * 预算占用退回
     *
     * @param bizObjMaps 业务参数
     *                   "entityNumber":实体编码,"bizId":单据ID,"billStatus":单据状态
     */
    void returnBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * 关闭占用
     *
     * @param entityNumber 实体编码
     * @param bizId        业务ID
     * @param operation    操作
     */
    void closeBudget(String entityNumber, String bizId, String operation);

    /**
     * 关闭占用
     *
     * @param bizObjMaps 业务参数
     *                   "entityNumber":实体编码,"bizId":单据ID,"billStatus":单据状态
     */
    void closeBudget(List<Map<String, Object>> bizObjMaps);

    /**
     * 查询预算余额
     *
     * @param entityNumber 实体编码
     * @param bizId        业务ID
     * @return IBudgetBalance
     */
    Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId);

    /**
     * 查询预算余额
     *
     * @param bill 单据DynamicObject对象
     * @return IBudgetBalance
     */
    Collection<IBudgetBalance> queryBalance(DynamicObject bill);


    /**
     * 查询预算余额
     *
     * @param queryParams bizObjMaps 业务参数
     *                    "entityNumber":实体编码,"bizId":单据ID,"billStatus":单据状态,"date"：余额生效日期
     * @return IBudgetBalance
     */
    Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> queryParams);

    /**
     * 查询预算余额
     */
    Collection<IBudgetBalance> queryBalance(Long org, List<Map<String, String>> filters, Collection<String> appNumbers);


    /**
     * 检查是否超预算
     *
     * @param bill      单据 DynamicObject
     * @param operation 操作
     */
    IControlResult isBeyond(DynamicObject bill, String operation);

    /**
     * 预算占用释放
     *
     * @param entityNumber 实体编码
     * @param bizId        业务ID
     * @param entryId      分录ID
     */
    void releaseEntryBudget(String entityNumber, String bizId, String entryId);
}
