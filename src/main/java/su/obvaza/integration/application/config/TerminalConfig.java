/*
 * Assembles the admin terminal from every ShellCommand bean in the context and defines the balance
 * unload command.
 */
package su.obvaza.integration.application.config;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import su.obvaza.integration.obvaza.repository.account.EreBalanceRepository;
import su.obvaza.integration.terminal.AdminTerminal;
import su.obvaza.integration.terminal.ShellCommand;
import su.obvaza.integration.terminal.UnloadBalanceCommand;
import su.obvaza.integration.transfer.S3ClientWrapper;

/**
 * Terminal components configuration.
 */
@Configuration
public class TerminalConfig {

    @Bean
    public AdminTerminal adminTerminal(List<ShellCommand> commandList) {
        // Keys each command by commandName(); Collectors.toMap throws IllegalStateException when
        // two commands share a name, which stops startup. The parallel stream still yields a
        // single map.
        Map<String, ShellCommand> commandMap =
                commandList.parallelStream().collect(Collectors.toMap(c -> c.commandName(), c -> c));
        AdminTerminal adminTerminal = new AdminTerminal(commandMap);

        // init runs here, during context startup, before the bean is handed to any dependent.
        adminTerminal.init();

        return adminTerminal;
    }

    @Bean
    public UnloadBalanceCommand unloadBalanceCommand(EreBalanceRepository ereBalanceRepository,
                                                     S3ClientWrapper s3ClientWrapper) {
        return new UnloadBalanceCommand(ereBalanceRepository, s3ClientWrapper);
    }


}
