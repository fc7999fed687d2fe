package com.ibm.casemgmt.api.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Defines the behavioral categorization of the cause of an exception.
 * <br><br>
 * Most categories will have a one-to-many relationship with the
 * exceptions they represent.  This one-to-many relationship also
 * includes other nested categories.
 */
public enum ErrorCategory
{
	/**
	 * Describes a general error, indicating that the cause was not sufficiently categorized.
	 * This category may be found when no more specific category applies.
	 */
	GENERAL_ERROR,

	/**
	 * Implies that a LaunchChain cannot be started or another operation fails
	 * because the object is not in the proper state.
	 */
	INCORRECT_STATE( GENERAL_ERROR ),
	
	/**
	 * Implies that a LaunchChain cannot be started because a LaunchChain is already running.
	 */
	DUPLICATE_LAUNCH( GENERAL_ERROR ),
	
	/**
	 * An argument passed in to a method is invalid due to data or format.
	 */
	ILLEGAL_ARGUMENT( GENERAL_ERROR ),
	
	/**
	 * An requested operation cannot be performed because it makes an unsupported or inappropriate action.
	 */
	BAD_REQUEST( GENERAL_ERROR ),
	
	/**
	 * A requested object could not be found. Generally a Nested Category.
	 */
	NOT_FOUND( GENERAL_ERROR ),
	
	/**
	 * Describes the cause of an error due to action by the user which the system does not allow.
	 */
	FORBIDDEN( GENERAL_ERROR ),

	/**
	 * Describes the cause of an error due to an operation that has not met its preconditions.
	 */
	PRECONDITION_FAILED( GENERAL_ERROR ),

	/**
	 * Describes the cause of an error due to an operation that has not yet been implemented.
	 */
	NOT_IMPLEMENTED( GENERAL_ERROR ),

	/**
	 * The requested case was not found
	 */
	CASE_NOT_FOUND( NOT_FOUND ),

	/**
	 * The requested object store was not found
	 */
	OBJECT_STORE_NOT_FOUND( NOT_FOUND ),

	/**
	 * The requested type of case was not found.
	 */
	CASE_TYPE_NOT_FOUND( NOT_FOUND ),

	/**
	 * The requested solution path was not found
	 */
	SOLUTION_FOLDER_NOT_FOUND( NOT_FOUND ),

	/**
	 * The repropagation status for the given repropagation identifier could not be found
	 */
	REINIT_STATUS_NOT_FOUND( NOT_FOUND ),

	/**
	 * No page definition was found for the given physical page id.
	 */
	PAGE_PHYSICAL_ID_NOT_FOUND( NOT_FOUND ),

	/**
	 * Specified task not found.
	 */
	TASK_NOT_FOUND( NOT_FOUND ),

	/**
	 * Specified TaskType not found.
	 */
	TASK_TYPE_NOT_FOUND( NOT_FOUND );


	/**
	 * Holds immediate parents only, as an unmodifiable list. GENERAL_ERROR passes none, so its
	 * list is empty.
	 */
	private final List<ErrorCategory> includedCategories;


	/**
	 * Java rejects a forward reference to a later constant, so parents are declared above their
	 * children and the hierarchy cannot form a cycle. The recursive searches below rely on that to
	 * terminate.
	 */
	private ErrorCategory( ErrorCategory ... includedCategories )
	{
		this.includedCategories = Collections.unmodifiableList( Arrays.asList( includedCategories ) );
	}

	/**
	 * Retrieve the list of immediately included categories of this Category.
	 *
	 * @return A list of ErrorCategories. May not be null, but can be empty.
	 */
	public List<ErrorCategory> getIncludedCategories()
	{
		return this.includedCategories;
	}


	/**
	 * Returns true if this Category is the given Category or includes it
	 * either directly or indirectly.
	 *
	 * @param otherCat The Category to check.
	 * @return True if otherCat is this Category or can be found among its included categories. False otherwise.
	 */
	public boolean hasCategory( ErrorCategory otherCat )
	{
		if( this == otherCat )
		{
			return true;
		}
		// Walks up through the parents: CASE_NOT_FOUND includes NOT_FOUND and GENERAL_ERROR, but
		// GENERAL_ERROR does not include NOT_FOUND. A null argument returns false.
		for( ErrorCategory includedCat : this.includedCategories )
		{
			if( includedCat.hasCategory( otherCat ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first of the given categories which this Category is or includes.
	 * This allows for searching of a range of categories rather than a single category.
	 *
	 * @param potentialCats A list of possible categories to check. Null entries will be ignored.
	 * @return The first matching Category found, or null if none matches.
	 */
	public ErrorCategory findFirstCategory( ErrorCategory ... potentialCats )
	{
	   // Every candidate is tested against this category before any parent is visited, so the
	   // nearest match beats argument order. For example,
	   // CASE_NOT_FOUND.findFirstCategory(GENERAL_ERROR, NOT_FOUND) returns NOT_FOUND. Null
	   // entries never equal this and are skipped, and no candidates returns null.
	   for( ErrorCategory potentialCat : potentialCats )
	   {
	      if( this == potentialCat )
	      {
	         return potentialCat;
	      }
	   }

		// Parents are searched in list order, and the first non-null result wins.
		for( ErrorCategory includedCat : this.includedCategories )
		{
		   ErrorCategory foundCat = includedCat.findFirstCategory( potentialCats );
		   if( null != foundCat )
		   {
		      return foundCat;
		   }
		}
		return null;
	}

}
