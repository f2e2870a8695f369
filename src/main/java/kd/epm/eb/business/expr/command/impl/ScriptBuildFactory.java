/*
 * Turns one parsed assignment between member groups into a single OLAP computing command. parse
 * checks the tree shape, gathers every member group on both sides, checks each member against the
 * model cache and groups member numbers by dimension. The one dimension with several members
 * becomes the main dimension, the others become filters, and the right side is rewritten with
 * bracketed main-dimension members. The command lands in the list that getCommands returns, so
 * parse must run before getCommands.
 */
package kd.epm.eb.business.expr.command.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.epm.eb.business.expr.command.face.ScriptParse;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * 运行脚本到多维计算命令：赋值语句 MGE(...) = 表达式，各成员组的维度相同且只在一个维度（主维度）上成员不同；
 * 其余维度的成员作为过滤条件，主维度成员（写作 [成员编码]）作为计算式中的变量。
 */
public class ScriptBuildFactory {

    /**
     * Always returns a computing parse; the expression is not checked until parse is called.
     */
    public static ScriptParse build(IExpress expr, IModelCacheHelper modelCache) {
        return new ComputeScriptParse(expr, modelCache);
    }

    private static class ComputeScriptParse implements ScriptParse {

        private final IExpress expr;
        private final IModelCacheHelper modelCache;
        private final List<CommandInfo> commands = new ArrayList<>();

        ComputeScriptParse(IExpress expr, IModelCacheHelper modelCache) {
            this.expr = expr;
            this.modelCache = modelCache;
        }

        @Override
        public void parse() {
            // Only a root ASSIGN whose left side is a member group is accepted; anything else,
            // such as a bare formula, raises ParseException.
            if (!(expr instanceof BinaryExpr) || ((BinaryExpr) expr).getOperType().getSID() != OperationType.ASSIGN
                    || !(((BinaryExpr) expr).getLeft() instanceof MemberGroupExpr)) {
                throw new ParseException("an assignment to a member group expected: " + expr);
            }
            BinaryExpr assign = (BinaryExpr) expr;
            List<MemberGroupExpr> groups = new ArrayList<>();
            groups.add((MemberGroupExpr) assign.getLeft());
            collect(assign.getRight(), groups);
            Map<String, Set<String>> membersByDim = new LinkedHashMap<>();
            for (MemberGroupExpr group : groups) {
                for (MemberExpr member : group.getMembers()) {
                    if (modelCache.getMember(member.getDimNumber(), member.getNumber()) == null) {
                        throw new ParseException("member not found: " + member.getDimNumber() + "@" + member.getNumber());
                    }
                    // Sets keep first-seen order and drop repeats, so Account@A appearing in three
                    // groups counts once.
                    membersByDim.computeIfAbsent(member.getDimNumber(), f -> new LinkedHashSet<>()).add(member.getNumber());
                }
            }
            String mainDim = null;
            // Example: target MGE(Account@A,Period@P1) with right side
            // MGE(Account@B,Period@P1)+MGE(Account@C,Period@P1) gives Account {A,B,C} and Period
            // {P1}, so Account is the main dimension and Period@P1 a filter.
            for (Map.Entry<String, Set<String>> entry : membersByDim.entrySet()) {
                if (entry.getValue().size() > 1) {
                    if (mainDim != null) {
                        throw new ParseException("members may differ in one dimension only: " + expr);
                    }
                    mainDim = entry.getKey();
                }
            }
            // When every dimension has one member, the first dimension met is used, and it comes
            // from the target group.
            if (mainDim == null) {
                mainDim = membersByDim.keySet().iterator().next();
            }
            ComputingCommandInfo command = new ComputingCommandInfo();
            command.setMainDimName(mainDim);
            // The command computes on the money measure only.
            command.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
            for (Map.Entry<String, Set<String>> entry : membersByDim.entrySet()) {
                if (!entry.getKey().equals(mainDim)) {
                    command.addFilter(entry.getKey(), entry.getValue().toArray(new String[0]));
                }
            }
            FelLambdaExpressionItem item = new FelLambdaExpressionItem();
            // In the example above, the item's left is A and its expression is ([B]+[C]), with
            // each operator written as its operator text.
            item.setExpressLeft(mainMember(groups.get(0), mainDim));
            item.setExpression(formula(assign.getRight(), mainDim));
            command.getExpressionItems().add(item);
            commands.add(command);
        }

        private void collect(IExpress node, List<MemberGroupExpr> groups) {
            if (node instanceof MemberGroupExpr) {
                groups.add((MemberGroupExpr) node);
            } else if (node instanceof BinaryExpr) {
                collect(((BinaryExpr) node).getLeft(), groups);
                collect(((BinaryExpr) node).getRight(), groups);
            } else if (!(node instanceof NumberExpr)) {
                throw new ParseException("member groups, numbers and operators expected: " + node);
            }
        }

        /**
         * A group must hold a member of the main dimension; the first such member wins.
         */
        private static String mainMember(MemberGroupExpr group, String mainDim) {
            for (MemberExpr member : group.getMembers()) {
                if (member.getDimNumber().equals(mainDim)) {
                    return member.getNumber();
                }
            }
            throw new ParseException("member group without dimension " + mainDim + ": " + group);
        }

        private static String formula(IExpress node, String mainDim) {
            if (node instanceof MemberGroupExpr) {
                return "[" + mainMember((MemberGroupExpr) node, mainDim) + "]";
            } else if (node instanceof BinaryExpr) {
                BinaryExpr binary = (BinaryExpr) node;
                // Every binary node is wrapped in parentheses, so the grouping of the parsed tree
                // survives whatever the operator precedence.
                return "(" + formula(binary.getLeft(), mainDim) + binary.getOperType().getOper() + formula(binary.getRight(), mainDim) + ")";
            }
            // The only other leaves collect allows are numbers, which use their own text.
            return node.toString();
        }

        @Override
        public boolean hasExecute() {
            // Always false, telling callers to run getCommands instead of execute.
            return false;
        }

        @Override
        public void execute() {
            throw new UnsupportedOperationException("computing scripts run as commands");
        }

        @Override
        public List<CommandInfo> getCommands() {
            return commands;
        }
    }
}
