package com.ibm.ecm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants shared by the web application. Implemented by the actions and by the repository
 * specific constant interfaces (P8Constants, CMConstants, ODConstants, CMISConstants).
 */
public interface Constants {

	/**
	 * Languages written right to left; compared with the language part of the request locale.
	 */
	public static final List<String> RTL_LANGUAGES = Collections.unmodifiableList(Arrays.asList("ar", "he", "iw", "fa", "ur", "yi", "ji")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/**
	 * How the users of a desktop sign in. The value is stored in the desktop configuration as a
	 * decimal string.
	 */
	public enum AuthenticationType {
		/** Signed in by the application server (container-managed). */
		CONTAINER(1),
		/** Signed in against the desktop's repository. */
		REPOSITORY(2);

		private final int value;

		private AuthenticationType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns the type with the given stored value.
		 * 
		 * @throws IllegalArgumentException
		 *             if no type has that value
		 */
		public static AuthenticationType getEnum(int value) {
			for (AuthenticationType type : values()) {
				if (type.value == value)
					return type;
			}
			throw new IllegalArgumentException("Unknown authentication type: " + value); //$NON-NLS-1$
		}
	}
}
