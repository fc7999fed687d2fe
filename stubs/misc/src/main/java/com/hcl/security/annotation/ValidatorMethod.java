// Stand-in for the security-scan marker annotation com.hcl.security.annotation.ValidatorMethod: a plain marker with no members.
package com.hcl.security.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface ValidatorMethod {
}
