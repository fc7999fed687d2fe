/*
 * Read-only view of one incoming property: its symbolic name, its value and that value's state,
 * its data type, its cardinality, and whether multi-valued elements must be unique.
 */
package com.ibm.casemgmt.intgimpl.externdata;

import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.ibm.casemgmt.api.constants.CaseMgmtPropertyState;

public interface InputProperty {
public abstract String getSymbolicName();

public abstract Object getValue();

public abstract CaseMgmtPropertyState getValueState();

public abstract TypeID getPropertyType();

public abstract Cardinality getCardinality();

public abstract boolean getRequiresUniqueElements();
}
