// Stand-in host's own part: an object of the store with an id and a name, equal by class and id (see README: stubs/).
package host;

import com.peltetec.wssdk.WSObject;

public class Entity implements WSObject {
    private final int id;
    private final String name;

    public Entity(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public String getDisplayString() { return name; }

    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((Entity) o).id == id; }

    public int hashCode() { return getClass().hashCode() * 31 + id; }

    public String toString() { return name; }
}
