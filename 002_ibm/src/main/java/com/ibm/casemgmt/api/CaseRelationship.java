package com.ibm.casemgmt.api;

import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.RelationshipType;

/** 
 * <p>A CaseRelationship indicates that one Case is related to another Case. The relationship is named and directed. A CaseRelationship can be 
 * created by using {@link Case.Builder#relateTo(Case, String, RelationshipType, String)} or {@link Case#relateFrom(Case, String, RelationshipType, String)}. 
 * It can be retrieved and deleted by using {@link Case#getRelationships() } and {@link Case#removeRelationship(CaseRelationship)}.
 * 
 * <p>
 * 
 * <dl>
 *   <dt><span style="font-size:14pt;font-weight:bold">Relationship between two Cases</span></dt>
 *   <dd>
 *     <p>
 * 
 *     <table style="padding: 3px; vertical-align: top">
 *       <tr style="background-color:#d8e4ea;">
 *         <td style="padding: 2px; font-weight:bold;">Term</td>
 *         <td style="padding: 2px; font-weight:bold;">Meaning</td>
 *       </tr>
 *       <tr>
 *         <td style="padding: 2px;">Head</td>
 *         <td style="padding: 2px;">The Case the relationship points to.</td>
 *       </tr>
 *       <tr>
 *         <td style="padding: 2px;">Tail</td>
 *         <td style="padding: 2px;">The Case the relationships points from.</td>
 *       </tr>
 *       <tr>
 *         <td style="padding: 2px;">Reciprocal Relationship</td>
 *         <td style="padding: 2px;">Two Cases can be related to each other, that is, the tail Case can be related to the head Case, and, vice versa. In this case, the two relationships are called 
 *         reciprocal.</td>
 *       </tr>
 *     </table>
 * </dd>
 * </dl>
 */

public final class CaseRelationship
{
	private final Case tail;
	private final Case head;
	private final String description;
	private final RelationshipType type;
	private final Id id;
	private final String category;
	
	CaseRelationship(Case input_tail, Case input_head, String desc, RelationshipType rel_type, Id id, String category)
	{
		this.tail = input_tail;
		this.head = input_head;
		this.description = desc;
		this.type = rel_type;
		this.id = id;
		this.category = category;
	}
	
	/** Gets the tail of this relationship.
	 * 
	 * @return the tail {@link Case} object. */
	public Case getTailCase()
	{
		return this.tail;
	}
	
	/** Gets the head of this relationship.
	 * 
	 * @return the head {@link Case} object. */
	public Case getHeadCase()
	{
		return this.head;
	}
	
	/** Obtains a brief description of this relationship.
	 * 
	 * @return A String represents the description of this relationship.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/** Obtains the {@link RelationshipType} of this relationship.
	 * 
	 * @return the RelationshipType.
	 */
	public RelationshipType getRelationshipType()
	{
		return this.type;
	}
	
	/**
	 * Obtains the unique id of this relationship.
	 * 
	 * @return The unique id of this relationship.
	 */
	public Id getRelationshipId()
	{
		return this.id;
	}
	
	/**
	 * Obtains the category name of this relationship.
	 * 
	 * @return category name; null if no category is assigned.
	 */
	public String getCategoryName()
	{
		return this.category;
	}
}
