/*
 * Tests the share factor list: the refusals on disable and delete, the confirm before deleting a
 * factor that has values, and the custom parameters a new bill takes from the list filters.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.bos.stub.ListView;
import kd.fi.pa.TestRecords;

class PAShareFactorListPluginTest {

    @Test
    void referencedOrEnabledFactorsAreKeptAndTheOthersAreDeletedAfterTheConfirm() {
        // F1 is enabled and used by share rule 301, F2 is disabled but has a factor value, and F3
        // is disabled with no values.
        TestRecords.load("{'pa_sharefactor':[{'id':201,'number':'F1','enable':'1'},"
                + "{'id':202,'number':'F2','enable':'0','share_factor_entry':[{'value':1}]},{'id':203,'number':'F3','enable':'0'}],"
                + "'pa_sharerulenew':[{'id':301,'sharefactor':201}]}");
        Host.reset();
        ListView list = Host.openList("pa_sharefactor");
        list.select(201);
        list.op("disable");
        list.op("delete");
        // F2's factor value triggers a confirm; answering yes deletes both F2 and F3, hence 2.
        list.select(202, 203);
        list.op("delete");
        Host.answer(true);
        assertEquals(Arrays.asList("tip: 编码[F1]被引用不允许禁用，请重新选择。", "tip: 启用状态的数据不允许删除，请重新选择。",
                "confirm [confirmDeleteExistFactorEntry]: 编码[F2]分摊因子已维护因子值，是否继续删除？", "success: 成功删除2条数据。"),
                Host.out().stream().filter(l -> l.matches("(tip|confirm|success).*")).collect(Collectors.toList()));
        assertEquals("[F1]", DataStore.records("pa_sharefactor").stream().map(r -> r.getString("number")).collect(Collectors.toList()).toString());
        assertEquals(1, list.getRows().size());
    }

    @Test
    void aNewBillTakesTheSystemFoundByNameAndTheModelOfThatSystem() {
        TestRecords.load("{'pa_anasystemsetting':[{'id':1,'name':'sys'}],'pa_analysismodel':[{'id':71,'analysis_system':1}]}");
        Host.reset();
        ListView list = Host.openList("pa_sharefactor");
        // A filter with no value is expected to add nothing; the system is given by name and
        // resolved to id 1, and the model is given by id 71.
        list.filter("analysis_system.id");
        list.filter("analysis_system.name", "sys");
        list.filter("analysis_model.id", 71);
        list.op("new");
        assertEquals("{analysis_model=71, analysis_system=1}", Host.text(Host.current().getFormShowParameter().getCustomParams()));
    }
}
