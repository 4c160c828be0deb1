/*
 * Supplies the organisation ids available to the current user from bos_org.
 */
package kd.fi.pa.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织权限帮助类
 */
public class OrgHelper {

    private OrgHelper() {
    }

    /**
     * 当前用户在该实体（应用）上有权限的组织id，没有时返回空集合，不返回null。
     * 本模块不另设组织权限：当前用户可使用全部未禁用（enable 不为 0）的组织（bos_org）。
     * @param entityNumber 权限实体编号，如 pa_businessexecute
     * @return 组织id集合
     */
    public static Set<Long> getPermOrgSet(String entityNumber) {
        Set<Long> orgIds = new LinkedHashSet<>();
        // Rows whose enable equals "0" are excluded; the LinkedHashSet keeps query order and drops
        // repeated ids, and an empty query gives an empty set.
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter("enable", "!=", "0").toArray())) {
            orgIds.add(row.getLong("id"));
        }
        return orgIds;
    }
}
