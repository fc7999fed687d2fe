/*
 * Carries one page of teamspace results, a more-pages flag, and the query and class name.
 */
package com.ibm.ecm.teamspace.cm8;

import com.ibm.ecm.teamspace.Teamspace;

import java.util.List;

public class CM8PagedTeamspaceOutput {
  
  public boolean hasMore;
  public String queryString;
  public String className;
  public List<Teamspace> teamspaces;

}
