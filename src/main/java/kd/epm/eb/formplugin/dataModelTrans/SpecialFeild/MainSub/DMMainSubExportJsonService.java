package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportJsonService;

/**
 * The export of a subordinate model: the model export, run for the subordinate model's records.
 */
public class DMMainSubExportJsonService extends DataModelExportJsonService {
}
