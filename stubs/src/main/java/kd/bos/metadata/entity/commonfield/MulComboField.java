// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
