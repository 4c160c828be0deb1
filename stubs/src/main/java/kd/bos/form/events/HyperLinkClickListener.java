// Stand-in for the host platform (kd.bos): the listener of a hyperlink cell click in an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
