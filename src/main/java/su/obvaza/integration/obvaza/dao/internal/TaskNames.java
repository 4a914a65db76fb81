/*
 * Task identifiers; BALANCE_CALCULATION is the only constant defined.
 */
package su.obvaza.integration.obvaza.dao.internal;

public enum TaskNames {

    // Расчет баланса
    BALANCE_CALCULATION

}
