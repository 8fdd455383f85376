package ru.tinkoff.utils;

import g.m;
import g.s.c.l;
import g.s.d.g_2;
import g.s.d.i_2;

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

        public Companion(g_2 marker) {
            this();
        }
    }

    public CancelRequest() {
        super("Cancel");
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> requestMap = super.asMap();
        // paymentId is a primitive, so the value is never null and the key is always written; an
        // id never set goes out as "0".
        putIfNotNull(requestMap, PAYMENT_ID, String.valueOf(paymentId));
        return requestMap;
    }

    @Override
    public void execute(l<? super CancelResponse, m> onSuccess, l<? super Exception, m> onFailure) {
        i_2.e(onSuccess, "onSuccess");
        i_2.e(onFailure, "onFailure");
        super.performRequest(this, CancelResponse.class, onSuccess, onFailure);
    }

    public final String getPass$app_fullRelease() {
        String pass = this.pass;
        if (pass != null) {
            return pass;
        }
        i_2.p("pass");
        throw null;
    }

    public final long getPaymentId() {
        return this.paymentId;
    }

    /**
     * Boxed view of the same primitive, so it is never null.
     */
    public final Long getPaymentId_2() {
        return Long.valueOf(this.paymentId);
    }

    public final String getTermKey$app_fullRelease() {
        String termKey = this.termKey;
        if (termKey != null) {
            return termKey;
        }
        i_2.p("termKey");
        throw null;
    }

    // Writes the terminal key and password into the private fields of the SDK base request via reflection.
    public final void setInternalFileds(String termKey, String pass) {
        try {
            i_2.e(termKey, "termKey");
            i_2.e(pass, "pass");
            Class clazzCancelRequest = CancelRequest.class;

            Class superclass = clazzCancelRequest.getSuperclass();
            i_2.c(superclass);
            // getDeclaredField looks only at the direct superclass, so these names must match its
            // private fields exactly; a renamed or moved field throws NoSuchFieldException, which
            // reaches the caller unwrapped.
            Field declaredFieldT = superclass.getDeclaredField("terminalKey");
            i_2.d(declaredFieldT, "cc.javaClass.superclass!…laredField(\"terminalKey\")");
            // The field is private to the superclass, so without setAccessible the set call throws
            // IllegalAccessException.
            declaredFieldT.setAccessible(true);
            declaredFieldT.set(this, termKey);

            Class superclass2 = CancelRequest.class.getSuperclass();
            i_2.c(superclass2);
            Field declaredFieldP = superclass2.getDeclaredField("password");
            i_2.d(declaredFieldP, "cc.javaClass.superclass!…DeclaredField(\"password\")");
            declaredFieldP.setAccessible(true);
            declaredFieldP.set(this, pass);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void setPass$app_fullRelease(String pass) {
        i_2.e(pass, "<set-?>");
        this.pass = pass;
    }

    public final void setPaymentId(long paymentId) {
        this.paymentId = paymentId;
    }

    /**
     * A null argument never reaches the field, since unboxing it would throw.
     */
    public final void setPaymentId(Long paymentId) {
        i_2.c(paymentId);
        this.paymentId = paymentId.longValue();
    }

    public final void setTermKey$app_fullRelease(String termKey) {
        i_2.e(termKey, "<set-?>");
        this.termKey = termKey;
    }

    @Override
    protected void validate() {
        // Boxing a primitive means validate never receives null; an unset id arrives as 0.
        validate(Long.valueOf(this.paymentId), PAYMENT_ID);
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable, checked or not, propagates as is; the
        // return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
