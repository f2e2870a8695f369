// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field;

/** A decimal field: unset, it reads as 0. */
public class DecimalEdit extends FieldEdit {
}
