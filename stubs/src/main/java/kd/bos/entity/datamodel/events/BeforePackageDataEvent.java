// Stand-in for the host platform (kd.bos): the event before a list page is sent to the client.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Handlers may change the rows of the page. */
public class BeforePackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
