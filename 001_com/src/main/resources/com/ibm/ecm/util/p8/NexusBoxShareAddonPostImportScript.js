// Post-import script of an add-on (P8NexusAddOn) whose classes need no objects made after the import.
importClass(java.lang.System);

function PostImportScriptMethod(objectStore) {
	System.out.println("Add-on imported into " + objectStore.get_DisplayName());
}
