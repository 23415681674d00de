/*
 * Creates MessageDialog and ProgressDialog instances bound to a Context. The Companion singleton's
 * create method captures the context in an anonymous factory. Each call builds a new dialog, and
 * nothing is cached.
 */
package app.dialog;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public interface DialogFactory {

    MessageDialog createMessageDialog();
    ProgressDialog createProgressDialog();

    /**
     * Shared entry point; DialogFactories.create goes through it.
     */
    Companion instance = Companion.INSTANCE;

    final class Companion {
        static final Companion INSTANCE;

        static {
            INSTANCE = new Companion();
        }

        private Companion() {
        }

        public final DialogFactory create(final Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return new DialogFactory() {
                @Override
                public MessageDialog createMessageDialog() {
                    return new MessageDialog(context);
                }

                @Override
                public ProgressDialog createProgressDialog() {
                    return new ProgressDialog(context);
                }
            };
        }
    }
}
