package kd.fi.pa;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.Metadata;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * Records for tests, as JSON text (single quotes allowed) in the format of kd.bos.stub.DataStore.load.
 */
public final class TestRecords {

    private static final String FIELDS = "'org':{'type':'basedata','ref':'bos_org'},'period':{'type':'basedata','ref':'bd_period'},"
            + "'account':'text','dept':'text','amount':'decimal'";

    /**
     * System 1, org 11, period 31 (type 41, 2000 to 2099), model 71 with the table t1 (dimensions org, period, account, dept; measure
     * amount) and its source data: 100 on 6601/common and 50 on 6602/common. Ends with a comma.
     */
    public static final String MODEL = "'pa_anasystemsetting':[{'id':1,'name':'sys','enable':'1'}],'bos_org':[{'id':11,'name':'org'}],"
            + "'bd_periodtype':[{'id':41}],'bd_period':[{'id':31,'number':'202401','periodtype':41,'begindate':'2000-01-01','enddate':'2099-12-31'}],'pa_measure':[{'id':51,'number':'amount'}],"
            + "'pa_dimension':[{'id':61,'number':'ORG','dimensiontype':'1','dimensionsource':'bos_org'},"
            + "{'id':62,'number':'PERIOD','dimensiontype':'1','dimensionsource':'bd_period','typefield':'periodtype','group':41},"
            + "{'id':63,'number':'ACCOUNT','dimensiontype':'3'},{'id':64,'number':'DEPT','dimensiontype':'3'}],"
            + "'pa_analysismodel':[{'id':71,'name':'model','enable':'1','analysis_system':1,'tablenumber':'t1','measure_entry':[{'measure':51}],'dimension_entry':["
            + "{'dimension':61,'necessity_dim':'2','field_name':'org'},{'dimension':62,'necessity_dim':'1','field_name':'period'},"
            + "{'dimension':63,'necessity_dim':'3','field_name':'account'},{'dimension':64,'necessity_dim':'0','field_name':'dept'}]}],"
            + "'pa_t1':[{'id':81,'org':11,'period':31,'account':'6601','dept':'common','amount':100},"
            + "{'id':82,'org':11,'period':31,'account':'6602','dept':'common','amount':50}],"
            + "'pa_t1_detail':[{'org':11,'period':31,'account':'6601','dept':'common','amount':100,'summaryid':81,'datastatus':'1'},"
            + "{'org':11,'period':31,'account':'6602','dept':'common','amount':50,'summaryid':82,'datastatus':'1'}],";
    /** Business rule 121 of model 71: share rule 101 moves 6601 to dept D1 (30%) and D2 (70%). */
    public static final String SHARE_RULE = "'pa_businessrule':[{'id':121,'name':'share','status':'C','enable':'1','analysissystem':1,'analysismodel':71,'sharerule':101}],"
            + "'pa_sharerulenew':[{'id':101,'receiverule':'C','sendentryentity':[{'senddimension':63,'combofield':'A','dimensiontext_tag':'6601'}],"
            + "'savesubflexdata':[{'subvalue_tag':'{\"dept_0\":\"D1\",\"sharerate_1\":30}'},{'subvalue_tag':'{\"dept_0\":\"D2\",\"sharerate_1\":70}'}]}]";

    private TestRecords() {
    }

    /** Registers the tables of model 71: pa_t1 (summaries) and pa_t1_detail. */
    public static void registerModelTables() {
        registerModelTables("t1", FIELDS);
    }

    /** Registers a model's tables: pa_TABLE (summaries, with the given dimension and measure fields) and pa_TABLE_detail. */
    public static void registerModelTables(String table, String fields) {
        register("{'number':'pa_" + table + "','fields':{" + fields + "}}");
        register("{'number':'pa_" + table + "_detail','fields':{" + fields + ",'summaryid':'long','sourcesummaryid':'long',"
                + "'datastatus':'text','subexeclogid':'long','execlogid':'long','datestamp':'long'}}");
    }

    /** account/dept=amount of every summary of model 71 */
    public static String summaries() {
        Map<String, BigDecimal> map = new TreeMap<>();
        QueryServiceHelper.query("pa_t1", "account,dept,amount", null)
                .forEach(r -> map.put(r.getString("account") + "/" + r.getString("dept"), r.getBigDecimal("amount")));
        return map.toString();
    }

    /** Runs the business rule or plan ("businessRuleId" or "businessPlanId" as key) for org 11 of model 71 in period 31; returns the task key. */
    public static String run(String key, long id) {
        Map<String, Object> param = new HashMap<>();
        param.put("orgIds", Collections.singleton(11L));
        param.put("modelId", 71L);
        param.put("startPeriodId", 31L);
        param.put(key, id);
        return EngineServiceFactory.getTaskExecuteEngineService().work(PAExecutorHelper.processRuleExecute(param));
    }

    /** Empties the store, then loads the records (each text in turn, so later ones may add to the same entity). */
    public static void load(String... jsons) {
        DataStore.clear();
        for (String json : jsons) {
            DataStore.load(json);
        }
    }

    /** Registers an entity (e.g. a model's data tables) in the format of kd.bos.stub.Metadata. */
    public static void register(String json) {
        Metadata.register(json);
    }
}
