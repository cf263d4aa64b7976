package com.selveria.c3d.core.snippet;

import java.util.ArrayList;

/**
 *  This class defines a Snippet Property.
 */
public class CSnippetProperty
{
	private String name;
	/**
	 * Raw list; it may hold any objects, including null.
	 */
	private ArrayList value;

	/**
	 * Creates a SnippetProperty.
	 */
	public CSnippetProperty() {}

	/**
	 * Creates a SnippetProperty with name and value.
	 */
	public CSnippetProperty(String name, ArrayList value)
	{
		this.name = name;
		// The list is stored, not copied, so the caller's later changes show through getValue.
		this.value = value;
	}

	/**
	 * Creates a SnippetProperty with name and value.
	 */
	public CSnippetProperty(String name, Object value)
	{
		// Always wraps the value in a new one-element list, even when it is null. An ArrayList
		// passed through an Object-typed variable lands here and ends up nested.
		this.name = name;
		this.value = new ArrayList();
		this.value.add(value);
	}

	/**
	 * Sets the Snippet Property Name.
	 *
	 * @param       name The SnippetProperty name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the Snippet Property Name.
	 *
	 * @return      The Snippet Property Name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the Snippet Property Value.
	 *
	 * @param       value The SnippetProperty value.
	 */
	public void setValue(ArrayList value)
	{
		this.value = value;
	}

	/**
	 * Returns the Snippet Property Value.
	 *
	 * @return      The Snippet Property Value.
	 */
	public ArrayList getValue()
	{
		return value;
	}

        /**
         * Returns the Snippet Single Property Value.
         *
         * @return      The Snippet Single Property Value.
         */
        public Object getSingleValue()
        {
            // A null list, an empty list and a null first element all return null.
            if (value != null && value.size() > 0) {
                return value.get(0);
            }
            return null;
        }

        /**
         * Sets the Snippet Property Value.
         *
         * @param       value The SnippetProperty value.
         */
        public void setSingleValue(Object value)
        {
            // Replaces the list instead of clearing it, so lists returned earlier by getValue keep
            // their old contents.
            this.value = new ArrayList();
            this.value.add(value);
        }
}
