/*
 * Declares operations over abstract type markers, so an implementation supplies every operation on
 * types while callers hold only marker interfaces. It extends TypeEqualityChecker, so implementers
 * must also provide equalTypes. The is methods answer yes-or-no questions. The as methods map a
 * marker to another marker type. The rest read bounds, arguments, parameters, annotations and
 * supertypes, or build new types from existing ones.
 */
package app.types;

import java.util.Collection;
import java.util.List;

import kotlin.reflect.jvm.internal.impl.types.TypeCheckerState;
import kotlin.reflect.jvm.internal.impl.types.model.CaptureStatus;
import kotlin.reflect.jvm.internal.impl.types.model.TypeVariance;

public interface TypeSystemContext extends TypeEqualityChecker {
    boolean isErrorType(TypeMarker type);

    FlexibleTypeMarker asFlexibleType(TypeMarker type);

    /**
     * Pairs with getArgument, which takes the same TypeProjectionListMarker together with an int
     * index.
     */
    int argumentsCount(TypeProjectionListMarker arguments);

    TypeProjectionMarker getTypeParameter(TypeArgumentMarker argument);

    TypeMarker lowerBoundIfFlexible(CapturedTypeMarker capturedType);

    TypeProjectionMarker getArgument(TypeProjectionListMarker arguments, int index);

    boolean isNothingType(TypeMarker type);

    /**
     * Pairs with parametersCount, which takes the same TypeConstructorMarker and returns the count
     * as an int.
     */
    ConstructorParameterMarker getParameter(TypeConstructorMarker constructor, int index);

    boolean isCapturedType(KotlinTypeMarker type);

    TypeArgumentMarker getTypeArgument(CapturedTypeMarker capturedType);

    boolean isMarkedNullable(TypeMarker type);

    boolean isIntersection(KotlinTypeMarker type);

    Collection supertypesOf(TypeConstructorMarker constructor);

    boolean isInlineClass(KotlinTypeMarker type);

    TypeMarker intersectTypes(List types);

    List getSupertypes(TypeConstructorMarker constructor);

    int parametersCount(TypeConstructorMarker constructor);

    /**
     * Takes the capture status as an argument; captureStatus reads a status back from a
     * CapturedTypeMarker.
     */
    KotlinTypeMarker captureWithStatus(KotlinTypeMarker type, CaptureStatus captureStatus);

    KotlinTypeMarker makeNullable(TypeMarker type);

    CaptureStatus captureStatus(CapturedTypeMarker capturedType);

    /**
     * Accepts only a FlexibleTypeMarker; asFlexibleType is the method here that yields one from a
     * general TypeMarker.
     */
    TypeIntersectionMarker asIntersection(FlexibleTypeMarker flexibleType);

    boolean isDenotable(TypeConstructorMarker constructor);

    List getUpperBounds(ConstructorParameterMarker parameter);

    boolean isStarProjection(TypeProjectionMarker projection);

    TypeMarker withNullabilityFlag(TypeMarker type, boolean nullable);

    TypeProjectionMarker asArgument(TypeMarker type);

    KotlinTypeMarker makeDefinitelyNotNull(KotlinTypeMarker type, boolean flag);

    boolean isProjectionNotNull(CapturedTypeMarker capturedType);

    boolean isSingleClassifierType(KotlinTypeMarker type);

    boolean isPrimitiveType(TypeConstructorMarker constructor);

    /**
     * lowerBound and upperBound both read from a FlexibleTypeMarker and return a KotlinTypeMarker.
     */
    KotlinTypeMarker lowerBound(FlexibleTypeMarker flexibleType);

    boolean isDefinitelyNotNullable(TypeMarker type);

    CapturedTypeMarker asCapturedType(KotlinTypeMarker type);

    TypeConstructorMarker typeConstructor(KotlinTypeMarker type);

    TypeMarker getTypeOfArgument(TypeProjectionMarker projection);

    /**
     * Unlike lowerBound, this accepts any TypeMarker, not only a FlexibleTypeMarker.
     */
    KotlinTypeMarker lowerBoundOrSelf(TypeMarker type);

    boolean isClassTypeConstructor(TypeConstructorMarker constructor);

    KotlinTypeMarker upperBound(FlexibleTypeMarker flexibleType);

    TypeVariance getVariance(ConstructorParameterMarker parameter);

    /**
     * Looks up a projection by index on a KotlinTypeMarker; getArgumentAt has the same shape but
     * takes a TypeMarker.
     */
    TypeProjectionMarker getArgumentOrNull(KotlinTypeMarker type, int index);

    List getParametersOf(KotlinTypeMarker type, TypeConstructorMarker constructor);

    Collection getSupertypesOf(KotlinTypeMarker type);

    FlexibleComponentMarker asSimpleType(FlexibleTypeMarker flexibleType);

    TypeMarker withoutFlexibility(TypeMarker type);

    boolean isTypeVariable(TypeMarker type);

    boolean isEqualVariance(ConstructorParameterMarker parameter, TypeConstructorMarker constructor);

    boolean isNothing(KotlinTypeMarker type);

    boolean isIntegerLiteral(CapturedTypeMarker capturedType);

    boolean isUnitType(TypeMarker type);

    boolean identicalConstructors(TypeConstructorMarker first, TypeConstructorMarker second);

    TypeProjectionListMarker asArgumentList(KotlinTypeMarker type);

    List getAnnotations(TypeMarker type);

    /**
     * Returns a nested type of TypeCheckerState from the Kotlin reflection library's type
     * internals.
     */
    TypeCheckerState.b_2 createTypeCheckerState(KotlinTypeMarker type);

    boolean isAbstractType(TypeConstructorMarker constructor);

    KotlinTypeMarker makeSimpleType(TypeMarker type);

    boolean isUnmarkedNullable(TypeMarker type);

    TypeProjectionMarker getArgumentAt(TypeMarker type, int index);

    boolean isDynamic(KotlinTypeMarker type);

    int argumentCount(TypeMarker type);

    /**
     * Takes a DefinitelyNotNullMarker, the type that asDefinitelyNotNull returns.
     */
    KotlinTypeMarker makeErrorType(DefinitelyNotNullMarker type);

    boolean isInnerClass(TypeConstructorMarker constructor);

    boolean isCapturedStarProjection(TypeMarker type);

    KotlinTypeMarker withCaptureStatus(KotlinTypeMarker type);

    DefinitelyNotNullMarker asDefinitelyNotNull(KotlinTypeMarker type);

    ConstructorParameterMarker getTypeParameterOf(TypeConstructorMarker constructor);

    boolean isTypeParameter(TypeMarker type);

    TypeVariance getVarianceOf(TypeProjectionMarker projection);

    boolean isFinalClass(TypeConstructorMarker constructor);

    TypeConstructorMarker typeConstructorOfType(TypeMarker type);

    boolean isCapturedDefinitelyNotNull(KotlinTypeMarker type);

    boolean isCommonFinalClass(TypeConstructorMarker constructor);

    boolean isNullableType(TypeMarker type);
}
