/* Stand-in for the JEUS transport: the data a client sends first on connecting (its server name). */
package jeus.transport.jeus;

import jeus.transport.Request;

public class JEUSPiggyBackRequest implements Request {
    private final Object message;

    public JEUSPiggyBackRequest(Object message) {
        this.message = message;
    }

    public Object getMessage() {
        return message;
    }
}
