/*
 * Bundles a list of integer ranges, a column ordering and an optional grid of parameter rows into
 * one request. The column-name and column-order accessors keep no state of their own: they read
 * and write through the wrapped CUpdateContainerOrder, so an order must be set before they are
 * used.
 */
package selveria.c3d.core.database;

import java.util.ArrayList;

public class CDeleteRangeRequest {

	private ArrayList<Integer> ranges;
	private CUpdateContainerOrder order;
	private Object[][] parameterValues;

	public CDeleteRangeRequest(ArrayList<Integer> pRanges,
			CUpdateContainerOrder pOrder, Object[][] pParameterValues) {
		ranges = pRanges;
		order = pOrder;
		parameterValues = pParameterValues;
	}

	/**
	 * Leaves parameterValues null, so getParameterValues returns null for requests built this way.
	 */
	public CDeleteRangeRequest(ArrayList<Integer> pRanges,
			CUpdateContainerOrder pOrder) {
		ranges = pRanges;
		order = pOrder;
	}

	public ArrayList<Integer> getRanges() {
		return ranges;
	}

	public void setRanges(ArrayList<Integer> ranges) {
		this.ranges = ranges;
	}

	public ArrayList<String> getColumnsNames() {
		return order.getColumnsNames();
	}

	/**
	 * Replaces the list inside the shared order object, so every holder of that same order sees
	 * the new names.
	 */
	public void setColumnsNames(ArrayList<String> columnsNames) {
		order.setColumnsNames(columnsNames);
	}

	public ArrayList<Boolean> getColumnsOrder() {
		return order.getColumnsOrder();
	}

	public void setColumnsOrder(ArrayList<Boolean> colummsOrder) {
		order.setColumnsOrder(colummsOrder);
	}

	public CUpdateContainerOrder getOrder() {
		return order;
	}

	public void setOrder(CUpdateContainerOrder order) {
		this.order = order;
	}

	public Object[][] getParameterValues() {
		return parameterValues;
	}

	public void setParameterValues(Object[][] parameterValues) {
		this.parameterValues = parameterValues;
	}

}
