package selveria.c3d.core.cclassmetadata.base;

/**
 * What a class carries besides its data, keyed by the class name: attachments and annotations.
 */
public class CClassMetaData {
    private String className;
    private boolean hasAttachment;
    private boolean hasAnnotation;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public boolean isHasAnnotation() {
        return hasAnnotation;
    }

    public void setHasAnnotation(boolean hasAnnotation) {
        this.hasAnnotation = hasAnnotation;
    }
}
