/*
 * Tests the share rule form pa_sharerulenew as a user drives it: the pickers, the send and receive
 * value dialogs, the ratio and limit sub-pages, and the checks run on save. open loads MODEL plus
 * any extra record fragments and opens the form with an optional key and parameters. The ratio and
 * limit sub-pages are separate views whose page ids the rule keeps in its page cache under
 * showPage and showPageLimit, and child finds them there. save runs the save operation and returns
 * the message the rule left under shareRuleErrorKey, or null when the save went through.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.fi.pa.TestRecords;

/** The share rule form pa_sharerulenew: its three plug-ins (rule, send entry, receive entry) as the user drives them. */
class PAShareRuleFormPluginTest {
    /**
     * Model 21 on system 11 has table m1, seven dimensions and three measures; model 22 on system
     * 11 has neither table nor dimensions, and 23 belongs to system 12. Measure 43 has
     * situationtype '1' and measure 42 has measuretype '2', so the reference picker is expected to
     * offer amount only and the measure picker amount and qty.
     */
    private static final String MODEL = "'pa_anasystemsetting':[{'id':11,'number':'S1'},{'id':12,'number':'S2'}],"
            + "'pa_analysismodel':[{'id':21,'number':'M1','analysis_system':11,'tablenumber':'m1','dimension_entry':["
            + "{'dimension':31,'necessity_dim':'2'},{'dimension':32},{'dimension':33},{'dimension':34},{'dimension':35,'necessity_dim':'1'},"
            + "{'dimension':36},{'dimension':37,'necessity_dim':'3'}],'measure_entry':[{'measure':41},{'measure':42},{'measure':43}]},"
            + "{'id':22,'number':'M2','analysis_system':11},{'id':23,'number':'M3','analysis_system':12}],"
            + "'pa_dimension':[{'id':31,'number':'org','name':'组织','dimensiontype':'1','dimensionsource':'bos_org'},"
            + "{'id':32,'number':'channel','dimensiontype':'2','assistantsource':51},{'id':33,'number':'project','name':'项目','dimensiontype':'3'},"
            + "{'id':34,'number':'grade','dimensiontype':'6',"
            + "'dimensionentryentity':[{'valuenumber':'G1','valuename':'一级'},{'valuenumber':'G2','valuename':'二级'}]},{'id':35,'number':'period','dimensiontype':'4'},"
            + "{'id':36,'number':'bizdate','dimensiontype':'5'},{'id':37,'number':'account','dimensiontype':'3'}],"
            + "'pa_measure':[{'id':41,'number':'amount','measuretype':'1','situationtype':'0'},"
            + "{'id':42,'number':'qty','measuretype':'2','situationtype':'0'},{'id':43,'number':'rate','measuretype':'1','situationtype':'1'}]";
    /**
     * F1 on model 21 uses dimensions 31 and 33 and has one value row, 60 for org 61 with project
     * P1; F2 is on model 23 with no dimensions.
     */
    private static final String FACTORS = "'pa_sharefactor':[{'id':71,'number':'F1','analysis_model':21,'factortype':'1','dimension':[31,33],"
            + "'share_factor_entry':[{'value_pks_tag':'61,P1','value':60}]},{'id':72,'number':'F2','analysis_model':23}]";
    /**
     * O2 and CH2 have enable '0', so the value lists are expected to leave them out.
     */
    private static final String VALUES = "'bos_entityobject':[{'id':'bos_org','number':'bos_org'}],"
            + "'bos_org':[{'id':61,'number':'O1','name':'华东','enable':'1'},{'id':62,'number':'O2','name':'停用','enable':'0'}],"
            + "'bos_assistantdatagroup':[{'id':51,'number':'CHL'}],'bos_assistantdata_detail':["
            + "{'id':52,'number':'CH1','name':'线上','group':51,'enable':'1','status':'C'},{'id':53,'number':'CH2','group':51,'enable':'0','status':'C'}]";

    private static FormView open(Object pk, Map<String, Object> params, String... records) {
        // Records go into one JSON object with MODEL first, before Host is reset and the form is
        // opened.
        TestRecords.load("{" + MODEL + (records.length == 0 ? "" : "," + String.join(",", records)) + "}");
        Host.reset();
        return Host.open("pa_sharerulenew", pk, params);
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private static FormView child(FormView rule, String cacheKey) {
        // The page cache holds a child page's id, and getView turns that id into the view.
        return (FormView) rule.getView(rule.getPageCache().get(cacheKey));
    }

    /** The cells of an entry row: one key gives the value, several a list. */
    private static Object cell(FormView form, String entry, int row, String... keys) {
        DynamicObject r = form.getModel().getEntryEntity(entry).get(row);
        return keys.length == 1 ? r.get(keys[0]) : Arrays.stream(keys).map(r::get).collect(Collectors.toList());
    }

    @Test
    void modelAndFactorPickersFollowTheSystemAndModel() {
        FormView rule = open(null, null, FACTORS);
        // The new rule starts on system 11, so M3 of system 12 and F2 of model 23 are not offered.
        assertEquals(Arrays.asList("M1", "M2"), numbers(rule.f7("analysismodel", -1)));
        assertEquals(Arrays.asList("F1"), numbers(rule.f7("sharefactor", -1)));
        // Without a system, both pickers come back empty, each after its tip.
        rule.set("analysissystem", null, -1);
        assertTrue(rule.f7("analysismodel", -1).isEmpty());
        assertTrue(rule.f7("sharefactor", -1).isEmpty());
        assertTrue(Host.out().containsAll(Arrays.asList("tip: 请先选择分析体系。", "tip: 请先选择分析体系和分析模型。")));
    }

    @Test
    void dimensionAndMeasurePickersTakeTheModelsOwnAndSkipUsedOnes() {
        Map<String, Object> params = new HashMap<>();
        params.put("analysismodel", 21L);
        FormView rule = open(null, params);
        assertEquals(Arrays.asList("amount"), numbers(rule.f7("mulbasedatafield", -1)));
        assertEquals(Arrays.asList("amount", "qty"), numbers(rule.f7("measure", -1)));
        rule.addRow("sendentryentity");
        // Row 0 uses org, so row 1's picker leaves it out; bizdate is not offered on the send side
        // at all.
        rule.set("senddimension", 31L, 0);
        rule.addRow("sendentryentity");
        assertEquals(Arrays.asList("channel", "project", "grade", "period", "account"), numbers(rule.f7("senddimension", 1)));
        // Receive rule B offers org, channel, project and grade, but not period, bizdate or
        // account.
        rule.set("receiverule", "B", -1);
        assertEquals(Arrays.asList("org", "channel", "project", "grade"), numbers(rule.f7("receivedimension", 0)));
        rule.set("receiverule", "C", -1);
        // Under rule C, the picker on row 0 leaves out org, which that row already holds, and
        // offers account, still without period.
        rule.set("receivedimension", 31L, 0);
        assertEquals(Arrays.asList("channel", "project", "grade", "account"), numbers(rule.f7("receivedimension", 0)));
        rule.set("analysismodel", null, -1);
        // Clearing the log lets the next four lines be compared exactly: each picker logs its tip
        // and is then cancelled.
        Host.reset();
        assertTrue(rule.f7("senddimension", 0).isEmpty() && rule.f7("measure", -1).isEmpty());
        assertEquals(Arrays.asList("tip: 请先选择分析体系和分析模型。", "f7 senddimension: cancelled", "tip: 请先选择分析体系和分析模型。", "f7 measure: cancelled"), Host.out());
    }

    @Test
    void newRuleTakesTheFirstSystemAndModelAndASingleMeasureBecomesTheReference() {
        FormView rule = open(null, null);
        assertEquals(Arrays.asList(11L, 21L), Arrays.asList(rule.getModel().getValue("analysissystem_id"), rule.getModel().getValue("analysismodel_id")));
        // With a single reference measure chosen, that measure is copied into measure.
        rule.set("mulbasedatafield", new Object[] {41L}, -1);
        assertEquals(41L, rule.getModel().getValue("measure_id"));
    }

    @Test
    void openedFromTheBusinessRuleItTakesTheCallersValuesAndHidesItsFrame() {
        Map<String, Object> params = new HashMap<>();
        // Opened from the business rule, the form takes the system, model and name from the
        // parameters; with showTBMain false it hides its toolbar and base-info frame and disables
        // the content panel.
        params.put("showSource", "pa_businessrule");
        params.put("analysissystem", 12L);
        params.put("analysismodel", 23L);
        params.put("name", "费用分摊");
        params.put("showTBMain", false);
        params.put("showEnable", true);
        FormView rule = open(null, params);
        assertEquals(23L, rule.getModel().getValue("analysismodel_id"));
        assertEquals("费用分摊", rule.getModel().getValue("name").toString());
        assertFalse(rule.isEnabled("conentpanel"));
        assertFalse(rule.isVisible("advcontoolbarap") || rule.isVisible("fs_baseinfo"));
    }

    @Test
    void savedRuleRedrawsItsFilterTextRatioPageAndLimitPage() {
        // Saved rule 81 keeps its account filter, ratio rows and limit rows as JSON text, and
        // opening it should rebuild the filter text and both sub-pages.
        FormView rule = open(81L, null, "'pa_sharerulenew':[{'id':81,'analysissystem':11,'analysismodel':21,'receiverule':'C','inputratiobox':true,"
                + "'accountfilter_tag':'{\"filter\":\"acc in 6001\"}','receiveentryentity':[{'receivedimension':33,'receivedimvalue':'P1','receivedimtype':'3'}],"
                + "'savesubflexdata':[{'subvalue_tag':'{\"project_0\":\"P1\",\"sharerate_1\":\"100\"}'}],'savesublimit':[{'subvaluelimit_tag':'{\"project_0\":\"P1\"}'}]}]");
        assertEquals("acc in 6001", rule.getModel().getValue("accfilterclick"));
        // The ratio cell stored as the string 100 comes back as a BigDecimal.
        assertEquals(Arrays.asList("P1", new BigDecimal("100")), cell(child(rule, "showPage"), "entryentity", 0, "project_0", "sharerate_1"));
        assertEquals("P1", cell(child(rule, "showPageLimit"), "entryentitylimit", 0, "project_0"));
        // A total of 100 passes the ratio check, so save leaves no error and the record is saved.
        assertNull(save(rule));
        assertTrue(Host.out().contains("saved pa_sharerulenew 81"));
    }

    @Test
    void factorRuleRatioPageShowsTheFactorsRows() {
        FormView rule = open(null, null, FACTORS, VALUES);
        rule.set("receiverule", "A", -1);
        // Choosing factor 71 under rule A fills one receive row per factor dimension, so row 0 is
        // org and row 1 is project.
        rule.set("sharefactor", 71L, -1);
        rule.set("receivedimvalue", "华东", 0);
        rule.set("receivedimvalue", "P1", 1);
        rule.click("receivebutton");
        // Ratio columns carry their position as a suffix, org_0, project_1, then sharevalue_2,
        // filled from the factor's value row 61,P1 worth 60.
        assertEquals(Arrays.asList(61L, "P1", new BigDecimal("60")), Arrays.asList(
                ((DynamicObject) cell(child(rule, "showPage"), "entryentity", 0, "org_0")).getPkValue(),
                cell(child(rule, "showPage"), "entryentity", 0, "project_1"), cell(child(rule, "showPage"), "entryentity", 0, "sharevalue_2")));
    }

    @Test
    void ratioAndLimitPagesAreWrittenBackIntoTheRuleOnSave() {
        FormView rule = open(null, null, VALUES);
        rule.set("receiverule", "C", -1);
        rule.set("receivedimension", 31L, 0);
        rule.click("receivedimvalue");
        ListView list = (ListView) Host.current();
        // The org value list shows only the enabled O1, and returning row 61 sets the receive
        // value.
        assertEquals(Arrays.asList("O1"), numbers(list.getRows()));
        list.closeReturning(list.rowsOf(61L));
        rule.click("receivebutton");
        FormView ratio = child(rule, "showPage");
        ratio.addRow("entryentity");
        ratio.set("org_0", 61L, 0);
        ratio.set("sharerate_1", new BigDecimal("100"), 0);
        // The limit sub-page is fetched only after tablimit is selected.
        rule.selectTab("receovetabap", "tablimit");
        FormView limit = child(rule, "showPageLimit");
        limit.addRow("entryentitylimit");
        limit.set("org_0", 61L, 0);
        rule.op("save");
        DynamicObject saved = DataStore.find("pa_sharerulenew", rule.getModel().getDataEntity().getPkValue());
        // On save the ratio row is written back as JSON with org key 61 as a number and the rate
        // as the string 100, the limit row keeps the org id in subdataidlimit, and both boxes are
        // set.
        assertEquals("{\"org_0\":61,\"sharerate_1\":\"100\"}", saved.getDynamicObjectCollection("savesubflexdata").get(0).getString("subvalue_tag"));
        assertEquals("61", saved.getDynamicObjectCollection("savesublimit").get(0).getString("subdataidlimit"));
        assertTrue(saved.getBoolean("inputratiobox") && saved.getBoolean("limitbox"));
    }

    @Test
    void accountFilterIsEditedInTheExpressionFormAndKeptFromItsResult() {
        FormView rule = open(null, null);
        // Model 22 has no table, so this first click logs the error checked at the end instead of
        // opening the expression form.
        rule.set("analysismodel", 22L, -1);
        rule.click("accfilterclick");
        rule.set("analysismodel", 21L, -1);
        rule.click("accfilterclick");
        FormView expression = Host.current();
        // The expression form gets the model's table as pa_ plus the tablenumber, so m1 gives
        // pa_m1.
        assertEquals("pa_m1", expression.getFormShowParameter().getCustomParam("customParamFilterForm"));
        expression.closeReturning("{\"filter\":\"acc in 6001\"}");
        rule.click("accfilterclick");
        // Closing with an empty result keeps the earlier filter in both the text and the tag.
        Host.current().closeReturning("");
        assertEquals("acc in 6001", rule.getModel().getValue("accfilterclick"));
        assertEquals("{\"filter\":\"acc in 6001\"}", rule.getModel().getValue("accountfilter_tag"));
        assertTrue(Host.out().contains("error: 当前模型未创建数据表，请先创建数据表。"));
    }

    @Test
    void ruleFactorReceiveValueAndLimitTypeChangesDiscardTheRatios() {
        FormView rule = open(null, null, FACTORS);
        rule.set("receiverule", "A", -1);
        // Rule A hides the receive toolbar.
        assertFalse(rule.isVisible("toolbarap"));
        rule.set("sharefactor", 71L, -1);
        rule.click("receivebutton");
        // Building the ratio page sets inputratiobox; clearing the factor resets it and drops the
        // page from the cache.
        assertTrue((Boolean) rule.getModel().getValue("inputratiobox"));
        rule.set("sharefactor", null, -1);
        assertFalse((Boolean) rule.getModel().getValue("inputratiobox"));
        assertNull(rule.getPageCache().get("showPage"));
        rule.set("receiverule", "C", -1);
        rule.set("receivedimension", 33L, 0);
        rule.set("receivedimvalue", "P1", 0);
        rule.click("receivebutton");
        // A limittype change likewise drops a built ratio page.
        rule.set("limittype", "1", -1);
        assertNull(rule.getPageCache().get("showPage"));
        rule.click("receivebutton");
        // Adding a receive row also discards the ratios and hides the ratio panel.
        rule.itemClick("toolbarap", "newentry");
        assertEquals(2, rule.getModel().getEntryEntity("receiveentryentity").size());
        assertFalse((Boolean) rule.getModel().getValue("inputratiobox") || rule.isVisible("receivesubflex"));
    }

    @Test
    void modelChangeClearsTheRuleButKeepsOneEmptyReceiveRow() {
        FormView rule = open(null, null, FACTORS);
        rule.set("sharefactor", 71L, -1);
        rule.set("mulbasedatafield", new Object[] {41L}, -1);
        // Switching to model 22 is expected to cut the receive rows down to one empty row and to
        // clear the reference measure.
        rule.set("analysismodel", 22L, -1);
        assertEquals(1, rule.getModel().getEntryEntity("receiveentryentity").size());
        assertNull(cell(rule, "receiveentryentity", 0, "receivedimension"));
        assertNull(rule.getModel().getValue("measure"));
    }

    @Test
    void factorDimensionsBecomeTheReceiveRows() {
        FormView rule = open(null, null, FACTORS);
        rule.set("receiverule", "A", -1);
        rule.set("sharefactor", 71L, -1);
        assertEquals(2, rule.getModel().getEntryEntity("receiveentryentity").size());
        assertEquals(33L, cell(rule, "receiveentryentity", 1, "receivedimension_id"));
        // F2 has no dimensions, so it is refused with a message.
        rule.set("sharefactor", 72L, -1);
        assertTrue(Host.out().contains("message: 分摊因子所选维度为空"));
    }

    @Test
    void sendValuesArePickedFromTheListTheTextDialogOrTheEnumDialog() {
        FormView rule = open(null, null, VALUES);
        // CH3 is stored after the form opened and still appears, so the list is read when the
        // value button is clicked.
        DataStore.load("{'bos_assistantdata_detail':[{'id':54,'number':'CH3','name':'线下','group':51,'enable':'1','status':'C'}]}");
        rule.addRow("sendentryentity");
        rule.set("senddimension", 32L, 0);
        rule.click("dimensionvalue");
        ListView list = (ListView) Host.current();
        assertEquals(Arrays.asList("CH1", "CH3"), numbers(list.getRows()));
        // Picked values are kept as a JSON map of id to name, and a second pick that returns no
        // rows leaves that map as it was.
        list.closeReturning(list.rowsOf(52L, 54L));
        rule.click("dimensionvalue");
        list = (ListView) Host.current();
        list.closeReturning(list.rowsOf());
        assertEquals("{\"52\":\"线上\",\"54\":\"线下\"}", cell(rule, "sendentryentity", 0, "dimensiontext_tag"));
        rule.set("senddimension", 33L, 0);
        rule.click("dimensionvalue");
        // For a text dimension the dialog returns lines, which are stored joined by commas.
        Host.current().closeReturning("P1\nP2");
        assertEquals("P1,P2", cell(rule, "sendentryentity", 0, "dimensionvalue"));
        rule.set("senddimension", 34L, 0);
        rule.click("dimensionvalue");
        FormView values = Host.current();
        // Rows 1 and 0 are picked in that order, yet the ids and names come back in row order, G1
        // before G2.
        values.selectRow("entryentity", 1, 0);
        values.click("btnok");
        assertEquals(Arrays.asList("G1,G2", "一级,二级"), cell(rule, "sendentryentity", 0, "dimensionid", "dimensionvalue"));
        rule.click("dimensionvalue");
        values = Host.current();
        // Reopening shows the saved picks selected again.
        assertEquals("[0, 1]", Arrays.toString(((EntryGrid) values.getControl("entryentity")).getSelectRows()));
        values.selectRow("entryentity", 0, 0);
        values.click("btnok");
        assertEquals("G1,G2", cell(rule, "sendentryentity", 0, "dimensionid"));
    }

    @Test
    void receiveValuesArePickedFromTheTextDialogOrTheEnumDialog() {
        FormView rule = open(null, null);
        rule.set("receivedimension", 33L, 0);
        rule.click("receivedimvalue");
        Host.current().closeReturning("P1\nP2");
        // On the receive side the text tag keeps the lines as returned, while the shown value
        // joins them with commas, as row 0 shows below.
        assertEquals("P1\nP2", cell(rule, "receiveentryentity", 0, "receivedimensiontext_tag"));
        rule.addRow("receiveentryentity");
        rule.set("receivedimension", 34L, 1);
        rule.click("receivedimvalue");
        // The enum dialog returns a JSON object of number to name, stored as the id, the name and
        // the JSON text.
        Host.current().closeReturning(JSON.parseObject("{\"G2\":\"二级\"}"));
        assertEquals(Arrays.asList("G2", "二级", "{\"G2\":\"二级\"}"), cell(rule, "receiveentryentity", 1,
                "receivedimid", "receivedimvalue", "receivedimensiontext_tag"));
        assertEquals("P1,P2", cell(rule, "receiveentryentity", 0, "receivedimvalue"));
    }

    @Test
    void sendDimensionConditionAndValueChangesResetTheRow() {
        FormView rule = open(null, null, VALUES);
        rule.addRow("sendentryentity");
        rule.set("senddimension", 31L, 0);
        // Choosing dimension 31 sets the condition to A and copies the dimension's type, '1'.
        assertEquals(Arrays.asList("A", "1"), cell(rule, "sendentryentity", 0, "combofield", "senddimtype"));
        rule.set("dimensionvalue", "华东", 0);
        // Setting a value records the dimension's source entity, bos_org.
        assertEquals("bos_org", cell(rule, "sendentryentity", 0, "sendmatename"));
        // Condition E clears the value and locks the value cell.
        rule.set("combofield", "E", 0);
        assertEquals("", cell(rule, "sendentryentity", 0, "dimensionvalue"));
        assertTrue(Host.out().contains("enable false row 0: dimensionvalue"));
        rule.set("dimensionvalue", "x", 0);
        // Clearing the value also empties the text tag.
        rule.set("dimensionvalue", null, 0);
        assertEquals("", cell(rule, "sendentryentity", 0, "dimensiontext_tag"));
    }

    @Test
    void receiveDimensionAndValueChangesResetTheRow() {
        FormView rule = open(null, null, VALUES);
        rule.set("receivedimension", 32L, 0);
        rule.set("receivedimvalue", "线上", 0);
        // The type '2' and the entity come from channel, an assistant-data dimension; choosing
        // project then empties the value, type and entity.
        assertEquals(Arrays.asList("2", "bos_assistantdata_detail"), cell(rule, "receiveentryentity", 0, "receivedimtype", "receivematename"));
        rule.set("receivedimension", 33L, 0);
        assertEquals(Arrays.asList("", "", ""), cell(rule, "receiveentryentity", 0, "receivedimvalue", "receivedimtype", "receivematename"));
    }

    private static String save(FormView rule) {
        rule.op("save");
        return rule.getPageCache().get("shareRuleErrorKey");
    }

    @Test
    void eachSaveCheckStoresItsMessageAndCancels() {
        FormView rule = open(null, null);
        rule.set("receiverule", "C", -1);
        rule.addRow("sendentryentity");
        List<String> got = new ArrayList<>();
        // Each save is refused for the first unmet check, and each following step supplies that
        // input, so the expected list reads in check order.
        got.add(save(rule));
        rule.set("senddimension", 31L, 0);
        rule.set("combofield", null, 0);
        got.add(save(rule));
        rule.set("combofield", "A", 0);
        got.add(save(rule));
        // Condition E needs no send value, which moves the refusal to the receive side.
        rule.set("combofield", "E", 0);
        rule.set("receivedimension", 33L, 0);
        got.add(save(rule));
        rule.set("receivedimvalue", "P1", 0);
        got.add(save(rule));
        rule.click("receivebutton");
        FormView ratio = child(rule, "showPage");
        ratio.addRow("entryentity");
        ratio.set("project_0", "P1", 0);
        // A single ratio of 60 falls short of the required 100%.
        ratio.set("sharerate_1", new BigDecimal("60"), 0);
        got.add(save(rule));
        // Under rule B the refusals move to the reference measure and then the account filter
        // instead of the ratios.
        rule.set("receiverule", "B", -1);
        got.add(save(rule));
        rule.set("measure", 41L, -1);
        got.add(save(rule));
        rule.set("accfilterclick", "acc in 6001", -1);
        got.add(save(rule));
        // With the filter set, the limit mode is missing; once limittype is set, rule A asks for a
        // share factor.
        rule.set("limittype", "1", -1);
        rule.set("receiverule", "A", -1);
        got.add(save(rule));
        assertEquals(Arrays.asList("请先输入发送方维度。", "请先输入发送方条件。", "请先输入发送方维度值。", "请先输入接收方维度值。", "请先输入分摊比例。",
                "分摊比例总和只能为100%。", "请先输入参考度量值。", "请先输入科目过滤条件。", "请先选择限定方式。", "请先选择分摊因子。"), got);
        // No saved line in the log means every refusal cancelled the save.
        assertFalse(Host.out().stream().anyMatch(l -> l.startsWith("saved")));
    }
}
