/*
 * Holds one Box connection's settings and moves them between memory and CmAcmBoxIntegrationData
 * custom objects in a Content Engine object store. retrieveBoxIntegrationDataList fetches every
 * such object, createFromCustomObject turns one of them into an instance, and
 * createBoxCustomObject writes an instance back as a new object filed under "/IBM Case Manager".
 * The two binary properties, credentials and x, are held in memory as uppercase hex text.
 * asciiKeyByteArray encodes the bytes when reading and deASCIIKeyString decodes them when writing,
 * so the two helpers must stay exact inverses. A connection named "IBM Case Manager" also becomes
 * the default integration object of the case Box collaboration folder class.
 */
package com.ibm.casemgmt.intgimpl.reinitos;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.ibm.casemgmt.api.box.BoxConnectionInfo;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BoxConnInfo {
    private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	private String connectionName;
	private String clientId;
	/**
	 * Read and written as plain text in CmAcmBoxClientSecret, with no conversion in either
	 * direction.
	 */
	private String clientSecretE;
	/**
	 * Hex text made by asciiKeyByteArray from the binary CmAcmBoxCredentials property, not the raw
	 * bytes; it must have even length to be written back.
	 */
	private String credentialsE;
	private String publicKeyIdE;
	private String enterpriseIdE;
	private String dateTime;
	/**
	 * Hex text of the binary CmAcmBoxX property, encoded and decoded the same way as credentialsE.
	 */
	private String x;
	/**
	 * Optional; createBoxCustomObject writes CmAcmBoxFolderId only when this is non-null.
	 */
	private String icmBoxRootFolderId;
	private String repoId;

	public String getConnectionName() {return connectionName;}
	public String getClientId() {return clientId;}
	public String getClientSecretE() {return clientSecretE;}
	public String getCredentialsE() {return credentialsE;}
	public String getPublicKeyIdE() {return publicKeyIdE;}
	public String getEnterpriseIdE() {return enterpriseIdE;}
	public String getDateTime() {return dateTime;}
	public String getX() {return x;}
	public String getIcmBoxRootFolderId() {return icmBoxRootFolderId;}
	public String getRepoId() {return repoId;}

	/**
	 * Stores every value exactly as given, with no checks or conversion, so callers must already
	 * pass hex text for credentialsE and x.
	 */
	public BoxConnInfo(String connectionName, String clientId, String clientSecretE, String credentialsE,
			String publicKeyIdE, String enterpriseIdE, String dateTime, String x, String icmBoxRootFolderId,
			String repoId) {
		this.connectionName = connectionName;
		this.clientId = clientId;
		this.clientSecretE = clientSecretE;
		this.credentialsE = credentialsE;
		this.publicKeyIdE = publicKeyIdE;
		this.enterpriseIdE = enterpriseIdE;
		this.dateTime = dateTime;
		this.x = x;
		this.icmBoxRootFolderId = icmBoxRootFolderId;
		this.repoId = repoId;
	}

	/**
	 * Writes each byte as two uppercase hex digits, high nibble first, so the result is twice as
	 * long as the input; for example byte 0x3C (60) gives "3C". An empty array gives an empty
	 * string, and a null array fails at key.length.
	 */
	public static String asciiKeyByteArray(byte[] key)
    {
        StringBuffer sb = new StringBuffer();
        int encvlen = key.length;
        for (int i=0; i<encvlen; i++)
        {
            // The 0xff mask turns a negative byte such as -1 into 255, so the shift yields 15
            // rather than a sign-extended value.
            int unsignedByte = key[i] & 0xff;
            int nibble = unsignedByte >> 4;
            // Nibbles 0-9 map to '0'-'9' and 10-15 map to 'A'-'F'; for example, nibble 12 gives 12
            // - 10 + 'A' = 'C'.
            char ch = (char)((nibble < 10) ? (nibble + '0' )
                                            : (nibble - 10 + 'A'));
            sb.append (ch);
            nibble = unsignedByte & 0x0f;
            ch = (char)((nibble < 10) ? (nibble + '0')
                                    : (nibble - 10 + 'A'));
            sb.append (ch);
        }
        return new String(sb);
    }
 
    /**
     * Reverses asciiKeyByteArray by reading the characters in pairs, high nibble first, and
     * producing length/2 bytes; "3C" gives (3<<4)|12 = 60. The length must be even, because with
     * an odd length the final charAt(i+1) is out of range and throws.
     */
    public static byte[] deASCIIKeyString(String keyString)
    {
        int keyStringlen = keyString.length();
        int keyBytesLength = keyStringlen/2;
        byte[] keyBytes = new byte [keyBytesLength];
        int      index = 0;
        for (int i=0; i<keyStringlen; i+=2)
        {
            int charValue = keyString.charAt(i);           
            int hi = charValue & 0xff;
            // A character up to '9' is treated as a digit, and any other is treated as 'A'-'F';
            // for example 'C' gives 67 + 10 - 65 = 12.
            hi = (byte)(((hi <= '9') ? (hi - '0') : (hi + 10 - 'A')) & 0xff);
            int lo = keyString.charAt(i+1) & 0xff;
            lo = (byte)(((lo <= '9') ? (lo - '0') : (lo + 10 - 'A')) & 0xff);
            keyBytes[index++] = (byte)(((hi<<4) | lo) & 0xff);
        }
         return keyBytes;
    }

    /**
     * Returns every CmAcmBoxIntegrationData object with the ten Box properties selected, in fetch
     * order. The list is new and is never null; when there are no matches it is empty.
     */
    public static List<CustomObject> retrieveBoxIntegrationDataList(ObjectStore cmtos) {

        final String methodName = "retrieveBoxIntegrationDataList";
        CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), "retrieveBoxIntegrationDataList");

        List<CustomObject> boxConnList = new ArrayList<>();
        SearchScope ss = new SearchScope(cmtos);
        SearchSQL sql = new SearchSQL();
        String columns = "CmAcmBoxConnectionName,CmAcmBoxClientId,CmAcmBoxClientSecret,CmAcmBoxCredentials,CmAcmBoxPublicKeyId,CmAcmBoxEnterpriseId,CmAcmBoxDateTime,CmAcmBoxX,CmAcmBoxFolderId,CmAcmBoxRepositoryId";
        sql.setSelectList(columns);
        // The false argument leaves subclasses of the integration data class out of the query.
        sql.setFromClauseInitialValue("CmAcmBoxIntegrationData", null, false);
        IndependentObjectSet ios = null;
        // Passing TRUE as the continuable flag lets the iterator below page through the whole
        // result instead of stopping after the first page.
        ios = ss.fetchObjects(sql, null, null, Boolean.TRUE);
        if (ios != null) {
            Iterator<CustomObject> it = ios.iterator();
            while (it.hasNext()) {
                CustomObject boxCustomObject = it.next();
                boxConnList.add(boxCustomObject);
            }
        }
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), "retrieveBoxIntegrationDataList");
        return boxConnList;
    }

    /**
     * Reads each property by its symbolic name, so the object must carry all of them, as those
     * from retrieveBoxIntegrationDataList do. The two binary values are hex-encoded, which makes
     * credentials and x twice their byte length in characters; a null binary value fails inside
     * asciiKeyByteArray.
     */
    public static BoxConnInfo createFromCustomObject(CustomObject boxCustomObject) {
        String connectionName = boxCustomObject.getProperties().getStringValue("CmAcmBoxConnectionName");
        String clientId       = boxCustomObject.getProperties().getStringValue("CmAcmBoxClientId");
        String clientSecret   = boxCustomObject.getProperties().getStringValue("CmAcmBoxClientSecret");
        byte[] credentialsE = boxCustomObject.getProperties().getBinaryValue("CmAcmBoxCredentials");
        String credentials  = BoxConnInfo.asciiKeyByteArray(credentialsE);
        String publicKeyId    = boxCustomObject.getProperties().getStringValue("CmAcmBoxPublicKeyId");
        String enterpriseId   = boxCustomObject.getProperties().getStringValue("CmAcmBoxEnterpriseId");
        String dateTime       = boxCustomObject.getProperties().getStringValue("CmAcmBoxDateTime");
        byte[] key        = boxCustomObject.getProperties().getBinaryValue("CmAcmBoxX");
        String x = BoxConnInfo.asciiKeyByteArray(key);
        String repoId = boxCustomObject.getProperties().getStringValue("CmAcmBoxRepositoryId");
        String icmBoxRootFolderId = boxCustomObject.getProperties().getStringValue("CmAcmBoxFolderId");
                
        // The folder id comes before the repository id here, which is the constructor's parameter
        // order.
        return new BoxConnInfo(connectionName, clientId, clientSecret, credentials, publicKeyId, enterpriseId, dateTime, x, icmBoxRootFolderId, repoId);
    }

    /**
     * Runs in order: fetch the class and folder, create and save the object, file it, and then
     * possibly link it to the collaboration folder class. Each save happens before the next step
     * uses the object.
     */
    public void createBoxCustomObject(ObjectStore cmtos)
        throws 
        InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
        IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException 
    {

    ClassDefinition classCO = null;
    ClassDefinition classDef = null;
    Folder folder = null;

    //----------------------------------------------------
    // Fetch the class definition and root folder for the object.
    //----------------------------------------------------
    final String methodName = "createCustomObject";
    CaseMgmtLogger.entering(logger, BoxConnectionInfo.class.getName(), "createCustomObject");
    // Both lookups run before any object is created; the folder is the fixed root "/IBM Case
    // Manager".
    classCO = Factory.ClassDefinition.fetchInstance(cmtos, "CmAcmBoxIntegrationData", null);
    folder = Factory.Folder.fetchInstance(cmtos, "/IBM Case Manager", null);

    //------------------------------------------
    // Create new instance of the integration data object.
    //------------------------------------------
    CustomObject custObj = Factory.CustomObject.createInstance(cmtos, classCO.get_Id().toString());

    // The new instance was created from the class definition's Id. clientSecretE, publicKeyIdE and
    // enterpriseIdE are written as stored, while the two hex fields are decoded back to bytes.
    custObj.getProperties().putValue("CmAcmBoxConnectionName", this.connectionName);
    custObj.getProperties().putValue("CmAcmBoxClientId",       this.clientId);
    custObj.getProperties().putValue("CmAcmBoxClientSecret",   this.clientSecretE);
    // deASCIIKeyString restores the bytes that createFromCustomObject encoded, so a round trip
    // writes the same binary value it read.
    byte[] credentialsByte = BoxConnInfo.deASCIIKeyString(this.credentialsE);
    custObj.getProperties().putValue("CmAcmBoxCredentials",    credentialsByte);
    custObj.getProperties().putValue("CmAcmBoxPublicKeyId",    this.publicKeyIdE);
    custObj.getProperties().putValue("CmAcmBoxEnterpriseId",   this.enterpriseIdE);
    custObj.getProperties().putValue("CmAcmBoxDateTime",       this.dateTime);
    byte[] xByte = BoxConnInfo.deASCIIKeyString(this.x);
    custObj.getProperties().putValue("CmAcmBoxX",          xByte);
    // These two ids are optional; when null they are left unset rather than written as null.
    if (this.icmBoxRootFolderId != null) {
        custObj.getProperties().putValue("CmAcmBoxFolderId",          this.icmBoxRootFolderId);
    }
    if (this.repoId != null) {
        custObj.getProperties().putValue("CmAcmBoxRepositoryId",          this.repoId);
    }

    custObj.save(RefreshMode.REFRESH);
    
    //--------------------------------------
    // File the custom object in the folder.
    //--------------------------------------
    String containmentName = "Box Connection " + this.connectionName;
    // Files the saved object as "Box Connection " plus the connection name. NOT_AUTO_UNIQUE keeps
    // that name unchanged even if the folder already holds one like it, and the folder does not
    // become the object's security parent.
    ReferentialContainmentRelationship rcr = 
        folder.file(custObj,
            AutoUniqueName.NOT_AUTO_UNIQUE, containmentName, 
            DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
    rcr.save(RefreshMode.REFRESH);

    // The match is exact and case-sensitive, and a null connection name fails here after the
    // object has already been saved and filed.
    if (this.connectionName.equals("IBM Case Manager"))
    {
        classDef = Factory.ClassDefinition.fetchInstance(cmtos, 
              "CmAcmCaseBoxCollaborationFolder", null); 

        //-------------------------------------------
        // Fetch property definitions for the folder
        // in terms of set of properties for class. 
        //-------------------------------------------
        PropertyDefinitionList pdl = classDef.get_PropertyDefinitions(); 
        Iterator<PropertyDefinition> iter = pdl.iterator();  
          
        // Stops the scan at the first property definition named CmAcmIntegrationData.
        boolean integrationDataSet = false;   
        while(iter.hasNext() && !integrationDataSet) 
        {  
            PropertyDefinition pd = iter.next(); 
            String symName = pd.get_SymbolicName();      
            if(symName.equals("CmAcmIntegrationData")) 
            {   
                //----------------------------------------------------
                // Store link between integration data and class def.
                //----------------------------------------------------
                pd.getProperties().get("PropertyDefaultObject").
                    setObjectValue(custObj);   
                integrationDataSet = true;
            } 
        } 
          
        // The class definition is saved whether or not a matching property was found.
        classDef.save(RefreshMode.REFRESH); 
    } // if (this.connectionName.equals("IBM Case Manager")
          
        CaseMgmtLogger.exiting(logger, BoxConnectionInfo.class.getName(), "createCustomObject");
    }

}
