/*
 * Checks whether a comparison formula between report cells holds, one row of member combinations
 * at a time, and collects a pass or fail entry per row into an ExamineResult. The constructor
 * copies report and examine attributes into that result. check() rewrites the formula tree so that
 * each member, member group or number leaf becomes a named variable, then walks the combinations
 * from buildCheckDatas and fills each variable from olapDataMap. It evaluates the formula with the
 * Excel formula engine and with JavaScript scripts for the left side, the right side and their
 * difference, and judges the difference against an absolute or relative tolerance. Instance state
 * links the calls: buildCheckDatas sets dimNumbers for check() to read, and hasCheck keeps the
 * filters set of row keys already evaluated.
 */
package kd.epm.eb.business.examine.check;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.utils.BgDataUtils;
import kd.epm.eb.common.utils.DimMembers;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 稽核校验公式
 */
public class ExamineCheckObj {

    private static final Log log = LogFactory.getLog(ExamineCheckObj.class);

    // 稽核结果
    private ExamineResult examResult = new ExamineResult();

    // 稽核结果
    public ExamineResult getExamResult() {
        // Entries are appended by check(); the report and examine fields are filled in the
        // constructor.
        return examResult;
    }

    // 模型缓存
    private final IModelCacheHelper model;

    // 报表
    private final Map<String, Object> report;

    // 稽核关系
    private final Map<String, Object> examine;

    // 公式
    private IExpress express = null;

    // 将稽核公式涉及的所有维度提取出来
    private String[] dimNumbers = null;

    /**
     * Null until buildCheckDatas runs inside check(); after that it fixes the dimension order that
     * every checkData array follows.
     */
    public String[] getDimNumbers() {
        return dimNumbers;
    }

    // 稽核关系适用范围内的成员
    private final Map<String, Set<String>> exScopeMemberMap;
    // 稽核公式中所有的稽核成员
    private final Map<String, Set<String>> exMemberMap;

    // 当前报表的成员集合
    private final Map<String, Set<String>> rptMemberMap;

    // 报表数据
    private final Map<Long, Map<Long, BgData>> olapDataMap;

    // 报表成员
    private final Map<Long, Map<String, Set<String>>> olapMemberMap;

    /**
     * 初始化
     *
     * @param model
     * @param report
     * @param examine
     */
    public ExamineCheckObj(IModelCacheHelper model,
            Map<String, Object> report,
            Map<String, Object> examine,
            IExpress expr,
            Map<String, Set<String>> exScopeMemberMap,
            Map<String, Set<String>> exMemberMap,
            Map<String, Set<String>> rptMemberMap,
            Map<Long, Map<Long, BgData>> olapDataMap,
            Map<Long, Map<String, Set<String>>> olapMemberMap) {
        // Stores the caches and member maps by reference. report may be null, but examine and expr
        // are read unconditionally below, so both must be non-null.
        this.model = model;
        this.report = report;
        this.examine = examine;

        this.express = expr;

        // 稽核的所有的成员
        this.exScopeMemberMap = exScopeMemberMap;
        this.exMemberMap = exMemberMap;
        this.rptMemberMap = rptMemberMap;

        this.olapDataMap = olapDataMap;
        this.olapMemberMap = olapMemberMap;

        // 报表信息
        if (report != null) {
            // Report id, name and number are recorded only when a report map is passed.
            examResult.setReportId((Long) report.get("id"));
            examResult.setReportName((String) report.get("name"));
            examResult.setReportNumber((String) report.get("number"));
        }

        // 稽核关系信息
        examResult.setExamineId((Long) examine.get("id"));
        examResult.setExamineName((String) examine.get("name"));
        examResult.setExamineNumber((String) examine.get("number"));
        examResult.setExamineFormula((String) examine.get("formula"));

        // The text is captured before check() rewrites the tree leaves into variable names, so the
        // result keeps the member form of the formula.
        examResult.setExpress(express.toString());

        // failoverway, failoverval and checkinfluence become check type, tolerance and check
        // behavior; check() throws if any of them is missing.
        examResult.setCheckType((String) examine.get("failoverway"));
        examResult.setDeviation((BigDecimal) examine.get("failoverval"));
        examResult.setCheckBehavior((String) examine.get("checkinfluence"));
    }

    /**
     * 稽核校验
     *
     * @throws Exception
     */
    public void check() throws Exception {
        // 缓存为空
        if (model == null || exScopeMemberMap == null || exMemberMap == null || rptMemberMap == null || olapDataMap == null) {
            // Missing caches or member maps end the check quietly with no entries instead of an
            // error.
            return;
        }
        // 稽核关系为空
        if (report == null && examine == null) {
            // Returns only when both maps are null; a null report alone still goes on.
            return;
        }
        // 容差类型为空
        if (StringUtils.isEmpty(examResult.getCheckType())) {
            // Missing settings are checked in the order type, value, behavior, and each raises a
            // business error carrying the examine number.
            throw new KDBizException(new ErrorCode("EB050001", ResManager.loadResFormat("勾稽关系(%1)容差方式为空",
                    "ExamineCheckObj_1", "epm-eb-business", examResult.getExamineNumber())),
                    Boolean.TRUE);

        }

        // 容差值为空
        if (examResult.getDeviation() == null) {
            throw new KDBizException(new ErrorCode("EB050002", ResManager.loadResFormat("勾稽关系(%1)容差值为空",
                    "ExamineCheckObj_2", "epm-eb-business", examResult.getExamineNumber())),
                    Boolean.TRUE);

        }

        // 校验影响为空
        if (StringUtils.isEmpty(examResult.getCheckBehavior())) {
            throw new KDBizException(new ErrorCode("EB050003", ResManager.loadResFormat("勾稽关系(%1)校验影响为空",
                    "ExamineCheckObj_3", "epm-eb-business", examResult.getExamineNumber())),
                    Boolean.TRUE);
        }

        // 取出公式中所有的元素
        Map<String, IExpress> exprMap = getScriptMap(express);
        // getScriptMap also rewrites the expression tree in place, so it must run before
        // express.toString() below. An empty map means the top of the formula is not a binary
        // expression, and nothing is checked.
        if (exprMap == null || exprMap.isEmpty()) {
            return;
        }

        // transScript turns <> into != and a lone = into ==, so "X+Y=Z" becomes "X+Y==Z"; the
        // Excel parser gets the single = form back.
        String script = transScript(express.toString());
        Expr scriptExpr = ExprParser.parse(script.replace("==", "="));

        // 左右差值表达式及左、右表达式
        String scriptError = getErrorScript(script);
        // For "X+Y==Z" the difference script is "X+Y-(Z)", the left script "X+Y" and the right
        // script "Z".
        String leftScript = getLeftScript(script);
        String rightScript = getRightScript(script);


        // hasEquals and hasNotEquals decide whether the Excel verdict is replaced by the rounded
        // difference; hasEqualChar marks non-strict comparisons, whose tolerance test accepts
        // equality.
        boolean hasEquals = (script.indexOf("==") >= 0);
        boolean hasNotEquals = (script.indexOf("!=") >= 0);
        boolean hasEqualChar = (script.indexOf("==") >= 0 || script.indexOf(">=") >= 0 || script.indexOf("<=") >= 0);


        Map.Entry<String, IExpress> entry = null;
        ExamineResultEntry rstEntry = null;

        BgData data = null;
        BgData tmpData = null;
        MemberExpr memberExpr = null;
        MemberGroupExpr memberGroupExpr = null;
        NumberExpr numberExpr = null;

        // One JavaScript engine and one context serve all rows; each row's variables overwrite the
        // previous row's values under the same keys.
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
        Compilable compilable = (Compilable) engine;
        CompiledScript diffCs = null;
        CompiledScript csLeft = null;
        CompiledScript csRight = null;
        CompiledScript csRel = null;

        ScriptContext context = new SimpleScriptContext();

        Object result = null;
        Object calcRst = null;
        Object left = null;
        Object right = null;
        Double doubleVal = null;
        BigDecimal calcDeviation = null;
        Map.Entry<String, BgData> dataEntry = null;

        // Carries the row verdict from the formula result into the tolerance test further down.
        boolean check = true;

        try {
            // scriptError 为左右两边的差值计算公式，用于和容差值进行比较大小
            // script 用于验证校验公式是否成立
            diffCs = compilable.compile(scriptError);
            csLeft = compilable.compile(leftScript);
            csRight = compilable.compile(rightScript);

            // 容差方式为相对值
            if (ExamineCheckTypeEnum.RELATIVE_VALUE.getValue().equals(examResult.getCheckType())) {
                // 计算公式为 （A-B)/B，得到左右两边的相对差值
                csRel = compilable.compile(transScript(script, "(A-B)/B"));
            }
        } catch (ScriptException ex) {
            // Compile failures are logged with every derived script and rethrown unchanged.
            log.error("examine check parse script error.", ex);
            log.error("script = " + script);
            log.error("scriptError = " + scriptError);
            log.error("leftScript = " + leftScript);
            log.error("rightScript = " + rightScript);
            throw ex;
        } catch (Throwable ex) {
            log.error("examine check devialtion Error." + examResult.getDeviation(), ex);
            throw ex;
        }

        ///////////////////////////////////////////////////////////////////////////
        Dimension acctDim = model.getDimension(SysDimensionEnum.Account.getNumber());
        Member member = null;

        String acctNumber = null;

        String[] dimensions = null;

        Map<Long, BgData> datasetMap = null;

        // Set once any row has data; if it stays false, the block after the loop may record one
        // failed entry.
        boolean checkOneTime = false;
        // 构造取数

        // 将稽核公式对应上各维度的成员，生成待校验数据列表
        // 将稽核公式变量存到context中，进行计算
        Iterator<String[]> checkDatas = buildCheckDatas();
        // Each checkData holds one member number per entry of dimNumbers, in the same order.
        while (checkDatas.hasNext()) {
            String[] checkData = checkDatas.next();

            // A fresh entry per row. After the loop, rstEntry still points at the last one, which
            // the block after the loop reuses.
            rstEntry = getResultEntry();

            Iterator<Map.Entry<String, IExpress>> iter = exprMap.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();

                // Every variable starts from the row's members, and its own members from the
                // formula are laid over them. So a variable that names an account pins that
                // dimension, while the other dimensions follow the row.
                data = new BgData();
                // 数据行的各维度的成员
                int dimCount = dimNumbers.length;
                for (int i = 0; i < dimCount; i++) {
                    data.setMember(dimNumbers[i], checkData[i]);
                }

                // 如果表达式是成员
                if (entry.getValue() instanceof MemberGroupExpr) {
                    memberGroupExpr = (MemberGroupExpr) entry.getValue();

                    int memberCount = memberGroupExpr.getMembers().size();
                    for (int i = 0; i < memberCount; i++) {
                        memberExpr = memberGroupExpr.getMembers().get(i);
                        data.setMember(memberExpr.getDimNumber(), memberExpr.getNumber());
                    }

                } else if (entry.getValue() instanceof MemberExpr) {
                    memberExpr = (MemberExpr) entry.getValue();

                    data.setMember(memberExpr.getDimNumber(), memberExpr.getNumber());

                } else if (entry.getValue() instanceof NumberExpr) {
                    // Numeric constants take their value directly and get no dimKey; hasCheck
                    // skips them, and the block after the loop finds them by that null dimKey.
                    numberExpr = (NumberExpr) entry.getValue();
                    data.setValue(new BigDecimal(numberExpr.toString()));
                    rstEntry.getData().put(entry.getKey(), data);
                    continue;
                }

                // 设置数据
                acctNumber = data.getMemberNumber(SysDimensionEnum.Account.getNumber());
                // The account member decides the dataset. With no account member, no data for that
                // dataset, or no stored cell, the variable keeps a null value, which is later
                // treated as zero.
                member = acctDim.getMember(acctNumber);
                if (member != null) {
                    datasetMap = olapDataMap.get(member.getDatasetId());
                    if (datasetMap != null) {
                        dimensions = model.getDimensionNums(member.getDatasetId());
                        // The cell key is built only over the dataset's own dimensions, so members
                        // of other dimensions do not change it.
                        data.setDimKey(BgDataUtils.calcKey(dimensions,
                                data.getMembers(dimensions),
                                model.getDimensionMap(member.getDatasetId())));

                        tmpData = datasetMap.get(data.getDimKey());
                        if (tmpData != null) {
                            data.setValue(tmpData.getValue());
                        }
                    }
                }

                rstEntry.getData().put(entry.getKey(), data);
            }

            // hasCheck drops rows where no looked-up cell has a stored value, and rows whose cells
            // were already checked.
            boolean hasCheck = hasCheck(rstEntry);

            // 有数据
            if (hasCheck) {
                checkOneTime = true;
                check = true;
                // 稽核公式计算
                Map<String, Object> variableMap = new HashMap<>(16);
                Iterator<Map.Entry<String, BgData>> dataIter = rstEntry.getData().entrySet().iterator();
                while (dataIter.hasNext()) {
                    dataEntry = dataIter.next();
                    BigDecimal dataEntryValue = dataEntry.getValue().getValue();
                    // Missing values are bound as zero both in the script context and in the Excel
                    // variable map.
                    context.setAttribute(dataEntry.getKey(), dataEntryValue == null ? new BigDecimal("0") : dataEntryValue, ScriptContext.ENGINE_SCOPE);
                    variableMap.put(dataEntry.getKey(), dataEntryValue == null ? new BigDecimal("0") : dataEntryValue);
                }

                try {
                    // 判断abcd是否满足成立，获取abcd计算的结果
                    // result为true表示满足A+B+C=D
                    result = FormulaEngine.execExcelFormula(scriptExpr, variableMap);
                    // 根据左右两边的差值修正等式的结果
                    if (hasEquals || hasNotEquals) {
                        // For == and != the Excel verdict is replaced by whether the difference,
                        // rounded to 8 decimals, is zero. For example, a difference of 0.000000004
                        // rounds to 0 and makes == true. A non-finite difference leaves the Excel
                        // verdict as it is.
                        calcRst = diffCs.eval(context);
                        if (calcRst instanceof Double && !((Double) calcRst).isInfinite() && !((Double) calcRst).isNaN()) {
                            // 精度保留8位小数
                            doubleVal = new BigDecimal(String.valueOf(calcRst)).setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
                            if (doubleVal.isInfinite() || doubleVal.isNaN()) {
                                // 无穷大或非数字
                            } else {
                                calcDeviation = BigDecimal.valueOf(doubleVal.doubleValue());
                                if (BigDecimal.ZERO.compareTo(calcDeviation) == 0) {
                                    // A=B
                                    if (hasEquals) {
                                        result = true;
                                    } else if (hasNotEquals) {
                                        result = false;
                                    }
                                } else {
                                    if (hasNotEquals) {
                                        result = true;
                                    } else if (hasEquals) {
                                        result = false;
                                    }
                                }
                            }
                        }
                    }

                    // A false formula verdict makes check false; the tolerance test below may
                    // still turn it true.
                    if (result instanceof Boolean && !((Boolean) result).booleanValue()) {
                        check = false;
                    }

                    left = csLeft.eval(context);
                    right = csRight.eval(context);

                    // result is reused for the deviation: the raw difference for absolute
                    // tolerance, or (A-B)/B with A and B bound to the left and right values for
                    // relative tolerance. Other check types leave it null, so the formula verdict
                    // stands.
                    result = null;
                    if (ExamineCheckTypeEnum.ABSOLUTE_VALUE.getValue().equals(examResult.getCheckType())) {
                        result = diffCs.eval(context);
                    } else if (ExamineCheckTypeEnum.RELATIVE_VALUE.getValue().equals(examResult.getCheckType())) {
                        context.setAttribute("A", left, ScriptContext.ENGINE_SCOPE);
                        context.setAttribute("B", right, ScriptContext.ENGINE_SCOPE);
                        // A zero right side skips the division and uses the left value as the
                        // deviation, so left 5 and right 0 give 5. Left 110 and right 100 give
                        // (110-100)/100 = 0.1.
                        if (right instanceof BigDecimal) {
                            if (BigDecimal.ZERO.compareTo((BigDecimal) right) == 0) {
                                result = left;
                            } else {
                                if (csRel != null) {
                                    result = csRel.eval(context);
                                }
                            }
                        } else if (right instanceof Double) {
                            // A non-finite right side is still passed to the relative script.
                            Double rightDb = (Double) right;
                            if (rightDb.isInfinite() || rightDb.isNaN()) {
                                if (csRel != null) {
                                    result = csRel.eval(context);
                                }
                            } else {
                                if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(rightDb.doubleValue())) == 0) {
                                    result = left;
                                } else {
                                    if (csRel != null) {
                                        result = csRel.eval(context);
                                    }
                                }
                            }
                        }
                    }

                    // Example with absolute tolerance 1 and X==Z: X=100.5 and Z=100 fail the
                    // formula, but the deviation 0.5 is within 1, so the row passes. Strict < and
                    // > need the tolerance to exceed |deviation|. For != the row passes only when
                    // |deviation| is above the tolerance, whatever the formula said. A non-finite
                    // deviation clears calcDeviation and leaves check unchanged.
                    if (result instanceof Double) {
                        // 精度保留8位小数
                        doubleVal = new BigDecimal(String.valueOf(result)).setScale(8, BigDecimal.ROUND_HALF_UP).doubleValue();
                        if (doubleVal.isInfinite() || doubleVal.isNaN()) {
                            // 无穷大或非数字
                            calcDeviation = null;
                        } else {
                            calcDeviation = BigDecimal.valueOf(doubleVal.doubleValue());
                            // 校验成功,未稽核成功的不用校验。
                            // 如果未成功， 要比较容差值。
                            // ==或>=, <=, 比较可容忍范围
                            if (hasEqualChar && !check) {
                                check = (examResult.getDeviation().compareTo(calcDeviation.abs()) >= 0);
                            } else if (!hasNotEquals && !check) {
                                check = (examResult.getDeviation().compareTo(calcDeviation.abs()) > 0);
                            } else if (hasNotEquals) {
                                check = (examResult.getDeviation().compareTo(calcDeviation.abs()) < 0);
                            }
                        }

                    } else if (result instanceof Boolean) {
                        // A boolean result replaces the verdict outright.
                        check = ((Boolean) result).booleanValue();
                    }

                    rstEntry.setCheck(check);
                    // Left and right are stored as BigDecimal when the engine returns a finite
                    // Double, a BigDecimal or an Integer; other types and non-finite values leave
                    // them unset.
                    if (left instanceof Double) {
                        doubleVal = (Double) left;
                        if (doubleVal.isInfinite() || doubleVal.isNaN()) {
                            // 无穷大或非数字
                        } else {
                            rstEntry.setLeft(BigDecimal.valueOf(doubleVal.doubleValue()));
                        }
                    } else if (left instanceof BigDecimal) {
                        rstEntry.setLeft((BigDecimal) left);
                    } else if (left instanceof Integer) {
                        rstEntry.setLeft(new BigDecimal(String.valueOf(left)));
                    }

                    if (right instanceof Double) {
                        doubleVal = (Double) right;
                        if (doubleVal.isInfinite() || doubleVal.isNaN()) {
                            // 无穷大或非数字
                        } else {
                            rstEntry.setRight(BigDecimal.valueOf(doubleVal.doubleValue()));
                        }
                    } else if (right instanceof BigDecimal) {
                        rstEntry.setRight((BigDecimal) right);
                    } else if (right instanceof Integer) {
                        rstEntry.setRight(new BigDecimal(String.valueOf(right)));
                    }

                    rstEntry.setValue(calcDeviation);

                    // Every row that passed hasCheck gets an entry, whether it passes or fails.
                    getExamResult().getEntrys().add(rstEntry);
                } catch (ScriptException ex) {
                    log.error("script run error." + script);
                    log.error("script run error." + scriptError);
                    log.error("examine Check run Script Error.", ex);
                    // Runtime script errors become a generic business error; the script text goes
                    // only to the log.
                    throw new KDBizException(new ErrorCode("EB050004", "examine Check run Script Error."),
                            Boolean.TRUE);
                }
            }
        }

        // Runs only when no row had data. If the formula holds a constant, the last row's entry is
        // evaluated with every missing value as zero and stored as failed. The result's cause is
        // then set to code 9 with a not-found message.
        if (!checkOneTime && getExamResult().getEntrys().isEmpty() && rstEntry != null && rstEntry.getData() != null && !rstEntry.getData().isEmpty()) {
            // 至少有一项为不取数的常量值才继续
            boolean hasConstValue = false;
            // In the loop above, only NumberExpr variables get a value without a dimKey, so this
            // tests for a numeric constant in the formula.
            for (Map.Entry<String, BgData> dataMapEntry : rstEntry.getData().entrySet()) {
                if (dataMapEntry.getValue() != null
                        && dataMapEntry.getValue().getDimKey() == null && dataMapEntry.getValue().getValue() != null) {
                    hasConstValue = true;
                    break;
                }
            }
            if (!hasConstValue) {
                return;
            }

            Iterator<Map.Entry<String, BgData>> iter = rstEntry.getData().entrySet().iterator();
            while (iter.hasNext()) {
                dataEntry = iter.next();
                BigDecimal dataEntryValue = dataEntry.getValue().getValue();
                context.setAttribute(dataEntry.getKey(), dataEntryValue == null ? BigDecimal.ZERO : dataEntryValue, ScriptContext.ENGINE_SCOPE);
            }

            right = csRight.eval(context);
            left = csLeft.eval(context);

            // The values are converted through their text, and the entry is forced to fail
            // whatever the numbers are.
            rstEntry.setLeft(new BigDecimal(left.toString()));
            rstEntry.setRight(new BigDecimal(right.toString()));
            rstEntry.setCheck(Boolean.FALSE);

            getExamResult().getEntrys().add(rstEntry);
            Map<String, Object> cause = new HashMap<>(16);
            cause.put("msg", ResManager.loadKDString("未查询到该勾稽关系对应的报表数据", "ExamineCheckObj_6", "epm-eb-business", new Object[0]));
            cause.put("code", "9");
            cause.put("isInterrupt", Boolean.FALSE);
            examResult.setCause(cause);
        }
    }
    /**
     * Only a binary top-level expression is walked; a single member or number yields an empty map,
     * which makes check() stop.
     */
    protected Map<String, IExpress> getScriptMap(IExpress expr) {
        Map<String, IExpress> exprMap = new HashMap<>(16);
        if (expr instanceof BinaryExpr) {
            parseScript((BinaryExpr) expr, exprMap);
        }

        return exprMap;
    }

    /**
     * Walks the left side before the right, depth first, so leaves are numbered in the order they
     * appear in the formula. Each leaf is swapped in place for the NameExpr returned by the leaf
     * overloads, which changes the caller's tree.
     */
    protected void parseScript(BinaryExpr expr, Map<String, IExpress> exprMap) {
        if (expr == null || exprMap == null) {
            return;
        }

        // 二元
        if (expr.getLeft() instanceof BinaryExpr) {
            parseScript((BinaryExpr) expr.getLeft(), exprMap);
        } else if (expr.getLeft() instanceof MemberGroupExpr) {
            expr.setLeft(parseScript((MemberGroupExpr) expr.getLeft(), exprMap));
        } else if (expr.getLeft() instanceof MemberExpr) {
            expr.setLeft(parseScript((MemberExpr) expr.getLeft(), exprMap));
        } else if (expr.getLeft() instanceof NumberExpr) {
            expr.setLeft(parseScript((NumberExpr) expr.getLeft(), exprMap));
        }

        // 二元
        if (expr.getRight() instanceof BinaryExpr) {
            parseScript((BinaryExpr) expr.getRight(), exprMap);
        } else if (expr.getRight() instanceof MemberGroupExpr) {
            expr.setRight(parseScript((MemberGroupExpr) expr.getRight(), exprMap));
        } else if (expr.getRight() instanceof MemberExpr) {
            expr.setRight(parseScript((MemberExpr) expr.getRight(), exprMap));
        } else if (expr.getRight() instanceof NumberExpr) {
            expr.setRight(parseScript((NumberExpr) expr.getRight(), exprMap));
        }
    }

    /**
     * The key comes from the map size before insertion: the first leaf gets int2Pos(0), the next
     * int2Pos(1), and so on. The map keeps the original leaf, while the tree gets the name the
     * scripts use as a variable.
     */
    protected IExpress parseScript(MemberGroupExpr expr, Map<String, IExpress> exprMap) {
        if (expr == null || exprMap == null) {
            return expr;
        }

        int index = exprMap.size();
        String key = NumberUtils.int2Pos(index);
        exprMap.put(key, expr);

        return new NameExpr(key);
    }

    /**
     * Same numbering as the member-group overload; the map keeps the member so check() can set its
     * dimension on the variable's data.
     */
    protected IExpress parseScript(MemberExpr expr, Map<String, IExpress> exprMap) {
        if (expr == null || exprMap == null) {
            return expr;
        }

        int index = exprMap.size();
        String key = NumberUtils.int2Pos(index);
        exprMap.put(key, expr);

        return new NameExpr(key);
    }

    /**
     * Same numbering; the map keeps the number so check() can use its text as a constant value.
     */
    protected IExpress parseScript(NumberExpr expr, Map<String, IExpress> exprMap) {
        if (expr == null || exprMap == null) {
            return expr;
        }

        int index = exprMap.size();
        String key = NumberUtils.int2Pos(index);
        exprMap.put(key, expr);

        return new NameExpr(key);
    }

    /**
     * 简化公式
     *
     * @param script
     * @return
     */
    private String transScript(String script) {
        // indexOf(...) > 0 ignores an operator at position 0. When <> is present, only that is
        // rewritten. A plain = is doubled only when neither >= nor <= appears, so "X>=Y" stays as
        // it is and "X=Y" becomes "X==Y".
        String _script = script;
        if (_script.indexOf("<>") > 0) {
            _script = _script.replaceAll("<>", "!=");
        } else if (_script.indexOf(">=") == -1 &&
                _script.indexOf("<=") == -1 &&
                _script.indexOf("=") > 0) {
            _script = _script.replaceAll("=", "==");
        }

        return _script;
    }

    /**
     * 简化公式
     *
     * @param script
     * @param relScript
     * @return
     */
    private String transScript(String script, String relScript) {
        // Returns relScript with each '#' replaced by the first operator found, testing
        // two-character operators before one-character ones, or null when none is present.
        // "(A-B)/B" has no '#', so it comes back unchanged for any operator.
        if (script.indexOf(">=") > 0) {
            return relScript.replaceAll("#", ">=");
        }

        if (script.indexOf("<=") > 0) {
            return relScript.replaceAll("#", "<=");
        }

        if (script.indexOf("==") > 0) {
            return relScript.replaceAll("#", "==");
        }

        if (script.indexOf("!=") > 0) {
            return relScript.replaceAll("#", "!=");
        }

        if (script.indexOf(">") > 0) {
            return relScript.replaceAll("#", ">");
        }

        if (script.indexOf("<") > 0) {
            return relScript.replaceAll("#", "<");
        }

        return null;
    }

    /**
     * 计算偏移值（即ABCD提取出来，判断是否A+B+C和D相等）
     *
     * @param script
     * @return
     */
    private String getErrorScript(String script) {
        // Rewrites the comparison as a subtraction, so "X+Y>=Z" becomes "X+Y-(Z)" and evaluates to
        // left minus right. Two-character operators are tried first, so ">=" is never split at
        // ">".
        if (script.indexOf(">=") > 0) {
            return script.replaceAll(">=", "-(") + ")";
        }

        if (script.indexOf("<=") > 0) {
            return script.replaceAll("<=", "-(") + ")";
        }

        if (script.indexOf("==") > 0) {
            return script.replaceAll("==", "-(") + ")";
        }

        if (script.indexOf("!=") > 0) {
            return script.replaceAll("!=", "-(") + ")";
        }

        if (script.indexOf(">") > 0) {
            return script.replaceAll(">", "-(") + ")";
        }

        if (script.indexOf("<") > 0) {
            return script.replaceAll("<", "-(") + ")";
        }

        return null;
    }

    /**
     * 获取左侧表达式
     *
     * @param script
     * @return
     */
    private String getLeftScript(String script) {
        // Operators are tried in turn and the text before the first match is returned; for "X<=Y"
        // the search reaches "<" and yields "X".
        String left = getLeftScript(">=", script);
        if (left == null) {
            left = getLeftScript(">=", script);
        }
        if (left == null) {
            left = getLeftScript("==", script);
        }
        if (left == null) {
            left = getLeftScript("!=", script);
        }
        if (left == null) {
            left = getLeftScript(">", script);
        }
        if (left == null) {
            left = getLeftScript("<", script);
        }

        return left;
    }

    /**
     * Returns null when the operator is absent or sits at position 0.
     */
    private String getLeftScript(String operation, String script) {
        String left = null;

        int index = script.indexOf(operation);
        if (index > 0) {
            left = script.substring(0, index);
        }

        return left;
    }

    /**
     * 获取右侧表达式
     *
     * @param script
     * @return
     */
    private String getRightScript(String script) {
        // Mirrors getLeftScript: in "X+Y==Z" the "==" match yields "Z".
        String right = getRightScript(">=", script);
        if (right == null) {
            right = getRightScript("<=", script);
        }
        if (right == null) {
            right = getRightScript("==", script);
        }
        if (right == null) {
            right = getRightScript("!=", script);
        }
        if (right == null) {
            right = getRightScript(">", script);
        }
        if (right == null) {
            right = getRightScript("<", script);
        }

        return right;
    }

    /**
     * Skips the operator's full length, so for ">=" in "X>=Y" the result is "Y" with no '=' left
     * over.
     */
    private String getRightScript(String operation, String script) {
        String right = null;

        int index = script.indexOf(operation);
        if (index > 0) {
            right = script.substring(index + operation.length());
        }

        return right;
    }

    /**
     * 构建所有待稽核数据
     * <p>
     * 算法：
     * <p>
     * 》其中一个维度含有100个成员，其他的都只含有1个成员，则以这个维度为基础算法
     * <p>
     * 》其中两个维度含有100、20个成员，则以这两个维度的交集为基础，其他维度构成1个成员，生成待稽核数据
     * <p>
     * 》根据1、2以此类推。
     */
    private Iterator<String[]> buildCheckDatas() {
        // dimNumbers becomes the union of dimension numbers across all datasets in olapMemberMap.
        // HashSet order is arbitrary, but check() reads each checkData through this same array, so
        // positions stay consistent.
        Set<String> exMemberSet = null;
        Set<String> exScopeMemberSet = null;
        Set<String> rptMemberSet = null;
        Set<String> querySet = null;

        Set<String> commDimensions = Sets.newHashSetWithExpectedSize(model.getDimensionNums().length);
        for (Map<String, Set<String>> memberMap : olapMemberMap.values()) {
            commDimensions.addAll(memberMap.keySet());
        }

        dimNumbers = commDimensions.toArray(new String[commDimensions.size()]);

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        int size = 0;

        DimMembers dimMembers = new DimMembers();
        // 稽核所有的维度成员
        for (String dimNumber : dimNumbers) {
            exMemberSet = exMemberMap.get(dimNumber);
            exScopeMemberSet = exScopeMemberMap.get(dimNumber);
            rptMemberSet = rptMemberMap.get(dimNumber);

            // Members per dimension: scope intersected with the report, else formula members
            // intersected with the report, else formula members, else scope, else report members,
            // else every leaf of the dimension. For example, scope {M1,M2,M3} and report
            // {M2,M3,M4} give {M2,M3}.
            querySet = new LinkedHashSet<>();
            if (exScopeMemberSet != null && rptMemberSet != null) {
                querySet.addAll(exScopeMemberSet);
                querySet.retainAll(rptMemberSet);
            } else if (exMemberSet != null && rptMemberSet != null) {
                querySet.addAll(exMemberSet);
                querySet.retainAll(rptMemberSet);
            } else if (exMemberSet != null) {
                querySet.addAll(exMemberSet);
            } else if (exScopeMemberSet != null) {
                querySet.addAll(exScopeMemberSet);
            } else if (rptMemberSet != null) {
                querySet.addAll(rptMemberSet);
            } else {
                Dimension dimension = model.getDimension(dimNumber);
                if (dimension != null) {
                    List<Member> members = dimension.getAllMembers();
                    for (Member member : members) {
                        if (member.isLeaf()) {
                            querySet.add(member.getNumber());
                        }
                    }
                }
            }

            // Empty sets leave size unchanged, so size is the product of the non-empty set sizes.
            if (querySet == null || querySet.isEmpty()) {

            } else {
                if (size == 0) {
                    size = querySet.size();
                } else {
                    // size > 1,000,000 抛出异常
                    if (size < 0 || size > 1000000) {
                        // The bound is tested before each multiplication and again after the loop,
                        // and a negative size from int overflow is rejected too. For example, 100
                        // x 20 = 2000 passes the test in the loop; times 600 it gives 1,200,000,
                        // which fails the final test.
                        throw new KDBizException(new ErrorCode("EB050006", ResManager.loadKDString("勾稽关系检查的数据的大小超出100万，请给勾稽关系的适用范围增加限制", "ExamineCheckObj_7", "epm-eb-business", new Object[0])),
                                Boolean.FALSE);
                    }

                    size = (size * querySet.size());
                }
            }

            // 比如报表取数，维度为国家维度，取到的维度值为“家电，软件”，则最终取的结果只有这2个维度值的数据
            dimMembers.addMembers(new ArrayList<>(querySet));
        }

        // size > 1,000,000 抛出异常
        if (size < 0 || size > 1000000) {
            throw new KDBizException(new ErrorCode("EB050006", ResManager.loadKDString("勾稽关系检查的数据的大小超出100万，请给勾稽关系的适用范围增加限制", "ExamineCheckObj_7", "epm-eb-business", new Object[0])),
                    Boolean.FALSE);
        }

        // check() reads each array from this iterator position by position against dimNumbers.
        return dimMembers;
    }



    /**
     * A new entry per call, so nothing is shared between rows.
     */
    private ExamineResultEntry getResultEntry() {
        return new ExamineResultEntry();
    }

    // 已经取了数的行数据。
    private Set<String> filters = new HashSet<>(16);
    /**
     * Reused buffer for the row key, cleared at each hasCheck call. filters lives as long as this
     * object, so a second check() call skips every row key seen in the first.
     */
    private StringBuilder filterKey = new StringBuilder();
    private boolean hasCheck(ExamineResultEntry rstEntry) {
        boolean check = false;
        if (rstEntry != null) {
            // 找到有数据的行
            Map.Entry<String, BgData> entry = null;
            filterKey.setLength(0);
            Iterator<Map.Entry<String, BgData>> iter = rstEntry.getData().entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                // Constants and variables without a cell key stay out of the key and do not count
                // as data.
                if (entry.getValue().getDimKey() == null) {
                    continue;
                }

                // The key is built from the name and cell key of every variable, so only rows
                // pointing at the same cells share one key.
                filterKey.append(entry.getKey()).append("%").append(entry.getValue().getDimKey());
                if (entry.getValue().getValue() != null) {
                    check = true;
                }
            }

            // A row counts only if some cell has a stored value and its key is new. Two rows whose
            // differing dimensions are pinned by every variable produce the same key, and only the
            // first of them is checked.
            if (check) {
                String key = filterKey.toString();
                if (filters.contains(key)) {
                    check = false;
                } else {
                    filters.add(key);
                }
            }
        }

        return check;
    }

}
