// Stand-in for the host platform (kd.bos): a pair.
package kd.bos.dataentity;

import java.io.Serializable;

/** A pair with public fields item1 and item2. */
public class Tuple<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    public A item1;
    public B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
