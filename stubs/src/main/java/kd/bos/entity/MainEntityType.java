// Stand-in for the host platform (kd.bos): the type of a main entity (one per entity number).
package kd.bos.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity's type: its number as name, its fields ("id" first). */
public class MainEntityType extends DynamicObjectType implements Cloneable {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String number) {
        super(number);
    }

    /** A deep copy: changing its properties leaves this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
    }
}
