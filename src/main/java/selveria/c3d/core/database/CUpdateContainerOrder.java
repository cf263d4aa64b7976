/*
 * Describes an ordering as two parallel lists, column names and one flag per column, with
 * value-based equality so that two instances built from equal lists compare and hash alike. Both
 * lists must be non-null before equals or hashCode is called, since both dereference them.
 */
package selveria.c3d.core.database;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CUpdateContainerOrder {

	private ArrayList<String> columnsNames;
	private ArrayList<Boolean> columnsOrder;

	public CUpdateContainerOrder(ArrayList<String> pColumsNames, ArrayList<Boolean> pColummsOrder){
		columnsNames = pColumsNames;
		columnsOrder = pColummsOrder;
	}
	public ArrayList<String> getColumnsNames() {
		return columnsNames;
	}

	public void setColumnsNames(ArrayList<String> columnsNames) {
		this.columnsNames = columnsNames;
	}

	public ArrayList<Boolean> getColumnsOrder() {
		return columnsOrder;
	}

	public void setColumnsOrder(ArrayList<Boolean> columnsOrder) {
		this.columnsOrder = columnsOrder;
	}
	
	@Override
	 public int hashCode() {
	        // Hashes the string forms of the lists, so equal contents give equal hashes; names
	        // ["a","b"] with flags [true,false] hash the texts "[a, b]" and "[true, false]".
	        return new HashCodeBuilder(17, 31).
	            append(Arrays.toString(columnsNames.toArray())).
	            append(Arrays.toString(columnsOrder.toArray())).
	            toHashCode();
	    }

	@Override
	public boolean equals(Object obj) {
	       if (obj == null) { return false; }
	        if (obj == this) { return true; }
	        if (!(obj instanceof CUpdateContainerOrder)){ return false; }
	        CUpdateContainerOrder rhs = (CUpdateContainerOrder) obj;
	        // Compares element by element in list order, so the same columns listed in another
	        // order are unequal.
	        return new EqualsBuilder().append(columnsNames.toArray(), rhs.columnsNames.toArray()).append(columnsOrder.toArray(), rhs.columnsOrder.toArray()).isEquals();
		
	}
	
}
