// Stand-in for the host platform (kd.bos): base data control units. The host's org structure
// cannot be had: every org is its own control unit.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;

/** Control units of orgs: each org stands for itself. */
public class BaseDataCommonService {
    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entity, List<Long> orgIds) {
        return new ArrayList<>(orgIds);
    }
}
