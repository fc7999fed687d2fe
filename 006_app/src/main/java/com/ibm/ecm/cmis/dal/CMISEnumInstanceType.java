package com.ibm.ecm.cmis.dal;

/**
 * What a CMISRepositoryObject stands for: a repository, a type definition, an object (document,
 * folder or relationship) or the access control list of an object.
 */
public enum CMISEnumInstanceType
{
	REPOSITORY,
	TYPE,
	OBJECT,
	ACL
}
