// Stand-in for the application server's admin service (com.ibm.websphere.management): the JMX
// calls the project makes.
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public interface AdminService {

	Set queryNames(ObjectName name, QueryExp query);

	Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
			throws InstanceNotFoundException, MBeanException, ReflectionException;
}
