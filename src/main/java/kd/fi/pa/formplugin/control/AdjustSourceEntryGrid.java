/*
 * Entry grid that loads only the current page of rows from the analysis model's summary query,
 * rebuilding the entry collection on each page fetch. The DTO passed in supplies the entity,
 * fields, serialized filter and column mapping used for every query. setPageRows marks a reset in
 * the page cache so that the fetch it triggers starts again from page one.
 */
package kd.fi.pa.formplugin.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * 自定义数据表格插件
 * <p>目前用处是扩展EntryGrid，重写分页方法，使PageRow修改有效</p>
 *
 */
public class AdjustSourceEntryGrid extends EntryGrid {

    /**
     * Page-cache flag written by setPageRows and consumed once by the next onFetchPageData.
     */
    private static final String KEY_RESET = "resetCurrentPageIndex";
    
    private final PADynamicEntryDTO paDynamicEntryDTO;
    
    public AdjustSourceEntryGrid(PADynamicEntryDTO paDynamicEntryDTO) {
        this.paDynamicEntryDTO = paDynamicEntryDTO;
    }

    @Override
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        IFormView view = getView();
        IDataModel model = getModel();
        IPageCache pageCache = view.getPageCache();
        
        //修改pageSize后，跳转到第一页；由于取到的pageIndex=pageRowsBefore*(pageIndexBefore-1)+pageRowsBefore(即上一页的结束点)
        String reset = pageCache.get(KEY_RESET);
        if (StringUtils.equals("true", reset)) {
            pageIndex = 1;
            pageCache.remove(KEY_RESET);
        }
        
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(this.getKey());
        // Earlier page rows are removed so the entry holds only the page being shown.
        entryEntity.clear();
    
        String[][] columns = paDynamicEntryDTO.getColumns();
        String entityNumber = paDynamicEntryDTO.getEntityNumber();
        String fields = paDynamicEntryDTO.getFields();
        QFilter filter = QFilter.fromSerializedString(paDynamicEntryDTO.getqFilterStr());
        Object[][] dataArr =
            PAAnalysisModelHelper.queryModelSumPage(columns, entityNumber, fields, new QFilter[]{filter}, pageIndex - 1
                , pageRows);
    
        for (Object[] data : dataArr) {
            DynamicObject entry = entryEntity.addNew();
            for (int i = 0; i < data.length; i++) {
                // Column i of the result goes to the field key in columns[i][1], so the query
                // must return columns in the order of getColumns().
                entry.set(columns[i][1], data[i]);
            }
        }
        // Tells the grid where this page sits in the full result; for pageIndex 3 and 20 rows the
        // first row is 40.
        dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), (pageIndex - 1) * pageRows);
        dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
        return true;
    }

    @Override
    public void setPageRows(int rows) {
        AbstractGrid.GridState entryState = this.getEntryState();
        getView().getPageCache().put(KEY_RESET, "true");
        // The new page is loaded with the new row count before the base class records it; the
        // reset flag put just above makes this load page 1.
        if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
            super.setPageRows(rows);
        }
    }
    
  
}
