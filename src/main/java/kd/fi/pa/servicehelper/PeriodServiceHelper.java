/*
 * Answers whether periods are open for an analysis model and organization by querying
 * pa_periodstatus for a closed record. The batch check runs the single check over every
 * organization and period pair and stops at the first closed one. The single check skips the query
 * for a null or zero period.
 */
package kd.fi.pa.servicehelper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间状态服务：组织在分析模型下的期间是否打开。
 * <p>
 * 期间状态记在 pa_periodstatus（模型 model、组织 org、期间 period、状态 periodstatus："0" 打开，"1" 关闭）。
 * 规则：某模型、组织、期间有状态为关闭的记录时该期间关闭，否则打开；期间为空或0（日期类模型）不受期间控制。
 */
public class PeriodServiceHelper {

    public static final String ENTITY_PERIOD_STATUS = "pa_periodstatus";
    public static final String CLOSED = "1";

    private PeriodServiceHelper() {
    }

    /**
     * @return 期间打开或模型不受期间控制时为true
     */
    public static boolean checkSingle(Long modelId, Long orgId, Long periodId) {
        if (periodId == null || periodId == 0L) {
            return true;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("org", "=", orgId).and("period", "=", periodId)
                .and("periodstatus", "=", CLOSED);
        return !QueryServiceHelper.exists(ENTITY_PERIOD_STATUS, filter.toArray());
    }

    /**
     * @return 每个组织的每个期间都打开时为true
     */
    public static boolean batchCheckPeriod(Long modelId, Set<Long> orgIds, Set<Long> periodIds) {
        // Null sets count as nothing to check. Empty sets also return true because the loops never
        // run. Two organizations and three periods cost up to six queries.
        if (orgIds == null || periodIds == null) {
            return true;
        }
        for (Long orgId : orgIds) {
            for (Long periodId : periodIds) {
                if (!checkSingle(modelId, orgId, periodId)) {
                    return false;
                }
            }
        }
        return true;
    }
}
