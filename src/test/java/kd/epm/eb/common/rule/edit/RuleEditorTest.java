/*
 * Drives the rule editor form eb_rulemanage3 through RuleManagePlugin3 the way its front end
 * would. Each test starts from a new rule opened on a freshly loaded model, reads the editor's
 * ModelPojo from the page cache, changes it, and posts it as a custom event of the
 * examineformultext control. Saved rules are checked in the host tables eb_bizruleset,
 * eb_bizrulesetacc and eb_rulefunctionsentity, and one rule is reopened by its id to show that its
 * formula loads back. Small static builders assemble FormulaPojo tokens, with text as the base the
 * other builders retype.
 */
package kd.epm.eb.common.rule.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.HostData;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.log.service.LogServiceImpl;
import kd.bos.mvc.form.FormView;
import kd.bos.service.ServiceFactory;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Rule editing: a new rule opens with one empty row (its Metric range on the Money member), the
 * tool tree offers the operators, logic, math and functions, a clicked tool becomes the formula
 * tokens the editor inserts, and the edited rule is saved with its formula and members.
 */
public class RuleEditorTest {

    /**
     * The Account dimension (id 12) has A1, A2 and A3, named Cash, Bank and Bill, all in dataset
     * 60, and Metric (id 14) has Money. Business model 70 owns dataset 60, whose entries list both
     * dimensions, so a rule under business model 70 can use members of both.
     */
    private static final String MODEL = "{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
            + "\"epm_dimension\":[{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"membermodel\":\"epm_accountmembertree\",\"model\":1,\"dseq\":1},"
            + "{\"id\":14,\"number\":\"Metric\",\"name\":\"Metric\",\"membermodel\":\"epm_metricmembertree\",\"model\":1,\"dseq\":2}],"
            + "\"epm_accountmembertree\":[{\"id\":120,\"number\":\"Account\",\"name\":\"Account\",\"model\":1},"
            + "{\"id\":121,\"number\":\"A1\",\"name\":\"Cash\",\"parent\":120,\"dataset\":60,\"model\":1},"
            + "{\"id\":122,\"number\":\"A2\",\"name\":\"Bank\",\"parent\":120,\"dataset\":60,\"model\":1},"
            + "{\"id\":123,\"number\":\"A3\",\"name\":\"Bill\",\"parent\":120,\"dataset\":60,\"model\":1}],"
            + "\"epm_metricmembertree\":[{\"id\":140,\"number\":\"Metric\",\"name\":\"Metric\",\"model\":1},"
            + "{\"id\":141,\"number\":\"Money\",\"name\":\"Money\",\"parent\":140,\"model\":1}],"
            + "\"eb_businessmodel\":[{\"id\":70,\"number\":\"B1\",\"model\":1}],"
            + "\"eb_dataset\":[{\"id\":60,\"number\":\"D1\",\"model\":1,\"businessmodel\":70,\"entryentity\":[{\"datasetdim\":12},{\"datasetdim\":14}]}]}";

    /**
     * The form currently shown; open replaces it, so a reopened rule is read through this same
     * field.
     */
    private FormView page;

    @BeforeEach
    public void openNewRule() {
        // The log service is registered before anything else so the form view has one when it
        // opens.
        ServiceFactory.register(ILogService.class, new LogServiceImpl());
        HostData.reset();
        // Form view state and host tables are cleared so no form, log line or stored rule carries
        // over from an earlier test.
        FormView.reset();
        HostData.loadJsonText(MODEL);
        // Drops any cached model so the next lookup reads the MODEL rows just loaded rather than a
        // model from an earlier test.
        ModelCacheContext.remove();
        open(null);
    }

    /** Opens the editor on a new rule, or on the stored rule pkId. */
    private void open(Long pkId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_rulemanage3");
        FormConfig config = new FormConfig();
        config.setEntityTypeId("eb_rulemanage3");
        // Each control key the plugin uses is mapped to its control type, which is what lets
        // getControl later return a TreeView for tooltree.
        config.getControlTypes().put("tooltree", "TreeView");
        config.getControlTypes().put("accounttree", "TreeView");
        config.getControlTypes().put("dimensionlist", "ComboEdit");
        config.getControlTypes().put("examineformultext", "CustomControl");
        config.getControlTypes().put("searchap", "Search");
        config.getControlTypes().put("tabap", "Tab");
        config.getControlTypes().put("labelap1", "Label");
        parameter.setFormConfig(config);
        // Model 1 and business model 70 are the ids in MODEL; a null pkid opens a new rule, and an
        // id opens the stored one.
        parameter.setCustomParam("MODELID", 1L);
        parameter.setCustomParam("bizModelId", 70L);
        parameter.setCustomParam("pkid", pkId);
        parameter.addCustPlugin(RuleManagePlugin3.class.getName());
        page = FormView.show(parameter, null);
    }

    @Test
    public void toolsBecomeFormulaTokens() {
        // The editor keeps its ModelPojo in the page cache under the class name; this reads the
        // state the plugin built on open.
        ModelPojo modelPojo = CacheUtils.get(page.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
        RuleManageRowPojo row = modelPojo.getRuleManageRowPojoList().get(0);
        // A new rule has one row, and the editor's focus is set to that row's id.
        assertEquals(row.getIdString(), modelPojo.getFocusIdString());
        // The row's scope holds one range, dimension Metric with member Money, rendered as
        // dimension:member.
        assertEquals("Metric:Money", row.getRuleRangePojoList().stream()
                .map(range -> range.getNumberString() + ":" + range.getRuleRangMemberPojoList().get(0).getNumberString())
                .collect(Collectors.joining(",")));

        // findNode with an empty id returns the tool tree's root, whose child ids are the four
        // tool groups.
        TreeNode root = ((TreeView) page.getControl("tooltree")).findNode("");
        assertEquals("[compute, logic, math, all]", keys(root.getChildren()));
        // The fourth group, all, lists the finance group before the IsChild and Count functions.
        assertEquals("[finance, IsChild, Count]", keys(root.getChildren().get(3).getChildren()));

        ((TreeView) page.getControl("tooltree")).treeNodeClick(null, "lessequal");
        // A clicked tool is written to the page cache as formula tokens; lessequal becomes two
        // text tokens, < and =.
        assertEquals("[text <, text =]", tokens());
        ((TreeView) page.getControl("tooltree")).treeNodeClick(null, "round");
        // round becomes a token of type other followed by the bracket and separator texts the user
        // fills in.
        assertEquals("[other ROUND, text (, text ,, text )]", tokens());

        ((TreeView) page.getControl("tooltree")).treeNodeClick(null, "finance");
        // finance is a group, not a function, so the click only records it as the function type in
        // the page cache.
        assertEquals("finance", page.getPageCache().get("functiontype"));
    }

    /** Posts the editor's model with the row's formula A1 = A2 + A3 and the given left member. */
    private void save(FormulaPojo left) {
        // The formula tokens 9001 to 9003 carry members 121 to 123, which are A1, A2 and A3 of
        // MODEL. The left member is passed separately so a caller can make it disagree with the
        // formula.
        save(left, member("9001", "121", "A1"), text("="), member("9002", "122", "A2"), text("+"), member("9003", "123", "A3"));
    }

    /**
     * Sets the left member, replaces row 0's tokens and names the rule. It then sends the
     * serialized model to every plugin as a saveModelPojo event, as the control's front end would;
     * an exception thrown by a plugin reaches the caller.
     */
    private void save(FormulaPojo left, FormulaPojo... formula) {
        ModelPojo modelPojo = CacheUtils.get(page.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
        modelPojo.setLeftFormulaPojo(left);
        modelPojo.getRuleManageRowPojoList().get(0).setFormulaPojoList(Arrays.asList(formula));
        page.getModel().setValue("name", "Cash rule");
        CustomEventArgs save = new CustomEventArgs(page.getControl("examineformultext"), "examineformultext", "saveModelPojo",
                JsonUtils.getJsonString(modelPojo));
        for (IFormPlugin plugin : page.plugins()) {
            plugin.customEvent(save);
        }
    }

    @Test
    public void ruleWhoseLeftMemberIsNotTheGroupsIsRefused() {
        // The formula's left side is A1 but the left member is A2, so the save is refused with the
        // message that the left side differs from the group.
        KDBizException refused = assertThrows(KDBizException.class, () -> save(member("9002", "122", "A2")));
        assertTrue(refused.getMessage().contains("左式与分组不相同"), refused.getMessage());
        // The refusal comes before any write, so the rule table stays empty.
        assertEquals("[]", HostData.dump("eb_bizruleset"));
    }

    @Test
    public void savedRuleHoldsItsFormulaAndMembers() {
        save(member("9001", "121", "A1"));

        JSONObject rule = JSON.parseArray(HostData.dump("eb_bizruleset")).getJSONObject(0);
        // The number joins the dimension, the left member and 1. formulashow concatenates the
        // token values with no spaces.
        assertEquals("Account:A1:1 A1=A2+A3 Cash rule", rule.getString("number") + " " + rule.getString("formulashow") + " " + rule.getString("name"));
        // The use scope saved with the rule holds the row's Metric range, with Money as its
        // member.
        assertEquals("Money", JSON.parseArray(rule.getString("usescope")).getJSONObject(0).getJSONArray("memberList").getJSONObject(0).getString("number"));
        // eb_bizrulesetacc gets one row per member of the formula, with isleft 1 only for A1, the
        // left side. Rows are sorted because their stored order is not asserted.
        JSONArray members = JSON.parseArray(HostData.dump("eb_bizrulesetacc"));
        List<String> memberRows = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            memberRows.add(members.getJSONObject(i).getString("memberid") + ":" + members.getJSONObject(i).getString("isleft"));
        }
        assertEquals("[121:1, 122:0, 123:0]", memberRows.stream().sorted().collect(Collectors.toList()).toString());
    }

    /**
     * A1 = IF(IsChild(Metric, Money), A2, A3) * Count(Account, Account.Children) + RecognitionP(A2
     * fixed to Money): the functions are kept with their parameters and the rule opens again with
     * the same formula and function tokens; Count, a number, inside AND is refused.
     */
    @Test
    public void ruleWithFunctionsOpensAgainWithTheSameFormula() {
        // IsChild takes the Metric dimension and Money (member 141). Count takes the Account
        // dimension and the Account.Children expression on root member 120.
        FormulaPojo isChild = function("function`1", "IsChild", dimension("Metric"), member(null, "141", "Money"));
        FormulaPojo count = function("function`2", "Count", dimension("Account"), member(null, "120", "Account.Children"));
        FormulaPojo account = member("9004", "122", "A2");
        // The account inside RecognitionP gets its own key and a not-main member, Metric fixed to
        // Money; both must come back on reopen.
        account.setKeyString("formult`9004");
        account.getNotMainMemberList().add(JsonUtils.readValue("{\"dimNumber\":\"Metric\",\"numberString\":\"Money\",\"memberIdString\":\"141\"}", FormulaMembPojo.class));
        FormulaPojo recognition = function("function`3", "RecognitionP", account);
        // Here AND wraps IsChild and Count. Count yields a number rather than a comparison, so the
        // save is refused with the message that AND holds a non-binary expression.
        KDBizException refused = assertThrows(KDBizException.class, () -> save(member("9001", "121", "A1"), member("9001", "121", "A1"), text("="),
                logic("IF"), text("("), logic("AND"), text("("), isChild, text(","), count, text(")"), text(","), member("9002", "122", "A2"),
                text(","), member("9003", "123", "A3"), text(")")));
        assertTrue(refused.getMessage().contains("AND内部含有非二元表达式"), refused.getMessage());

        // The accepted formula keeps IsChild inside IF, multiplies by Count and adds RecognitionP.
        save(member("9001", "121", "A1"), member("9001", "121", "A1"), text("="), logic("IF"), text("("), isChild, text(","),
                member("9002", "122", "A2"), text(","), member("9003", "123", "A3"), text(")"), text("*"), count, text("+"), recognition);
        JSONObject rule = JSON.parseArray(HostData.dump("eb_bizruleset")).getJSONObject(0);
        assertEquals("A1=IF(IsChild(Metric,Money),A2,A3)*Count(Account,Account.Children)+RecognitionP(A2)", rule.getString("formulashow"));
        // The parse string refers to a function by its key inside MBR:[...], so the keys given to
        // the builders must be distinct within the rule.
        assertTrue(rule.getString("formulastringforparse").contains("IF(IsChild(MBR:[function`1]),"), rule.getString("formulastringforparse"));
        JSONArray functions = JSON.parseArray(HostData.dump("eb_rulefunctionsentity"));
        // Each saved function gets a row in eb_rulefunctionsentity, and Count's functioninfostr
        // keeps its dimension and member as JSON.
        assertEquals("{\"dimensionList\":\"Account\",\"member\":\"Account.Children\"}", functions.stream().map(JSONObject.class::cast)
                .filter(function -> "Count".equals(function.getString("functiontype"))).findFirst().get().getString("functioninfostr"));

        // Reopens the editor on the stored rule; open replaces page, so the cache read next
        // belongs to the reopened form.
        open(rule.getLong("id"));
        ModelPojo opened = CacheUtils.get(page.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
        List<FormulaPojo> tokens = opened.getRuleManageRowPojoList().get(0).getFormulaPojoList();
        // Reopened function tokens keep their tool key and sub-tokens, but member values now show
        // names: A2 comes back as Bank, and Money reads the same because its number and name
        // match.
        assertEquals("[IsChild IsChild(Metric,Money) [IsChild, (, Metric, ,, Money, )], Count Count(Account,Account.Children) [Count, (, Account, ,, Account.Children, )],"
                + " RecognitionP RecognitionP(Bank) [RecognitionP, (, Bank, )]]",
                tokens.stream().filter(token -> "function".equals(token.getTypeString())).map(token -> token.getToolEnumKeyString() + " " + token.getValueString() + " "
                        + token.getSubFormulaPojoList().stream().map(FormulaPojo::getValueString).collect(Collectors.toList())).collect(Collectors.toList()).toString());
        // the finance function's account keeps its key and the member it is fixed to
        FormulaPojo reopened = tokens.get(tokens.size() - 1).getSubFormulaPojoList().get(2);
        // Index 2 of RecognitionP's sub-tokens [RecognitionP, (, account, )] is the account. Its
        // number stays A2 and its main member 122, even though its shown value is Bank.
        assertEquals("formult`9004 A2 122 [Metric:Money:141]", reopened.getKeyString() + " " + reopened.getNumberString() + " " + reopened.getMainMemberIdString() + " "
                + reopened.getNotMainMemberList().stream().map(fixed -> fixed.getDimNumber() + ":" + fixed.getNumberString() + ":" + fixed.getMemberIdString()).collect(Collectors.toList()));
        // Saving the reopened tokens unchanged yields a formula shown with names (Cash, Bank,
        // Bill), since formulashow is built from token values.
        save(opened.getLeftFormulaPojo(), tokens.toArray(new FormulaPojo[0]));
        assertEquals("Cash=IF(IsChild(Metric,Money),Bank,Bill)*Count(Account,Account.Children)+RecognitionP(Bank)",
                JSON.parseArray(HostData.dump("eb_bizruleset")).getJSONObject(0).getString("formulashow"));
    }

    /** Saved, then a tool inserted into the formula: exit asks before the editor closes. */
    @Test
    public void exitAfterAnEditThatFollowsTheSaveAsksFirst() {
        // Saving first and then clicking a tool makes an edit that comes after the save.
        save(member("9001", "121", "A1"));
        ((TreeView) page.getControl("tooltree")).treeNodeClick(null, "lessequal");
        // The front end is handed the model the editor last pushed, so both the update and the
        // exit carry state the editor itself produced.
        frontEnd("frontCallEndUpdateFormulaOrFunction", pushedModel());
        frontEnd("barexit", pushedModel());
        String log = String.join("\n", FormView.takeLog());
        // Exit must log the unsaved-data prompt and must not log the form closing.
        assertTrue(log.contains("数据未保存，是否退出？") && !log.contains("] close"), log);
    }

    /** The model the editor last sent to the front end, as the front end holds it. */
    private ModelPojo pushedModel() {
        // Takes the form view's log, keeps the last line carrying updateModelPojo, and parses the
        // JSON after "data " (five characters) to read its endToFrontObject. get throws if no such
        // line was logged.
        List<String> log = FormView.takeLog();
        String data = log.stream().filter(line -> line.contains("\"updateModelPojo\"")).reduce((first, last) -> last).get();
        return JsonUtils.readValue(JSON.parseObject(data.substring(data.indexOf("data ") + 5)).getString("endToFrontObject"), ModelPojo.class);
    }

    /**
     * Sends the given model as a custom event of examineformultext to each plugin, as the
     * control's front end does.
     */
    private void frontEnd(String event, ModelPojo modelPojo) {
        CustomEventArgs args = new CustomEventArgs(page.getControl("examineformultext"), "examineformultext", event, JsonUtils.getJsonString(modelPojo));
        for (IFormPlugin plugin : page.plugins()) {
            plugin.customEvent(args);
        }
    }

    /**
     * Builds a function token whose sub-tokens are the name, "(", the arguments with commas
     * between them, and ")". A comma goes before an argument only once the list holds more than
     * the name and bracket. For IsChild with Metric and Money this gives [IsChild, (, Metric, ",",
     * Money, )] and the value IsChild(Metric,Money).
     */
    private static FormulaPojo function(String key, String name, FormulaPojo... arguments) {
        FormulaPojo pojo = text(name);
        pojo.setTypeString("function");
        pojo.setKeyString(key);
        pojo.setToolEnumKeyString(name);
        pojo.setNewFun(true);
        List<FormulaPojo> subs = new ArrayList<>(Arrays.asList(text(name), text("(")));
        for (FormulaPojo argument : arguments) {
            subs.addAll(subs.size() > 2 ? Arrays.asList(text(","), argument) : Arrays.asList(argument));
        }
        subs.add(text(")"));
        pojo.setSubFormulaPojoList(subs);
        pojo.setValueString(subs.stream().map(FormulaPojo::getValueString).collect(Collectors.joining()));
        return pojo;
    }

    /**
     * A dimension argument is a text token typed indivisible, with its number set to the
     * dimension.
     */
    private static FormulaPojo dimension(String number) {
        FormulaPojo pojo = text(number);
        pojo.setTypeString("indivisible");
        pojo.setNumberString(number);
        return pojo;
    }

    /**
     * A logic token such as IF or AND keeps its word as the value.
     */
    private static FormulaPojo logic(String value) {
        FormulaPojo pojo = text(value);
        pojo.setTypeString("logic");
        return pojo;
    }

    /** A dimension picked in the lookup list for a row's scope comes back with its number and name. */
    @Test
    public void aDimensionAddedToARowsScopeKeepsItsNumberAndName() {
        // Gives the model left member A1 and a row formula A1 = A2, then sends the row and the
        // model to every plugin as showDimForRuleRow.
        ModelPojo modelPojo = CacheUtils.get(page.getPageCache(), ModelPojo.class.getName(), ModelPojo.class);
        modelPojo.setLeftFormulaPojo(member("9001", "121", "A1"));
        RuleManageRowPojo row = modelPojo.getRuleManageRowPojoList().get(0);
        row.setFormulaPojoList(Arrays.asList(member("9001", "121", "A1"), text("="), member("9002", "122", "A2")));
        JSONObject args = new JSONObject();
        args.put("ruleManageRowPojo", JSON.parse(JsonUtils.getJsonString(row)));
        args.put("modelPojo", JSON.parse(JsonUtils.getJsonString(modelPojo)));
        for (IFormPlugin plugin : page.plugins()) {
            plugin.customEvent(new CustomEventArgs(page.getControl("examineformultext"), "examineformultext", "showDimForRuleRow", args.toJSONString()));
        }
        // Flushing lets the plugin's pending show take effect, after which the current view is the
        // dimension list.
        FormView.flush();
        kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) FormView.current();
        // Selects pk 12, the Account dimension of MODEL. The log is taken first so that only lines
        // written by returning the selection are checked.
        list.getBillList().userSelectRowsByPk(12L);
        FormView.takeLog();
        list.returnSelection();
        FormView.flush();
        String log = String.join("\n", FormView.takeLog());
        // The chosen dimension is sent back with its id as a string, its name and its number.
        assertTrue(log.contains("{\"idString\":\"12\",\"nameString\":\"Account\",\"numberString\":\"Account\""), log);
    }

    /**
     * id is the token's own id and memberId is its main member. The not-main list starts empty and
     * modifiable so fixed members can be added.
     */
    private static FormulaPojo member(String id, String memberId, String number) {
        FormulaPojo pojo = text(number);
        pojo.setTypeString("member");
        pojo.setIdString(id);
        pojo.setMainMemberIdString(memberId);
        pojo.setNumberString(number);
        pojo.setNotMainMemberList(new ArrayList<>());
        return pojo;
    }

    /**
     * Every token starts as text with its shown value; the other builders then change its type.
     */
    private static FormulaPojo text(String value) {
        FormulaPojo pojo = new FormulaPojo();
        pojo.setTypeString("text");
        pojo.setValueString(value);
        return pojo;
    }

    private static String keys(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList()).toString();
    }

    /**
     * Reads the tokens the last tool click stored in the page cache and renders each one as type
     * and value.
     */
    private String tokens() {
        List<FormulaPojo> formulaPojos = JsonUtils.readValue(page.getPageCache().get("formulaPojoListJsonString"),
                new TypeReference<List<FormulaPojo>>() { });
        return formulaPojos.stream().map(pojo -> pojo.getTypeString() + " " + pojo.getValueString()).collect(Collectors.toList()).toString();
    }
}
