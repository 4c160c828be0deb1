/*
 * Drives the edit form of a derivation rule, which fills target dimensions by one of three modes
 * held in derivationmode: a mapping table (A), a mapping relationship (B) or a script (C). The
 * mode decides which panels show, which entries are reset and which fields are mandatory;
 * processEntryEntity runs on new data, on binding and on each mode change, and processMustInput
 * runs on new data and on mode changes. Choosers open from click(), either as F7 lists or as the
 * modal pa_fieldlist form, and return through closedCallBack, which writes paired display and raw
 * values, while propertyChanged clears values that belonged to a replaced choice. The page cache
 * carries per-dimension group filters under dimensionFilters and the last save error under
 * shareRuleErrorKey, and beforeDoOperation stops a save until the sender rows and the current
 * mode's entries validate.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FieldTypeEnum;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 派生规则表单插件
 */
public class PADerivationRulePlugin extends AbstractBasePlugIn {

	public static final Log logger = LogFactory.getLog(PADerivationRulePlugin.class);

	private static final String ALGO_KEY = PADerivationRulePlugin.class.getName();

	/**
	 * The mode codes below are used in the switch statements on derivationmode, and processInit
	 * and propertyChanged also compare them with the condition (combofield) of each sender row.
	 */
	private static final String FIELD_COMBO = "derivationmode"; // 派生方式FIELD
	private static final String DERIVATION_MODE_MAPPING_MAP = "A"; // 派生方式-映射表
	private static final String DERIVATION_MODE_MAPPING_RELATIONSHIP = "B"; // 派生方式-映射关系
	private static final String DERIVATION_MODE_SCRIPT = "C"; // 派生方式-自定义脚本

	private static final String FIELD_MAPPING_MAP = "mappingmap"; // 映射表FIELD
	private static final String FIELD_MAPPING_MAP_TYPE = "mappingmaptype"; // 映射表类型FIELD
	private static final String PANEL_SCRIPT = "fs_script"; // 脚本面板KEY
	private static final String FIELD_CODE_EDIT = "usercodeeditap"; // 脚本编辑器

	private static final String FIELD_MAPPING_RELATIONSHIP = "mappingrelationship"; // 映射关系F7
	
	private static final String PANEL_MAPPING_MAP = "mappingmappanel"; // 映射表面板KEY
	private static final String PANEL_MAPPING_STRUCTURE = "mappingstructurepanel"; // 映射关系结构面板KEY

	/**
	 * List F7 form that click() opens to pick the entity serving as the mapping table.
	 */
	private static final String VIEW_LISTF7_BASEDATA = "bos_listf7";

	private static final String FIELD_MAPPING = "sourcefield"; // 来源维度
	private static final String FIELD_TARGET = "targetfield"; // 目标维度
	/**
	 * Each "_e" field pairs with a raw field whose key is the same without the two-character
	 * suffix. propertyChanged relies on this pairing to clear the raw value, so any new key added
	 * to that case must follow the same pattern.
	 */
	private static final String FIELD_DEFAULT_TARGET_TEXT_E = "default_text_e"; // 映射字段默认值(显示值)
	private static final String FIELD_DEFAULT_TARGET_TEXT = "default_text"; // 映射字段默认值(原始值)
	/**
	 * Hold the source number of a target dimension's base data or assistant data.
	 * processMappingEntry sets at most one of the two per row, and the default value chooser
	 * receives both.
	 */
	private static final String FIELD_TARGET_TYPE_BASE_DATA = "fieldtype_basedata";
	private static final String FIELD_TARGET_TYPE_ASSISTANT = "fieldtype_assistant";
	private static final String ENTRY_SOURCE = "source_entryentity"; // 来源维度分录
	private static final String ENTRY_TARGET = "target_entryentity"; // 目标维度分录

	private static final String DIMENSION_MAPPING_TABLE_SOURCE = "mt_source"; // 映射表来源维度
	private static final String FIELD_MAPPING_TABLE_SOURCE = "mt_sourcefield"; // 映射来源字段取值
	private static final String FIELD_MAPPING_TABLE_M_SOURCE = "mt_m_sourcefield"; // 基础资料对应来源字段取值
	
	private static final String DIMENSION_MAPPING_TABLE_TARGET = "mt_target"; // 映射表目标维度
	private static final String FIELD_MAPPING_TABLE_TARGET = "mt_targetfield"; // 映射目标字段取值
	private static final String FIELD_MAPPING_TABLE_M_TARGET = "mt_m_targetfield"; // 基础资料对应目标字段取值
	
	private static final String FIELD_MAPPING_TABLE_M_DEFAULT_TEXT = "mt_m_default_text"; // 映射字段默认值(原始值)
	private static final String FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E = "mt_m_default_text_e"; // 基础资料目标字段默认值(显示值)
	private static final String FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_BASE_DATA = "mt_m_fieldtype_basedata"; // 目标基础资料字段默认数据类型(基础资料)
	private static final String FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_ASSISTANT = "mt_m_fieldtype_assistant"; // 目标基础资料字段默认数据类型(辅助资料)
	
	private static final String ENTRY_MAPPING_TABLE_TARGET = "mt_target_entryentity";
	private static final String ENTRY_MAPPING_TABLE_SOURCE = "mt_source_entryentity";

	/**
	 * Number and type fields are filled by processMappingField from the pa_fieldlist result.
	 * propertyChanged blanks them whenever the field value they describe is cleared.
	 */
	private static final String FIELD_MAPPING_TABLE_SOURCE_TYPE = "mt_sourcefield_type"; // 映射来源字段类型
	private static final String FIELD_MAPPING_TABLE_M_SOURCE_TYPE = "mt_m_sourcefield_type"; // 基础资料来源字段类型
	private static final String FIELD_MAPPING_TABLE_SOURCE_NUMBER = "mt_sourcefield_number"; // 映射来源字段编码
	private static final String FIELD_MAPPING_TABLE_M_SOURCE_NUMBER = "mt_m_sourcefield_number"; // 基础资料字段编码
	
	private static final String FIELD_MAPPING_TABLE_TARGET_NUMBER = "mt_targetfield_number"; // 映射目标字段编码
	private static final String FIELD_MAPPING_TABLE_M_TARGET_NUMBER = "mt_m_targetfield_number";//映射目标基础资料字段编码
	
	private static final String FIELD_MAPPING_TABLE_TARGET_TYPE = "mt_targetfield_type"; // 映射目标字段类型
	private static final String FIELD_MAPPING_TABLE_M_TARGET_TYPE = "mt_m_targetfield_type"; // 映射目标基础资料字段类型

	private static final String FIELD_SEND_DIMENSION = "senddimension"; // 发送方维度
	/**
	 * Type numbers of each sender row's dimension, written by processMappingFieldDefaultValue and
	 * read by processSenderDimF7 when it opens the value chooser.
	 */
	private static final String DIMENSION_TYPE_BASE_DATA = "dimensiontype_basedata"; // 维度类型(基础资料)
	private static final String DIMENSION_TYPE_ASSISTANT = "dimensiontype_assistant"; // 维度类型(辅助资料)
	private static final String FIELD_COMBOFIELD = "combofield"; // 发送方条件
	private static final String FIELD_DIMENSIONVALUE_E = "dimensionvalue_e"; // 维度值(显示值)
	private static final String FIELD_DIMENSIONVALUE = "dimensionvalue"; // 维度值(原始值)
	/**
	 * Holds the chosen values, either as a JSON map from primary key to name or as free text for
	 * OTHER dimensions, cut to 255 characters. The companion "_tag" field keeps the full text, and
	 * that full copy is what processInit and processSenderDimF7 read back.
	 */
	private static final String FIELD_DIMENSIONTEXT = "dimensiontext"; // 维度缓存有分隔符
	private static final String ENTRY_SENDER = "sendentryentity"; // 发送方集分录

	/**
	 * Wires clicks and F7 filters once per view. Each filter below reads the form's current
	 * analysis model or system when the F7 opens, not at registration, so a later change of model
	 * changes what the choosers offer.
	 */
	@Override
	public void registerListener(EventObject e) {
		// Each key here reaches click(). Keys that have no case there, such as sourcefield,
		// targetfield, senddimension or combofield, pass through its switch without effect.
		this.addClickListeners(FIELD_MAPPING, FIELD_TARGET, FIELD_DEFAULT_TARGET_TEXT_E, FIELD_MAPPING_MAP,
				FIELD_MAPPING_TABLE_M_SOURCE, FIELD_MAPPING_TABLE_M_TARGET,DIMENSION_MAPPING_TABLE_SOURCE,
				FIELD_MAPPING_TABLE_SOURCE,FIELD_MAPPING_TABLE_TARGET,DIMENSION_MAPPING_TABLE_TARGET,
				FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E, FIELD_SEND_DIMENSION, FIELD_DIMENSIONVALUE_E, FIELD_COMBOFIELD);
		// The sender dimension F7 gets two listeners. The first keeps it to the model's
		// dimensions, and the second hides dimensions already used on sender rows.
		BasedataEdit sendDimensionEdit = (BasedataEdit) this.getControl(FIELD_SEND_DIMENSION);
		sendDimensionEdit.addBeforeF7SelectListener(this.getDimensionBeforeF7SelectListener());
		sendDimensionEdit.addBeforeF7SelectListener(event ->{
			DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_SENDER);
			// With no sender rows there is nothing to exclude, so no filter is added.
			if (CollectionUtils.isEmpty(entry)){
				return;
			}
			// Collects dimension ids from every sender row, including the row being edited, so its
			// current value also drops out of the list. For example, rows holding dimensions 11
			// and 12 give the filter id not in {11, 12}. The "_id" suffix reads the stored key
			// without loading the object.
			Set<Long> ids = entry.stream().filter(dy->!ObjectUtils.isEmpty(dy.get(FIELD_SEND_DIMENSION)))
					.map(dy -> dy.getLong(FIELD_SEND_DIMENSION + "_id"))
					.collect(Collectors.toSet());

			QFilter filter = new QFilter("id", "not in", ids);
			event.addCustomQFilter(filter);
		});


		BasedataEdit mtSourceEdit = (BasedataEdit) this.getControl(DIMENSION_MAPPING_TABLE_SOURCE);
		// Source dimensions are limited to the model's dimensions, the date-time filter and
		// PARuleHelper's enum filter.
		mtSourceEdit.addBeforeF7SelectListener(this.getDimensionBeforeF7SelectListener(PARuleHelper.getEnumFilterInDimension()));
		// After a choice, every source row is checked, not only the edited one, and the field cell
		// is disabled on rows whose dimension type is OTHER. This listener never re-enables a
		// cell; processDimensionField does that when propertyChanged calls it.
		mtSourceEdit.addAfterF7SelectListener(event -> {
			DynamicObjectCollection dys = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_MAPPING_TABLE_SOURCE);

			for (int i = 0; i < dys.size(); i++) {
				DynamicObject dy = dys.get(i);
				DynamicObject dimensionDy = dy.getDynamicObject(DIMENSION_MAPPING_TABLE_SOURCE);
				if (dimensionDy != null){
					DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
					if (DimensionTypeEnum.OTHER == dimensionType){
						this.getView().setEnable(false,i,FIELD_MAPPING_TABLE_SOURCE);
					}
				}
			}
		});


		BasedataEdit mtTargetEdit = (BasedataEdit) this.getControl(DIMENSION_MAPPING_TABLE_TARGET);
		// Target dimensions get the same filters but no after-select step; propertyChanged enables
		// or disables their field cell.
		mtTargetEdit.addBeforeF7SelectListener(this.getDimensionBeforeF7SelectListener(PARuleHelper.getEnumFilterInDimension()));
		
		BasedataEdit analysisModelEdit = (BasedataEdit) this.getControl("analysismodel");
		// Models are limited to the selected analysis system. With no system, this listener adds
		// no filter.
		analysisModelEdit.addBeforeF7SelectListener(event -> {
			DynamicObject dy = this.getModel().getDataEntity().getDynamicObject("analysissystem");
			if (dy == null){
				return;
			}
			// The cast expects the system's primary key to be a long.
			long id = (long) dy.getPkValue();
			QFilter filter = new QFilter("analysis_system", "=", id);
			event.addCustomQFilter(filter);
		});


		BasedataEdit mappingRelationshipEdit = (BasedataEdit) this.getControl(FIELD_MAPPING_RELATIONSHIP);
		// Offers only enabled mapping relationships whose source and target dimensions all belong
		// to the model, found with the two queries below.
		mappingRelationshipEdit.addBeforeF7SelectListener(event -> {
			DynamicObject analysisModelDy = this.getModel().getDataEntity().getDynamicObject("analysismodel");
			// With no model selected, no filter is added, as in the dimension F7s.
			if (analysisModelDy == null){
				return;
			}
			DynamicObjectCollection dimensionEntry = analysisModelDy.getDynamicObjectCollection("dimension_entry");
			List<Object> ids = dimensionEntry.stream().map(dy->dy.get("dimension.id")).collect(Collectors.toList());
			// The first query returns enabled relationships that have at least one source
			// dimension and one target dimension in the model, because the multi-value fields
			// match one value at a time.
			QFilter filter = new QFilter("sourcedim.fbasedataid", "in", ids).and("targetdim.fbasedataid", "in", ids).and(new QFilter("enable","=",EnableStatusEnum.enable.getCodeString()));

			DynamicObjectCollection cols = QueryServiceHelper.query("pa_mappingrelationship","id,sourcedim.fbasedataid,targetdim.fbasedataid",new QFilter[]{filter});
			List<Long> selectIds =  cols.stream().map(dy->dy.getLong("id")).collect(Collectors.toList());
			// Among those, the second query returns relationships that have some source or target
			// dimension outside the model, and removing them leaves only fully covered ones. For
			// example, with model dimensions {1, 2}, a relationship with source {1} and target {2}
			// passes the first query but not the second, so it stays. One with source {1, 3} and
			// target {2} passes both and is removed.
			filter = new QFilter("sourcedim.fbasedataid", "not in", ids).or("targetdim.fbasedataid", "not in", ids).and("id","in",selectIds);
			cols = QueryServiceHelper.query("pa_mappingrelationship","id,sourcedim.fbasedataid,targetdim.fbasedataid",new QFilter[]{filter});
			List<Long> otherIds =  cols.stream().map(dy->dy.getLong("id")).collect(Collectors.toList());
			selectIds.removeAll(otherIds);
			event.addCustomQFilter(new QFilter("id","in",selectIds));
		});
	}

	/**
	 * Builds a listener that restricts a dimension F7 to the current model's dimensions, then adds
	 * PARuleHelper's date-time filter and the given filter if there is one. The custom filter is
	 * built once, when the listener is created, and the same QFilter is added on every opening.
	 * With no model selected, none of the three filters is added.
	 */
	private BeforeF7SelectListener getDimensionBeforeF7SelectListener(QFilter customFilter){
		return event -> {
			DynamicObject analysisModelDy = this.getModel().getDataEntity().getDynamicObject("analysismodel");
			if (analysisModelDy == null){
				return;
			}
			DynamicObjectCollection dys = analysisModelDy.getDynamicObjectCollection("dimension_entry");
			Set<Object> ids = dys.stream().map(dy -> dy.get("dimension.id")).collect(Collectors.toSet());
			QFilter filter = new QFilter("id", "in", ids);
			event.addCustomQFilter(filter);

			event.addCustomQFilter(PARuleHelper.getDateTimeFilterInDimension());

			if (customFilter != null){
				event.addCustomQFilter(customFilter);
			}
		};
	}

	/**
	 * Variant with no extra filter, used for the sender dimension.
	 */
	private BeforeF7SelectListener getDimensionBeforeF7SelectListener(){
		return this.getDimensionBeforeF7SelectListener(null);
	}


	/**
	 * On a new record the table mode (A) layout is applied whatever derivationmode holds. Then the
	 * first system and model are filled in, and the mandatory marks follow the current
	 * derivationmode. The values from processDefaultData pass through propertyChanged, which
	 * resets the mapping table entries once more.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.processEntryEntity(DERIVATION_MODE_MAPPING_MAP);// 隐藏其他分录，显示默认DERIVATION_MODE_MAPPING_MAP分录
		this.processDefaultData();
		this.processMustInput();
	}

	/**
	 * For a loaded record the panels follow the stored mode, and processEntryEntity also resets
	 * the entries of the unused modes and clears their header fields. processInit runs last so it
	 * works on the rows left after processShowFormData may have changed the system or model.
	 */
	@Override
	public void afterBindData(EventObject e) {
		String type = this.getModel().getValue(FIELD_COMBO).toString();
		this.processEntryEntity(type);// 隐藏未选中的分录，显示已选DERIVATION_MODE分录
		this.processShowFormData();
		this.processInit();
	}

	/**
	 * Restores per-row state that the model does not store: the enable flags of the field cells
	 * and the display text of sender values.
	 */
	private void processInit(){
		DynamicObjectCollection sourceDyCol = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_MAPPING_TABLE_SOURCE);
		if (sourceDyCol != null && !sourceDyCol.isEmpty()){
			for (int i = 0; i < sourceDyCol.size(); i++) {
				// On each bind, the condition of every mapping table row is set to "=", whatever
				// was stored.
				this.getModel().setValue("mt_condition","=",i);
				this.processDimensionField(DIMENSION_MAPPING_TABLE_SOURCE,FIELD_MAPPING_TABLE_SOURCE,i);
			}
		}

		DynamicObjectCollection targetDyCol = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_MAPPING_TABLE_TARGET);
		if (targetDyCol != null && !targetDyCol.isEmpty()){
			for (int i = 0; i < targetDyCol.size(); i++) {
				this.getModel().setValue("mt_target_condition","=",i);
				this.processDimensionField(DIMENSION_MAPPING_TABLE_TARGET,FIELD_MAPPING_TABLE_TARGET,i);
			}
		}

		DynamicObjectCollection sendDyCol = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_SENDER);
		logger.info("PADerivationRulePlugin - processInit, 初始化：sendentryentity 实体记录数--"+sendDyCol.size());
		if (sendDyCol != null && !sendDyCol.isEmpty()){
			for (int i = 0; i < sendDyCol.size(); i++) {
				// Rows without a condition are left untouched, with no enable change and no
				// display text.
				Object conditionObject = this.getModel().getValue(FIELD_COMBOFIELD, i);
				if(!Objects.isNull(conditionObject)) {
					String condition = conditionObject.toString();
					// The value cell stays enabled only for the two ShareTypeEnum conditions; any
					// other condition locks it.
					if (!Arrays.asList(ShareTypeEnum.SHARE_FACTOR.getType(), ShareTypeEnum.SHARE_SUBJECT.getType()).contains(condition)) {
						this.getView().setEnable(false, i, FIELD_DIMENSIONVALUE_E);
					}
					// The display text is rebuilt from the full "_tag" copy. For an OTHER
					// dimension, line breaks in the free text become commas. For conditions A or
					// B, the names in the JSON key-to-name map are joined by commas, so
					// {"101":"East","102":"West"} gives "East,West". Any other case leaves the
					// text blank.
					String text = this.getModel().getValue("dimensiontext_tag", i).toString();
					String name = "";
					// The cast expects a dimension on each row that has a condition.
					String dimensionType = ((DynamicObject) this.getModel().getValue(FIELD_SEND_DIMENSION, i)).getString("dimensiontype");
					DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(dimensionType);
					if (DimensionTypeEnum.OTHER == typeEnum) {
						name = text.replace("\n", ",");
					} else if (StringUtils.isNotBlank(text) && (StringUtils.equals(DERIVATION_MODE_MAPPING_MAP, condition) || StringUtils.equals(DERIVATION_MODE_MAPPING_RELATIONSHIP, condition))) {
						Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
						});
						name = String.join(",", map.values());
					}
					// The display is cut to 1024 characters, the same limit closedCallBack
					// applies.
					this.getModel().setValue(FIELD_DIMENSIONVALUE_E, name.length() > 1024?name.substring(0,1024):name, i);
				}
			}
		}
	}

	/**
	 * Applies custom parameters from the form that opened this one, but only when showSource is
	 * "pa_businessrule"; with any other opener there are no presets and no layout changes.
	 */
	private void processShowFormData(){
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Object analysisSystem = parameter.getCustomParam("analysissystem");
		Object analysisModel = parameter.getCustomParam("analysismodel");
		Object showTBMain = parameter.getCustomParam("showTBMain");
		Object source = parameter.getCustomParam("showSource");
		Object name = parameter.getCustomParam("name");
		Object enable = parameter.getCustomParam("showEnable");

		logger.info("PADerivationRulePlugin - processShowFormData, 参数--analysisModel："+analysisModel);
		logger.info("PADerivationRulePlugin - processShowFormData, 参数--enable："+enable);
		if(ObjectUtils.isEmpty(source)||!StringUtils.equals(source.toString(),"pa_businessrule")){
			return;
		}

		// The system is set before the model because changing the system clears the model in
		// propertyChanged; the reverse order would lose the model passed in.
		if(analysisSystem!=null) {
			this.getModel().setValue("analysissystem", analysisSystem);
		}
		if(analysisModel!=null){
			this.getModel().setValue("analysismodel",analysisModel);
		}
		if(name!=null){
			this.getModel().setValue("name",name);
		}

		// Both flags must arrive as Boolean objects to pass the casts. When showEnable is true,
		// the sender and receiver tabs are locked and two toolbars are hidden.
		if (enable!=null&& (Boolean) enable){
			this.getView().setEnable(false, "tabsend");
			this.getView().setVisible(false,"advcontoolbarap2","advcontoolbarap21");
			this.getView().setEnable(false, "tabreceiver");
		}

		// The title and base info panels are hidden only when showTBMain is explicitly false;
		// without the parameter they stay visible.
		if (showTBMain!=null && !(Boolean)showTBMain){
			this.getView().setVisible(false, "titleapanel","fs_baseinfo");
		}
	}


	/**
	 * 处理默认值
	 */
	private void processDefaultData() {
		// Picks the first analysis system ordered by number, then that system's first model by
		// number, and each query asks for one key. With no system nothing is set, and a system
		// with no models leaves the model empty.
		List<Object> systemIds = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting", null, "number", 1);
		if (systemIds.isEmpty()) {
			return;
		}
		Object systemId = systemIds.get(0);
		List<Object> modelIds = QueryServiceHelper.queryPrimaryKeys("pa_analysismodel", new QFilter("analysis_system", "=", systemId).toArray(), "number", 1);
		// The system is set before the model, because a system change clears the model.
		this.getModel().setValue("analysissystem", systemId);
		if (!modelIds.isEmpty()) {
			this.getModel().setValue("analysismodel", modelIds.get(0));
		}
	}

	/*
	 * 根据派生方式选择对应分录
	 */
	private void processEntryEntity(String val) {
		// A null mode throws here, because a switch on a null String fails. Mode B shows the
		// relationship panel and resets the table entries. Mode C shows only the script panel and
		// resets both kinds of entry. A, and any unknown code, take the table layout and reset the
		// relationship entries. The header fields of the unused modes are cleared as well, so a
		// rule keeps only the values of its own mode.
		switch (val) {
		case DERIVATION_MODE_MAPPING_RELATIONSHIP:
			this.getView().setVisible(false, FIELD_MAPPING_MAP,FIELD_MAPPING_MAP_TYPE, PANEL_SCRIPT, PANEL_MAPPING_MAP);
			this.getView().setVisible(true, FIELD_MAPPING_RELATIONSHIP,PANEL_MAPPING_STRUCTURE);
			this.getModel().setValue(FIELD_MAPPING_MAP, "");
			this.getModel().setValue(FIELD_MAPPING_MAP_TYPE, "");
			this.processInitEntry(DERIVATION_MODE_MAPPING_MAP);
			break;
		case DERIVATION_MODE_SCRIPT:
			this.getView().setVisible(false,
					FIELD_MAPPING_RELATIONSHIP, FIELD_MAPPING_MAP,FIELD_MAPPING_MAP_TYPE, PANEL_MAPPING_MAP,
					PANEL_MAPPING_STRUCTURE);
			this.getView().setVisible(true, PANEL_SCRIPT);
			this.getModel().setValue(FIELD_MAPPING_RELATIONSHIP, "");
			this.getModel().setValue(FIELD_MAPPING_MAP, "");
			this.getModel().setValue(FIELD_MAPPING_MAP_TYPE, "");
			this.processInitEntry(DERIVATION_MODE_MAPPING_MAP);
			this.processInitEntry(DERIVATION_MODE_MAPPING_RELATIONSHIP);
			break;
		case DERIVATION_MODE_MAPPING_MAP:
		default:
			this.getView().setVisible(false, FIELD_MAPPING_RELATIONSHIP, PANEL_SCRIPT,PANEL_MAPPING_STRUCTURE);
			this.getView().setVisible(true, FIELD_MAPPING_MAP, PANEL_MAPPING_MAP,FIELD_MAPPING_MAP_TYPE);
			this.getModel().setValue(FIELD_MAPPING_RELATIONSHIP, "");
			this.processInitEntry(DERIVATION_MODE_MAPPING_RELATIONSHIP);// 初始化另一分录
			break;
		}
	}
	/**
	 * 初始化分录
	 */
	private void processInitEntry(String type) {
		// Leaves exactly one blank row in each entry of the given mode: A resets both mapping
		// table entries and B both relationship entries. Any other code, C included, does nothing.
		if (StringUtils.equals(DERIVATION_MODE_MAPPING_MAP, type)) {
			this.getModel().deleteEntryData(ENTRY_MAPPING_TABLE_SOURCE);
			this.getModel().deleteEntryData(ENTRY_MAPPING_TABLE_TARGET);
			this.getModel().createNewEntryRow(ENTRY_MAPPING_TABLE_SOURCE);
			this.getModel().createNewEntryRow(ENTRY_MAPPING_TABLE_TARGET);
		} else if (StringUtils.equals(DERIVATION_MODE_MAPPING_RELATIONSHIP, type)) {
			this.getModel().deleteEntryData(ENTRY_SOURCE);
			this.getModel().deleteEntryData(ENTRY_TARGET);
			this.getModel().createNewEntryRow(ENTRY_SOURCE);
			this.getModel().createNewEntryRow(ENTRY_TARGET);
		}
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first ChangeData is read, so a change spanning several rows is handled for its
		// first row only.
		IPageCache pageCache = this.getView().getPageCache();
		String key = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int rowIndex = changeData.getRowIndex();
		switch (key) {
		// processMustInput reads derivationmode from the model, which already holds the new value
		// at this point.
		case FIELD_COMBO:
			this.processEntryEntity(newValue.toString());
			this.processMustInput();
			break;
		case FIELD_MAPPING_RELATIONSHIP:// 映射关系变动
			// The relationship entries are rebuilt from the new choice, or reset to blank rows
			// when the choice was cleared.
			this.processMappingEntry();
			break;
		case DIMENSION_MAPPING_TABLE_TARGET:
			// A new target dimension makes the row's default value and chosen field obsolete, so
			// both are cleared, and the field cell is enabled unless the type is OTHER.
			// processDimensionField works on the entry's current row, while the clearing uses the
			// changed row.
			this.processMappingFieldDefaultValue((DynamicObject) newValue, rowIndex, FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_BASE_DATA,FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_ASSISTANT,FIELD_MAPPING_TABLE_M_DEFAULT_TEXT,FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E);
			this.processDimensionField(ENTRY_MAPPING_TABLE_TARGET,key,FIELD_MAPPING_TABLE_TARGET);
			this.getModel().setValue(FIELD_MAPPING_TABLE_TARGET,"",rowIndex);
			this.getModel().setValue(FIELD_MAPPING_TABLE_TARGET_NUMBER,"",rowIndex);
			this.getModel().setValue(FIELD_MAPPING_TABLE_TARGET_TYPE,"",rowIndex);
			break;
		case "analysissystem"://取值模型或者取值系统变更
		case "analysismodel"://取值模型或者取值系统变更
			// Picking the same record again is ignored so the entries survive; for example, old id
			// 5 and new id 5 return here. A change from or to empty always falls through.
			if(newValue!=null&&oldValue!=null) {
				Long newPk = ((DynamicObject) newValue).getLong("id");
				Long oldPk = ((DynamicObject) oldValue).getLong("id");
				logger.info("PADerivationRulePlugin--propertyChanged new ID:" + newPk + "/r/n");
				logger.info("PADerivationRulePlugin--propertyChanged old ID:" + oldPk);
				if (newPk.equals(oldPk)) {
					logger.info("PADerivationRulePlugin--propertyChanged 新旧ID相等");
					return;
				}
			}
			// The model's group filters are cached as JSON, so processSenderDimF7 can read them
			// without loading the model again.
			if (StringUtils.equals(key,"analysismodel") && newValue != null && !ObjectUtils.isEmpty(newValue)) {
				Map<String, QFilter> dimensionFilters = processNecessityDimFilter(((DynamicObject) newValue).getPkValue());
				pageCache.put("dimensionFilters", SerializationUtils.toJsonString(dimensionFilters));
			}

			// Clearing the model runs this method again for analysismodel, which repeats the
			// resets below.
			if (StringUtils.equals("analysissystem", key)) {
				this.getModel().setValue("analysismodel", null);
			}
			// Entries built for the old model are dropped. Both mapping table entries get one
			// blank row again, while the sender entry is left empty.
			this.getModel().deleteEntryData(ENTRY_MAPPING_TABLE_SOURCE);
			this.getModel().deleteEntryData(ENTRY_MAPPING_TABLE_TARGET);
			logger.info("PADerivationRulePlugin - propertyChanged：删除发送方单据体数据");
			this.getModel().deleteEntryData(ENTRY_SENDER);
			this.getModel().createNewEntryRow(ENTRY_MAPPING_TABLE_SOURCE);
			this.getModel().createNewEntryRow(ENTRY_MAPPING_TABLE_TARGET);
			break;
		case DIMENSION_MAPPING_TABLE_SOURCE:
			// Resets the row as for a new target dimension, but without default values: the enable
			// state follows the new dimension's type, and the row's field, number and type are
			// blanked.
			this.processDimensionField(ENTRY_MAPPING_TABLE_SOURCE,key,FIELD_MAPPING_TABLE_SOURCE);
			this.getModel().setValue(FIELD_MAPPING_TABLE_SOURCE,"",rowIndex);
			this.getModel().setValue(FIELD_MAPPING_TABLE_SOURCE_NUMBER,"",rowIndex);
			this.getModel().setValue(FIELD_MAPPING_TABLE_SOURCE_TYPE,"",rowIndex);

			break;
		case FIELD_MAPPING_TABLE_SOURCE:
			// Only blanking the value clears the row's number and type; a non-blank value keeps
			// what processMappingField wrote.
			if (!StringUtils.isBlank(newValue)) {
				break;
			}
			this.getModel().setValue(FIELD_MAPPING_TABLE_SOURCE_NUMBER,"",rowIndex);
			this.getModel().setValue(FIELD_MAPPING_TABLE_SOURCE_TYPE,"",rowIndex);
			break;
		case FIELD_MAPPING_TABLE_TARGET:
			if (!StringUtils.isBlank(newValue)) {
				break;
			}
			this.getModel().setValue(FIELD_MAPPING_TABLE_TARGET_NUMBER,"",rowIndex);
			this.getModel().setValue(FIELD_MAPPING_TABLE_TARGET_TYPE,"",rowIndex);
			break;
		case FIELD_MAPPING_TABLE_M_SOURCE:
			if (!StringUtils.isBlank(newValue)) {
				break;
			}
			this.getModel().setValue(FIELD_MAPPING_TABLE_M_SOURCE_NUMBER,"",rowIndex);
			this.getModel().setValue(FIELD_MAPPING_TABLE_M_SOURCE_TYPE,"",rowIndex);
			break;
		case FIELD_MAPPING_TABLE_M_TARGET:
			if (!StringUtils.isBlank(newValue)) {
				break;
			}
			this.getModel().setValue(FIELD_MAPPING_TABLE_M_TARGET_NUMBER,"",rowIndex);
			this.getModel().setValue(FIELD_MAPPING_TABLE_M_TARGET_TYPE,"",rowIndex);
			break;
		case FIELD_MAPPING_MAP:
			// A blank mapping table also clears its type and leaves one blank row in each mapping
			// table entry.
			if (StringUtils.isBlank(newValue)){
				this.getModel().setValue(FIELD_MAPPING_MAP_TYPE,"");
				this.processInitEntry(DERIVATION_MODE_MAPPING_MAP);
			}

			// The basedata-side fields depend on the chosen mapping table. They are cleared on
			// every source row and on every target row.
			for (int i = 0; i < this.getModel().getEntryEntity(ENTRY_MAPPING_TABLE_SOURCE).size(); i++) {
				this.getModel().setValue(FIELD_MAPPING_TABLE_M_SOURCE,"",i);
				this.getModel().setValue(FIELD_MAPPING_TABLE_M_SOURCE_NUMBER,"",i);
				this.getModel().setValue(FIELD_MAPPING_TABLE_M_SOURCE_TYPE,"",i);
			}

			for (int i = 0; i < this.getModel().getEntryEntity(ENTRY_MAPPING_TABLE_TARGET).size(); i++) {
				this.getModel().setValue(FIELD_MAPPING_TABLE_M_TARGET,"",i);
				this.getModel().setValue(FIELD_MAPPING_TABLE_M_TARGET_NUMBER,"",i);
				this.getModel().setValue(FIELD_MAPPING_TABLE_M_TARGET_TYPE,"",i);
			}
			break;
		case FIELD_DEFAULT_TARGET_TEXT_E:
		case FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E:
			// Clearing a display field clears its raw field too: "default_text_e" minus its last
			// two characters gives "default_text", and "mt_m_default_text_e" gives
			// "mt_m_default_text".
			if (!StringUtils.isBlank(newValue)){
				break;
			}
			this.getModel().setValue(key.substring(0,key.length()-2),"");
			break;
		case FIELD_SEND_DIMENSION:
			// Resets the row's value and fills its base data or assistant type from the new
			// dimension. Both value keys are only blanked, so their order among the arguments
			// makes no difference. The stored JSON text and its full copy are cleared as well.
			this.processMappingFieldDefaultValue((DynamicObject) newValue, rowIndex, DIMENSION_TYPE_BASE_DATA,DIMENSION_TYPE_ASSISTANT,FIELD_DIMENSIONVALUE_E,FIELD_DIMENSIONVALUE);
			this.getModel().setValue(FIELD_DIMENSIONTEXT,"",rowIndex);
			this.getModel().setValue(FIELD_DIMENSIONTEXT+"_tag","",rowIndex);
			break;
		case FIELD_COMBOFIELD:
			// A new condition makes the chosen values obsolete. The value cell is editable only
			// for condition codes A and B, while processInit makes the same choice on bind from
			// the two ShareTypeEnum types.
			this.getModel().setValue(FIELD_DIMENSIONVALUE_E,"",rowIndex);
			this.getModel().setValue(FIELD_DIMENSIONTEXT,"",rowIndex);
			this.getModel().setValue(FIELD_DIMENSIONTEXT+"_tag","",rowIndex);
			if (!StringUtils.equals(DERIVATION_MODE_MAPPING_MAP,newValue.toString()) && !StringUtils.equals(DERIVATION_MODE_MAPPING_RELATIONSHIP,newValue.toString())){
				this.getView().setEnable(false, rowIndex, FIELD_DIMENSIONVALUE_E);
			}else{
				this.getView().setEnable(true, rowIndex, FIELD_DIMENSIONVALUE_E);
			}
			break;
		}
	}

	/**
	 * Blanks the row's default value pair, then writes both type fields: the dimension source
	 * number for a DATABASE dimension, the assistant source number for ASSISTANTDATA, and blank
	 * for the other field or for any other type. Writing both fields every time removes a type
	 * left by the previous dimension. A null dimension blanks everything.
	 */
	private void processMappingFieldDefaultValue(DynamicObject dy, int rowIndex, String baseDataTypeNumber,String assistantTypeNumber,String defaultText,String defaultTextE){
		this.getModel().setValue(defaultText,"",rowIndex);
		this.getModel().setValue(defaultTextE,"",rowIndex);
		String baseDataNumber = "";
		String assistantNumber = "";
		if (dy == null){
			this.getModel().setValue(baseDataTypeNumber,baseDataNumber,rowIndex);
			this.getModel().setValue(assistantTypeNumber,assistantNumber,rowIndex);
			return;
		}

		DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
		if (DimensionTypeEnum.DATABASE == dimensionType){
			baseDataNumber = dy.get("dimensionsource.number").toString();
		}else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType){
			assistantNumber = dy.get("assistantsource.number").toString();
		}

		this.getModel().setValue(baseDataTypeNumber,baseDataNumber,rowIndex);
		this.getModel().setValue(assistantTypeNumber,assistantNumber,rowIndex);
	}

	/**
	 * Works on the entry's current row, not on the row that raised the event.
	 */
	private DynamicObject processDimensionField(String entry, String key, String fieldKey) {
		return processDimensionField(key, fieldKey, this.getModel().getEntryCurrentRowIndex(entry));
	}

	/**
	 * Enables the field cell unless the dimension type is OTHER, then returns the dimension. With
	 * no dimension it returns null and leaves the enable state as it was.
	 */
	private DynamicObject processDimensionField(String key, String fieldKey,int i) {
		DynamicObject sourceDy = (DynamicObject)this.getModel().getValue(key,i);
		if (sourceDy ==null){return sourceDy;}
		String dimensionType = sourceDy.getString("dimensiontype");
		boolean fieldEnabled = !DimensionTypeEnum.OTHER.getCodeString().equals(dimensionType);
		this.getView().setEnable(fieldEnabled,i,fieldKey);
		return sourceDy;
	}

	/**
	 * 映射关系分录处理
	 */
	private void processMappingEntry() {
		// Rebuilds the relationship entries so that row i of each entry matches item i of the
		// relationship's source or target dimensions. A cleared relationship leaves one blank row
		// in each entry.
		IDataModel model = this.getModel();
		DynamicObject mappingRelationShipDy = model.getDataEntity().getDynamicObject(FIELD_MAPPING_RELATIONSHIP);
		if (mappingRelationShipDy == null){
			model.deleteEntryData(ENTRY_SOURCE);
			model.deleteEntryData(ENTRY_TARGET);
			model.createNewEntryRow(ENTRY_SOURCE);
			model.createNewEntryRow(ENTRY_TARGET);
			return;
		}
		DynamicObjectCollection sourceCols = mappingRelationShipDy.getDynamicObjectCollection("sourcedim");
		DynamicObjectCollection targetCols = mappingRelationShipDy.getDynamicObjectCollection("targetdim");
		model.deleteEntryData(ENTRY_SOURCE);
		model.deleteEntryData(ENTRY_TARGET);
		// Rows are created and filled between beginInit and endInit, and setValueFast writes
		// values straight onto the row objects, so updateView at the end redraws both grids. The
		// indexes line up only because the entries were emptied first and then given exactly as
		// many rows as there are dimensions.
		model.beginInit();
		model.batchCreateNewEntryRow(ENTRY_SOURCE, sourceCols.size());
		model.batchCreateNewEntryRow(ENTRY_TARGET, targetCols.size());
		DynamicObjectCollection sourceDys = model.getEntryEntity(ENTRY_SOURCE);
		DynamicObjectCollection targetDys = model.getEntryEntity(ENTRY_TARGET);
		DynamicProperty sourceFieldProp = sourceDys.getDynamicObjectType().getProperty(FIELD_MAPPING);
		DynamicProperty targetFieldProp = targetDys.getDynamicObjectType().getProperty(FIELD_TARGET);
		DynamicProperty defaultTargetFieldProp = targetDys.getDynamicObjectType().getProperty(FIELD_DEFAULT_TARGET_TEXT);
		DynamicProperty defaultExtTargetFieldProp = targetDys.getDynamicObjectType().getProperty(FIELD_DEFAULT_TARGET_TEXT_E);
		DynamicProperty targetBaseDataTypeProp = targetDys.getDynamicObjectType().getProperty(FIELD_TARGET_TYPE_BASE_DATA);
		DynamicProperty targetAssistantTypeProp = targetDys.getDynamicObjectType().getProperty(FIELD_TARGET_TYPE_ASSISTANT);
		for (int i = 0; i < sourceCols.size(); i++) {
			DynamicObject dy = sourceCols.get(i);
			DynamicObject entry = sourceDys.get(i);
			sourceFieldProp.setValueFast(entry, dy.getDynamicObject("fbasedataid"));
		}
		for (int i = 0; i < targetCols.size(); i++) {
			DynamicObject dy = targetCols.get(i);
			DynamicObject entry = targetDys.get(i);
			DynamicObject baseDataDy = dy.getDynamicObject("fbasedataid");
			targetFieldProp.setValueFast(entry, baseDataDy);
			// Each target dimension is loaded as pa_dimension from cache to read its type. A
			// DATABASE dimension sets the base data type and an ASSISTANTDATA one sets the
			// assistant type, and the default value starts blank.
			DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingleFromCache(baseDataDy.getPkValue(), "pa_dimension");
			DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
			if (DimensionTypeEnum.DATABASE == dimensionType) {
				targetBaseDataTypeProp.setValueFast(entry, dimensionDy.get("dimensionsource.number").toString());
			} else if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
				targetAssistantTypeProp.setValueFast(entry, dimensionDy.get("assistantsource.number").toString());
			}
			defaultTargetFieldProp.setValueFast(entry, "");
			defaultExtTargetFieldProp.setValueFast(entry, "");
		}
		model.endInit();
		this.getView().updateView(ENTRY_SOURCE);
		this.getView().updateView(ENTRY_TARGET);
	}

	@Override
	public void click(EventObject evt) {
		// Routes clicks on the registered keys; a key without a case is ignored.
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		switch (key) {
		case FIELD_DEFAULT_TARGET_TEXT_E:
			// Opens the default value chooser for the current target row, passing that row's type
			// numbers and dimension.
			int targetEntryIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_TARGET);
			PARuleHelper.processInteractiveDisplay(this,
					this.getModel().getValue(FIELD_TARGET_TYPE_BASE_DATA, targetEntryIndex),
					this.getModel().getValue(FIELD_TARGET_TYPE_ASSISTANT, targetEntryIndex),
					this.getModel().getValue(FIELD_TARGET, targetEntryIndex), ENTRY_TARGET,
					FIELD_DEFAULT_TARGET_TEXT);
			break;
		case FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E:
			// Opens the same chooser for the current mapping table target row, using its default
			// type fields.
			int i = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_TARGET);
			PARuleHelper.processInteractiveDisplay(this,
					this.getModel().getValue(FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_BASE_DATA, i),
					this.getModel().getValue(FIELD_MAPPING_TABLE_M_DEFAULT_TYPE_ASSISTANT, i),
					this.getModel().getValue(DIMENSION_MAPPING_TABLE_TARGET, i), ENTRY_MAPPING_TABLE_TARGET,
					FIELD_MAPPING_TABLE_M_DEFAULT_TEXT);
			break;
		case FIELD_MAPPING_MAP:
			// Only entities of model type BaseFormModel can serve as the mapping table.
			// closedCallBack's mappingmap branch stores the chosen row's name in mappingmap and
			// its primary key in mappingmaptype.
			QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
			PARuleHelper.showF7ListView(this, VIEW_LISTF7_BASEDATA, "bos_entityobject", key, key, null, filter, false,
					null);
			break;
		case FIELD_MAPPING_TABLE_M_SOURCE:
		case FIELD_MAPPING_TABLE_M_TARGET:
			// Picking a field on the mapping table side needs the mapping table's entity number
			// first, which pa_fieldlist receives as entitynumber.
			Object type = this.getModel().getValue(FIELD_MAPPING_MAP_TYPE);
			if (!ObjectUtils.isEmpty(type)){
				showForm(type.toString(), null,key);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择来源基础资料。", "PADerivationRulePlugin_0", "fi-pa-formplugin"));
			}
			break;
		case FIELD_MAPPING_TABLE_SOURCE:
		case FIELD_MAPPING_TABLE_TARGET:
			this.processDimensionDisplay(key);
			break;
		case FIELD_DIMENSIONVALUE_E:
			processSenderDimF7();
			break;
		}
	}

	/**
	 * 打开维度F7
	 */
	private void processSenderDimF7() {
		// Opens the value chooser of the current sender row in one of three ways, by dimension
		// type. OTHER opens a free text view, DENUMS opens a dimension info view, and any other
		// type opens the base data chooser with the dimension's group filter and the row's earlier
		// choices preselected.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		int sendEntryIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SENDER);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_SENDER);
		DynamicObject dy = entryEntity.get(sendEntryIndex);
		DynamicObject dim = dy.getDynamicObject(FIELD_SEND_DIMENSION);
		if(ObjectUtils.isEmpty(dim)){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "PADerivationRulePlugin_1", "fi-pa-formplugin"));
			return;
		}
		DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
		if (DimensionTypeEnum.OTHER == dimensionType) {
			// Earlier free text is offered again only while the display value is non-blank.
			String content = StringUtils.isNotBlank(dy.getString(FIELD_DIMENSIONVALUE_E))?
					dy.getString(FIELD_DIMENSIONTEXT+"_tag"):"";
			PARuleHelper.openView(this, dy.getString("senddimension.name"), content);
			return;
		}else if(DimensionTypeEnum.DENUMS == dimensionType){
			// For DENUMS the keys of the stored map become a comma list of preselected values; for
			// example, {"7":"North","9":"South"} gives "7,9".
			String text = dy.getString("dimensiontext_tag");
			if (StringUtils.isNotBlank(text)){
				Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>() {
				});
				text =  String.join(",",map.keySet());
			}
			PARuleHelper.openDimensionInfoView(this,text,dy.getLong("senddimension.id"),dy.getString("senddimension.name"),"senderdimensioninfo",true);
			return;
		}
		IPageCache pageCache = view.getPageCache();
		// The filter for this dimension comes from the cached map when one exists. Otherwise the
		// map is built from the model, cached, and used directly.
		String filters = pageCache.get("dimensionFilters");
		int senderIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_SENDER);
		DynamicObject senderDy = this.getModel().getEntryEntity(ENTRY_SENDER).get(senderIndex);
		String targetNum = senderDy.getString("senddimension.number");
		QFilter curFilter = null;
		if (!StringUtils.isBlank(filters)) {
			Map<String, String> dimensionFilters = new HashMap<>(4);
			// The declared String value type is not checked at runtime; each value is written back
			// to JSON with fastjson and read as a QFilter. Only the entry whose key equals the
			// dimension number is used, and with no match curFilter stays null.
			dimensionFilters = SerializationUtils.fromJsonString(filters, dimensionFilters.getClass());
			for (Map.Entry<String, String> entry : dimensionFilters.entrySet()) {
				String number = entry.getKey();
				if(StringUtils.equals(number,targetNum)) {
					curFilter = SerializationUtils.fromJsonString(JSON.toJSONString(entry.getValue()),QFilter.class);
					break;
				}
			}

		}else{
			Map<String, QFilter> dimensionFilters = processNecessityDimFilter(model.getValue("analysismodel_id"));
			pageCache.put("dimensionFilters", SerializationUtils.toJsonString(dimensionFilters));
			curFilter = dimensionFilters.get(targetNum);
		}
		DynamicObject row = this.getModel().getEntryEntity(ENTRY_SENDER).get(this.getModel().getEntryCurrentRowIndex(ENTRY_SENDER));
		String content = row.getString(FIELD_DIMENSIONTEXT+"_tag");
		// With no stored text the map is null and nothing is preselected. Otherwise its keys, the
		// primary keys of earlier choices, are passed on.
		HashMap map = JSON.parseObject(content, HashMap.class);
		PARuleHelper.processInteractiveDisplay(this, this.getModel().getValue(DIMENSION_TYPE_BASE_DATA, sendEntryIndex),
				this.getModel().getValue(DIMENSION_TYPE_ASSISTANT, sendEntryIndex),
				dim,null, FIELD_DIMENSIONVALUE,curFilter, true, map == null? null : map.keySet().toArray());
	}

	/**
	 * Maps each dimension number to a QFilter of typefield = group_id, for each model dimension
	 * whose necessity_dim is non-blank and not "0" and whose dimension has a typefield. For
	 * example, such a dimension numbered D01 with typefield group and group_id 88 gives "D01"
	 * mapped to group = 88. Collectors.toMap throws IllegalStateException if two such rows share a
	 * dimension number.
	 */
	private Map<String, QFilter> processNecessityDimFilter(Object modelId) {
		DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
		DynamicObjectCollection cols = analysisModelObj.getDynamicObjectCollection("dimension_entry");
		return cols.stream().filter(
				(dy) ->
					StringUtils.isNotBlank(dy.getString("necessity_dim"))
					&&
					!StringUtils.equals("0",dy.getString("necessity_dim"))
					&&
					StringUtils.isNotBlank(dy.getDynamicObject("dimension").getString("typefield"))
		).collect(
						Collectors.toMap(
								dy -> dy.getString("dimension.number"),
								dy -> {
									DynamicObject dimension = dy.getDynamicObject("dimension");
									String typeField = dimension.getString("typefield");
									Object groupId = dimension.get("group_id");
									return new QFilter(typeField, "=", groupId);
								}
						)
				);
	}

	/**
	 * Opens pa_fieldlist for a mapping table row's field value, passing the model's field_name for
	 * that dimension and the dimension's own entries as JSON. Nothing opens when the row has no
	 * dimension, when its type is OTHER, or when the dimension is not among the current model's
	 * dimensions.
	 */
	private void processDimensionDisplay(String key) {
		DynamicObject sourceDy;
		if (StringUtils.equals(FIELD_MAPPING_TABLE_TARGET, key)) {
			sourceDy = this.processDimensionField(ENTRY_MAPPING_TABLE_TARGET, DIMENSION_MAPPING_TABLE_TARGET, key);
		}else{
			sourceDy = this.processDimensionField(ENTRY_MAPPING_TABLE_SOURCE, DIMENSION_MAPPING_TABLE_SOURCE, key);
		}
		if (sourceDy == null){
			return;
		}
		String dimensionType = sourceDy.getString("dimensiontype");
		if (StringUtils.equals(DimensionTypeEnum.OTHER.getCodeString(),dimensionType)){return;}
		String dimensionNumber = sourceDy.getString("number");
		DynamicObjectCollection dimensionDys = this.getModel().getDataEntity().getDynamicObjectCollection("analysismodel.dimension_entry");
		Optional<DynamicObject> first = dimensionDys.stream().filter(dy -> StringUtils.equals(dimensionNumber, dy.getString("dimension.number"))).findFirst();
		if (first.isPresent()) {
			String fieldName = first.get().getString("field_name");
			DynamicObjectCollection dimensionCols = sourceDy.getDynamicObjectCollection("dimensionentryentity");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("fieldName", fieldName);
			jsonObject.put("dimensionCols", SerializationUtils.toJsonString(dimensionCols));
			showForm(null, jsonObject.toString(), key);
		}
	}

	/**
	 * 调用弹出页面
	 *
	 * @param entityNumber 实体编码
	 * @param data 数据
	 * @param callBackId 回调标识
	 */
	private void showForm(String entityNumber, String data, String callBackId) {
		// Opens pa_fieldlist modally; a blank entity number or blank data is left out rather than
		// passed empty. callBackId comes back as the action id in closedCallBack, where the result
		// is read as String[][].
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("pa_fieldlist");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		if (StringUtils.isNotBlank(entityNumber)) {
			fsp.setCustomParam("entitynumber", entityNumber);
		}
		if (StringUtils.isNotBlank(data)) {
			fsp.setCustomParam("data", data);
		}
		fsp.setCloseCallBack(new CloseCallBack(this, callBackId));
		this.getView().showForm(fsp);
	}

	/**
	 * 关闭页面返回数据
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Dispatches each chooser's result by action id. A single-pick result takes the first
		// selected row's name as the display value and its primary key as the raw value.
		String actionId = closedCallBackEvent.getActionId();
		Object result = closedCallBackEvent.getReturnData();
		if (StringUtils.equals(FIELD_DEFAULT_TARGET_TEXT, actionId) && !ObjectUtils.isEmpty(result)) {
			// 映射字段默认值(显示值)
			ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) result).get(0);
			this.getModel().setValue(FIELD_DEFAULT_TARGET_TEXT_E, listSelectedRow.getName());
			this.getModel().setValue(FIELD_DEFAULT_TARGET_TEXT, listSelectedRow.getPrimaryKeyValue());
		} else if (StringUtils.equals(FIELD_MAPPING_MAP, actionId) && !ObjectUtils.isEmpty(result)) {
			ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) result).get(0);
			this.getModel().setValue(FIELD_MAPPING_MAP, listSelectedRow.getName());
			this.getModel().setValue(FIELD_MAPPING_MAP_TYPE, listSelectedRow.getPrimaryKeyValue());
		} else if (StringUtils.equals(FIELD_MAPPING_TABLE_M_SOURCE, actionId)
				|| StringUtils.equals(FIELD_MAPPING_TABLE_M_TARGET, actionId)
				|| StringUtils.equals(FIELD_MAPPING_TABLE_SOURCE, actionId)
				|| StringUtils.equals(FIELD_MAPPING_TABLE_TARGET, actionId)) {
			// pa_fieldlist returns rows of [number, name, type], and only the first row is used.
			if (ObjectUtils.isEmpty(result)){return;}
			processMappingField((String[][]) result, actionId);
		} else if (StringUtils.equals(FIELD_MAPPING_TABLE_M_DEFAULT_TEXT, actionId)
				&& !ObjectUtils.isEmpty(result)) {
			ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) result).get(0);
			this.getModel().setValue(FIELD_MAPPING_TABLE_M_DEFAULT_TEXT_E, listSelectedRow.getName());
			this.getModel().setValue(FIELD_MAPPING_TABLE_M_DEFAULT_TEXT, listSelectedRow.getPrimaryKeyValue());
		} else if (StringUtils.equals(FIELD_DIMENSIONVALUE, actionId) && !ObjectUtils.isEmpty(result)) {
			// Several picks are kept as a JSON map from key to name. For example, rows (101, East)
			// and (102, West) give the display "East,West" and the text
			// {"101":"East","102":"West"}. The trailing comma is cut, the text is cut to 255
			// characters and the display to 1024, while the "_tag" copy stays full.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
			StringBuilder name = new StringBuilder();
			Map<Object, String> map = new HashMap<>(rows.size());
			for (ListSelectedRow row : rows) {
				map.put(row.getPrimaryKeyValue(), row.getName());
				name.append(row.getName()).append(",");
			}
			String nameStr = name.substring(0, name.length() - 1);
			String text = SerializationUtils.toJsonString(map);
			this.getModel().setValue(FIELD_DIMENSIONTEXT,text.length() > 255?text.substring(0,255):text);
			this.getModel().setValue(FIELD_DIMENSIONTEXT + "_tag", text);
			this.getModel().setValue(FIELD_DIMENSIONVALUE_E, nameStr.length() > 1024?nameStr.substring(0,1024):nameStr);
		}else if(StringUtils.equals("otherCallBack",actionId) && result!=null){
			// 发送方维度值
			int i = this.getModel().getEntryCurrentRowIndex(ENTRY_SENDER);
			String res = result.toString().replace("\n", ",");
			this.getModel().setValue(FIELD_DIMENSIONVALUE_E, res.length() > 1024?res.substring(0,1024):res, i);
			this.getModel().setValue(FIELD_DIMENSIONTEXT, result.toString().length()>255?result.toString().substring(0,255):result, i);
			this.getModel().setValue(FIELD_DIMENSIONTEXT + "_tag", result, i);
		}else if(StringUtils.equals("senderdimensioninfo",actionId)){
			// For dimension info results, PARuleHelper writes into the sender or target entry
			// fields passed here.
			PARuleHelper.processDimensionInfoCloseBack(this,result,ENTRY_SENDER,FIELD_DIMENSIONVALUE, FIELD_DIMENSIONVALUE_E, FIELD_DIMENSIONTEXT);
		}else if(StringUtils.equals("receiverdimensioninfo",actionId)){
			PARuleHelper.processDimensionInfoCloseBack(this,result,ENTRY_TARGET, FIELD_DEFAULT_TARGET_TEXT, FIELD_DEFAULT_TARGET_TEXT_E);
		}
	}

	private void processMappingField(String[][] result, String target) {
		// An empty result, or an empty first row, changes nothing.
		if (result == null || result.length==0){return;}
		String[] field = result[0];
		if (field == null){return;}
		String targetNumber;
		String targetType;// 字段类型
		int currentIndex;
		// The action id selects the number and type fields and the entry whose current row is
		// written; any id not matched by the first three branches is treated as the mapping
		// table's base data target field.
		if (StringUtils.equals(FIELD_MAPPING_TABLE_SOURCE, target)) {
			targetNumber = FIELD_MAPPING_TABLE_SOURCE_NUMBER;
			targetType = FIELD_MAPPING_TABLE_SOURCE_TYPE;
			currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_SOURCE);
		} else if (StringUtils.equals(FIELD_MAPPING_TABLE_TARGET, target)) {
			targetNumber = FIELD_MAPPING_TABLE_TARGET_NUMBER;
			targetType = FIELD_MAPPING_TABLE_TARGET_TYPE;
			currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_TARGET);
		}else if (StringUtils.equals(FIELD_MAPPING_TABLE_M_SOURCE, target)) {
			targetNumber = FIELD_MAPPING_TABLE_M_SOURCE_NUMBER;
			targetType = FIELD_MAPPING_TABLE_M_SOURCE_TYPE;
			currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_SOURCE);
		} else {
			targetNumber = FIELD_MAPPING_TABLE_M_TARGET_NUMBER;
			targetType = FIELD_MAPPING_TABLE_M_TARGET_TYPE;
			currentIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_MAPPING_TABLE_TARGET);
		}
		this.getModel().setValue(targetNumber, field[0], currentIndex);
		this.getModel().setValue(targetType, field[2], currentIndex);
		// With the resource text "%s", the stored value is the field name itself.
		this.getModel().setValue(target, String.format(ResManager.loadKDString("%s", "PADerivationRulePlugin_2", "fi-pa-formplugin"), field[1]), currentIndex);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only save is checked. A failed check cancels the save, and the message is left in the
		// page cache by setSaveErrorMsg rather than shown here.
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("save".equals(operateKey)) {
			logger.info("PADerivationRulePlugin-validateSenderEntryEntity: Save操作");
			if (!this.validateData()) {
				logger.info("PADerivationRulePlugin-validateSenderEntryEntity: 校验失败cancel操作");
				// 校验未通过，中断操作
				args.setCancel(true);
			}
		}
	}

	/**
	 * 保存前校验
	 */
	private boolean validateData() {
		// Sender rows are checked first in every mode. Then mode A checks the mapping table
		// entries and B the relationship, while C or any other code needs nothing more.
		IDataModel model = getModel();
		String type = model.getValue(FIELD_COMBO).toString();

		if(!this.validateSenderEntryEntity()){return false;}

		switch (type) {
		case DERIVATION_MODE_MAPPING_MAP:
			return this.validateTableData();
		case DERIVATION_MODE_MAPPING_RELATIONSHIP:
			return this.validateRelationData();
		default:
			break;
		}
		return true;
	}
	private boolean validateSenderEntryEntity(){
		IDataModel model = this.getModel();
		// Reads the three sender fields without a row index and tells PARuleHelper.processCache
		// whether all three are empty.
		boolean sendEntryEmpty = ObjectUtils.isEmpty(model.getValue(FIELD_SEND_DIMENSION))
				&& ObjectUtils.isEmpty(model.getValue(FIELD_COMBOFIELD))
				&& StringUtils.isBlank(model.getValue(FIELD_DIMENSIONVALUE_E));
		PARuleHelper.processCache(this,sendEntryEmpty);

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_SENDER);
		logger.info("PADerivationRulePlugin-validateSenderEntryEntity: 发送方总行数 - "+entryEntity.size());
		// The first invalid row ends the check with its message. Every row needs a dimension and a
		// condition, and a value is needed only for the two ShareTypeEnum conditions.
		for (DynamicObject dy : entryEntity) {
			Object dim = dy.get(FIELD_SEND_DIMENSION);
			String condition = dy.getString(FIELD_COMBOFIELD);
			String dimValue = dy.getString(FIELD_DIMENSIONVALUE_E);

			logger.info("维度："+dim + "-- 条件："+ condition + "--值" + dimValue+"/r/n");
			if (Objects.isNull(dim)) {
				this.setSaveErrorMsg(ResManager.loadKDString("请先输入发送方维度。", "PADerivationRulePlugin_3", "fi-pa-formplugin"));
				return false;
			}
			if (Objects.isNull(condition)||StringUtils.isBlank(condition)) {
				this.setSaveErrorMsg(ResManager.loadKDString("请先输入发送方条件。", "PADerivationRulePlugin_4", "fi-pa-formplugin"));
				return false;
			}
			if (Arrays.asList(ShareTypeEnum.SHARE_FACTOR.getType(),ShareTypeEnum.SHARE_SUBJECT.getType()).contains(condition)) {
				if (Objects.isNull(dimValue) || StringUtils.isBlank(dimValue)) {
					this.setSaveErrorMsg(ResManager.loadKDString("请先输入发送方维度值。", "PADerivationRulePlugin_5", "fi-pa-formplugin"));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 映射表分录保存前校验
	 */
	private boolean validateTableData() {
		IDataModel model = getModel();
		// Checks run in this order and stop at the first failure: the mapping table and its type,
		// at least one source row, each source row, duplicate source dimensions, then each target
		// row. An empty target entry passes.
		String mappingMap = model.getValue(FIELD_MAPPING_MAP).toString();
		String mappingMapType = model.getValue(FIELD_MAPPING_MAP_TYPE).toString();
		DynamicObjectCollection sourceList = model.getEntryEntity(ENTRY_MAPPING_TABLE_SOURCE);
		DynamicObjectCollection targetList = model.getEntryEntity(ENTRY_MAPPING_TABLE_TARGET);
		if (StringUtils.isEmpty(mappingMap) || StringUtils.isEmpty(mappingMapType)) {
			this.setSaveErrorMsg(ResManager.loadKDString("请先选择来源基础资料。", "PADerivationRulePlugin_6", "fi-pa-formplugin"));
			return false;
		}

		if(sourceList == null || sourceList.isEmpty()){
			this.setSaveErrorMsg(ResManager.loadKDString("请至少输入一行关联条件数据。", "PADerivationRulePlugin_7", "fi-pa-formplugin"));
			return false;
		}

		for (DynamicObject sourceDynamicObject : sourceList) {
			DynamicObject source = sourceDynamicObject.getDynamicObject(DIMENSION_MAPPING_TABLE_SOURCE);
			if (source == null){
				this.setSaveErrorMsg(ResManager.loadKDString("请先选择关联条件-源维度。", "PADerivationRulePlugin_8", "fi-pa-formplugin"));
				return false;
			}
			String type = source.getString("dimensiontype");
			String sourceFiled = sourceDynamicObject.getString(FIELD_MAPPING_TABLE_SOURCE);
			String sourceTypeFiled = sourceDynamicObject.getString(FIELD_MAPPING_TABLE_SOURCE_TYPE);
			String mSourceFiled = sourceDynamicObject.getString(FIELD_MAPPING_TABLE_M_SOURCE);
			String mSourceTypeFiled = sourceDynamicObject.getString(FIELD_MAPPING_TABLE_M_SOURCE_TYPE);
			// A field value is required unless the dimension type is OTHER, and the base data
			// field is always required. For OTHER the base data field must have the TEXT type
			// code; for any other type both field types must be equal.
			if(!StringUtils.equals(type , DimensionTypeEnum.OTHER.getCodeString()) && StringUtils.isEmpty(sourceFiled)){
				this.setSaveErrorMsg(ResManager.loadKDString("请先选择关联条件-源维度字段。", "PADerivationRulePlugin_9", "fi-pa-formplugin"));
				return false;
			}
			if(StringUtils.isEmpty(mSourceFiled)){
				this.setSaveErrorMsg(ResManager.loadKDString("请先选择关联条件-基础资料字段。", "PADerivationRulePlugin_10", "fi-pa-formplugin"));
				return false;
			}
			if (StringUtils.equals(type , DimensionTypeEnum.OTHER.getCodeString())){
				if (!StringUtils.equals(mSourceTypeFiled,FieldTypeEnum.TEXT.getCode())){
					this.setSaveErrorMsg(ResManager.loadKDString("关联条件中源维度字段类型跟基础资料字段类型不一致。", "PADerivationRulePlugin_11", "fi-pa-formplugin"));
					return false;
				}
			}else{
				if (!StringUtils.equals(sourceTypeFiled,mSourceTypeFiled)){
					this.setSaveErrorMsg(ResManager.loadKDString("关联条件中源维度字段类型跟基础资料字段类型不一致。", "PADerivationRulePlugin_11", "fi-pa-formplugin"));
					return false;
				}
			}
		}

		// 校验是否有重复源维度
		List<Long> idList = sourceList.stream().map(dy -> dy.getLong(DIMENSION_MAPPING_TABLE_SOURCE + "_id")).collect(Collectors.toList());
		Set<Long> idSet = new HashSet<>(idList);
		if (idList.size() != idSet.size()){
			this.setSaveErrorMsg(ResManager.loadKDString("关联条件中有重复的源维度。", "PADerivationRulePlugin_12", "fi-pa-formplugin"));
			return false;
		}

		for (DynamicObject targetDynamicObject : targetList) {
			DynamicObject target = targetDynamicObject.getDynamicObject(DIMENSION_MAPPING_TABLE_TARGET);
			if (target == null){
				this.setSaveErrorMsg(ResManager.loadKDString("请先选择赋值到目标维度-目标维度。", "PADerivationRulePlugin_13", "fi-pa-formplugin"));
				return false;
			}
			String type = target.getString("dimensiontype");
			String targetFiled = targetDynamicObject.getString(FIELD_MAPPING_TABLE_TARGET);
			String targetTypeFiled = targetDynamicObject.getString(FIELD_MAPPING_TABLE_TARGET_TYPE);
			String mTargetFiled = targetDynamicObject.getString(FIELD_MAPPING_TABLE_M_TARGET);
			String mTargetTypeFiled = targetDynamicObject.getString(FIELD_MAPPING_TABLE_M_TARGET_TYPE);

			// Target rows follow the same rules as source rows, with their own messages.
			if(!StringUtils.equals(type , DimensionTypeEnum.OTHER.getCodeString()) && StringUtils.isEmpty(targetFiled)){
				this.setSaveErrorMsg(ResManager.loadKDString("请先选择赋值到目标维度-目标维度字段。", "PADerivationRulePlugin_14", "fi-pa-formplugin"));
				return false;
			}
			if(StringUtils.isEmpty(mTargetFiled)){
				this.setSaveErrorMsg(ResManager.loadKDString("请先选择赋值到目标维度-基础资料字段。", "PADerivationRulePlugin_15", "fi-pa-formplugin"));
				return false;
			}
			if (StringUtils.equals(type , DimensionTypeEnum.OTHER.getCodeString())){
				if (!StringUtils.equals(mTargetTypeFiled,FieldTypeEnum.TEXT.getCode())){
					this.setSaveErrorMsg(ResManager.loadKDString("赋值到目标维度中目标维度字段类型跟基础资料字段类型不一致。", "PADerivationRulePlugin_16", "fi-pa-formplugin"));
					return false;
				}
			}else{
				if (!StringUtils.equals(targetTypeFiled,mTargetTypeFiled)){
					this.setSaveErrorMsg(ResManager.loadKDString("赋值到目标维度中目标维度字段类型跟基础资料字段类型不一致。", "PADerivationRulePlugin_16", "fi-pa-formplugin"));
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 映射关系分录保存前校验
	 */
	private boolean validateRelationData() {
		// Only checks that a relationship is chosen; its entries are not checked.
		DynamicObject mappingRelationship = (DynamicObject) this.getModel().getValue(FIELD_MAPPING_RELATIONSHIP);
		if (mappingRelationship == null){
			this.setSaveErrorMsg(ResManager.loadKDString("请按要求填写“映射关系”。", "PADerivationRulePlugin_17", "fi-pa-formplugin"));
			return false;
		}
		return true;
	}
	/**
	 * 处理必输项
	 *
	 */
	private void processMustInput() {
		// Every mode's fields are unmarked first, so only the current mode's fields stay mandatory.
		// The script mode marks none.
		String type = this.getModel().getValue(FIELD_COMBO).toString();
		// Any field that a mode marks below must also be in this list; otherwise it stays
		// mandatory after the mode changes.
		for (String field : new String[] {FIELD_MAPPING_MAP, DIMENSION_MAPPING_TABLE_SOURCE, FIELD_MAPPING_TABLE_M_SOURCE,
				DIMENSION_MAPPING_TABLE_TARGET, FIELD_MAPPING_TABLE_M_TARGET, FIELD_MAPPING_RELATIONSHIP}) {
			((FieldEdit) this.getView().getControl(field)).setMustInput(false);
		}
		// Mode A marks the mapping table with its dimension and base data fields, and mode B marks
		// only the relationship.
		switch (type) {
			case DERIVATION_MODE_MAPPING_MAP:
				this.setFieldMustInput(FIELD_MAPPING_MAP, DIMENSION_MAPPING_TABLE_SOURCE,FIELD_MAPPING_TABLE_M_SOURCE,DIMENSION_MAPPING_TABLE_TARGET,FIELD_MAPPING_TABLE_M_TARGET);
				break;
			case DERIVATION_MODE_MAPPING_RELATIONSHIP:
				this.setFieldMustInput(FIELD_MAPPING_RELATIONSHIP);
				break;
			default:
				break;
		}
	}

	/**
	 * 设置必输项
	 *
	 * @param fields 字段key组
	 */
	private void setFieldMustInput(String... fields) {
		IFormView view = this.getView();
		for (String field : fields) {
			// Each key must name a FieldEdit control, because the result of the generic getControl
			// is assigned to one.
			FieldEdit fieldEdit = view.getControl(field);
			fieldEdit.setMustInput(true);
		}
	}

	/**
	 * 设置保存错误提示
	 *
	 * @param message 提示语
	 */
	private void setSaveErrorMsg(String message) {
		// Only the latest message is kept under shareRuleErrorKey; this class writes that key but
		// never reads it.
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.put("shareRuleErrorKey", message);
	}
}
