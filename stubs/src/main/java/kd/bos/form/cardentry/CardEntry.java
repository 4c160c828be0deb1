// Stand-in for the host platform (kd.bos): a card entry control (an entry shown as cards).
package kd.bos.form.cardentry;

import kd.bos.form.control.AbstractGrid;

public class CardEntry extends AbstractGrid {
}
