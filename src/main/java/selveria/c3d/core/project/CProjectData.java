/*
 * Mutable holder for a project's stored settings, with a getter and setter per field and no checks
 * or other logic. The fields are package-private, so classes in this package can read and write
 * them without going through the accessors.
 */
package selveria.c3d.core.project;

import java.util.List;

/**
 * The stored form of a project: its id, name, database, base unit, offset of its origin, its
 * description, the applications that use it and whether it is secured.
 */
public class CProjectData {

    String projectId;
    String name;
    String databaseName;
    String baseUnit;
    /**
     * Only the array reference is kept: the constructor, setter and getter all share the caller's
     * array, so changes to its elements show up here. Its length is not checked.
     */
    double[] projectOffset;
    String description;
    /**
     * Stays null until setApplicationNames is called, and the list is held by reference.
     */
    List<String> applicationNames;
    boolean secure;

    /**
     * Leaves every reference field null and secure false until the setters fill them.
     */
    public CProjectData() {
    }

    /**
     * Fills only the five core fields; description and applicationNames stay null and secure stays
     * false.
     */
    public CProjectData(String projectId, String name, String databaseName, String baseUnit, double[] projectOffset) {
        this.projectId = projectId;
        this.name = name;
        this.databaseName = databaseName;
        this.baseUnit = baseUnit;
        this.projectOffset = projectOffset;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(String baseUnit) {
        this.baseUnit = baseUnit;
    }

    public double[] getProjectOffset() {
        return projectOffset;
    }

    public void setProjectOffset(double[] projectOffset) {
        this.projectOffset = projectOffset;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getApplicationNames() {
        return applicationNames;
    }

    public void setApplicationNames(List<String> applicationNames) {
        this.applicationNames = applicationNames;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
