package vasp;

/**
 * A module that answers console commands; null means the command is not its own.
 */
public interface Commandable {

    public CommandResponse exec(CommandRequest cmd);
}
