/*
 * Wraps one of three choice sources (a Content Engine choice list, a marking set or an external
 * choice list) behind one read-only view. Each source's items are converted to CaseMgmtChoice
 * objects when the wrapper is built. The factory methods pick the source, and each private
 * constructor sets that one source field and leaves the other two null. Every getter tests
 * ceChoiceList, then markSet, and otherwise falls through to externChoiceList. A static block
 * registers an extractor with BridgeRegistry under the class name, and its class bridge lets
 * callers outside this package reach the package-private factories.
 */
package com.ibm.casemgmt.api.properties;

import com.filenet.api.admin.Choice;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.constants.TypeID;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.security.Marking;
import com.filenet.api.security.MarkingSet;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeExtractor;
import com.ibm.casemgmt.intgimpl.apibridge.BridgeRegistry;
import com.ibm.casemgmt.intgimpl.apibridge.ClassBridge;
import com.ibm.casemgmt.intgimpl.apibridge.InstanceBridge;
import com.ibm.casemgmt.intgimpl.apibridge.properties.CaseMgmtChoiceListClassBridge;
import com.ibm.casemgmt.intgimpl.externdata.ExternalChoice;
import com.ibm.casemgmt.intgimpl.externdata.ExternalChoiceList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a choice list, which can be referenced as a property
 * definition or referenced by another choice item in the choice list.
 * 
 * 
 */
public final class CaseMgmtChoiceList
{
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	// Factory for instantiating ChoiceList objects
	private static final CaseMgmtChoiceListClassBridge classBridgeImpl = new ClassBridgeImpl();

	private static final BridgeExtractor extractorImpl = new ExtractorImpl();
	
	/**
	 * Exactly one of the three source fields is non-null, set by whichever constructor built the
	 * object.
	 */
	private final ChoiceList ceChoiceList;
	
	private final ExternalChoiceList externChoiceList;
	
	private final MarkingSet markSet;
	
	/**
	 * Converted items in source order. The list is never null because every factory creates it,
	 * but it may be empty.
	 */
	private final List<CaseMgmtChoice> choices;
	
	/**
	 * Runs once at class initialization, so the extractor is added to BridgeRegistry only after
	 * this class has been initialized.
	 */
	static
	{
		BridgeRegistry.addExtractor(CaseMgmtChoiceList.class.getName(), extractorImpl);
	}
	
	/**
	 * Returns null when the property has neither a choice list nor a readable marking set. A
	 * choice list takes precedence, so a string property that has both yields the CE choice list.
	 */
	static CaseMgmtChoiceList createOptionalChoiceListFromCE(PropertyDescription propDesc)
	{
		CaseMgmtChoiceList acmChoiceList = null;
		MarkingSet markSet = null;
		
		// Only string properties are probed for a marking set; for other data types markSet stays
		// null.
		if (propDesc.get_DataType() == TypeID.STRING)
		{
			try
			{
				markSet = (MarkingSet)propDesc.getProperties().getObjectValue("MarkingSet");			
			}
			catch (EngineRuntimeException e)
			{
				// A failure reading the MarkingSet property is logged at trace level and treated
				// as no marking set, so the method still returns the choice list or null.
				logger.trace("Exception received retrieving marking set from property description", e);
			}
			
		}

		if (propDesc.get_ChoiceList() != null)
		{
			acmChoiceList = createChoiceListFromCE(propDesc.get_ChoiceList()); 
		}
		else if (markSet != null)
		{
			acmChoiceList = createChoiceListFromMarkingSet(markSet);
		}

		return acmChoiceList;
	}
	
	private static CaseMgmtChoiceList createChoiceListFromCE(ChoiceList ceChoiceList)
	{
		List<CaseMgmtChoice> choices = new ArrayList<CaseMgmtChoice>();
		
		Iterator<?> ceChoicesIt = ceChoiceList.get_ChoiceValues().iterator();
		while (ceChoicesIt.hasNext())
		{
			Choice ceChoice = (Choice)ceChoicesIt.next();
			// Mid-node choices are expanded recursively inside createChoiceFromCE, so this loop
			// walks only the top level.
			CaseMgmtChoice acmChoice = CaseMgmtChoice.createChoiceFromCE(ceChoice);
			choices.add(acmChoice);
		}
		
		return new CaseMgmtChoiceList(ceChoiceList, choices);		
	}
	
	private static CaseMgmtChoiceList createChoiceListFromMarkingSet(MarkingSet markSet)
	{
		List<CaseMgmtChoice> choices = new ArrayList<CaseMgmtChoice>();
		
		final Iterator<?> markingsIt = markSet.get_Markings().iterator();
		while (markingsIt.hasNext())
		{
			// Each marking becomes a flat choice with no children, which matches hasHierarchy
			// returning false for marking sets.
			final Marking mark = (Marking)markingsIt.next();
			final CaseMgmtChoice acmChoice = CaseMgmtChoice.createChoiceFromMarking(mark);
			choices.add(acmChoice);			
		}
			
		return new CaseMgmtChoiceList(markSet, choices);			
	}
	
	static CaseMgmtChoiceList createChoiceListFromExtern(ExternalChoiceList externChoiceList)
	{
		List<CaseMgmtChoice> choices = new ArrayList<CaseMgmtChoice>();
		
		Iterator<ExternalChoice> externChoicesIt = externChoiceList.getChoices().iterator();
		while (externChoicesIt.hasNext())
		{
			ExternalChoice externChoice = externChoicesIt.next();
			CaseMgmtChoice acmChoice = CaseMgmtChoice.createChoiceFromExternal(externChoice);
			choices.add(acmChoice);
		}
		
		return new CaseMgmtChoiceList(externChoiceList, choices);		
	}
	
	boolean isExternalChoiceList()
	{
		return (externChoiceList != null);
	}
	
	private CaseMgmtChoiceList(ChoiceList ceChoiceList, List<CaseMgmtChoice> choices)
	{
		this.ceChoiceList = ceChoiceList;
		this.markSet = null;
		this.externChoiceList = null;
		this.choices = choices;
	}
	
	private CaseMgmtChoiceList(MarkingSet markSet, List<CaseMgmtChoice> choices)
	{
		this.ceChoiceList = null;
		this.markSet = markSet;
		this.externChoiceList = null;
		this.choices = choices;
	}
	
	private CaseMgmtChoiceList(ExternalChoiceList externChoiceList, List<CaseMgmtChoice> choices)
	{
		this.ceChoiceList = null;
		this.markSet = null;
		this.externChoiceList = externChoiceList;
		this.choices = choices;
	}
	
	public String getDisplayName()
	{	
		if (ceChoiceList != null)
		{
			return ceChoiceList.get_DisplayName();
		}
		else if (markSet != null)
		{
			return markSet.get_DisplayName();
		}
		else
		{
			return externChoiceList.getDisplayName();
		}
	}

	public TypeID getDataType()
	{
		if (ceChoiceList != null)
		{
			return ceChoiceList.get_DataType();
		}
		else if (markSet != null)
		{
			// Marking values are strings, which matches the STRING choice type that CaseMgmtChoice
			// reports for markings.
			return TypeID.STRING;
		}
		else
		{
			return externChoiceList.getDataType();
		}
	}

	public boolean hasHierarchy()
	{
		if (ceChoiceList != null)
		{
			return ceChoiceList.get_HasHierarchy();
		}
		else if (markSet != null)
		{
			return false;
		}
		else
		{
			return externChoiceList.hasHierarchy();
		}
	}
	
	public List<CaseMgmtChoice> getChoices()
	{
		// Callers cannot modify the returned view, but it is backed by the internal list rather
		// than being a copy.
		return Collections.unmodifiableList(choices);
	}
	
	private static class ExtractorImpl implements BridgeExtractor
	{
		@Override
		public ClassBridge getClassBridge()
		{
			return classBridgeImpl;
		}

		@Override
		public InstanceBridge getInstanceBridge(
				Object instance)
		{
			// No per-instance bridge is provided, so callers receive null.
			return null;
		}
	}

	private static class ClassBridgeImpl implements CaseMgmtChoiceListClassBridge
	{

		@Override
		public CaseMgmtChoiceList createOptionalChoiceListFromCE(PropertyDescription propDesc)
		{
			// Delegates to the package-private factory so that code outside this package can build
			// choice lists from a property description.
			return CaseMgmtChoiceList.createOptionalChoiceListFromCE(propDesc); 
		}

		@Override
		public CaseMgmtChoiceList createChoiceListFromExtern(ExternalChoiceList externChoiceList)
		{
			return CaseMgmtChoiceList.createChoiceListFromExtern(externChoiceList);
		}		

	};
}
