// Post-import script of the redaction add-on (P8NexusAddOn): makes the object that the redaction
// policies take their security from, with the id the web app fetches it by.
importPackage(Packages.com.filenet.api.core);
importPackage(Packages.com.filenet.api.constants);
importPackage(Packages.com.filenet.api.util);

function PostImportScriptMethod(objectStore) {
	var parent = Factory.CustomObject.createInstance(objectStore, "ClbRedactionSecurityParent", new Id("{8cc33d54-af3a-40c1-9027-94c16cf0ca85}"));
	parent.save(RefreshMode.REFRESH);
}
