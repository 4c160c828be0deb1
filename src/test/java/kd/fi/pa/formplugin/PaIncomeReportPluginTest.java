/*
 * Checks the income report form pa_incomereport on three points: the filters a query needs, how
 * system, model and report definition keep each other consistent, and how each F7 list narrows.
 * Every test starts from the store loaded in openReport. The ids and f7 helpers read fields and
 * lookup lists as primary keys.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.fi.pa.TestRecords;

class PaIncomeReportPluginTest {
    private FormView report;

    @BeforeEach
    void openReport() {
        // Systems 11 and 12. Models 21 and 22 belong to 11, with 22 lacking a tablenumber, and
        // model 23 belongs to 12. Definitions 31, 32 and 33 sit on models 21, 22 and 23. Periods
        // 61 and 62 have period types 51 and 52.
        TestRecords.load("{'pa_anasystemsetting':[{'id':11,'number':'S1'},{'id':12,'number':'S2'}],"
                + "'pa_analysismodel':[{'id':21,'number':'M1','analysis_system':11,'tablenumber':'m1'},"
                + "{'id':22,'number':'M2','analysis_system':11},{'id':23,'number':'M3','analysis_system':12,'tablenumber':'m3'}],"
                + "'pa_income_rpt':[{'id':31,'number':'R1','analysis_system':11,'analysismodel':21},"
                + "{'id':32,'number':'R2','analysis_system':11,'analysismodel':22},{'id':33,'number':'R3','analysis_system':12,'analysismodel':23}],"
                + "'bos_org':[{'id':41,'number':'O1'}],'bd_periodtype':[{'id':51,'number':'PT1'},{'id':52,'number':'PT2'}],"
                + "'bd_period':[{'id':61,'number':'P1','periodtype':51},{'id':62,'number':'P2','periodtype':52}]}");
        Host.reset();
        report = Host.open("pa_incomereport", null, null);
    }

    @Test
    void queryIsRefusedUntilTheFiltersAreCompleteAndTheModelHasADataTable() {
        // Refresh before any query gives the first tip. A query on the empty form then gives the
        // tip naming definition, org and period.
        report.op("refresh");
        report.op("query");
        // Definition 32 sits on model 22, which has no tablenumber, so this otherwise complete
        // query gets the no-data-table tip.
        report.set("income", 32L, -1);
        report.set("org", 41L, -1);
        report.set("period", 61L, -1);
        report.op("query");
        // Definition 31 sits on model 21 with table m1, so this query goes through and writes the
        // fourth output line.
        report.set("income", 31L, -1);
        report.op("query");
        List<String> out = Host.out().stream().filter(l -> l.startsWith("tip:") || l.startsWith("query")).collect(Collectors.toList());
        assertEquals(Arrays.asList("tip: 请先进行查询操作。", "tip: 请选择过滤条件:报表定义,组织,期间。", "tip: 该模型还没有数据表，请先建表。"), out.subList(0, 3));
        assertEquals(4, out.size());
        assertTrue(out.get(3).startsWith("query pa_incomereport: ") && out.get(3).contains("income=R1 #31"), out.get(3));
        // Setting a definition also fills in its model (see the next test), so clearing only the
        // model leaves it as the one missing filter.
        report.set("analysismodel", null, -1);
        report.op("query");
        assertEquals("tip: 请选择过滤条件:分析模型。", Host.out().get(Host.out().size() - 1));
    }

    @Test
    void systemModelAndDefinitionStayConsistentAndPeriodTypeClearsThePeriod() {
        report.set("income", 33L, -1);
        assertEquals(Arrays.asList(12L, 23L, 33L), ids("analysis_system", "analysismodel", "income"));
        // Switching the system clears model and definition to 0, which is what an empty basedata
        // field reads through its _id key.
        report.set("analysis_system", 11L, -1);
        assertEquals(Arrays.asList(11L, 0L, 0L), ids("analysis_system", "analysismodel", "income"));
        report.set("income", 31L, -1);
        // Model 22 is not definition 31's model, so the definition is cleared while system 11
        // stays.
        report.set("analysismodel", 22L, -1);
        assertEquals(Arrays.asList(11L, 22L, 0L), ids("analysis_system", "analysismodel", "income"));
        report.set("income", 32L, -1);
        // Model 23 belongs to system 12, so the system follows the model and definition 32 is
        // cleared.
        report.set("analysismodel", 23L, -1);
        assertEquals(Arrays.asList(12L, 23L, 0L), ids("analysis_system", "analysismodel", "income"));
        report.set("periodtype", 51L, -1);
        report.set("period", 61L, -1);
        report.set("periodtype", 52L, -1);
        assertEquals(Arrays.asList(52L, 0L), ids("periodtype", "period"));
    }

    @Test
    void f7ListsFollowSystemModelAndPeriodType() {
        assertEquals(Arrays.asList(21L, 22L, 23L), f7("analysismodel"));
        assertEquals(Arrays.asList(31L, 32L, 33L), f7("income"));
        assertEquals(Arrays.asList(61L, 62L), f7("period"));
        report.set("analysis_system", 11L, -1);
        assertEquals(Arrays.asList(21L, 22L), f7("analysismodel"));
        assertEquals(Arrays.asList(31L, 32L), f7("income"));
        // Only definition 33 remains, because setting model 23 also moves the system to 12.
        report.set("analysismodel", 23L, -1);
        assertEquals(Arrays.asList(33L), f7("income"));
        report.set("periodtype", 51L, -1);
        assertEquals(Arrays.asList(61L), f7("period"));
    }

    private List<Object> ids(String... keys) {
        return Arrays.stream(keys).map(k -> report.getModel().getValue(k + "_id")).collect(Collectors.toList());
    }

    private List<Object> f7(String key) {
        return report.f7(key, -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
