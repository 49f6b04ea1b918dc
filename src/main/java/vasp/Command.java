package vasp;

import java.io.Serializable;

/**
 * A parsed command: its identifier (the first word) and its arguments, which may be null.
 */
public class Command implements Serializable {

    private static final long serialVersionUID = 20090409080900L;

    protected String cmdId;
    protected String[] args;

    public Command() {
    }

    public Command(String cmdId, String[] args) {
        this.cmdId = cmdId;
        this.args = args;
    }

    public String getIndentify() {
        return cmdId;
    }

    public String[] getArgs() {
        return args;
    }
}
