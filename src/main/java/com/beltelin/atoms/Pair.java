/*
 * A public, mutable name/value holder; both fields start null.
 */
package com.beltelin.atoms;

public class Pair { 
	public String name = null;
	public Object value= null;

	public Pair(String name, Object value) {
		super();
		this.name  = name;
		this.value = value;
	}
}
