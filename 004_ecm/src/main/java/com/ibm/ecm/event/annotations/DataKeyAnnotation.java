/*
 * Builds a runtime DataKey qualifier whose value() returns the key given to the constructor.
 */
package com.ibm.ecm.event.annotations;

public class DataKeyAnnotation extends EventAnnotation implements DataKey {

	private final String keyId;

	public DataKeyAnnotation(final String keyId) {
		super(DataKey.class);
		this.keyId = keyId;
	}

	@Override
	public String value() {
		return keyId;
	}

}
