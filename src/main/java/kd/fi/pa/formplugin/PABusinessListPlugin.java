package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.helper.PARuleHelper;

import org.apache.commons.lang3.ArrayUtils;

public class PABusinessListPlugin extends AbstractListPlugin{

	public static final QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()); 

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
		// A null common-filter map passes an empty field name; otherwise the first value under
		// "FieldName" is passed.
		PARuleHelper.processFilterItemSelectedByDefault(args, this.getPageCache(), currentCommonFilter == null ? "" : currentCommonFilter.get("FieldName").get(0).toString());
	}
	
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		// The analysis-system filter offers enabled systems only.
		if ("analysissystem.name".equals(args.getFieldName())) {
			args.addCustomQFilter(enableFilter);
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		IListView listView = (IListView) getView();
		IPageCache pageCache = this.getPageCache();
		// Clear the cached default model on every init so an earlier value cannot survive. Lookup
		// lists return below with it still null.
		pageCache.put("modelComboItem", null);
		// Lookup lists keep their own filters, so no system or model default is applied.
		if (((ListShowParameter)listView.getFormShowParameter()).isLookUp())
			return;
		ControlFilters controlFilters = listView.getControlFilters();  
		FilterColumn anaModelName = args.getFilterColumn("analysismodel.name");//分析模型        
		// With no control filters, default to the enabled analysis system with the lowest number
		// (one row, ordered by number).
		if (controlFilters == null) {
			DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id", enableFilter.toArray(), "number", 1);
			if (anaSystem == null || anaSystem.isEmpty()) {
				setComboItems(anaModelName, Collections.emptyList());
			} else {
				FilterColumn filterColumn = args.getFilterColumn("analysissystem.name");//分析体系
				filterColumn.setDefaultValue(anaSystem.get(0).get("id").toString());
				QFilter[] qFilters = new QFilter[] {
						new QFilter("analysis_system", "=", anaSystem.get(0).get("id"))
						.and(enableFilter) };
				//anaSysId--->anaModelId
				DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id,name", ArrayUtils.addAll(qFilters, getModelQFilters()), "number");
				boolean anaModelNotEmpty = anaModel != null && !anaModel.isEmpty();
				List<ComboItem> anaModelCmbList = new ArrayList<ComboItem>(anaModelNotEmpty ? anaModel.size() : 0);
				if (anaModelNotEmpty) {
					for (DynamicObject dyo : anaModel) {
						ComboItem item = new ComboItem();
						item.setCaption(new LocaleString(dyo.getString("name")));
						item.setValue(dyo.get("id").toString());
						anaModelCmbList.add(item);
					}
				}
				setComboItems(anaModelName, anaModelCmbList);
				// Only common filter columns get a default and a cached value; scheme columns only
				// get the items.
				if (anaModelName instanceof CommonFilterColumn) {
					// With no matching model the default and the cached value are both null.
					String modelValue = anaModelNotEmpty ? anaModelCmbList.get(0).getValue() : null;
					anaModelName.setDefaultValue(modelValue);
					pageCache.put("modelComboItem", modelValue);
				}
			}
			return;
		}
		// Only the first analysis-system id is used. It must parse as a long, or Long.parseLong
		// throws.
		List<Object> anaSys = controlFilters.getFilter("analysissystem.id");
		if (anaSys == null || anaSys.isEmpty()) {
			setComboItems(anaModelName, new ArrayList<ComboItem>(2));
		} else {
			QFilter[] qFilters = new QFilter[] {
					new QFilter("analysis_system", "=", Long.parseLong(anaSys.get(0).toString())).and(enableFilter) };
			// No sort order is given here, so the default model is whichever map entry iterates
			// first.
			Map<Object, DynamicObject> anaModelMap = BusinessDataServiceHelper.loadFromCache("pa_analysismodel", ArrayUtils.addAll(qFilters, getModelQFilters()));
			boolean anaModelMapNotEmpty = anaModelMap != null && !anaModelMap.isEmpty();
			List<ComboItem> anaModelCmbList = new ArrayList<ComboItem>(anaModelMapNotEmpty ? anaModelMap.size() : 0);
			if (anaModelMapNotEmpty) {
				for (DynamicObject dyo : anaModelMap.values()) {
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(dyo.getString("name")));
					item.setValue(dyo.get("id").toString());
					anaModelCmbList.add(item);
				}
			}
			setComboItems(anaModelName, anaModelCmbList);
			if (anaModelName instanceof CommonFilterColumn) {
				String modelValue = anaModelMapNotEmpty ? anaModelCmbList.get(0).getValue() : null;
				anaModelName.setDefaultValue(modelValue);
				pageCache.put("modelComboItem", modelValue);
			}
		}
	}

	public QFilter[] getModelQFilters() {
		return new QFilter[] { PARuleHelper.getAnalysisPeriodFilter()};
	}

	/**
	 * Column types other than these two are left unchanged.
	 */
	private void setComboItems(FilterColumn filterColumn, List<ComboItem> comboItemList) {
		if (filterColumn instanceof SchemeFilterColumn) {
			((SchemeFilterColumn) filterColumn).setComboItems(comboItemList);
		} else if (filterColumn instanceof CommonFilterColumn) {
			((CommonFilterColumn) filterColumn).setComboItems(comboItemList);
		}
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
		// Without control filters no system is chosen, as with empty filters.
		if (controlFilters == null)
			controlFilters = new ControlFilters();
		if ("analysismodel.id".equals(fieldName)) {
			List<Object> anaSys = controlFilters.getFilter("analysissystem.id");
			if (anaSys == null || anaSys.isEmpty())
				return;
			args.getQfilters().add(new QFilter("analysis_system", "=", Long.parseLong(anaSys.get(0).toString())).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
		} else if ("analysismodel.name".equals(fieldName)) {
			// Several enabled systems may share the selected name, so every matching id goes into
			// the "in" filter.
			List<Object> anaSys = controlFilters.getFilter("analysissystem.name");
			if (anaSys == null || anaSys.isEmpty())
				return;
			DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter[] { new QFilter("name", "=", anaSys.get(0)).and(enableFilter) });
			Set<Object> idSet = new HashSet<Object>(anaSystem.size());
			for (DynamicObject dyo : anaSystem) {
				idSet.add(dyo.get("id"));
			}
			args.getQfilters().add(new QFilter("analysis_system", "in", idSet).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()));
		}
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		
		// Only a new bill gets the list's current org, system and model as starting values.
		if (BillOperationStatus.ADDNEW==e.getParameter().getBillStatus()) {
			// pass the org, analysis system and model from the list filters to the new bill
			BillShowParameter showParam = e.getParameter();
			ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
			// Without control filters every value falls back as with empty filters.
			if (controlFilters == null)
				controlFilters = new ControlFilters();
			
			List<Object> orgIdList= controlFilters.getFilter("useorg.id");
			
			List<Object> anaSysIdList= controlFilters.getFilter("analysissystem.id");
			List<Object> anaModelIdList= controlFilters.getFilter("analysismodel.id");
			
			String orgId=null;
			
			// The id filter wins. Otherwise the first org whose name equals the first name value
			// is used. This org lookup has no enable condition.
			if(orgIdList==null || orgIdList.isEmpty()) {
				List<Object> orgNameList= controlFilters.getFilter("useorg.name");
				if(orgNameList!=null && !orgNameList.isEmpty()) {
					DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id", new QFilter[] {
							new QFilter("name", "=",orgNameList.get(0).toString()) });
					
					if(!org.isEmpty()) {
						orgId=org.get(0).get("id").toString();
					}
					
				}
			}else {
				orgId=orgIdList.get(0).toString();
			}
			
			// If no org is found, fall back to the caller's "useorgId" parameter, which must be a
			// String or the cast fails.
			if(orgId==null) {
				Map<String, Object> customParams = e.getParameter().getCustomParams();
				orgId = (String) customParams.get("useorgId");
			}
			
			String anaSysId=null;
			
			// The system name fallback matches enabled systems only and takes the first hit.
			if(anaSysIdList==null || anaSysIdList.isEmpty()) {
				List<Object> anaSysNameList= controlFilters.getFilter("analysissystem.name");
				if(anaSysNameList!=null && !anaSysNameList.isEmpty()) {
					DynamicObjectCollection anaSys = QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter[] {
							new QFilter("name", "=",anaSysNameList.get(0).toString()).and(enableFilter) });
					
					if(!anaSys.isEmpty()) {
						anaSysId=anaSys.get(0).get("id").toString();
					}
					
				}
			}else {
				anaSysId=anaSysIdList.get(0).toString();
			}
			
			String anaModelId=null;
			
			// The model name fallback matches enabled models only and takes the first hit.
			if(anaModelIdList==null || anaModelIdList.isEmpty()) {
				List<Object> anaModelNameList= controlFilters.getFilter("analysismodel.name");
				if(anaModelNameList!=null && !anaModelNameList.isEmpty()) {
					DynamicObjectCollection anaModel = QueryServiceHelper.query("pa_analysismodel", "id", new QFilter[] {
							new QFilter("name", "=",anaModelNameList.get(0).toString()).and(enableFilter) });
					
					if(!anaModel.isEmpty()) {
						anaModelId=anaModel.get(0).get("id").toString();
					}
					
				}
			}else {
				anaModelId=anaModelIdList.get(0).toString();
			}
			
			// Values that could not be resolved are passed as null. The org id goes under two
			// keys.
			showParam.setCustomParam("customParamOrgId", orgId);
			showParam.setCustomParam("customParamAnaSysId", anaSysId);
			showParam.setCustomParam("customParamAnaModelId", anaModelId);
			showParam.setCustomParam("useorgId", orgId);
			
		}
		
	}
}
