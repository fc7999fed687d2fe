// Stand-in for the security-scan marker annotation com.hcl.security.annotation.SuppressSecurityTrace: a plain marker with no members.
package com.hcl.security.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SuppressSecurityTrace {
}
