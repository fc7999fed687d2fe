/*
 * Holds one workflow variable's value and answers its name, type, length, and read-only, required
 * and show-to-user flags. These come from a DKWorkNodeContainerDefICM definition when one is set,
 * otherwise from local fields filled through the setters. The value is always kept locally, and
 * the prompt is read only from the definition.
 */
package com.ibm.ecm.beans.cm;

import com.ibm.mm.sdk.common.DKWorkNodeContainerDefICM;

/*
 * Purpose: encapsulates routing and state variables
 */
public class CMWorkflowVariable
{
	/** workflow variable definitions obtained from CM */ 
	private DKWorkNodeContainerDefICM 		_def = null;
	/**
	 * Kept locally even when a definition is present; the two-argument constructor sets it to the
	 * given default.
	 */
	private transient String				_value = "";
	
	/* 
	 * Use an internal name, type, and name string if no variable definition object
	 */
	private transient String				_name = "";
	/**
	 * Read by the getters only while _def is null; the public setters still write here when a
	 * definition exists, but the getters ignore them.
	 */
	private transient boolean				_readonly = false;
	private transient boolean 				_required = false;
	private transient boolean 				_showtouser = false;
	private transient int 					_type;
	private transient int 					_length;
	
	public CMWorkflowVariable( DKWorkNodeContainerDefICM def, String defaultValue)
	{
		setVariableDef( def );
		setValue( defaultValue );
	}

	public CMWorkflowVariable()
	{
	}

	public String getName()
	{
		if( _def != null )
			return _def.getVariableName();
		else
			return _name;
	}

	/**
	 * There is no local fallback; the prompt comes from the definition alone.
	 */
	public String getPrompt()
	{
		return _def.getVariablePrompt();
	}

	public String getValue()
	{
		return _value;
	}

	void setValue( String value )
	{
		_value = value;
	}

	void setName( String value )
	{
		_name = value;
	}

	public boolean getReadOnly()
	{
		if( _def != null )
			return _def.getReadOnly();
		else
			return _readonly;
	}

    public void setReadOnly(boolean value)
    {
        _readonly = value;
    }
        
	public void setType(int value) 
	{
		_type = value;
	}

	public void setRequired(boolean value)
	{
		_required = value;
	}

	public void setShowToUser(boolean value)
	{
		_showtouser = value;
	}

	public void setLength(int value)
	{
		_length = value;
	}
	
	public int getType() 
	{
		if( _def != null )	
			return _def.getVariableType();
		else
			return _type;
	}

	public boolean isRequired()
	{
		if( _def != null )	
			return _def.getRequired();
		else
			return _required;
	}

	public int getLength()
	{
		if( _def != null )	
			return _def.getVariableLength();
		else
			return _length;
	}

	public boolean getShowToUser()
	{
		if( _def != null )	
			return _def.getShowToUser();
		else
			return _showtouser;
	}
	
	/**
	 * Once this is non-null, the definition overrides the local name, type, length and flag fields
	 * in every getter.
	 */
	void setVariableDef( DKWorkNodeContainerDefICM def )
	{
		_def = def;
	}
}
