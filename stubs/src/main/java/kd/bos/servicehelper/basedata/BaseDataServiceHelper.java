// Stand-in for the host platform (kd.bos): base data control by organization. The host's
// control strategies cannot be had; a plain rule stands in for them.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;

/**
 * The records an org may use: those created by it ("createorg" = org, or "useorg" = org when
 * the entity has that instead) or by no org. An entity without such a field passes all records.
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        MainEntityType t = Metadata.get(entity);
        String field = t.getProperty("createorg") != null ? "createorg" : t.getProperty("useorg") != null ? "useorg" : null;
        if (field == null) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter(field, "=", orgId).or(field, "is null", null);
    }
}
