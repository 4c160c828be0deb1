// Stand-in for the host platform (kd.bos): the current request (user and org). The host's
// login cannot be had: the ids are plain settable values.
package kd.bos.context;

import java.io.Serializable;

/** The current user and org ids (0 until set). */
public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
