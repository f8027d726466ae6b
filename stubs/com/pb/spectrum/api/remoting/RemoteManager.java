// Stand-in for the Spectrum host API (remoting), written from its callers in this project.
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a manager interface the host exposes to its other nodes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager {
	String beanName();

	NodeFilter nodeType();

	MessageType destinationType();

	boolean async();
}
