/*
 * Drives an execution-result form for analysis execution logs. After data binding it shows or
 * hides fields and panels by the model's period dimension type and the log's execution mode, and
 * fills adjust-entry rows with each adjust bill's number and status. The "viewdata" operation
 * finds the rule execution log for the selected row and opens a trace report. The "writeoff"
 * operation asks for confirmation, and confirmCallBack, matched by callback id, builds a write-off
 * DTO from the header fields and submits it to the task execute engine. The only state these steps
 * share is the form model.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.formplugin.util.DimensionDyUtil;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;

public class ExecutionResultFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        // Registering here routes clicks on the adjust entry's link cells to hyperLinkClick;
        // without it the adjustnumber links open nothing.
        EntryGrid entryGrid = this.getView().getControl("adjustentry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();
        IFormView view = getView();
        // The setValue calls up to endInit only reload or derive display values, and
        // setDataChanged(false) at the end keeps them from counting as user edits.
        model.beginInit();
        // Reload the start period from the base entity named in the item class type field
        String baseEntity = (String)model.getValue("itemclasstypefield");
        // The start period is reloaded only when the entity name is non-empty and a period is
        // already set; its id is read from startperiod_id and looked up in that named entity.
        if (StringUtils.isNotEmpty(baseEntity) && model.getValue("startperiod") != null) {
            Object periodId = model.getValue("startperiod_id");
            if (periodId != null) {
                model.setValue("startperiod", BusinessDataServiceHelper.loadSingleFromCache(periodId, baseEntity));
            }
        }
        // Show the date range or the start period depending on the model's period dimension type
        DimensionTypeEnum periodDimensionType = DimensionDyUtil.getDimensionTypeCodeFromNess((Long) model.getValue("analysis_model_id"), DimensionNecessityEnum.PERIOD);
        // Both fields are hidden first, so a period dimension type other than DATE, DATABASE or
        // PERIOD, including null, leaves neither visible.
        view.setVisible(Boolean.FALSE, "daterange", "startperiod");
        if (periodDimensionType == DimensionTypeEnum.DATE) {
            view.setVisible(Boolean.TRUE, "daterange");
        } else if (periodDimensionType == DimensionTypeEnum.DATABASE || periodDimensionType == DimensionTypeEnum.PERIOD) {
            view.setVisible(Boolean.TRUE, "startperiod");
        }

        view.setVisible(Boolean.FALSE, "itemclasstypefield");
        String executionMode = (String) model.getValue("execution_mode");
        // In write-off mode only flexpanelap is hidden. Execute and adjust modes each keep one
        // entry grid and hide the other.
        if (ExecutionModeEnum.writeOff.getCodeString().equals(executionMode)) {
            view.setVisible(Boolean.FALSE, "flexpanelap");
        } else if (ExecutionModeEnum.execute.getCodeString().equals(executionMode)) {
            view.setVisible(Boolean.FALSE, "adjustentry");
            String executionStatus = (String) model.getValue("execution_status");
            // A failed execution shows the execution time and status columns and hides operate and
            // write-off status. A non-failed one does the reverse. The panel whose collapse is
            // disabled flips the same way.
            boolean executeFailure = PASyncLogStatusEnum.FAILURE.getCodeString().equals(executionStatus);
            view.setVisible(!executeFailure, "operate", "entry_writeoffstatus");
            view.setVisible(executeFailure, "entry_executiontime", "entry_executionstatus");
            Container hideContainer = this.getControl(executeFailure ? "flexpanelap" : "flexpanelap1");
            hideContainer.setCollapseable(Boolean.FALSE);
            int entryRowCount = model.getEntryRowCount("entryentity");
            // Only the last entry row is checked. For example, with 3 rows, row index 2 is read,
            // and if its status is FAILURE that one cell is drawn in red.
            if (executeFailure && entryRowCount > 0) {
                String entryStatus = (String) model.getValue("entry_executionstatus", entryRowCount - 1);
                if (PASyncLogStatusEnum.FAILURE.getCodeString().equals(entryStatus)) {
                    EntryGrid entry = this.getControl("entryentity");
                    List<CellStyle> cellStyleList = new ArrayList<>(1);
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setRow(entryRowCount - 1);
                    cellStyle.setForeColor("red");
                    cellStyle.setFieldKey("entry_executionstatus");
                    cellStyleList.add(cellStyle);
                    entry.setCellStyle(cellStyleList);
                }
            }
        } else if (ExecutionModeEnum.adjust.getCodeString().equals(executionMode)) {
            Container hideContainer = this.getControl("flexpanelap1");
            hideContainer.setCollapseable(Boolean.FALSE);
            view.setVisible(Boolean.FALSE, "entryentity");
            view.setVisible(Boolean.TRUE, "adjustentry");
            int adjustEntryRow = model.getEntryRowCount("adjustentry");
            // The set removes duplicate adjust ids, so each id appears once in the query. Two rows
            // with the same id are both filled from one map entry.
            Set<Long> adjustIdSet = new HashSet<>(adjustEntryRow);
            for (int i = 0; i < adjustEntryRow; i++) {
                Long currentRowAdjustId = (Long) model.getValue("adjustid", i);
                adjustIdSet.add(currentRowAdjustId);
            }
            Map<Long, Tuple<String, String>> infoMap = new HashMap<>(adjustEntryRow);
            QFilter idFilter = new QFilter("id", "in", adjustIdSet);
            DynamicObjectCollection adjustCol = QueryServiceHelper.query("pa_dataadjust", "id,billno,adjuststatus", idFilter.toArray());
            if (adjustCol != null && !adjustCol.isEmpty()) {
                for (DynamicObject adjustObj : adjustCol) {
                    infoMap.put(adjustObj.getLong("id"), new Tuple<>(adjustObj.getString("billno"), adjustObj.getString("adjuststatus")));
                }
            }
            // Rows whose adjustid matched no pa_dataadjust record keep their current adjustnumber
            // and writeoffstatus.
            for (int i = 0; i < adjustEntryRow; i++) {
                Long currentRowAdjustId = (Long) model.getValue("adjustid", i);
                Tuple<String, String> numberAndOffStatus = infoMap.get(currentRowAdjustId);
                if (numberAndOffStatus != null) {
                    model.setValue("adjustnumber", numberAndOffStatus.item1, i);
                    model.setValue("writeoffstatus", numberAndOffStatus.item2, i);
                }
            }
            // The refresh is needed because the rows were changed in the model after binding.
            view.updateView("adjustentry");
        }
        model.endInit();
        view.updateView("fieldsetpanelap");
        model.setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The current entryentity row is read once and used by both operations below.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Long execLogId = (Long) this.getModel().getValue("id");
        Long modelId = (Long) this.getModel().getValue("analysis_model_id");

        // Both operations stop at this point when the model-version check returns a non-empty
        // message, and that message is shown as a tip.
        if ("viewdata".equals(args.getOperateKey()) || "writeoff".equals(args.getOperateKey())) {
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                this.getView().showTipNotification(modelNewVersionMsg);
                return;
            }
        }

        switch (args.getOperateKey()) {
            case "viewdata":
            	Long ruleId = (Long) this.getModel().getValue("rule_pk", rowIndex);
                // The rule log must match both this execution log and the selected row's rule. If
                // none matches, a tip is shown and no report opens.
                QFilter ruleExecLogFilter = new QFilter("execution_logpk", "=", execLogId).and(new QFilter("rule_pk", "=", ruleId));
                DynamicObject ruleExecLog = QueryServiceHelper.queryOne("pa_ruleexeclog", "id,detailtime", ruleExecLogFilter.toArray());
                if(ruleExecLog == null) {
                	getView().showTipNotification(ResManager.loadKDString("查不到规则执行日志。", "ExecutionResultFormPlugin_0", "fi-pa-formplugin"));
                	return;
                }
                // The rule log's detailtime becomes the report's timestamp parameter.
                final Long detailTime = ruleExecLog.getLong("detailtime");
            	final Long ruleLogId = ruleExecLog.getLong("id");
            	openResultTracePage(execLogId, ruleLogId, detailTime);
                break;
            case "writeoff":
                String writeOffStatus = (String) this.getModel().getValue("entry_writeoffstatus", rowIndex);
                // Status "4" is the case the message reports as already written off, so no
                // confirmation is offered.
                if ("4".equals(writeOffStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前行数据已冲销，无需重复处理。", "ExecutionResultFormPlugin_1", "fi-pa-formplugin"));
                } else {
                    // The callback id "entry_writeoffstatus" is the key confirmCallBack checks
                    // before it submits anything.
                    this.getView().showConfirm(ResManager.loadKDString("执行后将清除所选规则及之后相同组织和期间内执行的规则的所有业务处理结果，恢复至数据同步后的状态，是否继续执行？", "ExecutionResultFormPlugin_2", "fi-pa-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("entry_writeoffstatus", this));
                }
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only the adjustnumber column reacts. It opens that row's pa_dataadjust bill in view
        // status in a new main tab.
        if ("adjustnumber".equals(fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            IDataModel model = this.getModel();
            Long adjustId = (Long) model.getValue("adjustid", rowIndex);
            BillShowParameter bsp = new BillShowParameter();
            bsp.setPkId(adjustId);
            bsp.setFormId("pa_dataadjust");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String result = event.getResultValue();
        // Any answer other than Yes ends the callback without doing anything.
        if (MessageBoxResult.Yes.name().equals(result)) {
            IDataModel model = getModel();
            IFormView view = getView();
            String callBackId = event.getCallBackId();
            if ("entry_writeoffstatus".equals(callBackId)) {
                // The current row is read again when the dialog closes, and the submission acts on
                // that row.
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                Long id = (Long) model.getValue("id");
                // The row's own entry id identifies the log rule entry. Submission happens only
                // when it is greater than 0, so an id of 0 submits nothing.
                Long logRuleEntryId = (Long) model.getEntryEntity("entryentity").get(rowIndex).get("id");
                Long currentBusinessRuleId = (Long) model.getValue("entry_businessrule_id", rowIndex);
                // buildDto fills the header-level fields. The edit log id, the row's business
                // rule, write-off type '1' and the entry id are added here.
                ExecutionLogDTO executionLog = this.buildDto();
                executionLog.setEditLogId(id);
                executionLog.setCurrentRowBusinessRuleId(currentBusinessRuleId);
                executionLog.setWriteOffType('1');
                executionLog.setLogRuleEntryId(logRuleEntryId);

                if (logRuleEntryId > 0L) {
                    // The request is refused with the closed-period tip when
                    // validatePrePeriodStatus returns true for the model and validatePeriodStatus
                    // returns false for the model, org and start period.
                    if (FormPluginUtil.validatePrePeriodStatus(executionLog.getAnalysisModel()) && !FormPluginUtil.validatePeriodStatus(executionLog.getAnalysisModel(), executionLog.getOrgField(), executionLog.getStartPeriod())) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", "ExecutionResultFormPlugin_4", "fi-pa-formplugin"));
                    } else {
                        TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
                        // The success message says only that the request was submitted. Its
                        // outcome is checked in the execution log list.
                        taskExecuteEngineService.work(executionLog);
                        view.showSuccessNotification(ResManager.loadKDString("提交成功，可在执行日志列表查询执行情况。", "ExecutionResultFormPlugin_3", "fi-pa-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * Copies system, model, org, item class type and start period from the header. It fixes the
     * mode to writeOff, the status to NEW and the execution type to "1". The execution time and
     * detail time are both taken from the current clock.
     */
    private ExecutionLogDTO buildDto() {
        IDataModel model = this.getModel();
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setAnalysisSystem((Long) model.getValue("analysis_system_id"));
        dto.setAnalysisModel((Long) model.getValue("analysis_model_id"));
        dto.setOrgField((Long) model.getValue("org_field_id"));
        dto.setExecutionMode(ExecutionModeEnum.writeOff);
        dto.setItemClassTypeField((String) model.getValue("itemclasstypefield"));
        dto.setStartPeriod((Long) model.getValue("startperiod_id"));
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType("1");
        return dto;
    }
    
    private void openResultTracePage(Long execLogId, Long execRuleLogId, Long timestamp) {
    	// The execution log is loaded by id. If it cannot be found, a KDBizException is thrown, so
    	// no report opens.
    	final DynamicObject execLogObj = BusinessDataServiceHelper.loadSingleFromCache(execLogId, "pa_executionlog");
		
    	if (execLogObj == null) {
			throw new KDBizException(ResManager.loadKDString("找不到执行结果", "ProcessViewReportFormPlugin2_0", "fi-pa-formplugin"));
		}

		final DynamicObject analysisModel = execLogObj.getDynamicObject("analysis_model");
		final DynamicObject analysisSystem = execLogObj.getDynamicObject("analysis_system");
		// The model and system names and the model's primary key are read from the log's linked
		// objects and passed to the report as display parameters.
		String analysisModelName = analysisModel.getString("name");
		String sysName = analysisSystem.getString("name");
		final Object modelId = analysisModel.getPkValue();
		
		ReportShowParameter param = new ReportShowParameter();
		// The execution log id is passed under both "id" and "execlogid". "subexeclogid" carries
		// the rule log id and "timestamp" carries the detailtime read in afterDoOperation.
		param.getCustomParams().put("id", execLogId);
		param.getCustomParams().put("execlogid", execLogId);
		param.getCustomParams().put("subexeclogid", execRuleLogId);
		param.getCustomParams().put("isNeedColor", false);
		param.getCustomParams().put("shownumber", false);
		param.getCustomParams().put("timestamp", timestamp);
		// pa_reviewsource_2 is the report form opened, in a new main tab.
		param.setFormId("pa_reviewsource_2");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getCustomParams().put("report_analysis", sysName);
		param.getCustomParams().put("report_analysis_model", analysisModelName);
		param.getCustomParams().put("report_analysis_model_id", modelId);
		this.getView().showForm(param);
	}
}
