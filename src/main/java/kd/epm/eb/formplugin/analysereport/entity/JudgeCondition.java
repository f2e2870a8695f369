/*
 * Holds a parsed judge condition as two parallel lists, where conditions[i] is paired with
 * results[i] by position, so addCondition and addResult must be called in matching order. Each
 * Condition wraps an entry row, with an "and" list of further rows, a single "or" link and a
 * calculated value. Both lists are created lazily, so getConditions returns null before the first
 * addCondition and again after clear.
 */
package kd.epm.eb.formplugin.analysereport.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class JudgeCondition {
    private List<Condition> conditions;
    private List<Result> results;
    private Long varId;

    public Condition addCondition() {
        if(conditions == null) {
            conditions = new ArrayList<Condition>(10);
        }
        Condition condition = new Condition();
        conditions.add(condition);
        return condition;
    }
    public void addResult(String word, boolean isNumDisp, String graph) {
        if(results==null) {
            results=new ArrayList<>(10);
        }
        results.add(new Result(word,isNumDisp,graph));
    }
    /**
     * The index is found with indexOf, which uses Condition's inherited equals and so matches by
     * identity. A condition not held here yields -1, and results.get(-1) throws.
     */
    public Result getResult(Condition con) {
        int i = conditions.indexOf(con);
        return results.get(i);
    }
    /**
     * Nulls all three fields, so later calls to getResult throw until conditions and results are
     * added again.
     */
    public void clear() {
        conditions=null;
        results=null;
        varId=null;
    }

    public Long getVarId() {
        return varId;
    }

    public void setVarId(Long varId) {
        this.varId = varId;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public static class Condition {
        private DynamicObject row;
        private Condition or;
        private List<Condition> and;
        private BigDecimal calcValue;
        /**
         * The and list is created eagerly so addNext needs no null check; or stays null until
         * orNext is called.
         */
        public Condition() {
            and=new ArrayList<Condition>(10);
        }
        /**
         * Replaces any earlier or link and returns the new node, so chained calls such as
         * c.orNext(r1).orNext(r2) build a linked chain.
         */
        public Condition orNext(DynamicObject row){
            or= new Condition();
            or.row=row;
            return or;
        }
        /**
         * Appends a new node for the row to this condition's and list; nothing is returned.
         */
        public void addNext(DynamicObject row){
            Condition condition = new Condition();
            condition.row=row;
            and.add(condition);
        }

        public DynamicObject getRow() {
            return row;
        }

        public void setRow(DynamicObject row) {
            this.row = row;
        }

        public Condition getOr() {
            return or;
        }

        public void setOr(Condition or) {
            this.or = or;
        }

        public List<Condition> getAnd() {
            return and;
        }

        public void setAnd(List<Condition> and) {
            this.and = and;
        }

        public BigDecimal getCalcValue() {
            return calcValue;
        }

        public void setCalcValue(BigDecimal calcValue) {
            this.calcValue = calcValue;
        }
    }

    public static class Result {
        private String word;
        private Boolean numberDisplay;
        private String number;
        private String graph;

        public Result() {

        }
        /**
         * number is not set here and stays null until setNumber is called.
         */
        public Result(String word, Boolean numberDisplay, String graph) {
            this.word = word;
            this.numberDisplay = numberDisplay;
            this.graph = graph;
        }

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public Boolean getNumberDisplay() {
            return numberDisplay;
        }

        public void setNumberDisplay(Boolean numberDisplay) {
            this.numberDisplay = numberDisplay;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getGraph() {
            return graph;
        }

        public void setGraph(String graph) {
            this.graph = graph;
        }
    }
}
