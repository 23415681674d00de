package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import androidx.lifecycle.viewmodel.CreationExtras;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;


public abstract class ViewModelFactories {
    /**
     * Tries the factory's `create` overloads from richest to plainest.
     */
    public static final ViewModel create(ViewModelProvider.Factory factory, KClass modelClass, CreationExtras extras) {
        Intrinsics.checkNotNullParameter(factory, "factory");
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        ViewModel viewModel;
        try {
            // Try the overload taking the model class and extras
            viewModel = factory.create(modelClass, extras);
        } catch (AbstractMethodError e) {
            try {
                // Fallback 1: overload taking a Java class and extras
                viewModel = factory.create(JvmClassMappingKt.getJavaClass(modelClass), extras);
            } catch (AbstractMethodError e2) {
                // Fallback 2: overload taking only a Java class
                viewModel = factory.create(JvmClassMappingKt.getJavaClass(modelClass));
            }
        }
        return viewModel;
    }
}
