/*
 * Drives the data-trace graph form and its detail selector through the stub host over one fixed
 * set of allocation and derivation records. Each test opens the trace on summary 120 and fires
 * custom-control events such as mounted or nodeClick. It then reads either the payload the form
 * pushed back to the control (an event name plus node and edge lists) or what the form's panels,
 * labels and entries show. Node literals are written with single quotes and turned into JSON only
 * when clicked, and node ids take the form type_dataId_stamp. The last test calls the graph
 * builder directly and walks source handles back to the original data.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.report.ReportShowParameter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;
import kd.fi.pa.review.PADataReviewBuilder;
import kd.fi.pa.review.model.Node;

/**
 * The trace form pa_data_review and the selector pa_data_review_select on one run: sender 100 (source data 70 + 30 at
 * stamp 1000, and 1004 holding only other measures) allocated by run 501 at 2000, 60 to 110 and 40 to 120; then run 502 at
 * 3000 derived 110 (5 + 60) to 130.
 */
class PADataTraceTest {

    /**
     * Fixture shared by every test: model 41 over table m1, with an org and a product dimension
     * and one amount measure. Each detail row records the summary it belongs to, the summary it
     * came from, its status, and the run, stamp and amount that wrote it. The 501 rows move 100
     * out of summary 100 (offset -100) into 110 and 120, and the 502 rows move 65 from 110 to 130.
     */
    private static final String DATA = "{'pa_anasystemsetting':[{'id':1}],'bos_org':[{'id':11,'name':'A'},{'id':12,'name':'B'},{'id':13,'name':'C'}],"
            + "'pa_dimension':[{'id':21,'number':'org','name':'组织','dimensiontype':'1','dimensionsource':'bos_org'},{'id':22,'number':'product','name':'产品','dimensiontype':'3'}],"
            + "'pa_measure':[{'id':31,'number':'amount','name':'金额'}],'pa_analysismodel':[{'id':41,'tablenumber':'m1','analysis_system':1,'measure_entry':[{'measure':31}],"
            + "'dimension_entry':[{'dimension':21,'necessity_dim':'2','field_name':'org'},{'dimension':22,'necessity_dim':'0','field_name':'product'}]}],"
            + "'pa_sharerulenew':[{'id':701,'receiverule':'C','sendentryentity':[{'senddimension':21,'combofield':'A','dimensionvalue':'A'}],"
            + "'receiveentryentity':[{'receivedimension':21,'comboreceive':'A','receivedimvalue':'B,C'},{'receivedimension':22,'comboreceive':'E'}]}],"
            + "'pa_derivationrule':[{'id':801,'derivationmode':'B','mappingrelationship':901,'source_entryentity':[{'sourcefield':22}]}],'pa_mappingrelationship':[{'id':901,'name':'map'}],"
            + "'pa_businessrule':[{'id':601,'name':'share','sharerule':701},{'id':602,'name':'derive','derivationrule':801}],"
            + "'pa_ruleexeclog':[{'id':501,'rule_pk':601,'detailtime':2000},{'id':502,'rule_pk':602,'detailtime':3000}],"
            + "'pa_m1':[{'id':100,'org':11,'product':'P1'},{'id':110,'org':12,'product':'P1'},{'id':120,'org':13,'product':'P1','amount':40},{'id':130,'org':12,'product':'P2','amount':65}],"
            + "'pa_m1_detail':[" + detail(1001, 100, 0, 1, 0, 1000, 11, "P1", 70) + detail(1002, 100, 0, 1, 0, 1000, 11, "P1", 30)
            + detail(1003, 110, 0, 1, 0, 1000, 12, "P1", 5) + detail(1004, 100, 0, 1, 0, 1000, 11, "P1", 0) + detail(2001, 100, 100, 4, 501, 2000, 11, "P1", -100)
            + detail(2002, 110, 100, 4, 501, 2000, 12, "P1", 60) + detail(2003, 120, 100, 4, 501, 2000, 13, "P1", 40)
            + detail(3001, 110, 110, 3, 502, 3000, 12, "P1", -65) + detail(3002, 130, 110, 3, 502, 3000, 12, "P2", 65) + "]}";
    /**
     * Trace root: summary 120 as of stamp 2000, giving the id 1_120_2000.
     */
    private static final String ROOT = node("1", 120, 2000, "");
    /**
     * Node for detail 2003, which put 40 into summary 120 at stamp 2000.
     */
    private static final String RECEIVED = node("6", 2003, 2000, "");
    /**
     * Sender summary 100 as of its pre-run stamp 1000; the extra data names run 501 and the traced
     * detail 2003, which the selector parameters are built from.
     */
    private static final String SENDER = node("5", 100, 1000, ",'subExecLogId':'501','trunkDetailDataId':'2003'");

    /**
     * Builds one detail record; the trailing comma lets successive calls be concatenated straight
     * into the array body.
     */
    private static String detail(long id, long summary, long source, int status, long run, long stamp, long org, String product, int amount) {
        return "{'id':" + id + ",'summaryid':" + summary + ",'sourcesummaryid':" + source + ",'datastatus':'" + status + "','subexeclogid':" + run
                + ",'datestamp':" + stamp + ",'org':" + org + ",'product':'" + product + "','amount':" + amount + "},";
    }

    /**
     * Builds a node in the graph's own format, with type, dataId and stamp joined by underscores,
     * so node("5", 100, 1000, ...) yields 5_100_1000. The data argument is spliced inside the data
     * object, so it must be empty or start with a comma.
     */
    private static String node(String type, long dataId, long stamp, String data) {
        return "{'id':'" + type + "_" + dataId + "_" + stamp + "','type':'node','dataId':'" + dataId + "','modelId':'41','detailDatestamp':'" + stamp
                + "','data':{'typeValue':'" + type + "','measureNumber':'amount'" + data + "}}";
    }

    @BeforeAll
    static void registerTables() {
        // Registers m1's columns once; org refers to bos_org, which is why the trace shows org
        // names A, B, C rather than ids.
        TestRecords.registerModelTables("m1", "'org':{'type':'basedata','ref':'bos_org'},'product':'text','amount':'decimal'");
    }

    @BeforeEach
    void reset() {
        // Host state is cleared before the records are reloaded, so every test starts from the
        // same data whatever earlier tests opened.
        Host.reset();
        TestRecords.load(DATA);
    }

    /**
     * Opens the trace on summary 120 and the amount measure, the receiver of the 40 allocated by
     * run 501.
     */
    private static FormView openTrace() {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 41L);
        params.put("summaryId", 120L);
        params.put("measureNumber", "amount");
        return Host.open("pa_data_review", null, params);
    }

    private static void click(FormView view, String nodeJson) {
        // Every single quote becomes a double quote, so node literals must not contain apostrophes
        // in their values.
        view.customEvent("custom_control", "nodeClick", nodeJson.replace('\'', '"'));
    }

    /** Clicks the more handle of the sender's detail nodes; returns the selector it opens. */
    private static FormView more(FormView view) {
        // The more handle carries the already shown sibling RECEIVED as brothers; the selector's
        // preselection of 2003 comes from it.
        click(view, "{'id':'2002','type':'more','relative':" + SENDER + ",'brothers':[" + RECEIVED + "]}");
        // The click opens a new form, which becomes the host's current one.
        return Host.current();
    }

    private static JSONObject sent(FormView view) {
        // Reads whatever the form last pushed to the control, so a call made after a later event
        // sees only that event's payload.
        return new JSONObject((Map<String, Object>) ((CustomControl) view.getControl("custom_control")).getData());
    }

    /** Node ids and "source>target" edges of a graph. */
    private static List<String> graph(Object graph) {
        JSONObject g = (JSONObject) graph;
        List<String> items = new ArrayList<>();
        // Node ids come first, then edges as source>target, both in payload order, so the
        // assertions also check ordering.
        g.getJSONArray("nodes").forEach(n -> items.add(((JSONObject) n).getString("id")));
        g.getJSONArray("edges").forEach(e -> items.add(((JSONObject) e).getString("source") + ">" + ((JSONObject) e).getString("target")));
        return items;
    }

    /**
     * Flattens each entry row into its listed field values joined by a bar, for example 组织|A, in
     * row order.
     */
    private static List<String> rows(FormView view, String entry, String... fields) {
        List<String> rows = new ArrayList<>();
        view.getModel().getEntryEntity(entry).forEach(r -> {
            StringBuilder s = new StringBuilder();
            for (String f : fields) {
                s.append(s.length() == 0 ? "" : "|").append(r.getString(f));
            }
            rows.add(s.toString());
        });
        return rows;
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void mountedSendsTheReceivingSummaryFirstHighlightedWithTheAllocatedDetailBehindIt() {
        // On mount the form sends an init payload with three nodes: the root, the detail 2003 that
        // filled it, and a source handle on that detail. Its edges point toward the root.
        FormView view = openTrace();
        view.customEvent("custom_control", "mounted", "");
        assertEquals("init", sent(view).get("event"));
        assertEquals("1_120_2000", sent(view).get("highlight"));
        assertEquals("[1_120_2000, 6_2003_2000, source_6_2003_2000, 6_2003_2000>1_120_2000, source_6_2003_2000>6_2003_2000]",
                graph(sent(view).get("init")).toString());
    }

    @Test
    void clickingTheSenderShowsItAsOfItsStampWithTheShareRuleAndTheDetailLabelOpensItsDetails() {
        // The sender is shown as of stamp 1000: 70 + 30 = 100, before run 501's -100 offset.
        // Detail 1004 has no amount and is not counted, which gives two details.
        FormView view = openTrace();
        click(view, SENDER);
        assertTrue(view.isVisible("nodeinfoflex") && view.isVisible("ruleflex") && view.isVisible("detailflex"));
        assertEquals("[组织|A, 产品|P1, 金额|100.0000]", rows(view, "basedataentry", "dimensionname", "dimensionvalue").toString());
        assertEquals("2条", label(view, "detaillabel"));
        assertEquals("share 固定比例", label(view, "rulelabel") + " " + label(view, "label_name"));
        assertEquals("[组织|A]", rows(view, "sourceentry", "sourcename", "sourcevalue").toString());
        // Targets come from the share rule's receive rows: org B,C, plus product with combo E,
        // which is shown as all.
        assertEquals("[组织|B,C, 产品|全部]", rows(view, "targetentry", "targetname", "targetvalue").toString());
        view.click("detaillabel");
        ReportShowParameter report = (ReportShowParameter) Host.current().getFormShowParameter();
        assertEquals("faf_dataquery_d", report.getFormId());
        // The detail report is filtered to the two counted details, listed with the higher id
        // first.
        assertEquals("[1002,1001]", report.getQueryParam().getFilter().getFilterItem("detailids").getValue());
    }

    @Test
    void theSourceHandleOfTheAllocatedDetailAddsTheSenderWithAMoreHandle() {
        FormView view = openTrace();
        // Expanding the source handle of detail 2003 replaces it with the sender summary 100 as of
        // stamp 1000. The sender gets its own source handle and a more handle, 2002, for the
        // sibling detail not yet shown.
        click(view, "{'id':'source_6_2003_2000','type':'source','relative':" + RECEIVED + "}");
        assertEquals("source_6_2003_2000", sent(view).get("replace"));
        assertEquals("[5_100_1000, source_5_100_1000, 2002, 5_100_1000>6_2003_2000, source_5_100_1000>5_100_1000, 5_100_1000>2002]",
                graph(sent(view).get("add")).toString());
        JSONObject sender = ((JSONObject) sent(view).get("add")).getJSONArray("nodes").getJSONObject(0);
        // TreeMap sorts the keys, so the serialized data compares independently of map order.
        assertEquals("{\"measureNumber\":\"amount\",\"subExecLogId\":\"501\",\"trunkDetailDataId\":\"2003\",\"typeValue\":\"5\"}",
                JSON.toJSONString(new TreeMap<>(sender.getJSONObject("data"))));
    }

    @Test
    void theTargetHandleOfTheSenderAddsItsNextStateAndEveryReceiver() {
        FormView view = openTrace();
        // The sender's target handle adds summary 100's next state after run 501 (stamp 2000) and
        // both details that run made, each with its own target handle.
        click(view, "{'id':'target_5_100_1000','type':'target','relative':" + SENDER + "}");
        assertEquals("[1_100_2000, 6_2002_2000, target_6_2002_2000, 6_2003_2000, target_6_2003_2000, 5_100_1000>1_100_2000, "
                + "5_100_1000>6_2002_2000, 6_2002_2000>target_6_2002_2000, 5_100_1000>6_2003_2000, 6_2003_2000>target_6_2003_2000]",
                graph(sent(view).get("add")).toString());
    }

    @Test
    void confirmReturnsTheChosenDetailsAndTheTraceReplacesTheSendersDetailNodesByThem() {
        // another sender shares into 120 at the same time: the traced detail stays 2003, linked to 120
        DataStore.load("{'pa_m1_detail':[" + detail(2005, 120, 140, 4, 503, 2000, 13, "P1", 10) + "]}");
        FormView view = openTrace();
        FormView selector = more(view);
        // Row 0 is detail 2002, the larger share; 2003 is already preselected, so both are
        // returned.
        selector.selectRow("cardentry", 0);
        selector.click("confirm");
        assertTrue(selector.isClosed());
        Map<?, ?> returned = (Map<?, ?>) selector.getReturnData();
        assertEquals("[2002, 2003] [6_2003_2000] 2003", returned.get("newSelectedDetailIds") + " " + returned.get("oldSelectedDetailIds")
                + " " + returned.get("trunkDetailDataId"));
        // The trace drops the old detail node and the more handle, then re-adds 2002 with a target
        // handle and 2003 linked back to the root.
        assertEquals("remove", sent(view).get("event"));
        assertEquals("[6_2003_2000, 2002, 5_100_1000>6_2003_2000, 5_100_1000>2002]", graph(sent(view).get("remove")).toString());
        assertEquals("[6_2002_2000, target_6_2002_2000, 6_2003_2000, 5_100_1000>6_2002_2000, 6_2002_2000>target_6_2002_2000, "
                + "5_100_1000>6_2003_2000, 6_2003_2000>1_120_2000]", graph(sent(view).get("add")).toString());
    }

    @Test
    void openingAndClearingTheNodeHideThePanel() {
        FormView view = openTrace();
        // The node panel stays hidden until a node is clicked.
        assertFalse(view.isVisible("nodeinfoflex"));
        click(view, ROOT);
        assertTrue(view.isVisible("nodeinfoflex"));
        view.customEvent("custom_control", "nodeClearClick", "");
        assertFalse(view.isVisible("nodeinfoflex"));
    }

    @Test
    void theRuleLabelOpensTheBusinessRuleOfTheAllocatedDetail() {
        FormView view = openTrace();
        // Detail 2003 was written by run 501, whose rule_pk is business rule 601.
        click(view, RECEIVED);
        view.click("rulelabel");
        BillShowParameter rule = (BillShowParameter) Host.current().getFormShowParameter();
        assertEquals("pa_businessrule 601", rule.getFormId() + " " + rule.getPkId());
    }

    @Test
    void theMoreHandleOpensTheSelectorForTheSendersRunWithEachReceiversShareAndTheShownDetailPreselected() {
        FormView selector = more(openTrace());
        // The parameters come from two places: the sender node supplies stamp 1000, run 501 and
        // summary 100, and the clicked more handle supplies the trunk detail and the preselection.
        assertEquals("pa_data_review_select {dateStamp=1000, measureNumber=amount, modelId=41, moreNodeId=2002, parentNodeId=5_100_1000, "
                + "selectedDetailIds=[2003], selectedNodeIds=[6_2003_2000], subExecLogId=501, summaryId=100, trunkDetailDataId=2003}",
                selector.getFormId() + " " + Host.text(selector.getFormShowParameter().getCustomParams()));
        // largest share first, without the sender's own offset
        assertEquals("[2002|发生额 60.0000|组织 : B|产品 : P1|占比60.00%, 2003|发生额 40.0000|组织 : C|产品 : P1|占比40.00%]",
                rows(selector, "cardentry", "detailid", "cardamount", "cardorg", "carddimension", "proportion").toString());
        assertEquals("金额 : 100.0000|组织 : A|产品 : P1|固定比例", label(selector, "amountlabel") + "|" + label(selector, "orglabel")
                + "|" + label(selector, "dimensionlabel") + "|" + label(selector, "sharerulelabel"));
        // Index 1 is 2003, the detail already shown, because the cards are ordered by amount.
        assertEquals("[1]", Arrays.toString(((CardEntry) selector.getControl("cardentry")).getEntryState().getSelectedRows()));
    }

    @Test
    void clickingACardTogglesItAndShowsOrHidesItsDimensionsButTheTracedCardCannotBeHidden() {
        FormView selector = more(openTrace());
        CardEntry cards = selector.getControl("cardentry");
        // Selecting card 0 (2002) toggles it on and shows its dimension values, with the amount
        // unscaled as 60.
        selector.selectRow("cardentry", 0);
        assertTrue(selector.isVisible("flex_detail"));
        assertEquals("[组织|B, 产品|P1, 金额|60]", rows(selector, "dimensionentry", "dimensionname", "dimensionvalue").toString());
        assertEquals("[1, 0]", Arrays.toString(cards.getSelectRows()));
        selector.selectRow("cardentry", 0);
        assertFalse(selector.isVisible("flex_detail"));
        assertEquals("[1]", Arrays.toString(cards.getSelectRows()));
        // Card 1 is the traced detail 2003; deselecting it is refused with a tip and the selection
        // stays.
        selector.selectRow("cardentry", 1);
        assertTrue(Host.out().contains("tip: 被追溯的数据不能隐藏。"));
        assertEquals("[1]", Arrays.toString(cards.getSelectRows()));
    }

    @Test
    void fromTheDerivedSummaryTheTraceLeadsThroughDerivationAndAllocationToTheSourceData() {
        List<String> steps = new ArrayList<>();
        // Starts at the derived summary 130, taking the relative of the third init node, which is
        // the source handle in the layout the mounted test checks.
        Node node = JSON.parseObject(PADataReviewBuilder.init(41L, 130L, "amount")).getJSONArray("nodes").getJSONObject(2)
                .getObject("relative", Node.class);
        // Each step expands one source handle and records every node it adds, tagged with its run
        // when the data names one. At most nine steps are taken, and the walk stops once a step
        // adds no source handle.
        for (int step = 0; node != null && step < 9; step++) {
            JSONObject added = JSON.parseObject(PADataReviewBuilder.leftTrace(node));
            node = null;
            for (Object n : added.getJSONArray("nodes")) {
                JSONObject o = (JSONObject) n;
                if ("node".equals(o.getString("type"))) {
                    steps.add(o.getString("id") + (o.getJSONObject("data").containsKey("subExecLogId") ? "@" + o.getJSONObject("data").get("subExecLogId") : ""));
                } else if ("source".equals(o.getString("type")) && node == null) {
                    // Only the first source handle of a step is kept, so the walk follows a single
                    // branch.
                    node = o.getObject("relative", Node.class);
                }
            }
        }
        // derived from 110 as of 2000 by 502; 110 then was its allocated 60 and its own 5; the 60 came from 100 as of 1000 by 501
        assertEquals("[3_110_2000@502, 6_2002_2000, 1_110_1000, 5_100_1000@501, 2_1002_1000, 2_1001_1000]", steps.toString());
    }
}
