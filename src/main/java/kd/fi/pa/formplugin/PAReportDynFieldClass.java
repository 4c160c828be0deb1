/*
 * Retargets a report's organization, period and profit-analysis-item filter fields to the
 * base-data entities declared by the selected model, and keeps the per-model results in the page
 * cache. When the model field changes, propertyChanged clears those fields and getFilter works
 * out, for each dimension, the entity, the F7 filters and an optional default, storing them as
 * three Base64 maps ("filterEntity", "filterF7Filter", "filterDefaultValue"). registDynamicProps
 * reads "filterEntity" to point the fields at the new entities, and setDefaultValue then writes
 * the cached defaults. getEntityType applies the same retargeting when the form's entity type is
 * built, and beforeF7Select passes the cached F7 filters to the subclass. getFilter must run
 * before the other two, because they only read what it stored.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.formplugin.util.DimensionDyUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.utils.IDataDateUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 利润分析报表动态过滤使用的基类
 */
public abstract class PAReportDynFieldClass extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    //绑定PA_MODEL基础资料的字段名称
    private final  String MODEL;
    //绑定会计期间基础资料的字段名称
    private final  String PERIOD;
    //绑定日期范围
    private final  String DATERANGE;
    //绑定利润分析项基础资料的字段名称
    private final  String ACCOUNT;
    //绑定核算组织基础资料的字段名称
    private final  String ORG;

    /**
     * Defaults to false; this class only stores it and exposes it through its getter and setter.
     */
    private boolean notLoadDefaultScheme = false;

    /**
     * 构造函数
     * @param relatedFieldOfModel 模型
     * @param ORG 核算组织
     * @param PERIOD 会计期间
     * @param DATERANGE 日期范围
     * @param ACCOUNT 利润分析项
     */
    public PAReportDynFieldClass( @NotNull String relatedFieldOfModel, String ORG, String ACCOUNT,String PERIOD, String DATERANGE  ) {
        // The parameters come in the order organization, account, period, date range. ORG, ACCOUNT
        // and PERIOD may each be null, which turns off the F7 listener, clearing and default for
        // that field. MODEL must not be null, because propertyChanged calls MODEL.equals.
        this.MODEL=relatedFieldOfModel;
        this.PERIOD=PERIOD;
        this.DATERANGE=DATERANGE;
        this.ACCOUNT=ACCOUNT;
        this.ORG=ORG;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each non-null key must name a control that exists on the view and is a BasedataEdit;
        // otherwise the cast fails while listeners are being registered.
        if(PERIOD!=null) {
            BasedataEdit period = (BasedataEdit)this.getView().getControl(PERIOD);
            period.addBeforeF7SelectListener(this);
        }
        if(ORG!=null) {
            BasedataEdit org = (BasedataEdit)this.getView().getControl(ORG);
            org.addBeforeF7SelectListener(this);
        }
        if(ACCOUNT!=null) {
            BasedataEdit account = (BasedataEdit)this.getView().getControl(ACCOUNT);
            account.addBeforeF7SelectListener(this);
        }
    }

    //当切换模型时重新加载利润分析表的期间、组织、利润分析项过滤
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(MODEL.equals(name)){


            // The new model id is read before the dependent fields are cleared, because getFilter
            // needs it.
            Long modelPKId = getModelPkID();


            if(PERIOD!=null) {
                // Values picked under the previous model belong to entities that may no longer
                // match once the fields are retargeted, so they are blanked first.
                getModel().setValue(PERIOD, "");
            }
            if(ORG!=null) {
                getModel().setValue(ORG, "");
            }
            if(ACCOUNT!=null) {
                getModel().setValue(ACCOUNT, "");
            }


            IDefaultValueSet defaultValueSet = this.getIDefaultValueSet();

            // The order matters: getFilter refreshes the cache, registDynamicProps then retargets
            // the live entity type from "filterEntity", and only after that can setDefaultValue
            // write values of the new entity types.
            getFilter(modelPKId,defaultValueSet);

            registDynamicProps(getModel().getDataEntityType());

            setDefaultValue();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only the three retargetable fields are handled, and any other F7 field is ignored.
        if( fieldKey.equals(PERIOD) || fieldKey.equals(ORG)  || fieldKey.equals(ACCOUNT)){
            String filterF7Filter = getPageCache().get("filterF7Filter");
            Map<String, QFilter[]> map;
            if(filterF7Filter==null){
                // No cache exists before a model is chosen, or after getFilter ran with a null
                // model. In that case the subclass gets an empty, immutable map and must allow for
                // missing keys.
                map = Collections.EMPTY_MAP;
            }
            else{
                map = (Map)SerializationUtils.deSerializeFromBase64(filterF7Filter);
            }

            this.beforeSelectPeriodOrOrgOrAccount(fieldKey,map,evt);
        }

    }


    /**
     * 获取当前的模型
     * 必须重写此方法
     * @return  当前的模型
     */
    public abstract Long getModelPkID();

    /**
     * 必须重写此方法
     * 业务会计期间、核算维度、利润分析项F7界面显示前调用
     * @param fieldKey 字段名称
     * @param map 动态获取的数据缓存
     * @param evt F7事件
     */
    public abstract void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> map,BeforeF7SelectEvent evt);


    /**
     * 根据业务情况重写此方法，给出缺省值。
     * 若返回null则表示由框架给出缺省值
     */
    public IDefaultValueSet getIDefaultValueSet(){
        // The returned strategy answers null for every dimension, so by default getFilter caches
        // no defaults and nothing is preset.
        return  new IDefaultValueSet();
    }

    /**
     * 返回缺省赋值策略接口
     *
     */
    public static class IDefaultValueSet{
        /**
         * 根据业务情况，返回默认的值
         * @param entity 当前基础资料的实体
         * @param f7Filters F7面板展示的过滤条件
         */
        public Object orgDefaultSet(String entity,QFilter[] f7Filters){
            // Called by getFilter with the entity name of the organization dimension. f7Filters
            // here holds only the permission filter on organization ids, not the model's own
            // filters; a non-null return is cached and later written to the field.
            return null;
        };

        /**
         * 根据业务情况，返回默认的值
         * @param entity 当前基础资料的实体
         * @param f7Filters F7面板展示的过滤条件
         */
        public Object periodDefaultSet(String entity,QFilter[] f7Filters){
            // Called by getFilter with the period entity and the model's F7 filters for it; a
            // non-null return becomes the period field's default.
            return null;
        };

        /**
         * 根据业务情况，返回默认的值
         * @param entity 当前基础资料的实体
         * @param f7Filters F7面板展示的过滤条件
         */
        public Object accountDefaultSet(String entity,QFilter[] f7Filters){
            // Called by getFilter with the account entity and its F7 filters; a non-null return
            // becomes the account field's default.
            return null;
        };
    }

    public void getEntityType(GetEntityTypeEventArgs e){
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;

        try {
            // Retargeting is applied to a clone, so the original entity type handed in by the
            // event is left unchanged; only the clone is passed back as the form's type.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A type that cannot be cloned aborts building the form with a KDException that wraps
            // the cause.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        this.registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    public void registDynamicProps(MainEntityType newMainType){
        // Passing null makes the two-argument overload read the entity map from the page cache.
        this.registDynamicProps(newMainType,null);
    }

    public void registDynamicProps(MainEntityType newMainType,  Map<String,String> map){

        if(map==null){//从本地方法调用
            String filterEntity = getPageCache().get("filterEntity");
            // Without a cached entity map, which is the case before any model has been processed,
            // the entity type is left as designed.
            if(filterEntity==null)return;
            map = (Map)SerializationUtils.deSerializeFromBase64(filterEntity);
        }

        // Keys are the field names given to the constructor. A dimension the model did not supply
        // gives null here, and changeEntity then leaves that property alone.
        String orgEntityName = map.get(this.ORG);
        String periodEntityName = map.get(this.PERIOD);
        String accountEntityName = map.get(this.ACCOUNT);


        DynamicProperty org = newMainType.getProperty(this.ORG);
        changeEntity(org,orgEntityName);

        DynamicProperty account = newMainType.getProperty(this.ACCOUNT);
        changeEntity(account,accountEntityName);

        DynamicProperty period = newMainType.getProperty(this.PERIOD);
        changeEntity(period,periodEntityName);
    }

    private void changeEntity(DynamicProperty dynamicProperty,String entityName ) {
        // Both the entity id and the complex type are replaced, so the field both looks up and
        // holds objects of the new entity. Property kinds other than the two handled below are
        // left unchanged.
        if(entityName==null)return;

        if(dynamicProperty instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp)dynamicProperty;
            basedataProp.setBaseEntityId(entityName);
            basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(entityName));
        }
        else if(dynamicProperty instanceof MulBasedataProp) {
            // A multi-select field keeps a reference property as well, and that one has to be
            // retargeted too, otherwise its elements would still carry the old entity type.
            MulBasedataProp mulBasedataProp = (MulBasedataProp)dynamicProperty;
            mulBasedataProp.setBaseEntityId(entityName);
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityName);
            ((BasedataProp)mulBasedataProp.getRefBaseProp()).setBaseEntityId(entityName);
            ((BasedataProp)mulBasedataProp.getRefBaseProp()).setComplexType(dt);
        }

    }


    /**
     * 根据会计期间的必要维度类型构建期间控件并设置其可见性
     * @param dimensionTypeEnum  会计期间的必要维度类型
     */
    protected AbstractPeriod<?> buildPeriod(DimensionTypeEnum dimensionTypeEnum){
        AbstractPeriod<?> abstractPeriod;
        // Both time controls are hidden first, so that after the call only the control matching
        // the model's period dimension is visible.
        this.getView().setVisible(false, PERIOD,DATERANGE);
        if( dimensionTypeEnum==DimensionTypeEnum.DATABASE
                || dimensionTypeEnum==DimensionTypeEnum.PERIOD
                || dimensionTypeEnum==DimensionTypeEnum.ASSISTANTDATA
                 ){
            abstractPeriod = new Period(this);
        }
        else if( dimensionTypeEnum==DimensionTypeEnum.DATE ){
            abstractPeriod = new DateRange(this);
        }
        else{
            // Any other type, including null, throws before the cache or visibility is touched.
            // The earlier dimension-type cache therefore stays as it was, and both controls stay
            // hidden.
            throw new KDBizException( ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间",
                    "PAReportDynFieldClass_0", "fi-pa-formplugin" ) );
        }
        // The type's code string is cached so that getCurrentDimensionType can rebuild the same
        // control on a later request, since this object itself is not stored.
        this.getPageCache().put(CURRENT_DIMENSION_TYPE,dimensionTypeEnum.getCodeString());
        this.getView().setVisible(true, abstractPeriod.getControlKey());
        return abstractPeriod;
    }

    protected static final String CURRENT_DIMENSION_TYPE="CurrentDimensionTypeCache";

    public AbstractPeriod<?> getCurrentDimensionType(){
        String currentDimensionType = this.getPageCache().get(CURRENT_DIMENSION_TYPE);
        // Rebuilding goes through buildPeriod, so calling this also resets which time control is
        // visible.
        return this.buildPeriod(DimensionTypeEnum.getCode(currentDimensionType));

    }

    public void getFilter(Long modelPkValue){
        // Uses whatever strategy the subclass supplies, which may be null; the two-argument
        // overload replaces null with the no-default strategy.
        getFilter(modelPkValue,getIDefaultValueSet());
    }

    /**
     * 取安全的过滤和默认值
     * @param modelPkValue  当前的模型
     * @param defaultValueSet 缺省值策略
     */
    public void getFilter(Long modelPkValue,IDefaultValueSet defaultValueSet){
        // With no model, nothing is computed and the caches are emptied, so no earlier model's
        // entities, defaults or F7 filters are used again.
        if(modelPkValue == null) {
            getPageCache().remove("filterEntity");
            getPageCache().remove("filterDefaultValue");
            getPageCache().remove("filterF7Filter");
            return;
        }

        if(defaultValueSet==null){
            defaultValueSet = new IDefaultValueSet();
        }

        // The period control is chosen before anything is cached. If the model's period dimension
        // type is not supported, the exception leaves the previous model's three caches in place.
        DimensionTypeEnum dimensionTypeFromNess = DimensionDyUtil.getDimensionTypeFromNess(modelPkValue, DimensionNecessityEnum.PERIOD);
        buildPeriod(dimensionTypeFromNess);


        //对控件上的会计期间过滤进行初始化
        Map<String, String> filterEntity = new HashMap<>(3);//在文本框中加载的实体,动态创建的控件都会对应实体
        Map<String, Object>    filterDefaultValue = new HashMap<>(1);//加载到文本框控件上面的默认值
        Map<String, QFilter[]> filterF7filter = new HashMap<>(3);//展现会计期间F7界面时，默认的过滤项目

        // Each necessity dimension maps to a tuple of its source entity number (t1) and its F7
        // filters (t2). Entries with a null tuple are skipped, so that dimension gets no entity,
        // filter or default.
        Map<DimensionNecessityEnum, Tuple2<String, QFilter[]>> dimensionNecessityEnumTuple2Map = DimensionDyUtil.loopDoDimensionNecessity(modelPkValue, DimensionDyUtil::getDimensionSourceNumberFromDimension);

        // A lambda can only capture an effectively final variable, and defaultValueSet may have
        // been reassigned above.
        final IDefaultValueSet finalDefaultValueSet = defaultValueSet;
        dimensionNecessityEnumTuple2Map.forEach((k, v)->{
            if(v!=null){
                String entity = v.t1;
                QFilter[] f7Filters = v.t2;
                if( k==DimensionNecessityEnum.ORG && this.ORG!=null ){
                    filterEntity.put(this.ORG, entity);
                    //2、增加安全过滤
                    QFilter filterOrg;
                    // The permitted organization ids are looked up for this form's own entity
                    // name. They become an "id in" filter that is put ahead of the model's
                    // filters: with one permission filter and two model filters, the F7 gets
                    // three.
                    Set<Long> permOrgSet = OrgHelper.getPermOrgSet(getModel().getDataEntityType().getName());
                    filterOrg = new QFilter("id", "in", permOrgSet);
                    QFilter[] qFilters = filterOrg.toArray();

                    filterF7filter.put(this.ORG,  ArrayUtils.addAll(qFilters, f7Filters));

                    Object defaultValue = finalDefaultValueSet.orgDefaultSet(entity, qFilters);
                    if(defaultValue!=null) {
                        filterDefaultValue.put(this.ORG, defaultValue);
                    }
                }
                else if( k==DimensionNecessityEnum.PERIOD  && this.PERIOD!=null){
                    filterEntity.put(this.PERIOD, entity);

                    // The period and account F7 filters are stored exactly as the model supplied
                    // them, with no permission filter added.
                    filterF7filter.put(this.PERIOD,  f7Filters);
                    Object defaultValue =  finalDefaultValueSet.periodDefaultSet(entity, f7Filters);
                    if(defaultValue!=null) {
                        filterDefaultValue.put(this.PERIOD, defaultValue);
                    }

                }
                else if( k==DimensionNecessityEnum.ACCOUNT && this.ACCOUNT!=null ){
                    filterEntity.put(this.ACCOUNT, entity);//利润分析项

                    filterF7filter.put(this.ACCOUNT,  f7Filters);
                    Object defaultValue =  finalDefaultValueSet.accountDefaultSet(entity, f7Filters);
                    if(defaultValue!=null) {
                        filterDefaultValue.put(this.ACCOUNT, defaultValue);
                    }
                }
            }
        });
        // All three keys are overwritten on every run, even with empty maps, so fields the new
        // model does not supply lose their previous entity, filter and default.
        getPageCache().put("filterEntity",SerializationUtils.serializeToBase64(filterEntity));
        getPageCache().put("filterDefaultValue",SerializationUtils.serializeToBase64(filterDefaultValue));
        getPageCache().put("filterF7Filter",SerializationUtils.serializeToBase64(filterF7filter));

    }

    private void setDefaultValue( ) {

        String filterDefaultValue = getPageCache().get("filterDefaultValue");
        // If getFilter has not stored defaults yet, the fields are left as they are.
        if(filterDefaultValue == null) return;
        Map<String, Object> map = (Map)SerializationUtils.deSerializeFromBase64(filterDefaultValue);
        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();

        IDataModel model = getModel();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Object value = next.getValue();
            // Setting values in map order means each cached default fires its own property change;
            // only the model field starts the refresh in propertyChanged.
            model.setValue(key,value);
        }


    }

    /**
     * Wraps one kind of time filter control behind a single API. It keeps the form plugin so that
     * values are always read from and written to the current view's model.
     */
    public abstract static class AbstractPeriod<T> implements Serializable{
        private static final long serialVersionUID = -1137107245220234210L;
        String controlKey;
        String controlName;
        boolean isMustInput;
        AbstractFormPlugin abstractFormPlugin;
        /**
         * isMustInput is passed as true by both subclasses here. controlName is the localized
         * label that callers can show next to the filter.
         */
        public AbstractPeriod(AbstractFormPlugin abstractFormPlugin, String controlKey,String controlName,boolean isMustInput){
            this.abstractFormPlugin = abstractFormPlugin;
            this.controlKey = controlKey;
            this.controlName = controlName;
            this.isMustInput = isMustInput;
        }
        public  abstract T getValue();
        public  abstract void setValue(Object value);


        /**
         * 根据当前控件的值，构造一个过滤字段
         * @param periodNumber 筛选字段，比如period.number
         */
        public abstract QFilter getQFilter(String periodNumber);

        /**
         *  根据当前控件的值，返回用于显示在查询条件上的字符串
         */
        public abstract String getQFilterShowMessage();

        public String getControlKey() {
            return controlKey;
        }

        public boolean isMustInput() {
            return isMustInput;
        }

        public String getControlName() {
            return controlName;
        }
    }

    public class Period extends AbstractPeriod<Long> {
        private static final long serialVersionUID = -2083069583270752838L;

        public Period(AbstractFormPlugin abstractFormPlugin) {
            super(abstractFormPlugin,PAReportDynFieldClass.this.PERIOD, ResManager.loadKDString("期间","PAReportDynFieldClass_1", "fi-pa-formplugin" ), true);
        }

        @Override
        public Long getValue() {
            // An empty period field returns null. Otherwise the primary key is cast to Long, which
            // assumes the period entity uses long keys.
            DynamicObject dynamicObject = (DynamicObject)abstractFormPlugin.getView().getModel().getValue(PAReportDynFieldClass.this.PERIOD);
            if(dynamicObject==null)return null;
            return  (Long)dynamicObject.getPkValue();
        }



        @Override
        public void setValue(Object value) {
            // Only a numeric primary key is accepted. Any other value, including a base-data
            // object or a string, clears the period field.
            if(value instanceof Long || value instanceof Integer){
                abstractFormPlugin.getView().getModel().setValue(PAReportDynFieldClass.this.PERIOD,value);
            }
            else{
                abstractFormPlugin.getView().getModel().setValue(PAReportDynFieldClass.this.PERIOD,null);
            }

        }

        @Override
        public QFilter getQFilter(String periodNumber) {
            // With no period selected, the filter compares the given field with null.
            return new QFilter(periodNumber,"=",this.getValue());
        }

        @Override
        public String getQFilterShowMessage() {
            DynamicObject dynamicObject = (DynamicObject)abstractFormPlugin.getView().getModel().getValue(PAReportDynFieldClass.this.PERIOD);

            if(dynamicObject==null)return  "";
            // The selected period's "name" is shown; an empty field shows an empty string.
            return dynamicObject.getString("name");
        }
    }

    public class DateRange extends AbstractPeriod<Tuple2<Date,Date>>{
        private static final long serialVersionUID = -8002793396894584598L;

        public DateRange(AbstractFormPlugin abstractFormPlugin) {
            // The control key is the date-range field, but values are read from and written to the
            // model fields "startdate" and "enddate".
            super(abstractFormPlugin, PAReportDynFieldClass.this.DATERANGE,  ResManager.loadKDString("日期范围","PAReportDynFieldClass_2", "fi-pa-formplugin" ), true);
        }

        @Override
        public Tuple2<Date,Date> getValue() {
            Date startdate = (Date)abstractFormPlugin.getView().getModel().getValue("startdate");
            Date enddate = (Date)abstractFormPlugin.getView().getModel().getValue("enddate");

            // null is returned only when both ends are empty, so a tuple may still hold one null
            // end.
            if( startdate==null && enddate==null) return null;
            return new Tuple2<>(startdate,enddate);
        }



        @Override
        public void setValue(Object object) {

            if(object instanceof JSONObject){
                // A range that arrives as a JSON object is converted back into a Tuple2, so the
                // instanceof check below also accepts it.
                object = JSONObject.parseObject(object.toString(),Tuple2.class);
            }

            if(object instanceof Tuple2){
                Tuple2<?, ?> tuple2 = (Tuple2<?, ?>)object;
                abstractFormPlugin.getView().getModel().setValue("startdate",getDate(tuple2.t1));
                abstractFormPlugin.getView().getModel().setValue("enddate",getDate(tuple2.t2));

            }
        }
        /**
         * Strings are parsed with the pattern yyyyMMdd and Date values pass through unchanged. Any
         * other input gives null, which clears that end of the range.
         */
        public Date getDate(Object object){
            Date date=null;
            if( object instanceof String){
                date = IDataDateUtil.stringToDate((String)object,"yyyyMMdd");
            }
            else if(object instanceof Date){
                date = (Date)object;
            }
            return date;
        }

        @Override
        public QFilter getQFilter(String periodNumber) {

            Tuple2<Date, Date> value = this.getValue();
            // With no range at all, the filter is the always-true "1 = 1", so the query is not
            // narrowed.
            QFilter qFilter = new QFilter("1","=",1);
            if(value==null)return qFilter;

            Date t1 = value.t1;
            Date t2 = value.t2;
            if(t1!=null){
                // The start bound is inclusive (>=). When only an end date is present, the end
                // condition below is ANDed onto the "1 = 1" filter instead.
                qFilter = new QFilter(periodNumber,">=",t1);
            }
            if(t2!=null){
                // The end bound becomes "before midnight of the next day" in the system time zone,
                // so records at any time on the end day still match. An end date at midnight of
                // day D gives "< D+1 00:00", which covers all of day D.
                LocalDateTime localDateTime  = LocalDateTime.ofInstant(t2.toInstant(), ZoneId.systemDefault());
                localDateTime  = localDateTime.plusDays(1);
                Date to = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());

                QFilter qFilter2 = new QFilter(periodNumber,"<",to);
                qFilter = qFilter.and(qFilter2);
            }
            return qFilter;
        }

        @Override
        public String getQFilterShowMessage() {
            Tuple2<Date, Date> value = this.getValue();
            if(value==null) return "";

            // Only an end date: that date fills both placeholders of the "before" template. Only a
            // start date: the start date fills both placeholders of the "after" template. getValue
            // has already ruled out both ends being null.
            if(value.t1==null && value.t2!=null){
                return String.format(ResManager.loadKDString("%1$s以前~%2$s", "PAReportDynFieldClass_3", "fi-pa-formplugin"),IDataDateUtil.dateToString(value.t2),IDataDateUtil.dateToString(value.t2));
            }
            else if(value.t1!=null && value.t2==null) {
                return String.format(ResManager.loadKDString("%1$s~%2$s以后", "PAReportDynFieldClass_4", "fi-pa-formplugin"),IDataDateUtil.dateToString(value.t1),IDataDateUtil.dateToString(value.t1));
            }
            else {
                // When both ends are set, the text is the two formatted dates joined by "~".
                return IDataDateUtil.dateToString(value.t1)+"~"+IDataDateUtil.dateToString(value.t2);
            }
        }
    }


    public boolean isNotLoadDefaultScheme() {
        return notLoadDefaultScheme;
    }

    public void setNotLoadDefaultScheme(boolean notLoadDefaultScheme) {
        this.notLoadDefaultScheme = notLoadDefaultScheme;
    }



    /**
     * These getters return the field keys given to the constructor, so any of them except the
     * model key may be null.
     */
    public String getMODEL() {
        return MODEL;
    }

    public String getPERIOD() {
        return PERIOD;
    }

    public String getDATERANGE() {
        return DATERANGE;
    }

    public String getACCOUNT() {
        return ACCOUNT;
    }

    public String getORG() {
        return ORG;
    }
}
