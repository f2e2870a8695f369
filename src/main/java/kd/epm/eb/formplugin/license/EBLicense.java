package kd.epm.eb.formplugin.license;

/**
 * Marks the budgeting plug-ins that fall under the product licence. The plug-ins call none of its
 * members, so it declares none.
 */
public interface EBLicense {
}
