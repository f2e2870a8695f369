/*
 * Builds the data of model 9001 with ten dimensions, an output integration scheme 77 over data set
 * 60, its start scheme (data copy 400 reached through trigger 300) and a default query choosing
 * Entity, then drives the filter page through HostRunner. The flag given to model becomes the
 * scheme's status, which decides whether the sync button refuses or runs the start scheme. The
 * runs are then checked against the filter page's output and the stored execution rows.
 */
package kd.epm.eb.formplugin.dataintegration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/**
 * The filter panel of a data-integration scheme: a member field for each preset dimension and each custom one of the dataset;
 * a disabled scheme does not sync; an enabled one runs its start scheme with the members of its default query.
 */
class DataIntegrationFilterEditTest {

    /**
     * Each pair is a dimension number and its member form, in dseq order; the first nine are
     * marked system dimensions and Project, the tenth, is custom.
     */
    private static final String[][] DIMS = {{"Entity", "epm_entitymembertree"}, {"BudgetPeriod", "epm_bperiodmembertree"},
        {"Account", "epm_accountmembertree"}, {"Version", "epm_versionmembertree"}, {"Currency", "epm_currencymembertree"},
        {"DataType", "epm_datatypemembertree"}, {"ChangeType", "epm_changetypemembertree"}, {"AuditTrail", "epm_audittrialmembertree"},
        {"Metric", "epm_metricmembertree"}, {"Project", "epm_userdefinedmembertree"}};

    /**
     * For index i the dimension gets id 11+i, its single root member id 100+10i and dseq i+1:
     * Project, at i = 9, gets dimension 20, member 190, dseq 10 and issysdimension false.
     */
    private static String model(boolean enabled) {
        StringBuilder dims = new StringBuilder();
        StringBuilder members = new StringBuilder();
        StringBuilder datasetDims = new StringBuilder();
        for (int i = 0; i < DIMS.length; i++) {
            // The separator puts a comma between items but none before the first.
            String sep = i == 0 ? "" : ", ";
            dims.append(sep).append("{\"id\": ").append(11 + i).append(", \"number\": \"").append(DIMS[i][0]).append("\", \"name\": \"")
                    .append(DIMS[i][0]).append("\", \"membermodel\": \"").append(DIMS[i][1]).append("\", \"model\": 9001, \"dseq\": ").append(i + 1)
                    .append(", \"issysdimension\": ").append(i < 9).append("}");
            // Each member list starts with ", " because it follows the closing bracket of the
            // dimension array as a further top-level key.
            members.append(", \"").append(DIMS[i][1]).append("\": [{\"id\": ").append(100 + 10 * i).append(", \"number\": \"")
                    .append(DIMS[i][0]).append("\", \"name\": \"").append(DIMS[i][0]).append("\", \"model\": 9001, \"dimension\": ").append(11 + i).append("}]");
            datasetDims.append(sep).append("{\"datasetdim\": ").append(11 + i).append("}");
        }
        // The query JSON is a string inside the JSON, hence its escaped quotes; it picks member
        // Entity for dimension Entity.
        return "{\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\"}],"
                + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}], \"epm_dimension\": [" + dims + "]" + members
                + ", \"eb_businessmodel\": [{\"id\": 70, \"number\": \"B1\", \"model\": 9001}],"
                + " \"eb_dataset\": [{\"id\": 60, \"number\": \"D1\", \"model\": 9001, \"businessmodel\": 70, \"entryentity\": [" + datasetDims + "]}],"
                + " \"eb_integration\": [{\"id\": 77, \"number\": \"INT1\", \"name\": \"Out\", \"modelid\": 9001, \"type\": \"output\", \"status\": " + enabled
                + ", \"datasetid\": 60, \"triggerid\": 300}], \"isc_data_copy\": [{\"id\": 400, \"number\": \"DC1\"}],"
                + " \"isc_data_copy_trigger\": [{\"id\": 300, \"number\": \"TR1\", \"data_copy\": 400}],"
                + " \"eb_integration_query\": [{\"id\": 500, \"integrationid\": 77, \"defaultshowstatus\": true, \"queryjson\":"
                + " \"[{\\\"dimNumber\\\": \\\"Entity\\\", \\\"dataIntegrationMemberPojoList\\\": [{\\\"memberNumberString\\\": \\\"Entity\\\", \\\"scopeString\\\": \\\"10\\\"}]}]\"}]}";
    }

    @Test
    void buildsAFieldForEachDimensionAndRefusesADisabledScheme() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        for (String step : new String[] {"user 1", "data " + model(false), "open eb_integrationfilter {\"id\": 77, \"model\": 9001}", "item toolbarap bar_sync"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // Only the output from the open step on is checked for the built fields.
        String open = out.substring(out.indexOf("> open"));
        // The field keys are the lower-cased dimension numbers, in the order of DIMS.
        assertTrue(open.contains("custom controls [entity, budgetperiod, account, version, currency, datatype, changetype, audittrail, metric, project]"), open);
        // an output scheme needs its preset dimensions filled
        assertTrue(open.contains("entity: must input true") && open.contains("metric: must input true") && !open.contains("project: must input true"), open);
        // With status false the sync click is refused with this tip.
        assertTrue(out.contains("请先启用方案。"), out);
    }

    @Test
    void runsTheStartSchemeWithTheMembersOfTheDefaultQuery() {
        String out = HostRunner.run(Paths.get("."), "user 1", "data " + model(true), "open eb_integrationfilter {\"id\": 77, \"model\": 9001}",
                "item toolbarap bar_sync", "dump isc_data_copy_execution");
        // The filter page closes and returns syncSuccess once the start scheme has run.
        assertTrue(out.contains("closed, returns syncSuccess"), out);
        // the run is recorded with the chosen member as the filter variable
        assertTrue(out.replace("\\", "").contains("{\"trigger\":300,\"variables\":\"{\"var_Entity\":\"[\"Entity\"]\"}\""), out);
    }

    @Test
    void keepsTheChosenMembersWhenTheMemberPickerIsClosedWithoutAChoice() {
        // The member picker is opened for entity and closed without a choice, yet the default
        // query's member Entity still goes out as var_Entity.
        String out = HostRunner.run(Paths.get("."), "user 1", "data " + model(true), "open eb_integrationfilter {\"id\": 77, \"model\": 9001}",
                "f7 entity", "close", "item toolbarap bar_sync", "dump isc_data_copy_execution");
        assertTrue(out.replace("\\", "").contains("{\"trigger\":300,\"variables\":\"{\"var_Entity\":\"[\"Entity\"]\"}\""), out);
    }
}
