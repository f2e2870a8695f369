// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field;

/** An integer field: a value set holds an Integer. */
public class IntegerEdit extends FieldEdit {
}
