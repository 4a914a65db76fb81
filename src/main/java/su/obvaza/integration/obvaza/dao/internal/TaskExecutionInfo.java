/*
 * JPA entity for table task_execution_info that records, for each task, when it last ran; the task
 * name is the primary key, so each name has at most one row.
 */
package su.obvaza.integration.obvaza.dao.internal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Entity
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "task_execution_info")
public class TaskExecutionInfo {

    @Id
    @Column(name = "task_name")
    private String taskName;  // Имя задачи

    @Column(name = "last_execution_time")
    private LocalDateTime lastExecutionDate;  // Дата последнего запуска

}
