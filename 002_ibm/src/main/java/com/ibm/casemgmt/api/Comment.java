package com.ibm.casemgmt.api;

import com.filenet.api.core.Annotation;
import com.filenet.api.core.CmTask;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.constants.CommentContext;

import java.util.Date;

/**
 * <p>A comment added to an item such as a document version series, a task or a work item.</p>
 */
public final class Comment
{
	private Id id;
	private String creator;
	private Date dateCreated;
	private String text;
	private CommentContext context;
	
	private String documentTitle = null;
	private Id itemId = null;
	private String workClassName = null;
	private String workStepName = null;
	private String workWorkflowNumber = null;
	private String workResponse = null;
	

	Comment(Annotation annotation)
	{
		this.id = annotation.get_Id();
		this.creator = annotation.get_Creator();
		this.dateCreated = annotation.get_DateCreated();
		Properties props = annotation.getProperties();
		this.text = props.getStringValue("CmAcmCommentText");
		this.context = CommentContext.fromIntValue(props.getInteger32Value("CmAcmAction"));
		
		String className = annotation.getClassName();
		if (className.equalsIgnoreCase("CmAcmVersionSeriesComment"))
		{
			this.itemId = ((VersionSeries)props.getObjectValue("CmAcmCommentedVersionSeries")).get_Id();
			this.documentTitle = props.getStringValue("DocumentTitle");
		}
		else if (className.equalsIgnoreCase("CmAcmTaskComment"))
		{
			this.itemId = ((CmTask)props.getObjectValue("CmAcmCommentedTask")).get_Id();
		}
		else if (className.equalsIgnoreCase("CmAcmWorkItemComment"))
		{
			this.itemId = ((CmTask)props.getObjectValue("CmAcmCommentedTask")).get_Id();
			this.workClassName = props.getStringValue("CmAcmWorkClassName");
			this.workStepName = props.getStringValue("CmAcmStepName");
			this.workWorkflowNumber = props.getStringValue("CmAcmWorkflowNumber");
			this.workResponse = props.getStringValue("CmAcmResponse");
		}
	}
	
	/** Gets the unique id of this comment.
	 * 
	 * @return The id of this comment. */
	public Id getId() { return this.id; }
	
	/** Gets the userid of the user who created this comment.
	 * 
	 * @return The corresponding userid. */
	public String getCreator() { return this.creator; }
	
	/** Gets the content of this comment.
	 * 
	 * @return The text message of the comment. */
	public String getText() { return this.text; }

	/** Gets the context in which this comment was created.
	 * 
	 * @return A valid {@link CommentContext}. */
	public CommentContext getContext() { return this.context; }

	/** Gets the time when this comment was created.
	 * 
	 * @return A copy of the date when the comment was created. */
	public Date getDateCreated() { return (Date)this.dateCreated.clone(); }

	/** Gets the title of the document to which this comment pertains. Set only for comments on a version series.
	 *  
	 * @return The document title, or null. */
	public String getDocumentTitle() { return this.documentTitle; }
	
	/** Gets the id of the item this comment pertains to: the commented version series for a version series comment,
	 * or the commented task for a task or work item comment; null otherwise.
	 * 
	 * @return The item id, or null. */
	public Id getItemId() { return this.itemId; }
	
	/** Gets the name of the work class associated with a work item comment.
	 * 
	 * @return The work class name. */
	public String getWorkClassName() { return this.workClassName; }
	
	/** Gets the step name associated with a work item comment.
	 * 
	 * @return The step name. */
	public String getWorkStepName() { return this.workStepName; }

	/** Gets the workflow number associated with a work item comment.
	 *  
	 * @return The workflow number. */
	public String getWorkWorkflowNumber() { return this.workWorkflowNumber; }
	
	/** Gets the response string for a work item comment.
	 * 
	 * @return The response, indication completion string. */
	public String getWorkResponse() { return this.workResponse; }
}
