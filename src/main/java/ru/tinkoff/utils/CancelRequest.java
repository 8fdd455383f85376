/*
 * Builds the acquiring SDK's payment-cancellation request. The constructor names the operation
 * "Cancel". asMap adds the payment id to the base parameters, and validate checks that id. execute
 * hands the request to the base performRequest, with CancelResponse as the reply type. termKey and
 * pass are plain properties on this class, while setInternalFileds writes credentials straight
 * into the base class's own fields.
 */
package ru.tinkoff.utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;
import java.util.Map;

import ru.tinkoff.acquiring.sdk.requests.AcquiringRequest;

public final class CancelRequest extends AcquiringRequest<CancelResponse> {

    public static final String PAYMENT_ID = "PaymentId";
    public static final CancelRequest.Companion Companion = new CancelRequest.Companion(null);
    public String pass;
    private long paymentId;
    public String termKey;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public CancelRequest() {
        super("Cancel");
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> requestMap = super.asMap();
        // String.valueOf never returns null here, so an unset id still becomes "0".
        putIfNotNull(requestMap, PAYMENT_ID, String.valueOf(paymentId));
        return requestMap;
    }

    @Override
    public void execute(Function1<? super CancelResponse, Unit> onSuccess, Function1<? super Exception, Unit> onFailure) {
        // Null callbacks fail here, before any request is made.
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");
        super.performRequest(this, CancelResponse.class, onSuccess, onFailure);
    }

    /**
     * While pass is null, the intrinsic call always throws, so setPass must run first; the throw
     * null after it only satisfies Java's return rule.
     */
    public final String getPass() {
        String pass = this.pass;
        if (pass != null) {
            return pass;
        }
        Intrinsics.throwUninitializedPropertyAccessException("pass");
        throw null;
    }

    public final long getPaymentId() {
        return this.paymentId;
    }

    /**
     * Boxes the primitive, so this never returns null, and an unset id gives 0.
     */
    public final Long getPaymentId_2() {
        return Long.valueOf(this.paymentId);
    }

    public final String getTermKey() {
        String termKey = this.termKey;
        if (termKey != null) {
            return termKey;
        }
        Intrinsics.throwUninitializedPropertyAccessException("termKey");
        throw null;
    }

    // Writes the terminal key and password into the private fields of the SDK base request via reflection.
    public final void setInternalFileds(String termKey, String pass) {
        try {
            Intrinsics.checkNotNullParameter(termKey, "termKey");
            Intrinsics.checkNotNullParameter(pass, "pass");

            // getDeclaredField sees only fields declared on that exact class, not inherited ones,
            // so the lookup goes through the superclass that declares terminalKey.
            Class superclass = CancelRequest.class.getSuperclass();
            Intrinsics.checkNotNull(superclass);
            Field declaredFieldT = superclass.getDeclaredField("terminalKey");
            Intrinsics.checkNotNullExpressionValue(declaredFieldT, "cc.javaClass.superclass!…laredField(\"terminalKey\")");
            // Without setAccessible, setting a field the base class declares private fails with
            // IllegalAccessException.
            declaredFieldT.setAccessible(true);
            declaredFieldT.set(this, termKey);

            Class superclass2 = CancelRequest.class.getSuperclass();
            Intrinsics.checkNotNull(superclass2);
            Field declaredFieldP = superclass2.getDeclaredField("password");
            Intrinsics.checkNotNullExpressionValue(declaredFieldP, "cc.javaClass.superclass!…DeclaredField(\"password\")");
            declaredFieldP.setAccessible(true);
            declaredFieldP.set(this, pass);
        } catch (Throwable throwable) {
            // This also catches the checked NoSuchFieldException and IllegalAccessException, which
            // rethrow passes on unchanged, so the method needs no throws clause.
            throw rethrow(throwable);
        }
    }

    public final void setPass(String pass) {
        Intrinsics.checkNotNullParameter(pass, "<set-?>");
        this.pass = pass;
    }

    public final void setPaymentId(long paymentId) {
        this.paymentId = paymentId;
    }

    /**
     * A null Long fails checkNotNull here instead of failing later when it is unboxed.
     */
    public final void setPaymentId(Long paymentId) {
        Intrinsics.checkNotNull(paymentId);
        this.paymentId = paymentId.longValue();
    }

    public final void setTermKey(String termKey) {
        Intrinsics.checkNotNullParameter(termKey, "<set-?>");
        this.termKey = termKey;
    }

    @Override
    protected void validate() {
        // The boxed id is passed even when never set, so the base check sees 0.
        validate(Long.valueOf(this.paymentId), PAYMENT_ID);
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
