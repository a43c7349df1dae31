package com.welvelia.model;

/**
 * Has no state or behaviour.
 */
public class Placeholder
{
	public Placeholder()
	{
	}
	
}
