package com.selveria.c3d.core.sql;

/**
 * A batch statement has sql statement and batch parameters.
 *
 */
public class CSQLBatchStatement extends CSQLStatement{

    private Object[][] params;
    
    /**
     * Applies per instance. setBatchSize accepts any int without checking it.
     */
    private final int DEFAULT_BATCH_SIZE = 1000;
    private int batchSize = DEFAULT_BATCH_SIZE;
    
    private  CSQLStatement statement;

    public CSQLBatchStatement(CSQLStatement statement) {
        this.statement = statement;

    }
        
    /**
     * Get the original statement.
     */
    public CSQLStatement getOriginalStatement() {
        return statement;
    }
    
    /**
     * Set batch parameters.
     * @param params       two-dimension array for parameter values
     */
    public void setParams(Object[][] params) {
        // Stored as given, so later changes by the caller show through.
        this.params = params;
    }

    /**
     * Get batch parameters.
     */
    public Object[][] getParams() {
        return params;
    }
    
    /**
     * Get batch size for more parameters.
     */
    public int getBatchSize() {
        return batchSize;
    }
    
    /**
     * Set the batch size for more parameters.
     * Normally, it has default value.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }    
}
