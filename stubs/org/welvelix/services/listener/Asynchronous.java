// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.services.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Asynchronous {
}
