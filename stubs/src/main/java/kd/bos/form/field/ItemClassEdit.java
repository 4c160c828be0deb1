// Stand-in for the host platform (kd.bos): the editor of an item-class field (a basedata field whose entity is chosen by another field).
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
