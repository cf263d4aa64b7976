package selveria.c3d.core.database.impl.dboracle;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Types;

/**
 * CDBAdapterOracle <br>
 * 
 * Database adapter for Oracle Server.
 */
public class CDBAdapterOracle extends CAppObject implements IDBAdapter {

        private String driver;

        private String url;

        private static String NAME = "Oracle Server";

        /*
         * Default field delimiter (As set by Oracle)
         */
        private static String FIELD_DELIMITER = "\"";

        /*
         * Default string delimiter to be used by the quoteString method
         */
        private static String STRING_DELIMITER = "'";

        /**
         * preInit: reads the driver and url from the initialization file.
         * 
         * @param: contextManager
         *                the context which this object is part of
         */
        public void preInit(IContextManager contextManager) throws Exception {
                super.preInit(contextManager);

                // With no reader object for this adapter, initialization stops here instead of
                // failing later without a driver or url.
                CReaderObject resource = this.getCurrentReaderObject();
                if (resource == null) {
                        CInitializationException exc = new CInitializationException();
                        exc.setMessage(CI18n.getString("Missing dbadapteroracle section in the initialization file"));
                        throw exc;
                }

                this.driver = resource.getAttribute("driver");
                this.url = resource.getAttribute("url");

                // Both attributes are required. getConnection cannot build a URL or load a driver
                // without them.
                if ((this.driver == null) || (this.url == null)) {
                        CInitializationException exc = new CInitializationException();
                        exc.setMessage(CI18n.getString("Missing url or driver"));
                        throw exc;
                }
        }

        /**
         * getName
         * 
         * @return: String
         */
        public String getName() {
                return NAME;
        }

        /**
         * getDriver
         * 
         * @return: String
         */
        public String getDriver() {
                return this.driver;
        }

        /**
         * getURL gets a Connection URL for JDBC Connections
         */
        private String getURL(String server_address, String port, String database) {
                // The url attribute is used as a pattern filled by CStringUtilities.getString. The
                // catalog is passed as a third item only when one is given.
                final Object[] items = (database != null) ? new Object[] { server_address, port,
                        database } : new Object[] { server_address, port };
                return CStringUtilities.getString(this.url, items);

        }

        /**
         * getConnection: opens a JDBC connection.
         * 
         * @param: server_address
         *                hostname
         * @param: port
         *                port
         * @param: user
         *                username
         * @param: password
         *                password
         * @param: database
         *                catalog
         * @return: Connection
         */
        public Connection getConnection(String server_address, String port, String user,
                String password, String database) throws Exception {

                // Loading the driver class lets DriverManager find it for the URL built below.
                Class.forName(this.getDriver()).newInstance();
                Connection con = DriverManager.getConnection(this.getURL(server_address, port,
                        database), user, password);

                // A null database leaves the catalog at whatever the driver chose for the
                // connection.
                if (database != null) {
                        con.setCatalog(database);
                }

                return con;
        }

        /**
         * getConnection: not supported by this adapter.
         * 
         * @param: server_address
         *                hostname
         * @param: port
         *                port
         * @param: user
         *                username
         * @param: password
         *                password
         * @param: database
         *                catalog
         * @param: keepAliveInterval
         *                keep alive interval
         * @return: Connection
         */
        public Connection getConnection(String server_address, String port, String user,
                String password, String database, long keepAliveInterval) throws Exception {
                throw new UnsupportedOperationException();
        }

        /**
         * quoteString method returns the string surrounded by the string
         * delimiter. Delimiters found in the middle are doubled.
         * 
         * @param: input
         *                the string to be quoted
         * @return: String
         */
        public String quoteString(String input) {
                StringBuffer result = new StringBuffer();
                int startPos;
                int currentPos;

                // append opening STRING_DELIMITER
                result.append(STRING_DELIMITER);

                startPos = 0;

                // A null input throws NullPointerException here. An empty input gives '' (two
                // delimiters and nothing between).
                while ((currentPos = input.indexOf(STRING_DELIMITER, startPos)) != -1) {
                        // append first portion
                        result.append(input.substring(startPos, currentPos));

                        // append replacement (doubled delimiter)
                        result.append(STRING_DELIMITER + STRING_DELIMITER);

                        // Moves past the single-character delimiter just found, so O'Neil is
                        // written as 'O''Neil'.
                        startPos = currentPos + 1;
                }

                // append remaining portion (or the whole string if no
                // delimiter was found)
                result.append(input.substring(startPos));

                // append closing STRING_DELIMITER
                result.append(STRING_DELIMITER);

                return result.toString();
        }

        /**
         * quotefieldName method: quotes the field name only if it is a reserved word
         * 
         * @param: fieldName
         *                the field name
         * @return: String
         */
        public String quoteFieldName(String fieldName) {
                // Names that are not reserved are returned as given. Only reserved words are
                // wrapped in the field delimiter.
                if (!CReservedWords.isReseved(fieldName)) {
                        return fieldName;
                }

                StringBuffer buf = new StringBuffer();
                buf.append(FIELD_DELIMITER);
                buf.append(fieldName);
                buf.append(FIELD_DELIMITER);

                return (buf.toString());
        }

        /**
         * getJavaClass
         * 
         * @param: SQLType
         *                the SQL type
         * @return: Class
         */
        public Class getJavaClass(int SQLType) {
                // Each case pairs with a branch in getSQLType, so change both methods together. An
                // unlisted code returns null.
                switch (SQLType) {
                case (-7): {
                        return Boolean.class;
                }

                case (2): {
                        return Byte.class;
                }

                case (4): {
                        return Integer.class;
                }

                case (-5): {
                        return Long.class;
                }

                case (7): {
                        return Float.class;
                }

                case (3): {
                        return BigDecimal.class;
                }

                case (8): {
                        return Double.class;
                }

                case (Types.VARCHAR): {
                        return Character.class;
                }

                case (Types.TIMESTAMP): {
                        return java.util.Date.class;
                }

                case (Types.DATE): {
                        return Date.class;
                }

                case (Types.TIME): {
                        return Time.class;
                }

                case (Types.BLOB): {
                        return Object.class;
                }

                }
                return null;
        }

        /**
         * getSQLType
         * 
         * @param: targetClass
         *                the java class
         * @return: SQLTypes
         */
        public int getSQLType(Class targetClass) {
                // A class with no branch below returns Types.NULL. A null targetClass throws
                // NullPointerException.
                if (targetClass.equals(Boolean.class)) {
                        return Types.BIT;
                }

                if (targetClass.equals(Byte.class)) {
                        return Types.NUMERIC;
                }

                if (targetClass.equals(Integer.class)) {
                        return Types.INTEGER;
                }

                if (targetClass.equals(Long.class)) {
                        return Types.BIGINT;
                }

                if (targetClass.equals(Float.class)) {
                        return Types.REAL;
                }

                if (targetClass.equals(BigDecimal.class)) {
                        return Types.DECIMAL;
                }

                if (targetClass.equals(Double.class)) {
                        return Types.DOUBLE;
                }

                if (targetClass.equals(Character.class)) {
                        return Types.VARCHAR;
                }

                if (targetClass.equals(java.util.Date.class)) {
                        return Types.TIMESTAMP;
                }

                if (targetClass.equals(Date.class)) {
                        return Types.DATE;
                }

                if (targetClass.equals(Time.class)) {
                        return Types.TIME;
                }

                if (targetClass.equals(Object.class)) {
                        return Types.BLOB;
                }

                return Types.NULL;
        }

        /**
         * canCreateFromSelect
         * 
         * @return: boolean
         */
        public boolean canCreateFromSelect() {
                return (true);
        }

        /**
         * doBatchManipulation
         * 
         * @return: boolean
         */
        public boolean doBatchManipulation() {
                return (false);
        }

        public int getMaxFieldSize() {
                return 0;
        }

        public int getMaxRowByte() {

                return 1100;

        }

        public void setRootDbDir(String rootDbDir) {
                // not needed
        }
}
