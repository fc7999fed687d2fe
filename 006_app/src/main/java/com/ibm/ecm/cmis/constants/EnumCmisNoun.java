package com.ibm.ecm.cmis.constants;

/**
 * The CMIS resource a collection serves. The URL builder tells the service document (SERVICE)
 * apart from the resources of a repository; the data sources tell folder listings (FOLDERCHILDREN)
 * apart from single objects.
 */
public enum EnumCmisNoun
{
	SERVICE,
	ACL,
	ALLOWABLEACTIONS,
	ALLVERSIONS,
	CHANGES,
	CHECKEDOUTCOLLECTION,
	CONTENTSTREAM,
	DOCUMENT,
	FOLDER,
	FOLDERCHILDREN,
	FOLDERPARENTS,
	PARENTSCOLLECTION,
	QUERYCOLLECTION,
	RELATIONSHIPS,
	STOREDSEARCH,
	TYPE,
	TYPESCOLLECTION,
	UNFILEDCOLLECTION
}
