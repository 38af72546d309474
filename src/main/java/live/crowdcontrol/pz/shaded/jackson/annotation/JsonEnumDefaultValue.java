/*
 * Marker annotation kept at runtime for fields or other annotations, grouped with Jackson's
 * annotations through its JacksonAnnotation meta-annotation.
 */
package live.crowdcontrol.pz.shaded.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonEnumDefaultValue {
}
