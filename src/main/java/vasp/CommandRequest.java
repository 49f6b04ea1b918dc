/*
 * A command that carries a request id. It is built either by parsing raw text or from an explicit
 * command id and arguments, and it creates CommandResponse objects tagged with the same id.
 */
package vasp;

import vasp.utils.VaspUtils;

public class CommandRequest extends Command {

    private static final long serialVersionUID = 20090409080901L;

    protected String id;

    public CommandRequest(String id,String text) {
        this.id = id;
        // Parses the text into a temporary Command and copies only its cmdId and args into this
        // instance.
        Command cmd = VaspUtils.getCommand(text, -1);
        this.cmdId = cmd.cmdId;
        this.args = cmd.args;
    }

    public CommandRequest(String id,String cmdId, String[] args) {
        super(cmdId, args);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CommandResponse createResponse(String description) {
        return new CommandResponse(this.id, description);
    }
}
