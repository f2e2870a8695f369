/*
 * Tests how template variables resolve to members. Each test loads the M1 model from a JSON
 * resource, adds variable rows to HostData and rebuilds the model cache. It then gathers variable
 * values from one of three sources: a report scheme, a rule variable set or a task list. Those
 * values go to ReportVarUtil.getRealDimByVar, and the test checks the resolved members and the
 * VarException messages. The outer key of a value map is a dimension number, as the hand-built map
 * in the first test shows.
 */
package kd.epm.eb.olap.impl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.epm.eb.common.cache.ModelCacheContext;

/** Template variables of a report scheme resolved to budget periods of model M1 (olap-model.json). */
class ReportVarUtilTest {

	@BeforeEach
	void load() throws IOException {
		// Clears host data left by an earlier test before the model file and the variable rows are
		// loaded, so each test reads only its own rows.
		HostData.reset();
		try (InputStream in = getClass().getResourceAsStream("/kd/epm/eb/olap/olap-model.json")) {
			HostData.loadJsonText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Defines variable @CurY with id 601 and scheme 700, whose entry refers to the variable by
		// that id. The entry's variablejson is itself a JSON string, escaped inside this JSON, and
		// holds the member number M01.
		HostData.loadJsonText("{\"eb_periodvariable\":[{\"id\":601,\"model\":1,\"dimension\":13,\"number\":\"@CurY\",\"name\":\"Current\"}],"
				+ "\"eb_rptscheme\":[{\"id\":700,\"model\":1,\"entryentity3\":[{\"dimension\":13,\"variablenumber\":601,"
				+ "\"variablejson\":\"{\\\"number\\\":\\\"M01\\\"}\"}]}]}");
		// The cache is rebuilt only after every row above is loaded, so it is built from them.
		ModelCacheContext.getOrCreate(1L, true);
	}

	@Test
	void resolvesSchemeVariablesWithOffsets() {
		// Gathers the scheme's variable values; here @CurY carries M01.
		Map<String, Map<String, String>> values = ReportVarUtil.getVarValuesByScheme(1L, 700L);
		assertEquals("M01", ReportVarUtil.getRealDimByVar(1L, "@CurY", "BudgetPeriod", values));
		// An offset after the variable number moves along the members: M01 plus 1 gives M02. The
		// lowercase form in the next assertion resolves the same way, so the variable number is
		// matched without regard to case.
		assertEquals("M02", ReportVarUtil.getRealDimByVar(1L, "@CurY+1", "BudgetPeriod", values));
		assertEquals("M02", ReportVarUtil.getRealDimByVar(1L, "@cury+1", "BudgetPeriod", values));
		// A number that is not a variable comes back unchanged.
		assertEquals("A1", ReportVarUtil.getRealDimByVar(1L, "A1", "Account", values));
		// moved out of the dimension
		VarException out = assertThrows(VarException.class, () -> ReportVarUtil.getRealDimByVar(1L, "@CurY+5", "BudgetPeriod", values));
		// The message carries the variable number.
		assertTrue(out.getMessage().contains("@CurY"));
		// a variable of a dimension the scheme sets nothing for
		Map<String, Map<String, String>> none = new HashMap<>();
		none.put("Entity", Collections.emptyMap());
		// Version has no entry in this map, which only holds an empty Entity entry, so the lookup
		// fails with a VarException naming @CurE.
		VarException unset = assertThrows(VarException.class, () -> ReportVarUtil.getRealDimByVar(1L, "@CurE", "Version", none));
		assertTrue(unset.getMessage().contains("@CurE"));
	}

	@Test
	void resolvesRuleVariablesToTheirValues() {
		// Rule variable set 603 gives @CurY a JSON array value, so resolving a rule variable
		// yields a set of members rather than one member.
		HostData.loadJsonText("{\"eb_rule_varible\":[{\"id\":603,\"model\":1,\"type\":\"1\",\"entryentity\":[{\"dimension\":13,\"variablenumber\":601,"
				+ "\"variablejson\":\"[{\\\"number\\\":\\\"M02\\\"}]\"}]}]}");
		Map<String, Map<String, Set<String>>> values = ReportVarUtil.getVarValuesByRule("3", 1L);
		// This overload takes a message format. %1$s receives the dimension number and %2$s the
		// variable, as the exact message in the following assertion shows.
		assertEquals(Collections.singleton("M02"), ReportVarUtil.getRealDimByVar(1L, "@CurY", "BudgetPeriod", values, "%1$s %2$s"));
		VarException unset = assertThrows(VarException.class, () -> ReportVarUtil.getRealDimByVar(1L, "@Other", "BudgetPeriod", values, "%1$s %2$s"));
		assertEquals("BudgetPeriod @Other", unset.getMessage());
	}

	@Test
	void namesTheTaskInErrorsOfTaskVariables() throws Exception {
		HostData.loadJsonText("{\"eb_tasklist\":[{\"id\":800,\"model\":1,\"entryentity\":[{\"dimension\":13,\"variablenumber\":601,"
				+ "\"variablejson\":\"{\\\"number\\\":\\\"M02\\\"}\"}]}]}");
		// These rows give list 800 the name Pack A and task 810 the name Sub 1. They also link
		// task 810 to template 500, the template passed to getVarValueByTaskList below.
		HostData.runSql("insert into t_eb_tasklist_l (fid, fname) values (800, 'Pack A');"
				+ "insert into t_eb_task (fid, ftasklistid) values (810, 800);"
				+ "insert into t_eb_task_l (fid, fname) values (810, 'Sub 1');"
				+ "insert into t_eb_taskreftemplate (fid, ftasklistid, ftemplateid) values (810, 800, 500)");
		// Reads the variable values that task list 800 sets for template 500; here @CurY carries
		// M02.
		Map<String, Map<String, String>> values = ReportVarUtil.getVarValueByTaskList(1L, 800L, 500L);
		assertEquals("M02", ReportVarUtil.getRealDimByVar(1L, "@CurY", "BudgetPeriod", values));
		VarException e = assertThrows(VarException.class, () -> ReportVarUtil.getRealDimByVar(1L, "@CurV", "Version", values));
		// A task variable's error names both the task list and the task, found through the
		// template link rows.
		assertTrue(e.getMessage().contains("Pack A") && e.getMessage().contains("Sub 1"), e.getMessage());
		// a variable the task sets no value for, in a dimension it sets others for
		VarException unset = assertThrows(VarException.class, () -> ReportVarUtil.getRealDimByVar(1L, "@Other", "BudgetPeriod", values));
		// The error for a variable with no value in a dimension the task does set names the task
		// list and the variable.
		assertTrue(unset.getMessage().contains("Pack A") && unset.getMessage().contains("@Other"), unset.getMessage());
	}
}
