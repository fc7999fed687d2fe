// Stand-in for the case rules helper (com.ibm.acm.rules.shared) that gives the rules engine an XML
// schema of a case type's properties, built from the solution definition the caller holds.
package com.ibm.acm.rules.shared;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class SolutionDataProcessor {

	private final Object solution;

	/**
	 * @param solution the solution definition bean (getCaseTypes().getCaseType(), each case type
	 *        with getName() and getCaseProperties().getPropertyDefinition())
	 */
	public SolutionDataProcessor(Object solution, Locale locale) {
		this.solution = solution;
	}

	/**
	 * An XML schema with one element named after the case type, holding one optional element per
	 * property definition of the case type (repeatable for multi-valued ones), typed after the
	 * property type.
	 */
	public String getCasePropertiesSchema(String caseTypeName) throws Exception {
		Object caseType = null;
		for (Object ct : (List<?>) call(call(solution, "getCaseTypes"), "getCaseType")) {
			if (caseTypeName.equals(call(ct, "getName"))) {
				caseType = ct;
				break;
			}
		}
		if (caseType == null)
			throw new IllegalArgumentException("The solution has no case type " + caseTypeName);

		StringBuilder xsd = new StringBuilder();
		xsd.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xsd.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" elementFormDefault=\"qualified\">\n");
		xsd.append("  <xs:element name=\"").append(escape(caseTypeName)).append("\">\n");
		xsd.append("    <xs:complexType>\n      <xs:sequence>\n");
		Object properties = call(caseType, "getCaseProperties");
		if (properties != null) {
			for (Object pd : (List<?>) call(properties, "getPropertyDefinition")) {
				Object cardinality = call(pd, "getCardinality");
				boolean multi = cardinality != null && "multi".equals(call(cardinality, "value"));
				Object propertyType = call(pd, "getPropertyType");
				xsd.append("        <xs:element name=\"").append(escape((String) call(pd, "getLocalName")))
					.append("\" type=\"").append(xsdType(propertyType == null ? null : (String) call(propertyType, "value")))
					.append("\" minOccurs=\"0\"").append(multi ? " maxOccurs=\"unbounded\"" : "").append("/>\n");
			}
		}
		xsd.append("      </xs:sequence>\n    </xs:complexType>\n  </xs:element>\n</xs:schema>\n");
		return xsd.toString();
	}

	private static String xsdType(String propertyType) {
		if ("boolean".equals(propertyType))
			return "xs:boolean";
		if ("integer".equals(propertyType))
			return "xs:integer";
		if ("decimal".equals(propertyType))
			return "xs:decimal";
		if ("datetime".equals(propertyType))
			return "xs:dateTime";
		if ("uri".equals(propertyType))
			return "xs:anyURI";
		return "xs:string";
	}

	private static Object call(Object target, String getter) throws Exception {
		Method m = target.getClass().getMethod(getter);
		return m.invoke(target);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
