package selveria.c3d.core.dataview.base;

/**
 * Class to Store database view information.
 */
public class CViewData {

    /**
     * View Name
     */
    private String name;

    /**
     * SQL Select String
     */
    private String sqlSelectString;

    /**
     * Original SQL Select String
     */
    private String originalSQLSelectString;

    /**
     * Stored and returned exactly as given; this class gives the flag no other meaning.
     */
    private boolean inner;

    /**
     * Constructor.
     */
    public CViewData() {

    }

    /**
     * Constructor for the input parameters.
     * @param name View Name
     * @param sqlSelectString SQL Select String
     * @param originalSQLSelectString Original SQL Select String
     * @param inner Inner flag
     */
    public CViewData(String name, String sqlSelectString, String originalSQLSelectString, boolean inner) {

        // The constructor goes through the setters, so any rule later added to a setter applies
        // here too. Every value is stored as given, null included.
        setName(name);
        setSQLSelectString(sqlSelectString);
        setOriginalSQLSelectString(originalSQLSelectString);
        setInner(inner);
    }

    /**
     * Register the View Name.
     * @param name The View Name
     */
    public void setName(String name) {

        this.name = name;
    }

    /**
     * @return The View Name stored in this object
     */
    public String getName() {

        return name;
    }

    /**
     * @return The SQL Select String
     */
    public String getSQLSelectString() {

        return sqlSelectString;
    }

    /**
     * @return The original SQL Select String
     */
    public String getOriginalSQLSelectString() {

        return originalSQLSelectString;
    }

    /**
     * Register the given SQL Select String.
     * @param sqlSelectString: The SQL Select String you want to register.
     */
    public void setSQLSelectString(String sqlSelectString) {

        this.sqlSelectString = sqlSelectString;
    }

    /**
     * Register the given Original SQL Select String.
     * @param originalSQLSelectString The Original SQL Select String you want to register.
     */
    public void setOriginalSQLSelectString(String originalSQLSelectString) {

        this.originalSQLSelectString = originalSQLSelectString;
    }

    /**
     * The no-argument constructor leaves this flag false.
     */
    public boolean getInner() {

        return inner;
    }

    public void setInner(boolean inner) {

        this.inner = inner;
    }

}
