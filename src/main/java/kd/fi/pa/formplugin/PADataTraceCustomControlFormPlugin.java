/*
 * Drives a data-tracing graph shown in the custom control and a node information panel beside it.
 * When the control fires "mounted", the plugin builds the first trace from the form's modelId,
 * summaryId and measureNumber custom params. A node click either fills the panel, extends the
 * graph to the left or right, or opens a detail selector, and the selector's closed callback swaps
 * the old nodes for newly built ones. Each update reaches the control as a map with an "event" key
 * (init, replace or remove) plus JSON payloads built by PADataReviewBuilder. The page cache entry
 * "currentSelectNode" holds the JSON of the last clicked ordinary node, and the two panel label
 * click handlers read that entry back.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.review.DataReviewHelper;
import kd.fi.pa.review.PADataReviewBuilder;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.dto.PASummaryDataByStampDTO;
import kd.fi.pa.review.model.MoreNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.NodeEdge;
import kd.fi.pa.review.model.TraceModel;

/**
 * 溯源关系插件
 */


public class PADataTraceCustomControlFormPlugin extends AbstractFormPlugin {

    /**
     * Key of the custom control that renders the graph. Both customEvent and closedCallBack push
     * their data through this control.
     */
    private static final String KEY_CUSTOM_CONTROL = "custom_control";


    /**
     * Registers clicks on the two panel labels that click dispatches on: the detail count label
     * and the rule name label.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("detaillabel", "rulelabel");
    }

    /**
     * Keeps the node information panel hidden after binding, so it stays hidden until a NODE click
     * fills it and makes it visible.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "nodeinfoflex");
    }

    /**
     * Handles the two panel labels and acts on the node stored in the page cache by the latest
     * NODE click. detaillabel opens the details behind a summary in a report tab, after two checks
     * that each end with a tip instead. rulelabel opens the node's business rule bill in view
     * mode.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The click source is cast to Control so that its key can select the branch.
        String key = ((Control) evt.getSource()).getKey();
        if ("detaillabel".equals(key)) {
            // 目标端，跳转明细结果
            Node currentSelectNode = getCurrentSelectNode();
            // The node keeps its ids as strings, so Long.parseLong throws NumberFormatException if
            // either id is not numeric. An empty or null result means the summary has no detail
            // rows at all, and the tip ends the handler.
            Object[] detailsBySummaryId = DataReviewHelper.getDetailsBySummaryId(Long.parseLong(currentSelectNode.getDataId()), Long.parseLong(currentSelectNode.getModelId()));
            if (ArrayUtils.isEmpty(detailsBySummaryId)) {
                this.getView().showTipNotification(ResManager.loadKDString("系统自动生成的计算型度量数据，不支持联查明细。", "PADataTraceCustomControlFormPlugin_10", "fi-pa-plugin"));
                return;
            }
            // This second check is narrower: it keeps only the details that match the node's
            // detail date stamp. A null here means none matched, so no report is opened.
            ReportQueryParam reportQueryOfDetails = getReportQueryOfDetails();
            if (reportQueryOfDetails == null) {
                this.getView().showTipNotification(ResManager.loadKDString("明细数据为零，不支持联查明细。", "PADataTraceCustomControlFormPlugin_11", "fi-pa-plugin"));
                return;
            }
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            // Opens the report form in a new main tab, filtered by the query built above. The
            // custom param is passed as the string "1".
            reportShowParameter.setFormId("faf_dataquery_d");
            reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            reportShowParameter.setQueryParam(reportQueryOfDetails);
            reportShowParameter.setCustomParam("needNotPeriod", "1");
            this.getView().showForm(reportShowParameter);
        } else if ("rulelabel".equals(key)) {
            //规则参数
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setBillStatus(BillOperationStatus.VIEW);
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.setFormId("pa_businessrule");
            // The primary key comes from getCurrentNodeRulePkId, which yields 0L for node types
            // that have no rule.
            billShowParameter.setPkId(getCurrentNodeRulePkId());
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }

    }

    /**
     * Resolves the business rule id behind the selected node by way of its sub execution log id.
     * For detail node types the log id is read from the loaded detail row. For summary node types
     * it is read from the node data. The log id then selects either the derivation or the share
     * rule lookup, matching the node type.
     */
    private Object getCurrentNodeRulePkId() {
        Node currentSelectNode = getCurrentSelectNode();
        DataReviewBusinessTypeEnum reviewBusinessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(currentSelectNode.getData().getTypeValue());
        // This stays 0L for DETAIL and SUMMARY nodes, which no case below handles.
        Object pkId = 0L;
        switch (reviewBusinessTypeEnum) {
            case DERIVATION_DETAIL:
            case SHARE_DETAIL: {
                Long modelId = Long.parseLong(currentSelectNode.getModelId());
                Long detailId = Long.parseLong(currentSelectNode.getDataId());
                String measureNumber = currentSelectNode.getData().getMeasureNumber();
                // The detail row is loaded with the model id, the detail id and the measure
                // number. Its subexeclogid column links it to the run that produced it.
                DynamicObject detail = DataReviewHelper.getDetailById(modelId, detailId, measureNumber);
                Long subExecLogId = detail.getLong("subexeclogid");
                if (DataReviewBusinessTypeEnum.DERIVATION_DETAIL == reviewBusinessTypeEnum) {
                    PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                    pkId = derivationRuleInfoDTO.getBusinessRuleId();
                } else {
                    PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                    pkId = shareRuleInfoDTO.getBusinessRuleId();
                }
                break;
            }
            case DERIVATION_SUMMARY:
            case SHARE_SUMMARY: {
                // Summary nodes carry the log id in the node data as a string, so no extra row is
                // loaded here.
                Long subExecLogId = Long.parseLong(currentSelectNode.getData().getSubExecLogId());
                if (DataReviewBusinessTypeEnum.DERIVATION_SUMMARY == reviewBusinessTypeEnum) {
                    PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                    pkId = derivationRuleInfoDTO.getBusinessRuleId();
                } else {
                    PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                    pkId = shareRuleInfoDTO.getBusinessRuleId();
                }
                break;
            }
        }
        return pkId;
    }

    /**
     * Builds the report filter for the selected summary: analysis system, analysis model, a
     * datatype of "2" and a JSON list of detail ids. It returns null when the summary has no
     * details for the node's date stamp. The filter items added before that check are then
     * discarded along with the query object.
     */
    private ReportQueryParam getReportQueryOfDetails() {
        Node currentSelectNode = getCurrentSelectNode();
        Long modelId = Long.parseLong(currentSelectNode.getModelId());
        Long summaryId = Long.parseLong(currentSelectNode.getDataId());
        String measureNumber = currentSelectNode.getData().getMeasureNumber();
        // The detail date stamp picks which batch of the summary's details counts as current.
        Long dateStamp = Long.parseLong(currentSelectNode.getDetailDatestamp());

        ReportQueryParam reportQueryParam = new ReportQueryParam();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObject anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        // The analysis system is taken from the cached analysis model row. The compare-type codes
        // are passed exactly as written.
        filterInfo.addFilterItem("anasystem", anaModel.getDynamicObject("analysis_system"), "67");
        filterInfo.addFilterItem("anamodel", anaModel, "67");
        filterInfo.addFilterItem("datatype", "2", "105");

        PASummaryDataByStampDTO paSummaryDataByStampDTO = new PASummaryDataByStampDTO(modelId, summaryId, measureNumber, dateStamp);
        // Keeps only the id column of each matching detail. The stream's toArray yields an
        // Object[] of Long values.
        Object[] detailIds = paSummaryDataByStampDTO.getDetailsOfSummaryByCurrentDateStamp().stream().map(dy -> dy.getLong("id")).toArray();
        if (ArrayUtils.isEmpty(detailIds)) {
            return null;
        }
        // The ids travel as one JSON array string; for example, ids 101 and 102 become
        // "[101,102]".
        filterInfo.addFilterItem("detailids",
                JSON.toJSONString(detailIds),
                "105");
        return reportQueryParam;
    }

    /**
     * Dispatches on the event names the custom control sends: "mounted", "nodeClick" and
     * "nodeClearClick". Any other name does nothing. Any exception is rethrown as a KDBizException
     * with code "DataTraceError", whose message prefers the cause's message when a cause exists.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        String eventData = e.getEventArgs();
        try {
            // The control is fetched before the switch so that every branch can push data to it.
            CustomControl customControl = (CustomControl) this.getControl(KEY_CUSTOM_CONTROL);
            switch (eventName) {
                case "mounted": {
                    // 追溯范围的模型ID、数据ID、度量编码
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    // The custom params are cast directly, so the opener must pass modelId and
                    // summaryId as Long and measureNumber as a String, or a ClassCastException is
                    // thrown and then wrapped below.
                    Long modelId = (Long) formShowParameter.getCustomParam("modelId");
                    Long summaryId = (Long) formShowParameter.getCustomParam("summaryId");
                    String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");

                    // Returns the first trace as a JSON string. It is parsed once for the "init"
                    // payload and again to read its node list.
                    String initNodeData = PADataReviewBuilder.init(modelId, summaryId, measureNumber);

                    HashMap<String, Object> data = new HashMap<>();
                    // Every payload this plugin sends to the control carries the current time in
                    // milliseconds under "date".
                    data.put("date", new Date().getTime());
                    data.put("init", JSONObject.parseObject(initNodeData));
                    data.put("event", "init");
                    // When the trace has a "nodes" array, the id of its first node is sent under
                    // "highlight". Without that array no highlight key is sent.
                    JSONArray nodes = (JSONArray) JSONObject.parseObject(initNodeData).get("nodes");
                    if (null != nodes) {
                        data.put("highlight", nodes.getJSONObject(0).get("id"));
                    }
                    customControl.setData(data);
                    // The panel is hidden again, because the initial trace has no node selected
                    // yet.
                    this.getView().setVisible(Boolean.FALSE, "nodeinfoflex");
                    break;
                }
                case "nodeClick": {
                    JSONObject eventDataJson = JSON.parseObject(eventData);
                    // The event data is the clicked node's JSON. Its "type" field chooses between
                    // an ordinary node, a left or right expansion placeholder and a "more" node.
                    DataReviewNodeTypeEnum dataReviewNodeTypeEnum = DataReviewNodeTypeEnum.getEnumByCode(eventDataJson.getString("type"));
                    HashMap<String, Object> params = new HashMap<>();
                    // Built for every click type, but only the two expansion branches send it.
                    params.put("date", new Date().getTime());
                    switch (dataReviewNodeTypeEnum) {
                        case NODE:
                            // 点击普通节点，设置节点信息
                            this.getView().getPageCache().put("currentSelectNode", eventData);
                            Node node = JSONObject.parseObject(eventData, Node.class);
                            initNodeInfoFlex(node);
                            // 设置节点信息框为可见
                            this.getView().setVisible(Boolean.TRUE, "nodeinfoflex");
                            this.getView().updateView("nodeinfoflex");
                            break;
                        case SOURCE_NODE:
                            // 点击源端节点，左侧补齐
                            Node sourceRelativeNode = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);
                            // leftTrace builds the upstream part of the graph for the
                            // placeholder's related node. The placeholder, identified by its "id",
                            // is replaced by the result.
                            String sourceNodeReviewResultData = PADataReviewBuilder.leftTrace(sourceRelativeNode);
                            params.put("add", JSONObject.parseObject(sourceNodeReviewResultData));
                            params.put("replace", eventDataJson.getString("id"));
                            params.put("event", "replace");
                            customControl.setData(params);
                            break;
                        case TARGET_NODE:
                            // Right-hand counterpart of the source branch: rightTrace builds the
                            // downstream part for the related node, and the clicked placeholder is
                            // replaced the same way.
                            Node targetRelativeNode = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);
                            String targetNodeReviewResultData = PADataReviewBuilder.rightTrace(targetRelativeNode);
                            params.put("add", JSONObject.parseObject(targetNodeReviewResultData));
                            params.put("replace", eventDataJson.getString("id"));
                            params.put("event", "replace");
                            customControl.setData(params);
                            break;
                        case MORE_NODE:
                            // 点击更多点，选择明细数据
                            Long moreNodeId = eventDataJson.getLong("id");
                            List<Object> selectedDetailIds = new ArrayList<>(eventDataJson.getJSONArray("brothers"));
                            Node shareSummaryNode = JSONObject.parseObject(eventDataJson.getString("relative"), Node.class);

                            PADataTraceShareMoreSelectFormPlugin.openBy(moreNodeId, selectedDetailIds, shareSummaryNode, this);
                            break;
                    }
                    break;
                }
                // Clearing the selection hides the panel but leaves the cached node in place.
                case "nodeClearClick":
                    this.getView().setVisible(Boolean.FALSE, "nodeinfoflex");
                    break;
            }
        } catch (Exception exception) {
            // The cause's message is preferred for the error code because wrapped exceptions often
            // carry the useful text there.
            throw new KDBizException(exception,
                    new ErrorCode("DataTraceError", exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()),
                    exception.getMessage());
        }
    }

    /**
     * Handles the share detail selector's return, but only for action "shareDetailSelect" and only
     * when data came back. It first rebuilds the part of the graph to drop: each previously shown
     * detail and the more node, each joined to the parent. It then builds a new share-detail
     * subgraph from the new selection and sends both to the control in one "remove" event.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 分摊明细选择器回调
        if ("shareDetailSelect".equals(actionId) && null != closedCallBackEvent.getReturnData()) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String parentNodeId = (String) returnData.get("parentNodeId");
            // The return map mixes types. modelId comes as a numeric string, while moreNodeId and
            // the id lists are cast directly to Long and List.
            Long modelId = Long.parseLong((String) returnData.get("modelId"));
            List<Long> selectedDetailIds = (List<Long>) returnData.get("newSelectedDetailIds");
            String measureNumber = (String) returnData.get("measureNumber");
            Long moreNodeId = (Long) returnData.get("moreNodeId");
            List<Object> oldSelectedDetailIds = (List<Object>) returnData.get("oldSelectedDetailIds");

            // 先构建需移除的旧模型
            TraceModel oldTraceModel = new TraceModel();
            // Each old id becomes a bare Node with only its id, plus an edge from the parent. For
            // example, parent "P", old ids 11 and 12 and more node 99 give nodes 11, 12 and 99
            // with edges P→11, P→12 and P→99.
            for (Object oldSelectedDetailId : oldSelectedDetailIds) {
                Node node = new Node();
                node.setId(String.valueOf(oldSelectedDetailId));
                oldTraceModel.addNode(node);
                oldTraceModel.addEdge(new NodeEdge(parentNodeId, node.getId()));
            }
            MoreNode oldMoreNode = new MoreNode();
            oldMoreNode.setId(String.valueOf(moreNodeId));
            oldTraceModel.addNode(oldMoreNode);
            oldTraceModel.addEdge(new NodeEdge(parentNodeId, oldMoreNode.getId()));

            // 根据选择的ID，重新计算出来一个新模型继续拼接
            DynamicObject trunkDetail = DataReviewHelper.getDetailById(modelId, Long.parseLong((String) returnData.get("trunkDetailDataId")), measureNumber);
            String nodeData;
            // The traced detail's id (the selector's trunkDetailDataId) is passed only when its
            // status is ALLOCATE and the user kept it selected; otherwise -1L is passed. datastatus
            // must be a numeric string within byte range, or Byte.parseByte throws NumberFormatException.
            if (DataStatusEnum.ALLOCATE == DataStatusEnum.getEnumByCode(Byte.parseByte(trunkDetail.getString("datastatus")))
                    && selectedDetailIds.contains(trunkDetail.getLong("id"))) {
                nodeData = PADataReviewBuilder.buildShareDetailsBy(parentNodeId, modelId, selectedDetailIds, measureNumber, trunkDetail.getLong("id"));
            } else {
                nodeData = PADataReviewBuilder.buildShareDetailsBy(parentNodeId, modelId, selectedDetailIds, measureNumber, -1L);
            }

            // The removal model and the new subgraph go out together, so the control gets both in
            // a single update.
            CustomControl customControl = (CustomControl) this.getControl(KEY_CUSTOM_CONTROL);
            HashMap<String, Object> params = new HashMap<>();
            params.put("date", new Date().getTime());
            params.put("add", JSONObject.parseObject(nodeData));
            // toData turns the removal model into a JSON string, which is parsed here so that the
            // payload nests as an object.
            params.put("remove", JSONObject.parseObject(oldTraceModel.toData()));
            params.put("event", "remove");
            customControl.setData(params);
        }
    }

    // 获取当前点击的节点
    private Node getCurrentSelectNode() {
        // Reads back the raw JSON stored by the latest NODE click. It is parsed anew on each call,
        // so every caller gets its own Node object.
        String currentSelectNodeJson = (String) this.getView().getPageCache().get("currentSelectNode");
        return JSONObject.parseObject(currentSelectNodeJson, Node.class);
    }

    // 根据当前节点的ID、时间戳等信息，给节点信息框初始化值
    private void initNodeInfoFlex(Node node) {
        // 当前节点的模型、数据ID
        Long modelId = Long.parseLong(node.getModelId());
        // All three ids are parsed for every node type, so the date stamp must be numeric even for
        // detail nodes that do not use it.
        Long dataId = Long.parseLong(node.getDataId());
        Long detailDatestamp = Long.parseLong(node.getDetailDatestamp());
        String measureNumber = node.getData().getMeasureNumber();

        // 维度信息
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");

        // Derivation and share nodes show base info and rule info, and their "ruleflex" section is
        // made visible. Plain DETAIL and SUMMARY nodes show base info only and hide that section.
        // Detail types read values from the detail row, while summary types read from the summary
        // row and its details.
        DataReviewBusinessTypeEnum reviewBusinessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(node.getData().getTypeValue());
        switch (reviewBusinessTypeEnum) {
            case DERIVATION_DETAIL:
            case SHARE_DETAIL: {
                // 推导\分摊
                DynamicObject detail = DataReviewHelper.getDetailById(modelId, dataId, measureNumber);
                initDetailBaseInfo(model, detail, measureNumber);
                // For detail nodes, the log id comes from the detail row, and that same row feeds
                // the rule's dimension values.
                Long subExecLogId = detail.getLong("subexeclogid");
                initBusinessRuleInfo(subExecLogId, detail, reviewBusinessTypeEnum);
                this.getView().setVisible(Boolean.TRUE, "ruleflex");
                break;
            }
            case DERIVATION_SUMMARY:
            case SHARE_SUMMARY: {
                // 推导\分摊
                initSummaryBaseInfo(model, dataId, detailDatestamp, measureNumber);
                Long subExecLogId = Long.parseLong(node.getData().getSubExecLogId());
                // The summary row is loaded again here because initSummaryBaseInfo loads its own
                // copy and does not return it.
                DynamicObject summary = DataReviewHelper.getSummaryById(modelId, dataId, measureNumber);
                initBusinessRuleInfo(subExecLogId, summary, reviewBusinessTypeEnum);
                this.getView().setVisible(Boolean.TRUE, "ruleflex");
                break;
            }
            case DETAIL: {
                // 明细基本信息
                DynamicObject detail = DataReviewHelper.getDetailById(modelId, dataId, measureNumber);
                initDetailBaseInfo(model, detail, measureNumber);
                // 隐藏规则信息
                this.getView().setVisible(Boolean.FALSE, "ruleflex");
                break;
            }
            case SUMMARY: {
                // 汇总基本信息
                initSummaryBaseInfo(model, dataId, detailDatestamp, measureNumber);
                // 隐藏规则信息
                this.getView().setVisible(Boolean.FALSE, "ruleflex");
                break;
            }

        }
        // Refreshes the panel once, after every field and entry for the node has been set.
        this.getView().updateView("nodeinfoflex");
    }

    /**
     * Fills the rule section for derivation or share nodes. It clears both condition entries, sets
     * the section's labels, loads the rule by execution log id and shows the rule's name and mode.
     * It then writes one entry row per source or target dimension, and finally sets the section
     * title. Dimension values are read from modelData, which is the detail or summary row of the
     * node.
     */
    private void initBusinessRuleInfo(Long subExecLogId, DynamicObject modelData, DataReviewBusinessTypeEnum dataReviewBusinessTypeEnum) {
        IDataModel model = this.getModel();
        // Rows left from the previously shown node are removed first. The row-filling loops below
        // rely on this, because they write from index 0.
        model.deleteEntryData("sourceentry");
        model.deleteEntryData("targetentry");

        // Stays empty for any type outside the two groups below, and that empty title is still
        // pushed to the section.
        String ruleTitle = "";
        Label modelLabel = getView().getControl("modelabel");
        Label sourceLabel = getView().getControl("sourcelabel");
        Label targetLabel = getView().getControl("targetlabel");
        switch (dataReviewBusinessTypeEnum) {
            case DERIVATION_DETAIL:
            case DERIVATION_SUMMARY: {
                ruleTitle = ResManager.loadKDString("推导信息", "PADataTraceCustomControlFormPlugin_0", "fi-pa-formplugin");
                modelLabel.setText(ResManager.loadKDString("推导方式", "PADataTraceCustomControlFormPlugin_1", "fi-pa-formplugin"));
                sourceLabel.setText(ResManager.loadKDString("源维度", "PADataTraceCustomControlFormPlugin_6", "fi-pa-formplugin"));
                targetLabel.setText(ResManager.loadKDString("目标维度", "PADataTraceCustomControlFormPlugin_7", "fi-pa-formplugin"));

                PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                DerivationTypeEnum derivationModeEnum = derivationRuleInfoDTO.getDerivationModeEnum();
                List<DynamicObject> sourceDimensionList = derivationRuleInfoDTO.getSourceDimensionList();
                List<DynamicObject> targetDimensionList = derivationRuleInfoDTO.getTargetDimensionList();
                Label ruleLabel = (Label) this.getControl("rulelabel");
                ruleLabel.setText(derivationRuleInfoDTO.getBusinessRuleName());

                // beginInit and endInit bracket the batch of direct writes made with setValueFast.
                model.beginInit();

                ComboProp derivationModeCombo = (ComboProp) EntityMetadataCache.getDataEntityType("pa_derivationrule").getProperty("derivationmode");
                // Finds the display name of the derivation mode by matching the enum's type
                // against the combo items of the derivation rule's "derivationmode" field. If
                // nothing matches, an empty LocaleString is used and the label is blank.
                LocaleString derivationName = derivationModeCombo.getComboItems()
                        .stream().filter(item -> item.getValue().equals(derivationModeEnum.getType()))
                        .map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                ((Label) this.getView().getControl("label_name")).setText(derivationName.toString());
                // Only the two mapping modes have a value to show. Any other mode clears the
                // text of the node shown before.
                switch (derivationModeEnum) {
                    case DERIVATION_MAPPING_TABLE:
                        ((Label) this.getView().getControl("label_value")).setText(derivationRuleInfoDTO.getSourceBaseData().getString("name"));
                        break;
                    case DERIVATION_MAPPING_RELATIONSHIP:
                        ((Label) this.getView().getControl("label_value")).setText(derivationRuleInfoDTO.getMappingRelationship().getString("name"));
                        break;
                    default:
                        ((Label) this.getView().getControl("label_value")).setText("");
                        break;
                }
                if (!CollectionUtils.isEmpty(sourceDimensionList)) {
                    // Creates exactly as many rows as there are dimensions and fills row i from
                    // dimension i. For example, three source dimensions fill rows 0, 1 and 2, each
                    // with a name and a translated value.
                    model.batchCreateNewEntryRow("sourceentry", sourceDimensionList.size());
                    DynamicObjectCollection sourceEntryEntity = this.getModel().getEntryEntity("sourceentry");
                    DynamicProperty sourceName = sourceEntryEntity.getDynamicObjectType().getProperty("sourcename");
                    DynamicProperty sourceValue = sourceEntryEntity.getDynamicObjectType().getProperty("sourcevalue");
                    for (int i = 0; i < sourceDimensionList.size(); i++) {
                        DynamicObject sourceDimension = sourceDimensionList.get(i);
                        DynamicObject sourceEntry = sourceEntryEntity.get(i);
                        sourceName.setValueFast(sourceEntry, sourceDimension.getString("name"));
                        // Converts the raw value stored on the node's row into the dimension's
                        // display value.
                        sourceValue.setValueFast(sourceEntry, DataReviewHelper.translateDataValueToDimensionValue(sourceDimension, modelData));
                    }

                }
                if (!CollectionUtils.isEmpty(targetDimensionList)) {
                    model.batchCreateNewEntryRow("targetentry", targetDimensionList.size());
                    DynamicObjectCollection targetEntryEntity = this.getModel().getEntryEntity("targetentry");
                    DynamicProperty targetName = targetEntryEntity.getDynamicObjectType().getProperty("targetname");
                    DynamicProperty targetValue = targetEntryEntity.getDynamicObjectType().getProperty("targetvalue");
                    for (int i = 0; i < targetDimensionList.size(); i++) {
                        DynamicObject targetDimension = targetDimensionList.get(i);
                        DynamicObject targetEntry = targetEntryEntity.get(i);
                        targetName.setValueFast(targetEntry, targetDimension.getString("name"));
                        targetValue.setValueFast(targetEntry, DataReviewHelper.translateDataValueToDimensionValue(targetDimension, modelData));
                    }
                }
                // Closes the init bracket opened above, after both entries have been filled.
                model.endInit();
                break;
            }
            case SHARE_DETAIL:
            case SHARE_SUMMARY: {
                ruleTitle = ResManager.loadKDString("分摊信息", "PADataTraceCustomControlFormPlugin_4", "fi-pa-formplugin");
                modelLabel.setText(ResManager.loadKDString("分摊方式", "PADataTraceCustomControlFormPlugin_5", "fi-pa-formplugin"));
                sourceLabel.setText(ResManager.loadKDString("发送方条件", "PADataTraceCustomControlFormPlugin_2", "fi-pa-formplugin"));
                targetLabel.setText(ResManager.loadKDString("接收方条件", "PADataTraceCustomControlFormPlugin_3", "fi-pa-formplugin"));
                // The share rule is found by the same execution log id as in the derivation case.
                // Its sender and receiver conditions come as tuples of dimension, condition code
                // and text.
                PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                ShareTypeEnum shareTypeEnum = shareRuleInfoDTO.getShareTypeEnum();
                List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos = shareRuleInfoDTO.getSendDimensionInfos();
                List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos = shareRuleInfoDTO.getReceiveDimensionInfos();
                Label ruleLabel = (Label) this.getControl("rulelabel");
                ruleLabel.setText(shareRuleInfoDTO.getBusinessRuleName());

                model.beginInit();

                // The share type's display name is looked up in the combo items of the share
                // rule's "receiverule" field. It falls back to an empty name when nothing matches.
                ComboProp shareTypeCombo = (ComboProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiverule");
                LocaleString shareTypeName = shareTypeCombo.getComboItems()
                        .stream().filter(item -> item.getValue().equals(shareTypeEnum.getType()))
                        .map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                ((Label) this.getView().getControl("label_name")).setText(shareTypeName.toString());
                // Factor-based and measure-based sharing show the name of the factor or measure.
                // Fixed sharing clears the value label.
                switch (shareTypeEnum) {
                    case SHARE_FACTOR:
                        ((Label) this.getView().getControl("label_value")).setText(shareRuleInfoDTO.getShareFactor().getString("name"));
                        break;
                    case SHARE_SUBJECT:
                        ((Label) this.getView().getControl("label_value")).setText(shareRuleInfoDTO.getMeasure().getString("name"));
                        break;
                    case SHARE_FIXED:
                        ((Label) this.getView().getControl("label_value")).setText("");
                        break;
                }
                if (!CollectionUtils.isEmpty(sendDimensionInfos)) {
                    model.batchCreateNewEntryRow("sourceentry", sendDimensionInfos.size());
                    DynamicObjectCollection sourceEntryEntity = this.getModel().getEntryEntity("sourceentry");
                    DynamicProperty sourceName = sourceEntryEntity.getDynamicObjectType().getProperty("sourcename");
                    DynamicProperty sourceValue = sourceEntryEntity.getDynamicObjectType().getProperty("sourcevalue");
                    for (int i = 0; i < sendDimensionInfos.size(); i++) {
                        ThreeTuple<DynamicObject, String, String> sendDimensionInfo = sendDimensionInfos.get(i);
                        DynamicObject sourceEntry = sourceEntryEntity.get(i);
                        sourceName.setValueFast(sourceEntry, sendDimensionInfo.item1.getString("name"));
                        // The condition code in item2 decides the shown value. "A" shows item3 as
                        // it is. "B" wraps item3 in the localized "不在%s中" pattern, so item3 "X"
                        // gives "不在X中". "C", "D" and "E" show the code's display name from the
                        // send entry's "combofield" combo.
                        switch (sendDimensionInfo.item2) {
                            case "A":
                                sourceValue.setValueFast(sourceEntry, sendDimensionInfo.item3);
                                break;
                            case "B":
                                sourceValue.setValueFast(sourceEntry, String.format(ResManager.loadKDString("不在%s中", "PADataTraceCustomControlFormPlugin_9", "fi-pa-formplugin"), sendDimensionInfo.item3));
                                break;
                            case "C":
                            case "D":
                            case "E":
                                ComboProp sendDimensionConditionCombo = (ComboProp) ((EntryProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("sendentryentity")).getDynamicCollectionItemPropertyType().getProperty("combofield");
                                LocaleString conditionName = sendDimensionConditionCombo.getComboItems().stream()
                                        .filter(item -> item.getValue().equals(sendDimensionInfo.item2))
                                        .map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                                sourceValue.setValueFast(sourceEntry, conditionName.toString());
                                break;
                        }
                    }

                }
                if (!CollectionUtils.isEmpty(receiveDimensionInfos)) {
                    model.batchCreateNewEntryRow("targetentry", receiveDimensionInfos.size());
                    DynamicObjectCollection targetEntryEntity = this.getModel().getEntryEntity("targetentry");
                    DynamicProperty targetName = targetEntryEntity.getDynamicObjectType().getProperty("targetname");
                    DynamicProperty targetValue = targetEntryEntity.getDynamicObjectType().getProperty("targetvalue");
                    for (int i = 0; i < receiveDimensionInfos.size(); i++) {
                        ThreeTuple<DynamicObject, String, String> receiveDimensionInfo = receiveDimensionInfos.get(i);
                        DynamicObject targetEntry = targetEntryEntity.get(i);
                        targetName.setValueFast(targetEntry, receiveDimensionInfo.item1.getString("name"));
                        // The receiver side handles codes "A", "D" and "E". "A" shows item3 as it
                        // is, and "D" and "E" take their names from the receive entry's
                        // "comboreceive" combo.
                        switch (receiveDimensionInfo.item2) {
                            case "A":
                                targetValue.setValueFast(targetEntry, receiveDimensionInfo.item3);
                                break;
                            case "D":
                            case "E":
                                ComboProp receiveDimensionConditionCombo = (ComboProp) ((EntryProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiveentryentity")).getDynamicCollectionItemPropertyType().getProperty("comboreceive");
                                LocaleString conditionName = receiveDimensionConditionCombo.getComboItems().stream()
                                        .filter(item -> item.getValue().equals(receiveDimensionInfo.item2))
                                        .map(ValueMapItem::getName).findFirst().orElseGet(LocaleString::new);
                                targetValue.setValueFast(targetEntry, conditionName.toString());
                                break;
                        }
                    }
                }

                model.endInit();

                break;
            }
        }
        // The single-entry map replaces the text of the "ruleflex" section with the derivation or
        // share title chosen above.
        Map<String, Object> param = new HashMap<>(1);
        param.put("text", new LocaleString(ruleTitle));
        this.getView().updateControlMetadata("ruleflex", param);
    }

    /**
     * Builds name/value pairs for the panel. Every dimension of the analysis model comes first,
     * translated from the row, followed by the one measure whose number matches measureNumber. A
     * null measure value counts as zero. Values are rounded to 4 places HALF_UP, so 12.34567
     * becomes "12.3457" and null becomes "0.0000". Dimensions with the same name collapse into one
     * row because they share a map key.
     */
    private void initDetailBaseInfo(DynamicObject anaModel, DynamicObject dataModel, String measureNumber) {
        // LinkedHashMap keeps insertion order, so the rows follow the model's dimension order and
        // end with the measure.
        Map<String, String> dimensionAndMeasureNameValueMap = new LinkedHashMap<>();
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionName = dimension.getString("name");
            String dimensionValue = DataReviewHelper.translateDataValueToDimensionValue(dimension, dataModel);
            dimensionAndMeasureNameValueMap.put(dimensionName, dimensionValue);
        }
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            if (number.equals(measureNumber)) {
                BigDecimal measureValue = dataModel.getBigDecimal(number) != null ? dataModel.getBigDecimal(number) : BigDecimal.ZERO;
                dimensionAndMeasureNameValueMap.put(measure.getString("name"), measureValue.setScale(4, RoundingMode.HALF_UP).toString());
                // The loop stops at the first measure whose number matches; any others are
                // ignored.
                break;
            }
        }
        initBaseInfoEntry(dimensionAndMeasureNameValueMap);
        //隐藏滚动条
        this.getView().setVisible(Boolean.FALSE, "detailflex");
        // 显示更多信息按钮
        this.getView().setVisible(dimensionAndMeasureNameValueMap.size() > 10, "moreflex");
    }

    /**
     * Fills the panel for a summary node. Dimension values come from the summary row. The measure
     * value is the sum of the details counted for this step: those in the current date-stamp
     * batch, followed by those that getDetailsOfLastStepSummary returns for that stamp. If the
     * summary has no details at all, the summary's own measure value is used instead. The detail
     * count label shows how many details were collected.
     */
    private void initSummaryBaseInfo(DynamicObject anaModel, Long summaryId, Long detailDatestamp, String measureNumber) {
        DynamicObject summary = DataReviewHelper.getSummaryById(anaModel.getLong("id"), summaryId, measureNumber);

        Map<String, String> dimensionAndMeasureNameValueMap = new LinkedHashMap<>();
        for (DynamicObject entry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            String dimensionName = dimension.getString("name");
            String dimensionValue = DataReviewHelper.translateDataValueToDimensionValue(dimension, summary);
            dimensionAndMeasureNameValueMap.put(dimensionName, dimensionValue);
        }

        // 获取当前汇总下所有明细数据
        List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(anaModel.getLong("id"), summaryId, measureNumber);
        // 获取上一步追溯下来的数据
        List<DynamicObject> detailsOfSummaryByCurrentDateStamp = new ArrayList<>(4);
        // 先拿当前汇总本批次的
        List<DynamicObject> detailsByDatestamp = DataReviewHelper.getDetailsByDatestamp(allOrderlyDetailsOfSummaryId, detailDatestamp);
        if (!CollectionUtils.isEmpty(detailsByDatestamp)) {
            detailsOfSummaryByCurrentDateStamp.addAll(detailsByDatestamp);
        }
        // 后拿上级汇总的
        detailsOfSummaryByCurrentDateStamp.addAll(DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfSummaryId, detailDatestamp));

        for (DynamicObject entry : anaModel.getDynamicObjectCollection("measure_entry")) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String number = measure.getString("number");
            if (!number.equals(measureNumber)) {
                continue;
            }
            // The branch depends on whether any detail exists at all, not on whether any matched
            // the stamp. If details exist but none matched, the sum is 0.0000.
            if (!CollectionUtils.isEmpty(allOrderlyDetailsOfSummaryId)) {
                // 有明细，按明细累加
                String measureValue = detailsOfSummaryByCurrentDateStamp
                        .stream()
                        .map(detail -> {
                            // Null detail values count as zero. For example, 1.5, null and 2.25
                            // sum to 3.75, shown as "3.7500".
                            BigDecimal detailMeasureValue = detail.getBigDecimal(measureNumber);
                            return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                        })
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO)
                        .setScale(4, RoundingMode.HALF_UP).toString();
                dimensionAndMeasureNameValueMap.put(measure.getString("name"), measureValue);
            } else {
                // 没有明细，直接拿汇总的
                BigDecimal measureValue = summary.getBigDecimal(number) != null ? summary.getBigDecimal(number) : BigDecimal.ZERO;
                dimensionAndMeasureNameValueMap.put(measure.getString("name"), measureValue.setScale(4, RoundingMode.HALF_UP).toString());
            }
            break;
        }
        initBaseInfoEntry(dimensionAndMeasureNameValueMap);
        // 不隐藏滚动条
        this.getView().setVisible(Boolean.TRUE, "detailflex");
        // 显示更多信息按钮
        this.getView().setVisible(dimensionAndMeasureNameValueMap.size() > 10, "moreflex");
        // 汇总节点展示明细数量
        Label detailInfoLabel = (Label) this.getControl("detaillabel");
        // The localized "%s条" pattern turns a count of 3 into "3条". The label doubles as the click
        // target that opens those details.
        detailInfoLabel.setText(String.format(ResManager.loadKDString("%s条", "PADataTraceCustomControlFormPlugin_8", "fi-pa-formplugin"), detailsOfSummaryByCurrentDateStamp.size()));
    }

    /**
     * Rewrites the base info entry with one row per map entry, in the map's order. Column
     * dimensionname gets the key and column dimensionvalue gets the value. The old rows are
     * deleted first, and the new rows are written directly inside an init bracket.
     */
    private void initBaseInfoEntry(Map<String, String> dimensionAndMeasureNameValueMap) {
        IDataModel model = this.getModel();
        this.getModel().deleteEntryData("basedataentry");
        model.beginInit();
        this.getModel().batchCreateNewEntryRow("basedataentry", dimensionAndMeasureNameValueMap.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("basedataentry");
        // The row type is read from the first new row and reused for all rows, because every row
        // of the entry shares that type.
        DynamicObjectType baseDataEntryType = entryEntity.get(0).getDynamicObjectType();
        int index = 0;
        // A running index pairs the n-th map entry with the n-th new row. Both have the same count
        // because the rows were created from the map's size.
        for (Map.Entry<String, String> entry : dimensionAndMeasureNameValueMap.entrySet()) {
            DynamicObject dynamicObject = entryEntity.get(index);
            baseDataEntryType.getProperty("dimensionname").setValueFast(dynamicObject, entry.getKey());
            baseDataEntryType.getProperty("dimensionvalue").setValueFast(dynamicObject, entry.getValue());
            index++;
        }
        model.endInit();
    }
}
