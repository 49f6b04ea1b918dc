/*
 * Reloadable module that maps a Request to a formatted Request.
 */
package vasp.format;

import transport.message.Request;

import vasp.Module;

public interface MessageFormat extends Module{

    public Request format(Request request);


}
