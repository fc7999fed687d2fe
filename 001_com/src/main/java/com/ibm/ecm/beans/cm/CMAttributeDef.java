/*
 * Wraps a DKAttrDefICM attribute definition and the CMConnection it belongs to, forwarding name
 * and type lookups to the wrapped definition.
 */
package com.ibm.ecm.beans.cm;

import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;

public class CMAttributeDef {

	private CMConnection _connection;
	private DKAttrDefICM _dkAttrDef;
	private DKComponentTypeDefICM _dkComponentTypeDef;
	private short _sequence;

	public CMAttributeDef (
		final CMConnection connection,
		final DKAttrDefICM dkAttrDef) {

		_connection = connection;
		_dkAttrDef = dkAttrDef;
	}

	public DKAttrDefICM getDkAttrDef () {
		return _dkAttrDef;
	}

	public String getName () {
		return _dkAttrDef.getName ();
	}

	public short getType () {
		return _dkAttrDef.getType ();
	}

	/**
	 * Package-private, so only classes in this package assign the sequence; until they do,
	 * getSequence returns 0.
	 */
	void setSequence (short seq) {
		_sequence = seq;
	}

	short getSequence () {
		return _sequence;
	}

	private boolean _referenceAttr;

	/**
	 * Set only from within this package; isReferenceAttr reports false until then.
	 */
	void setReferenceAttr (boolean referenceAttr) {

		_referenceAttr = referenceAttr;
	}

	public boolean isReferenceAttr () {

		return _referenceAttr;
	}
}
