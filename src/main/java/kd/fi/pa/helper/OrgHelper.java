package kd.fi.pa.helper;

import java.util.Set;

/**
 * 组织权限帮助类
 */
public class OrgHelper {

    private OrgHelper() {
    }

    /**
     * 当前用户在该实体（应用）上有权限的组织id，没有时返回空集合，不返回null
     * @param entityNumber 权限实体编号，如 pa_businessexecute
     * @return 组织id集合
     */
    public static Set<Long> getPermOrgSet(String entityNumber) {
        throw new UnsupportedOperationException();
    }
}
