package su.obvaza.integration.obvaza.rest;

import retrofit2.Call;
import retrofit2.http.POST;

/**
 * REST-клиент сервиса учета (запуск расчета баланса).
 */
public interface AccountingRestApi {

	/**
	 * Only triggers the calculation. Void means no result body is returned.
	 */
	@POST("/task/balance-calculation/run")
	Call<Void> startBalanceCalculation();

}
