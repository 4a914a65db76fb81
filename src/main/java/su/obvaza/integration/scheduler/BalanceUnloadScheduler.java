/*
 * Once a day, at 02:00 by the cron fallback, runs the balance snapshot pipe starting from the time
 * of the last successful run. That time is read from the task execution store and written back
 * only when the pipe reports success.
 */
package su.obvaza.integration.scheduler;

import static su.obvaza.integration.obvaza.dao.internal.TaskNames.BALANCE_CALCULATION;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;

import su.obvaza.integration.obvaza.dao.internal.TaskExecutionInfo;
import su.obvaza.integration.obvaza.repository.internal.TaskExecutionInfoRepository;
import su.obvaza.integration.transfer.SnapshotBalancePipe;

/**
 * Шедулер для контроля запуска процесса снэпшота блэнсов
 */
@Slf4j
@RequiredArgsConstructor
public class BalanceUnloadScheduler {

    private final SnapshotBalancePipe snapshotBalancePipe;
    private final TaskExecutionInfoRepository taskExecutionInfoRepository;

    @Scheduled(cron = "${balance.unload.scheduler.cron: 0 0 2 * * ?}")
    public void run() {
        log.info("BalanceUnloadScheduler started");
        // With no stored record the start point is the start of the epoch day, so the first run
        // covers all history.
        var lastExecutionInfo = taskExecutionInfoRepository.findById(BALANCE_CALCULATION.name())
            .orElse(new TaskExecutionInfo(BALANCE_CALCULATION.name(), LocalDate.EPOCH.atStartOfDay()));
        var isSuccessful = snapshotBalancePipe.start(lastExecutionInfo.getLastExecutionDate());
        if (isSuccessful) {
            // Stamped in UTC after the pipe returns; a failed run keeps the old date, so the next
            // run starts from it again.
            lastExecutionInfo.setLastExecutionDate(LocalDateTime.now(Clock.systemUTC()));
            taskExecutionInfoRepository.save(lastExecutionInfo);
        }
        log.info("BalanceUnloadScheduler finished");
    }

}
