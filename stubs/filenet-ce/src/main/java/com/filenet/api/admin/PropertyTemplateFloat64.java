// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.admin;

public interface PropertyTemplateFloat64 extends PropertyTemplate {
	default Double get_PropertyDefaultFloat64() { return (Double) getProperties().getObjectValue("PropertyDefaultFloat64"); }
	default void set_PropertyDefaultFloat64(Double value) { getProperties().putValue("PropertyDefaultFloat64", value); }
	default Double get_PropertyMaximumFloat64() { return (Double) getProperties().getObjectValue("PropertyMaximumFloat64"); }
	default void set_PropertyMaximumFloat64(Double value) { getProperties().putValue("PropertyMaximumFloat64", value); }
	default Double get_PropertyMinimumFloat64() { return (Double) getProperties().getObjectValue("PropertyMinimumFloat64"); }
	default void set_PropertyMinimumFloat64(Double value) { getProperties().putValue("PropertyMinimumFloat64", value); }
}
