/*
 * Holds the reply to a cancel request. Gson fills the five fields from the JSON keys named in the
 * SerializedName annotations, and the getters return them as nullable values.
 */
package ru.tinkoff.utils;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

import ru.tinkoff.acquiring.sdk.models.enums.ResponseStatus;
import ru.tinkoff.acquiring.sdk.responses.AcquiringResponse;

public final class CancelResponse extends AcquiringResponse {

    @SerializedName("OrderId")
    private final String orderId;

    @SerializedName("PaymentId")
    private final Long paymentId;

    @SerializedName("OriginalAmount")
    private final Long originalAmount;

    @SerializedName("NewAmount")
    private final Long newAmount;

    @SerializedName("Status")
    private final ResponseStatus status;

    public CancelResponse() {
        // 31 is 1+2+4+8+16, which sets every mask bit, so all five fields start null.
        this(null, null, null, null, null, 31, null);
    }

    public CancelResponse(String orderId, Long paymentId, Long originalAmount, Long newAmount, ResponseStatus status) {
        // Both base-class values start null and are left for deserialization to fill.
        super(null, null);
        this.orderId = orderId;
        this.paymentId = paymentId;
        this.originalAmount = originalAmount;
        this.newAmount = newAmount;
        this.status = status;
    }

    // Default-arguments constructor: each bit set in mask replaces the matching argument with null.
    public CancelResponse(String orderId, Long paymentId, Long originalAmount, Long newAmount, ResponseStatus status, int mask, DefaultConstructorMarker marker) {
        // For example, mask 6 (2 and 4) nulls paymentId and originalAmount but keeps orderId,
        // newAmount and status as passed.
        this((mask & 1) != 0 ? null : orderId, (mask & 2) != 0 ? null : paymentId, (mask & 4) != 0 ? null : originalAmount, (mask & 8) != 0 ? null : newAmount, (mask & 16) != 0 ? null : status);
    }

    public final Long getNewAmount() {
        return this.newAmount;
    }

    public final String getOrderId() {
        return this.orderId;
    }

    public final Long getOriginalAmount() {
        return this.originalAmount;
    }

    public final Long getPaymentId() {
        return this.paymentId;
    }

    public final ResponseStatus getStatus() {
        return this.status;
    }
}
