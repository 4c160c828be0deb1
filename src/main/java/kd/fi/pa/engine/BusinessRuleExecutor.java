/*
 * Executes one business rule against the summaries already loaded in a ModelDataTable. That table
 * is the only state the methods share and receives every detail row written. execute sends a rule
 * to share or derive, and both pick matching summaries through senders. share weighs receivers
 * with fixedReceivers, factorReceivers or subjectReceivers, then splits the amounts. derive builds
 * a mapping function with mappingTable or mappingRelationship and moves the amounts to the mapped
 * dimensions. Every detail is tagged with the id of the summary it came from.
 */
package kd.fi.pa.engine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;

/**
 * 在模型数据表已加载的范围（一个组织的期间或日期范围）内执行一条业务规则（pa_businessrule 的分摊规则 sharerule
 * 或派生规则 derivationrule），返回提示（没有时为空串），不能执行时抛出异常。
 * <p>
 * 发送方：范围内满足发送方分录每一行条件的汇总。条件 combofield：A 属于（维度值在所列值中）、B 不属于、C 为空、D 不为空、
 * E 全部；所列值为 dimensiontext_tag 的 JSON 键（基础资料为 id），没有时为 dimensionid（派生规则为 dimensionvalue）
 * 的逗号分隔值，再没有时为 dimensiontext_tag 按行或逗号分隔的文本（其他类型维度）。
 * <p>
 * 分摊：发送方每个分摊度量（mulbasedatafield，没有时为模型全部度量）全部分给接收方，发送方记负数明细而轧平，
 * 接收方为发送方维度值换上接收方的维度值，按权重分配，末位接收方取余数：
 * <ul>
 * <li>C 固定比例：savesubflexdata 每行一个接收方（subvalue_tag 中 "&lt;维度编码&gt;_j" 为维度值，"sharerate_j" 为比例）；</li>
 * <li>A 按分摊因子：因子 share_factor_entry 每行一个接收方，value_pks_tag 为因子各维度的值（逗号分隔，按因子维度顺序；
 * 按期间的因子首个值为期间，只取本期间的行），权重为 value；</li>
 * <li>B 按科目：范围内满足科目过滤条件（accountfilter_tag）和接收方条件（comboreceive：A 属于、D 不为空、E 全部）的汇总
 * 按接收方维度值分组，权重为各组参考度量 measure 之和；有限定行（savesublimit）时，接收方维度值按接收方顺序以逗号
 * 连接（基础资料为 id），limittype 1 包含只留其中的组合、2 排除去掉其中的组合。</li>
 * </ul>
 * 派生：发送方的全部度量从其汇总移到派生出的汇总（来源记负数、目标记正数），目标维度值：
 * <ul>
 * <li>A 映射表：映射表 mappingmaptype 中各来源字段 mt_m_sourcefield_number 的值等于发送方来源维度值（基础资料为 id）
 * 的第一条记录，目标维度取其目标字段 mt_m_targetfield_number 的值，没有记录时取目标分录的默认值 mt_m_default_text；</li>
 * <li>B 映射关系：映射关系 entryentity 中来源维度值（sourcevalue，按 sourcedim 顺序逗号分隔）相同的行的目标维度值
 * （targetvalue，按 targetdim 顺序），没有时取目标分录的默认值 default_text；</li>
 * <li>C 自定义脚本：不执行，规则执行失败。</li>
 * </ul>
 * 找不到目标值的发送方不派生，计入提示。
 */
public class BusinessRuleExecutor {

    /**
     * Read for summaries, measures, field lookup and value conversion, and written through
     * addDetail. Nothing here resets it, so repeated execute calls add to the same table.
     */
    private final ModelDataTable table;

    public BusinessRuleExecutor(ModelDataTable table) {
        this.table = table;
    }

    /**
     * @param businessRule 业务规则
     * @return 提示，没有时为空串
     */
    public String execute(DynamicObject businessRule) {
        // The share rule is checked first, so a business rule carrying both runs only its share
        // rule. A null businessRule reaches the exception below.
        DynamicObject shareRule = businessRule == null ? null : businessRule.getDynamicObject("sharerule");
        if (shareRule != null) {
            return share(shareRule);
        }
        DynamicObject derivationRule = businessRule == null ? null : businessRule.getDynamicObject("derivationrule");
        if (derivationRule == null) {
            throw new KDBizException(ResManager.loadKDString("业务规则不存在或没有分摊规则、派生规则。", "BusinessRuleExecutor_0", "fi-pa-formplugin"));
        }
        return derive(derivationRule);
    }

    private String share(DynamicObject rule) {
        List<String> measures = new ArrayList<>();
        rule.getDynamicObjectCollection("mulbasedatafield").forEach(row -> measures.add(row.getDynamicObject("fbasedataid").getString("number")));
        // No measures picked on the rule means every model measure is shared.
        if (measures.isEmpty()) {
            measures.addAll(table.getMeasures());
        }
        String shareType = rule.getString("receiverule");
        Map<Map<String, Object>, BigDecimal> receivers;
        if (ShareTypeEnum.SHARE_FIXED.getType().equals(shareType)) {
            receivers = fixedReceivers(rule);
        } else if (ShareTypeEnum.SHARE_FACTOR.getType().equals(shareType)) {
            receivers = factorReceivers(rule.getDynamicObject("sharefactor"));
        } else {
            receivers = subjectReceivers(rule);
        }
        BigDecimal total = receivers.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // Weights are summed once. A zero total, from no receivers or from weights cancelling out
        // such as 60 and -60, stops the rule before any detail is written.
        if (total.signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("分摊规则没有接收方，或接收方比例合计为零。", "BusinessRuleExecutor_1", "fi-pa-formplugin"));
        }
        int count = 0;
        for (Map.Entry<Long, Map<String, Object>> sender : senders(rule, "dimensionid")) {
            Map<String, BigDecimal> amounts = amounts(sender.getValue(), measures);
            // A summary whose chosen measures are all null or zero is skipped and not counted as a
            // sender.
            if (amounts.isEmpty()) {
                continue;
            }
            count++;
            // The sender is cleared first with a negative detail, so sender and receiver details
            // together net to zero per measure.
            table.addDetail(sender.getValue(), negate(amounts), DataStatusEnum.ALLOCATE, sender.getKey());
            Map<String, BigDecimal> rest = new HashMap<>(amounts);
            int i = 0;
            for (Map.Entry<Map<String, Object>, BigDecimal> receiver : receivers.entrySet()) {
                // The last receiver takes what is left instead of its computed share. 100.00 over
                // three equal weights gives 33.33, 33.33 and then 33.34, so rounding never loses
                // or adds a cent.
                boolean last = ++i == receivers.size();
                Map<String, BigDecimal> part = new HashMap<>();
                // Each share is amount × weight ÷ total, rounded half up at the amount's scale but
                // at least 2 decimals. An amount of 10 is therefore split at scale 2.
                amounts.forEach((m, a) -> part.put(m, last ? rest.get(m)
                        : a.multiply(receiver.getValue()).divide(total, Math.max(a.scale(), 2), RoundingMode.HALF_UP)));
                part.forEach((m, a) -> rest.put(m, rest.get(m).subtract(a)));
                // Receiver values overwrite the sender's for the same fields; dimensions a
                // receiver does not name keep the sender's values.
                Map<String, Object> dims = new HashMap<>(sender.getValue());
                dims.putAll(receiver.getKey());
                table.addDetail(dims, part, DataStatusEnum.ALLOCATE, sender.getKey());
            }
        }
        // The tip is returned only when no matching summary had a nonzero amount.
        return count == 0 ? noSenderTip() : "";
    }

    /**
     * Each savesubflexdata row is one receiver. subvalue_tag keys are cut at their last
     * underscore, so "sharerate_1" gives the weight, sharevalue and period columns are ignored,
     * and any other prefix must be a model dimension number. A key with no underscore makes
     * substring throw.
     */
    private Map<Map<String, Object>, BigDecimal> fixedReceivers(DynamicObject rule) {
        Map<Map<String, Object>, BigDecimal> receivers = new LinkedHashMap<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("savesubflexdata")) {
            Map<String, Object> dims = new HashMap<>();
            BigDecimal rate = BigDecimal.ZERO;
            for (Map.Entry<String, Object> cell : JSON.parseObject(row.getString("subvalue_tag")).entrySet()) {
                String column = cell.getKey().substring(0, cell.getKey().lastIndexOf('_'));
                if ("sharerate".equals(column)) {
                    rate = new BigDecimal(cell.getValue().toString());
                } else if (!"sharevalue".equals(column) && !"period".equals(column)) {
                    String field = table.fieldOfNumber(column);
                    if (field == null) {
                        throw notInModel(column);
                    }
                    dims.put(field, table.toValue(field, cell.getValue()));
                }
            }
            // Rows with identical receiver dimensions merge by adding their weights. The
            // LinkedHashMap keeps first-seen order, which decides which receiver is last and gets
            // the remainder.
            receivers.merge(dims, rate, BigDecimal::add);
        }
        return receivers;
    }

    private Map<Map<String, Object>, BigDecimal> factorReceivers(DynamicObject factor) {
        Map<Map<String, Object>, BigDecimal> receivers = new LinkedHashMap<>();
        // A missing factor gives no receivers, which share turns into the zero-total exception.
        if (factor == null) {
            return receivers;
        }
        List<String> fields = new ArrayList<>();
        factor.getDynamicObjectCollection("dimension").forEach(row -> fields.add(field(row.getDynamicObject("fbasedataid"))));
        boolean byPeriod = "0".equals(factor.getString("factortype"));
        for (DynamicObject row : factor.getDynamicObjectCollection("share_factor_entry")) {
            // The -1 limit keeps trailing empty values, so positions stay aligned with the factor
            // dimensions.
            List<String> values = new ArrayList<>(Arrays.asList(row.getString("value_pks_tag").split(",", -1)));
            // When factortype is "0", the leading period id is removed and compared with the
            // table's period, and rows for other periods are skipped. With period 101, "101,5,7"
            // leaves "5" and "7" for the first two dimensions.
            if (byPeriod && !values.remove(0).trim().equals(String.valueOf(table.getPeriodId()))) {
                continue;
            }
            Map<String, Object> dims = new HashMap<>();
            // Only as many dimensions as both lists allow are filled. Missing values leave those
            // dimensions at the sender's values, and extra values are ignored.
            for (int i = 0; i < fields.size() && i < values.size(); i++) {
                dims.put(fields.get(i), table.toValue(fields.get(i), values.get(i).trim()));
            }
            receivers.merge(dims, row.getBigDecimal("value"), BigDecimal::add);
        }
        return receivers;
    }

    /**
     * Every loaded summary is a candidate receiver group. It must pass the account filter when one
     * is given and each receive condition, and its reference measure becomes its weight.
     */
    private Map<Map<String, Object>, BigDecimal> subjectReceivers(DynamicObject rule) {
        Map<Map<String, Object>, BigDecimal> receivers = new LinkedHashMap<>();
        DynamicObject measure = rule.getDynamicObject("measure");
        DynamicObjectCollection conditions = rule.getDynamicObjectCollection("receiveentryentity");
        String filterJson = rule.getString("accountfilter_tag");
        QFilter accountFilter = StringUtils.isBlank(filterJson) ? null : JSON.parseObject(filterJson, FilterCondition.class).toQFilter();
        Set<Long> filtered = accountFilter == null ? null : table.summaryIds(accountFilter);
        Set<String> limitKeys = rule.getDynamicObjectCollection("savesublimit").stream().map(row -> row.getString("subdataidlimit"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        String limitType = rule.getString("limittype");
        for (Map.Entry<Long, Map<String, Object>> summary : table.getSummaries().entrySet()) {
            Map<String, Object> values = summary.getValue();
            Map<String, Object> dims = new HashMap<>();
            List<String> key = new ArrayList<>();
            // Without a reference measure nothing qualifies, so measure.getString below is never
            // reached with a null measure.
            boolean meets = measure != null && (filtered == null || filtered.contains(summary.getKey()));
            for (DynamicObject condition : conditions) {
                String field = field(condition.getDynamicObject("receivedimension"));
                String value = table.text(field, values.get(field));
                String code = condition.getString("comboreceive");
                // Code A needs the value among the listed ones, D needs a non-empty value, and
                // every other code, such as E, lets the summary through.
                meets &= "A".equals(code) ? listed(condition, "receivedimid", "receivedimensiontext_tag").contains(value)
                        : !"D".equals(code) || !value.isEmpty();
                // Receiver dims keep the summary's raw values, while the limit key is built from
                // their text form.
                dims.put(field, values.get(field));
                key.add(value);
            }
            if (!limitKeys.isEmpty() && StringUtils.isNotBlank(limitType)) {
                // Compares membership with whether limittype is "1": type 1 keeps only listed
                // combinations, and any other type drops them. With two receiver dimensions a key
                // looks like "1001,2002".
                meets &= limitKeys.contains(String.join(",", key)) == "1".equals(limitType);
            }
            if (meets) {
                receivers.merge(dims, (BigDecimal) values.get(measure.getString("number")), BigDecimal::add);
            }
        }
        return receivers;
    }

    private String derive(DynamicObject rule) {
        String mode = rule.getString("derivationmode");
        Function<Map<String, Object>, Map<String, Object>> mapping;
        // Only modes A and B build a mapping; C and any other value fail the rule before any
        // detail is written.
        if (DerivationTypeEnum.DERIVATION_MAPPING_TABLE.getType().equals(mode)) {
            mapping = mappingTable(rule);
        } else if (DerivationTypeEnum.DERIVATION_MAPPING_RELATIONSHIP.getType().equals(mode)) {
            mapping = mappingRelationship(rule);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("派生规则“%s”为自定义脚本派生，规则执行不运行脚本。",
                    "BusinessRuleExecutor_2", "fi-pa-formplugin"), rule.getString("name")));
        }
        int count = 0;
        int missed = 0;
        for (Map.Entry<Long, Map<String, Object>> sender : senders(rule, "dimensionvalue")) {
            Map<String, Object> target = mapping.apply(sender.getValue());
            // A null target, from a blank mapped value or a missing default, skips the sender and
            // counts it as missed.
            if (target == null) {
                missed++;
                continue;
            }
            count++;
            Map<String, Object> dims = new HashMap<>(sender.getValue());
            dims.putAll(target);
            Map<String, BigDecimal> amounts = amounts(sender.getValue(), table.getMeasures());
            // Nothing is written when every measure is zero, or when the target resolves to the
            // sender's own key and would only add an offsetting pair. Such senders still count.
            if (!amounts.isEmpty() && !table.key(dims).equals(table.key(sender.getValue()))) {
                table.addDetail(sender.getValue(), negate(amounts), DataStatusEnum.DERIVATION, sender.getKey());
                table.addDetail(dims, amounts, DataStatusEnum.DERIVATION, sender.getKey());
            }
        }
        // The missed-count tip takes priority, so the no-sender tip appears only when no summary
        // matched at all.
        if (missed > 0) {
            return String.format(ResManager.loadKDString("%d条数据没有找到派生的目标维度值，未派生。", "BusinessRuleExecutor_3",
                    "fi-pa-formplugin"), missed);
        }
        return count == 0 ? noSenderTip() : "";
    }

    /**
     * The mapping table is read once, unfiltered, with id and every source and target column. The
     * returned function scans its rows in query order and uses the first row where every trimmed
     * source column equals the sender's text value.
     */
    private Function<Map<String, Object>, Map<String, Object>> mappingTable(DynamicObject rule) {
        DynamicObjectCollection sources = rule.getDynamicObjectCollection("mt_source_entryentity");
        DynamicObjectCollection targets = rule.getDynamicObjectCollection("mt_target_entryentity");
        List<String> fields = new ArrayList<>();
        sources.forEach(row -> fields.add(row.getString("mt_m_sourcefield_number")));
        targets.forEach(row -> fields.add(row.getString("mt_m_targetfield_number")));
        DynamicObjectCollection maps = QueryServiceHelper.query(rule.getString("mappingmaptype"), "id," + String.join(",", fields), null);
        return values -> {
            for (DynamicObject map : maps) {
                if (sources.stream().allMatch(s -> {
                    String field = field(s.getDynamicObject("mt_source"));
                    return table.text(field, values.get(field)).equals(text(map.get(s.getString("mt_m_sourcefield_number"))));
                })) {
                    Map<String, Object> result = new HashMap<>();
                    for (DynamicObject t : targets) {
                        String field = field(t.getDynamicObject("mt_target"));
                        Object value = map.get(t.getString("mt_m_targetfield_number"));
                        // A matching row with a blank target value yields null rather than falling
                        // back to the defaults.
                        if (StringUtils.isBlank(value)) {
                            return null;
                        }
                        result.put(field, table.toValue(field, value));
                    }
                    return result;
                }
            }
            return defaults(targets, "mt_target", "mt_m_default_text");
        };
    }

    /**
     * A missing relationship fails when the mapping is built, before any sender is examined.
     */
    private Function<Map<String, Object>, Map<String, Object>> mappingRelationship(DynamicObject rule) {
        DynamicObject relationship = rule.getDynamicObject("mappingrelationship");
        if (relationship == null) {
            throw new KDBizException(ResManager.loadKDString("派生规则没有映射关系。", "BusinessRuleExecutor_4", "fi-pa-formplugin"));
        }
        List<String> sourceFields = relationship.getDynamicObjectCollection("sourcedim").stream()
                .map(row -> field(row.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        List<String> targetFields = relationship.getDynamicObjectCollection("targetdim").stream()
                .map(row -> field(row.getDynamicObject("fbasedataid"))).collect(Collectors.toList());
        return values -> {
            // Source texts are joined by commas in sourcedim order. sourcevalue is normalised the
            // same way, so " 01 , 02 " matches the key "01,02".
            String key = sourceFields.stream().map(f -> table.text(f, values.get(f))).collect(Collectors.joining(","));
            for (DynamicObject row : relationship.getDynamicObjectCollection("entryentity")) {
                if (key.equals(row.getString("sourcevalue").replaceAll("\\s*,\\s*", ",").trim())) {
                    // Target values are positional over targetdim, and fields without a value keep
                    // the sender's value.
                    String[] targetValues = row.getString("targetvalue").split(",", -1);
                    Map<String, Object> result = new HashMap<>();
                    for (int i = 0; i < targetFields.size() && i < targetValues.length; i++) {
                        result.put(targetFields.get(i), table.toValue(targetFields.get(i), targetValues[i].trim()));
                    }
                    return result;
                }
            }
            return defaults(rule.getDynamicObjectCollection("target_entryentity"), "targetfield", "default_text");
        };
    }

    /** 目标分录的默认值，有目标维度没有默认值时为null */
    private Map<String, Object> defaults(DynamicObjectCollection targets, String dimensionKey, String defaultKey) {
        // Returns null as soon as one target has no default, so a partial default never applies.
        // With no target rows it returns an empty map, which maps a sender onto itself.
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject t : targets) {
            String field = field(t.getDynamicObject(dimensionKey));
            if (StringUtils.isBlank(t.getString(defaultKey))) {
                return null;
            }
            result.put(field, table.toValue(field, t.getString(defaultKey)));
        }
        return result;
    }

    /**
     * All send conditions are ANDed. A row with no senddimension is ignored, an empty list selects
     * every summary, and idKey picks dimensionid for shares and dimensionvalue for derivations.
     */
    private List<Map.Entry<Long, Map<String, Object>>> senders(DynamicObject rule, String idKey) {
        DynamicObjectCollection conditions = rule.getDynamicObjectCollection("sendentryentity");
        List<Map.Entry<Long, Map<String, Object>>> senders = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> summary : table.getSummaries().entrySet()) {
            boolean meets = true;
            for (DynamicObject condition : conditions) {
                if (condition.getDynamicObject("senddimension") == null) {
                    continue;
                }
                String field = field(condition.getDynamicObject("senddimension"));
                String value = table.text(field, summary.getValue().get(field));
                switch (condition.getString("combofield")) {
                    case "A":
                        meets &= listed(condition, idKey, "dimensiontext_tag").contains(value);
                        break;
                    case "B":
                        meets &= !listed(condition, idKey, "dimensiontext_tag").contains(value);
                        break;
                    case "C":
                        meets &= value.isEmpty();
                        break;
                    case "D":
                        meets &= !value.isEmpty();
                        break;
                    default:
                        break;
                }
            }
            if (meets) {
                senders.add(summary);
            }
        }
        return senders;
    }

    /** 条件所列的值 */
    private static Collection<String> listed(DynamicObject condition, String idKey, String tagKey) {
        // A tag starting with "{" is a JSON object whose keys are the values. Otherwise the id
        // column is used when filled, else the tag text, split on commas or line breaks and
        // trimmed, so "a, b\nc" gives a, b, c. With both blank the list holds one empty string, so
        // an A condition then matches only an empty text value.
        String tag = StringUtils.isBlank(condition.getString(tagKey)) ? "" : condition.getString(tagKey).trim();
        if (tag.startsWith("{")) {
            JSONObject map = JSON.parseObject(tag);
            return map.keySet();
        }
        String ids = condition.getString(idKey);
        return Arrays.stream((StringUtils.isBlank(ids) ? tag : ids).split("[,\\n]")).map(String::trim).collect(Collectors.toList());
    }

    private String field(DynamicObject dimension) {
        // Dimensions outside the model fail with their name, or with an empty name when the
        // dimension itself is null.
        String field = table.fieldOf(dimension);
        if (field == null) {
            throw notInModel(dimension == null ? "" : dimension.getString("name"));
        }
        return field;
    }

    private static KDBizException notInModel(String dimension) {
        return new KDBizException(String.format(ResManager.loadKDString("维度“%s”不在分析模型中。", "BusinessRuleExecutor_5",
                "fi-pa-formplugin"), dimension));
    }

    /** 不为零的度量金额 */
    private static Map<String, BigDecimal> amounts(Map<String, Object> values, List<String> measures) {
        // Null and zero amounts are left out. Values are cast to BigDecimal, so measure columns
        // must hold BigDecimal.
        Map<String, BigDecimal> amounts = new HashMap<>();
        measures.stream().filter(m -> values.get(m) != null && ((BigDecimal) values.get(m)).signum() != 0)
                .forEach(m -> amounts.put(m, (BigDecimal) values.get(m)));
        return amounts;
    }

    private static Map<String, BigDecimal> negate(Map<String, BigDecimal> amounts) {
        Map<String, BigDecimal> negated = new HashMap<>();
        amounts.forEach((m, a) -> negated.put(m, a.negate()));
        return negated;
    }

    private static String text(Object value) {
        // Used on mapping table cells so they compare as trimmed text; null becomes an empty
        // string.
        return value == null ? "" : value.toString().trim();
    }

    private static String noSenderTip() {
        return ResManager.loadKDString("没有满足发送方条件的数据。", "BusinessRuleExecutor_6", "fi-pa-formplugin");
    }
}
