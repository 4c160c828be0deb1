/*
 * Exercises the derivation-rule form through the stub host: F7 lists, defaults, field-change
 * cascades, value pickers and save validation. Each test loads the shared dimension and model
 * records plus a rule fixture, then opens the form and sets values or clicks keys. It checks model
 * values, control states, or the host's output log, where visibility, enable, open and tip calls
 * appear as text lines. Rule A covers the mapping-table mode and rule B the mapping-relationship
 * mode.
 */
package kd.fi.pa.formplugin;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.fi.pa.TestRecords;

class PADerivationRulePluginTest {
    /**
     * Shared records: two analysis systems and dimensions of several kinds. These are 11 (org,
     * backed by bos_org, with one value column), 12 (assistant source 41), 13 (text), 14 (fixed
     * values H and L) and 17 (periods limited to group 51); 15 and 16 have no number. Model M1 of
     * system 1 uses 11 to 15 and 17, M2 has no dimensions, and M3 belongs to system 2.
     */
    private static final String BASE = "'pa_anasystemsetting':[{'id':1,'number':'S1'},{'id':2,'number':'S2'}],"
            + "'bos_entityobject':[{'id':'bos_org','number':'bos_org'},{'id':'bd_period','number':'bd_period'}],'bos_assistantdatagroup':[{'id':41,'number':'AG'}],"
            + "'pa_dimension':[{'id':11,'number':'ORG','dimensiontype':'1','dimensionsource':'bos_org',"
            + "'dimensionentryentity':[{'valuenumber':'number','valuename':'编码','valuetype':'5'}]},{'id':12,'number':'CH','dimensiontype':'2',"
            + "'assistantsource':41},{'id':13,'number':'ITEM','dimensiontype':'3'},{'id':14,'number':'GR','dimensiontype':'6',"
            + "'dimensionentryentity':[{'valuenumber':'H','valuename':'高'},{'valuenumber':'L','valuename':'低'}]},"
            + "{'id':15,'dimensiontype':'5'},{'id':16,'dimensiontype':'1'},{'id':17,'number':'PER',"
            + "'dimensiontype':'1','dimensionsource':'bd_period','typefield':'periodtype','group':51}],'pa_analysismodel':[{'id':21,'number':'M1',"
            + "'analysis_system':1,'dimension_entry':[{'dimension':11,'field_name':'f_org'},{'dimension':12},{'dimension':13},{'dimension':14},"
            + "{'dimension':15},{'dimension':17,'necessity_dim':'1'}]},{'id':22,'number':'M2','analysis_system':1},{'id':23,'number':'M3','analysis_system':2}]";
    /** Mode A, passes every check. */
    private static final String RULE_A = ",'pa_derivationrule':[{'id':31,'analysissystem':1,'analysismodel':21,'derivationmode':'A',"
            + "'mappingmap':'体系','mappingmaptype':'pa_anasystemsetting','sendentryentity':[{'senddimension':11,"
            + "'combofield':'A','dimensionvalue_e':'x','dimensiontext_tag':'{\"71\":\"华东\"}'},{'senddimension':13,'combofield':'A',"
            + "'dimensiontext_tag':'a\\nb'},{'senddimension':12,'combofield':'E'}],'mt_source_entryentity':[{'mt_source':11,'mt_sourcefield':'编码',"
            + "'mt_sourcefield_type':'5','mt_m_sourcefield':'number','mt_m_sourcefield_type':'5'}],"
            + "'mt_target_entryentity':[{'mt_target':13,'mt_m_targetfield':'name','mt_m_targetfield_type':'5'}]}]";
    /** Mode B, R1 maps ORG to CH and GR. */
    private static final String RULE_B = ",'pa_mappingrelationship':[{'id':51,'number':'R1','enable':'1','sourcedim':[11],'targetdim':[12,14]}],"
            + "'pa_derivationrule':[{'id':32,'analysissystem':1,'analysismodel':21,'derivationmode':'B','mappingrelationship':51,"
            + "'source_entryentity':[{'sourcefield':11}],'target_entryentity':[{'targetfield':12,'fieldtype_assistant':'AG'},{'targetfield':14}]}]";

    /**
     * Records are loaded before the host reset and open. A null pk opens a new rule, and the
     * records text is appended inside the same JSON object, so it must be empty or start with a
     * comma.
     */
    private static FormView open(Object pk, String records) {
        TestRecords.load("{" + BASE + records + "}");
        Host.reset();
        return Host.open("pa_derivationrule", pk, null);
    }

    private static FormView ruleA() {
        return open(31L, RULE_A);
    }

    /**
     * Row -1 addresses a header field; reference values are reduced to their pk so the assertions
     * compare ids.
     */
    private static Object v(FormView f, String key, int row) {
        Object value = f.getModel().getValue(key, row);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<Object> vs(FormView f, int row, String... keys) {
        return Arrays.stream(keys).map(k -> v(f, k, row)).collect(Collectors.toList());
    }

    private static List<Boolean> mustInput(FormView f, String... keys) {
        return Arrays.stream(keys).map(k -> ((FieldEdit) f.getControl(k)).isMustInput()).collect(Collectors.toList());
    }

    /**
     * Passes when each line appears somewhere in the host log, in any order.
     */
    private static boolean seen(String... lines) {
        return Host.out().containsAll(asList(lines));
    }

    /**
     * Numbers of the records the field's F7 list offers at that row.
     */
    private static List<String> f7(FormView f, String key, int row) {
        return f.f7(key, row).stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /** Clicks the key, checks that the list it opens offers one row, and picks the row with the given id. */
    private static void pickTheOnlyRow(FormView f, String key, Object pk) {
        f.click(key);
        ListView list = (ListView) Host.current();
        assertEquals(1, list.getRows().size());
        // Closing with the row picks it as if the user had confirmed the list.
        list.closeReturning(list.rowsOf(pk));
    }

    @Test
    void clicksWithoutABranchDoNothing() {
        FormView f = ruleA();
        // Clearing the output after opening leaves only what the clicks produce, which must be
        // nothing.
        Host.reset();
        asList("sourcefield", "targetfield", "mt_source", "mt_target", "senddimension", "combofield").forEach(f::click);
        assertEquals(asList(), Host.out());
    }

    @Test
    void senderDimensionF7() {
        FormView f = open(null, "");
        f.addRow("sendentryentity");
        // M1's dimensions in model order, without 15.
        assertEquals(asList("ORG", "CH", "ITEM", "GR", "PER"), f7(f, "senddimension", 0));
        f.pick(11L);
        f.addRow("sendentryentity");
        // A dimension already picked in another row is no longer offered.
        assertEquals(asList("CH", "ITEM", "GR", "PER"), f7(f, "senddimension", 1));
    }

    @Test
    void mappingTableF7s() {
        FormView f = open(null, "");
        // The mapping-table lists leave out GR, the fixed-value dimension that the sender list
        // does offer.
        assertEquals(asList("ORG", "CH", "ITEM", "PER"), f7(f, "mt_target", 0));
        assertEquals(asList("ORG", "CH", "ITEM", "PER"), f7(f, "mt_source", 0));
        // Picking ITEM as row 0's source disables its field picker.
        f.pick(13L);
        assertTrue(seen("enable false row 0: mt_sourcefield"));
    }

    @Test
    void modelF7() {
        FormView f = open(null, "");
        // A new rule starts on system 1, so only its models are listed; changing the system
        // narrows the list to M3.
        assertEquals(asList("M1", "M2"), f7(f, "analysismodel", -1));
        f.set("analysissystem", 2L, -1);
        assertEquals(asList("M3"), f7(f, "analysismodel", -1));
    }

    @Test
    void relationshipF7() {
        // Of the three relationships only R1 is offered; 52 differs by also using dimension 16,
        // and 53 by being disabled.
        FormView f = open(null, ",'pa_mappingrelationship':[{'id':51,'number':'R1','enable':'1','sourcedim':[11],'targetdim':[12]},"
                + "{'id':52,'enable':'1','sourcedim':[11,16],'targetdim':[12]},{'id':53,'enable':'0','sourcedim':[11],'targetdim':[12]}]");
        assertEquals(asList("R1"), f7(f, "mappingrelationship", -1));
        // Without a model the list still contains R1.
        f.set("analysismodel", null, -1);
        assertTrue(f7(f, "mappingrelationship", -1).contains("R1"));
    }

    @Test
    void newRuleDefaults() {
        FormView f = open(null, "");
        // A new rule takes system 1, model 21 and mode A, and mode A hides the relationship,
        // script and structure parts.
        assertEquals(asList(1L, 21L, "A"), vs(f, -1, "analysissystem", "analysismodel", "derivationmode"));
        assertTrue(seen("visible false: mappingrelationship, fs_script, mappingstructurepanel", "mustinput true: mt_m_targetfield"));
    }

    @Test
    void savedRuleBinding() {
        FormView f = ruleA();
        // Saved sender values are shown from their tag: a JSON id-to-name map gives its names, and
        // newline-separated text becomes comma-separated.
        assertEquals(asList("华东", "a,b"), asList(v(f, "dimensionvalue_e", 0), v(f, "dimensionvalue_e", 1)));
        // Row 0's target is ITEM, so its field picker is disabled; row 2's condition E disables
        // its value.
        assertTrue(seen("enable false row 0: mt_targetfield", "enable false row 2: dimensionvalue_e"));
        open(32L, RULE_B);
        assertTrue(seen("visible true: mappingrelationship, mappingstructurepanel"));
    }

    @Test
    void prefillFromBusinessRule() {
        TestRecords.load("{" + BASE + "}");
        Host.reset();
        // Opened from a business rule, the form copies system, model and name from the parameters;
        // the log shows the sender tab disabled and the title and base-info panels hidden.
        FormView f = Host.open("pa_derivationrule", null, JSON.parseObject("{'showSource':'pa_businessrule','analysissystem':2,"
                + "'analysismodel':23,'name':'R','showEnable':true,'showTBMain':false}"));
        assertEquals(asList(2L, 23L, "R"), vs(f, -1, "analysissystem", "analysismodel", "name"));
        assertTrue(seen("enable false: tabsend", "visible false: titleapanel, fs_baseinfo"));
    }

    @Test
    void switchMode() {
        FormView f = ruleA();
        // Mode B makes only the relationship required; mode C requires none of the three.
        f.set("derivationmode", "B", -1);
        assertTrue(seen("visible true: mappingrelationship, mappingstructurepanel"));
        assertEquals(asList(false, false, true), mustInput(f, "mappingmap", "mt_m_targetfield", "mappingrelationship"));
        f.set("derivationmode", "C", -1);
        assertTrue(seen("visible true: fs_script"));
        assertEquals(asList(false, false, false), mustInput(f, "mappingmap", "mt_m_targetfield", "mappingrelationship"));
    }

    @Test
    void relationshipFillsStructure() {
        FormView f = open(32L, RULE_B);
        // Clearing the relationship leaves one empty target row. Choosing R1 fills the source and
        // target rows from its dimensions, taking CH's assistant group AG.
        f.set("mappingrelationship", null, -1);
        assertEquals(asList(1, null), asList(f.getModel().getEntryRowCount("target_entryentity"), v(f, "targetfield", 0)));
        f.set("mappingrelationship", 51L, -1);
        assertEquals(asList(11L, 12L, "AG", 14L), asList(v(f, "sourcefield", 0), v(f, "targetfield", 0), v(f, "fieldtype_assistant", 0), v(f, "targetfield", 1)));
    }

    @Test
    void mappingTableTargetChange() {
        FormView f = ruleA();
        f.set("mt_m_default_text_e", "x", 0);
        // Row 0's default text is set first so the test shows that switching the target to ORG
        // clears it along with the target field. The switch also sets the base-data type from
        // ORG's source.
        f.set("mt_target", 11L, 0);
        assertEquals(asList("bos_org", "", ""), vs(f, 0, "mt_m_fieldtype_basedata", "mt_m_default_text_e", "mt_targetfield"));
        assertTrue(seen("enable true row 0: mt_targetfield"));
    }

    @Test
    void systemAndModelChange() {
        FormView f = ruleA();
        // Switching to M2, which has no dimensions, empties the sender rows, clears the mapping
        // source and resets the cached dimension filters.
        f.set("analysismodel", 22L, -1);
        assertEquals(asList(0, null), asList(f.getModel().getEntryRowCount("sendentryentity"), v(f, "mt_source", 0)));
        assertEquals("{}", f.getPageCache().get("dimensionFilters"));
        // Model 21 belongs to system 1, so switching to system 2 clears it.
        f.set("analysissystem", 2L, -1);
        assertEquals(null, v(f, "analysismodel", -1));
    }

    @Test
    void mappingTableSourceChange() {
        FormView f = ruleA();
        // Switching the source to ITEM empties its field and type and disables the picker.
        f.set("mt_source", 13L, 0);
        assertEquals(asList("", ""), vs(f, 0, "mt_sourcefield", "mt_sourcefield_type"));
        assertTrue(seen("enable false row 0: mt_sourcefield"));
    }

    @Test
    void clearPickedField() {
        FormView f = ruleA();
        // Clearing the base-data field clears its type, but typing into the dimension field keeps
        // its type 5.
        f.set("mt_m_sourcefield", "", 0);
        f.set("mt_sourcefield", "y", 0);
        assertEquals(asList("", "5"), vs(f, 0, "mt_m_sourcefield_type", "mt_sourcefield_type"));
    }

    @Test
    void mappingTableChange() {
        FormView f = ruleA();
        // Row 1 gets its own target field so the test shows that a mapping-table change clears
        // every row, not only the selected one. The source dimension survives until the table
        // itself is cleared.
        f.addRow("mt_target_entryentity");
        f.set("mt_m_targetfield", "code", 1);
        f.selectRow("mt_target_entryentity", 0);
        f.set("mappingmap", "别的", -1);
        assertEquals(asList("", "", 11L), vs(f, 0, "mt_m_sourcefield", "mt_m_targetfield", "mt_source"));
        assertEquals("", v(f, "mt_m_targetfield", 1));
        f.set("mappingmap", "", -1);
        assertEquals(asList("", null), asList(v(f, "mappingmaptype", -1), v(f, "mt_source", 0)));
    }

    @Test
    void clearDefaultDisplay() {
        FormView f = open(32L, RULE_B);
        f.selectRow("target_entryentity", 1);
        // Both the stored value and its display are set; clearing the display alone must clear the
        // stored value too.
        f.set("default_text", "H", 1);
        f.set("default_text_e", "高", 1);
        f.set("default_text_e", "", 1);
        assertEquals("", v(f, "default_text", 1));
    }

    @Test
    void senderDimensionChange() {
        FormView f = ruleA();
        // Switching row 0 to CH records its assistant group AG and drops the old value and tag.
        f.set("senddimension", 12L, 0);
        assertEquals(asList("AG", "", ""), vs(f, 0, "dimensiontype_assistant", "dimensionvalue_e", "dimensiontext_tag"));
    }

    @Test
    void senderConditionChange() {
        FormView f = ruleA();
        // Condition C disables the value and B enables it again; the value is cleared along the
        // way.
        f.set("combofield", "C", 0);
        f.set("combofield", "B", 0);
        assertEquals("", v(f, "dimensionvalue_e", 0));
        assertTrue(seen("enable false row 0: dimensionvalue_e", "enable true row 0: dimensionvalue_e"));
    }

    @Test
    void relationshipTargetDefault() {
        // Detail 62 belongs to group 42 rather than AG's group 41, so only 61 is offered for CH.
        FormView f = open(32L, RULE_B + ",'bos_assistantdata_detail':[{'id':61,'number':'C1','name':'线上','group':41},"
                + "{'id':62,'group':42}]");
        pickTheOnlyRow(f, "default_text_e", 61L);
        // The row stores the id as text and shows the name.
        assertEquals(asList("线上", "61"), vs(f, 0, "default_text_e", "default_text"));
        f.selectRow("target_entryentity", 1);
        f.click("default_text_e");
        FormView values = Host.current();
        // For GR's fixed values, a two-row pick is refused with a tip; a single row stores H and
        // shows its name.
        values.selectRow("entryentity", 0, 1);
        values.click("btnok");
        assertTrue(seen("tip: 只能选择一个维度值。"));
        values.selectRow("entryentity", 0);
        values.click("btnok");
        assertEquals(asList("高", "H"), vs(f, 1, "default_text_e", "default_text"));
    }

    @Test
    void mappingTableTargetDefault() {
        FormView f = open(31L, RULE_A + ",'bos_org':[{'id':71,'number':'O1','name':'华东'}]");
        // Once the target is ORG, the default picker lists bos_org records.
        f.set("mt_target", 11L, 0);
        pickTheOnlyRow(f, "mt_m_default_text_e", 71L);
        assertEquals(asList("华东", "71"), vs(f, 0, "mt_m_default_text_e", "mt_m_default_text"));
    }

    @Test
    void pickMappingTable() {
        // Only base-form entities are offered, so pa_x is left out; picking bos_org fills the
        // displayed name and the type number.
        TestRecords.load("{'bos_entityobject':[{'id':'pa_x','modeltype':'BillFormModel'},{'id':'bos_org','name':'组织','modeltype':'BaseFormModel'}]}");
        Host.reset();
        pickTheOnlyRow(Host.open("pa_derivationrule", null, null), "mappingmap", "bos_org");
        assertEquals(asList("组织", "bos_org"), vs(Host.current(), -1, "mappingmap", "mappingmaptype"));
    }

    @Test
    void pickMappingTableField() {
        FormView f = open(null, "");
        // With no source base data chosen, the field picker only shows a tip.
        f.click("mt_m_sourcefield");
        assertTrue(seen("tip: 请先选择来源基础资料。"));
        f = open(31L, RULE_A);
        // The picker lists fields of the chosen base data pa_anasystemsetting, and row 3 returns
        // name, number and type together.
        f.click("mt_m_targetfield");
        FormView list = Host.current();
        assertTrue(seen("open pa_fieldlist {entitynumber=pa_anasystemsetting}"));
        list.selectRow("entryentity", 3);
        list.click("btnok");
        assertEquals(asList("使用状态", "enable", "2"), vs(f, 0, "mt_m_targetfield", "mt_m_targetfield_number", "mt_m_targetfield_type"));
    }

    @Test
    void pickDimensionField() {
        FormView f = ruleA();
        // Row 0's source ORG lists its value columns; the returned number is prefixed with M1's
        // field name f_org.
        f.click("mt_sourcefield");
        FormView list = Host.current();
        list.selectRow("entryentity", 0);
        list.click("btnok");
        assertEquals(asList("编码", "f_org.number", "5"), vs(f, 0, "mt_sourcefield", "mt_sourcefield_number", "mt_sourcefield_type"));
        // Row 0's target ITEM offers no picker, so no form opens.
        f.click("mt_targetfield");
        assertEquals(f, Host.current());
    }

    @Test
    void pickSenderValues() {
        FormView f = open(31L, RULE_A + ",'bd_period':[{'id':61,'name':'P1','periodtype':51},{'id':62,'periodtype':52}]");
        // Row 3 is new, so clicking before choosing a dimension only shows a tip.
        f.addRow("sendentryentity");
        f.click("dimensionvalue_e");
        // Only period 61 is offered: its periodtype matches PER's group 51, and 62's does not.
        f.set("senddimension", 17L, 3);
        f.set("combofield", "A", 3);
        // Picking the same period twice still leaves one entry in the tag.
        for (int i = 0; i < 2; i++) {
            pickTheOnlyRow(f, "dimensionvalue_e", 61L);
        }
        assertEquals(asList("P1", "{\"61\":\"P1\"}"), vs(f, 3, "dimensionvalue_e", "dimensiontext_tag"));
        f.selectRow("sendentryentity", 1);
        // ITEM row 1 opens a free-text input seeded with the current a\nb; the returned lines are
        // shown comma-separated.
        f.click("dimensionvalue_e");
        Host.current().closeReturning("c\nd");
        assertEquals("c,d", v(f, "dimensionvalue_e", 1));
        f.selectRow("sendentryentity", 3);
        // GR opens the dimension value list with multiple selection and nothing preselected.
        f.set("senddimension", 14L, 3);
        f.click("dimensionvalue_e");
        assertTrue(seen("tip: 请先选择维度。", "open pa_sharerangeinput {addValue=a\\nb}",
                "open pa_dimensioninfo {dimensionId=14, multiSelect=true, selectedIds=}"));
    }

    @Test
    void saveChecks() {
        // Each case names a field set on row 0, or an operation, together with the error key that
        // save must leave; null means the save passes.
        Object[][] cases = {{"senddimension", null, "请先输入发送方维度。"}, {"combofield", "", "请先输入发送方条件。"},
            {"dimensionvalue_e", "", "请先输入发送方维度值。"}, {"mappingmaptype", "", "请先选择来源基础资料。"},
            {"op", "deleteentry mt_source_entryentity", "请至少输入一行关联条件数据。"}, {"mt_source", null, "请先选择关联条件-源维度。"},
            {"mt_sourcefield", "", "请先选择关联条件-源维度字段。"}, {"mt_m_sourcefield", "", "请先选择关联条件-基础资料字段。"},
            {"mt_m_sourcefield_type", "1", "关联条件中源维度字段类型跟基础资料字段类型不一致。"},
            {"op", "copyentryrow mt_source_entryentity", "关联条件中有重复的源维度。"}, {"mt_target", null, "请先选择赋值到目标维度-目标维度。"},
            {"mt_target", 11L, "请先选择赋值到目标维度-目标维度字段。"}, {"mt_m_targetfield", "", "请先选择赋值到目标维度-基础资料字段。"},
            {"mt_m_targetfield_type", "1", "赋值到目标维度中目标维度字段类型跟基础资料字段类型不一致。"},
            {"derivationmode", "B", "请按要求填写“映射关系”。"}, {"derivationmode", "C", null}, {"name", "A", null}};
        // Rule A is reopened for each case, so only one change is in effect at a time.
        for (Object[] c : cases) {
            FormView f = ruleA();
            if ("op".equals(c[0])) {
                f.op((String) c[1]);
            } else {
                f.set((String) c[0], c[1], 0);
            }
            f.op("save");
            // The case is named in the failure message; a failed check cancels the save, while a
            // pass saves rule 31.
            assertEquals(c[2], f.getPageCache().get("shareRuleErrorKey"), c[0] + " " + c[1]);
            assertTrue(seen(c[2] == null ? "saved pa_derivationrule 31" : "op save: cancelled"));
        }
    }
}
