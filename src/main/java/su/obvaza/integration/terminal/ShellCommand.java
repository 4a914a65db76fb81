/*
 * Contract for admin console commands: a name plus an execute step that writes through
 * ConsoleLogger.
 */
package su.obvaza.integration.terminal;

public interface ShellCommand {
    String commandName();
    void execute(AdminTerminal.ConsoleLogger logger, String[] args);
}
