// Stand-in for the host platform (kd.bos): the current request (user and org). The host's
// login cannot be had: the scheduled tasks get one plain context.
package kd.bos.context;

import java.io.Serializable;

/** The context of the current request. */
public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final RequestContext current = new RequestContext();

    public static RequestContext get() {
        return current;
    }
}
