// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum TaskState {
	WAITING_ALL(0), WAITING_PRECONDITION(1), WAITING_PREDECESSORS(2), READY(3), WORKING(4), COMPLETE(5), FAILED(6);

	private final int value;

	TaskState(int value) { this.value = value; }

	public int getValue() { return value; }

	public static TaskState getInstanceFromInt(int value) {
		for (TaskState c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("TaskState " + value);
	}
}
