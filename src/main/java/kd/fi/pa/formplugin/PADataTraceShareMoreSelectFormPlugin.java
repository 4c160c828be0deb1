/*
 * Runs a modal picker that lists the allocation details produced by one sub-execution log as cards
 * and lets the user choose which of them, at most ten, the calling trace view should show. openBy
 * packs a trace node's ids into custom parameters and opens the form. afterCreateNewData builds
 * the cards from those parameters, and afterBindData, which runs later, fills the header labels
 * and ticks the cards chosen earlier. Clicking a card keeps the traced card selected and shows the
 * full dimension breakdown of a selected card. On confirm, the chosen detail ids and the original
 * parameters go back to the parent through the shareDetailSelect close callback.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.review.DataReviewHelper;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.dto.PASummaryDataByStampDTO;
import kd.fi.pa.review.model.Node;

/**
 * The plugin is its own row-click listener, so card selection changes arrive in entryRowClick;
 * every handler reads its inputs from the custom parameters that openBy set.
 */
public class PADataTraceShareMoreSelectFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Form number opened by openBy; that form holds the cardentry and dimensionentry entries and
     * the labels this plugin fills.
     */
    private static final String FORM_ID = "pa_data_review_select";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The row-click hook and the confirm-button click are registered here, before any user
        // event; without them entryRowClick and click never run.
        CardEntry cardentry = (CardEntry) this.getControl("cardentry");
        cardentry.addRowClickListener(this);
        this.addClickListeners("confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCardEntry();
    }

    /**
     * Builds one card per allocated detail of the sub-execution log, with the largest measure
     * value first, so card index i matches the i-th element of the sorted list.
     */
    private void initCardEntry() {
        // 需要显示所有再分摊的数据
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");
        Long parentSummaryId = Long.parseLong((String) formShowParameter.getCustomParam("summaryId"));
        Long subExecLogId = Long.parseLong((String) formShowParameter.getCustomParam("subExecLogId"));
        // 按照金额降序排序
        List<DynamicObject> detailsByExecLogId = DataReviewHelper.getDetailsByExecLogId(modelId, parentSummaryId, subExecLogId, measureNumber, DataStatusEnum.ALLOCATE)
                .stream().sorted(Comparator.comparing((DynamicObject detail) -> detail.getBigDecimal(measureNumber),
                        Comparator.reverseOrder())).collect(Collectors.toList());
        // An empty result leaves the card entry without rows and skips the share-rule lookup
        // below.
        if (CollectionUtils.isEmpty(detailsByExecLogId)) {
            return;
        }
        // Rows are created in one batch and then filled directly through their property handles
        // rather than through per-field model calls.
        this.getModel().batchCreateNewEntryRow("cardentry", detailsByExecLogId.size());
        DynamicObjectCollection rows = this.getModel().getEntryEntity("cardentry");
        DynamicProperty detailId = rows.getDynamicObjectType().getProperty("detailid");
        DynamicProperty cardAmount = rows.getDynamicObjectType().getProperty("cardamount");
        DynamicProperty cardOrg = rows.getDynamicObjectType().getProperty("cardorg");
        DynamicProperty cardAccount = rows.getDynamicObjectType().getProperty("cardaccount");
        DynamicProperty cardDimension = rows.getDynamicObjectType().getProperty("carddimension");
        DynamicProperty proportion = rows.getDynamicObjectType().getProperty("proportion");
        // 分析模型
        DynamicObject anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        // 必要维度
        Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityMap = DataReviewHelper.getDimensionNecessityMap(anaModel);
        // 所有明细分摊后的总值
        BigDecimal totalMeasureValue = detailsByExecLogId.stream().map(detail -> detail.getBigDecimal(measureNumber)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // Resolved once for all cards, so every card names the same dimension; this throws when
        // the share rule has no receive dimension other than the org.
        DynamicObject firstDimensionInShareRule = getFirstDimensionWhichNotOrgInShareRule(subExecLogId, anaModel);
        int i = 0;
        for (DynamicObject detail : detailsByExecLogId) {
            // rows and detailsByExecLogId have the same size and order, so i pairs each detail
            // with its card.
            DynamicObject cardEntity = rows.get(i);
            // 保留四位小数
            BigDecimal measureValue = detail.getBigDecimal(measureNumber) != null
                    ? detail.getBigDecimal(measureNumber).setScale(4, BigDecimal.ROUND_HALF_UP)
                    : BigDecimal.ZERO.setScale(4, BigDecimal.ROUND_HALF_UP);
            // The stored detail id is what preselection, the traced-card check and the returned
            // selection all compare against.
            detailId.setValueFast(cardEntity, detail.getLong("id"));
            cardAmount.setValueFast(cardEntity, String.format(ResManager.loadKDString("发生额 %s", "PADataTraceShareMoreSelectFormPlugin_0", "fi-pa-plugin"), measureValue));
            // The org and account lines are filled only when the analysis model defines those
            // necessary dimensions; otherwise those fields stay blank.
            DynamicObject orgDimension = dimensionNecessityMap.get(DimensionNecessityEnum.ORG);
            if (orgDimension != null) {
                cardOrg.setValueFast(cardEntity, String.format(ResManager.loadKDString("组织 : %s", "PADataTraceShareMoreSelectFormPlugin_1", "fi-pa-plugin"), DataReviewHelper.translateDataValueToDimensionValue(orgDimension, detail)));
            }
            DynamicObject accountDimension = dimensionNecessityMap.get(DimensionNecessityEnum.ACCOUNT);
            if (accountDimension != null) {
                cardAccount.setValueFast(cardEntity, String.format(ResManager.loadKDString("科目 : %s", "PADataTraceShareMoreSelectFormPlugin_2", "fi-pa-plugin"), DataReviewHelper.translateDataValueToDimensionValue(accountDimension, detail)));
            }
            // The third line pairs the share dimension's name with this detail's value for it.
            cardDimension.setValueFast(cardEntity, String.format("%1$s : %2$s", firstDimensionInShareRule.getString("name"), DataReviewHelper.translateDataValueToDimensionValue(firstDimensionInShareRule, detail)));
            // 除以全部分摊后的总值
            if (totalMeasureValue.compareTo(BigDecimal.ZERO) != 0) {
                // Percent of the total with two decimals: amounts 30 and 90 give a total of 120,
                // so 30 × 100 / 120 = 25.00 and 90 gives 75.00, each followed by a percent sign.
                proportion.setValueFast(cardEntity, String.format(ResManager.loadKDString("占比%s", "PADataTraceShareMoreSelectFormPlugin_3", "fi-pa-plugin"), detail
                        .getBigDecimal(measureNumber).multiply(new BigDecimal("100"))
                        .divide(totalMeasureValue, 2, BigDecimal.ROUND_HALF_UP)) + "%");
            } else {
                // A zero total would make divide throw ArithmeticException, so each card shows
                // 0.00% instead.
                proportion.setValueFast(cardEntity, "0.00%");
            }
            i++;
        }
    }

    /**
     * Reads the share rule of the sub-execution log and returns the first receive dimension, in
     * rule order, whose number differs from the model's org dimension; for example, receive
     * dimensions org, product, customer yield product. Throws KDBizException when every receive
     * dimension is the org. Both the cards and the dimension label call this, so they name the
     * same dimension.
     */
    private DynamicObject getFirstDimensionWhichNotOrgInShareRule(Long subExecLogId, DynamicObject anaModel) {
        // 获取非组织维度的情况下，规则中第一个维度
        PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
        // 排除组织维度，取按规则中第一个维度
        String orgDimensionNumber = DataReviewHelper.getDimensionNecessityMap(anaModel).get(DimensionNecessityEnum.ORG)
                .getString("number");
        List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos()
                .stream().map(t -> t.item1).collect(Collectors.toList());
        return receiveDimensions.stream().filter(dimension -> !orgDimensionNumber.equals(dimension.getString("number")))
                .findFirst().orElseThrow(() -> new KDBizException(ResManager.loadKDString("当前推导业务流程不存在非组织外的源维度", "PADataTraceShareMoreSelectFormPlugin_4", "fi-pa-plugin")));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after afterCreateNewData has built the cards, so initDefaultSelectedCard finds rows
        // to select.
        super.afterBindData(e);
        initPanelInfo();
        // 初始化默认选择
        initDefaultSelectedCard();
        // 填充完数据后，维度框架展示
        getView().setVisible(Boolean.TRUE, "dimensionentry");
    }

    /**
     * Indexes of the ticked cards as held in the control's current grid state; used by the
     * ten-card limit and by getDetailIdsByRows.
     */
    private int[] getSelectedCardRow() {
        CardEntry cardEntry = (CardEntry) this.getControl("cardEntry");
        return cardEntry.getEntryState().getSelectedRows();
    }

    /**
     * Fills the header labels from the parent summary identified by modelId, summaryId,
     * measureNumber and dateStamp: the measure as name : value, the org and account lines only
     * when the model has them, the first non-org share dimension with the summary's value for it,
     * and the share rule type.
     */
    private void initPanelInfo() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        Long summaryId = Long.parseLong((String) formShowParameter.getCustomParam("summaryId"));
        String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");
        Long dateStamp = Long.parseLong((String) formShowParameter.getCustomParam("dateStamp"));
        PASummaryDataByStampDTO paSummaryDataByStampDTO = new PASummaryDataByStampDTO(modelId, summaryId, measureNumber, dateStamp);
        Tuple<String, String> measureNameAndValue = paSummaryDataByStampDTO.getMeasureNameAndValue();
        Label amountLabel = (Label) this.getControl("amountlabel");
        amountLabel.setText(String.format("%1$s : %2$s", measureNameAndValue.item1, measureNameAndValue.item2));
        Tuple<String, String> orgNameAndValue = paSummaryDataByStampDTO.getNecessaryDimensionNameAndValue(DimensionNecessityEnum.ORG);
        if (orgNameAndValue != null) {
            Label orgLabel = (Label) this.getControl("orglabel");
            orgLabel.setText(String.format("%1$s : %2$s", orgNameAndValue.item1, orgNameAndValue.item2));
        }
        Tuple<String, String> accountNameAndValue = paSummaryDataByStampDTO.getNecessaryDimensionNameAndValue(DimensionNecessityEnum.ACCOUNT);
        if (accountNameAndValue != null) {
            Label accountLabel = (Label) this.getControl("accountlabel");
            accountLabel.setText(String.format("%1$s : %2$s", accountNameAndValue.item1, accountNameAndValue.item2));
        }
        // 获取本次下钻，第一下钻的维度名称和值
        Long subExecLogId = Long.parseLong((String) formShowParameter.getCustomParam("subExecLogId"));
        // The same dimension choice as the cards, but valued from the summary record rather than
        // from a detail.
        DynamicObject firstDimensionWhichNotOrgInShareRule = getFirstDimensionWhichNotOrgInShareRule(subExecLogId, paSummaryDataByStampDTO.getAnaModel());
        String firstDimensionName = firstDimensionWhichNotOrgInShareRule.getString("name");
        String firstDimensionValue = DataReviewHelper.translateDataValueToDimensionValue(firstDimensionWhichNotOrgInShareRule, paSummaryDataByStampDTO.getSummary());
        Label firstDimensionLabel = (Label) this.getControl("dimensionlabel");
        firstDimensionLabel.setText(String.format("%1$s : %2$s", firstDimensionName, firstDimensionValue));
        // 获取本次分摊规则
        PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
        // 规则枚举需要转换一下
        LocaleString shareTypeName = ((ComboProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiverule"))
                .getComboItems().stream().filter(item -> shareRuleInfoDTO.getShareTypeEnum().getType().equals(item.getValue()))
                .map(ValueMapItem::getName).findFirst().orElse(null);
        // The type name comes from matching the rule's type code against the receiverule combo
        // items of pa_sharerulenew; with no match the label is set to an empty string.
        Label shareRuleLabel = (Label) this.getControl("sharerulelabel");
        shareRuleLabel.setText(shareTypeName == null ? "" : shareTypeName.toString());
    }

    /**
     * Ticks the cards whose detail id is in selectedDetailIds, the dataId values openBy collected.
     * Example: ids [A, C] against cards A, B, C fill indexes 0 and 2; the array is sized to the id
     * count and trimmed to the filled count, so ids without a card add nothing.
     */
    private void initDefaultSelectedCard() {
        // 在弹出页面后，需要勾选之前已经选择的卡片
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Object> selectedDetailIds = (List<Object>) formShowParameter.getCustomParam("selectedDetailIds");
        DynamicObjectCollection cardEntry = this.getModel().getEntryEntity("cardentry");
        int index = 0;
        int[] selectedIndexes = new int[selectedDetailIds.size()];
        for (int i = 0; i < cardEntry.size(); i++) {
            DynamicObject detailEntity = cardEntry.get(i);
            // Ids are compared as strings, matching the string dataIds that openBy stores.
            if (selectedDetailIds.contains(detailEntity.getString("detailid"))) {
                selectedIndexes[index++] = i;
            }
        }
        CardEntry cardEntryControl = (CardEntry) this.getControl("cardEntry");
        // Keeps the current focus row while applying the preselection.
        // Only the filled slots are selected; ids without a card leave none.
        cardEntryControl.selectRows(Arrays.copyOf(selectedIndexes, index), cardEntryControl.getEntryState().getFocusRow());
    }

    @Override
    public void click(EventObject evt) {
        // Confirm hands the selection back only when ten or fewer cards are ticked; otherwise a
        // tip is shown and the form stays open.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            // 点击确认按钮后，需要返回选中的卡片的detailId集合
            // 添加限制不能超过10个卡片
            if (getSelectedCardRow().length > 10) {
                this.getView().showTipNotification(ResManager.loadKDString("最多允许展示10个分摊明细卡片。", "PADataTraceShareMoreSelectFormPlugin_6", "fi-pa-plugin"));
                return;
            }
            // Apart from the new selection, every value is echoed from the custom parameters so
            // the parent's shareDetailSelect callback can locate the nodes to update.
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // Sized for the eight entries put below.
            Map<String, Object> returnParamMap = new HashMap<>(8);
            returnParamMap.put("modelId", formShowParameter.getCustomParam("modelId"));
            returnParamMap.put("newSelectedDetailIds", getDetailIdsByRows());
            returnParamMap.put("parentNodeId", formShowParameter.getCustomParam("parentNodeId"));
            returnParamMap.put("summaryId", formShowParameter.getCustomParam("summaryId"));
            returnParamMap.put("measureNumber", formShowParameter.getCustomParam("measureNumber"));
            returnParamMap.put("moreNodeId", formShowParameter.getCustomParam("moreNodeId"));
            returnParamMap.put("trunkDetailDataId", formShowParameter.getCustomParam("trunkDetailDataId"));
            // The node-id list openBy stored as selectedNodeIds goes back under the key
            // oldSelectedDetailIds.
            returnParamMap.put("oldSelectedDetailIds", formShowParameter.getCustomParam("selectedNodeIds"));
            // Data is returned before close so the close callback registered in openBy receives
            // this map.
            getView().returnDataToParent(returnParamMap);
            getView().close();
        }
    }

    /**
     * Walks the card rows with a running index and keeps the detail ids of the selected ones, so
     * the list follows card order (largest amount first), not click order. Example: selected rows
     * [3, 0] give the ids of card 0 then card 3.
     */
    private List<Long> getDetailIdsByRows() {
        int[] selectedCardRow = getSelectedCardRow();
        int cardIndex = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cardentry");
        List<Long> detailIds = new ArrayList<>(selectedCardRow.length);
        for (DynamicObject detailCard : entryEntity) {
            if (ArrayUtils.contains(selectedCardRow, cardIndex)) {
                detailIds.add(detailCard.getLong("detailid"));
            }
            cardIndex++;
        }
        return detailIds;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Handles a card click after the control has updated its selection: the traced card cannot
        // end up unselected, a selected focused card opens its detail panel, and an unselected one
        // hides it.
        RowClickEventListener.super.entryRowClick(evt);
        CardEntry cardEntry = (CardEntry) this.getControl("cardEntry");
        AbstractGrid.GridState entryState = cardEntry.getEntryState();
        int focusRow = entryState.getFocusRow();
        int[] selectedRows = entryState.getSelectedRows();
        // 追溯的数据不能被隐藏
        if (focusRow == getTrunkDetailCardIndex() && !ArrayUtils.contains(selectedRows, focusRow)) {
            this.getView().showTipNotification(ResManager.loadKDString("被追溯的数据不能隐藏。", "PADataTraceShareMoreSelectFormPlugin_7", "fi-pa-plugin"));
            // Rebuilds the selection with the traced card first, then the rest: selected [2, 4]
            // with traced card 0 become [0, 2, 4].
            int[] selectedRowsWithTrunk = new int[selectedRows.length + 1];
            selectedRowsWithTrunk[0] = focusRow;
            System.arraycopy(selectedRows, 0, selectedRowsWithTrunk, 1, selectedRows.length);
            CardEntry cardEntryControl = (CardEntry) this.getControl("cardEntry");
            cardEntryControl.selectRows(selectedRowsWithTrunk, focusRow);
            // Returning here leaves the detail panel as it was.
            return;
        }
        // 点中选中的卡片，则发起请求，获取详情
        if (ArrayUtils.contains(selectedRows, focusRow)) {
            getView().setVisible(Boolean.TRUE, "flex_detail");
            initDimensionEntryInfo(focusRow);
        } else {
            // 未选中的卡片隐藏详情
            getView().setVisible(Boolean.FALSE, "flex_detail");
        }
    }

    /**
     * Scans the cards in order for the one whose detailid string equals trunkDetailDataId; a blank
     * parameter or an id with no card raises KDBizException, which ends the click handling.
     */
    private int getTrunkDetailCardIndex() {
        String trunkDetailDataId = (String) getView().getFormShowParameter().getCustomParam("trunkDetailDataId");
        if (StringUtils.isBlank(trunkDetailDataId)) {
            throw new KDBizException("trunkDetailDataId is null.");
        }
        DynamicObjectCollection cardEntry = this.getModel().getEntryEntity("cardentry");
        for (int i = 0; i < cardEntry.size(); i++) {
            DynamicObject detailEntity = cardEntry.get(i);
            if (detailEntity.getString("detailid").equals(trunkDetailDataId)) {
                return i;
            }
        }
        throw new KDBizException("trunkDetailDataId is not exist.");
    }

    /**
     * Rebuilds the detail panel for one card: clears dimensionentry, reloads the detail record by
     * its id and writes one row per model dimension plus one extra row for the traced measure.
     */
    private void initDimensionEntryInfo(int focusRow) {
        this.getModel().deleteEntryData("dimensionentry");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = Long.parseLong((String) formShowParameter.getCustomParam("modelId"));
        String measureNumber = (String) formShowParameter.getCustomParam("measureNumber");
        // 指标名称和值
        DynamicObject card = this.getModel().getEntryEntity("cardentry").get(focusRow);
        DynamicObject detailById = DataReviewHelper.getDetailById(modelId, card.getLong("detailId"), measureNumber);
        // 从分析模型中获取维度信息，从数据中获取维度值
        DynamicObject anaModel = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        DynamicObjectCollection dimensionEntryInModel = anaModel.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntryInModel = anaModel.getDynamicObjectCollection("measure_entry");
        // N model dimensions give N + 1 rows; with five dimensions, rows 0 to 4 hold dimensions
        // and row 5 the measure. If the measure number is not among the model's measures, the last
        // row stays empty.
        this.getModel().batchCreateNewEntryRow("dimensionentry", dimensionEntryInModel.size() + 1);
        DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("dimensionentry");
        DynamicProperty dimensionName = dimensionEntry.getDynamicObjectType().getProperty("dimensionname");
        DynamicProperty dimensionValue = dimensionEntry.getDynamicObjectType().getProperty("dimensionvalue");
        int index = 0;
        // Values are written between beginInit and endInit and the entry is then refreshed with
        // updateView, since the rows are filled directly rather than through field-change calls.
        this.getModel().beginInit();
        for (DynamicObject entry : dimensionEntryInModel) {
            DynamicObject dynamicObject = dimensionEntry.get(index++);
            DynamicObject dimension = entry.getDynamicObject("dimension");
            dimensionName.setValueFast(dynamicObject, dimension.getString("name"));
            dimensionValue.setValueFast(dynamicObject, DataReviewHelper.translateDataValueToDimensionValue(dimension, detailById));
        }
        for (DynamicObject entry : measureEntryInModel) {
            DynamicObject measure = entry.getDynamicObject("measure");
            // Only the measure the trace follows is shown; the loop stops at its first match.
            if (measure.getString("number").equals(measureNumber)) {
                DynamicObject dynamicObject = dimensionEntry.get(index);
                dimensionName.setValueFast(dynamicObject, measure.getString("name"));
                dimensionValue.setValueFast(dynamicObject, detailById.getBigDecimal(measureNumber));
                break;
            }
        }
        this.getModel().endInit();
        getView().updateView("dimensionentry");
    }

    /**
     * 打开分摊二次选择
     *
     * @param moreNodeId        更多选择节点id
     * @param selectedDetailIds 首次选择已选Id
     * @param shareSummaryNode  分摊汇总节点
     * @param plugin            追溯FormplugIn实例
     */
    public static void openBy(Long moreNodeId, List<Object> selectedDetailIds, Node shareSummaryNode, AbstractFormPlugin plugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(FORM_ID);
        // Modal, so the trace view waits for this picker to close before handling its result.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("moreNodeId", moreNodeId);
        // Each element of selectedDetailIds must be a JSONObject; its id goes into selectedNodeIds
        // and its dataId into selectedDetailIds, in the same order.
        formShowParameter.setCustomParam("selectedNodeIds", selectedDetailIds.stream().map(json -> ((JSONObject) json).getString("id")).collect(Collectors.toList()));
        formShowParameter.setCustomParam("selectedDetailIds", selectedDetailIds.stream().map(json -> ((JSONObject) json).getString("dataId")).collect(Collectors.toList()));
        formShowParameter.setCustomParam("trunkDetailDataId", shareSummaryNode.getData().getTrunkDetailDataId());
        formShowParameter.setCustomParam("parentNodeId", shareSummaryNode.getId());
        formShowParameter.setCustomParam("summaryId", shareSummaryNode.getDataId());
        formShowParameter.setCustomParam("modelId", shareSummaryNode.getModelId());
        formShowParameter.setCustomParam("subExecLogId", shareSummaryNode.getData().getSubExecLogId());
        formShowParameter.setCustomParam("measureNumber", shareSummaryNode.getData().getMeasureNumber());
        formShowParameter.setCustomParam("dateStamp", shareSummaryNode.getDetailDatestamp());
        // The callback key shareDetailSelect routes the map returned on confirm to the calling
        // plugin's close handler.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "shareDetailSelect"));
        plugin.getView().showForm(formShowParameter);
    }
}
