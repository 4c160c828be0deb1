// Stand-in for the host platform (kd.bos): the entity metadata cache.
package kd.bos.entity;

import kd.bos.stub.Metadata;

/** Entity types by number, read from entity/NUMBER.json on the class path. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.get(number);
    }
}
