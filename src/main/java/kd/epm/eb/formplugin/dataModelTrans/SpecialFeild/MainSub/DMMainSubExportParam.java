package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

/**
 * Export parameters for a subordinate model; an export of a whole model leaves them empty.
 */
public class DMMainSubExportParam {
}
