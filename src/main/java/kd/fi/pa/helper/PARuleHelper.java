package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 业务规则（分摊、派生）表单和列表的公共处理
 */
public class PARuleHelper {

    private PARuleHelper() {
    }

    /**
     * 维度F7过滤：排除日期类型的维度
     * @return 过滤条件
     */
    public static QFilter getDateTimeFilterInDimension() {
        return new QFilter("dimensiontype", "!=", DimensionTypeEnum.DATE.getCodeString());
    }

    /**
     * 维度F7过滤：排除枚举类型的维度
     * @return 过滤条件
     */
    public static QFilter getEnumFilterInDimension() {
        return new QFilter("dimensiontype", "!=", DimensionTypeEnum.DENUMS.getCodeString());
    }

    /**
     * 分析模型过滤：可用于分析的模型，每次返回新实例
     * @return 过滤条件
     */
    public static QFilter getAnalysisPeriodFilter() {
        throw new UnsupportedOperationException();
    }

    /**
     * 分析模型过滤：按模型的时间维度
     * @return 过滤条件
     */
    public static QFilter getDateTimeFilterInModel() {
        throw new UnsupportedOperationException();
    }

    /**
     * 按编码排序的 id、名称下拉项，值为id
     * @param entityNumber 实体编号
     * @param filter 过滤条件，不会被修改
     * @return 下拉项，不为null
     */
    public static List<ComboItem> getComboItems(String entityNumber, QFilter filter) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id,name", new QFilter[] {filter}, "number")) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(row.getString("name")));
            item.setValue(String.valueOf(row.getLong("id")));
            items.add(item);
        }
        return items;
    }

    /**
     * 列表过滤查询时，模型过滤未选值则按页面缓存 modelComboItem 中的默认模型过滤
     * @param args 过滤查询参数
     * @param pageCache 页面缓存
     * @param fieldName 当前常用过滤字段，没有时为空串
     */
    public static void processFilterItemSelectedByDefault(FilterContainerSearchClickArgs args, IPageCache pageCache,
            String fieldName) {
        throw new UnsupportedOperationException();
    }

    /**
     * 保存校验前记录发送方表头是否为空
     * @param plugin 插件
     * @param flag 发送方维度、条件、维度值都为空时为true
     */
    public static void processCache(AbstractFormPlugin plugin, boolean flag) {
        throw new UnsupportedOperationException();
    }

    /**
     * 打开文本输入框，按行返回输入值，回调标识 otherCallBack
     * @param plugin 插件
     * @param caption 标题
     * @param content 初始内容，每行一个值
     */
    public static void openView(AbstractFormPlugin plugin, String caption, String content) {
        throw new UnsupportedOperationException();
    }

    /**
     * 打开枚举维度的取值选择界面
     * @param plugin 插件
     * @param selectedIds 已选值，逗号分隔，可为空
     * @param dimensionId 维度id
     * @param dimensionName 维度名称
     * @param callBackId 回调标识
     * @param multiSelect 是否多选
     */
    public static void openDimensionInfoView(AbstractFormPlugin plugin, String selectedIds, long dimensionId,
            String dimensionName, String callBackId, boolean multiSelect) {
        throw new UnsupportedOperationException();
    }

    /**
     * 枚举取值回写到分录当前行：值、显示值、文本及文本 _tag
     * @param plugin 插件
     * @param returnData 返回数据，为null时不处理
     * @param entryKey 分录
     * @param idField 值字段
     * @param valueField 显示值字段
     * @param textField 文本字段
     */
    public static void processDimensionInfoCloseBack(AbstractFormPlugin plugin, Object returnData, String entryKey,
            String idField, String valueField, String textField) {
        throw new UnsupportedOperationException();
    }

    /**
     * 枚举取值回写到分录当前行：值、显示值
     */
    public static void processDimensionInfoCloseBack(AbstractFormPlugin plugin, Object returnData, String entryKey,
            String idField, String valueField) {
        throw new UnsupportedOperationException();
    }

    /**
     * 按维度打开单选的取值界面：基础资料、辅助资料或枚举
     * @param plugin 插件
     * @param basedataEntity 基础资料实体
     * @param assistantGroup 辅助资料分组
     * @param dimension 维度
     * @param entryKey 分录
     * @param callBackId 回调标识
     */
    public static void processInteractiveDisplay(AbstractFormPlugin plugin, Object basedataEntity, Object assistantGroup,
            Object dimension, String entryKey, String callBackId) {
        throw new UnsupportedOperationException();
    }

    /**
     * 按维度打开取值界面，可加过滤、多选和已选值
     */
    public static void processInteractiveDisplay(AbstractFormPlugin plugin, Object basedataEntity, Object assistantGroup,
            DynamicObject dimension, String entryKey, String callBackId, QFilter filter, boolean multiSelect,
            Object[] selectedPks) {
        throw new UnsupportedOperationException();
    }

    /**
     * 打开列表F7，返回所选行
     * @param plugin 插件
     * @param formId 列表表单
     * @param entityNumber 实体
     * @param callBackId 回调标识
     * @param key 控件标识
     * @param caption 标题，可为null
     * @param filter 过滤条件
     * @param multiSelect 是否多选
     * @param selectedPks 已选主键，可为null
     */
    public static void showF7ListView(AbstractFormPlugin plugin, String formId, String entityNumber, String callBackId,
            String key, String caption, QFilter filter, boolean multiSelect, Object[] selectedPks) {
        throw new UnsupportedOperationException();
    }
}
