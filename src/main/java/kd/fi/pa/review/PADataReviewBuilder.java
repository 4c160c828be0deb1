/*
 * Builds the data-tracing graph for one analysis-model summary. init creates the starting node
 * plus one step toward the sources, leftTrace and rightTrace expand a node sent back by the
 * client, and buildShareDetailsBy redraws the details under a share summary. Each call fills a
 * fresh TraceModel and returns only that step's nodes and edges. Because node ids are derived from
 * data, steps merge and edges may point at nodes added earlier. A node's kind follows from the
 * data: getOutputs decides whether a summary state was taken by a rule run, and detail status
 * decides share, derivation or plain detail.
 */
package kd.fi.pa.review;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.review.model.MoreNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.NodeEdge;
import kd.fi.pa.review.model.TraceModel;

/**
 * 数据追溯图的构造，每个方法返回 {"nodes":[...],"edges":[...]} 的 JSON 字符串
 * <p>
 * 汇总节点是汇总在某一时间戳时的状态，明细节点是一条明细；边的方向与数据流向一致。节点 id 由数据得出
 * （业务类型_数据id_时间戳），同一数据在多次展开中 id 相同。汇总在时间戳 T 之后的下一步若被规则执行取走
 * （有明细以它为来源汇总），它就是该次执行的分摊汇总或派生汇总。源端、目标端占位节点的 id 为
 * source_/target_ 加所属节点 id；“更多”节点的 id 为该次分摊分出的最小明细 id。
 */
public class PADataReviewBuilder {

    /** 展开分摊汇总时最多展示的分摊明细数 */
    private static final int MAX_SHOWN_DETAILS = 10;

    private PADataReviewBuilder() {
    }

    /**
     * @return 以该汇总为起点的图，nodes[0] 为该汇总最新状态的节点，并向源端展开一步
     */
    public static String init(Long modelId, Long summaryId, String measureNumber) {
        // Details come newest first, so get(0) is the latest state. A summary with no details, or
        // none that are non-zero for the measure, starts at stamp 0.
        List<DynamicObject> details = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber);
        long stamp = details.isEmpty() ? 0L : details.get(0).getLong("datestamp");
        Node root = summaryNode(modelId, measureNumber, summaryId, stamp);
        TraceModel traceModel = new TraceModel();
        traceModel.addNode(root);
        // Only the source side is expanded here; the target side gets just a handle, and only if
        // the state has somewhere to go.
        addLeft(traceModel, root);
        addTargetHandle(traceModel, root);
        return traceModel.toData();
    }

    /**
     * 汇总：该时间戳的明细和上一步的汇总；规则明细：产生它的分摊或派生汇总；无规则明细没有来源
     * @return 节点向源端展开的新节点和边
     */
    public static String leftTrace(Node node) {
        TraceModel traceModel = new TraceModel();
        addLeft(traceModel, node);
        return traceModel.toData();
    }

    /**
     * 汇总：下一步的汇总，以及取走它的规则执行分出的明细；明细：它所属汇总在其时间戳时的状态
     * @return 节点向目标端展开的新节点和边
     */
    public static String rightTrace(Node node) {
        TraceModel traceModel = new TraceModel();
        // Node fields are strings, so the ids and the stamp are parsed back to numbers.
        Long modelId = Long.parseLong(node.getModelId());
        String measureNumber = node.getData().getMeasureNumber();
        long dataId = Long.parseLong(node.getDataId());
        long stamp = Long.parseLong(node.getDetailDatestamp());
        if (isSummary(node)) {
            List<DynamicObject> details = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, dataId, measureNumber);
            // next equals stamp when no later detail exists, and then no next-state node is added;
            // for example, stamps 2, 5, 9 with stamp 5 give next 9.
            long next = nextStamp(details, stamp);
            if (next > stamp) {
                addTarget(traceModel, node, summaryNode(modelId, measureNumber, dataId, next));
            }
            // These are the details the run took from this state; the list is empty unless this
            // state is the one a run consumed.
            List<DynamicObject> outputs = getOutputs(modelId, measureNumber, dataId, stamp);
            if (!outputs.isEmpty() && getBusinessType(node) == DataReviewBusinessTypeEnum.SHARE_SUMMARY) {
                // Sorted largest measure first, so the ten shown are the biggest allocations.
                // Because -1 is passed, the first of them becomes the trunk detail in
                // addShareDetails.
                outputs.sort(Comparator.comparing((DynamicObject detail) -> detail.getBigDecimal(measureNumber)).reversed());
                addShareDetails(traceModel, node, outputs, outputs.stream().limit(MAX_SHOWN_DETAILS)
                        .map(detail -> detail.getLong("id")).collect(Collectors.toList()), measureNumber, -1L);
            } else {
                // Other outputs, such as a derivation run's, are all shown without a limit, each
                // with its own target handle.
                outputs.forEach(output -> addTarget(traceModel, node, detailNode(modelId, measureNumber, output)));
            }
        } else {
            DynamicObject detail = DataReviewHelper.getDetailById(modelId, dataId, measureNumber);
            // A detail flows into its own summary at the detail's stamp, which is the summary
            // state that first includes it.
            addTarget(traceModel, node, summaryNode(modelId, measureNumber, detail.getLong("summaryid"), stamp));
        }
        return traceModel.toData();
    }

    /**
     * 重建分摊汇总节点下的明细节点和“更多”节点
     * @param parentNodeId 分摊汇总节点 id
     * @param detailIds 选中的明细 id
     * @param trunkDetailId 追溯路径上的明细 id，没有时为 -1；它重新连到所属汇总的节点，其余明细带目标端占位节点
     */
    public static String buildShareDetailsBy(String parentNodeId, Long modelId, List<Long> detailIds,
                                             String measureNumber, Long trunkDetailId) {
        TraceModel traceModel = new TraceModel();
        // Nothing to rebuild; this return also guards the get(0) below.
        if (detailIds.isEmpty()) {
            return traceModel.toData();
        }
        // The first detail is taken to identify the source summary and the execution log for all
        // given ids.
        DynamicObject first = DataReviewHelper.getDetailById(modelId, detailIds.get(0), measureNumber);
        long sourceSummaryId = first.getLong("sourcesummaryid");
        Node parent = shareSummaryNode(modelId, measureNumber, first);
        // The rebuilt parent keeps the client's node id, so new edges attach to the node already
        // drawn whatever stamp shareSummaryNode computes.
        parent.setId(parentNodeId);
        // Only the allocate-status details of that run count toward the "more" node.
        List<DynamicObject> outputs = DataReviewHelper.getDetailsByExecLogId(modelId, sourceSummaryId,
                first.getLong("subexeclogid"), measureNumber, DataStatusEnum.ALLOCATE);
        addShareDetails(traceModel, parent, outputs, detailIds, measureNumber, trunkDetailId);
        return traceModel.toData();
    }

    /**
     * 分摊汇总下的明细节点：选中的明细和边；追溯路径上的明细连到所属汇总，其余带目标端占位节点；
     * 还有未展示的明细时加“更多”节点
     */
    private static void addShareDetails(TraceModel traceModel, Node parent, List<DynamicObject> outputs, List<Long> shownIds,
                                        String measureNumber, Long trunkDetailId) {
        Long modelId = Long.parseLong(parent.getModelId());
        // shown collects the drawn detail nodes, which are passed to the more node as its
        // brothers.
        List<Node> shown = new ArrayList<>(shownIds.size());
        for (Long detailId : shownIds) {
            DynamicObject detail = DataReviewHelper.getDetailById(modelId, detailId, measureNumber);
            Node detailNode = detailNode(modelId, measureNumber, detail);
            shown.add(detailNode);
            traceModel.addNode(detailNode);
            traceModel.addEdge(new NodeEdge(parent.getId(), detailNode.getId()));
            // trunkDetailId -1 marks no trunk, so then every shown detail gets a target handle.
            if (detailId.equals(trunkDetailId)) {
                Node summaryNode = summaryNode(modelId, measureNumber, detail.getLong("summaryid"), detail.getLong("datestamp"));
                // Reconnects the trunk detail to its summary node on the trace path; only the edge
                // is added, not the node again.
                traceModel.addEdge(new NodeEdge(detailNode.getId(), summaryNode.getId()));
            } else {
                addTargetHandle(traceModel, detailNode);
            }
        }
        // Without a trunk, the first shown id becomes the trunk. shownIds is non-empty on both
        // call paths: rightTrace passes at least one output, and buildShareDetailsBy returns early
        // on an empty list.
        parent.getData().setTrunkDetailDataId(String.valueOf(trunkDetailId >= 0 ? trunkDetailId : shownIds.get(0)));
        // Compares counts only; for example, 25 outputs with 10 shown adds a more node.
        if (outputs.size() > shown.size()) {
            addMoreNode(traceModel, parent, outputs, shown);
        }
    }

    private static void addMoreNode(TraceModel traceModel, Node parent, List<DynamicObject> outputs, List<Node> brothers) {
        MoreNode moreNode = new MoreNode();
        // outputs is longer than the shown list and so non-empty, which keeps getAsLong from
        // failing. The smallest id gives the same more-node id each time the same run is drawn.
        moreNode.setId(String.valueOf(outputs.stream().mapToLong(detail -> detail.getLong("id")).min().getAsLong()));
        moreNode.setModelId(parent.getModelId());
        // The more node carries its parent and the siblings already shown.
        moreNode.setRelative(parent);
        moreNode.setBrothers(brothers);
        traceModel.addNode(moreNode);
        traceModel.addEdge(new NodeEdge(parent.getId(), moreNode.getId()));
    }

    /**
     * Adds source nodes. For a summary state these are the details booked at its exact stamp plus
     * its previous state; for a rule detail, the source summary as it was before the run.
     */
    private static void addLeft(TraceModel traceModel, Node node) {
        Long modelId = Long.parseLong(node.getModelId());
        String measureNumber = node.getData().getMeasureNumber();
        long dataId = Long.parseLong(node.getDataId());
        long stamp = Long.parseLong(node.getDetailDatestamp());
        if (isSummary(node)) {
            List<DynamicObject> details = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, dataId, measureNumber);
            for (DynamicObject detail : DataReviewHelper.getDetailsByDatestamp(details, stamp)) {
                addSource(traceModel, detailNode(modelId, measureNumber, detail), node);
            }
            List<DynamicObject> lastStep = DataReviewHelper.getDetailsOfLastStepSummary(details, stamp);
            if (!lastStep.isEmpty()) {
                // Details are newest first, so get(0) of the earlier ones holds the previous
                // state's stamp.
                addSource(traceModel, summaryNode(modelId, measureNumber, dataId, lastStep.get(0).getLong("datestamp")), node);
            }
            return;
        }
        // A plain detail has no rule behind it and so no source.
        if (getBusinessType(node) == DataReviewBusinessTypeEnum.DETAIL) {
            return;
        }
        DynamicObject detail = DataReviewHelper.getDetailById(modelId, dataId, measureNumber);
        Node sourceNode = shareSummaryNode(modelId, measureNumber, detail);
        addSource(traceModel, sourceNode, node);
        // Only share runs get sibling handling; a derivation source stays a single edge.
        if (getBusinessType(sourceNode) == DataReviewBusinessTypeEnum.SHARE_SUMMARY) {
            List<DynamicObject> outputs = DataReviewHelper.getDetailsByExecLogId(modelId, detail.getLong("sourcesummaryid"),
                    detail.getLong("subexeclogid"), measureNumber, DataStatusEnum.ALLOCATE);
            List<Node> brothers = new ArrayList<>(1);
            // The default trunk is the run's first output in newest-first order; with no outputs
            // it is this node.
            String trunkId = outputs.isEmpty() ? node.getDataId() : outputs.get(0).getString("id");
            // If this node is one of the run's outputs, it is already drawn, so it counts as the
            // only shown sibling and becomes the trunk.
            if (outputs.stream().anyMatch(output -> output.getLong("id") == dataId)) {
                brothers.add(node);
                trunkId = node.getDataId();
            }
            sourceNode.getData().setTrunkDetailDataId(trunkId);
            // For example, 6 outputs including this node give 1 brother, so a more node is added
            // for the other 5.
            if (outputs.size() > brothers.size()) {
                addMoreNode(traceModel, sourceNode, outputs, brothers);
            }
        }
    }

    /**
     * @return 规则明细的来源汇总在该次执行前的状态节点，带该次执行的日志 id
     */
    private static Node shareSummaryNode(Long modelId, String measureNumber, DynamicObject detail) {
        // Finds the state the run took: the newest source-summary detail before the run's stamp.
        // For example, stamps 8, 5, 2 with a run at 8 give stamp 5; with nothing earlier the stamp
        // is 0.
        long sourceSummaryId = detail.getLong("sourcesummaryid");
        long runStamp = detail.getLong("datestamp");
        List<DynamicObject> before = DataReviewHelper.getDetailsOfLastStepSummary(
                DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, sourceSummaryId, measureNumber), runStamp);
        long stamp = before.isEmpty() ? 0L : before.get(0).getLong("datestamp");
        // Any status other than allocate is treated as a derivation run.
        DataReviewBusinessTypeEnum type = getDataStatus(detail) == DataStatusEnum.ALLOCATE
                ? DataReviewBusinessTypeEnum.SHARE_SUMMARY : DataReviewBusinessTypeEnum.DERIVATION_SUMMARY;
        Node node = newNode(modelId, measureNumber, type, sourceSummaryId, stamp);
        node.getData().setSubExecLogId(detail.getString("subexeclogid"));
        return node;
    }

    /**
     * @return 汇总在该时间戳时的节点：下一步被规则执行取走时为分摊或派生汇总
     */
    private static Node summaryNode(Long modelId, String measureNumber, long summaryId, long stamp) {
        // For example, a state at stamp 5 whose next run took outputs at 8 becomes a share or
        // derivation summary; with no run it stays a plain summary.
        List<DynamicObject> outputs = getOutputs(modelId, measureNumber, summaryId, stamp);
        if (outputs.isEmpty()) {
            return newNode(modelId, measureNumber, DataReviewBusinessTypeEnum.SUMMARY, summaryId, stamp);
        }
        // The first output's status decides between share and derivation, and its log id is
        // carried on the node.
        Node node = shareSummaryNode(modelId, measureNumber, outputs.get(0));
        if (getBusinessType(node) == DataReviewBusinessTypeEnum.SHARE_SUMMARY) {
            outputs.sort(Comparator.comparing((DynamicObject detail) -> detail.getBigDecimal(measureNumber)).reversed());
            // The trunk is the largest allocation, the same detail rightTrace would show first.
            node.getData().setTrunkDetailDataId(outputs.get(0).getString("id"));
        }
        return node;
    }

    /**
     * @return 取走汇总该时间戳状态的那次规则执行从它分出的明细：时间戳为该汇总下一步的时间戳
     */
    private static List<DynamicObject> getOutputs(Long modelId, String measureNumber, long summaryId, long stamp) {
        List<DynamicObject> outputs = DataReviewHelper.getDetailsFromSummary(modelId, summaryId, measureNumber);
        long next = nextStamp(DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber), stamp);
        long runStamp = nextStamp(outputs, stamp);
        // runStamp is the first run after this state. If the summary has its own later detail
        // before that run, the run took a later state. For example, stamp 3 with summary details
        // at 5 and outputs at 8 gives next 5 < 8, so the list is empty. With outputs at 5, next is
        // 5, which is not less than runStamp, so the stamp-5 outputs are returned.
        if (runStamp == stamp || next > stamp && next < runStamp) {
            return new ArrayList<>(0);
        }
        return outputs.stream().filter(detail -> detail.getLong("datestamp") == runStamp).collect(Collectors.toList());
    }

    /**
     * @return 明细中大于 stamp 的最小时间戳，没有时为 stamp
     */
    private static long nextStamp(List<DynamicObject> details, long stamp) {
        // orElse(stamp) lets callers test "no later stamp" by equality; for example, stamps 9, 5,
        // 2 with stamp 5 give 9, and with stamp 9 also give 9.
        return details.stream().mapToLong(detail -> detail.getLong("datestamp")).filter(s -> s > stamp).min().orElse(stamp);
    }

    private static Node detailNode(Long modelId, String measureNumber, DynamicObject detail) {
        DataStatusEnum status = getDataStatus(detail);
        // Allocate maps to share detail, derivation to derivation detail, and any other status to
        // a plain detail with no source.
        DataReviewBusinessTypeEnum type = status == DataStatusEnum.ALLOCATE ? DataReviewBusinessTypeEnum.SHARE_DETAIL
                : status == DataStatusEnum.DERIVATION ? DataReviewBusinessTypeEnum.DERIVATION_DETAIL : DataReviewBusinessTypeEnum.DETAIL;
        return newNode(modelId, measureNumber, type, detail.getLong("id"), detail.getLong("datestamp"));
    }

    private static Node newNode(Long modelId, String measureNumber, DataReviewBusinessTypeEnum type, long dataId, long stamp) {
        Node node = new Node();
        // Type code, data id and stamp are joined by underscores, so the same data state gets the
        // same id in every call and the client can merge nodes.
        node.setId(type.getCode() + "_" + dataId + "_" + stamp);
        node.setModelId(String.valueOf(modelId));
        node.setDataId(String.valueOf(dataId));
        node.setDetailDatestamp(String.valueOf(stamp));
        Node.NodeData data = new Node.NodeData();
        data.setTypeValue(type.getCode());
        data.setMeasureNumber(measureNumber);
        node.setData(data);
        return node;
    }

    /**
     * 加来源节点 node 及从它到 target 的边；node 不是无规则明细时带源端占位节点
     * （展开所得的汇总节点都处在其某条明细的时间戳上，所以都有明细）
     */
    private static void addSource(TraceModel traceModel, Node node, Node target) {
        traceModel.addNode(node);
        traceModel.addEdge(new NodeEdge(node.getId(), target.getId()));
        // Plain details get no source handle because addLeft returns nothing for them.
        if (getBusinessType(node) != DataReviewBusinessTypeEnum.DETAIL) {
            Node handle = handle(node, DataReviewNodeTypeEnum.SOURCE_NODE);
            traceModel.addNode(handle);
            traceModel.addEdge(new NodeEdge(handle.getId(), node.getId()));
        }
    }

    /** 加目标节点 node 及从 source 到它的边 */
    private static void addTarget(TraceModel traceModel, Node source, Node node) {
        traceModel.addNode(node);
        traceModel.addEdge(new NodeEdge(source.getId(), node.getId()));
        addTargetHandle(traceModel, node);
    }

    /** 有去向的节点加目标端占位节点：明细都有；汇总在其时间戳之后还有明细或被取走时才有 */
    private static void addTargetHandle(TraceModel traceModel, Node node) {
        if (isSummary(node)) {
            Long modelId = Long.parseLong(node.getModelId());
            long dataId = Long.parseLong(node.getDataId());
            long stamp = Long.parseLong(node.getDetailDatestamp());
            String measureNumber = node.getData().getMeasureNumber();
            // A summary with no later detail that was not taken by a run has no target, so it gets
            // no handle.
            if (nextStamp(DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, dataId, measureNumber), stamp) == stamp
                    && getOutputs(modelId, measureNumber, dataId, stamp).isEmpty()) {
                return;
            }
        }
        Node handle = handle(node, DataReviewNodeTypeEnum.TARGET_NODE);
        traceModel.addNode(handle);
        traceModel.addEdge(new NodeEdge(node.getId(), handle.getId()));
    }

    private static Node handle(Node node, DataReviewNodeTypeEnum type) {
        Node handle = new Node();
        handle.setType(type.getCode());
        // The handle id is built from the owner's id, so each node has one source id and one
        // target id for handles.
        handle.setId(type.getCode() + "_" + node.getId());
        handle.setModelId(node.getModelId());
        handle.setRelative(node);
        return handle;
    }

    private static boolean isSummary(Node node) {
        DataReviewBusinessTypeEnum type = getBusinessType(node);
        return type == DataReviewBusinessTypeEnum.SUMMARY || type == DataReviewBusinessTypeEnum.SHARE_SUMMARY
                || type == DataReviewBusinessTypeEnum.DERIVATION_SUMMARY;
    }

    private static DataReviewBusinessTypeEnum getBusinessType(Node node) {
        return DataReviewBusinessTypeEnum.getEnumByCode(node.getData().getTypeValue());
    }

    private static DataStatusEnum getDataStatus(DynamicObject detail) {
        // datastatus is read as a string and parsed as a byte code; a non-numeric value throws
        // NumberFormatException.
        return DataStatusEnum.getEnumByCode(Byte.parseByte(detail.getString("datastatus")));
    }
}
