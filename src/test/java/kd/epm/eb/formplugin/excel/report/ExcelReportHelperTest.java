/*
 * Calls ExcelReportHelper.getRptScheme directly on loaded scheme and assignment rows, then checks
 * the scheme numbers returned for model 1.
 */
package kd.epm.eb.formplugin.excel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.HostData;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;

import org.junit.jupiter.api.Test;

/**
 * The report schemes the Excel add-in lists for a model: only those assigned in it.
 */
public class ExcelReportHelperTest {

    @Test
    public void onlyAssignedSchemesOfTheModelAreListed() {
        HostData.reset();
        HostData.loadJsonText("{\"eb_schemeassign\":[{\"id\":1,\"model\":1,\"scheme\":31},{\"id\":2,\"model\":2,\"scheme\":33}],"
                + "\"eb_rptscheme\":[{\"id\":31,\"model\":1,\"number\":\"S31\",\"name\":\"Annual\"},"
                + "{\"id\":32,\"model\":1,\"number\":\"S32\",\"name\":\"Spare\"},{\"id\":33,\"model\":2,\"number\":\"S33\",\"name\":\"Other\"}]}");
        // S31 is assigned to model 1, S32 belongs to model 1 but is not assigned, and S33 is
        // assigned to model 2, so only S31 is listed.
        assertEquals(Arrays.asList("S31"), new ExcelReportHelper().getRptScheme(Map.of("modelid", 1L)).stream()
                .map(ExcelRptSchemeEntity::getNumber).collect(Collectors.toList()));
    }
}
