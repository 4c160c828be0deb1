// Stand-in for the host platform (kd.bos): metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Metadata;

/** Entity types by number (as EntityMetadataCache). */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.get(number);
    }
}
