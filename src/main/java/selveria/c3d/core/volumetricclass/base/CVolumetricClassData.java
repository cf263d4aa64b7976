package selveria.c3d.core.volumetricclass.base;

/**
 * The stored form of a volumetric class: the name of its class and its volume type.
 */
public class CVolumetricClassData {

    private String name;
    private String type;

    public CVolumetricClassData() {
    }

    public CVolumetricClassData(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
