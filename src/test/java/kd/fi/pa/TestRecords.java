package kd.fi.pa;

import kd.bos.stub.DataStore;
import kd.bos.stub.Metadata;

/**
 * Records for tests, as JSON text (single quotes allowed) in the format of kd.bos.stub.DataStore.load.
 */
public final class TestRecords {

    private TestRecords() {
    }

    /** Empties the store, then loads the records. */
    public static void load(String json) {
        DataStore.clear();
        DataStore.load(json);
    }

    /** Registers an entity (e.g. a model's data tables) in the format of kd.bos.stub.Metadata. */
    public static void register(String json) {
        Metadata.register(json);
    }
}
