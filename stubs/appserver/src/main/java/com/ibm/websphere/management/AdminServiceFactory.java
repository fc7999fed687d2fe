// Stand-in for the application server's admin service factory (com.ibm.websphere.management):
// the admin service answers from this JVM's platform MBean server.
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class AdminServiceFactory {

	private AdminServiceFactory() {
	}

	public static AdminService getAdminService() {
		// Each call wraps this JVM's platform MBean server anew, so queries and invocations reach
		// only MBeans registered in this JVM.
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		return new AdminService() {
			public Set queryNames(ObjectName name, QueryExp query) {
				return server.queryNames(name, query);
			}

			public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
					throws InstanceNotFoundException, MBeanException, ReflectionException {
				return server.invoke(name, operationName, params, signature);
			}
		};
	}
}
