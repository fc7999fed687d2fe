// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.collection;

public interface ActiveMarkingList extends DependentObjectList {
}
