// Stand-in for the host platform (kd.bos): the listener called after a pick in a basedata field's F7 list.
package kd.bos.form.field.events;

@FunctionalInterface
public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
