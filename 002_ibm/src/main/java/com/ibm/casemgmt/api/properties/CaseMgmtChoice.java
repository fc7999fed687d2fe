package com.ibm.casemgmt.api.properties;

import com.filenet.api.admin.Choice;
import com.filenet.api.collection.ChoiceList;
import com.filenet.api.constants.ChoiceType;
import com.filenet.api.security.Marking;
import com.ibm.casemgmt.intgimpl.externdata.ExternalChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a choice item from a choice list. When a choice list
 * represents a hierarchy of choices, then this object also represents any
 * intermediate nodes in the hierarchy as well as the leaf choice items.
 * 
 */
public final class CaseMgmtChoice
{
	private final Choice ceChoice;
	private final Marking marking;
	private final ExternalChoice externChoice;
	private final List<CaseMgmtChoice> groupOfChoices;
	
	static CaseMgmtChoice createChoiceFromCE(Choice ceChoice)
	{
		List<CaseMgmtChoice> groupOfChoices = null;
		
		ChoiceType ct = ceChoice.get_ChoiceType();
		if ((ct == ChoiceType.MIDNODE_INTEGER) || (ct == ChoiceType.MIDNODE_STRING))
		{
			groupOfChoices = new ArrayList<CaseMgmtChoice>();
			
			ChoiceList cl = ceChoice.get_ChoiceValues();
			Iterator<?> ceChoiceIt = cl.iterator();
			while (ceChoiceIt.hasNext())
			{
				Choice ceChoiceItem = (Choice)ceChoiceIt.next();
				CaseMgmtChoice itemAcmChoice = createChoiceFromCE(ceChoiceItem);
				groupOfChoices.add(itemAcmChoice);
			}
		}
		
		return new CaseMgmtChoice(ceChoice, groupOfChoices);
	}
	
	static CaseMgmtChoice createChoiceFromMarking(Marking mark)
	{		
		return new CaseMgmtChoice(mark);
	}
	
	static CaseMgmtChoice createChoiceFromExternal(ExternalChoice externChoice)
	{
		List<CaseMgmtChoice> groupOfChoices = null;
		
		ChoiceType ct = externChoice.getChoiceType();
		if ((ct == ChoiceType.MIDNODE_INTEGER) || (ct == ChoiceType.MIDNODE_STRING))
		{
			groupOfChoices = new ArrayList<CaseMgmtChoice>();
			
			List<ExternalChoice> externChoices = externChoice.getGroupOfChoices();
			Iterator<ExternalChoice> externChoicesIt = externChoices.iterator();
			while (externChoicesIt.hasNext())
			{
				ExternalChoice itemExternChoice = externChoicesIt.next();
				CaseMgmtChoice itemAcmChoice = createChoiceFromExternal(itemExternChoice);
				groupOfChoices.add(itemAcmChoice);
			}				
		}
		
		return new CaseMgmtChoice(externChoice, groupOfChoices);
	}
	
	private CaseMgmtChoice(Choice ceChoice, List<CaseMgmtChoice> groupOfChoices)
	{
		this.ceChoice = ceChoice;
		this.marking = null;
		this.externChoice = null;
		this.groupOfChoices = groupOfChoices;
	}
	
	private CaseMgmtChoice(Marking mark)
	{
		this.ceChoice = null;
		this.marking = mark;
		this.externChoice = null;
		this.groupOfChoices = null;
	}
	
	private CaseMgmtChoice(ExternalChoice externChoice, List<CaseMgmtChoice> groupOfChoices)
	{
		this.ceChoice = null;
		this.marking = null;
		this.externChoice = externChoice;
		this.groupOfChoices = groupOfChoices;
	}
	
	public String getDisplayName()
	{
		if (ceChoice != null)
		{
			return ceChoice.get_DisplayName();
		}
		else if (marking != null)
		{
			return marking.get_MarkingValue();
		}
		else
		{
			return externChoice.getDisplayName();
		}
	}

	public ChoiceType getChoiceType()
	{
		if (ceChoice != null)
		{
			return ceChoice.get_ChoiceType();
		}
		else if (marking != null)
		{
			return ChoiceType.STRING;
		}
		else
		{
			return externChoice.getChoiceType();
		}
	}

	public String getStringChoice()
	{
		if (ceChoice != null)
		{
			return ceChoice.get_ChoiceStringValue();
		}
		else if (marking != null)
		{
			return marking.get_MarkingValue();
		}
		else
		{
			return externChoice.getStringChoice();
		}
	}
	
	public Integer getIntegerChoice()
	{
		if (ceChoice != null)
		{
			return ceChoice.get_ChoiceIntegerValue();
		}
		else if (marking != null)
		{
			return null;
		}
		else
		{
			return externChoice.getIntegerChoice();
		}
	}

	/**
	 * Retrieves a read-only list of choices referenced by this choice. This
	 * is mostly useful when this choice is a group of string or integer
	 * choices or a group of group of choices. If this choice represents a
	 * leaf value, this method returns null.
	 * 
	 * @return a collection of choice objects referenced by this choice
	 */
	public List<CaseMgmtChoice> getChoices()
	{
		List<CaseMgmtChoice> rtnChoices = null;
		
		if (groupOfChoices != null)
		{
			rtnChoices = Collections.unmodifiableList(groupOfChoices);

		}
		return rtnChoices;
	}

}
