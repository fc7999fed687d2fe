// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum AccessRight {
	READ(0x1), WRITE(0x2), MAJOR_VERSION(0x4), LINK(0x10), UNLINK(0x20), MINOR_VERSION(0x40), VIEW_CONTENT(0x80), CREATE_INSTANCE(0x100), CREATE_CHILD(0x200), CHANGE_STATE(0x400), PUBLISH(0x800), RESERVED12(0x1000), RESERVED13(0x2000), DELETE(0x10000), READ_ACL(0x20000), WRITE_ACL(0x40000), WRITE_OWNER(0x80000), CONNECT(0x100000), STORE_OBJECTS(0x200000);

	/**
	 * Only eight rights get an _AS_INT constant in this stub, while the public class also has them
	 * for the rest, such as DELETE_AS_INT.
	 */
	public static final int READ_AS_INT = 0x1;
	public static final int WRITE_AS_INT = 0x2;
	public static final int MAJOR_VERSION_AS_INT = 0x4;
	public static final int LINK_AS_INT = 0x10;
	public static final int UNLINK_AS_INT = 0x20;
	public static final int CREATE_INSTANCE_AS_INT = 0x100;
	public static final int CREATE_CHILD_AS_INT = 0x200;
	public static final int READ_ACL_AS_INT = 0x20000;

	private final int value;

	AccessRight(int value) { this.value = value; }

	public int getValue() { return value; }

	public static AccessRight getInstanceFromInt(int value) {
		for (AccessRight c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("AccessRight " + value);
	}
}
