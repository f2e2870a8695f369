/*
 * Checks one rule row's formula before it is saved. The text is parsed with Parse2RPN, the top
 * node must be a BinaryExpr, and doCheck then runs against a CheckEnvironment built from the
 * model, main dimension, left dataset, formula map, function map and the row's enable flag.
 * Failures in parsing or checking are rethrown with a message that names the 1-based row. After
 * the check, member keys recorded in the environment are written into the matching function
 * objects. The returned set holds the members that need dependent calculation.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 规则保存时校验方法
 *
 */
public class RuleSaveUtils {

    private static final Log log = LogFactory.getLog(RuleSaveUtils.class);

    /**
     * The row is 0-based and messages show row + 1, so row 0 is reported as row 1.
     */
    public static Set<String> checkFormulaFormat(int row, RuleManageRowPojo ruleManageRowPojo, Long modelId,
                                                 String dimensionNumber,
                                                 Long leftDataSetId, String formulaStr,
                                                 Map<String, FormulaPojo> formulaPojoMap,
                                                 Map<String, IRuleFunction> functionMap) {
        IExpress parseExpr;
        try {
            Parse2RPN parse = new Parse2RPN(formulaStr);
            parse.parse();
            parseExpr = parse.getExpr();
        }catch (Exception e){
            log.error(e);
            // A KDBizException with a non-blank message that is not a ParseException keeps its own
            // text after the row prefix. Every other failure gets the generic "formula has an
            // error" message.
            if(e instanceof KDBizException && StringUtils.isNotBlank(e.getMessage())
                && !(e instanceof ParseException)) {
                throw new KDBizException(
                        ResManager.loadResFormat("第%1行规则解析错误：", "RuleManagePlugin2_98", "epm-eb-formplugin",
                                row + 1) + e.getMessage());
            }
            throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：您所输入的公式有错误。", "RuleManagePlugin2_109", "epm-eb-formplugin",
                    row + 1));
        }
        // Only an assignment-shaped formula is accepted here. This throws ParseException outside
        // the try, so it is not wrapped with the row prefix logic above.
        if(!(parseExpr instanceof BinaryExpr)) {
            throw new ParseException(
                    ResManager.loadResFormat("第%1行规则解析错误：非赋值表达式，请重新设置", "RuleManagePlugin2_110", "epm-eb-formplugin",
                            row + 1));
        }
        // 检测环境，收集需要依赖计算的成员
        Set<String> needDependCalcMember = new HashSet<>(16);
        CheckEnvironment checkEnvironment = new CheckEnvironment();
        checkEnvironment.setModelId(modelId);
        checkEnvironment.setMainDimNumber(dimensionNumber);
        checkEnvironment.setDataSetId(leftDataSetId);
        // The same set instance is handed to the environment and returned at the end, so whatever
        // the check adds to it reaches the caller.
        checkEnvironment.setNeedDependCalcMember(needDependCalcMember);
        checkEnvironment.setFormulaPojoMap(formulaPojoMap);
        checkEnvironment.setFunctionMap(functionMap);
        checkEnvironment.setEnable(ruleManageRowPojo.getEnableBoolean());
        try {
            //只做检测
            parseExpr.doCheck(checkEnvironment);
        }catch (Exception e){
            log.error(e);
            throw new KDBizException(
                    ResManager.loadResFormat("第%1行规则解析错误：", "RuleManagePlugin2_98", "epm-eb-formplugin",
                            row + 1) + e.getMessage());
        }
        // This is read after doCheck. Each function key maps to a member key, which is stored on
        // that function under "refMemKey". This mutates the caller's functionMap entries.
        if(MapUtils.isNotEmpty(checkEnvironment.getFunKeyRefMemKeyMap())){
            for (Map.Entry<String, String> entry : checkEnvironment.getFunKeyRefMemKeyMap().entrySet()) {
                String funKey = entry.getKey();
                String memKey = entry.getValue();
                IRuleFunction ruleFun = functionMap.get(funKey);
                ruleFun.setValue("refMemKey", memKey);
            }
        }
        return needDependCalcMember;
    }
}
