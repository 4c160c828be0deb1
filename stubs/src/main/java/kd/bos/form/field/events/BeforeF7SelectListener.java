// Stand-in for the host platform (kd.bos): the listener called before a basedata field's F7 list opens.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
