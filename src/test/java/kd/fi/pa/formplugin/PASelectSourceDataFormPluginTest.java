/*
 * Tests the pa_selectsourcedata dialog in the modes its opener passes as
 * customAdjustDataOperateType. Mode '1' picks rows of a model summary table page by page, '2' adds
 * rows prefilled from an adjustment bill, '3' edits result rows and marks the cells that differ
 * from the source, and '3_2' shows the result entry alone. Entries go in as JSON under
 * customDynamicEntryDTOList. On OK the dialog closes, and its return data maps 'data' to one
 * PADynamicEntryDTO per entry key, which returned unpacks.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;
import kd.fi.pa.dto.PADynamicEntryDTO;

class PASelectSourceDataFormPluginTest {

    /**
     * Kept as strings so they can be spliced into JSON; Long.valueOf gives the key wherever a
     * value is compared.
     */
    private static final String ORG = "1000000000401";
    private static final String PERIOD = "1000000000601";
    /**
     * One row, P1 and 100, in a source entry, and the same row in the result entry under product1
     * and amount1; modify mode compares the two, so amount1 of row 0 turns red whenever it is not
     * 100.
     */
    private static final String SOURCE = "{'entryKey':'sourcedataentry1','columns':[['3','product','产品','','false'],"
            + "['4','amount','金额','','false']],'data':[['P1',100]]}";
    private static final String RESULT = "{'entryKey':'adjustresultentry','columns':[['3','product1','产品','','true'],"
            + "['4','amount1','金额','','true']],'data':[['P1',100]]}";

    /** The dialog as its opener shows it (a child of parent when given); entries: JSON in single quotes. */
    private static FormView open(FormView parent, String mode, String entries) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pa_selectsourcedata");
        p.setCustomParam("customAdjustDataOperateType", mode);
        // Single quotes let the JSON be written inside Java strings; here they become double
        // quotes.
        p.setCustomParam("customDynamicEntryDTOList", entries.replace('\'', '"'));
        if (parent == null) {
            return Host.open("pa_selectsourcedata", null, p.getCustomParams());
        }
        // Shown from a parent, the dialog opens as its child and Host.current() then returns it;
        // the add-mode test expects the bill's org and period to reach the rows this way.
        parent.showForm(p);
        return Host.current();
    }

    /** Mode 1 over a model summary of four rows, three of org O01. */
    private static FormView openSelect(String filter) {
        Host.reset();
        TestRecords.register("{'number':'pa_t10','fields':{'org':{'type':'basedata','ref':'bos_org'},'product':'text','amount':'decimal'}}");
        // Four rows in load order P1, P2, P4, P3; three belong to ORG, so a filter on ORG leaves
        // P1, P2 and P3.
        TestRecords.load("{'bos_org':[{'id':" + ORG + ",'number':'O01'},{'id':1000000000402,'number':'O02'}],'pa_t10':["
                + "{'org':" + ORG + ",'product':'P1','amount':100},{'org':" + ORG + ",'product':'P2','amount':200},"
                + "{'org':1000000000402,'product':'P4','amount':400},{'org':" + ORG + ",'product':'P3','amount':300}]}");
        return open(null, "1", "[{'entryKey':'sourcedataentry','entityNumber':'pa_t10','fields':'org,product,amount',"
                + "'qFilterStr':'" + filter.replace("\"", "\\\"") + "','columns':[['1','org','组织','bos_org','false'],"
                + "['3','product','产品','','false'],['4','amount','金额','','false']]}]");
    }

    @SuppressWarnings("unchecked")
    private static PADynamicEntryDTO returned(FormView dialog, String entryKey) {
        // Checks that the dialog closed before reading its return data, a map whose 'data' entry
        // maps entry keys to DTOs.
        assertTrue(dialog.isClosed());
        return ((Map<String, PADynamicEntryDTO>) ((Map<String, Object>) dialog.getReturnData()).get("data")).get(entryKey);
    }

    @Test
    void selectModeShowsTheFirstPageOfTheModelSummaryPagesAndReturnsTheSelectedRow() {
        String filter = new QFilter("org", "=", Long.valueOf(ORG)).toSerializedString();
        FormView dialog = openSelect(filter);
        // Select mode hides the adjust-result panel.
        assertTrue(Host.out().contains("visible false: adjustresultflex"));
        assertEquals(3, dialog.getModel().getEntryRowCount("sourcedataentry"));
        DynamicObject first = dialog.getModel().getEntryEntity("sourcedataentry", 0);
        assertEquals("O01", first.getDynamicObject("org").getString("number"));
        assertEquals("P1", first.getString("product"));
        // The data entity's state holds the same total of 3, matching the 'of 3' in the page
        // lines.
        assertEquals(3, dialog.getModel().getDataEntity().getDataEntityState().getEntryRowCount("sourcedataentry"));

        dialog.click("btnok");
        assertTrue(Host.out().contains("tip: 请选择源数据。"));

        // At 2 rows a page, page 2 holds only the third row, P3, as its row 0: rows 3-3 of 3.
        dialog.pageRows("sourcedataentry", 2);
        dialog.page("sourcedataentry", 2);
        assertTrue(Host.out().contains("page sourcedataentry: 2, rows 3-3 of 3, 2 a page"));
        assertEquals("P3", dialog.getModel().getValue("product", 0));
        // Changing the page size goes back to page 1, here rows 1-1.
        dialog.pageRows("sourcedataentry", 1);
        assertTrue(Host.out().contains("page sourcedataentry: 1, rows 1-1 of 3, 1 a page"));

        // At 1 row a page, page 2 is P2; after selecting it and going back to page 1, OK leaves
        // the dialog open.
        dialog.page("sourcedataentry", 2);
        dialog.selectRow("sourcedataentry", 0);
        dialog.page("sourcedataentry", 1);
        dialog.click("btnok");
        assertFalse(dialog.isClosed());
        dialog.page("sourcedataentry", 2);
        dialog.selectRow("sourcedataentry", 0);
        dialog.click("btnok");
        // The returned row keeps column order, org as its Long key and then the product, and the
        // DTO carries the filter back.
        PADynamicEntryDTO dto = returned(dialog, "sourcedataentry");
        assertEquals("P2", dto.getData()[0][1]);
        assertEquals(Long.valueOf(ORG), dto.getData()[0][0]);
        assertEquals(filter, dto.getqFilterStr());
    }

    /** Mode 2 from an adjustment bill of org O01, period 2024-01, whose model has org and period dimensions. */
    private static FormView openAdd() {
        Host.reset();
        TestRecords.load("{'bos_org':[{'id':" + ORG + ",'number':'O01'}],'bd_period':[{'id':" + PERIOD + ",'number':'2024-01'}],"
                + "'pa_dimension':[{'id':1000000010001,'number':'org'},{'id':1000000010002,'number':'period'}],"
                + "'pa_analysismodel':[{'id':1000000010101,'number':'T10','dimension_entry':["
                + "{'dimension':1000000010001,'necessity_dim':'2'},{'dimension':1000000010002,'necessity_dim':'1'}]}]}");
        FormView bill = Host.open("pa_dataadjust", null, null);
        // Model T10 has org and period dimensions; the dialog is expected to copy the bill's org
        // and period into its rows.
        bill.set("analysismodel", 1000000010101L, -1);
        bill.set("createorg", Long.valueOf(ORG), -1);
        bill.set("period", Long.valueOf(PERIOD), -1);
        return open(bill, "2", "[{'entryKey':'adjustresultentry','columns':[['1','org','组织','bos_org','true'],"
                + "['1','period','期间','bd_period','true'],['3','product','产品','','true'],['4','amount','金额','','true']]}]");
    }

    @Test
    void addModePrefillsAndLocksOrgAndPeriodOfNewRows() {
        FormView dialog = openAdd();
        assertEquals("O01", ((DynamicObject) dialog.getModel().getValue("org", 0)).getString("number"));
        // Add mode hides the source panel and the copy button and locks org on the prefilled row
        // 0.
        assertTrue(Host.out().containsAll(Arrays.asList("visible false: sourcedataflex, advcopy", "enable false row 0: org")));

        // A new row 1 also gets the bill's period, locked.
        dialog.itemClick("advcontoolbarap", "advadd");
        assertEquals(2, dialog.getModel().getEntryRowCount("adjustresultentry"));
        assertEquals(Long.valueOf(PERIOD), dialog.getModel().getValue("period_id", 1));
        assertTrue(Host.out().contains("enable false row 1: period"));
    }

    @Test
    void okRefusesAMissingRequiredValueThenReturnsTheRows() {
        FormView dialog = openAdd();
        dialog.set("amount", 50, 0);
        // Amount is filled but product is not, so OK is refused with a tip naming the product
        // column.
        dialog.click("btnok");
        assertTrue(Host.out().contains("tip: 请按要求填写\"产品\"。"));
        assertFalse(dialog.isClosed());

        dialog.set("product", "P9", 0);
        dialog.click("btnok");
        Object[] row = returned(dialog, "adjustresultentry").getData()[0];
        assertEquals(Long.valueOf(ORG), row[0]);
        assertEquals(Long.valueOf(PERIOD), row[1]);
        assertEquals("P9", row[2]);
        // Compared by value, so the number type and scale of the returned amount do not matter.
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(row[3].toString())));
    }

    @Test
    void theLastResultRowCannotBeDeleted() {
        Host.reset();
        FormView dialog = open(null, "3_2", "[" + RESULT + "]");
        // Mode '3_2' hides the source panel and the result toolbar.
        assertTrue(Host.out().contains("visible false: sourcedataflex, advcontoolbarap"));
        // Deleting the only row is cancelled with a tip, so one row stays.
        dialog.op("deleteentry");
        assertTrue(Host.out().containsAll(Arrays.asList("tip: 至少要一行数据。", "op deleteentry: cancelled")));
        assertEquals(1, dialog.getModel().getEntryRowCount("adjustresultentry"));
    }

    @Test
    void modifyModeMarksChangedCellsRedUntilTheyMatchTheSource() {
        Host.reset();
        FormView dialog = open(null, "3", "[" + SOURCE + "," + RESULT + "]");
        // OK with no changed cell is refused.
        dialog.click("btnok");
        assertTrue(Host.out().contains("tip: 数据未做修改，请先修改。"));
        dialog.set("amount1", 150, 0);
        assertTrue(Host.out().contains("style adjustresultentry: amount1,0 red"));
        // Setting the cell back to the source's 100 turns it black again.
        dialog.set("amount1", 100, 0);
        assertTrue(Host.out().contains("style adjustresultentry: amount1,0 black"));
        assertFalse(dialog.isClosed());
    }

    @Test
    void copyAndDeleteKeepTheRedMarksRenumberedAfterTheDeletedRow() {
        Host.reset();
        FormView dialog = open(null, "3", "[" + SOURCE + "," + RESULT + "]");
        dialog.set("amount1", 150, 0);
        // The copy of row 0 carries its red mark to row 1.
        dialog.itemClick("advcontoolbarap", "advcopy");
        assertTrue(Host.out().contains("style adjustresultentry: amount1,1 red"));
        dialog.set("amount1", 100, 0);
        dialog.selectRow("adjustresultentry", 0);
        // Row 0 is back to 100 and unmarked when deleted; the copy moves up to row 0 and its mark
        // amount1,1 becomes amount1,0, the only style returned.
        dialog.itemClick("advcontoolbarap", "advdel");
        dialog.click("btnok");
        PADynamicEntryDTO dto = returned(dialog, "adjustresultentry");
        assertEquals(Collections.singletonMap("amount1,0", "red"), dto.getDataStyle());
        assertArrayEquals(new Object[] {"P1", 150}, dto.getData()[0]);
    }
}
