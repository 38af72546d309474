package live.crowdcontrol.pz.shaded.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation that can be used to define a non-static, zero-argument
 * method to be used to get "any getter"; simple property-like access
 * method that can be used to access additional properties
 * (properties that are not explicitly known; searched from
 * something like a {@code Map<String,Object>}).
 * Overrides any "simple" getter method that might otherwise
 * be recognized for same property.
 *<p>
 * Note that use of this annotation will <strong>override</strong> other
 * annotations for matching getter method (one with same name, same
 * arguments; also considers sub-classes).
 * This also means that it is possible to "hide" an existing getter
 * from being used and replace it with something else.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonAnyGetter {
    /**
     * Optional property that can be used with {@link JsonAnyGetter} to
     * explicitly disable usage of annotated method it otherwise would be
     * used for.
     * Default value of "true" means that method annotated will be used
     * to resolve "any getter"; but if "false", it will not be called.
     * This can be used to selectively "hide" method during serialization.
     */
    boolean enabled() default true;
}
