package kd.epm.eb.formplugin.dataModelTrans.Entity;

/**
 * Parameters of the model an export is made for; the export parameters carry it for their caller.
 */
public class ModelParam {
}
