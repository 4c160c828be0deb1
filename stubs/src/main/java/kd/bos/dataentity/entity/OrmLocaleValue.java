// Stand-in for the host platform (kd.bos): the value of a multilingual field.
package kd.bos.dataentity.entity;

/** What a multilingual (mltext) field of a loaded record holds. */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
