package com.selveria.c3d.core.sql.constraint;

import com.selveria.c3d.core.sql.CSQLObject;

/**
 * Nếu con người đưa ra những điều kiện được xác định trong CSQLConstraint, họ có nghĩa là hoạt động logic bên trong <b>||</b> / <b>AND (&&)</b> và những người khác.
 * Đối tượng con của CSQLConstraint sẽ được tạo ra để xác định các quy ước và giá trị thực tế của dữ liệu được so sánh.
 * <p>
 * Các lớp con:<br>
 * CSQLAndConstraint,CSQLOrConstraint,CSQLCompareConstraint,CSQLNotConstraint,
 * CSQLInConstraint,CSQLLikeConstraint,CSQLExistsConstraint,CSQLIsNullConstraint,
 * CSQLConstraintStatic
 * 
 * @see CSQLAndConstraint
 * @see CSQLOrConstraint
 * @see CSQLCompareConstraint
 * @see CSQLNotConstraint
 * @see CSQLIsNullConstraint
 * @see CSQLBetweenConstraint
 * @see CSQLInConstraint
 * @see CSQLInSubQueryConstraint
 * @see CSQLLikeConstraint
 * @see CSQLExistsConstraint
 * @see CSQLConstraintStatic
 */
public abstract class CSQLConstraint extends CSQLObject
{

	public CSQLConstraint() {
	}

	/**
	 * Được sử dụng tốt để tạo điều kiện có liên quan
	 * 
	 * @param constraint
	 * @return CSQLOrConstraint
	 */
	public CSQLConstraint or(CSQLConstraint constraint)
	{
		// A null argument returns this unchanged, so optional conditions can be chained without
		// checks. For example, a.or(null) is a itself, while a.or(b) builds a new OR with a on the
		// left.
		CSQLConstraint c;
		if (constraint == null)
			c = this;
		else
			c = new CSQLOrConstraint(this, constraint);
		return c;
	}

	/**
	 * Được sử dụng tốt để tạo hạn chế liên quan
	 * 
	 * @param constraint
	 * @return CSQLAndConstraint
	 */
	public CSQLConstraint and(CSQLConstraint constraint)
	{
		// This follows the same null rule as or(). For example, a.and(null) returns a, and
		// a.and(b) builds a new AND node that holds a as its left child.
		CSQLConstraint c;
		if (constraint == null)
			c = this;
		else
			c = new CSQLAndConstraint(this, constraint);
		return c;
	}

}
