// Stand-in for the host platform (kd.bos): the event in which a plug-in may replace the form's entity type.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** A plug-in may give a new entity type (for instance with fields added at run time). */
public class GetEntityTypeEventArgs {

    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    /** The type set by a plug-in, or null. */
    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
