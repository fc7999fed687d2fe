package com.valrinex.faspmanager;

/**
 * One ascp command-line option with its optional value. The value is written with toString().
 */
public class AscpParameter {
	private final AscpOption option;

	private final Object value;

	public AscpParameter(AscpOption option) {
		this(option, null);
	}

	public AscpParameter(AscpOption option, Object value) {
		this.option = option;
		this.value = value;
	}

	public AscpOption getOption() {
		return option;
	}

	public boolean hasValue() {
		return value != null;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return (option.hasOpt() ? option.getOpt() : "") + (hasValue() ? (option.hasOpt() ? " " : "") + value : "");
	}
}
