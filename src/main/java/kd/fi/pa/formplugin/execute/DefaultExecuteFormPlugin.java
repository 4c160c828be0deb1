/*
 * Abstract form plugin for execution pages that narrows the pickers for analysis system, analysis
 * model, start period and organization, and keeps those fields consistent when the system or model
 * changes. Subclasses supply the page's entity number, used for organization permissions, and two
 * checks that must pass before the model or start-period picker opens. When a model is chosen, its
 * period dimension decides which base entity the item-class type field offers, and changing the
 * system or clearing the model clears the fields picked under it.
 */
package kd.fi.pa.formplugin.execute;

import java.util.Collections;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PARuleHelper;

/**
 * 执行动态实体
 *
 */
public abstract class DefaultExecuteFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final static Log logger = LogFactory.getLog(DefaultExecuteFormPlugin.class);
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.PA);
    
    @Override
    public void registerListener(EventObject e) {
        // getControl must return these control types for these keys; startperiod is an item-class
        // field, the others are basedata fields.
        BasedataEdit systemControl = getControl("analysis_system");
        systemControl.addBeforeF7SelectListener(this);
        BasedataEdit analysisModelEdit = getControl("analysis_model");
        analysisModelEdit.addBeforeF7SelectListener(this);
        ItemClassEdit startPeriod = getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = getControl("org_field");
        orgEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListFilterParameter filterParameter =
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        IDataModel model = getModel();
        // Both ids are read up front, though only the model and start-period branches use them.
        Long analysisSystemId = (Long)model.getValue("analysis_system_id");
        Long analysisModelId = (Long)model.getValue("analysis_model_id");
    
        switch (key) {
            case "analysis_system":
                filterParameter.setFilter(PAExecutorHelper.getEnableFilter());
                break;
            case "analysis_model":
                // A failed subclass check cancels the picker, so no list opens.
                if (!verificationAnalysisSystem()) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // Models must belong to the chosen system and have a table number that is not a
                // single space, empty or null, and must also pass the enable filter and the
                // analysis-period filter from PARuleHelper.
                QFilter filter = new QFilter("analysis_system", QCP.equals, analysisSystemId)
                    .and(new QFilter("tablenumber", QCP.not_equals, " "))
                    .and(new QFilter("tablenumber", QCP.not_equals, ""))
                    .and(new QFilter("tablenumber", QCP.is_notnull,null))
                    .and(PAExecutorHelper.getEnableFilter())
                    .and(PARuleHelper.getAnalysisPeriodFilter());
                filterParameter.setFilter(filter);
                
                break;
            case "startperiod":
                if (!verificationAnalysisModel()) {
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // The period filter is built from the chosen model's period dimension.
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                QFilter periodTypeQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                filterParameter.setFilter(periodTypeQFilter);
                break;
            case "org_field":
                Set<Long> permOrgSet = OrgHelper.getPermOrgSet(getEntityNumber());
                // The organization list is limited to the ids OrgHelper returns for this page's
                // entity number.
                filterParameter.setFilter(new QFilter("id", QCP.in, permOrgSet));
                break;
            default:
        }
    }

    /**
     * 返回列表入口
     * @return 页面对应实体编号
     */
    protected abstract String getEntityNumber();

    /**
     * 校验是否选择配置计量体系
     * @return 是否通过校验
     */
    protected abstract boolean verificationAnalysisSystem();

    /**
     * 校验是否选择配置计量模型
     * @return 是否通过校验
     */
    protected abstract boolean verificationAnalysisModel();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        IFormView view = getView();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (key) {
            case "analysis_system":
                // A new system invalidates the model and start period chosen under the old one.
                model.setValue("analysis_model", null);
                model.setValue("startperiod", null);
                break;
            case "analysis_model":
                if (ObjectUtils.isEmpty(newValue)) {
                    // A cleared model also clears the type field and start period, and the method
                    // returns before any model lookup.
                    model.setValue("itemclasstypefield", null);
                    model.setValue("startperiod", null);
                    return;
                }
                long analysisModelId = ((DynamicObject)newValue).getLong("id");
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                // A model with no table number only raises a tip; the new model stays in the field
                // and the type field is not set.
                if (StringUtils.isEmpty(analysisModelObj.getString("tablenumber"))) {
                    view.showTipNotification(
                            ResManager.loadKDString("模型没有创建数据表，请重新选择。", "DefaultExecuteFormPlugin_0", "fi-pa-formplugin"));
                    return;
                }
                // 处理日期维度相关
                if (FormPluginUtil.processDateDim(this, analysisModelObj)) {
                    return;
                }
                String baseEntityId = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                ItemClassTypeEdit selectDimTypeFields = getControl("itemclasstypefield");
                // The type field takes the base entity id of the model's period dimension.
                model.setValue("itemclasstypefield", baseEntityId);
                ItemClassTypeProp prop = (ItemClassTypeProp)selectDimTypeFields.getProperty();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                // The property's item type and allowed base entities are narrowed to that one
                // entity, so the type field offers only it.
                prop.setItemType(mainEntityType);
                prop.setBaseEntityIds(Collections.singletonList(baseEntityId));
                break;
            default:
        }
    }
}
