/*
 * Starts the configured transfer pipe every five seconds; with fixedRate, the interval is counted
 * from one start to the next.
 */
package su.obvaza.integration.scheduler;

import lombok.RequiredArgsConstructor;

import org.springframework.scheduling.annotation.Scheduled;

import su.obvaza.integration.transfer.TransferPipe;

/**
 * Шедулер для запуска трансфера, сконфигурированного в {@link TransferPipe}.
 */
@RequiredArgsConstructor
public class TransferScheduler {

    private final TransferPipe transferPipe;

    @Scheduled(fixedRate = 5000)
    public void run() {
        transferPipe.start();
    }
}
