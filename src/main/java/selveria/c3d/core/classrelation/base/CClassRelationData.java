/*
 * Holds the names and SQL strings that describe one class relation, where each end is either a
 * class or a class view. Each constructor fills only the fields for one shape of relation and
 * keeps just the names of the CClass or CClassView objects passed in. generateRelationType works
 * the shape back out from which fields are non-null. equals and hashCode cover all twelve fields,
 * so two records with the same strings are interchangeable as map or set keys.
 */
package selveria.c3d.core.classrelation.base;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/*
 * Stores the additional class relation information
 * for Complex Class Relations
 */
public class CClassRelationData {

    /**
     * Leaves every field null, so generateRelationType returns TYPICAL until the setters fill in
     * view names.
     */
    public CClassRelationData(){
        super();
    }

    //Class Relations between ClassViews
    public  CClassRelationData(String inRelationName, CClassView inSourceClassView,
                               CClassView inDestinationClassView,  String inJoinConstraintString){
        super();
        // Only the two view names and the join string are set. generateRelationType therefore
        // yields DOUBLE_CLASS_VIEWS_SINGLE_JOIN when the join string is non-null, and -1 when it
        // is null. Both views must be non-null because getName is called on them.
        this.setName(inRelationName);
        this.setSourceClassViewName(inSourceClassView.getName());
        this.setDestinationClassViewName(inDestinationClassView.getName());
        this.setJoinConstraintString(inJoinConstraintString);
    }

    public CClassRelationData(String inRelationName, CClassView inSourceClassView, String inSourceConstraint,
                              String inSQLTransSelectString, String inSQLTransViewName,
                              CClassView inDestinationClassView, String InDestinationConstraint){
        super();
         // View-to-view relation through an intermediate table. The join string stays null, so the
         // record classifies as DOUBLE_CLASS_VIEWS_RELATION_TABLE only if the select string passed
         // in is non-null.
         this.setName(inRelationName);
         this.setSourceClassViewName(inSourceClassView.getName());
         this.setDestinationClassViewName(inDestinationClassView.getName());
         this.setTransSQLSelectString(inSQLTransSelectString);
         this.setTransViewName(inSQLTransViewName);
         this.setSourceConstraintString(inSourceConstraint);
         this.setDestinationConstraintString(InDestinationConstraint);
     }

    public CClassRelationData(String inRelationName, CClass inSourceClass, String InSourceKeyString,
                              String inSQLTransSelectString,String inSQLTransViewName, 
                              CClass inDestinationClass, String inDestinationKeyString){
        super();
        // Class-to-class relation. No view name is set, so generateRelationType returns TYPICAL
        // whatever the key and select strings hold.
        this.setName(inRelationName);
        this.setSourceClassName(inSourceClass.getName());
        this.setDestinationClassName(inDestinationClass.getName());
        this.setTransSQLSelectString(inSQLTransSelectString);
        this.setTransViewName(inSQLTransViewName);
        this.setSourcePKString(InSourceKeyString);
        this.setDestinationPKString(inDestinationKeyString);
    }

    public CClassRelationData(String inRelationName, CClassView inSourceClassView, CClass inDestinationClass,
                              String InDestinationKeyString){
        super();
        // A view as the source and a class as the destination, with no source key. This
        // combination classifies as CLASS_VIEWS_ON_LEFT.
        this.setName(inRelationName);
        this.setSourceClassViewName(inSourceClassView.getName());
        this.setDestinationClassName(inDestinationClass.getName());
        this.setDestinationPKString(InDestinationKeyString);
    }

    public CClassRelationData(String inRelationName, CClass inSourceClass, String InSourceKeyString,
                              CClassView inDestinationClassView){
        super();
        // A class as the source and a view as the destination, with no destination key. This
        // combination classifies as CLASS_VIEWS_ON_RIGHT.
        this.setName(inRelationName);
        this.setSourceClassName(inSourceClass.getName());
        this.setSourcePKString(InSourceKeyString);
        this.setDestinationClassViewName(inDestinationClassView.getName());
    }

    //Class Relations between ClassViews
    public static final int DOUBLE_CLASS_VIEWS_SINGLE_JOIN = 1;
    /**
     * Codes returned by generateRelationType; -1 is returned when no code fits.
     */
    public static final int DOUBLE_CLASS_VIEWS_RELATION_TABLE = 2;

    //Class Relations between ClassViews and Class
    public static final int CLASS_VIEWS_ON_LEFT = 3;
    public static final int CLASS_VIEWS_ON_RIGHT = 4;

    /**
     * Marks a class-to-class relation: returned whenever neither view name is set.
     */
    public static final int TYPICAL = 0;


    public static final String TRANS_VIEW_NAME= "TRANS_VIEW";


    /**
     * The checks run in order and the first match wins. For example, a record with both view names
     * and also a destination class name returns CLASS_VIEWS_ON_LEFT (3), not 1 or 2. A record with
     * only sourceClassViewName set passes none of the checks and returns -1.
     */
    public int generateRelationType(){
        if(sourceClassViewName == null && destinationClassViewName == null){
            return TYPICAL;
        }

        if(sourceClassViewName != null && destinationClassName != null){
            return CLASS_VIEWS_ON_LEFT;
        }

        if(destinationClassViewName != null && sourceClassName != null){
            return CLASS_VIEWS_ON_RIGHT;
        }

        if(sourceClassViewName != null && destinationClassViewName != null && joinConstraintString != null){
            return DOUBLE_CLASS_VIEWS_SINGLE_JOIN;
        }

        if(sourceClassViewName != null && destinationClassViewName != null && transSQLSelectString != null){
            return DOUBLE_CLASS_VIEWS_RELATION_TABLE;
        }

        return -1;
    }

    /**
     * The fields have package access, so classes in this package can read and write them without
     * going through the setters.
     */
    String name;
    String sourceClassName;
    String destinationClassName;
    String sourceClassViewName;
    String destinationClassViewName;
    String joinConstraintString;  //If must perform join between class views then this string is used
    String transSQLSelectString;  //If must create an intermediate table between class views
                                   //this representes the select expression for that view/table
    String transViewName;   //The intermedaite view/table name

    String sourcePKString;  //Primary key for source class in the trans table/view [source]
    String destinationPKString; //Primary key for destination class in trans table/view [destination]
    /**
     * Set only by the view-to-view relation-table constructor; each of the two constraints applies
     * to its own view.
     */
    String sourceConstraintString;

    String destinationConstraintString;

    public void setName(String inName){
        name = inName;
    }

    public String getName(){
        return name;
    }

    public void setSourceClassName(String inSourceClassName){
        sourceClassName = inSourceClassName;
    }

    public String getSourceClassName(){
        return sourceClassName;
    }

    public void setDestinationClassName(String inDestinationClassName){
        destinationClassName = inDestinationClassName;
    }

    public String getDestinationClassName(){
        return destinationClassName;
    }

    public void setSourceClassViewName(String inSourceClassViewName){
        sourceClassViewName = inSourceClassViewName;
    }

    public String getSourceClassViewName(){
        return sourceClassViewName;
    }

    public void setDestinationClassViewName(String inDestinationClassViewName){
        destinationClassViewName = inDestinationClassViewName;
    }

    public String getDestinationClassViewName(){
        return destinationClassViewName;
    }

    public void setJoinConstraintString(String inJoinConstraintString){
        joinConstraintString = inJoinConstraintString;
    }

    public String getJoinConstraintString(){
        return joinConstraintString;
    }

    public void setTransViewName(String inTransViewName){
        transViewName = inTransViewName;
    }

    public String getTransViewName(){
        return transViewName;
    }

    public void setTransSQLSelectString(String inSQLSelectString){
        transSQLSelectString = inSQLSelectString;
    }

    public String getTransSQLSelectString(){
        return transSQLSelectString;
    }

    public void setSourcePKString(String inSourcePKString){
        sourcePKString = inSourcePKString;
    }

    public String getSourcePKString(){
        return sourcePKString;
    }

    public void setDestinationPKString(String inDestinationPKString){
        destinationPKString = inDestinationPKString;
    }

    public String getDestinationPKString(){
        return destinationPKString;
    }

    public void setSourceConstraintString(String inSourceConstraintString){
        sourceConstraintString = inSourceConstraintString;
    }

    public String getSourceConstraintString(){
        return sourceConstraintString;
    }

    public void setDestinationConstraintString(String inDestinationConstraintString){
        destinationConstraintString = inDestinationConstraintString;
    }

    public String getDestinationConstraintString(){
        return destinationConstraintString;
    }

    /**
     * The instanceof test lets a subclass instance compare equal to a plain instance that has the
     * same field values.
     */
    public boolean equals(Object o){
        if(o == null){
            return false;
        }

        if(o == this){
            return true;
        }

        if(!(o instanceof CClassRelationData)){
            return false;
        }

        CClassRelationData other = (CClassRelationData) o;
        // EqualsBuilder compares each of the twelve fields with null-safe equality, so two null
        // fields count as equal.
        if(new EqualsBuilder().append(name, other.name).append(sourceClassName, other.sourceClassName).append(destinationClassName, other.destinationClassName).append(sourceClassViewName, other.sourceClassViewName).append(destinationClassViewName, other.destinationClassViewName).append(joinConstraintString, other.joinConstraintString).append(transSQLSelectString, other.transSQLSelectString).append(transViewName, other.transViewName).append(sourcePKString, other.sourcePKString).append(destinationPKString, other.destinationPKString).append(sourceConstraintString, other.sourceConstraintString).append(destinationConstraintString, other.destinationConstraintString).isEquals()){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Every field is appended. A new field must be appended here and in equals too.
     */
    public int hashCode(){
        return new HashCodeBuilder(17, 31). // two prime numbers
                append(name).
                append(sourceClassName).
                append(destinationClassName).
                append(sourceClassViewName).
                append(destinationClassViewName).
                append(joinConstraintString).
                append(transSQLSelectString).
                append(transViewName).
                append(sourcePKString).
                append(destinationPKString).
                append(sourceConstraintString).
                append(destinationConstraintString).
                toHashCode();
    }
}
