package vasp;

import java.io.Serializable;

/**
 * The answer to a CommandRequest, carrying the request's id.
 */
public class CommandResponse implements Serializable {

    private static final long serialVersionUID = 20090409080902L;

    protected String id;
    protected String description;

    public CommandResponse(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
