/*
 * Holds a class id and component id pair; with no equals or hashCode of its own, instances compare
 * by identity.
 */
package selveria.c3d.core.kernel;

class ComponentKey {
 String classId;
 String componentId;

 public ComponentKey(String classId, String componentId) {
   this.classId = classId;
   this.componentId = componentId;
 }

 public String getClassId() {
   return classId;
 }
 public String getComponentId() {
   return componentId;
 }
}
