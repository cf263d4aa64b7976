/*
 * Serializable value holder that links a task id to a related item, recording the relation's name,
 * the item's class type and the item's id. The constructor sets all four fields together, and each
 * can be read or replaced afterwards.
 */
package selveria.c3d.android.data.additionalproperties;

import java.io.Serializable;

public class CTaskRelationsProperties implements Serializable{

    private String taskId;
    private String relationName;
    private String classType;
    private String id;

    /**
     * Arguments are stored as given, with no null or empty checks.
     */
    public CTaskRelationsProperties(String taskId, String relationName, String classType, String id){
    this.taskId = taskId;
    this.relationName = relationName;
    this.classType = classType;
    this.id = id;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClassType() {
        return classType;
    }

    public String getId() {
        return id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
