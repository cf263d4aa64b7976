package selveria.c3d.core.dataview.base;

/**
 * The stored form of a used (materialized) view: only its name.
 */
public class CUsedViewData {

    private String name;

    public CUsedViewData() {
    }

    public CUsedViewData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
