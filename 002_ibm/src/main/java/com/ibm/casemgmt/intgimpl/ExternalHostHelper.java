/*
 * Checks whether a document id or an item type name exists in a CM8 repository configured for an
 * object store. The integration type comes from the factory or is loaded lazily from
 * TargetObjectStoreCallCache, and any type other than CM8 makes both public checks return false.
 * Each CM8 check builds a CM8Datastore from the cached host configuration plus the auth token,
 * connects and queries it. Two static helpers convert byte arrays to and from uppercase hex text.
 */
package com.ibm.casemgmt.intgimpl;

import com.ibm.casemgmt.api.constants.IntegrationType;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.cm8.api.CM8Datastore;
import com.ibm.casemgmt.intgimpl.callcache.CM8HostConfigurationCallCache;
import com.ibm.casemgmt.intgimpl.callcache.TargetObjectStoreCallCache;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExternalHostHelper { 	
	
	final private static Log logger = LogFactory.getLog("com.ibm.casemgmt.api");	
	private final ObjectStoreReference objStoreRef;
   	/**
   	 * Left null by the one-argument factory and filled on first use by loadIntegrationType.
   	 */
   	private IntegrationType integrationType;
   	public String authToken = "";
   	private ExternalHostHelper(ObjectStoreReference objStoreRef, IntegrationType integrationType, String authToken) {
   		this.objStoreRef = objStoreRef;
   		this.integrationType = integrationType;  
   		// A null token becomes empty, so the later length check and datastore calls never see
   		// null.
   		this.authToken = authToken != null ? authToken : "";
   	}

   	public static ExternalHostHelper createExternalHostHelper(ObjectStoreReference objStoreRef, IntegrationType integrationType, String authToken) {
   		return new ExternalHostHelper(objStoreRef, integrationType, authToken);
   	}
   	public static ExternalHostHelper createExternalHostHelper(ObjectStoreReference objStoreRef) {
   		return new ExternalHostHelper(objStoreRef, null, null);
   	}
   	private void loadIntegrationType() {

   		// Queried only while still null, so a type given to the factory is kept and a loaded one
   		// is reused; if the cache yields null, the next call asks again.
   		if (integrationType == null) {
   			TargetObjectStoreCallCache targetOSCache = TargetObjectStoreCallCache.getInstance(objStoreRef);
   			integrationType = targetOSCache.getIntegrationType();
   		}
   	}

   	public boolean isValidExternalDocument(String docId) throws Exception {	 	

   		try {
   			loadIntegrationType();
   			if (integrationType != IntegrationType.CM8) {
   				return false;
   			}

   			return isValidCM8Document(docId);
   		} catch (Exception e) {
   			throw(e);
   		}

   	}

   	public boolean isValidExternalType(String externalTypeName) throws Exception {

   		try {
   			loadIntegrationType();
   			if (integrationType != IntegrationType.CM8) {
   				return false;
   			}
   			// A zero item type id counts as not valid; errors propagate rather than returning
   			// false.
   			return isValidCM8ItemType(externalTypeName) != 0;

   		} catch (Exception e) {
   			throw(e);
   		}
   	}

   	/**
   	 * Configuration failures are logged and give false rather than an exception, and a failed
   	 * token connection also gives false.
   	 */
   	private boolean isValidCM8Document(String pid)  {
   		boolean valid = false;

   		TargetObjectStoreCallCache targOSCache;
   		CM8HostConfigurationCallCache cm8HostConfigCache;
   		try {
   			targOSCache = TargetObjectStoreCallCache.getInstance(objStoreRef);
   			cm8HostConfigCache = targOSCache.getCM8HostConfigurationCallCache();
   			cm8HostConfigCache.verify();
   		} 
   		catch (Exception e) {
   			logger.error(e.getLocalizedMessage());
   			return false;
   		}
   		// This check always connects with the token, even when authToken is empty.
   		CM8Datastore cm8DS = CM8Datastore.createDatastoreWithToken(cm8HostConfigCache.getLibraryConnectionName(), 
   				cm8HostConfigCache.getLibraryName(),  cm8HostConfigCache.getHostName(), Integer.toString(cm8HostConfigCache.getPortNumber()), 
   				cm8HostConfigCache.getSchemaName(), this.authToken, cm8HostConfigCache.getUserName1(), cm8HostConfigCache.getUserAuth1(), cm8HostConfigCache.getUserDate1(), 
   				cm8HostConfigCache.getUserName2(), cm8HostConfigCache.getUserAuth2(), cm8HostConfigCache.getUserDate2(),
   				"","","","", cm8HostConfigCache.getUserX1(), cm8HostConfigCache.getUserX2(),cm8HostConfigCache.getDBConnType(),cm8HostConfigCache.getJDBCDriver(),
   				cm8HostConfigCache.getDBUserName1(),cm8HostConfigCache.getDBUserAuth1(),cm8HostConfigCache.getDBUserName2(),cm8HostConfigCache.getDBUserAuth2(),cm8HostConfigCache.getJDBCUrl());
   		// Logs the target object store and host settings at info level before connecting.
   		logger.info("isValidCM8Document inputs: " + targOSCache.getSymbolicName() + ", "  +
   				cm8HostConfigCache.getLibraryName() + ", "   +
   				cm8HostConfigCache.getSchemaName() + ", "    +
   				cm8HostConfigCache.getHostName() + ", "  +
   				cm8HostConfigCache.getPortNumber()+ ", "   +
   				cm8HostConfigCache.getUserName1() + ", "  + cm8HostConfigCache.getUserDate1().toString());

   		if (cm8DS.connectToken()) {
   			valid = cm8DS.existsDocument(pid);
   		}	
   		return valid;
   	}

   	/**
   	 * Returns the repository's id for the named item type; unlike isValidExternalType it does not
   	 * check the integration type, and a failed connection throws instead of returning 0.
   	 */
   	public int isValidCM8ItemType(String itemTypeName) throws Exception {

   		int itemTypeId = 0;

   		try {
   			TargetObjectStoreCallCache targOSCache = TargetObjectStoreCallCache.getInstance(objStoreRef);
   			CM8HostConfigurationCallCache cm8HostConfigCache = targOSCache.getCM8HostConfigurationCallCache();
   			cm8HostConfigCache.verify();
   			CM8Datastore cm8DS = CM8Datastore.createDatastoreWithToken(cm8HostConfigCache.getLibraryConnectionName(), 
   					cm8HostConfigCache.getLibraryName(), cm8HostConfigCache.getHostName(), Integer.toString(cm8HostConfigCache.getPortNumber()), 
   					cm8HostConfigCache.getSchemaName(), this.authToken, cm8HostConfigCache.getUserName1(), cm8HostConfigCache.getUserAuth1(), 
   					cm8HostConfigCache.getUserDate1(), cm8HostConfigCache.getUserName2(), cm8HostConfigCache.getUserAuth2(), cm8HostConfigCache.getUserDate2(),
   					"","","","", cm8HostConfigCache.getUserX1(), cm8HostConfigCache.getUserX2(),cm8HostConfigCache.getDBConnType(),cm8HostConfigCache.getJDBCDriver(),
   					cm8HostConfigCache.getDBUserName1(),cm8HostConfigCache.getDBUserAuth1(),cm8HostConfigCache.getDBUserName2(),cm8HostConfigCache.getDBUserAuth2(),cm8HostConfigCache.getJDBCUrl());
   			logger.info("isValidCM8ItemType inputs: " + targOSCache.getSymbolicName() + ", "  +
   					cm8HostConfigCache.getLibraryName() + ", "   +
   					cm8HostConfigCache.getSchemaName() + ", "    +
   					cm8HostConfigCache.getHostName() + ", "  +
   					cm8HostConfigCache.getPortNumber()+ ", "   +
   					cm8HostConfigCache.getUserName1() + ", "  + cm8HostConfigCache.getUserDate1().toString());

   			boolean connected = false;
   			// A non-empty token selects token login; otherwise plain connect() is used.
   			if (this.authToken.length() > 0) {
   				connected = cm8DS.connectToken();
   			} else {
   				connected = cm8DS.connect();
   			}
   			if (! connected) {
   				String error = "isValidCM8ItemType: connect failed" ;

   				logger.error(error);
   				throw new Exception(error);
   			}	
   			CM8Datastore.ItemTypeAttribs type = cm8DS.getItemTypeDefinition(itemTypeName);
   			itemTypeId = type.getId();

   		} catch (Exception e) {
   			throw(e);
   		} 
   		return itemTypeId;
   	}

   	/**
   	 * Encodes each byte as two uppercase hex digits, high nibble first: byte 0x3C (60) gives '3'
   	 * from 60>>4 = 3 and 'C' from 60&0xF = 12, that is 'A'+2. Masking with 0xff keeps negative
   	 * bytes in 0..255.
   	 */
   	public static String asciiKeyByteArray(byte[] key) {
   		StringBuffer sb = new StringBuffer();
   		int keyLength = key.length;
   		for (int i = 0; i < keyLength; i++) {
   			int value = key[i] & 0xff;
   			int nibble = value >> 4; // get upper nibble (shift right and zero pad)
   			char c = (char) ((nibble<10) ? '0'+nibble : 'A'+(nibble - 10));
   			sb.append(c);
   			nibble = value & 0xF;
   			c = (char) ((nibble<10) ? '0'+nibble : 'A'+(nibble - 10));
   			sb.append(c);
   		}

   		return new String(sb);  
   	}
   	/**
   	 * Reverses asciiKeyByteArray: each character pair becomes one byte, so '3','C' give 3 and 12
   	 * and (3<<4)|12 = 60. Only digits and uppercase A–F map as intended, and an odd length makes
   	 * charAt(i+1) throw.
   	 */
   	public static byte[] deASCIIKeyString(String keyString){

   		int keyStringlen = keyString.length();
   		int keyByteCount = keyStringlen / 2;
   		byte[] keyBytes = new byte[keyByteCount];
   		int index = 0;
   		for (int i = 0; i < keyStringlen; i = i + 2) {
   			int ch = keyString.charAt(i);
   			int hi = ch & 0xFF;
   			hi = (byte) (((hi<='9') ? hi - '0' : hi + 10  - 'A')  & 0xFF);	
   			ch = keyString.charAt(i+1);
   			int lo = ch & 0xFF;
   			lo = (byte) (((lo<='9') ? lo - '0' : lo + 10  - 'A')  & 0xFF);			

   			keyBytes[index++] = (byte) (((hi << 4) | lo) & 0xFF);
   		}

   		return keyBytes;

   	}
}
