/*
 * A single message id, compared with Message.what in the screens' Handlers.
 */
package com.EvtaTix.heat.DVconstant;

/** Message ids sent to the screens' Handlers. */
public class DVRequestID {
	public static final int MESSAGE = 1;
}
