/*
 * Base class for coroutine continuation objects that also act as Kotlin function instances.
 * getArity always reports 2, and toString is replaced only for instances with no completion
 * continuation.
 */
package app.functions;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

public abstract class ArityLambda extends kotlin.coroutines.jvm.internal.ContinuationImpl implements kotlin.jvm.internal.FunctionBase {
    public final int arity;

    public ArityLambda(Continuation continuation) {
        super(continuation);
        this.arity = 2;
    }

    @Override
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        String raw;
        if (getCompletion() == null) {
            // Render the implemented function type without the "kotlin.jvm.functions." prefix.
            String rendered = getClass().getGenericInterfaces()[0].toString();
            if (rendered.startsWith("kotlin.jvm.functions.")) {
                // substring(21) removes exactly the 21-character prefix, so
                // kotlin.jvm.functions.Function2<...> renders as Function2<...>.
                raw = rendered.substring(21);
            } else {
                raw = rendered;
            }
            Intrinsics.checkNotNullExpressionValue(raw, "renderLambdaToString(...)");
            return raw;
        }
        return super.toString();
    }
}
