// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field;

/** A check box field: unset, it reads as false. */
public class CheckBoxEdit extends FieldEdit {
}
