/*
 * Builds the JSON body of a commerce order and works out its total. create combines the
 * integration name and parameters, the customer's email and full name from UserDetail, and the
 * formatted amount. The order's service decides whether the id goes under orderId or under service
 * plus serviceOrderId.
 */
package cynelia.com.occasio.payments.data.order

import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.io.types.data.individual.Money
import cynelia.com.occasio.io.types.data.individual.Number
import cynelia.com.occasio.payments.data.user.UserDetail
import org.json.JSONObject

class CommerceOrder {
    companion object {
        fun create (
            order: OrderInformation,
            integrationParameters: APIAuthorizePaymentRequest.IntegrationParameters
        ): String {
            val integrationObject = JSONObject()
                .put("name", integrationParameters.paymentProviderName)
                .put("parameters", integrationParameters.asJson)

            val customerObject = JSONObject()
                .put("emailAddress", UserDetail.getInstance().userJson["email"])
                .put("fullName", UserDetail.getInstance().userJson["fullName"])

            val orderObject = JSONObject()
                .put("integration", integrationObject)
                .put("customer", customerObject)
                .put("amount", getAmountString(order))

            // A null service means a plain order id. Otherwise the same id is sent as
            // serviceOrderId next to the service.
            if (order.service == null) orderObject.put("orderId", order.orderId)
            else {
                orderObject.put("service", order.service)
                orderObject.put("serviceOrderId", order.orderId)
            }

            return orderObject.toString()
        }

        fun getAmountMoney (order: OrderInformation): Money {
            var amount = 0.0;
            var currency = ""

            // orderStructs must be non-null, and each struct needs a Money UnitPrice and a Number
            // Quantity, or the cast throws. Example: 2 × 5.00 plus 1 × 3.00 gives 13.0. The
            // currency comes from the first struct only, and later currencies are not checked. An
            // empty collection gives 0.0 and no currency.
            order.orderStructs!!.values.forEach {
                val money = it.fields["UnitPrice"] as Money
                amount += money.times(it.fields["Quantity"] as Number).amount
                if (currency.isEmpty())
                    currency = money.times(it.fields["Quantity"] as Number).currency
            }

            return Money(currency, amount)
        }

        fun getAmountString (order: OrderInformation): String {
            var amount = getAmountMoney(order)

            // The result is the currency, a single space, then the amount as getFormattedAmount
            // renders it.
            return "${amount.currency} ${amount.getFormattedAmount()}"
        }
    }
}
