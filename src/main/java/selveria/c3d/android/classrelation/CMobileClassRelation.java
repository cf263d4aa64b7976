/*
 * Holds one relation between a source class and a destination class. The constructor takes the
 * relation name first, then source class, destination class, table name, source key and
 * destination key, which differs from the field order. The getters return the stored values
 * unchanged.
 */
package selveria.c3d.android.classrelation;

public class CMobileClassRelation {
            
        /**
         * These fields are package-private, so code in this package can read or reassign them
         * without the getters.
         */
        String classNameSrc, classNameDest, tableName, srcKey, destKey, relationName;

        public CMobileClassRelation (String RelationName, String ClassNameSrc, String ClassNameDest, String TableName, String SrcKey, String DestKey) {
            classNameSrc = ClassNameSrc;
            classNameDest = ClassNameDest;
            tableName = TableName;
            srcKey = SrcKey;
            destKey = DestKey;
            relationName = RelationName;
        }
        
        public String getClassNameSrc () { return classNameSrc; }
        public String getClassNameDest () { return classNameDest; }
        public String getTableName () { return tableName; }
        public String getSrcKey () { return srcKey; }
        public String getDestKey () { return destKey; }
        public String getRelationName () { return relationName; }
        
}
